package com.peltara.security.threatnet.policy.v3;

import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the knowledgebase element: &lt;assessment id name severity response [classification
 * classification_id]/&gt; entries, stamped with the policy's version.
 */
public class KnowledgeBaseLoader {
    public static void load(XmlPullParser parser, KnowledgeBase kb, long policyTimestamp)
            throws XmlPullParserException, IOException {
        while (PolicyLoader.next(parser, "knowledgebase")) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("assessment")) {
                try {
                    String classification = parser.getAttributeValue("", "classification");
                    String classificationId = parser.getAttributeValue("", "classification_id");
                    kb.add(new Assessment(Long.parseLong(parser.getAttributeValue("", "id")),
                            parser.getAttributeValue("", "name"), AssessmentType.SECURITY,
                            new Assessment.Severity(Integer.parseInt(parser.getAttributeValue("", "severity"))),
                            ResponseKind.valueOf(parser.getAttributeValue("", "response")),
                            classification == null ? null : new ThreatClassification(
                                    classificationId == null ? 0 : Long.parseLong(classificationId), classification),
                            policyTimestamp));
                } catch (RuntimeException e) {
                    throw new XmlPullParserException("Bad assessment at " + parser.getPositionDescription(), parser, e);
                }
            }
        }
    }
}
