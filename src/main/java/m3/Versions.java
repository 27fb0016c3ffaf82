package m3;

public final class Versions {

    /** True for one to three dot-separated numbers that each fit an int, such as "0.18.2". */
    public static boolean isValid(String version) {
        return version.matches("\\d{1,9}(\\.\\d{1,9}){0,2}");
    }
}
