// Stands in for firebase-messaging FirebaseMessaging (obfuscated members only): n_2's token continuation.
package com.google.firebase.messaging;

import android.content.Context;

public class FirebaseMessaging {
    public Context b_2;
    public F1.g_2 a;
    public Metadata h;

    public static b2.c_2 c(Context context) {
        return null;
    }

    // Stands in for firebase-messaging Metadata.
    public static class Metadata {
        public String a() {
            return "";
        }
    }
}
