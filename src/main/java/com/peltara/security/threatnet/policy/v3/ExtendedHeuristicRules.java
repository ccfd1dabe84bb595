package com.peltara.security.threatnet.policy.v3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings that extend a firmware detection rule: &lt;extended-rule extends current-id
 * data="1,2"/&gt; entries of the extended-firmware-detection-rules element. idToExtend is the
 * firmware id of the extended rule, currentRuleId says which setting the ints carry.
 */
public final class ExtendedHeuristicRules {
    public static final String ELEMENT = "extended-firmware-detection-rules";

    public static final class ExtendedHeuristicRule {
        private final int idToExtend;
        private final int currentRuleId;
        private final List<Integer> intData;

        public ExtendedHeuristicRule(int idToExtend, int currentRuleId, List<Integer> intData) {
            this.idToExtend = idToExtend;
            this.currentRuleId = currentRuleId;
            this.intData = intData;
        }

        public int getIdToExtend() {
            return idToExtend;
        }

        public int getCurrentRuleId() {
            return currentRuleId;
        }

        public List<Integer> getIntData() {
            return intData;
        }
    }

    private ExtendedHeuristicRules() {
    }

    public static void load(XmlPullParser parser, List<ExtendedHeuristicRule> rules)
            throws XmlPullParserException, IOException {
        while (PolicyLoader.next(parser, ELEMENT)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("extended-rule")) {
                try {
                    List<Integer> data = new ArrayList<>();
                    String values = parser.getAttributeValue("", "data");
                    if (values != null && !values.isEmpty()) {
                        for (String value : values.split(",")) {
                            data.add(Integer.parseInt(value.trim()));
                        }
                    }
                    rules.add(new ExtendedHeuristicRule(Integer.parseInt(parser.getAttributeValue("", "extends")),
                            Integer.parseInt(parser.getAttributeValue("", "current-id")), data));
                } catch (RuntimeException e) {
                    throw new XmlPullParserException("Bad extended rule at " + parser.getPositionDescription(), parser, e);
                }
            }
        }
    }
}
