/*
 * Shows health record entries in a two-column grid and opens WebBrowserActivity for a tapped
 * entry. loadData runs on lazy load and on event code 13. It reads the stored region code and user
 * phone and fetches getRecordEntirety, then refills records from the strategy items of the first
 * returned record. The adapter was built on that same records list, so clearing and refilling it
 * followed by notifyDataSetChanged is what updates the grid, and getRecords hands out the same
 * list.
 */
package com.caldanor.nmg.ui.fragment

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.caldanor.core.event.EventMessage
import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.FragmentFileDataAdapter
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.bean.FileDataBean
import com.caldanor.nmg.ui.activity.WebBrowserActivity
import com.caldanor.nmg.util.AssetReader
import com.caldanor.nmg.util.DialogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_file.*

class FragmentFile : BaseFragment() {
    // A val shared with the adapter and getRecords: it is only cleared and refilled, never
    // replaced, so all three stay on one list.
    private val records: ArrayList<FileDataBean.Record.StrategyBean.RecordItemBean> = ArrayList()
    private val adapter: FragmentFileDataAdapter = FragmentFileDataAdapter(R.layout.file_healthdata_item, records)

    override fun getLayoutId(): Int = R.layout.fragment_file
    override fun initData(savedInstanceState: Bundle?) {
        rv_file_data.layoutManager = GridLayoutManager(context, 2)
        rv_file_data.adapter = adapter
        // Positions index records directly because the adapter shows that list; the four bundle
        // values come from the tapped item.
        adapter.setOnItemClickListener { adapter, view, position ->
            val recordItemBean = records[position]
            val bundle = Bundle()
            bundle.putString("url", recordItemBean.getRedirectPath())
            bundle.putString("title", recordItemBean.getName())
            bundle.putString("appCode", recordItemBean.getAppCode())
            bundle.putBoolean("enableTitle", recordItemBean.isEnableTitle())
            // The bundle is always built, but the activity opens only when the tap is not a quick
            // repeat (AssetReader.isValidClick).
            if (AssetReader.isValidClick(0)) {
                startActivity(Intent(context, WebBrowserActivity::class.java).putExtras(bundle))
            }
        }
    }

    override fun onEvent(msg: EventMessage<*>?) {
        super.onEvent(msg)
        if (msg != null && msg.getCode() == 13) {
            loadData()
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        loadData()
    }

    private fun loadData() {
        // Region code defaults to "0531" and the phone to an empty string when nothing is stored.
        val regionCode: String = KeyValueLogger.getValue("selectedCityCode", "0531") as String
        val phoneNumber: String = KeyValueLogger.getUserValue("userphone", "") as String
        showProgress()
        RetrofitManager.getInstance().createService(mContext, ApiService::class.java)
                .getRecordEntirety(regionCode, phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<FileDataBean>() {
                    override fun onFailure(exception: ApiException) {
                        // A null view means the layout is gone, so the callback stops before
                        // touching rv_file_data.
                        if (view == null) return
                        DialogUtil.hideLoading()
                        ToastUtil.showMessageRes(R.string.network_error)
                    }

                    override fun onSuccess(baseResult: FileDataBean) {
                        if (view == null) return
                        DialogUtil.hideLoading()
                        // Only the first record is used: with three records, the items of record
                        // 0's strategy fill the grid and the rest are ignored; an empty or missing
                        // strategy list clears the grid and shows a toast.
                        if (baseResult.getItem().size > 0
                                && baseResult.getItem()[0].getStrategy() != null
                                && baseResult.getItem()[0].getStrategy().getItem().size > 0) {
                            records.clear()
                            for (item in baseResult.getItem()[0].getStrategy().getItem()) {
                                records.add(item)
                            }
                            rv_file_data.adapter?.notifyDataSetChanged()
                        } else {
                            records.clear()
                            rv_file_data.adapter?.notifyDataSetChanged()
                            ToastUtil.showMessage("暂无数据")
                        }
                    }
                })
    }

    // Returns the live list backing the adapter, so changes made through it show only after the
    // adapter is notified.
    fun getRecords(): ArrayList<FileDataBean.Record.StrategyBean.RecordItemBean> {
        return records
    }
}
