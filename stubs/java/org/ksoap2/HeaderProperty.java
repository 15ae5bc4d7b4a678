/*
 * Stand-in for ksoap2-android, which no registry serves: one extra HTTP request header that
 * HttpTransportSE.call sets on the request (the app passes a list of these, currently empty).
 */
package org.ksoap2;

public class HeaderProperty {

    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
