// Stands in for androidx.core PathParser.PathDataNode (obfuscated z.f), whose constructors are not public.
package z;

public class f {
    public f(char type, float[] params) {
    }

    public f(f node) {
    }
}
