// Stands in for com.google.android.gms.tasks.Tasks.
package m3;

public class d_2 {
    public static b1.o_2 x(Object result) {
        return null;
    }
}
