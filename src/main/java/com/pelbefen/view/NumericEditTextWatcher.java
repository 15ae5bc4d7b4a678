package com.pelbefen.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelbefen.util.CommonLog;

/**
 * <p>
 * Abstract class to implement a specialized text watcher
 * to replace comma's to points to perform calculation with
 * the Double data type.
 * </p>
 */
public abstract class NumericEditTextWatcher implements TextWatcher {

    public static final int MAX_DECIMAL_DIGITS = 2;
    public static final int MAX_INTEGER_DIGITS = 11;
    private static final String sEMPTY_STRING = "";
    private static final char sSEPARATOR = '.';
    private static final char sCOMMA_SEPARATOR = ',';
    private static final String sLOG_TAG = "NumericEditTextWatcher";
    // Simple flag to know when this class is editing the value of the edit text
    private boolean mEditingValue = false;
    // Edit text to modify
    private EditText mEditText;

    /**
     * Constructor
     *
     * @param editText The edit text object to modify its valueS and validate the values to calculate and
     *                 display.
     */
    public NumericEditTextWatcher(final EditText editText) {
        super();
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Nothing required here
    }

    @Override
    public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
        if (s != null) {
            if (!mEditingValue) {
                String value = s.toString();
                int index = start + 1;
                // A comma with no dot becomes the separator; a comma when a dot already exists is
                // dropped, so at most one separator remains.
                boolean separatorMoved = value.contains(Character.toString(sCOMMA_SEPARATOR));
                boolean separatorRemoved = value.contains(Character.toString(sSEPARATOR));
                if (separatorMoved && !separatorRemoved) {
                    value = value.replace(sCOMMA_SEPARATOR, sSEPARATOR);
                } else {
                    if (separatorMoved) {
                        value = value.replace(Character.toString(sCOMMA_SEPARATOR), sEMPTY_STRING);
                        index--;
                    }
                }
                boolean invalidValue = !isAllowedValue(value);

                // Deletes the newly typed character at start until the value is valid, then puts
                // the cursor at the end.
                if (invalidValue) {
                    do {
                        StringBuilder newValue = new StringBuilder(value);
                        newValue.deleteCharAt(start);
                        value = newValue.toString();
                        index = value.length();
                    } while (!isAllowedValue(value));
                }
                s = value;
                // Set before setText so the nested onTextChanged that setText triggers is ignored.
                mEditingValue = separatorMoved || invalidValue ? true : false;
                try {
                    // An empty field is reported as 0.
                    Double result = s.length() != 0 ? Double.parseDouble(s.toString()) : 0;
                    onTextChanged(result);
                } catch (final NumberFormatException e) {
                    CommonLog.error(sLOG_TAG, "Problem when parsing double: " + e.toString());
                }
                if (mEditingValue) {
                    mEditText.setText(s);
                    mEditText.setSelection(index);
                }
                mEditingValue = false;
            }
        }
    }

    /**
     * Override this event to receive a text changes
     * over a numeric edit text.
     *
     * @param value    The edit text as double value
     */
    public abstract void onTextChanged(Double value);

    @Override
    public void afterTextChanged(final Editable s) {
        // Nothing required here
    }

    /**
     * Size of the integer and decimal parts
     */
    private boolean isAllowedValue(final String value) {
        int dotOccurrences = countOcurrences(value, sSEPARATOR);
        if (dotOccurrences > 1) {
            return false;
        }
        int sep = value.indexOf(sSEPARATOR);
        if (sep < 0) {
            return value.length() <= MAX_INTEGER_DIGITS;
        }
        // A value starting with the separator, like ".5", is refused.
        if (sep == 0) {
            return false;
        }
        String integerPart  = value.substring(0, sep);
        String decimalPart = value.substring(sep, value.length());
        if (integerPart.length() > MAX_INTEGER_DIGITS
            || decimalPart.length() > (MAX_DECIMAL_DIGITS + 1)) {
            return false;
        }
        return true;
    }

    /**
     * Count the occurrences of a character
     * @param toBeCounted String representing the String to be counted
     * @param stringToCompare the char to be compared
     */
    private int countOcurrences(final String toBeCounted, final char stringToCompare) {
        int occurences = 0;
        int currentIndex = 0;
        while ((currentIndex = toBeCounted.indexOf(stringToCompare, currentIndex)) != -1) {
            currentIndex++;
            occurences++;
        }
        return occurences;
    }
}
