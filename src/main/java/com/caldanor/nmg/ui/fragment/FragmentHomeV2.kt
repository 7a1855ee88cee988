/*
 * Builds the home screen from a bundled asset and refreshes the stored user details from the
 * network. initData wires a RecyclerView to HomePageAdapter and sets up a pull-to-refresh layout.
 * loadHomeCache then reads the "homedata" asset and parses it into a HomeBean, and bindHomeData
 * flattens that into typed MultipleItem rows inside homeList, the same list object the adapter was
 * built with. Pull-to-refresh repeats that local read, and 800 ms after initData a one-entry text
 * banner is pushed to the adapter. Each onResume fetches user auth info, saves its fields through
 * KeyValueLogger and posts an EventMessage on the default EventBus.
 */
package com.caldanor.nmg.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldanor.core.base.BaseObserver
import com.caldanor.core.event.EventMessage
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.StringUtil
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.HomePageAdapter
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.bean.AppEntranceBean
import com.caldanor.nmg.bean.BaseResult
import com.caldanor.nmg.bean.HomeBean
import com.caldanor.nmg.bean.MultipleItem
import com.caldanor.nmg.bean.UserAuthInfoBean
import com.caldanor.nmg.util.AssetReader
import com.caldanor.nmg.util.JsonSpanUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class FragmentHomeV2 : BaseFragment() {
    private lateinit var homeAdapter: HomePageAdapter
    /**
     * Handed to HomePageAdapter at construction; bindHomeData empties and refills this same
     * object, then calls notifyDataSetChanged.
     */
    private lateinit var homeList: MutableList<MultipleItem>
    override fun getLayoutId(): Int {
        return R.layout.activity_new_main
    }


    override fun initData(savedInstanceState: Bundle?) {
        // Stores a fixed value under "selectedAdressCode" on every initData, before any home data
        // is loaded.
        KeyValueLogger.setValue("selectedAdressCode", "150400")
        // The list and the adapter must exist before loadHomeCache runs at the end of this method,
        // because bindHomeData touches both; an uninitialized lateinit would throw, and
        // loadHomeCache's catch would swallow the error.
        homeList = ArrayList()
        homeAdapter = HomePageAdapter(homeList)
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = homeAdapter
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager =
            LinearLayoutManager(hostContext, LinearLayoutManager.VERTICAL, false)
        // Only pull-down refresh is enabled; load-more is switched off.
        requireView().findViewById<SmartRefreshLayout>(R.id.swipRefresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.swipRefresh)
            .setOnRefreshListener(object : OnRefreshListener {

                override fun onRefresh(it: RefreshLayout) {
                    // A refresh re-reads the same local asset; no network call is made here.
                    loadHomeCache(false)
                }
            })
        loadHomeCache(false)

        // Handler() binds to the Looper of the thread running initData, so 800 ms later the banner
        // is set on that thread with one pair: an empty first element and the fixed text as the
        // second.
        Handler().postDelayed(object :Runnable{
            override fun run() {
                val textList = ArrayList<Pair<String, String?>>()
                textList.add(Pair("","示例单位公告(2020-2)"))
                homeAdapter.setTextBannerData(
                    hostContext,
                    textList
                )
            }

        },800)
    }

    companion object {
        fun newInstance(): FragmentHomeV2 {
            return FragmentHomeV2()
        }
    }



    /**
     * Reads, parses and binds the asset synchronously on the calling thread. Any exception, such
     * as malformed JSON, is printed and swallowed, so the rows already on screen stay as they
     * were.
     */
    private fun loadHomeCache(postEvent: Boolean) {
        try {
            // While hostContext is null the call returns before reading anything, leaving homeList
            // untouched.
            if (hostContext == null) {
                return
            }
            val homeData =
                AssetReader.read("homedata", hostContext)
            if (!StringUtil.isEmpty(homeData)) {
                val bean = JsonSpanUtil.parseJson(
                    homeData,
                    HomeBean::class.java
                )
                bindHomeData(bean, true)
                // finishRefresh() on the refresh layout is reached only after data was bound. An
                // empty asset or an exception skips it.
                val refreshLayout=view?.findViewById<SmartRefreshLayout>(R.id.swipRefresh)
                refreshLayout?.finishRefresh()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rows come out in a fixed order: the banner row (MultipleItem 18) when data has banners, the
     * entrance row (19) always, then one row per special block in source order. For example, block
     * types CITY_APP, an unknown type and HOR_RVLIST yield [18, 19, 25, 21]; the unknown type is
     * dropped.
     */
    private fun bindHomeData(
        data: HomeBean,
        update: Boolean
    ) {
        // Cleared first so that each refresh replaces the rows instead of appending to them.
        homeList.clear()
        //add banner data
        val banners =
            data.banners
        if (banners != null && banners.size > 0) {
            // Removes H5-scoped entries from data.banners itself, so the parsed HomeBean loses
            // them as well.
            removeH5Entrances(
                banners
            )
            if (banners.size >= 0) {
                val bannerItem =
                    MultipleItem(18)
                bannerItem.itemDataList = banners
                homeList.add(bannerItem)
            }
        }
        // The entrance row is added on every bind, whatever the data holds, and gets a new
        // AppEntranceBean.
        val kuaiJieBlock =
            MultipleItem(19)
        val kuaiJie =
            AppEntranceBean()
        kuaiJie.title = ""
        kuaiJieBlock.itemData = kuaiJie
        homeList.add(kuaiJieBlock)
        //add special blocks
        val specialBlocks =
            data.specialBlocks
        if (specialBlocks != null && specialBlocks.size > 0) {
            //循环插入不同的数据
            if (specialBlocks.size > 0) {
                for (specialBlock in specialBlocks) {
                    // Kotlin == compares string contents; a block whose type is null or matches
                    // none of the five strings gets no row.
                    if (specialBlock.type == "HOR_RVLIST") {
                        val blockRv =
                            MultipleItem(21)
                        blockRv.itemData = specialBlock
                        homeList.add(blockRv)
                    } else if (specialBlock.type == "HEALTH_KNOW") {
                        val health =
                            MultipleItem(24)
                        health.itemData = specialBlock
                        homeList.add(health)
                    } else if (specialBlock.type == "OTHER_SERVICE") {
                        val other =
                            MultipleItem(23)
                        other.itemData = specialBlock
                        homeList.add(other)
                    } else if (specialBlock.type == "FOUR_2_U_2_D") {
                        val other =
                            MultipleItem(22)
                        other.itemData = specialBlock
                        homeList.add(other)
                    }else if(specialBlock.type == "CITY_APP"){
                        val cityApp =
                            MultipleItem(25)
                        cityApp.itemData = specialBlock
                        homeList.add(cityApp)
                    }
                }
            }
        }
        // One full notify after the rebuild; the adapter receives no per-item change events.
        homeAdapter.notifyDataSetChanged()
    }

    /**
     * 去除首页轮播里的h5类型的入口
     */
    private fun removeH5Entrances(banners: MutableList<AppEntranceBean>) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would raise.
        val iterator = banners.iterator()
        while (iterator.hasNext()) {
            val entrance = iterator.next()
            if ("H5" == entrance.scope) {
                iterator.remove()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen re-fetches and re-saves the user's
        // details.
        loadUserAuthInfo()
    }

    /**
     * 拉取用户信息
     */
    private fun loadUserAuthInfo() {
        val retrofitManager =
            RetrofitManager.getInstance()
        val healthHomeService =
            retrofitManager.create(hostContext, ApiService::class.java)
        // The request runs on the io scheduler, and its callbacks arrive on the main thread.
        healthHomeService.userAuthInfo
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :
                BaseObserver<BaseResult<UserAuthInfoBean>>() {
                // An API error writes nothing, so values saved earlier stay as they were.
                override fun onError(e: ApiException) {
                    if (hostContext == null) {
                        return
                    }
                }

                override fun onSuccess(authInfo: BaseResult<UserAuthInfoBean>) {
                    if (hostContext == null) {
                        return
                    }
                    // Only a result with code 0 and a non-null item is saved; any other result
                    // writes no keys and posts no event.
                    if (authInfo.code == 0 && authInfo.item != null) {
                        val userAuth =
                            authInfo.item
                        // The mobile number is written under three keys, the real name under two
                        // and the ID card under two; a null field is stored as an empty string.
                        KeyValueLogger.saveValue(
                            "useraccount ",
                            userAuth.mobile ?: ""
                        )
                        // 存入当前用户的手机号，身份证号码，姓名
                        KeyValueLogger.saveValue("userphone", userAuth.mobile ?: "")
                        KeyValueLogger.saveValue("ownusermobile", userAuth.mobile ?: "")
                        KeyValueLogger.saveValue("user_name", userAuth.realName ?: "")
                        KeyValueLogger.saveValue("ownusername", userAuth.realName ?: "")
                        KeyValueLogger.saveValue("usercardid", userAuth.idCard ?: "")
                        KeyValueLogger.saveValue("ownusercardid", userAuth.idCard ?: "")
                        KeyValueLogger.saveValue("authStatus", userAuth.authStatus ?: "")
                        // Posted after all the saves, so subscribers that react to message 16 read
                        // the updated values; the payload is null.
                        EventBus.getDefault().post(EventMessage<Any?>(16, null))
                    }
                }
            })
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
