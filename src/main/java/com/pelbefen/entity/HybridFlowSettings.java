/*
 * Wraps the client secret string used for hybrid-flow settings.
 */
package com.pelbefen.entity;

public class HybridFlowSettings {
    public String clientSecret;

    public HybridFlowSettings(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
