/*
 * Plain holder of four public strings, all set by the constructor.
 */
package com.pelbefen.mdmcontroller.entity;

public class Credentials {
    public String isAutologinEnabled;
    public String client;
    public String username;
    public String serverUrl;
    
    /**
     * Argument order is serverUrl, username, client, autologin flag, unlike the field order.
     */
    public Credentials(String serverUrl, String username, String client, String isAutologinEnabled) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.client = client;
        this.isAutologinEnabled = isAutologinEnabled;
    }
}
