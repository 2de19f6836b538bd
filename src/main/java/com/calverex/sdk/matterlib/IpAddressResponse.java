/*
 * Carries a resolved host name, IPv4 and IPv6 address text and a port as public fields, all set by
 * the constructor.
 */
package com.calverex.sdk.matterlib;

public class IpAddressResponse {
    public String hostName;
    public String ipv4Address;
    public String ipv6Address;
    public int port;

    public IpAddressResponse(String hostName, String ipv4Address, String ipv6Address, int port) {
        this.hostName = hostName;
        this.ipv4Address = ipv4Address;
        this.ipv6Address = ipv6Address;
        this.port = port;
    }

    @Override
    public String toString() {
        // The text form shows both addresses and the port but leaves out hostName.
        return "IpAddressResponse{ipv4='" + ipv4Address + "', ipv6='" + ipv6Address + "', port=" + port + '}';
    }
}
