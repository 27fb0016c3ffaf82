// Stands in for an R8-made throw helper (obfuscated I0.m_2) of merged androidx.core code.
package I0;

import java.util.List;

public class m_2 {
    public static RuntimeException f(List<?> list, int index) {
        return new IndexOutOfBoundsException();
    }
}
