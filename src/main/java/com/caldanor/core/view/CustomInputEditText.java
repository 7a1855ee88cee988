/*
 * A numeric field capped at CODE_LENGTH digits by a length filter, centred and letter-spaced.
 * After every edit the watcher calls onInputChanged, then onConfirm when the text has exactly
 * CODE_LENGTH digits or onEmpty when it has none. Nothing is reported before setInputListener is
 * called. The error colour toggles against the text colour captured at construction.
 */
package com.caldanor.core.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The six-digit code input. It tells its listener when the input changes, when it is full
 * (onConfirm) and when it becomes empty.
 */
public class CustomInputEditText extends AppCompatEditText {

    public interface InputListener {
        void onInputChanged();

        void onConfirm();

        void onEmpty();
    }

    public static final int CODE_LENGTH = 6;

    private InputListener inputListener;
    /**
     * The colour the view had when built, which setInputError(false) restores.
     */
    private final int normalColor;

    public CustomInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Typed and set text alike are cut to CODE_LENGTH characters, so the watcher never sees
        // more than six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.8f);
        normalColor = getCurrentTextColor();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputListener == null) {
                    return;
                }
                inputListener.onInputChanged();
                // Each edit reports onInputChanged and at most one of onConfirm or onEmpty; a
                // length from one to five gets only onInputChanged.
                if (s.length() == CODE_LENGTH) {
                    inputListener.onConfirm();
                } else if (s.length() == 0) {
                    inputListener.onEmpty();
                }
            }
        });
    }

    public void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }

    /**
     * The size of one digit cell; the field is as wide as six of them.
     */
    public void setItemSize(int width, int height) {
        setMinimumWidth(width * CODE_LENGTH);
        // For example, setItemSize(50, 150) gives a minimum size of 300px by 50px.
        setMinimumHeight(height / 3);
    }

    public String getInputStr() {
        return getText() == null ? "" : getText().toString();
    }

    public void setCode(String code) {
        // setText runs the watcher, so a listener set beforehand gets its callbacks, including
        // onConfirm for a six-digit code.
        setText(code);
        // The cursor is placed after the last character of the text as the filter left it.
        setSelection(getInputStr().length());
    }

    public void setInputError(boolean error) {
        setTextColor(error ? Color.RED : normalColor);
    }

    public void showKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
