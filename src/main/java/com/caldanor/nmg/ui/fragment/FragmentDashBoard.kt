/*
 * Loads a paged list of health articles from getHealthyArticles into a RecyclerView through
 * FragmentDashAdapter, filtered by category, search text and a stored region code. initData reads
 * the arguments and sets up the refresh layout and adapter. onLazyLoad, search events and pull to
 * refresh then start a fresh load with page 0 and refresh true. Load more instead raises page and
 * clears refresh. Every path goes through requestData, whose response reaches handleData or
 * onFailure, and the shared page and refresh fields decide whether results replace or extend the
 * list and whether a failure rolls page back.
 */
package com.caldanor.nmg.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.caldanor.core.event.EventMessage
import com.caldanor.core.base.BaseObserver
import com.caldanor.core.http.CancelableTask
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.CaldanorNetUtil
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.MyApplication
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.FragmentDashAdapter
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.bean.BaseResult
import com.caldanor.nmg.bean.HealthyInfoListBean
import com.caldanor.nmg.util.DialogUtil
import com.caldanor.nmg.util.EntranceRouter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_dashboard.*
import org.greenrobot.eventbus.EventBus

/**
 * The overrides onLoadMore, onRefresh and onItemClick below implement these interfaces: load
 * more, pull to refresh and item click.
 */
class FragmentDashBoard : BaseFragment(), OnLoadMoreListener, OnItemClickListener, OnRefreshListener {
    /**
     * Mode from the arguments: 0 allows pull to refresh and ignores search events, 1 hides predash
     * and shows a no-data view when the list is empty.
     */
    private var showType = 0
    /**
     * Sent as the first query parameter; a search event replaces it.
     */
    private var searchContent = ""
    private var category = ""
    /**
     * Zero-based. Every fresh load (lazy load, search event, pull to refresh) resets it to 0, and
     * each load more adds one, taken back when that load more fails.
     */
    private var page = 0
    private var pageSize = 10
    /**
     * Milliseconds, used both as the wait before a pulled refresh requests data and as the delay
     * passed to finishRefresh.
     */
    private val refreshDelay = 1000
    private lateinit var dashAdapter: FragmentDashAdapter
    /**
     * Only cancelled and cleared in onDestroy.
     */
    private var task: CancelableTask? = null
    /**
     * True means the next response replaces the list; false means it is appended and a failure
     * takes page back by one.
     */
    private var refresh = true
    /**
     * Starts true and is set false by the first response, success or failure, so only the first
     * requestData shows the loading dialog.
     */
    private var showLoading = true
    override fun getLayoutId(): Int = R.layout.fragment_dashboard

    override fun initData(savedInstanceState: Bundle?) {
        // Without arguments id is null and no branch matches, as with any id outside 0 to 4, so
        // category stays empty.
        val id = arguments?.getInt("id")
        // Both reads use !!, so a missing arguments bundle or searchContent string throws here.
        showType = arguments?.getInt("showType")!!
        searchContent = arguments?.getString("searchContent")!!
        when (id) {
            0 -> {
                category = ""
            }
            1 -> {
                category = "糖尿病"
            }
            2 -> {
                category = "高血压"
            }
            3 -> {
                category = "婴幼儿"
            }
            4 -> {
                category = "孕妈妈"
            }
        }
        initRefreshLayout()
        initAdapter()
    }

