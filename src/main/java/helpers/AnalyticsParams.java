/*
 * Builds the parameter maps that are sent with analytics events, each with a fixed key set, plus
 * one string join that reuses the caller's builder.
 */
package helpers;

import java.util.Map;

/** Small string and analytics-parameter helpers. */
public final class AnalyticsParams {

    /**
     * Appends to the given builder, so any text already in it comes before first, and the builder
     * keeps the joined text.
     */
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Map.of returns immutable maps that reject null values, so every argument in this class must
     * be non-null.
     */
    public static Map<String, Object> appOpenParams(boolean firstOpen) {
        return Map.of("first_open", firstOpen);
    }

    public static Map<String, Object> screenParams(String screen) {
        return Map.of("screen", screen);
    }

    public static Map<String, Object> navigationParams(String from, String to, String kind) {
        return Map.of("from", from, "to", to, "kind", kind);
    }

    // The reward UI shows Yandex rewarded ads only.
    public static Map<String, Object> rewardViewParams(String phase, boolean shown) {
        return Map.of("phase", phase, "provider", "yandex", "shown", shown);
    }

    public static Map<String, Object> connectionParams(String phase) {
        return Map.of("phase", phase);
    }

    public static Map<String, Object> connectionErrorParams(String phase, String reason) {
        return Map.of("phase", phase, "reason", reason);
    }
}
