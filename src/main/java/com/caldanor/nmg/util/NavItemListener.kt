/*
 * Turns a bottom-navigation selection into ViewPager page 0 to 3, then rebuilds the status and
 * navigation bar styling for that page.
 */
package com.caldanor.nmg.util

import android.view.MenuItem

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gyf.immersionbar.ImmersionBar
import com.caldanor.nmg.R

import kotlinx.android.synthetic.main.activity_main.*

/**
 * 底部导航：首页、资讯、健康档案、我的四个标签，各对应 ViewPager 的一页。
 * "我的" 页的标题栏是深色的，状态栏字体改为浅色。
 */
class NavItemListener(private val activity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // An id outside the four returns false at once, leaving the pager and bars untouched and
        // the item unselected.
        val page = when (item.itemId) {
            R.id.navigation_home -> 0
            R.id.navigation_information -> 1
            R.id.navigation_file -> 2
            R.id.navigation_center -> 3
            else -> return false
        }
        activity.viewPager.currentItem = page
        // Pages 0 to 2 get dark status-bar font; page 3 gets light font.
        ImmersionBar.with(activity).keyboardEnable(false).statusBarDarkFont(page != 3)
            .autoNavigationBarDarkModeEnable(true).navigationBarColor(R.color.white).init()
        return true
    }
}
