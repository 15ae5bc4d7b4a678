/*
 * Pairs a SOAP-mapped value code with its description, compares instances by both strings, and
 * orders them by the value string alone.
 */
package com.pelbefen.entity;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapField;
import com.pelbefen.util.GeneralFunctionality;

import java.util.Comparator;

@SuppressWarnings("unused")
public class Value {

    @SoapDeserialize
    @SoapField("Value")
    public String value;

    @SoapDeserialize
    @SoapField("Description")
    public String description;

    public Value() {
        this.value = null;
        this.description = null;
    }

    public Value(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * Two Values are equal only when both value and description match per
     * GeneralFunctionality.compareStrings; any non-Value argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Value) {
            Value other = (Value) o;
            return GeneralFunctionality.compareStrings(this.value, other.value)
                    && GeneralFunctionality.compareStrings(this.description, other.description);
        }
        return false;
    }

    /**
     * Sorts by value in natural String order, placing a null Value or null value first: a null
     * first argument gives -1, a null second gives 1, and "A" against "B" gives a negative result.
     */
    public static class ValueComparator implements Comparator<Value> {
        @Override
        public int compare(Value one, Value two) {
            if (one == null || one.value == null)
                return -1;

            if (two == null || two.value == null)
                return 1;

            return one.value.compareTo(two.value);
        }
    }
}
