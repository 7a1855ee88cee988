/*
 * Builds a confirm dialog from the settings held in Builder. build() hands the fragment a
 * reference to its Builder. onViewCreated reads every setting once, applies it to the title,
 * content and button views with defaults for what was left unset, and wires both buttons to
 * dismiss the dialog before calling their listener. showDialog adds the fragment through the
 * host's fragment manager. isCancelable also reads the Builder, so one object steers both the
 * layout and the cancel flag.
 */
package com.caldanor.nmg.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.caldanor.core.dialog.dialogfragment.BaseDialogFragment;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;

/**
 * 通用提示框：标题、内容和确定/取消按钮，由 {@link Builder} 设置后通过 show/showDialog 显示在宿主 Activity 上。
 * 取消按钮在设置了取消文字或 setShowCancel(true) 时显示，setSingleButton(true) 时只显示确定按钮。
 */
public class CommonDialogFragment extends BaseDialogFragment {

    /**
     * 按钮点击回调
     */
    public interface OnClickListener {
        void onClick();
    }

    private Builder builder;

    public static Builder create() {
        return new Builder();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_common_dialog;
    }

    @Override
    public int getDialogWidth() {
        return 290;
    }

    @Override
    public boolean isCancelable() {
        // With no Builder this reports true; otherwise it reports the Builder's flag, which is
        // true unless setCancelable(false) was called.
        return builder == null || builder.cancelable;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (builder == null) {
            // Recreated by the system without its builder: nothing to show.
            dismissAllowingStateLoss();
            return;
        }
        TextView titleTv = view.findViewById(R.id.tv_dialog_title);
        TextView contentTv = view.findViewById(R.id.tv_dialog_content);
        TextView cancelTv = view.findViewById(R.id.tv_dialog_cancel);
        TextView confirmTv = view.findViewById(R.id.tv_dialog_confirm);
        View buttonDivider = view.findViewById(R.id.v_dialog_button_divider);

        // A null or empty title hides the title view entirely.
        if (StringUtil.isEmpty(builder.title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(builder.title);
        }

        // A null message is shown as empty text, which also keeps contains and indexOf below from
        // being called on null.
        String content = builder.content == null ? "" : builder.content;
        // Colouring needs all three conditions: the highlight flag, a non-empty highlightText, and
        // content that contains it. Otherwise the plain text is shown.
        if (builder.highlight && !StringUtil.isEmpty(builder.highlightText) && content.contains(builder.highlightText)) {
            SpannableString span = new SpannableString(content);
            // Only the first occurrence is coloured. Content "请于3天内完成" with highlightText "3天"
            // gives start 2 and end 4, colouring the characters at 2 and 3.
            int start = content.indexOf(builder.highlightText);
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), R.color.color_F18110)),
                    start, start + builder.highlightText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentTv.setText(span);
        } else {
            contentTv.setText(content);
        }
        // contentSize stays 0 unless setMessageSize was called, and 0 or less keeps the layout's
        // own text size.
        if (builder.contentSize > 0) {
            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.contentSize);
        }
        // Applied every time; the Builder's default is Gravity.CENTER.
        contentTv.setGravity(builder.contentGravity);
        // Both values must be 0 or more; the default -1 leaves the padding untouched. The
        // horizontal value is added to the existing left and right padding, while the vertical one
        // replaces top and bottom. setMessagePadding(10, 5) on a view with left padding p gives
        // left p + dp2px(10) and top and bottom dp2px(5).
        if (builder.paddingHorizontal >= 0 && builder.paddingVertical >= 0) {
            int h = DensityUtil.dp2px(builder.paddingHorizontal);
            int v = DensityUtil.dp2px(builder.paddingVertical);
            contentTv.setPadding(contentTv.getPaddingLeft() + h, v, contentTv.getPaddingRight() + h, v);
        }

        // An empty or null confirm text falls back to 确定.
        confirmTv.setText(StringUtil.isEmpty(builder.confirmText) ? "确定" : builder.confirmText);
        // confirmColor is a colour resource id; 0, the default, keeps the layout's colour.
        if (builder.confirmColor != 0) {
            confirmTv.setTextColor(ContextCompat.getColor(view.getContext(), builder.confirmColor));
        }
        // setSingleButton(true) always hides cancel. Otherwise cancel shows when
        // setShowCancel(true) was called or a cancel text was given, so setCancelText("稍后")
        // together with setSingleButton(true) still shows one button.
        boolean showCancel = !builder.singleButton && (builder.showCancel || !StringUtil.isEmpty(builder.cancelText));
        if (showCancel) {
            cancelTv.setText(StringUtil.isEmpty(builder.cancelText) ? "取消" : builder.cancelText);
        } else {
            cancelTv.setVisibility(View.GONE);
            // The divider between the buttons goes with the cancel button.
            buttonDivider.setVisibility(View.GONE);
        }

        // Dismissal comes first and the listener second, so a listener that shows another dialog
        // does so after this one has been dismissed.
        confirmTv.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (builder.confirmListener != null) {
                builder.confirmListener.onClick();
            }
        });
        // This listener is the one set by setOnNegativeClick; a hidden cancel button never fires
        // it.
        cancelTv.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (builder.cancelListener != null) {
                builder.cancelListener.onClick();
            }
        });
    }

    /**
     * Shows the dialog on the given activity (a FragmentActivity); any other context shows nothing.
     */
    public void showDialog(Context context) {
        if (context instanceof FragmentActivity) {
            // The host may be stopped under a screen that posted an event and closed (ChangeFamilyActivity's
            // 解绑): the dialog is then added all the same and shows when the host comes back.
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(this, "CommonDialogFragment").commitAllowingStateLoss();
        }
    }

    /**
     * Same as showDialog.
     */
    public void show(Context context) {
        showDialog(context);
    }

    /**
     * 提示框的内容与按钮；同一设置有两个名字（message/content，positive/confirm，negative/cancel）。
     */
    public static class Builder {
        private String title;
        private String content;
        private boolean highlight;
        private String highlightText;
        private int contentSize;
        /**
         * The content is centred unless setMessageGravity or setContentGravity is called.
         */
        private int contentGravity = Gravity.CENTER;
        /**
         * -1 for either padding marks it as unset; onViewCreated then leaves the padding alone.
         */
        private int paddingHorizontal = -1;
        private int paddingVertical = -1;
        private String confirmText;
        private String cancelText;
        private int confirmColor;
        private boolean cancelable = true;
        private boolean singleButton;
        private boolean showCancel;
        private OnClickListener confirmListener;
        private OnClickListener cancelListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.content = message;
            return this;
        }

        public Builder setContent(String content) {
            return setMessage(content);
        }

        /**
         * The content with highlightText (a part of it) in the highlight colour when highlight is true.
         */
        public Builder setHighlightContent(boolean highlight, String content, String highlightText) {
            // Also replaces any message set before; a later setMessage replaces the content again
            // and can drop the highlighted part.
            this.highlight = highlight;
            this.content = content;
            this.highlightText = highlightText;
            return this;
        }

        /**
         * Text size of the content in sp.
         */
        public Builder setMessageSize(int sizeSp) {
            this.contentSize = sizeSp;
            return this;
        }

        public Builder setMessageGravity(int gravity) {
            this.contentGravity = gravity;
            return this;
        }

        public Builder setContentGravity(int gravity) {
            return setMessageGravity(gravity);
        }

        /**
         * Extra padding of the content in dp: horizontal (added to each side) and vertical.
         */
        public Builder setMessagePadding(int horizontal, int vertical) {
            // A negative value in either one leaves both unapplied.
            this.paddingHorizontal = horizontal;
            this.paddingVertical = vertical;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.confirmText = text;
            return this;
        }

        public Builder setConfirmText(String text) {
            return setPositiveText(text);
        }

        public Builder setNegativeText(String text) {
            this.cancelText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            return setNegativeText(text);
        }

        /**
         * Colour resource of the confirm button's text.
         */
        public Builder setPositiveColor(int colorRes) {
            this.confirmColor = colorRes;
            return this;
        }

        public Builder setConfirmTextColor(int colorRes) {
            return setPositiveColor(colorRes);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setSingleButton(boolean singleButton) {
            this.singleButton = singleButton;
            return this;
        }

        public Builder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        public Builder setPositiveListener(OnClickListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder setOnPositiveClick(OnClickListener listener) {
            return setPositiveListener(listener);
        }

        public Builder setOnConfirmListener(OnClickListener listener) {
            return setPositiveListener(listener);
        }

        public Builder setOnNegativeClick(OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Makes a new fragment on each call, each sharing this Builder by reference.
         */
        public CommonDialogFragment build() {
            CommonDialogFragment fragment = new CommonDialogFragment();
            fragment.builder = this;
            return fragment;
        }
    }
}
