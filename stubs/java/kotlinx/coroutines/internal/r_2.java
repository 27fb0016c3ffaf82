// Stands in for kotlinx.coroutines' internal ScopeCoroutine (obfuscated r_2) and its internal makeCompletingOnce.
package kotlinx.coroutines.internal;

public class r_2 {
    public Object E(Object state) {
        return null;
    }
}
