// Stands in for the firebase-messaging generated encoder of MessagingClientEvent (r_2's registry).
package com.google.firebase.messaging;

public class a_2 {
    public static O1.a_2 a;
}
