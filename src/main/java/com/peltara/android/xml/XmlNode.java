package com.peltara.android.xml;

public class XmlNode {

    /**
     * Parser context holding the document's string pool.
     */
    public final XmlParserContext context;

    /**
     * Line number in the original source file where this element appeared.
     */
    public int lineNumber;

    /**
     * Comment string.
     */
    public String comment;

    /**
     * <p>Constructor for XmlNode.</p>
     *
     * @param context a {@link com.peltara.android.xml.XmlParserContext} object.
     */
    public XmlNode(XmlParserContext context) {
        this.context = context;
    }
}
