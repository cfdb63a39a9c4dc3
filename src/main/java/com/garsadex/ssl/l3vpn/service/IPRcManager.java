/*
 * Turns the session's L3VPN resources into IPv4 ranges and builds tunnel routes from them.
 * Addresses are held as unsigned 32-bit values in longs. getLineRoutes starts from the whole space
 * 0..0xFFFFFFFF, and getVpnRoutes starts from the ranges parsed out of the resources. Both then
 * remove single addresses with exclude and turn the remaining [start, end] pairs back into dotted
 * strings with toRoutes. The resources are read from ResourceManager on each call, so the
 * singleton keeps no state of its own.
 */
package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import com.garsadex.ssl.service.setting.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * L3VPN resources and the tunnel routes built from them, as IPv4 ranges.
 */
public class IPRcManager {
    /**
     * Sentinel that ipToLong returns for text that is not an IPv4 address. It is negative, so it
     * cannot equal any real value in 0..MAX_IP.
     */
    private static final long INVALID_HOST = -100;
    private static final long MAX_IP = 0xFFFFFFFFL;

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and only once, even with concurrent callers.
     */
    private static final class IPRcManagerHolder {
        private static final IPRcManager INSTANCE = new IPRcManager();
    }

    public static IPRcManager getInstance() {
        return IPRcManagerHolder.INSTANCE;
    }

    /**
     * The ranges of the resource list's L3VPN resources; a host attribute holds "a~b" ranges or
     * single addresses separated by ';' or ','. Null when there are none.
     */
    public List<ResType> getL3vpnResources() {
        List<ResType> resources = new ArrayList<ResType>();
        for (Map<String, String> rc : ResourceManager.getInstance().getRcList()) {
            String host = rc.get("host");
            if (!"L3VPN".equalsIgnoreCase(rc.get("svc")) || host == null) {
                continue;
            }
            // An item without '~' yields one element, so the start and end are the same address.
            // An item like "a~" also yields one element, because split drops the trailing empty
            // string. An item like "~b" keeps its empty start, which getVpnRoutes later rejects
            // through ipToLong.
            for (String item : host.split("[;,]")) {
                String[] ips = item.split("~");
                if (item.trim().length() > 0 && ips.length <= 2) {
                    resources.add(new ResType(ips[0].trim(), ips[ips.length - 1].trim()));
                }
            }
        }
        // Returns null rather than an empty list when nothing matched, and getVpnRoutes checks for
        // that.
        return resources.isEmpty() ? null : resources;
    }

    /**
     * The whole IPv4 space, less the given addresses (the virtual IP and the VPN host).
     */
    public List<Pair<String, String>> getLineRoutes(List<String> ipList) {
        List<long[]> ranges = new ArrayList<long[]>();
        ranges.add(new long[] {0, MAX_IP});
        return toRoutes(exclude(ranges, ipList));
    }

    /**
     * The L3VPN resources' ranges, less the given addresses.
     */
    public List<Pair<String, String>> getVpnRoutes(List<String> ipList) {
        List<long[]> ranges = new ArrayList<long[]>();
        List<ResType> resources = getL3vpnResources();
        for (int i = 0; resources != null && i < resources.size(); i++) {
            long start = ipToLong(resources.get(i).startIp);
            long end = ipToLong(resources.get(i).endIp);
            // Ranges with an unparsable end, or with a start above the end, are dropped silently.
            if (start != INVALID_HOST && end != INVALID_HOST && start <= end) {
                ranges.add(new long[] {start, end});
            }
        }
        return toRoutes(exclude(ranges, ipList));
    }

    private static List<long[]> exclude(List<long[]> ranges, List<String> ipList) {
        for (int i = 0; ipList != null && i < ipList.size(); i++) {
            long ip = ipToLong(ipList.get(i));
            if (ip == INVALID_HOST) {
                continue;
            }
            List<long[]> left = new ArrayList<long[]>();
            for (long[] range : ranges) {
                if (ip < range[0] || ip > range[1]) {
                    left.add(range);
                    continue;
                }
                if (ip > range[0]) {
                    left.add(new long[] {range[0], ip - 1});
                }
                if (ip < range[1]) {
                    left.add(new long[] {ip + 1, range[1]});
                }
            }
            // The list is rebuilt for each address, so later addresses see ranges that earlier
            // ones already split, and the order of ranges is kept.
            ranges = left;
        }
        return ranges;
    }

    private static List<Pair<String, String>> toRoutes(List<long[]> ranges) {
        List<Pair<String, String>> routes = new ArrayList<Pair<String, String>>();
        for (long[] range : ranges) {
            routes.add(new Pair<String, String>(makeIpStr(range[0]), makeIpStr(range[1])));
        }
        return routes;
    }

    /**
     * "a.b.c.d" as an unsigned 32-bit value, or -100 when it is no IPv4 address.
     */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return INVALID_HOST;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected
        // instead of passing as four.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return INVALID_HOST;
        }
        long value = 0;
        for (String part : parts) {
            // Allowing at most three digits rejects signs, spaces and empty parts, and keeps
            // parseInt from overflowing. Values from 256 to 999 are caught just below.
            if (!part.matches("\\d{1,3}")) {
                return INVALID_HOST;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return INVALID_HOST;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /**
     * Inverse of ipToLong: only the low 32 bits are read, one octet per group.
     */
    public static String makeIpStr(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }
}
