// Stands in for androidx.emoji2 MetadataListReader (package-private): CallbackRunnable type 6.
package emoji;

import java.nio.ByteBuffer;

public class MetadataParser {
    public static Object parse(ByteBuffer buffer) {
        return null;
    }
}
