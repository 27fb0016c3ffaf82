/*
 * Relays each text edit to the screen that owns the field so that screen can recompute its state.
 * Work happens only in onTextChanged, once per edit.
 */
package app.core.util;

import android.text.Editable;
import android.text.TextWatcher;

import app.norlanor.FlowActivity;
import app.norlanor.MainActivity;

import androidx.appcompat.app.AppCompatActivity;

// Text watcher whose 'kind' picks the action on text change:
//   0, 1  = FlowActivity: run its submit-state updater
//   other = MainActivity: update the registration UI
public final class TextChangeWatcher implements TextWatcher {

    public final int kind;
    /**
     * Cast on every change, so it must be a FlowActivity for kinds 0 and 1 and a MainActivity
     * otherwise, or the first keystroke throws ClassCastException.
     */
    public final AppCompatActivity target;

    public TextChangeWatcher(AppCompatActivity target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        AppCompatActivity target = this.target;
        switch (this.kind) {
            // Runs synchronously on each edit; typing three characters runs refreshAction three
            // times.
            case KIND_SUPPORT_FORM:
                ((FlowActivity)target).refreshAction.run();
                break;
            case KIND_FRIEND_CODE:
                ((FlowActivity)target).refreshAction.run();
                break;
            default:
                ((MainActivity)target).updateRegistrationUi();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void onEditableChanged(Editable s) {
    }
    private void onEditableBefore(Editable s) {
    }
    private void onEditableAfter(Editable s) {
    }
    private void onSequenceChanged(int s, int start, int before, CharSequence count) {
    }
    private void onSequenceBefore(int s, int start, int before, CharSequence count) {
    }
    private void onSequenceAfter(int s, int start, int before, CharSequence count) {
    }

    /**
     * Kinds 0 and 1 reach the same action; any other value falls to the MainActivity branch.
     */
    private static final int KIND_SUPPORT_FORM = 0;
    private static final int KIND_FRIEND_CODE = 1;

}
