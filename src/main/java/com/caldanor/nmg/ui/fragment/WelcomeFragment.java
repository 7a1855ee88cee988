/*
 * Shows a full-screen onboarding pager of four images that is built in code and added to the bound
 * root layout, and requests runtime permissions on start. A gesture detector on the pager's touch
 * events leaves for MainActivity on a tap, or a fast leftward fling, on the last page. This
 * happens only when the host is SplashActivity, and it records guide_page_version as 2. Setting
 * the public gestureEnabled flag to false turns off both exits. onDestroyView recycles and clears
 * the static cachedBitmap.
 */
package com.caldanor.nmg.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.caldanor.core.util.KeyValueLogger;
import com.caldanor.nmg.MainActivity;
import com.caldanor.nmg.R;
import com.caldanor.nmg.base.BaseFragment;
import com.caldanor.nmg.ui.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面
 */
public class WelcomeFragment extends BaseFragment {
    @BindView(R.id.welcome_root)
    public RelativeLayout root;

    private ViewPager viewPager;

    private List<Integer> imageResIds;
    public boolean gestureEnabled = true; // 控制手势检测是否开启
    private GestureDetector gestureDetector;
    /**
     * Static, so it is shared by all instances and outlives any single view; onDestroyView
     * recycles it and sets it to null.
     */
    public static Bitmap cachedBitmap = null;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    /**
     * setupGestures must run after the pager exists because it attaches its touch listener to it;
     * the pager is added to root last.
     */
    private void initViews ()
    {
        checkPermissions();
        viewPager = new ViewPager(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        viewPager.setLayoutParams(layoutParams);

        // 设置适配器
        imageResIds = new ArrayList<>();
        // Four pages, so index 3 is the only page from which goToMain can be reached.
        imageResIds.add(R.drawable.splash01);
        imageResIds.add(R.drawable.splash02);
        imageResIds.add(R.drawable.splash03);
        imageResIds.add(R.drawable.splash04);
        viewPager.setAdapter(new ImagePagerAdapter(imageResIds, context));


        setupGestures();
        root.addView(viewPager);
    }

    private void setupGestures() {
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here lets the touch listener pass the down event on to the
                // ViewPager, so normal page swiping keeps working.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!gestureEnabled) // 如果禁用了手势，直接返回
                    return false;
                int currentItem = viewPager.getCurrentItem();
                // Taps on any page except the last do nothing.
                if (currentItem == imageResIds.size() - 1) {
                    goToMain();
                }
                // Returns false even after goToMain, so the tap is not consumed.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!gestureEnabled) // 如果禁用了手势，直接返回
                    return false;
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == imageResIds.size() - 1) {
                    // Needs more than 100 px of leftward travel and a velocity below -500 px/s.
                    // For example, a move from x=600 to x=450 at -800 passes, while a rightward or
                    // slower swipe falls through to false.
                    if (e2.getX() - e1.getX() < -100 && velocityX < -500) {
                        goToMain();
                        return true;
                    }
                }
                return false;
            }
        });

        // Returns the detector's result: true consumes the event; false lets the ViewPager handle
        // it as usual.
        viewPager.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    /**
     * Returns true below API 23 or when all five permissions are already granted; otherwise it
     * requests the missing ones with request code 256 and returns false.
     */
    private boolean checkPermissions() {
        // 动态权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }


            // A request is made only when at least one permission is missing.
            if (permissionList.size() != 0) {
                String[] permissionStringArray = new String[permissionList.size()];
                permissionList.toArray(permissionStringArray);
                ActivityCompat.requestPermissions(getActivity(), permissionStringArray, 256);
                return false;
            }
        }
        return true;
    }

    private void goToMain ()
    {
        // With any other host, or no context, the call does nothing.
        if (context != null && context instanceof SplashActivity)
        {
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            // Written before the splash activity finishes.
            KeyValueLogger.putInt("guide_page_version", 2);
            ((SplashActivity)context).finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_welcome;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 回收缓存的 Bitmap
        if (cachedBitmap != null) {
            // Recycling frees the pixel memory right away; setting the field to null stops a later
            // instance from using the recycled bitmap.
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        // 请求进行垃圾回收
        System.gc();
    }

    // 创建自定义的PagerAdapter
    class ImagePagerAdapter extends PagerAdapter {

        private Context context;
        private List<Integer> images;

        public ImagePagerAdapter(List<Integer> images, Context context) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page that instantiateItem added, once the pager drops it.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout.LayoutParams layoutParamsMM = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParamsMM);
            // Set as the background, so the image is stretched to fill the page's bounds.
            imageView.setBackgroundResource(images.get(position));
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(layoutParamsMM);
            relativeLayout.addView(imageView);
            // The wrapper is added to the pager and returned as the key that isViewFromObject and
            // destroyItem receive.
            container.addView(relativeLayout);
            return relativeLayout;
        }
    }
}
