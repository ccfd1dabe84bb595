package com.peltara.android.apk.layout;

import com.peltara.android.xml.ResourceTable;
import com.peltara.android.xml.XmlParserContext;
import com.peltara.android.xml.XmlStartElement;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A compiled layout of an APK: the views it declares, in document order.
 */
public class Layout {
    public final List<String> views = new ArrayList<String>();

    public Layout(InputStream in) throws XmlPullParserException {
        try {
            new XmlParserContext(new ResourceTable()).parse(in, node -> {
                if (node instanceof XmlStartElement) {
                    views.add(((XmlStartElement) node).name);
                }
            });
        } catch (IOException e) {
            XmlPullParserException xppe = new XmlPullParserException("Could not read layout");
            xppe.initCause(e);
            throw xppe;
        }
    }
}
