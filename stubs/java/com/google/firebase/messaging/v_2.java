// Stands in for firebase-messaging Store.Token.
package com.google.firebase.messaging;

public class v_2 {
    public String a;

    public static String a(String token, String appVersion, long timestamp) {
        return null;
    }
}
