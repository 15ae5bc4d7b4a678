/*
 * Describes one configurable app setting as a tree node: element name, label, a value type drawn
 * from the string constants below, a default value, fixed and hidden flags, and child settings.
 * The static lookup scans a flat list for the node whose element name matches an id.
 */
package com.pelbefen.entity;

import java.util.Iterator;
import java.util.List;

public class AppSetup {
    //Value types
    public static final String VALUE_TYPE_BOOLEAN = "Boolean";
    public static final String VALUE_TYPE_INTEGER = "Integer";
    public static final String VALUE_TYPE_DECIMAL = "Decimal";
    public static final String VALUE_TYPE_PIE_CHART = "PieChart";
    public static final String VALUE_TYPE_DATE_TIME = "DateTime";
    public static final String VALUE_TYPE_MESSAGE = "Message";
    public static final String VALUE_TYPE_WARNING = "Warning";
    public static final String VALUE_TYPE_ICON = "Icon";

    public String elementName;
    public String label;
    public String valueType;
    public String defaultValue;
    public boolean fixedValue;
    public List<AppSetup> children;
    public boolean hidden;

    public AppSetup(String elementName, String label, String valueType, String defaultValue,
                    boolean fixedValue, List<AppSetup> children, boolean hidden) {
        this.elementName = elementName;
        this.label = label;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.fixedValue = fixedValue;
        this.children = children;
        this.hidden = hidden;
    }


    /**
     * Linear search that returns the first entry whose elementName equals id exactly
     * (case-sensitive, compareTo of 0); children are not searched. A null list, a null id or no
     * match returns null.
     */
    public static AppSetup getAppSetupFromList(List<AppSetup> appSetups, String id) {
        if (appSetups != null && id != null) {
            for (AppSetup appSetup : appSetups) {
                if (appSetup.elementName.compareTo(id) == 0) {
                    return appSetup;
                }
            }
        }

        return null;
    }
}
