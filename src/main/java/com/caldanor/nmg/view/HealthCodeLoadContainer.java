package com.caldanor.nmg.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps a page's content and lays a state view over it: status 0 shows the content alone; 1, 2
 * and 5 show the no-data text; 3 and 4 show a load failure, which a tap retries through the
 * refresh listener when one is set. The content stays in place, so a pull-to-refresh under a
 * no-data text still works.
 */
public class HealthCodeLoadContainer extends FrameLayout {

    public static final int STATUS_CONTENT = 0;
    public static final int STATUS_EMPTY = 1;
    public static final int STATUS_NO_DATA = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_LOAD_FAILED = 4;
    public static final int STATUS_NO_RECORD = 5;

    /**
     * Hears a tap on the failure view.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView stateView;
    private String noDataText = "暂无数据";
    private int status = STATUS_CONTENT;
    private OnRefreshListener refreshListener;

    public HealthCodeLoadContainer(Context context) {
        this(context, null);
    }

    public HealthCodeLoadContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HealthCodeLoadContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stateView = new TextView(context);
        stateView.setGravity(Gravity.CENTER);
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        stateView.setTextColor(Color.parseColor("#999999"));
        stateView.setBackgroundColor(Color.WHITE);
        stateView.setVisibility(GONE);
        stateView.setOnClickListener(v -> {
            if (isFailure(status) && refreshListener != null) {
                refreshListener.onRefresh();
            }
        });
        stateView.setClickable(false);
        addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children from XML come after the state view; keep it on top of them.
        stateView.bringToFront();
    }

    public void setStatus(int status) {
        this.status = status;
        if (STATUS_CONTENT == status) {
            stateView.setVisibility(GONE);
            return;
        }
        if (isFailure(status)) {
            stateView.setText(refreshListener != null ? "加载失败，点击重试" : "加载失败");
            stateView.setClickable(refreshListener != null);
        } else {
            stateView.setText(noDataText);
            stateView.setClickable(false);
        }
        stateView.bringToFront();
        stateView.setVisibility(VISIBLE);
    }

    public void setState(int state) {
        setStatus(state);
    }

    public int getStatus() {
        return status;
    }

    public void setNoDataText(String text) {
        noDataText = text == null ? "" : text;
        if (STATUS_CONTENT != status && !isFailure(status)) {
            stateView.setText(noDataText);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        if (isFailure(status)) {
            setStatus(status);
        }
    }

    /**
     * The text now shown over the content, "" when the content is shown.
     */
    public CharSequence getStateText() {
        return stateView.getVisibility() == View.VISIBLE ? stateView.getText() : "";
    }

    private static boolean isFailure(int status) {
        return STATUS_ERROR == status || STATUS_LOAD_FAILED == status;
    }
}
