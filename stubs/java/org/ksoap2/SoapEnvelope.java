/*
 * Stand-in for ksoap2-android, which no registry serves: the base of a SOAP 1.1 envelope. It
 * writes soap:Envelope and soap:Body around what its subclass writes, and reads a response
 * envelope: a soap:Fault in the Body becomes a SoapFault held in bodyIn, anything else is read by
 * the subclass. Only SOAP 1.1 (VER11) is supported, as it is the only version the app uses.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** The XML Schema namespace. */
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The SOAP 1.1 envelope namespace. */
    protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The XML Schema instance namespace (xsi:nil, xsi:type). */
    protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** What the last call read from the response Body: a SoapFault, a body object, or null. */
    public Object bodyIn;

    /** What the next call writes into the request Body. */
    public Object bodyOut;

    /** The encoding style; written as soap:encodingStyle only by subclasses that use it. */
    public String encodingStyle;

    protected SoapEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("Only SOAP 1.1 (VER11) is supported, not " + version);
        }
    }

    /**
     * Writes the whole request envelope to the serializer and flushes it. Used by the transport.
     */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.setPrefix("xsi", XSI);
        writer.setPrefix("xsd", XSD);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.flush();
    }

    /**
     * Reads a response envelope from a namespace-aware parser that is at the start of the
     * document, and sets bodyIn: a SoapFault for a soap:Fault, null for an empty Body, otherwise
     * whatever the subclass reads from the Body's first child. A soap:Header is skipped.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            skipElement(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                bodyIn = SoapFault.parse(parser);
            } else {
                parseBody(parser);
            }
        }
    }

    /** Writes the content of the Body; the writer is just after the Body start tag. */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /**
     * Reads the Body's first child, the parser being at its start tag, and sets bodyIn.
     */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    /** Moves the parser from a start tag to its matching end tag. */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
