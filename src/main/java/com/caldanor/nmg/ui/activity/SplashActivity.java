/*
 * Shows a full-screen splash with no toolbar, a fade transition and a four-second countdown on the
 * skip label, then opens MainActivity. The timer's onFinish and the skip click do the same work:
 * set isFirstInstall to false, start MainActivity and finish. The click cancels the timer first so
 * that this work runs only once. onDestroy cancels the timer and releases gifDrawable when it is
 * set.
 */
package com.caldanor.nmg.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.caldanor.core.base.QuickActivity;
import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.MainActivity;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseActivity;

import pl.droidsonroids.gif.GifDrawable;

public class SplashActivity extends BaseActivity {

    private GifDrawable gifDrawable;
    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.splash_activity;
    }


    /**
     * Looked up in initView before the timer starts, because onTick writes to it.
     */
    TextView skipText;
    @Override
    protected void onDestroy() {
        // A countdown still running (back pressed) opens no main screen once the splash is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (gifDrawable != null) {
            // The drawable is stopped first and recycled only if it has not already been recycled.
            gifDrawable.stop();
            if (!gifDrawable.isRecycled()) {
                gifDrawable.recycle();
            }
        }
        super.onDestroy();
    }
    @Override
    protected QuickActivity.TransitionMode getTransitionMode() {
        return QuickActivity.TransitionMode.FADE;
    }

    @Override
    protected boolean isToolbarVisible() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ImmersionBar.with(this)
                .statusBarColor(R.color.white_color)
                .autoNavigationBarDarkModeEnable(true)
                .navigationBarColor(R.color.white_color)
                .init();

        skipText = findViewById(R.id.tv_skip);
        // Counts 4000 ms in ticks of 1000 ms; the label uses integer division, so 3999 ms left
        // shows as 跳过 3.
        countDownTimer = new CountDownTimer(4 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipText.setText("跳过 " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // isFirstInstall is written false on both exits, the countdown and the skip click.
                KeyValueLogger.putValue("isFirstInstall", false);
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        };
        countDownTimer.start();

        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳过时停止倒计时，避免重复打开主页
                countDownTimer.cancel();
                KeyValueLogger.putValue("isFirstInstall", false);
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
