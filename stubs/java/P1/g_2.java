// Stands in for the firebase-encoders-proto default fallback encoder holder.
package P1;

public class g_2 {
    public static O1.a_2 a;
}
