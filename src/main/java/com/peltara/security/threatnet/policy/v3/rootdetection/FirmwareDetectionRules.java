package com.peltara.security.threatnet.policy.v3.rootdetection;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The policy's firmware (root) detection rules: &lt;rule firmware-id assessment enabled
 * min-client-version/&gt; entries of the firmware-detection-rules element.
 */
public final class FirmwareDetectionRules {
    public static final String ELEMENT = "firmware-detection-rules";

    public static final class FirmwareDetectionRule {
        private final int firmwareId;
        private final long assessmentId;
        private final boolean enabled;
        private final int minClientVersion;

        public FirmwareDetectionRule(int firmwareId, long assessmentId, boolean enabled, int minClientVersion) {
            this.firmwareId = firmwareId;
            this.assessmentId = assessmentId;
            this.enabled = enabled;
            this.minClientVersion = minClientVersion;
        }

        public int getFirmwareId() {
            return firmwareId;
        }

        public long getAssessmentId() {
            return assessmentId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getMinClientVersion() {
            return minClientVersion;
        }
    }

    private FirmwareDetectionRules() {
    }

    public static void load(XmlPullParser parser, List<FirmwareDetectionRule> rules)
            throws XmlPullParserException, IOException {
        for (int type = parser.next(); !(type == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()));
                type = parser.next()) {
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unterminated " + ELEMENT);
            }
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("rule")) {
                try {
                    String min = parser.getAttributeValue("", "min-client-version");
                    rules.add(new FirmwareDetectionRule(Integer.parseInt(parser.getAttributeValue("", "firmware-id")),
                            Long.parseLong(parser.getAttributeValue("", "assessment")),
                            !"false".equals(parser.getAttributeValue("", "enabled")),
                            min == null ? 0 : Integer.parseInt(min)));
                } catch (RuntimeException e) {
                    throw new XmlPullParserException("Bad firmware rule at " + parser.getPositionDescription(), parser, e);
                }
            }
        }
    }
}
