/*
 * Gives fragments a fixed setup order. onAttach stores the context and host activity, onCreateView
 * inflates the layout, and onViewCreated runs onBindView, EventBus registration, initView and
 * initData. Visibility follows resume and pause, and a flag makes the first resume call
 * onFirstVisible and onLazyLoad before onVisible. EventBus registration lives with the view: it
 * starts in onViewCreated and ends in onDestroyView.
 */
package com.caldanor.core.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.caldanor.core.event.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's fragments: inflates getLayoutId, calls initView and initData once the view
 * exists, reports visibility (onFirstVisible, onVisible, onInvisible, and onLazyLoad on the first
 * visible start), and hands EventBus messages to onEventMessage, onMessageEvent and onEvent.
 */
public abstract class QuickFragment extends Fragment {

    public static String logTag = "QuickFragment";

    protected Context mContext;
    protected Activity mActivity;
    /**
     * True until the first onResume, so onFirstVisible and onLazyLoad run once per fragment
     * instance, not again when the view is recreated.
     */
    private boolean firstVisible = true;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout id of 0 returns no view, and with no view the fragment skips onViewCreated, so
        // initView and initData do not run.
        return getLayoutId() == 0 ? null : inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBindView(view);
        if (isRegisterEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    /**
     * Runs once the view exists and before initView (view binding goes here).
     */
    protected void onBindView(View view) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // onVisible runs on every resume, the first one included, after the one-time hooks.
        if (firstVisible) {
            firstVisible = false;
            onFirstVisible();
            onLazyLoad();
        }
        onVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        onInvisible();
    }

    @Override
    public void onDestroyView() {
        // Unregisters along with the view, matching the registration in onViewCreated, so a
        // fragment on the back stack gets no messages until its view is created again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    protected abstract int getLayoutId();

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void onLazyLoad() {
    }

    protected void onFirstVisible() {
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Each message goes to all three hooks in turn, so overriding more than one handles the same
     * message more than once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(EventMessage message) {
        onEventMessage(message);
        onMessageEvent(message);
        onEvent(message);
    }

    protected void onEventMessage(EventMessage message) {
    }

    protected void onMessageEvent(EventMessage message) {
    }

    protected void onEvent(EventMessage message) {
    }

    public Context getHostContext() {
        return getContext();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public FragmentManager getHostFragmentManager() {
        return getParentFragmentManager();
    }
}
