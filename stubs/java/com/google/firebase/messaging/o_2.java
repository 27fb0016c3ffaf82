// Stands in for okhttp DiskLruCache.Editor (renamed into this package): EditSink and ErrorPresenter's edit mode.
package com.google.firebase.messaging;

import java.io.IOException;

public class o_2 {
    public void a() throws IOException {
    }

    public void b() {
    }

    public Object e(int index) {
        return null;
    }
}
