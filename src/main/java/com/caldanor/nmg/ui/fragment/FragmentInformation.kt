/*
 * Shows a tabbed list screen made of three parts: a search bar that opens SearchActivity, a
 * ViewPager of FragmentDashBoard pages, and a MagicIndicator tab strip bound to that pager.
 * initData first sets up the search bar. It then fills titles and attaches
 * NewsFragmentPagerAdapter over the still-empty fragments list, and finally builds the tab strip
 * from titles. onLazyLoad later creates one page per title in that same list and notifies the
 * adapter, so it relies on initData having run first. Tab taps and pager swipes stay in step
 * through ViewPagerHelper.bind.
 */
package com.caldanor.nmg.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.baidu.idl.face.platform.utils.DensityUtils
import com.caldanor.core.event.EventMessage
import com.caldanor.core.util.DisplayUtil
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.NewsFragmentPagerAdapter
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.ui.activity.SearchActivity
import com.caldanor.nmg.view.TitleTextView
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
 * 信息页面
 */
class FragmentInformation: BaseFragment() {
    /**
     * The same list object the pager adapter was built with; pages appear only after onLazyLoad
     * adds to it and notifies the adapter.
     */
    private val fragments = ArrayList<Fragment>()
    /**
     * initTitles replaces this list rather than changing it; the navigator adapter reads the
     * property on each call, so it sees the new list.
     */
    private var titles = ArrayList<String>()
    private var pagerAdapter:NewsFragmentPagerAdapter? = null

    private fun initTitles(){
        // Five tabs; each title's position becomes that page's "id" argument in onLazyLoad.
        titles = arrayListOf("全部","糖尿病","高血压","婴幼儿","孕产妇")
    }

    /**
     * 初始化Viewpager
     */
    private fun initViewPager() {
        // Emptied before the adapter is created, so the pager starts with no pages.
        fragments.clear()
        pagerAdapter = NewsFragmentPagerAdapter(childFragmentManager,fragments)
        // requireView() throws when there is no view; the safe call only covers a missing
        // ViewPager id.
        requireView().findViewById<ViewPager>(R.id.mViewPager)?.let {
            it.adapter = pagerAdapter
            it.addOnPageChangeListener(pageChangeListener)
        }
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener{
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            view?.findViewById<ViewPager>(R.id.mViewPager)?.currentItem = position
        }
    }

    /**
     * 初始化MagicIndicator
     */
    private fun initMagicIndicator(){
        val indicatorNavigator = CommonNavigator(hostContext)
        // The tab count follows titles.size, giving five tabs once initTitles has run.
        indicatorNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return if (titles == null) {
                    0
                } else titles.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator =
                    LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at exactly lineWidth, giving a fixed 19dp by 3dp bar
                // with 2dp rounded corners, each converted to pixels for the current density.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight =
                    UIUtil.dip2px(
                        context,
                        3.0
                    ).toFloat()
                indicator.lineWidth =
                    UIUtil.dip2px(
                        context,
                        19.0
                    ).toFloat()
                indicator.roundRadius =
                    UIUtil.dip2px(context, 2.0)
                        .toFloat()
                // The line speeds up as it leaves a tab and slows, with factor 2, as it reaches
                // the next one.
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                indicator.setColors(Color.parseColor("#2A8BFF"))
                return indicator
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = TitleTextView(context)
                simplePagerTitleView.text = titles[index]
                // The size comes from dip2px, so it scales with screen density.
                simplePagerTitleView.textSize =
                    UIUtil.dip2px(
                        context,
                        5.5
                    ).toFloat()
                // The normal and selected colors are the same, so only the indicator line marks
                // the current tab.
                simplePagerTitleView.normalColor = Color.parseColor("#333333")
                simplePagerTitleView.selectedColor = Color.parseColor("#333333")
                // Tapping a tab jumps the pager straight to that index.
                simplePagerTitleView.setOnClickListener { requireView().findViewById<ViewPager>(R.id.mViewPager).currentItem = index }
                return simplePagerTitleView
            }
        }
        requireView().findViewById<MagicIndicator>(R.id.tb_top).navigator = indicatorNavigator
        // Forwards the pager's scroll and selection events to the indicator, so the line follows
        // swipes.
        ViewPagerHelper.bind(requireView().findViewById<MagicIndicator>(R.id.tb_top), requireView().findViewById<ViewPager>(R.id.mViewPager))
    }

    /**
     * 初始化搜索条目，目前标题栏暂时不显示返回键
     */
    private fun initSearchBar() {
        // The top padding is the status bar height plus 4dp, which keeps the search row below the
        // status bar; below KitKat no padding is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val topMargin =
                DisplayUtil.getStatusBarHeight() + DisplayUtil.dp2px(
                    4f
                )
            requireView().findViewById<View>(R.id.search_top).setPadding(0, topMargin, 0, 0)
        }
        val back = requireView().findViewById<ImageView>(R.id.back)
        back.visibility = View.GONE
        val cancel = requireView().findViewById<TextView>(R.id.search_cancel)
        cancel.visibility = View.GONE
        // The search box is 30dp tall, with 18dp margins on the left and right.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtils.dip2px(
                hostContext,
                30f
            )
        )
        params.setMargins(
            DensityUtils.dip2px(
                context,
                18f
            ), 0, DensityUtils.dip2px(
                context, 18f
            ), 0
        )
        requireView().findViewById<LinearLayout>(R.id.ll_search).layoutParams = params
        val searchContent = SpannableString(getString(R.string.search_content_hint))
        requireView().findViewById<EditText>(R.id.search_content_et).hint = searchContent
        // With focus disabled, a tap raises no keyboard; it fires the click listener, which opens
        // SearchActivity with openType 0.
        requireView().findViewById<EditText>(R.id.search_content_et).isFocusable =
            false
        requireView().findViewById<EditText>(R.id.search_content_et).isFocusableInTouchMode =
            false
        requireView().findViewById<EditText>(R.id.search_content_et).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt(
                "openType", 0
            )
            startActivity(
                Intent(context, SearchActivity::class.java).putExtras(bundle)
            )
        }
    }

    /**
     * A private overload with no parameters, separate from the initData(Bundle?) override that
     * calls it.
     */
    private fun initData() {
        initTitles()
        initViewPager()
    }

    override fun getLayoutId(): Int {
        return R.layout.dashboard_labels
    }

    /**
     * Order matters: titles and pagerAdapter must exist before the indicator is built and before
     * onLazyLoad uses pagerAdapter.
     */
    override fun initData(savedInstanceState: Bundle?) {
        initSearchBar()
        initData()
        initMagicIndicator()
    }

    /**
     * 懒加载时初始化viewpager的内容
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        // Each title yields one FragmentDashBoard whose arguments carry the title as "text", its
        // index as "id", showType 0 and a searchContent entry; for example, the second title gets
        // id 1.
        for (index in titles.indices){
            val bundle =  Bundle().also {
                it.putString("text",titles[index])
                it.putInt("id",index)
                it.putInt("showType",0)
                it.putString("searchContent","")
            }
            val fragment = FragmentDashBoard.newInstance()
            fragment.arguments = bundle
            fragments.add(fragment)
        }
        //通知viewpager数据改变
        pagerAdapter!!.notifyDataSetChanged()
    }

    /**
     * Passes events straight to the superclass; this screen handles none itself.
     */
    override fun onEvent(event: EventMessage<*>?) {
        super.onEvent(event)
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
