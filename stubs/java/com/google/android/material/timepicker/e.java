// Stands in for a Material timepicker internal (TimePickerTextInputPresenter.resetChecked): CallbackRunnable type 8.
package com.google.android.material.timepicker;

public class e {
    public void f() {
    }
}
