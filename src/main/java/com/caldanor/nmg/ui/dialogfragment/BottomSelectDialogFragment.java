/*
 * Shows a bottom-anchored dialog of option rows and a 取消 row, configured through Builder. build()
 * gives the fragment a reference to the Builder. onViewCreated reads the texts and listeners from
 * it, hides the third row when it has no text, and wires every row to dismiss the dialog before
 * calling its listeners. The Builder is not put into the arguments, so a fragment recreated by the
 * system has none and dismisses itself at once.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;

/**
 * 底部选择框：两个或三个选项加“取消”。
 * <p>
 * {@link OptionListener}: the first option calls option1, the second option3 and the third option2.
 * {@link OnSelectListener}: onFirstSelected, onSecondSelected, and onCancel for 取消.
 */
public class BottomSelectDialogFragment extends BaseDialogFragment {

    public interface OptionListener {
        void option1();

        void option2();

        void option3();
    }

    public interface OnSelectListener {
        void onFirstSelected();

        void onSecondSelected();

        void onCancel();
    }

    private Builder builder;

    public static Builder create() {
        return new Builder();
    }

    /**
     * Same as create(): a fresh Builder on each call.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_bottom_select_dialog;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Builder exists only in memory; without it there is nothing to show.
        if (builder == null) {
            dismissAllowingStateLoss();
            return;
        }
        TextView firstTv = view.findViewById(R.id.tv_first_option);
        TextView secondTv = view.findViewById(R.id.tv_second_option);
        TextView thirdTv = view.findViewById(R.id.tv_third_option);
        firstTv.setText(builder.firstOption);
        secondTv.setText(builder.secondOption);
        // A null or empty third text hides both that row and its divider, leaving two options.
        if (StringUtil.isEmpty(builder.thirdOption)) {
            thirdTv.setVisibility(View.GONE);
            view.findViewById(R.id.divider_third_option).setVisibility(View.GONE);
        } else {
            thirdTv.setText(builder.thirdOption);
        }

        // Each handler dismisses first and then calls both listeners if they are set, the
        // OptionListener before the OnSelectListener.
        firstTv.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (builder.optionListener != null) {
                builder.optionListener.option1();
            }
            if (builder.selectListener != null) {
                builder.selectListener.onFirstSelected();
            }
        });
        secondTv.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (builder.optionListener != null) {
                builder.optionListener.option3();
            }
            if (builder.selectListener != null) {
                builder.selectListener.onSecondSelected();
            }
        });
        // The third row only reaches the OptionListener, as OnSelectListener has no callback for
        // it.
        thirdTv.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (builder.optionListener != null) {
                builder.optionListener.option2();
            }
        });
        // Cancel only reaches the OnSelectListener; a dialog with only an OptionListener reports
        // nothing for it.
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (builder.selectListener != null) {
                builder.selectListener.onCancel();
            }
        });
    }

    /**
     * Adds the dialog under a fixed tag, with the method locking on this fragment.
     */
    public synchronized void showDialog(FragmentManager manager) {
        show(manager, "BottomSelectDialogFragment");
    }

    /**
     * 选项文字与回调
     */
    public static class Builder {
        private String firstOption;
        private String secondOption;
        private String thirdOption;
        private OptionListener optionListener;
        private OnSelectListener selectListener;

        public Builder setFirstOption(String text) {
            this.firstOption = text;
            return this;
        }

        public Builder setSecondOption(String text) {
            this.secondOption = text;
            return this;
        }

        /**
         * Optional; without it only two options are shown.
         */
        public Builder setThirdOption(String text) {
            this.thirdOption = text;
            return this;
        }

        public Builder setOptionListener(OptionListener listener) {
            this.optionListener = listener;
            return this;
        }

        public Builder setOnSelectListener(OnSelectListener listener) {
            this.selectListener = listener;
            return this;
        }

        /**
         * Each build() makes a new fragment holding this same Builder, so a change to the Builder
         * before the view is created shows up in the dialog.
         */
        public BottomSelectDialogFragment build() {
            BottomSelectDialogFragment fragment = new BottomSelectDialogFragment();
            fragment.builder = this;
            return fragment;
        }
    }
}
