package com.peltara.security.threatnet.policy.v3;

import java.io.IOException;
import java.util.List;

import org.apache.tika.mime.MediaType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads scannable_types: one &lt;type&gt; element per media type.
 */
public class ScannableTypeLoader {
    public static void load(XmlPullParser parser, List<MediaType> types) throws XmlPullParserException, IOException {
        while (PolicyLoader.next(parser, "scannable_types")) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("type")) {
                MediaType type = MediaType.parse(parser.nextText().trim());
                if (type == null) {
                    throw new XmlPullParserException("Bad media type at " + parser.getPositionDescription());
                }
                types.add(type);
            }
        }
    }
}
