// Stands in for com.google.android.gms.tasks.SuccessContinuation.
package b1;

public interface g_2 {
    o_2 a(Object result);
}
