/*
 * Validates the support form on click and, only when every check passes, hides the input insets
 * and hands the trimmed message and contact to activity.startRequest. Lengths are counted in UTF-8
 * bytes after trimming, and the first failing check shows its error and stops.
 */
package app.core.util;

import android.view.View;
import android.view.Window;

import app.norlanor.FlowActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.n_2;

import androidx.core.view.WindowInsetsControllerCompat;

import io.appmetrica.analytics.impl.AnalyticsTask;

import java.nio.charset.StandardCharsets;

// Submit button: checks the message and contact lengths, hides the keyboard
// and starts the request.
public final class SubmitClickListener implements View.OnClickListener {

    public final FlowActivity activity;
    public final TextInputEditText messageInput;
    public final TextInputEditText contactInput;

    public SubmitClickListener(FlowActivity activity, TextInputEditText messageInput, TextInputEditText contactInput) {
        super();
        this.activity = activity;
        this.messageInput = messageInput;
        this.contactInput = contactInput;
    }

    @Override
    public void onClick(View v) {
        // Trimming first means a whitespace-only message counts as 0 bytes and fails the minimum.
        String message = messageInput.getText().toString().trim();
        String contact = contactInput.getText().toString().trim();
        // Bytes, not characters: five characters that each encode to two bytes give 10 and just
        // pass; the accepted range is 10 to 4000 inclusive.
        int messageLength = message.getBytes(StandardCharsets.UTF_8).length;

        if (messageLength < 10) {
            activity.showError(ErrorMessages.localizedMessage(17));
        } else if (messageLength > 4000) {
            activity.showError(ErrorMessages.localizedMessage(18));
        } else if (contact.getBytes(StandardCharsets.UTF_8).length > 320) {
            activity.showError(ErrorMessages.localizedMessage(19));
        } else {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, messageInput);

            controller.hide(8);
            activity.startRequest(new n_2(activity, message, contact, 1), new AnalyticsTask(3), new InputResultConsumer(activity, messageInput));
        }
    }

}
