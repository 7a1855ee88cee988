/*
 * Keeps the user tab in step with the stored sign-in. showUser reads the flag, name and phone from
 * KeyValueLogger and switches between the user views and the sign-in prompt. It runs once initView
 * has bound the views, on every onResume and on the listed event codes, so a sign-in finished in
 * another screen shows up on return.
 */
package com.caldanor.nmg.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldanor.core.event.EventMessage;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity;

/**
 * The user tab: the signed-in user's name and phone from the stored sign-in, or, when nobody is
 * signed in, a prompt that opens the sign-in screen.
 */
public class FragmentUserCenter extends BaseFragment {

    private TextView nameText;
    private TextView phoneText;
    private TextView loginText;

    public static FragmentUserCenter newInstance() {
        return new FragmentUserCenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_center;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        View view = requireView();
        nameText = view.findViewById(R.id.tv_user_name);
        phoneText = view.findViewById(R.id.tv_user_phone);
        loginText = view.findViewById(R.id.tv_login);
        // The outcome of that screen reaches this tab through onResume or the events, not through
        // this call.
        loginText.setOnClickListener(v -> startActivity(new Intent(getContext(), FacePhoneLoginActivity.class)));
        showUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    /**
     * Sign-in (1), sign-out (2) and new user info (16) change what the tab shows.
     */
    @Override
    protected void onEventMessage(EventMessage message) {
        if (message != null && (message.getCode() == 1 || message.getCode() == 2 || message.getCode() == 16)) {
            showUser();
        }
    }

    private void showUser() {
        // Until initView has found the views, showUser does nothing.
        if (nameText == null) {
            return;
        }
        // A missing flag counts as signed out.
        boolean signedIn = (boolean) KeyValueLogger.get("isrealogin", false);
        if (signedIn) {
            String name = KeyValueLogger.get("ownusername", "").toString();
            String phone = KeyValueLogger.get("ownusermobile", "").toString();
            // A signed-in user with no stored name is shown as 未实名用户.
            nameText.setText(StringUtil.isEmpty(name) ? "未实名用户" : name);
            phoneText.setText(phone);
        }
        // When the user is signed out, the old texts stay set but are hidden.
        nameText.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        phoneText.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        loginText.setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }
}
