package com.caldanor.nmg.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.caldanor.core.base.QuickFragment;
import com.caldanor.nmg.util.DialogUtil;

import butterknife.ButterKnife;

/**
 * Base of the app's fragments: binds the ButterKnife views and gives the host as context and
 * activity.
 */
public abstract class BaseFragment extends QuickFragment {

    protected Context context;
    protected FragmentActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        activity = null;
    }

    @Override
    protected void onBindView(View view) {
        ButterKnife.bind(this, view);
    }

    /**
     * Opens a screen of the app with the given extras (may be null).
     */
    public void openActivity(Class<?> target, Bundle bundle) {
        Intent intent = new Intent(getContext(), target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void showProgress() {
        DialogUtil.showLoading(context);
    }
}
