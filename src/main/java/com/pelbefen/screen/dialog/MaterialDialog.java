/*
 * AlertDialog subclass configured by chained setters that only store values. onStart applies them
 * each time the dialog starts, using a fixed base layout. A title, message, custom title, custom
 * view and each button appear only when configured and are hidden otherwise. A custom view may be
 * given as a view or as a layout resource, and the setters must be called before show, since
 * onCreate and onStart read the stored values.
 */
package com.pelbefen.screen.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelbefen.R;

public class MaterialDialog extends AlertDialog
{
    private Context mContext;
    private TextView mTitleView;
    private ScrollView mScrollText;
    private FrameLayout mTitleContainer;
    private TextView mContentView;
    private FrameLayout mCustomContainer;
    private Button mPositiveButton;
    private Button mNegativeButton;

    /**
     * Starts false, so touches outside the dialog do not cancel it unless
     * dismissOnTouchOutside(true) is called.
     */
    private boolean mCanDismiss;
    private String mTitle;
    private String mContentText;
    private String mPositiveText;
    private String mNegativeText;
    /**
     * Boxed so null can mean no resource set; onStart inflates it only when no view was given.
     */
    private Integer mCustomResId;
    private View mCustomTitleView;

    private View mCustomView;
    private View.OnClickListener mPositiveClickListener, mNegativeClickListener;

    public MaterialDialog(Context context)
    {
        super(context);

        mContext = context;
        mCanDismiss = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces the AlertDialog layout with dialog_base, so the view ids looked up below must
        // exist in it.
        setContentView(R.layout.dialog_base);

        mTitleView = (TextView) findViewById(android.R.id.title);
        mTitleContainer = (FrameLayout) findViewById(R.id.title_content);
        mContentView = (TextView) findViewById(android.R.id.text2);
        mCustomContainer = (FrameLayout) findViewById(R.id.content);
        // The positive button is bound to button2 and the negative to button1 in this layout.
        mPositiveButton = (Button) findViewById(android.R.id.button2);
        mNegativeButton = (Button) findViewById(android.R.id.button1);
        mScrollText = (ScrollView) findViewById(R.id.scrolltext);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A null title hides the title view entirely, while an empty string still shows it.
        if (mTitle != null)
            mTitleView.setText(mTitle);
        else
            mTitleView.setVisibility(View.GONE);
        
        if (mCustomTitleView != null)
        {
        	// The parent check stops a second onStart from adding the same view again, which would
        	// throw because a view can have only one parent.
        	if (mCustomTitleView.getParent() != mTitleContainer)
        		mTitleContainer.addView(mCustomTitleView);
        	// Calls the superclass directly, because this class's setCustomTitle only stores the
        	// view.
        	super.setCustomTitle(mTitleContainer);
        }
        
        if (mContentText != null)
            mContentView.setText(mContentText);
        else
            mScrollText.setVisibility(View.GONE);

        // Exactly one of a view or a resource must be set for a custom view to be added. If both
        // are set, none of these branches runs and nothing is added.
        if (mCustomView != null && mCustomResId == null)
        {
            if (mCustomView.getParent() != mCustomContainer)
                mCustomContainer.addView(mCustomView);
        }
        else if (mCustomView == null && mCustomResId != null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated view is stored in mCustomView, so later starts find both fields set and
            // do not inflate again.
            mCustomView = inflater.inflate(mCustomResId, null, false);
            mCustomContainer.addView(mCustomView);
        }
        else if (mCustomView == null)
            mContentView.setVisibility(View.GONE);

        // A button is shown only when both its text and its listener are set; the listener alone
        // runs on a tap, so it must dismiss the dialog itself if needed.
        if (mPositiveText != null && mPositiveClickListener != null)
        {
            mPositiveButton.setText(mPositiveText);
            mPositiveButton.setOnClickListener(mPositiveClickListener);
        }
        else
            mPositiveButton.setVisibility(View.GONE);

        if (mNegativeText != null && mNegativeClickListener != null)
        {
            mNegativeButton.setText(mNegativeText);
            mNegativeButton.setOnClickListener(mNegativeClickListener);
        }
        else
            mNegativeButton.setVisibility(View.GONE);

        setCanceledOnTouchOutside(mCanDismiss);

        Window mDialogWindow = getWindow();
        if (mDialogWindow != null) 
        {
            // Clearing these flags lets an editable view inside the custom content take focus and
            // bring up the soft keyboard.
            mDialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public MaterialDialog setTitle(String title)
    {
        mTitle = title;
        return this;
    }

    public MaterialDialog setMessage(String contentText)
    {
        mContentText = contentText;
        return this;
    }

    public MaterialDialog setupPositiveButton(String text, View.OnClickListener clickListener)
    {
        mPositiveText = text;
        mPositiveClickListener = clickListener;
        return this;
    }

    public MaterialDialog setupNegativeButton(String text, View.OnClickListener clickListener)
    {
        mNegativeText = text;
        mNegativeClickListener = clickListener;
        return this;
    }

    public MaterialDialog setCustomView(View view)
    {
        mCustomView = view;
        return this;
    }

    public MaterialDialog setCustomViewResource(int resId)
    {
        mCustomResId = resId;

        return this;
    }

    public MaterialDialog dismissOnTouchOutside(boolean set)
    {
        mCanDismiss = set;

        return this;
    }

    /**
     * Only stores the view; onStart places it inside the title container and passes that container
     * to the superclass.
     */
    @Override
    public void setCustomTitle(View customTitleView) 
    {
    	mCustomTitleView = customTitleView;
    }

    public View getCustomView()
    {
        return mCustomView;
    }
}
