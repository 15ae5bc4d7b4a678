/*
 * Shared constants for adding an account: the default account name used for lookups, step numbers
 * from -1 to 2, and three verification status codes.
 */
package com.pelbefen.account;

public final class AddAccountHelper {
    public static final String DEFAULT_ACCOUNT_NAME = "UNIT4";

    public static final int STEP0 = -1;
    public static final int STEP1 = 0;
    public static final int STEP2 = 1;
    public static final int STEP_EXTRA = 2;

    public static final int STATUS_VERIFIED_OK = 0;
    public static final int STATUS_VERIFIED_NOT_OK = 1;
    public static final int STATUS_NOT_VERIFIED = 2;
}
