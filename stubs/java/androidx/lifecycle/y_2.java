// Stands in for androidx.lifecycle LiveData's obfuscated internals (active count, dispatch): x_2.
package androidx.lifecycle;

public class y_2 {
    public int c;
    public boolean d;

    public void c(x_2 observer) {
    }
}
