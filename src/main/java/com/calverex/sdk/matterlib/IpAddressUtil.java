/*
 * Checks address syntax only, with regular expressions and no lookups.
 */
package com.calverex.sdk.matterlib;

import java.util.regex.Pattern;

public final class IpAddressUtil {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Accepts any run of hex digits, colons and dots, so isValid also requires a colon before
     * using it, which keeps plain numbers out of the IPv6 branch.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]+(%[\\w.]+)?");

    private IpAddressUtil() {
    }

    /**
     * True for an IPv4 literal, or an IPv6 literal (with an optional zone).
     */
    public static boolean isValid(String address) {
        if (address == null) {
            return false;
        }
        return IPV4.matcher(address).matches() || (address.contains(":") && IPV6.matcher(address).matches());
    }
}
