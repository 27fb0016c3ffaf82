// Stands in for com.google.firebase.messaging.reporting.MessagingClientEventExtension.
package a2;

public class e {
}
