package app.core.util;

/**
 * Three independent flags, all false until set by callers.
 */
public final class StateFlags {

    public boolean primary;
    public boolean secondary;
    public boolean tertiary;
}
