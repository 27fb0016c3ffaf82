package app.core.util;

import java.util.function.Predicate;

/** Matches numeric strings more than 31 below the cutoff. */
public final class OlderThanPredicate implements Predicate<String> {

    public final long cutoff;

    public OlderThanPredicate(long cutoff) {
        this.cutoff = cutoff;
    }

    @Override
    public final boolean test(String name) {
        // Example: cutoff 100 matches "68" but not "69". Non-numeric names throw
        // NumberFormatException.
        return Long.parseLong(name) < cutoff - 31;
    }
}
