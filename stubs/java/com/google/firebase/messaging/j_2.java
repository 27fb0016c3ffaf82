// Stands in for firebase-messaging FcmBroadcastProcessor.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

public class j_2 {
    public j_2(Context context) {
    }

    public void b(Intent intent) {
    }
}
