/*
 * Implements IReceipt by turning each receipt state change into a broadcast limited to this app's
 * package. Each broadcast carries the receipt's int ID under KEY_ID, plus the matching payload, so
 * receivers filtering on these ACTION_ strings can update that receipt. With a null context, every
 * method does nothing.
 */
package com.pelbefen.expenses.manager;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.interfaces.IReceipt;

public class URRSReceipt implements IReceipt {

    /**
     * Action strings that receivers must register for; the KEY_ constants name the extras that
     * each action carries.
     */
    public static final String ACTION_SET_REFRESHING = "setReceiptToRefreshing";
    public static final String ACTION_SET_COMPLETED = "setReceiptToCompleted";
    public static final String ACTION_SET_VALUES = "setReceiptValues";
    public static final String ACTION_SET_ERROR = "setReceiptError";

    public static final String KEY_ID = "id";
    public static final String KEY_RECEIPT_ID = "receiptId";
    public static final String KEY_RECEIPT_RESPONSE = "receiptResponse";
    public static final String KEY_RECEIPT_ERROR = "error";

    private Context mContext;

    public URRSReceipt(Context context) {
        this.mContext = context;
    }

    @Override
    public void setReceiptToRefreshing(int id) {
        if (mContext != null) {
            Intent intent = new Intent(ACTION_SET_REFRESHING);
            // Setting the package delivers the broadcast only to receivers inside this app.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(KEY_ID, id);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void setReceiptToCompleted(int id, String receiptId) {
        if (mContext != null) {
            Intent intent = new Intent(ACTION_SET_COMPLETED);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(KEY_ID, id);
            intent.putExtra(KEY_RECEIPT_ID, receiptId);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void setReceiptValues(int id, ReceiptResponse receiptResponse) {
        if (mContext != null) {
            Intent intent = new Intent(ACTION_SET_VALUES);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(KEY_ID, id);
            // Receivers read the response back under KEY_RECEIPT_RESPONSE, together with the ID
            // under KEY_ID.
            intent.putExtra(KEY_RECEIPT_RESPONSE, receiptResponse);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void setReceiptError(int id, String receiptError) {
        if (mContext != null) {
            Intent intent = new Intent(ACTION_SET_ERROR);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(KEY_ID, id);
            intent.putExtra(KEY_RECEIPT_ERROR, receiptError);
            // The error text is sent as given, and a null value is passed on as a null extra.
            mContext.sendBroadcast(intent);
        }
    }

}
