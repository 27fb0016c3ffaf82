// Stands in for kotlinx.coroutines' internal JobSupport helpers (obfuscated E_2): COMPLETING_WAITING_CHILDREN and unboxState.
package kotlinx.coroutines;

public class E_2 {
    public static final Object e_2 = new Object();

    public static Object t(Object state) {
        return state;
    }
}
