package com.pelbefen.expenses.entity;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class ReceiptId implements Serializable {
    
    /**
     * Only receiptId is mapped from the response; error is set locally.
     */
    @Key
    /** Id of the (server side) receipt*/
    public String receiptId;
    
    /** Possible reason for upload error */
    public String error;
}
