/*
 * Marker interface with no members of its own that extends only Cloneable.
 */
package app.net;

public interface Snapshotable extends Cloneable {}
