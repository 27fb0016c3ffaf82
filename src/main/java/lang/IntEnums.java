package lang;

/** Ordinals of int-coded enums. */
public final class IntEnums {
    private IntEnums() {
    }

    /** The codes 1..count in order, e.g. the 26 error codes of ErrorMessages. */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) codes[i] = i + 1;
        return codes;
    }
}
