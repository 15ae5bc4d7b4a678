/*
 * Stand-in for ksoap2-android, which no registry serves: a SOAP 1.1 fault read from a response.
 * The transport puts it in the envelope's bodyIn (it does not throw it), which is what
 * WebserviceTransport checks for. getMessage() is the faultstring.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    /** The text of the fault's faultcode element, e.g. "s:Client", or null if absent. */
    public String faultcode;

    /** The text of the fault's faultstring element, or null if absent. */
    public String faultstring;

    /**
     * The whole soap:Fault element as a kdom tree when the fault has a detail element (callers
     * reach it with detail.getElement("", "detail")), or null when it has none.
     */
    public Element detail;

    private SoapFault() {
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    /** Reads a soap:Fault element; the parser is at its start tag. */
    static SoapFault parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Element fault = new Node().createElement(parser.getNamespace(), parser.getName());
        fault.parse(parser);

        SoapFault result = new SoapFault();
        result.faultcode = childText(fault, "faultcode");
        result.faultstring = childText(fault, "faultstring");
        result.detail = fault.indexOf("", "detail", 0) >= 0 ? fault : null;
        return result;
    }

    /** The trimmed text of the first unqualified child with this name, or null if absent. */
    private static String childText(Element parent, String name) {
        int index = parent.indexOf("", name, 0);
        if (index < 0) {
            return null;
        }
        Element child = parent.getElement(index);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < child.getChildCount(); i++) {
            if (child.isText(i)) {
                text.append(child.getText(i));
            }
        }
        return text.toString().trim();
    }
}
