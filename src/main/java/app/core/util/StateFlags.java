/*
 * Three mutable boolean flags, all false until a caller sets them.
 */
package app.core.util;

public final class StateFlags {

    public boolean cancelled;
    public boolean secondary;
    public boolean tertiary;
}
