// Stands in for kotlinx.coroutines' internal CompletedExceptionally (obfuscated u_2).
package kotlinx.coroutines;

public class u_2 {
    public final Throwable a;

    public u_2(Throwable cause, boolean handled) {
        a = cause;
    }
}
