// Stands in for the sing-box core (libbox): tun options read from the config's tun inbound.
package io.nekohasekai.libbox;

import android.net.InetAddresses;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
    private final List<String> dns = new ArrayList<>();

    /** Throws on an address that is not a numeric "address/prefix" of its family. */
    TunOptions(JSONObject inbound) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        JSONArray addresses = inbound.getJSONArray("address");
        for (int i = 0; i < addresses.length(); i++) {
            String[] parts = addresses.getString(i).split("/", 2);
            InetAddress address = InetAddresses.parseNumericAddress(parts[0]);
            int prefix = Integer.parseInt(parts[1]);
            boolean v4 = address instanceof Inet4Address;
            if (prefix < 0 || prefix > (v4 ? 32 : 128)) throw new IllegalArgumentException("Bad tun prefix " + addresses.getString(i));
            (v4 ? inet4 : inet6).add(new RoutePrefix(address.getHostAddress(), prefix));
            // As in the core, DNS is served on the address after the first IPv4 tun address.
            if (v4 && dns.isEmpty()) {
                byte[] next = address.getAddress();
                next[3]++;
                dns.add(InetAddress.getByAddress(next).getHostAddress());
            }
        }
        if (inet4.isEmpty() && inet6.isEmpty()) throw new IllegalArgumentException("Tun inbound has no address");
    }

    public int getMTU() { return mtu; }

    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }

    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }

    public StringIterator getDNSServerAddress() {
        java.util.Iterator<String> iterator = dns.iterator();
        return new StringIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public String next() { return iterator.next(); }
        };
    }
}
