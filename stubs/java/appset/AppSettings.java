// Stands in for the Play-services app-set-ID store (not the app's settings.AppSettings): TaskRunnable type 8.
package appset;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    public Object context;

    public static SharedPreferences preferences(Context context) {
        return null;
    }
}
