/*
 * Pairs a Value of any type with a double Key, both JSON-mapped through google-api-client @Key.
 */
package com.pelbefen.expenses.entity;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class PredictedPair<Type> implements Serializable {
    
    @Key
    public Type Value;
    
    @SuppressWarnings({"UnusedDeclaration", "AbbreviationUsage"})
    @Key
    public double Key;
    
}
