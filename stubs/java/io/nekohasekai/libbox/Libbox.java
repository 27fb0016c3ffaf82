// Stands in for the sing-box core (libbox): setup, and a config check of what the app writes.
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    public static void setup(SetupOptions options) {
    }

    /**
     * Throws unless the config has a tun inbound with valid addresses, typed outbounds with unique
     * tags including "proxy", and route rules and a final outbound that name existing outbounds.
     */
    public static void checkConfig(String content) throws Exception {
        JSONObject config = new JSONObject(content);
        JSONArray inbounds = config.getJSONArray("inbounds"), outbounds = config.getJSONArray("outbounds");
        boolean tun = false;
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.getString("type").equals("tun")) {
                new TunOptions(inbound);
                tun = true;
            }
        }
        if (!tun) throw new IllegalArgumentException("No tun inbound");
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (outbound.getString("type").isEmpty() || !tags.add(outbound.getString("tag")))
                throw new IllegalArgumentException("Bad outbound " + i);
        }
        if (!tags.contains("proxy")) throw new IllegalArgumentException("No proxy outbound");
        JSONObject route = config.getJSONObject("route");
        JSONArray rules = route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.has("outbound") && !tags.contains(rule.getString("outbound")))
                throw new IllegalArgumentException("Rule " + i + " names an unknown outbound");
        }
        if (!tags.contains(route.optString("final", "proxy"))) throw new IllegalArgumentException("Unknown final outbound");
    }

    static JSONObject outbound(String content, String tag) throws Exception {
        JSONArray outbounds = new JSONObject(content).getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).getString("tag").equals(tag)) return outbounds.getJSONObject(i);
        }
        return null;
    }
}
