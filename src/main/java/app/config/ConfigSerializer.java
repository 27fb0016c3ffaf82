package app.config;

import app.core.util.ServerEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the sing-box config for the single assigned server: a tun inbound, the server's outbound
 * tagged "proxy" (probes address it by that tag), a "direct" outbound for the rules' direct domains
 * and suffixes, and DNS queries from the tun answered by the core.
 */
public final class ConfigSerializer {

    public static JSONObject serialize(ServerEntry server, JSONObject rules) throws JSONException {
        JSONObject direct = rules.getJSONObject("direct");
        JSONArray domains = direct.getJSONArray("domains"), suffixes = direct.getJSONArray("domain_suffixes");
        JSONArray routeRules = new JSONArray()
                .put(new JSONObject().put("action", "sniff"))
                .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
        // A rule without any domain would match everything, so it is written only when the lists
        // hold something.
        if (domains.length() > 0 || suffixes.length() > 0) {
            routeRules.put(new JSONObject().put("domain", domains).put("domain_suffix", suffixes).put("outbound", "direct"));
        }
        return new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject().put("type", "tun").put("tag", "tun-in")
                        .put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                        .put("mtu", 9000)))
                .put("outbounds", new JSONArray()
                        .put(new JSONObject(server.outbound.toString()).put("tag", "proxy"))
                        .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", new JSONObject().put("rules", routeRules).put("final", "proxy")
                        .put("auto_detect_interface", true));
    }

    /** Parses the rules object; it must hold the direct domain and suffix lists. */
    public static JSONObject parseObject(String text) throws JSONException {
        JSONObject rules = new JSONObject(text);
        rules.getJSONObject("direct").getJSONArray("domains");
        rules.getJSONObject("direct").getJSONArray("domain_suffixes");
        return rules;
    }
}
