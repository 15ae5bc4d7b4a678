/*
 * Holds a user's id, name, client, language, home country code and receipt-service token in public
 * mutable fields, copied unchanged from the constructor's six arguments.
 */
package com.pelbefen.expenses.entity;

public class User {
    public String userId;
    public String name;
    public String client;
    public String language;
    public String homeCountryCode;
    public String receiptServiceUserToken;

    public User(String userId, String name, String client, String language, String homeCountryCode, String receiptServiceUserToken) {
        this.userId = userId;
        this.name = name;
        this.client = client;
        this.language = language;
        this.homeCountryCode = homeCountryCode;
        this.receiptServiceUserToken = receiptServiceUserToken;
    }
}
