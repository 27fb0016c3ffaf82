// Stands in for an obfuscated androidx.fragment DialogFragment (dismiss listener and dialog): TaskRunnable type 12.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class l_2 {
    public DialogInterface.OnDismissListener U;
    public Dialog c0;
}
