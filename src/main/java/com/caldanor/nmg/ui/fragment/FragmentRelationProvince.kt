/*
 * Shows a list of related people fetched from the network for a relation id kept in a key-value
 * store. Each time the fragment becomes visible it shows a loading dialog and requests the list,
 * and the load container's refresh listener runs the same request. Responses are handled on the
 * main thread. Their rows are copied into repList, which the adapter holds by reference. The load
 * container then switches between content, empty, no-data and error states according to the
 * response.
 */
package com.caldanor.nmg.ui.fragment

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.RelationProvinceAdapter
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.bean.NationCodePersonList
import com.caldanor.nmg.util.DialogUtil
import com.caldanor.nmg.view.HealthCodeLoadContainer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_relation_province.*

class FragmentRelationProvince : BaseFragment() {

    private var adapter: RelationProvinceAdapter? = null
    // The adapter receives this same list instance in initView, so it is cleared and refilled in
    // place and the adapter is then notified, rather than the list being replaced.
    private val repList = arrayListOf<NationCodePersonList.NationCodePerSonBean.RepBean>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_relation_province
    }

    override fun initView(savedInstanceState: Bundle?) {
        rv_relation_province.layoutManager = LinearLayoutManager(context)
        adapter = RelationProvinceAdapter(R.layout.fragment_relation_province_item, repList)
        rv_relation_province.adapter = adapter
        // Starts in the content state, so the empty list is shown until the first response
        // arrives.
        health_code_load_container.setState(HealthCodeLoadContainer.STATUS_CONTENT)
        health_code_load_container.setOnRefreshListener { loadRelations() }
    }

    override fun onVisible() {
        super.onVisible()
        // Only this path shows the loading dialog; a refresh from the load container calls
        // loadRelations directly without it.
        DialogUtil.showLoading(context)
        loadRelations()
    }

    private fun loadRelations() {
        // Falls back to an empty id when none is stored; the cast throws ClassCastException if the
        // stored value is not a String.
        val relationId = KeyValueLogger.get("relationid", "") as String
        RetrofitManager.getInstance().createService(mContext, ApiService::class.java)
                .searchNationCodePersons(relationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<NationCodePersonList>() {
                    override fun onError(exception: ApiException) {
                        // The response can arrive after the fragment's view is gone, so the
                        // callback returns before touching any view.
                        if (view == null) {
                            return
                        }
                        DialogUtil.hideLoading()
                        health_code_load_container.setState(HealthCodeLoadContainer.STATUS_ERROR)
                        ToastUtil.showToast(R.string.network_error)
                    }

                    override fun onSuccess(personList: NationCodePersonList) {
                        if (view == null) {
                            return
                        }
                        DialogUtil.hideLoading()
                        // Only code 0 counts as success; any other code shows the error state
                        // without a toast.
                        if (personList.code == 0) {
                            val personItem = personList.item
                            if (personItem != null) {
                                val reps = personItem.rep
                                // A null item gives the no-data state, while an item whose rep
                                // list is null or empty gives the empty state.
                                if (reps != null && reps.size > 0) {
                                    repList.clear()
                                    reps.forEach {
                                        // Copies the item-level inc values onto every row, so the
                                        // adapter can read them per row.
                                        it.typCustomize = personList.item.inc.typ
                                        it.neaCustomize = personList.item.inc.isNea
                                        repList.add(it)
                                    }
                                    rv_relation_province.adapter?.notifyDataSetChanged()
                                    health_code_load_container.setState(HealthCodeLoadContainer.STATUS_CONTENT)
                                } else {
                                    health_code_load_container.setState(HealthCodeLoadContainer.STATUS_EMPTY)
                                }
                            } else {
                                health_code_load_container.setState(HealthCodeLoadContainer.STATUS_NO_DATA)
                            }
                        } else {
                            health_code_load_container.setState(HealthCodeLoadContainer.STATUS_ERROR)
                        }
                    }

                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance() = FragmentRelationProvince()
    }
}
