/*
 * Immutable record of one server in the profile's servers array, written and read with the same
 * five JSON keys so ProfileStore can save and reload it unchanged.
 */
package app.core.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerEntry {

    public final String id;
    public final String name;
    public final String protocol;
    public final JSONObject outbound;
    public final String countryCode;

    public ServerEntry(String id, String name, String protocol, JSONObject outbound, String countryCode) {
        this.id = id;
        this.name = name;
        this.protocol = protocol;
        this.outbound = outbound;
        this.countryCode = countryCode;
    }

    /**
     * A missing id, name, protocol or outbound throws JSONException unchecked and unwrapped; a
     * missing country code becomes an empty string.
     */
    public static ServerEntry fromJson(JSONObject object) {
        try {
            return new ServerEntry(object.getString("id"), object.getString("name"),
                    object.getString("protocol"), object.getJSONObject("outbound"),
                    object.optString("country_code", ""));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("protocol", protocol)
                .put("outbound", outbound)
                .put("country_code", countryCode);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
