// Stands in for com.google.android.gms.tasks.Task.
package b1;

public class o_2 {
}
