package com.caldanor.core.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Clickable and coloured parts of a TextView's text.
 */
public class SpanUtil {

    /**
     * The whole text is clickable.
     */
    public static void setClickableText(TextView view, String text, ClickableSpan span) {
        setClickableSpan(view, text, text, true, span);
    }

    /**
     * The part of the text from the first occurrence of start to the last occurrence of end (or
     * to the text's end when end is absent) is clickable and coloured.
     */
    public static void setClickableText(TextView view, String text, ClickableSpan span, int color, String start, String end) {
        int from = Math.max(0, text.indexOf(start));
        int last = text.lastIndexOf(end);
        int to = last < from ? text.length() : last + end.length();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        show(view, spannable);
    }

    /**
     * The first occurrence of part within text is clickable.
     */
    public static void setClickableSpan(TextView view, String text, String part, boolean clickable, ClickableSpan span) {
        setClickableSpan(view, text, part, clickable, span, Color.TRANSPARENT);
    }

    public static void setClickableSpan(TextView view, String text, String part, boolean clickable, ClickableSpan span, int color) {
        SpannableString spannable = new SpannableString(text);
        int from = Math.max(0, text.indexOf(part));
        int to = Math.min(text.length(), from + part.length());
        if (clickable) {
            spannable.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (color != Color.TRANSPARENT) {
            spannable.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        show(view, spannable);
    }

    /**
     * Characters start (inclusive) to end (exclusive) in the theme's accent blue.
     */
    public static void setColorSpan(TextView view, String text, int start, int end) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#2A8BFF")), start, Math.min(end, text.length()),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
    }

    private static void show(TextView view, SpannableString spannable) {
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }
}
