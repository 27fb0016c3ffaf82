// Stands in for two library classes R8 gave one name: androidx.lifecycle Observer (x_2, w_2) and firebase-messaging Store (n_2).
package b2;

public class c_2 {
    public Object d;
}
