// Stands in for androidx.core ViewCompat's package-private dispatchUnhandledKeyEventBeforeHierarchy (obfuscated H.V_2.c).
package H;

import android.view.KeyEvent;
import android.view.View;

public class V_2 {
    public static boolean c(View view, KeyEvent event) {
        return false;
    }
}
