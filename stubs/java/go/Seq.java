// Stands in for the sing-box core's gomobile runtime (go.Seq): nothing to bind on the JVM.
package go;

import android.content.Context;

public final class Seq {
    public static void setContext(Context context) {
    }
}
