/*
 * Groups IDS connection settings: enabled flag, base URL, tenant id, scope name and client id, all
 * kept as strings, the flag included.
 */
package com.pelbefen.entity;

public class IdsParameters {
    public String isIDSEnabled;
    public String baseURL;
    public String tenantID;
    public String scopeName;
    public String clientId;

    public IdsParameters(String isIDSEnabled, String baseURL, String tenantID, String scopeName, String clientId) {
        this.isIDSEnabled = isIDSEnabled;
        this.baseURL = baseURL;
        this.tenantID = tenantID;
        this.scopeName = scopeName;
        this.clientId = clientId;
    }
}
