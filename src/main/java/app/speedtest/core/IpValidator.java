package app.speedtest.core;

/** Checks whether a string is an IPv4 or IPv6 address literal (no host name lookup). */
public final class IpValidator {
    private static final IpValidator INSTANCE = new IpValidator();

    private IpValidator() {
    }

    public static IpValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String address) {
        return address != null && (isIpv4(address) || isIpv6(address));
    }

    private static boolean isIpv4(String s) {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            // Leading zeros such as "01" are rejected. At most three digits reach parseInt, so it
            // cannot overflow.
            if (p.isEmpty() || p.length() > 3 || (p.length() > 1 && p.charAt(0) == '0')) return false;
            for (int i = 0; i < p.length(); i++) {
                // Only ASCII digits pass; parseInt alone would also accept a '+' sign or non-ASCII
                // digits.
                if (p.charAt(i) < '0' || p.charAt(i) > '9') return false;
            }
            if (Integer.parseInt(p) > 255) return false;
        }
        return true;
    }

    /** Full, "::"-compressed and IPv4-suffixed forms; a "%zone" suffix is allowed. */
    private static boolean isIpv6(String s) {
        int zone = s.indexOf('%');
        if (zone >= 0) {
            // An empty zone, as in "fe80::1%", is rejected.
            if (zone == s.length() - 1) return false;
            s = s.substring(0, zone);
        }
        int doubleColon = s.indexOf("::");
        // Only one "::" is allowed per address.
        if (doubleColon >= 0 && s.indexOf("::", doubleColon + 1) >= 0) return false;
        // A single colon at either end is rejected; only "::" may touch an edge.
        if ((s.startsWith(":") && !s.startsWith("::")) || (s.endsWith(":") && !s.endsWith("::"))) return false;
        String[] groups = s.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String g = groups[i];
            // Empty groups come only from "::" and are not counted.
            if (g.isEmpty()) continue;
            if (i == groups.length - 1 && g.indexOf('.') >= 0) {
                if (!isIpv4(g)) return false;
                count += 2;
                continue;
            }
            if (g.length() > 4) return false;
            for (int j = 0; j < g.length(); j++) {
                if (Character.digit(g.charAt(j), 16) < 0) return false;
            }
            count++;
        }
        // With "::" at least one group is compressed, so fewer than 8 remain. "::" alone gives 0
        // and passes.
        return doubleColon >= 0 ? count < 8 : count == 8;
    }
}
