package com.peltara.security.threatnet.policy.v3;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the version 3 policy parsers.
 */
public class PolicyLoader {
    public static final String SUPPORTED_VERSION = "3";

    /** Refuses a policy document of another format version. */
    public static void validateVersion(String version) throws IOException {
        if (!SUPPORTED_VERSION.equals(version)) {
            throw new IOException("Unsupported policy version: " + version);
        }
    }

    /** Moves to the next token; false at the element's end tag. A document ending first is an error. */
    static boolean next(XmlPullParser parser, String element) throws XmlPullParserException, IOException {
        int type = parser.next();
        if (type == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unterminated " + element);
        }
        return !(type == XmlPullParser.END_TAG && element.equals(parser.getName()));
    }
}
