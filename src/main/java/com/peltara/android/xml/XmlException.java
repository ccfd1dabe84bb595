package com.peltara.android.xml;

/**
 * An exception generated when something happens while parsing xml.
 */
public final class XmlException extends RuntimeException {

    /**
     * <p>Constructor for XmlException.</p>
     *
     * @param message a {@link java.lang.String} object.
     */
    public XmlException(final String message) {
        super(message);
    }
}