    @SuppressLint("InflateParams")
    private fun initAdapter() {
        dashAdapter = FragmentDashAdapter(false)
        dashAdapter.loadMoreModule.setOnLoadMoreListener(this)
        dashAdapter.setOnItemClickListener(this)
        // Load more starts off; handleData turns it on only after a non-empty refreshed page that
        // is not the end.
        dashAdapter.loadMoreModule.isEnableLoadMore = false
        if (showType == 1) {
            predash?.visibility = View.GONE
            val emptyView = LayoutInflater.from(mContext).inflate(R.layout.no_data_view, null)
            val tvNoData = emptyView.findViewById<TextView>(R.id.tv_no_data)
            tvNoData.setText("暂无搜索记录")
            dashAdapter.setEmptyView(emptyView)
        }
        rv_dashView?.adapter = dashAdapter
        // A first page too short to fill the screen does not trigger load more by itself.
        dashAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    private fun initRefreshLayout() {
        // Only showType 0 registers this fragment as the refresh listener, so other types never
        // reach onRefresh.
        if (showType == 0) {
            dashRefresh?.setEnableRefresh(true)
            dashRefresh?.setEnableLoadMore(false)
            dashRefresh?.setOnRefreshListener(this)
        } else {
            dashRefresh?.setEnableRefresh(false)
            dashRefresh?.setEnableLoadMore(false)
        }
        rv_dashView?.layoutManager = LinearLayoutManager(context)
    }

    override fun onEvent(event: EventMessage<*>) { //使用EventBus 监听搜索框内容
        // Code 14 starts a fresh search load only in the search modes; with showType 0 it is
        // ignored.
        if (event.getCode() == 14 && showType != 0) {
            page = 0
            searchContent = event.getData().toString()
            refresh = true
            requestData()
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        page = 0
        refresh = true
        requestData()
    }

    override fun onLoadMore() { //上拉加载
        // Offline, the load more fails before page is raised, so there is nothing to roll back.
        if (CaldanorNetUtil.isNetworkConnected(mContext)) {
            refresh = false
            page++
            requestData()
        } else {
            dashAdapter.loadMoreModule.loadMoreFail()
        }
    }

    override fun onDestroy() {
        if (task != null) task!!.cancel(true)
        task = null
        super.onDestroy()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) { //下拉刷新
        // Event code 9 is posted at once; the data request follows refreshDelay later.
        EventBus.getDefault().post(EventMessage<Any>(9))
        // A no-argument Handler posts to the calling thread's looper, here the main thread, so the
        // delayed load runs there.
        val handler = Handler()
        handler.postDelayed(Runnable {
            page = 0
            refresh = true
            requestData()
        }, refreshDelay.toLong())
    }

    private fun requestData() {
        if (showLoading) {
            DialogUtil.showLoading(context)
        }
        // Region code from the key-value store, "150400" when nothing was saved.
        val selectAdressCode = KeyValueLogger.getValue("selectedAdressCode", "150400") as String
        val apiService = RetrofitManager.getInstance().createService(MyApplication.getInstance()
                .applicationContext, ApiService::class.java)
        apiService.getHealthyArticles(searchContent, category, page, pageSize, selectAdressCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<BaseResult<HealthyInfoListBean>>() {
                    override fun onFailure(exception: ApiException) {
                        // Returns only when the context is null and the fragment is also detached.
                        if (mContext == null && isDetached) return
                        if (showLoading) {
                            showLoading = false
                            DialogUtil.dismissLoadingDialog()
                        }
                        if (refresh) {
                            // showLoading is always false by this point, since the block above
                            // clears it, so every failed refresh shows the toast.
                            if (!showLoading) ToastUtil.showMessage("加载失败")
                            dashRefresh?.finishRefresh(refreshDelay)
                        } else {
                            // Undoes the raise from onLoadMore: a failed page 2 sets page back to
                            // 1, so the next load more asks for page 2 again.
                            page--
                            dashAdapter.loadMoreModule.loadMoreFail()
                        }
                    }

                    override fun onSuccess(healthyData: BaseResult<HealthyInfoListBean>) { //对返回的数据进行具体的操作
                        if (mContext == null && isDetached) return
                        if (showLoading) {
                            showLoading = false
                            DialogUtil.dismissLoadingDialog()
                        }
                        handleData(healthyData)
                    }
                })
    }

    private fun handleData(healthyData: BaseResult<HealthyInfoListBean>) {
        // A response with a non-zero code, no item or no item list changes nothing in the list
        // (endWithoutPage). The dialog has already been dismissed.
        if (healthyData.getCode() == 0 && healthyData.getItem() != null) {
            val items: List<HealthyInfoListBean.ItemBean>? = healthyData.getItem().getItems()
            if (null != items) {
                if (refresh) {
                    // An empty refresh clears the list, and in showType 1 the adapter's empty view
                    // appears; load more stays off because nothing follows.
                    if (items.size == 0) {
                        dashAdapter.setList(items)
                        predash?.visibility = View.GONE
                        dashRefresh?.finishRefresh(refreshDelay)
                        dashAdapter.loadMoreModule.isEnableLoadMore = false
                    } else {
                        predash?.visibility = View.GONE
                        dashAdapter.setList(items)
                        dashRefresh?.finishRefresh(refreshDelay)
                        // isEnd on the response decides whether load more is allowed after this
                        // first page.
                        if (healthyData.getItem().isEnd()) {
                            dashAdapter.loadMoreModule.isEnableLoadMore = false
                        } else {
                            dashAdapter.loadMoreModule.isEnableLoadMore = true
                        }
                        dashAdapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // Appends the page; an end page stops load more for good, otherwise the module
                    // waits for the next scroll.
                    if (healthyData.getItem().isEnd()) {
                        dashAdapter.addData(items)
                        dashAdapter.loadMoreModule.loadMoreEnd()
                    } else {
                        dashAdapter.addData(items)
                        dashAdapter.loadMoreModule.loadMoreComplete()
                    }
                }
            } else {
                // A null item list leaves a refreshed list unchanged, as a non-zero code does.
                endWithoutPage()
            }
        } else {
            endWithoutPage()
        }
    }

    /** No page came: a refresh ends, and a load more fails and takes its page back. */
    private fun endWithoutPage() {
        if (refresh) {
            dashRefresh?.finishRefresh(refreshDelay)
        } else {
            page--
            dashAdapter.loadMoreModule.loadMoreFail()
        }
    }

    override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The adapter's data list is the one filled by setList and addData, so the position
        // indexes an ItemBean.
        val data = baseQuickAdapter.data[position] as HealthyInfoListBean.ItemBean
        EntranceRouter.openHealthyInfo(mContext, data)
    }

    companion object {
        /**
         * The instance has no arguments, while initData needs showType and searchContent in them,
         * so a caller has to set arguments before it is shown.
         */
        fun newInstance(): FragmentDashBoard {
            return FragmentDashBoard()
        }
    }
}
