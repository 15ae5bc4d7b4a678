/*
 * Supplies the Coda-specific values that the generic AccountSelector asks for: a fixed account
 * type string, CodaAccountActivity as the activity class, and an index for each selection.
 */
package com.pelbefen.account.coda;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountActivity;

/**
 * Coda account selector, extends generic AccountSelector
 */
public class CodaAccountSelector extends AccountSelector {

    private final static String sACCOUNT_TYPE = "com.pelbefen.coda";

    @Override
    public String getAccountType() {
        return sACCOUNT_TYPE;
    }

    @Override
    public Class<? extends AddAccountActivity> getIntentClass() {
        return CodaAccountActivity.class;
    }

    @Override
    protected int getTitleIndex(int selection) {
        // Selections 0 to 3 map to fixed indices; any other selection, including a negative one,
        // falls through the switch and returns -1.
        int index = -1;
        switch (selection) {
            case 0:
                index = 63;
                break;
            case 1:
                index = 65;
                break;
            case 2:
                index = 69;
                break;
            case 3:
                index = 91;
                break;
        }
        return index;
    }

}
