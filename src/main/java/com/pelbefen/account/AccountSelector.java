/*
 * Supplies the account-setup settings: the account type that scopes AccountAuthenticator's
 * lookups, the icon and activity class for the add-account screen, and dynamic strings that
 * getUpdatedString fetches from DynamicPreference through the index table in getTitleIndex.
 */
package com.pelbefen.account;

import android.content.Context;

import com.pelbefen.R;
import com.pelbefen.preference.DynamicPreference;

public class AccountSelector {
    public static final int STRING_STEP1_TITLE = 0;
    public static final int STRING_STEP1_TEXT = 1;
    public static final int STRING_STANDARD_USER_BUTTON = 2;
    public static final int STRING_CLIENT_HINT = 3;

    private static final String sACCOUNT_TYPE = "com.pelbefen.agresso";
    private static final String sEMPTY_STRING = "";

    public int getIconId() {
        return R.drawable.ic_accountlockicon;
    }

    public String getAccountType() {
        return sACCOUNT_TYPE;
    }

    public Class<? extends AddAccountActivity> getIntentClass() {
        return AddAccountActivity.class;
    }

    /**
     * Example: STRING_CLIENT_HINT (3) maps to index 73 and returns
     * DynamicPreference.getTitle(context, 73); an unlisted id such as 9 maps to -1 and returns the
     * empty string.
     */
    public String getUpdatedString(Context context, int id) {
        String string = sEMPTY_STRING;
        int index = getTitleIndex(id);

        // Retrieve the title from the dynamic string
        if (index != -1) {
            string = DynamicPreference.getTitle(context, index);
        }

        return string;
    }

    /**
     * Protected, so a subclass can remap the ids to other title indices; -1 means no title.
     */
    protected int getTitleIndex(int id) {
        int index = -1;

        switch (id) {
            case STRING_STEP1_TITLE:
                index = 62;
                break;
            case STRING_STEP1_TEXT:
                index = 64;
                break;
            case STRING_STANDARD_USER_BUTTON:
                index = 68;
                break;
            case STRING_CLIENT_HINT:
                index = 73;
                break;
        }

        return index;
    }
}
