/*
 * Stand-in for ksoap2-android, which no registry serves: the value of a response element that
 * holds only text. toString() is that text, exactly as received.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    /**
     * Unlike ksoap's SoapPrimitive, this keeps no namespace or name and has no getValue().
     */
    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
