// Stands in for two library classes R8 gave one name: emoji2 MetadataRepo (CallbackRunnable type 6) and datatransport ClientMetrics.Builder (n_2).
package com.google.firebase.messaging;

import android.graphics.Typeface;

public class u_2 {
    public Object c;
    public Object d;
    public Object e;
    public Object f;

    public u_2(Typeface typeface, Object metadataList) {
    }
}
