/*
 * Stand-in for ksoap2-android, which no registry serves: a SOAP element with an ordered list of
 * named properties. Requests are built from these (values are written as text, nested
 * SoapObjects as nested elements); responses are read into them (complex and empty elements as
 * SoapObjects, text elements as SoapPrimitives, xsi:nil elements as null). As in ksoap, a
 * SoapObject read from a response prints as "anyType{...}", so an empty element reads as
 * "anyType{}" through the *AsString methods.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ksoap's SoapObject, this stub keeps no attributes and does not override equals, so two
 * objects with the same properties are still unequal.
 */
public class SoapObject {

    private static final String RESPONSE_TYPE_NAME = "anyType";

    final String namespace;
    final String name;
    private final String typeName;
    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this(namespace, name, name);
    }

    private SoapObject(String namespace, String name, String typeName) {
        this.namespace = namespace == null ? "" : namespace;
        this.name = name;
        this.typeName = typeName;
    }

    /** An object read from a response element. */
    static SoapObject fromResponse(String namespace, String name) {
        return new SoapObject(namespace, name, RESPONSE_TYPE_NAME);
    }

    /** Appends a property; a SoapObject value is written as a nested element. */
    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /** Appends a nested object as a property named after it. */
    public SoapObject addSoapObject(SoapObject soapObject) {
        return addProperty(soapObject.name, soapObject);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    /** The value at the index; throws IndexOutOfBoundsException for a bad index. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The value of the first property with this name; throws RuntimeException if there is none. */
    public Object getProperty(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyValues.get(index);
    }

    /** The text of the value at the index, or null for a null value. */
    public String getPropertyAsString(int index) {
        return asString(getProperty(index));
    }

    /** The text of the named value, or null for a null value; throws RuntimeException if absent. */
    public String getPropertyAsString(String name) {
        return asString(getProperty(name));
    }

    /** The named value, or null if there is no such property. */
    public Object getPropertySafely(String name) {
        return getPropertySafely(name, null);
    }

    /** The named value, or defaultValue if there is no such property. */
    public Object getPropertySafely(String name, Object defaultValue) {
        int index = indexOf(name);
        return index < 0 ? defaultValue : propertyValues.get(index);
    }

    /** The text of the named value, or "" if there is no such property or its value is null. */
    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    /**
     * The text of the named value, or defaultValue if there is no such property or its value is
     * null.
     */
    public String getPropertySafelyAsString(String name, String defaultValue) {
        int index = indexOf(name);
        Object value = index < 0 ? null : propertyValues.get(index);
        return value == null ? defaultValue : value.toString();
    }

    public boolean hasProperty(String name) {
        return indexOf(name) >= 0;
    }

    /** The name of the property at the index, for the envelope writer. */
    String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    /** Prints as ksoap does: "type{name=value; name=value; }". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(typeName).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }

    private int indexOf(String name) {
        return propertyNames.indexOf(name);
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
