// Stands in for com.google.firebase.messaging.reporting.MessagingClientEvent.
package a2;

public class d_2 {
}
