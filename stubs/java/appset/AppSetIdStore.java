// Stands in for the Play-services app-set-ID store: TaskRunnable type 8.
package appset;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSetIdStore {
    public Object context;

    public static SharedPreferences preferences(Context context) {
        return null;
    }
}
