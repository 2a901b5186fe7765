/*
 * Wraps one route given as an address with an optional prefix length. If parsing throws, the error
 * is logged and the wrapper stays null, so each accessor falls back: an empty address, prefix 0,
 * isValid false, overlaps false and the text null.
 */
package vpn;

import android.util.Log;

import addressing.NetworkAddress;

public class Route {

    private NetworkAddress route;

    public Route(String address_and_mask) {
        route = null;
        try {
            route = new NetworkAddress(address_and_mask);
        } catch (Exception e) {
            Log.e("Route", "Invalid route: " + address_and_mask);
        }
    }

    public boolean overlaps(Route other) {
        if (this.isValid() && other.isValid())
            return route.overlaps(other.route);
        return false;
    }

    public String getAddress() {
        if (route != null)
            return route.getAddress().toString();
        return "";
    }

    public int getPrefixLength() {
        if (route != null) {
            Integer prefixLength = route.getPrefixLength();
            // A route parsed without a prefix length is treated as a single host, /32.
            return prefixLength != null ? prefixLength : 32;
        }
        return 0;
    }

    public boolean isValid() {
        return (route != null) && route.isValid();
    }

    @Override
    public String toString() {
        if (route != null)
            return route.toString();
        return "null";
    }
}
