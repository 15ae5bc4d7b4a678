/*
 * Two-button dialog that fills a title, a message and an optional custom view into one of two
 * layouts, choosing the scrollable layout when asked. Any section that is not given is hidden,
 * with GONE, so it takes no space. The buttons and the AlertDialog come from CommonUnit4Dialog, so
 * create and show must still be called there.
 */
package com.pelbefen.screen.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbefen.R;

public class BinaryChoiceDialog extends CommonUnit4Dialog {
	
    private TextView mTitleView;
    private TextView mMessageView;
    private ViewGroup mContentView;

    public BinaryChoiceDialog(Context context, String title, String text){
        this(context, title, text, null);
    }

    public BinaryChoiceDialog(Context context, String title, String text, View view){
        this(context, title, text, view, false);
    }

    public BinaryChoiceDialog(Context context, String title, String text, View view, boolean isScrollable){
        // The chosen layout must contain title, dialog_message and dialog_content_view views in
        // addition to the button ids the superclass looks up.
        super(context, isScrollable ? R.layout.scrollable_binary_dialog_layout : R.layout.binary_dialog_layout);
        mTitleView = (TextView) getDialogView().findViewById(R.id.title);
        mMessageView = (TextView) getDialogView().findViewById(R.id.dialog_message);
        mContentView = (ViewGroup) getDialogView().findViewById(R.id.dialog_content_view);

        // A null or empty title or text hides that view; calling setTitle or setMessage later sets
        // the text but does not make it visible again.
        if(title != null && !title.isEmpty()){
            setTitle(title);
        } else {
            mTitleView.setVisibility(View.GONE);
        }
        if(text != null && !text.isEmpty()){
            setMessage(text);
        } else {
            mMessageView.setVisibility(View.GONE);
        }
        if(view == null){
            mContentView.setVisibility(View.GONE);
        } else {
            setContentView(view);
        }
    }

    public void setMessage(String text){
        mMessageView.setText(text);
    }

    public void setTitle(String title){
        mTitleView.setText(title);
    }

    public void setContentView(View view) {
        // The container must have LinearLayout parameters, or this cast throws; the same parameter
        // object is set on the added view, with vertical centring.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(layoutParams);
        mContentView.addView(view);
    }
    
    public void setTitleColor(int color) {
        mTitleView.setTextColor(color);
    }

    public void setTitleIcon(Drawable icon) {
        mTitleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // Puts the icon to the left of the title, with 8 pixels of padding between them.
        mTitleView.setCompoundDrawablePadding(8);
    }
}
