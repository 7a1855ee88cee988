package com.caldanor.nmg.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.caldanor.core.base.QuickActivity;
import com.caldanor.nmg.R;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: binds the ButterKnife views of the layout and keeps track of the
 * open screens so that a sign-in can close the ones it went through.
 */
public abstract class BaseActivity extends QuickActivity {

    public static final String TAG = "nmg";

    private static final List<Activity> OPEN_ACTIVITIES = new ArrayList<>();

    protected Context mContext;

    private boolean titleSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        OPEN_ACTIVITIES.add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onContentViewSet() {
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        OPEN_ACTIVITIES.remove(this);
        super.onDestroy();
    }

    /**
     * The theme has no action bar: a title set with setTitle shows in the layout's tv_title (the
     * activity's label alone leaves tv_title as the screen set it).
     */
    @Override
    public void setTitle(CharSequence title) {
        titleSet = true;
        super.setTitle(title);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleView = findViewById(R.id.tv_title);
        if (titleSet && titleView != null) {
            titleView.setText(title);
        }
    }

    public Context getActivityContext() {
        return this;
    }

    /**
     * Closes the screens opened between the given one and the screen on top, so that back from
     * the top screen returns to the given one.
     */
    public void clearActivityStack(Activity keep) {
        int last = OPEN_ACTIVITIES.size() - 1;
        for (int i = last - 1; i >= 0; i--) {
            Activity activity = OPEN_ACTIVITIES.get(i);
            if (activity == keep) {
                break;
            }
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
