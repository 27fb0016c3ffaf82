/*
 * Holds an int code with a byte array, which is stored as given and not copied.
 */
package app.net;

public final class Chunk {
    public final int code;
    public final byte[] data;

    public Chunk(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }
}
