// Stands in for Material DropdownMenuEndIconDelegate (package-private): CallbackRunnable type 1.
package app.tasks;

import android.widget.AutoCompleteTextView;

public class DropdownIconController {
    public AutoCompleteTextView autoCompleteView;
    public boolean popupShowing;

    public void animateIcon(boolean checked) {
    }
}
