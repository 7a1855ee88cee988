/*
 * A home-screen fragment that builds a RecyclerView of typed MultipleItem rows from a HomeBean
 * parsed from the local "homedata" asset, and fetches the user's auth info from the network into
 * KeyValueLogger. initView must run first, because it creates homeList and hands that same list
 * instance to HomePageAdapter. renderHomeBean clears and refills the list in place, notifies the
 * adapter, and then caches the rows. Reloads are triggered by pull-to-refresh, first visibility,
 * onResume and incoming EventBus messages. Location changes arrive either as event code 12 or as a
 * city-picker result (request 3), and scan results (request 1) are routed from the QR text.
 */
package com.caldanor.nmg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.caldanor.core.base.BaseObserver
import com.caldanor.core.base.QuickFragment
import com.caldanor.core.event.EventMessage
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.CacheStore
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.StringUtil
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.HomePageAdapter
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseActivity
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.bean.AppEntranceBean
import com.caldanor.nmg.bean.BaseResult
import com.caldanor.nmg.bean.HomeBean
import com.caldanor.nmg.bean.LinkBean
import com.caldanor.nmg.bean.LocationBean
import com.caldanor.nmg.bean.MultipleItem
import com.caldanor.nmg.bean.UserAuthInfoBean
import com.caldanor.nmg.ui.activity.AuthHealthInfoActivity
import com.caldanor.nmg.util.AssetReader
import com.caldanor.nmg.util.EntranceRouter
import com.caldanor.nmg.util.JsonSpanUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_new_main.*
import org.greenrobot.eventbus.EventBus

class FragmentHome : BaseFragment() {

    /**
     * The same instance is given to HomePageAdapter, so every change made here is what the adapter
     * shows after notifyDataSetChanged.
     */
    private lateinit var homeList: MutableList<MultipleItem>;
    private lateinit var homeAdapter: HomePageAdapter;

