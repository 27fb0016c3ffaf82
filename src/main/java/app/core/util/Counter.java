package app.core.util;

/** Mutable int holder, 1 unless given. */
public final class Counter {

    /**
     * Plain public field with no synchronization.
     */
    public int value = 1;

    public Counter() {
    }

    public Counter(int initialValue) {
        value = initialValue;
    }
}
