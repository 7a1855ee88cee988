package com.caldanor.nmg.util;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice picker over a list of labels. Choosing a label closes the picker and hands the
 * label and its position to the listener; 取消 closes it without a choice.
 */
public class OptionPickerDialog {

    /**
     * Hears the chosen label and its position in the list.
     */
    public interface OnOptionSelectListener {
        void onOptionSelected(String value, int position);
    }

    private final Context context;
    private final OnOptionSelectListener listener;
    private final List<String> options;
    private boolean outsideCancelable = true;

    /**
     * A null list gives an empty picker.
     */
    public OptionPickerDialog(Context context, OnOptionSelectListener listener, List<String> options) {
        this.context = context;
        this.listener = listener;
        this.options = options == null ? new ArrayList<>() : options;
    }

    /**
     * Whether a tap outside the picker closes it.
     */
    public void setOutsideCancelable(boolean cancelable) {
        this.outsideCancelable = cancelable;
    }

    /**
     * Shows the picker with the label at position marked (none when out of range).
     */
    public void show(int position) {
        String[] items = options.toArray(new String[0]);
        int checked = position >= 0 && position < items.length ? position : -1;
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    d.dismiss();
                    if (listener != null) {
                        listener.onOptionSelected(items[which], which);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(outsideCancelable);
        dialog.show();
    }
}
