/*
 * Reacts to a compound button's checked change according to kind. Kind 0 reports a smart-mode
 * toggle together with the current size of the owner set. Kind 1 saves the auto-connect preference
 * and then reports it. Kinds 0 and 1 build their event parameters by inserting fixed entries into
 * a HashMap, aborting on a repeated key, and pass a read-only view of the map to Analytics.track.
 * Kind 2 does nothing further. Higher kinds forward the event to a function owner through ud5.a.
 */
package app.core.util;

import android.widget.CompoundButton;

import app.norlanor.FlowActivity;

import com.google.android.material.chip.Chip;

import kotlin.jvm.functions.Function1;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import yads.ud5;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object owner;

    public CheckChangeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: {
                Boolean enabled = isChecked;
                // Read when the toggle fires, so the count reflects the set at that moment, not
                // when the listener was created.
                Integer excluded = ((HashSet) owner).size();
                Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("action", "toggle"),
                        new AbstractMap.SimpleEntry<>("enabled", enabled),
                        new AbstractMap.SimpleEntry<>("excluded_count", excluded)};
                // Immutable event parameters; duplicate keys are rejected
                HashMap map = new HashMap<>(3);
                for (int i = 0; i < 3; i++) {
                    Map.Entry entry = entries[i];
                    Object key = entry.getKey();
                    // A non-null result from putEntry is taken as an earlier value under the same
                    // key, and the event is abandoned with IllegalArgumentException instead of
                    // being tracked.
                    if (ErrorMessages.putEntry(key, entry, map, key) != null) {
                        throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
                    }
                }
                Analytics.track("smart_mode_changed", Collections.unmodifiableMap(map));
                return;
            }
            case 1: {
                ((FlowActivity) owner).settings.preferences.edit().putBoolean("auto", isChecked).apply();
                String value = isChecked ? "enabled" : "disabled";
                Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("setting", "auto_connect"),
                        new AbstractMap.SimpleEntry<>("value", value)};
                HashMap map = new HashMap<>(2);
                for (int i = 0; i < 2; i++) {
                    Map.Entry entry = entries[i];
                    Object key = entry.getKey();
                    if (ErrorMessages.putEntry(key, entry, map, key) != null) {
                        throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
                    }
                }
                Analytics.track("settings_changed", Collections.unmodifiableMap(map));
                return;
            }
            case 2:
                Chip chip = (Chip) owner;
                return;
            default:
                // Every kind above 2 takes this path, so the owner must be a Function1.
                ud5.a((Function1) owner, buttonView, isChecked);
                return;
        }
    }
}