    /**
     * The current* fields hold the city chosen through request code 3, and currentAddressCode is
     * the value compared to detect a change.
     */
    private var currentCityCode = ""
    private var currentCityName = ""
    private var currentAddressCode = ""
    /**
     * These hold the last values received from a code-12 location event, kept apart from the
     * chosen city.
     */
    private var cityCode = ""
    private var cityName = ""
    private var locationAddressCode = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_new_main
    }

    /**
     * Load-more is disabled, so pull-to-refresh is the only gesture, and it reloads both the
     * cached layout and the user info.
     */
    override fun initView(savedInstanceState: Bundle?) {
        homeList = ArrayList()
        homeAdapter = HomePageAdapter(homeList)
        rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = homeAdapter
        swipRefresh.setEnableLoadMore(false)
        //刷新监听
        swipRefresh.setOnRefreshListener { _ ->
            loadCachedHome(false)
            loadUserAuthInfo()
        }

        homeAdapter.setOnHomeListener(object : HomePageAdapter.OnHomeListener {})
    }

    override fun onEventMessage(event: EventMessage<*>?) {
        super.onEventMessage(event)
        // Code 12 carries a LocationBean and is handled on the UI thread because it may re-render
        // the list. Any other event, including a null one, only reloads user info.
        if (event != null && event.getCode() == 12) {
            activity?.runOnUiThread(Runnable {
                val bean = event.getData() as LocationBean
                if (bean != null) {
                    cityCode = bean.cityCode
                    cityName = bean.cityName
                    locationAddressCode = bean.adressCode
                }
                // The reload happens only when all three location values are non-empty and both
                // the city code and the address code differ from the chosen ones. For example, an
                // event with the same city code but a new address code causes no reload.
                if (mActivity != null && !StringUtil.isEmpty(cityName) && !StringUtil.isEmpty(cityCode) && !StringUtil.isEmpty(locationAddressCode) &&
                    currentCityCode != cityCode && currentAddressCode != locationAddressCode
                ) {
                    loadCachedHome(true)

                }
            })
        }else{
            loadUserAuthInfo()
        }

    }

    /**
     * On first visibility the cached layout is shown before user info is requested.
     */
    override fun onFirstVisible() {
        super.onFirstVisible()
        //加载缓存
        loadCachedHome(false)
        //加载用户信息
        loadUserAuthInfo()
    }

    /**
     * Reporting the window as GONE and turning off banner visibility lets child views such as the
     * banner pause. onVisible restores both in the reverse order.
     */
    override fun onInvisible() {
        super.onInvisible()
        rvList?.dispatchWindowVisibilityChanged(View.GONE)
        homeAdapter.setBannerUserVisible(false)
    }

    override fun onVisible() {
        super.onVisible()
        homeAdapter.setBannerUserVisible(true)
        rvList?.dispatchWindowVisibilityChanged(View.VISIBLE)
    }
    //处理扫码与城市选择的返回结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 1 is a scan result: result_type 1 carries the scanned text in "result_string",
        // and result_type 2 shows a toast that the QR code failed to parse.
        if (requestCode == 1) {
            if (data == null) return
            val bundle = data.extras ?: return
            if (bundle.getInt("result_type") == 1) {
                var qrcode = bundle.getString("result_string", "")
                // Text containing "IHEALTH-HIS" is passed as "scanCode" to AuthHealthInfoActivity
                // with request code 2, and the request-2 branch below does nothing with its
                // result.
                if (qrcode.contains("IHEALTH-HIS")) {
                    val extras = Bundle();
                    extras.putString("scanCode", qrcode);
                    startActivityForResult(Intent(mActivity, AuthHealthInfoActivity::class.java).putExtras(extras), 2)
                } else if (qrcode.contains("TSTK")) {
                    // For TSTK codes, "ChoosePackage" becomes "exchange" and "&scanFrom=home" is
                    // appended. For example, "x?p=ChoosePackage" becomes
                    // "x?p=exchange&scanFrom=home", which is opened as a DYNAMIC link without a
                    // title through EntranceRouter.
                    val chooseLink = qrcode.replace("ChoosePackage", "exchange")
                    val linkDefault = "$chooseLink&scanFrom=home"
                    LogUtil.log(QuickFragment.logTag, "scan_url=$linkDefault")
                    val scanEntrance = AppEntranceBean()
                    val scanLink = LinkBean()
                    scanLink.setForwardContent(linkDefault)
                    scanLink.setShowTitle(false)
                    scanLink.setType("DYNAMIC")
                    scanEntrance.setLink(scanLink)
                    EntranceRouter.openEntranceChecked(mActivity, scanEntrance, true)
                }
            } else if (bundle.getInt("result_type") == 2) {
                Toast.makeText(context, "解析二维码失败", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == 2) {
        } else if (requestCode == 3) {
            if (data == null) return
            (mActivity as BaseActivity).runOnUiThread(Runnable {
                val bundle = data.extras ?: return@Runnable
                val addressCode: String = bundle.getString("currentAddressCode", "150400")
                // The city code and name are replaced only when the address code changes, so a
                // result with the same address code keeps the old city fields and skips the
                // reload.
                if (currentAddressCode != addressCode) {
                    currentCityCode = bundle.getString("currentCityCode", "0476")
                    currentCityName = bundle.getString("currentCityName", "赤峰")
                    currentAddressCode = addressCode
                    this@FragmentHome.updateLocation()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        loadUserAuthInfo()
    }

    //更换位置
    private fun updateLocation() {
        if (StringUtil.isEmpty(currentCityName)) {
            currentCityName = ""
        }
        tv_location?.setText(currentCityName)
        loadCachedHome(false)
        EventBus.getDefault().post(EventMessage<Any>(13, null))
    }


    /**
     * The rows are built in a fixed order: banners (18), an always-present layout row (19), big
     * icons (2), icons (3), special blocks, and an error footer (0) when isFail. Sections that are
     * null or empty add no row.
     */
    private fun renderHomeBean(result: HomeBean, cache: Boolean) {
        homeList.clear()

        //banner
        val banners = result.banners
        if (banners != null && banners.size > 0) {
            removeH5Entrances(banners)
            if (banners.size >= 0) {
                val bannerItem = MultipleItem(18)
                bannerItem.itemDataList = banners
                homeList.add(bannerItem)
            }

        }
        val layoutItem = MultipleItem(19)
        val show = AppEntranceBean()
        show.title = ""
        layoutItem.itemData = show
        homeList.add(layoutItem)
        //大图标
        var bigIcon = result.bigIcons
        if (bigIcon != null && bigIcon.size > 0) {
            // H5-scoped entries are removed first. For example, three big icons with two marked H5
            // yield a row holding one icon, while all three marked H5 yield no row.
            removeH5Entrances(bigIcon)
            if (bigIcon.size > 0) {
                val bigIconItem = MultipleItem(2)
                bigIconItem.itemDataList = bigIcon
                homeList.add(bigIconItem)
            }
        }
        //图标
        var icons = result.icons
        if (icons != null && icons.size > 0) {
            removeH5Entrances(icons)
            if (icons.size > 0) {
                val iconItem = MultipleItem(3)
                iconItem.itemDataList = icons
                homeList.add(iconItem)
            }
        }
        //特殊布局处理
        val specialBlocks = result.specialBlocks
        if (specialBlocks != null && specialBlocks.size > 0) {
            if (specialBlocks.size > 0) {
                // Each block's type string selects a view type from 5 to 12, and blocks whose type
                // matches none of them are dropped.
                for (special in specialBlocks) {
                    if (special.type == "ONE_CAPSULE") {
                        val blockItem = MultipleItem(5)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "ONE_ITEM") {
                        val blockItem = MultipleItem(6)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "TWO_ITEM") {
                        val blockItem = MultipleItem(7)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "THREE_ITEM") {
                        val blockItem = MultipleItem(8)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "THREE_2_U_D") {
                        val blockItem = MultipleItem(9)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "THREE_U_2_D") {
                        val blockItem = MultipleItem(10)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "FOUR_ITEM") {
                        val blockItem = MultipleItem(11)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "MULTI_ROLL") {
                        val blockItem = MultipleItem(12)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    } else if (special.type == "MULTI_ROLL") {
                        val blockItem = MultipleItem(12)
                        blockItem.itemData = special
                        homeList.add(blockItem)
                    }

                }
            }
        }
        // network error bottom options
        if (result.isFail) {
            val multipleItem = MultipleItem(0)
            multipleItem.fromType = 0
            homeList.add(multipleItem)
        }
        // A single full notify is used because the whole list was rebuilt in place. The cache flag
        // then decides whether these rows are also saved.
        homeAdapter.notifyDataSetChanged()
        if (cache) cacheHomeList()

    }

    /**
     * 移除入口
     * @param list
     */
    private fun removeH5Entrances(list: MutableList<AppEntranceBean>) {
        // The iterator's remove deletes entries while walking, which avoids a
        // ConcurrentModificationException. It edits the caller's list, so the HomeBean's own lists
        // lose their H5 entries. Entries whose scope is exactly "H5" go, and any other scope,
        // including null, stays.
        val entranceIterator: MutableIterator<AppEntranceBean> = list.iterator()
        while (entranceIterator.hasNext()) {
            val entranceBean = entranceIterator.next()
            val scope = entranceBean.scope
            if ("H5" == scope) {
                entranceIterator.remove()
            }
        }
    }

    /**
     * Reads the "homedata" asset, parses it into a HomeBean, renders it with caching on, and ends
     * the refresh animation. With an empty asset nothing changes. Any exception is printed and
     * swallowed, so the list keeps its previous rows.
     */
    private fun loadCachedHome(updateLoc: Boolean) {
        try {
            if (mActivity == null) return
            val homeBean: HomeBean
            val homeCache = AssetReader.read("homedata", mActivity)
            if (!StringUtil.isEmpty(homeCache)) {
                homeBean = JsonSpanUtil.fromJson(
                    homeCache,
                    HomeBean::class.java
                )
                renderHomeBean(homeBean, true)
                swipRefresh?.finishRefresh();
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 保存首页数据
     */
    private fun cacheHomeList() {
        // A non-empty row list is stored in CacheStore under "home_data_list_cache", replacing
        // whatever that key held.
        if (homeList.size > 0) {
            val cache = CacheStore.getInstance()
            cache.put("home_data_list_cache", homeList)
        }
    }

    //获取用户信息
    private fun loadUserAuthInfo() {
        // A service is created on each call, and the request runs on the io scheduler while its
        // result is delivered on the main thread.
        val apiService =
            RetrofitManager.getInstance().createService(mActivity, ApiService::class.java)
        apiService!!.userAuthInfo
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BaseResult<UserAuthInfoBean?>>() {
                // Failures are ignored apart from the detached-activity check.
                override fun onFailure(e: ApiException) {
                    if (mActivity == null) return
                }

                override fun onSuccess(result: BaseResult<UserAuthInfoBean?>) {
                    // The fragment may have lost its activity by the time the response arrives, so
                    // nothing is stored then.
                    if (mActivity == null) return
                    if (result.code == 0) {
                        if (result.item != null) {
                            val userinfo = result.item
                            // On code 0 with an item, the mobile is stored under three keys, the
                            // real name under two, the ID card under two and authStatus under one.
                            // A null value is stored as an empty string.
                            KeyValueLogger.put(
                                "useraccount ",
                                if (userinfo!!.mobile == null) "" else userinfo!!.mobile
                            )
                            KeyValueLogger.put(
                                "userphone",
                                if (userinfo!!.mobile == null) "" else userinfo!!.mobile
                            )
                            KeyValueLogger.put(
                                "ownusermobile",
                                if (userinfo!!.mobile == null) "" else userinfo!!.mobile
                            )
                            KeyValueLogger.put(
                                "user_name",
                                if (userinfo!!.realName == null) "" else userinfo!!.realName
                            )
                            KeyValueLogger.put(
                                "ownusername",
                                if (userinfo!!.realName == null) "" else userinfo!!.realName
                            )
                            KeyValueLogger.put(
                                "usercardid",
                                if (userinfo!!.idCard == null) "" else userinfo!!.idCard
                            )
                            KeyValueLogger.put(
                                "ownusercardid",
                                if (userinfo!!.idCard == null) "" else userinfo!!.idCard
                            )
                            KeyValueLogger.put(
                                "authStatus",
                                if (userinfo!!.authStatus == null) "" else userinfo!!.authStatus
                            )
                        }
                    }

                }
            })

    }

}
