package com.peltara.security.threatnet.policy.v3;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The policy's lists of packages kept out of the VPN: &lt;package name min-sdk max-sdk/&gt; entries
 * of the private-ip-vpn-exclusions element (used while the VPN takes a private IP) and of the
 * non-private-ip-vpn-exclusions element (otherwise). Both SDK bounds are inclusive; a missing bound
 * does not limit.
 */
public final class VpnExclusions {
    public static final String PRIVATE_IP_ELEMENT = "private-ip-vpn-exclusions";
    public static final String NON_PRIVATE_IP_ELEMENT = "non-private-ip-vpn-exclusions";

    public static final class VpnExclusion {
        private final String packageName;
        private final int minSdkVersion;
        private final int maxSdkVersion;

        public VpnExclusion(String packageName, int minSdkVersion, int maxSdkVersion) {
            this.packageName = packageName;
            this.minSdkVersion = minSdkVersion;
            this.maxSdkVersion = maxSdkVersion;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getMinSdkVersion() {
            return minSdkVersion;
        }

        public int getMaxSdkVersion() {
            return maxSdkVersion;
        }
    }

    private VpnExclusions() {
    }

    public static void load(XmlPullParser parser, String element, List<VpnExclusion> exclusions)
            throws XmlPullParserException, IOException {
        while (PolicyLoader.next(parser, element)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("package")) {
                String name = parser.getAttributeValue("", "name");
                String min = parser.getAttributeValue("", "min-sdk");
                String max = parser.getAttributeValue("", "max-sdk");
                try {
                    exclusions.add(new VpnExclusion(name.trim(), min == null ? 0 : Integer.parseInt(min),
                            max == null ? Integer.MAX_VALUE : Integer.parseInt(max)));
                } catch (RuntimeException e) {
                    throw new XmlPullParserException("Bad VPN exclusion at " + parser.getPositionDescription(), parser, e);
                }
            }
        }
    }
}
