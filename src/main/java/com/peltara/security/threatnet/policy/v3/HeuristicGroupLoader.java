package com.peltara.security.threatnet.policy.v3;

import com.peltara.definition.v3.SignatureTable;
import com.peltara.detection.AssertionDefinition;
import com.peltara.detection.PatternTable;
import com.peltara.policymanager.InMemorySecurityPolicy;
import com.peltara.security.threatnet.kb.AssessmentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import org.bouncycastle.util.encoders.Hex;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a heuristic-group: the known-files, known-packages and known-signers digest tables
 * (&lt;signature digest="hex" assessment="id"/&gt;) and the known byte patterns
 * (&lt;pattern bytes="hex" assessment="id"/&gt;). Each table present counts as one heuristic.
 */
public class HeuristicGroupLoader {
    public static void load(XmlPullParser parser, InMemorySecurityPolicy pol) throws XmlPullParserException, IOException {
        SignatureTable table = null;
        ArrayList<byte[]> patterns = new ArrayList<>();
        ArrayList<AssertionDefinition[]> definitions = new ArrayList<>();
        int count = pol.getHeuristicCount();
        while (PolicyLoader.next(parser, "heuristic-group")) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            try {
                switch (parser.getName()) {
                    case "known-files":
                        pol.setKnownFilesSignatureTable(table = new SignatureTable(true));
                        count++;
                        break;
                    case "known-packages":
                        pol.setKnownPackagesSignatureTable(table = new SignatureTable(true));
                        count++;
                        break;
                    case "known-signers":
                        pol.setKnownSignersSignatureTable(table = new SignatureTable(true));
                        count++;
                        break;
                    case "signature":
                        table.add(Hex.decode(parser.getAttributeValue("", "digest")), definition(parser));
                        break;
                    case "pattern":
                        patterns.add(Hex.decode(parser.getAttributeValue("", "bytes")));
                        definitions.add(new AssertionDefinition[] {definition(parser)});
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                throw new XmlPullParserException("Bad heuristic entry at " + parser.getPositionDescription(), parser, e);
            }
        }
        if (!patterns.isEmpty()) {
            PatternTable known = new PatternTable();
            known.build(patterns, definitions);
            pol.setKnownPatterns(known);
            count++;
        }
        pol.setHeuristicCount(count);
    }

    private static AssertionDefinition definition(XmlPullParser parser) {
        return new AssertionDefinition(AssessmentType.SECURITY.getID(),
                Long.parseLong(parser.getAttributeValue("", "assessment")), Optional.empty(), Optional.empty(), false, true);
    }
}
