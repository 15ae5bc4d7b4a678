/*
 * Stand-in for ksoap2-android, which no registry serves: a SOAP 1.1 envelope whose bodyOut is a
 * SoapObject request and whose bodyIn becomes the Body's first child read as a SoapObject tree.
 * With dotNet (as the app sets it) the request is document/literal, .NET style:
 * <Method xmlns="namespace"> with its children in the same namespace; otherwise the request
 * element gets a prefix, its children no namespace, and encodingStyle is written on the Body.
 * Null values are written as xsi:nil elements; without implicitTypes, text values carry xsi:type.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Write .NET style (document/literal, namespace-qualified children). */
    public boolean dotNet;

    /** Leave out xsi:type attributes on text values. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut == null) {
            return;
        }
        // Real ksoap can also write a KvmSerializable or mapped object as the body; this stub
        // takes only a SoapObject.
        if (!(bodyOut instanceof SoapObject)) {
            throw new IllegalStateException("bodyOut must be a SoapObject, not " + bodyOut.getClass().getName());
        }
        if (!dotNet && encodingStyle != null) {
            writer.attribute(ENV, "encodingStyle", encodingStyle);
        }
        SoapObject request = (SoapObject) bodyOut;
        writer.setPrefix(dotNet ? "" : "n0", request.namespace);
        writer.startTag(request.namespace, request.name);
        writeProperties(writer, request, dotNet ? request.namespace : "");
        writer.endTag(request.namespace, request.name);
    }

    /**
     * Writes each property as an element; childNamespace is the namespace of text children, and
     * in .NET style also the default namespace in scope.
     */
    private void writeProperties(XmlSerializer writer, SoapObject object, String childNamespace)
            throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            if (value instanceof SoapObject) {
                SoapObject child = (SoapObject) value;
                String namespace = dotNet ? child.namespace : "";
                if (dotNet && !namespace.equals(childNamespace)) {
                    writer.setPrefix("", namespace);
                }
                writer.startTag(namespace, name);
                writeProperties(writer, child, namespace);
                writer.endTag(namespace, name);
            } else {
                writer.startTag(childNamespace, name);
                if (value == null) {
                    writer.attribute(XSI, "nil", "true");
                } else {
                    if (!implicitTypes) {
                        writer.attribute(XSI, "type", "xsd:" + schemaType(value));
                    }
                    writer.text(value.toString());
                }
                writer.endTag(childNamespace, name);
            }
        }
    }

    private static String schemaType(Object value) {
        if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        }
        return "string";
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readElement(parser, true);
    }

    /**
     * Reads the element the parser is at, leaving the parser at its end tag. An element with
     * child elements becomes a SoapObject whose properties are the children by local name (text
     * between them is ignored); an element with only non-blank text becomes a SoapPrimitive; an
     * xsi:nil element becomes null; any other (empty) element becomes a SoapObject with no
     * properties. With asObject the result is always a SoapObject.
     */
    private Object readElement(XmlPullParser parser, boolean asObject)
            throws IOException, XmlPullParserException {
        // Unlike ksoap, which resolves href/id references and applies registered type mappings,
        // this reads no attribute but xsi:nil.
        String namespace = parser.getNamespace();
        String name = parser.getName();
        String nil = parser.getAttributeValue(XSI, "nil");
        boolean isNil = "true".equals(nil) || "1".equals(nil);

        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = SoapObject.fromResponse(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + name, parser, null);
            }
        }

        if (object != null) {
            return object;
        }
        if (!asObject) {
            if (isNil) {
                return null;
            }
            if (text.toString().trim().length() > 0) {
                return new SoapPrimitive(text.toString());
            }
        }
        return SoapObject.fromResponse(namespace, name);
    }
}
