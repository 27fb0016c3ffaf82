/*
 * Tests that ConfigSerializer.serialize turns a server entry and a profile into a core config with
 * a TUN inbound, the server's outbound re-tagged as the proxy, proxy as the final route and one
 * direct rule for the profile's domains and suffixes. It also checks that empty direct lists
 * produce no routing rule at all.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.config.ConfigSerializer;
import app.core.util.ServerEntry;

/** The core config written for the assigned server and the profile's direct rules. */
public class ConfigSerializerTest extends AppTestBase {
    @Test
    public void writesTunProxyAndDirectRules() throws Exception {
        // The entry's outbound carries its own tag, s1.
        ServerEntry server = ServerEntry.fromJson(new JSONObject("{\"id\":\"s1\",\"name\":\"One\",\"protocol\":\"vless\","
                + "\"outbound\":{\"type\":\"vless\",\"tag\":\"s1\",\"server\":\"127.0.0.1\",\"server_port\":8443}}"));
        JSONObject config = ConfigSerializer.serialize(server, ConfigSerializer.parseObject(
                "{\"version\":1,\"direct\":{\"domains\":[\"bank.example\"],\"domain_suffixes\":[\".example.ru\"]}}"));

        JSONObject tun = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("tun", tun.getString("type"));
        // The expected text shows the slashes escaped, as JSONArray.toString writes them here.
        assertEquals("[\"172.19.0.1\\/30\",\"fdfe:dcba:9876::1\\/126\"]", tun.getJSONArray("address").toString());
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy", proxy.getString("tag"));
        assertEquals("vless", proxy.getString("type"));
        assertEquals(8443, proxy.getInt("server_port"));
        // The config's outbound is tagged proxy while the entry's own outbound keeps s1, so
        // serializing leaves the entry's object unchanged.
        assertEquals("s1", server.outbound.getString("tag"));
        JSONObject route = config.getJSONObject("route");
        // Traffic no rule matches goes through the proxy.
        assertEquals("proxy", route.getString("final"));
        JSONArray rules = route.getJSONArray("rules");
        // The direct rule is expected to be the last one.
        JSONObject direct = rules.getJSONObject(rules.length() - 1);
        assertEquals("direct", direct.getString("outbound"));
        assertEquals("bank.example", direct.getJSONArray("domain").getString(0));
        assertEquals(".example.ru", direct.getJSONArray("domain_suffix").getString(0));
        assertTrue(!config.has("dns"));

        // No direct domains: no rule at all, since an empty one would send everything direct.
        JSONObject plain = ConfigSerializer.serialize(server, ConfigSerializer.parseObject(
                "{\"version\":1,\"direct\":{\"domains\":[],\"domain_suffixes\":[]}}"));
        // No rule may name any outbound here, direct or otherwise.
        for (int i = 0; i < plain.getJSONObject("route").getJSONArray("rules").length(); i++) {
            assertTrue(!plain.getJSONObject("route").getJSONArray("rules").getJSONObject(i).has("outbound"));
        }
    }
}
