/*
 * Turns the decompressed policy XML into an InMemorySecurityPolicy and KnowledgeBase entries in a
 * single XmlPullParser pass. Each start tag the loop reaches is matched by name and handed to its
 * loader with the parser positioned on it, and unmatched tags are passed over. The filetypes
 * section is read inline here and replaces the MIME detector and the scannable type list.
 */
package com.peltara.policymanager.internal;

import com.peltara.policymanager.InMemorySecurityPolicy;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.security.threatnet.policy.v3.HeuristicGroupLoader;
import com.peltara.security.threatnet.policy.v3.KnowledgeBaseLoader;
import com.peltara.security.threatnet.policy.v3.PolicyLoader;
import com.peltara.security.threatnet.policy.v3.ScannableTypeLoader;
import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules;
import com.peltara.security.threatnet.policy.v3.VpnExclusions;
import com.peltara.security.threatnet.policy.v3.rootdetection.FirmwareDetectionRules;
import com.peltara.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.tika.mime.MimeTypeException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PolicyParser extends PolicyLoader {

    public static void parsePolicy(GZIPInputStream in, InMemorySecurityPolicy pol, KnowledgeBase kb)
        throws IOException, MimeTypeException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new InputStreamReader(in));
        int etype;
        do {
            etype = parser.next();
            if (etype == XmlPullParser.START_TAG) {
                if (parser.getName().equals("policy")) {
                    // The version attribute goes to the inherited validateVersion before the
                    // timestamp is read. A missing timestamp makes Long.parseLong throw
                    // NumberFormatException, which loadPolicyStream catches with every other
                    // failure.
                    validateVersion(parser.getAttributeValue("", "version"));
                    pol.setTimestamp(Long.parseLong(parser.getAttributeValue("", "timestamp")));
                } else if (parser.getName().equals("heuristic-group")) {
                    HeuristicGroupLoader.load(parser, pol);
                } else if (parser.getName().equals("knowledgebase")) {
                    // Receives whatever timestamp has been set so far, so the policy element must
                    // come before knowledgebase for entries to carry the real version.
                    KnowledgeBaseLoader.load(parser, kb, pol.getTimestamp());
                } else if (parser.getName().equals(FirmwareDetectionRules.ELEMENT)) {
                    FirmwareDetectionRules.load(parser, pol.getFirmwareDetectionRules());
                } else if (parser.getName().equals(ExtendedHeuristicRules.ELEMENT)) {
                    ExtendedHeuristicRules.load(parser, pol.getExtendedFirmwareDetectionRules());
                } else if (parser.getName().equals(VpnExclusions.PRIVATE_IP_ELEMENT)) {
                    VpnExclusions.load(parser, VpnExclusions.PRIVATE_IP_ELEMENT, pol.getPrivateIpVpnExclusions());
                } else if (parser.getName().equals(VpnExclusions.NON_PRIVATE_IP_ELEMENT)) {
                    VpnExclusions.load(parser, VpnExclusions.NON_PRIVATE_IP_ELEMENT, pol.getNonPrivateIpVpnExclusions());
                } else if (parser.getName().equals("filetypes")) {
                    // Consumes events up to the closing filetypes tag, after which the outer loop
                    // resumes. Reaching END_DOCUMENT inside also ends the outer loop, because
                    // etype is shared.
                    for (etype = parser.next(); etype != XmlPullParser.END_DOCUMENT; etype = parser.next()) {
                        if (etype == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("tika_types")) {
                                String tikaData = parser.nextText();
                                // The text is Base64-decoded and turned into a Tika MIME registry
                                // that replaces the policy's detector.
                                InputStream inputStream = new ByteArrayInputStream(Base64.decode(tikaData, 0));
                                pol.setTikaDetector(org.apache.tika.mime.MimeTypesFactory.create(inputStream));
                            } else if (parser.getName().equals("scannable_types")) {
                                // Cleared first, so this element's list replaces any earlier
                                // scannable types rather than adding to them; loadPolicyStream
                                // appends ISO types afterwards.
                                pol.getScannableTypes().clear();
                                ScannableTypeLoader.load(parser, pol.getScannableTypes());
                            }
                        } else if (etype == XmlPullParser.END_TAG && parser.getName().equals("filetypes"))
                            break;
                    }
                }
            }
        } while (etype != XmlPullParser.END_DOCUMENT);
    }
}
