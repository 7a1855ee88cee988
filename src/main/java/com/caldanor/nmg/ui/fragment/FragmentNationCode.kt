/*
 * Fetches a QR payload from the server for the stored relation id and shows it as a QR image
 * inside a HealthCodeLoadContainer. The first lazy load shows a loading dialog and then fetches;
 * the container's refresh listener fetches again without the dialog. The response is handled on
 * the main thread, where it picks the container state. That state is content with a freshly
 * encoded QR bitmap, no-data, or error.
 */
package com.caldanor.nmg.ui.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.caldanor.core.barcode.QrCodeEncoder
import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.glide.ImageLoader
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.DisplayUtil
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.R
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseFragment
import com.caldanor.nmg.bean.NationCodeQr
import com.caldanor.nmg.util.DialogUtil
import com.caldanor.nmg.view.HealthCodeLoadContainer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FragmentNationCode : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_nation_code
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The container starts in the content state before any request is made.
        requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container).setState(
            HealthCodeLoadContainer.STATUS_CONTENT
        )

        // The container's own refresh action calls loadNationCode directly, so no loading dialog
        // appears for it.
        requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container).setOnRefreshListener(
            object : HealthCodeLoadContainer.OnRefreshListener {
                override fun onRefresh() {
                    loadNationCode()
                }
            })
    }
    companion object {
        fun newInstance(): FragmentNationCode {
            return FragmentNationCode()
        }

    }
    override fun onLazyLoad() {
        super.onLazyLoad()
        // The dialog shown here is hidden in onError, and in onSuccess once the view check passes.
        DialogUtil.showLoading(
            context
        )
        loadNationCode()
    }

    private fun loadNationCode() {
        // The cast throws if a non-String value is stored under "relationid".
        val relationId =
            KeyValueLogger.getValue(
                "relationid",
                ""
            ) as String
        val retrofitManager =
            RetrofitManager.getInstance()
        val healthCodeService =
            retrofitManager.create(hostContext, ApiService::class.java)
        // Fetched on the io scheduler and handled on the main thread.
        healthCodeService.getNationCodeQr(relationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<NationCodeQr>() {
                override fun onError(e: ApiException) {
                    // Returns once the view is gone (the user left the screen): requireView()
                    // would throw.
                    if (view == null) {
                        return
                    }
                    requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container).setState(
                        HealthCodeLoadContainer.STATUS_ERROR
                    )
                    DialogUtil.hideLoading()
                    ToastUtil.show(R.string.network_error)
                }

                override fun onSuccess(nationCodeQr: NationCodeQr) {
                    // Same guard as in onError: without a view, the requireView() calls below
                    // would throw.
                    if (view == null) {
                        return
                    }
                    DialogUtil.hideLoading()
                    // How the state is chosen: code 0 with an item whose cod is set shows the QR.
                    // Code 0 with a null item gives NO_DATA. Code 0 with a null cod, or any
                    // nonzero code, gives ERROR.
                    if (nationCodeQr.code == 0) {
                        if (nationCodeQr.item != null) {
                            val nationQr = nationCodeQr.item
                            if (nationQr.cod != null) {
                                // Encodes cod into a 1000 by 1000 black QR bitmap; a null result
                                // returns early and leaves the container state unchanged.
                                val bitmap: Bitmap =
                                    QrCodeEncoder.createQrCode(
                                        nationQr.cod,
                                        1000,
                                        1000,
                                        Color.BLACK
                                    ) ?: return
                                // dp2px(200f) is passed for both sizes, for example 600px at
                                // density 3.0, well below the bitmap's 1000px.
                                ImageLoader.display(
                                    hostContext,
                                    bitmap,
                                    requireView().findViewById<ImageView>(R.id.iv_nation_qr),
                                    DisplayUtil.dp2px(
                                        200f
                                    ),
                                    DisplayUtil.dp2px(
                                        200f
                                    )
                                )
                                requireView().findViewById<ImageView>(R.id.iv_icon_nation).setImageResource(
                                    R.drawable.icon_nation_code
                                )
                                requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container).setState(
                                    HealthCodeLoadContainer.STATUS_CONTENT
                                )
                            } else {
                                requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container)
                                    .setState(HealthCodeLoadContainer.STATUS_ERROR)
                            }
                        } else {
                            requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container).setState(
                                HealthCodeLoadContainer.STATUS_NO_DATA
                            )
                        }
                    } else {
                        requireView().findViewById<HealthCodeLoadContainer>(R.id.health_code_load_container)
                            .setState(HealthCodeLoadContainer.STATUS_ERROR)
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
