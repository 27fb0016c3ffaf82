/*
 * Sorts AppItem entries by label regardless of case; kind has no effect on the order.
 */
package comparators;

import app.core.util.AppItem;

import java.util.Comparator;

/** Kind 1: orders apps by label, ignoring case. */
public final class LabelComparator implements Comparator<AppItem> {
    public final int kind;

    public LabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(AppItem a, AppItem b) {
        // Throws NullPointerException if either label is null.
        return a.label.compareToIgnoreCase(b.label);
    }
}
