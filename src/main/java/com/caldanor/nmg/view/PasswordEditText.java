package com.caldanor.nmg.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The six-digit security passcode field (digits shown as dots). Its listener hears every change
 * (onPasswordChanged) and, once all six digits are in, the full passcode (onPasswordFull).
 */
public class PasswordEditText extends AppCompatEditText {

    public interface OnPasswordChangeListener {
        void onPasswordChanged(String password);

        void onPasswordFull(String password);
    }

    public static final int PASSWORD_LENGTH = 6;

    private OnPasswordChangeListener listener;

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.8f);
        setMaxLines(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) {
                    return;
                }
                // Every change is reported first, so a listener that disables its button on a
                // change can enable it again when the input is full.
                String password = s.toString();
                listener.onPasswordChanged(password);
                if (password.length() == PASSWORD_LENGTH) {
                    listener.onPasswordFull(password);
                }
            }
        });
    }

    public void setPasswordFullListener(OnPasswordChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Focuses the field and opens the keyboard for it.
     */
    public void showSoftInput() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
