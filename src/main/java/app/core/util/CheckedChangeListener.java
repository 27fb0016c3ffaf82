/*
 * Reacts to a compound button's check change by branching on kind and casting owner and payload to
 * match. For kind 0 it edits the adapter's excluded-package set, the same set the adapter reads
 * when binding rows, then logs a smart_mode_changed event built from the toggle state and the new
 * set size. Any other kind forwards all four values to vd5.a.
 */
package app.core.util;

import android.widget.CompoundButton;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.google.android.material.materialswitch.MaterialSwitch;

import yads.jm0;
import yads.vd5;

// Check-change listener whose 'kind' picks the handler:
//   kind=0 : (ExcludedAppsAdapter, AppItem) -> add/remove the package in the excluded set and report it
//   other  : (vd5, jm0) -> vd5.a(owner, payload, button, isChecked)
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Picks the branch in onCheckedChanged; owner and payload must have the types that branch
     * casts to, or a ClassCastException is thrown.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public CheckedChangeListener(Object owner, int kind, Object payload) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object owner = this.owner;
        Object payload = this.payload;
        switch (this.kind) {
            case KIND_EXCLUDED_APPS: {
                ExcludedAppsAdapter adapter = (ExcludedAppsAdapter)owner;
                HashSet excluded = adapter.excludedPackages;
                String packageName = ((AppItem)payload).packageName;
                // Set semantics make repeats harmless: adding a package already present or
                // removing an absent one leaves the set, and so excluded_count, unchanged.
                if (isChecked) {
                    excluded.add(packageName);
                } else {
                    excluded.remove(packageName);
                }

                MaterialSwitch smartModeToggle = adapter.smartModeToggle;
                Boolean enabled = smartModeToggle.isChecked();
                // Size is read after the edit; for example, a set of two packages plus a newly
                // checked one reports 3.
                Integer count = excluded.size();
                Map.Entry[] entries = {
                        new AbstractMap.SimpleEntry("action", "configure"),
                        new AbstractMap.SimpleEntry("enabled", enabled),
                        new AbstractMap.SimpleEntry("excluded_count", count)
                };

                HashMap map = new HashMap(3);
                for (int i = 0; i < 3; ++i) {
                    Map.Entry entry = entries[i];
                    Object key = entry.getKey();
                    // A non-null return from putEntry is treated as the key already being in the
                    // map, which aborts the event with IllegalArgumentException.
                    if (ErrorMessages.putEntry(key, entry, map, key) != null) {
                        throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
                    }
                }

                Analytics.track("smart_mode_changed", Collections.unmodifiableMap(map));
                break;
            }
            default: {
                vd5.a((vd5) owner, (jm0) payload, buttonView, isChecked);
                break;
            }
        }
    }

    private static final int KIND_EXCLUDED_APPS = 0;

}
