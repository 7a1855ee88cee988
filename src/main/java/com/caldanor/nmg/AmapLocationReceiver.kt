/*
 * Receives location results from the AMap client. On a successful fix it stores the coordinates
 * through KeyValueLogger. When the city name, city code and area code are all present, it also
 * stores the city and a converted address code and posts them in a LocationBean on the default
 * EventBus with event code 12. Any exception thrown inside the callback is swallowed, so nothing
 * propagates back to the location client.
 */
package com.caldanor.nmg

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.caldanor.core.event.EventMessage
import com.caldanor.core.util.AddressUtil
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.StringUtil
import com.caldanor.nmg.bean.LocationBean

import org.greenrobot.eventbus.EventBus

internal object AmapLocationReceiver : AMapLocationListener {
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        try {

            // Only a non-null location with error code 0 counts as a fix.
            if (aMapLocation != null && aMapLocation.errorCode == 0) {
                //定位成功
                LogUtil.debug(MainActivity.getLogTag(), "location"+aMapLocation)
                KeyValueLogger.put("Latitude", aMapLocation.latitude.toString())
                KeyValueLogger.put("Longitude", aMapLocation.longitude.toString())

                // Latitude and longitude are already saved by this point, so a fix missing any
                // city field still records coordinates but sends no event.
                if (StringUtil.isEmpty(aMapLocation.city) || StringUtil.isEmpty(aMapLocation.cityCode) || StringUtil.isEmpty(aMapLocation.adCode)) {
                    return
                }
                val address_code = AddressUtil.toAddressCode(aMapLocation.adCode)
                KeyValueLogger.put("selectedCityCode", aMapLocation.cityCode)
                KeyValueLogger.put("selectedCityName", aMapLocation.city.replace("市", ""))
                KeyValueLogger.put("selectedAdressCode", address_code)


                //将获取的地址通过事件发送出去
                var locationBean =  LocationBean()
                locationBean.cityCode = aMapLocation.cityCode
                locationBean.cityName = aMapLocation.city.replace("市", "")
                locationBean.adressCode = address_code

                EventBus.getDefault().post(EventMessage(12, locationBean))
            } else {
                //记录错误码和错误信息
                LogUtil.debug("amapError",aMapLocation!!.errorCode.toString()+aMapLocation.errorInfo)
            }
        }catch (e:Exception){

        }
    }
}
