// Stands in for firebase-messaging WithinAppServiceConnection.BindRequest: CallbackRunnable type 10.
package com.google.firebase.messaging;

import android.content.Intent;

public class F_2 {
    public Intent a;
    public Completion b;

    // Stands in for its TaskCompletionSource (trySetResult).
    public static class Completion {
        public void d(Object result) {
        }
    }
}
