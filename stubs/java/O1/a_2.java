// Stands in for com.google.firebase.encoders.ObjectEncoder.
package O1;

public interface a_2 {
}
