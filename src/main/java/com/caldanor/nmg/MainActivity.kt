/*
 * Hosts the app's two main fragments in a ViewPager kept in step with a bottom navigation bar. At
 * startup it checks for app and cache updates, refreshes login for a user already marked as logged
 * in, asks for permissions and requests one location fix. handleIntent reads deep-link parameters,
 * a tab index and a forced re-login flag, both on creation and again through onNewIntent. Server
 * calls are RxJava observables that run on the io scheduler and deliver on the main thread. Their
 * results are stored under KeyValueLogger keys such as useridHashcode, isHealthPwd and
 * webviewVersion.
 */
package com.caldanor.nmg

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MenuItem
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import cn.jpush.android.api.JPushInterface

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gyf.immersionbar.ImmersionBar
import com.caldanor.core.event.EventMessage
import com.caldanor.core.base.BaseObserver
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.network.retrofit.exeception.ApiException
import com.caldanor.core.util.FragmentUtils
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.StringUtil
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.adapter.MainTabViewPager
import com.caldanor.nmg.api.ApiService
import com.caldanor.nmg.base.BaseActivity
import com.caldanor.nmg.bean.BaseResult
import com.caldanor.nmg.bean.LoginBean
import com.caldanor.nmg.bean.VersionBean
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity
import com.caldanor.nmg.ui.activity.WebBrowserActivity
import com.caldanor.nmg.ui.fragment.FragmentHomeV2
import com.caldanor.nmg.ui.fragment.FragmentUserCenter
import com.caldanor.nmg.util.AppInfoUtil
import com.caldanor.nmg.util.CacheUtils
import com.caldanor.nmg.util.DialogUtil
import com.caldanor.nmg.util.UpdateUtil
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.uikit.TUIKit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity : BaseActivity() {

    private var viewPagerAdapter: MainTabViewPager? = null
    private var locationOption: AMapLocationClientOption? = null
    private var locationClient: AMapLocationClient? = null
    /**
     * intentUri, pageUrl, pageTitle and showTopTitle are set by handleIntent from the deep link,
     * and openWebBrowser then reads them, so they must be assigned before openWebBrowser is
     * called.
     */
    private var intentUri: Uri? = null
    private val fragments =ArrayList<Fragment>()

    private var pageUrl =""
    private var pageTitle =""

    private var showTopTitle=""

    /**
     * Set to true by the first back press and reset by backPressHandler two seconds later; a back
     * press while it is true closes the activity.
     */
    private var exitTapped = false

    /**
     * Maps a bottom-bar item to a ViewPager page and reapplies the system bar style: dark
     * status-bar text for home, light text for the center tab. Returning true marks the item as
     * selected, while an unknown id returns false and leaves the selection unchanged.
     */
    private val navigationListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {

                R.id.navigation_home -> {
                    viewPager.currentItem = 0
                    ImmersionBar.with(this@MainActivity).keyboardEnable(false).statusBarDarkFont(true).autoNavigationBarDarkModeEnable(true).navigationBarColor(R.color.white).init()
                    return true
                }

                R.id.navigation_center -> {
                    viewPager.currentItem = 3
                    ImmersionBar.with(this@MainActivity).keyboardEnable(false).statusBarDarkFont(false).autoNavigationBarDarkModeEnable(true).navigationBarColor(R.color.white).init()
                    return true
                }
            }
            return false
        }
    }
    /**
     * On API 23 and above, collects whichever of the four permissions are not yet granted and
     * requests them together with request code 0x100. It returns false while a request is pending
     * and true when nothing is missing or the device is older. For example, if only the camera is
     * denied, requestList is [CAMERA] and the result is false.
     */
    private  fun checkPermissions() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val requestList = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestList.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestList.add(Manifest.permission.READ_PHONE_STATE)
        }

        if (requestList.size == 0) {
            true
        } else {
            ActivityCompat.requestPermissions(this, requestList.toTypedArray(), 0x100)

            false
        }
    } else {
        true
    }
    /**
     * Compares the installed versionCode with the server's current version. If the server is newer
     * and gives a package path, it saves isUptate, shows the update dialog and keeps the Version
     * on MyApplication. Otherwise it compares the stored webviewVersion (default 0) with cacheCode
     * and clears the caches when cacheCode is higher. Example: stored 3 and cacheCode 4 clears the
     * caches and stores 4, and the next launch compares 4 < 4 and does nothing.
     */
    private fun checkUpdate(){
        val webviewVersion = KeyValueLogger.get("webviewVersion", 0) as Int
        val versionCode = AppInfoUtil.getVersionCode(this)
        val channelCode = UpdateUtil.getChannelCode(this)
        RetrofitManager.getInstance().create(this, ApiService::class.java)
                .getVersion("api/v2/channel/version/current?name=iHealth", "Android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<VersionBean>() {
                    override fun onError(e: ApiException) {
                        if (isFinishing) {
                            return
                        }
                    }

                    override fun onSuccess(bean: VersionBean?) {
                        if (isFinishing) {
                            return
                        }
                        if (bean != null && bean.code == 0) {
                            // item must be non-null and a VersionBean.Version before its fields
                            // are read below.
                            if (bean.item != null && bean.item is VersionBean.Version) {
                                val version = bean.item
                                if (versionCode < version.versionCode && !StringUtil.isEmpty(version.packagePath)) {
                                    KeyValueLogger.save("isUptate", true)
                                    UpdateUtil.showUpdateDialog(this@MainActivity, version.description, version.packagePath, channelCode, "", version.isNecessary)
                                    MyApplication.getInstance().version = version
                                } else {
                                    if (webviewVersion < version.cacheCode) {
                                        // Clearing and saving share one try block, so if a clear
                                        // throws, webviewVersion keeps its old value and the clear
                                        // runs again on the next check.
                                        try {
                                            CacheUtils.clearCache(this@MainActivity)
                                            FragmentUtils.runTask(ClearCacheTask)
                                            KeyValueLogger.put("webviewVersion", version.cacheCode)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
    }

    override fun onBackPressed() {
        handleBackPress()
    }



    /**
     * The first press shows the toast and schedules a reset of exitTapped 2000 ms later; only a
     * second press inside that window calls finish.
     */
    private fun handleBackPress() {
        if (!exitTapped) {
            exitTapped = true
            Toast.makeText(this, "再按一次后退键退出程序", Toast.LENGTH_SHORT).show()
            backPressHandler.sendEmptyMessageDelayed(0, 2000)
        } else {
            finish()
        }
    }


    /**
     * Created while the activity is constructed, so the no-argument Handler attaches to the main
     * thread's looper; any message it receives simply ends the exit window.
     */
    private val backPressHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            exitTapped = false
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * Handles event code 1 after the base class: it clears the activity stack, then refreshes the
     * health-password flag and the login info from the server.
     */
    @Subscribe
    override fun onEventComing(eventCenter: EventMessage<*>?) {
        super.onEventComing(eventCenter)
        if (eventCenter != null && eventCenter.code == 1) {
            clearActivityStack(this)
            checkHealthPassword()
            fetchLoginInfo()
        }

    }

    /**
     * 获取自动登录userid
     */
    private  fun fetchLoginInfo() {
        // On code 0, stores the hash code of the returned item under useridHashcode; initView
        // calls this only while that key is empty. Errors are ignored.
        RetrofitManager.getInstance().create(this, ApiService::class.java).authToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<LoginBean>() {
                    override fun onError(e: ApiException) {
                        if (isFinishing) {
                            return
                        }
                    }

                    override fun onSuccess(loginBean: LoginBean?) {
                        if (isFinishing) {
                            return
                        }
                        if (loginBean != null && loginBean!!.code == 0) {
                            val item=loginBean.item
                            KeyValueLogger.save("useridHashcode", item?.getHashCode())

                        }
                    }
                })
    }



    /**
     * Asks the server whether the user has a health password and, on code 0, saves the Boolean
     * item under isHealthPwd. Unlike the other calls, it guards on activityContext rather than
     * isFinishing.
     */
    private  fun checkHealthPassword() {
        val apiService = RetrofitManager.getInstance().create(activityContext, ApiService::class.java)
        val observable = apiService.verifyStatus("api/v2/user/auth/code/have")
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<BaseResult<Boolean>>() {
                    override fun onError(exception: ApiException) {
                        if (activityContext == null) {
                        }
                    }

                    override fun onSuccess(baseResult: BaseResult<Boolean>) {
                        if (activityContext == null) {
                            return
                        }
                        if (baseResult.code == 0) {
                            KeyValueLogger.save("isHealthPwd",baseResult.item)
                        }
                    }
                })
    }

    override fun onStart() {
        super.onStart()
        LogUtil.debug("life activity -->", "onStart")
    }
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
    override fun onPause() {
        super.onPause()

    }
    override fun onResume() {
        super.onResume()
        KeyValueLogger.save("selectedAdressCode", "")

    }

    /**
     * handleIntent runs first, before the fragments, the adapter and the navigation listener are
     * attached.
     */
    override fun initView(savedInstanceState: Bundle?) {
        handleIntent(intent)
        fragments.add(FragmentHomeV2.newInstance())
        fragments.add(FragmentUserCenter.newInstance())
        viewPagerAdapter = MainTabViewPager(supportFragmentManager, fragments)
        // A limit equal to the fragment count (2 here) keeps every tab's fragment alive instead of
        // recreating it on swipe.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.adapter = viewPagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Uses the page position directly as the menu index, so pages and menu items must stay
            // in the same order.
            override fun onPageSelected(position: Int) {
                navigation.menu.getItem(position).isChecked = true
            }
        })
        navigation.setOnNavigationItemSelectedListener(navigationListener)
        navigation.itemIconTintList = null
        checkUpdate()
        // For a user marked isrealogin, this sets the push alias to ownuserid (or userid when that
        // is empty), logs in with the saved h_token, and fetches login info only if no
        // useridHashcode is stored yet.
        val realLogin= KeyValueLogger.getValue("isrealogin", false) as Boolean
        if(realLogin!=null&&realLogin){
            var userId = KeyValueLogger.getValue("ownuserid", "") as String
            if (StringUtil.isEmpty(userId)) {
                userId = KeyValueLogger.getValue("userid", "") as String
            }
            JPushInterface.setAlias(applicationContext, 0, userId)
            val h_token = KeyValueLogger.getValue("h_token", "") as String
            loginWithToken(h_token)
            if (StringUtil.isEmpty(KeyValueLogger.getValue("useridHashcode","").toString())) {
                fetchLoginInfo()
            }
        }
        // The permission request and the location start are independent: location is started
        // whatever checkPermissions returns.
        checkPermissions()
        initLocation()
    }

    /**
     * Asks for a single high-accuracy fix that waits for the latest result, and routes it to
     * AmapLocationReceiver. The client is kept in locationClient.
     */
    private fun initLocation() {
        locationOption = AMapLocationClientOption()
        locationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        locationOption!!.interval = 2000L
        locationOption!!.isOnceLocation = true
        locationOption!!.isOnceLocationLatest = true
        locationClient = AMapLocationClient(this@MainActivity)
        locationClient!!.setLocationListener(AmapLocationReceiver)
        locationClient!!.setLocationOption(locationOption)
        locationClient!!.startLocation()
    }
    /**
     * 跳转到外链
     */
    private fun openWebBrowser() {
        // With FLAG_ACTIVITY_CLEAR_TOP, if a WebBrowserActivity is already in the task, the
        // activities above it are closed and this intent goes to that instance.
        val intent = Intent(this@MainActivity, WebBrowserActivity::class.java)
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("url", pageUrl)
        intent.putExtra("title", pageTitle)
        intent.putExtra("appCode", "jktj")
        intent.putExtra("isShowTopTitle", showTopTitle)
        startActivity(intent)
    }
    /**
     * A null intent is ignored. Any exception is swallowed and also skips the steps after it: a
     * non-numeric action makes toInt throw, so the tab index and the re-login flag are then not
     * handled.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        try {
            intentUri = intent.data
            if (intentUri != null) {
                val action = if (intentUri != null) intentUri!!.getQueryParameter("action") else null
                pageTitle = intentUri?.getQueryParameter("title").toString()
                showTopTitle = intentUri?.getQueryParameter("isShowTopTitle").toString()
                // The URL fragment is appended after '#'; for example, url=A with fragment F gives
                // pageUrl "A#F".
                pageUrl =intentUri?.getQueryParameter("url").toString()+"#"+(intentUri?.getFragment())
                if (action != null) {
                    if (action.toInt() == 1 ) {
                        openWebBrowser()
                    } else if (action.toInt() == 2 ) {
                        openWebBrowser()
                    }
                }
            }
            // -1 means no tab was requested; otherwise index is a position in the bottom menu.
            val index = intent.getIntExtra("index", -1)
            if (index != -1 && navigation != null) {
                navigation.selectedItemId = navigation.menu.getItem(index).itemId
            }
            // When isShowLogin is set, the login screen is opened on top and the toast explains
            // that the account was signed in on another device.
            val isLogin = intent.getBooleanExtra("isShowLogin",false)
            if(isLogin){
                val intent1 = Intent(this@MainActivity, FacePhoneLoginActivity::class.java)
                startActivity(intent1)
                ToastUtil.showToast("您的账号已在另一台设备登陆");
            }

        } catch (e: Exception) {
        }
    }

    /**
     * 使用h_token进行登录，登录失效时清除登录状态
     * @param h_token
     */
    private fun loginWithToken(h_token: String) {
        // A response code of -1 is treated as an expired login. In that case this clears the login
        // state, stored keys and caches, posts event code 2, removes the push alias and logs out
        // of the IM SDK. Other codes change nothing, and network errors only show a toast.
        val apiService = RetrofitManager.getInstance().create(this, ApiService::class.java)
        val observable = apiService.loginBySsoToken(h_token)
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<LoginBean>() {
                    override fun onError(e: ApiException) {
                        if (isFinishing) return
                        ToastUtil.showToast("获取token失败")
                    }

                    override fun onSuccess(bean: LoginBean?) {
                        if (isFinishing) return
                        if (bean != null && bean.code == -1) {
                            DialogUtil.clearLoginState(this@MainActivity)
                            KeyValueLogger.clear()
                            CacheUtils.clearCache(this@MainActivity)
                            EventBus.getDefault().post(EventMessage(2, null))
                            JPushInterface.deleteAlias(applicationContext, 0)
                            JPushInterface.setAlias(applicationContext, 0, null)
                            // The dialog is dismissed whether the logout succeeds or fails, but
                            // TUIKit is uninitialised only on success.
                            TIMManager.getInstance().logout(object : TIMCallBack {
                                override fun onError(i: Int, s: String) {
                                    if (isFinishing) return
                                    DialogUtil.dismiss()
                                }

                                override fun onSuccess() {
                                    if (isFinishing) return
                                    DialogUtil.dismiss()
                                    TUIKit.unInit()
                                }
                            })
                        }
                    }
                })
    }

    /**
     * getLogTag gives other classes, such as AmapLocationReceiver, BaseActivity's tag without
     * needing an activity instance.
     */
    companion object {
        fun getLogTag() :String{
            return BaseActivity.TAG
        }
    }
}
