/*
 * Turns the two-button choice dialog into a one-button dialog whose positive button only cancels
 * it. The shorter constructors default to no extra content view and the non-light button style.
 */
package com.pelbefen.screen.dialog;

import android.content.Context;
import android.view.View;

public class SingleChoiceDialog extends BinaryChoiceDialog {
    public SingleChoiceDialog(Context context, String title, String message) {
        this(context, title, message, null);
    }

    public SingleChoiceDialog(Context context, String title, String message, View content) {
        this(context, title, message, content, false);
    }
    
    public SingleChoiceDialog(Context context, String title, String message, View content, boolean lightButtonsStyle) {
        super(context, title, message, content, lightButtonsStyle);
        // INVISIBLE keeps the button's space in the layout, so the positive button stays where it
        // sits in the two-button layout.
        getNegativeButton().setVisibility(View.INVISIBLE);        
        getPossitiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
