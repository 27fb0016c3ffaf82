/*
 * Builds a two-entry parameter map with the action name picked by the flag and the outcome
 * "failed", then passes an unmodifiable view of it to Analytics.track as a "referral_action"
 * event.
 */
package app.core.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Records a failed referral action, labelled copy or share by the flag.
 */
public final class ReferralFailureLogger implements Runnable {
    public final boolean copy;

    public ReferralFailureLogger(boolean copy) {
        this.copy = copy;
    }

    @Override
    public final void run() {
        String action = copy ? "copy" : "share";
        Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("action", action),
                new AbstractMap.SimpleEntry<>("outcome", "failed")};
        HashMap map = new HashMap<>(2);
        for (int i = 0; i < 2; i++) {
            Map.Entry entry = entries[i];
            Object key = entry.getKey();
            // Each entry goes through ErrorMessages.putEntry, and a non-null result ends the run
            // with IllegalArgumentException before anything is tracked.
            if (ErrorMessages.putEntry(key, entry, map, key) != null) {
                throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
            }
        }
        Analytics.track("referral_action", Collections.unmodifiableMap(map));
    }
}
