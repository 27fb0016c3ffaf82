/*
 * Receives a request's string result, empties the input field and shows the result as a
 * highlighted status on the activity.
 */
package app.core.util;

import app.norlanor.FlowActivity;
import app.norlanor.R;

import com.google.android.material.textfield.TextInputEditText;

import java.util.function.Consumer;

public final class InputResultConsumer implements Consumer {
    public final FlowActivity activity;
    public final TextInputEditText input;

    public InputResultConsumer(FlowActivity activity, TextInputEditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void accept(Object value) {
        String result = (String) value;
        input.setText("");
        activity.setStatus(R.color.highlight, result);
    }
}
