// Stands in for firebase-messaging SharedPreferencesQueue: CallbackRunnable type 9.
package common;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public class PrefsQueue {
    public ArrayDeque<String> items;
    public SharedPreferences prefs;
    public String key;
    public String separator;
}
