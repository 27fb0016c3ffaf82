// Stands in for androidx.activity ComponentActivity.ReportFullyDrawnExecutorApi16Impl (private): CallbackRunnable type 4.
package androidx.activity;

public class k_2 {
    public Runnable d;
}
