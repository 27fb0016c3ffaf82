package io.appmetrica.analytics.impl;

import app.norlanor.FlowActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * The support page's refresh action (kind 4): the send button is enabled while no request runs
 * and the message is not blank. The length limits are checked by SubmitClickListener on click.
 */
public final class SendButtonRefresh implements Runnable {
    public final FlowActivity activity;
    public final TextInputEditText message;
    public final TextInputEditText contact;
    public final MaterialButton sendButton;
    public final int kind;

    public SendButtonRefresh(FlowActivity activity, TextInputEditText message, TextInputEditText contact, MaterialButton sendButton, int kind) {
        this.activity = activity;
        this.message = message;
        this.contact = contact;
        this.sendButton = sendButton;
        this.kind = kind;
    }

    @Override
    public final void run() {
        sendButton.setEnabled(!activity.busy && !message.getText().toString().trim().isEmpty());
    }
}
