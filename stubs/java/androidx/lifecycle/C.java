// Stands in for androidx.lifecycle ProcessLifecycleOwner's obfuscated counters and registry: CallbackRunnable type 7.
package androidx.lifecycle;

public class C {
    public int c;
    public int d;
    public boolean e;
    public boolean f;
    public LifecycleRegistry h;
}
