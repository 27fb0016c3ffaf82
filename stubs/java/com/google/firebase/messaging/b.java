// Stands in for the firebase-messaging generated encoder of MessagingClientEventExtension (r_2's registry).
package com.google.firebase.messaging;

public class b {
    public static O1.a_2 a;
}
