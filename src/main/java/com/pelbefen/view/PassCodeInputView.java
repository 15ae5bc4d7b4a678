/*
 * A four-digit passcode keypad inside a scroll view. Ten digit buttons and a back button edit a
 * four-slot code, while four non-focusable fields show one asterisk for each entered digit.
 * characterCount is the shared cursor into both passCode and passCharacters and stays between 0
 * and 4. Digit presses advance it, back presses move it back, and reaching 4 notifies the
 * listener. eraseAllCharacters resets all of this state, and showFadeWarning briefly animates the
 * field backgrounds.
 */
package com.pelbefen.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.pelbefen.R;

import java.util.ArrayList;
import java.util.List;

public class PassCodeInputView extends ScrollView {

    /**
     * Length in milliseconds of each half of the fade warning, and also the delay before the
     * reverse half starts.
     */
    private static final int sMILLISECONS = 250;
    private String[] passCode;
    private View passLockWidgetView;
    private EditText[] passCharacters;
    private Button[] passCodeButtons;
    /**
     * Index of the next empty slot, clamped to 0..4 by increaseCharacterCount and
     * decreaseCharacterCount; a value of 4 means the code is full.
     */
    private int characterCount;
    private OnPassCodeFilledListener mListener;

    public PassCodeInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // later findViewById calls search this view's own children.
        passLockWidgetView = inflater.inflate(R.layout.view_passcode_input, this);
        initPassCharacters();
        initPassCodeButtons();
        initPassCode();
    }

    public PassCodeInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PassCodeInputView(Context context) {
        this(context, null, 0);
    }

    public void setOnPassCodeFilledListener(final OnPassCodeFilledListener listener) {
        mListener = listener;
    }

    public interface OnPassCodeFilledListener {
        public void OnPassCodeFilled();
    }

    /**
     * Unfilled slots hold empty strings, so after the digits 3 and 7 this returns "37"; only a
     * full code has four characters.
     */
    public String getPassCode() {
        return (passCode[0] + passCode[1] + passCode[2] + passCode[3]);
    }

    /**
     * Besides constructing a new view, this is the only way out of the full state, because the
     * back button does nothing once the cursor reaches 4.
     */
    public void eraseAllCharacters() {
        passCharacters[0].setText("");
        passCharacters[1].setText("");
        passCharacters[2].setText("");
        passCharacters[3].setText("");
        passCode[0] = "";
        passCode[1] = "";
        passCode[2] = "";
        passCode[3] = "";
        characterCount = 0;
    }

    public void showFadeWarning() {
        // Each field background must be a TransitionDrawable or the cast fails. The forward
        // transitions run together, and the posted runnable reverses them after the same delay;
        // the Handler needs a looper on the calling thread.
        final List<TransitionDrawable> backgrounds = new ArrayList();
        for (final EditText c : passCharacters) {
            final TransitionDrawable background = (TransitionDrawable) (c.getBackground());
            backgrounds.add(background);
            background.startTransition(sMILLISECONS);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (final TransitionDrawable background : backgrounds) {
                    background.reverseTransition(sMILLISECONS);
                }
            }
        }, sMILLISECONS);
    }

    private void initPassCode() {
        passCode = new String[4];
        passCode[0] = "";
        passCode[1] = "";
        passCode[2] = "";
        passCode[3] = "";
    }

    private void initPassCodeButtons() {
        passCodeButtons = new Button[10];

        passCodeButtons[0] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton0);
        passCodeButtons[1] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton1);
        passCodeButtons[2] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton2);
        passCodeButtons[3] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton3);
        passCodeButtons[4] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton4);
        passCodeButtons[5] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton5);
        passCodeButtons[6] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton6);
        passCodeButtons[7] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton7);
        passCodeButtons[8] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton8);
        passCodeButtons[9] = (Button) passLockWidgetView.findViewById(R.id.passCodeButton9);

        // Each button gets its own listener instance, and the digit that is stored is the button's
        // label text, not its index.
        for (int i = 0; i < 10; i++) {
            passCodeButtons[i].setOnClickListener(getPassCodeButtonsListener());
        }

        ImageButton passCodeButtonBack = (ImageButton) passLockWidgetView.findViewById(R.id.passCodeButtonBack);
        passCodeButtonBack.setOnClickListener(getPassCodeButtonBackListener());
    }

    private void initPassCharacters() {
        passCharacters = new EditText[4];
        passCharacters[0] = (EditText) passLockWidgetView.findViewById(R.id.passViewCharacter1);
        passCharacters[1] = (EditText) passLockWidgetView.findViewById(R.id.passViewCharacter2);
        passCharacters[2] = (EditText) passLockWidgetView.findViewById(R.id.passViewCharacter3);
        passCharacters[3] = (EditText) passLockWidgetView.findViewById(R.id.passViewCharacter4);
        // The fields cannot take focus, so digits arrive only through the keypad buttons.
        passCharacters[0].setFocusable(false);
        passCharacters[1].setFocusable(false);
        passCharacters[2].setFocusable(false);
        passCharacters[3].setFocusable(false);
    }

    private View.OnClickListener getPassCodeButtonsListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (characterCount < 4) {
                    printCharacter(v);
                }
                // This fires on the press that fills the fourth slot and again on every later
                // digit press until the code is erased. It expects a listener to have been set.
                if (characterCount >= 4) {
                    mListener.OnPassCodeFilled();
                }
            }
        };
    }

    private View.OnClickListener getPassCodeButtonBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back presses are ignored while the code is full.
                if (characterCount < 4) {
                    eraseCharacter();
                }
            }
        };
    }

    private void printCharacter(View v) {
        String character = ((Button) v).getText().toString();
        passCharacters[characterCount].setText("*");
        passCode[characterCount] = character;
        increaseCharacterCount();
    }

    /**
     * Clears the empty slot at the cursor, steps back one, then clears the last entered digit. For
     * example, with 2 digits, slot 2 is cleared, the cursor moves to 1, and slot 1 is cleared. At
     * 0 the cursor stays at 0 and slot 0 is simply cleared twice.
     */
    private void eraseCharacter() {
        passCharacters[characterCount].setText("");
        passCode[characterCount] = "";
        decreaseCharacterCount();
        passCharacters[characterCount].setText("");
        passCode[characterCount] = "";
    }

    private void decreaseCharacterCount() {
        characterCount--;
        if (characterCount < 0) {
            characterCount = 0;
        }
    }

    private void increaseCharacterCount() {
        characterCount++;
        if (characterCount >= 4) {
            characterCount = 4;
        }
    }
}
