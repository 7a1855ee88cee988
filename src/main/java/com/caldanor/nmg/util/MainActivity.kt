/*
 * Hosts the app's main screen: a four-page ViewPager kept in step with a bottom navigation menu,
 * plus the startup work that initView launches in order. That work is a version check, the privacy
 * protocol on first install, and, for a logged-in user, push alias, health token, SDK init, user
 * sync and user info, followed by a single location fix. Deep-link URIs and the "index" and
 * "isShowLogin" extras are read by handleIntent both at creation and in onNewIntent. A type-1
 * event from the event bus repeats the login-dependent setup. Each network call runs on the io
 * scheduler and delivers to a dedicated observer on the main thread.
 */
package com.caldanor.nmg.util

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import cn.jpush.android.api.JPushInterface
import cn.jalvovio.lib.MiaoApplication

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.caldanor.core.event.EventMessage
import com.caldanor.core.network.retrofit.RetrofitManager
import com.caldanor.core.permission.EasyPermissions
import com.caldanor.core.util.LogUtil
import com.caldanor.core.util.KeyValueLogger
import com.caldanor.core.util.StringUtil
import com.caldanor.core.util.ToastUtil
import com.caldanor.nmg.AmapLocationReceiver
import com.caldanor.nmg.MyApplication
import com.caldanor.nmg.R
import com.caldanor.nmg.adapter.MainTabViewPager
import com.caldanor.nmg.base.BaseActivity
import com.caldanor.nmg.ui.activity.FacePhoneLoginActivity
import com.caldanor.nmg.ui.activity.WebBrowserActivity
import com.caldanor.nmg.ui.fragment.FragmentFile
import com.caldanor.nmg.ui.fragment.FragmentHome
import com.caldanor.nmg.ui.fragment.FragmentInformation
import com.caldanor.nmg.ui.fragment.FragmentUserCenter
import com.caldanor.nmg.api.ApiService
import com.tencent.qcloud.uikit.TUIKit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.Subscribe

class MainActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    private var pagerAdapter: MainTabViewPager? = null

    //定位
    private var locationOption: AMapLocationClientOption? = null
    private var locationClient: AMapLocationClient? = null

    //intent
    private var intentData: Uri? = null
    /**
     * Order matters: onPageSelected uses the page position directly as the menu item index, so
     * this list must match the menu's item count and order.
     */
    private var fragments = ArrayList<Fragment>()
    /**
     * url, title and isShowTopTitle are filled by handleIntent and read by openWeb; a missing
     * query parameter becomes the text "null" through Kotlin's nullable toString.
     */
    private var url = ""
    private var title = ""
    private var isShowTopTitle = ""
    /**
     * Defaults to true until checkVersion loads the stored value.
     */
    private var isFirstInstall = true
    var isExit = false


    private val navListener = NavItemListener(this)



    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }


    /**
     * 获取用户的个人信息
     */
    private fun fetchUserInfo(userId: String) {
        RetrofitManager.getInstance().createService(this, ApiService::class.java).getUserInfo(userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UserInfoObserver(this, userId))
    }

    /**
     * 获取健康服务token
     */
    private fun fetchHealthToken(hToken: String) {
        RetrofitManager.getInstance().createService(this, ApiService::class.java).loginBySsoToken(hToken).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(HealthTokenObserver(this))

    }

    /**
     * 检测版本号
     */
    private fun checkVersion() {
        // checkVersion must run before onFirstInstall, because this line is what loads the flag
        // that onFirstInstall tests.
        isFirstInstall = KeyValueLogger.getValue("isFirstInstall", true) as Boolean
        val currentProtocol = KeyValueLogger.getValue("currentProtocol", "0.0.0").toString()
        val currentCode = AppInfoUtil.getVersionCode(this)
        val deviceId = DeviceUtil.getDeviceId(this)
        // The observer gets the stored protocol version, the installed version code and the device
        // id, to compare against the server's reply.
        RetrofitManager.getInstance().createService(this, ApiService::class.java).getVersion("api/v2/channel/version/current?name=iHealth", "Android")
            .subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread())
            .subscribe(VersionObserver(this, currentProtocol, currentCode, deviceId))

    }

    private val mHandler = MainHandler(this)

    private fun exitOnBack() {

        // The first press only arms the flag, shows a toast and posts message 0 to mHandler after
        // 2000 ms; a second press while the flag is still set finishes the activity.
        if (!isExit) {
            isExit = true
            Toast.makeText(this,"再按一次后退键退出程序", Toast.LENGTH_SHORT).show()
            mHandler.sendEmptyMessageDelayed(0, 2000)
        } else {
            finish()
        }
    }

    /**
     * 获取隐私协议
     */
    private fun requestPrivacy() {
        // The stored flag is cleared before the request is sent, so the request is made on one
        // launch at most, whatever its result; the in-memory isFirstInstall stays true for the
        // rest of this session.
        KeyValueLogger.putValue("isFirstInstall", false)
        val api = RetrofitManager.getInstance().createService(this, ApiService::class.java)
        api.getPrivacyProtocol().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(PrivacyObserver(this))


    }




    override fun onBackPressed() {
        exitOnBack()
    }

    @Subscribe
    override fun onEventComing(event: EventMessage<*>?) {
        super.onEventComing(event)

        // Only type 1 triggers login-dependent setup; null or any other type is left to the base
        // class.
        if (event != null && event.getType() == 1) {
            handleEvent(this)
            initMiao()
            syncUser()
        }
    }

    /**
     *  同步用户数据
     */
    private fun syncUser() {
        RetrofitManager.getInstance().createService(this, ApiService::class.java).authToken().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(SyncUserObserver(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        LogUtil.log("life activity -->","onStart")
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Clearing before inflating keeps the four menu items from being added twice.
        navigation.menu.clear()
        navigation.inflateMenu(R.menu.navigation_four_tabs)
        // Runs before the fragments and adapter exist, so any tab selection from the "index" extra
        // happens on an empty pager.
        handleIntent(intent)
        fragments.add(FragmentHome())
        fragments.add(FragmentInformation())
        fragments.add(FragmentFile())
        fragments.add(FragmentUserCenter.newInstance())
        pagerAdapter = MainTabViewPager(supportFragmentManager, fragments)
        // A limit equal to the page count (4) keeps every page's fragment alive.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                navigation.menu.getItem(position).isChecked = true
            }

        })

        navigation.setOnNavigationItemSelectedListener(navListener)
        // A null tint list lets the menu icons show their own drawable colors.
        navigation.itemIconTintList = null
        checkVersion()
        onFirstInstall()
        // All user-specific setup below runs only when the stored login flag is true.
        val isRealLogin = KeyValueLogger.getUserValue("isrealogin", false) as Boolean
        if (isRealLogin) {
            // Falls back from "ownuserid" to "userid" when the former is empty; the resulting id
            // is used for both the push alias and the user-info request.
            var userId = KeyValueLogger.getUserValue("ownuserid", "") as String
            if (StringUtil.isEmpty(userId)) {
                userId = KeyValueLogger.getUserValue("userid", "") as String
            }
            JPushInterface.setAlias(applicationContext, 0, userId)
            val hToken = KeyValueLogger.getUserValue("h_token", "") as String
            fetchHealthToken(hToken)
            initMiao()
            // syncUser is skipped once a useridHashcode has been stored.
            if (StringUtil.isEmpty(KeyValueLogger.getUserValue("useridHashcode", "").toString())) {
                //未保存useridHashcode时同步用户数据
                syncUser()
            }
            fetchUserInfo(userId)
        }
        initLocation()

    }

    private fun handleIntent(intent: Intent?) {
        if (null == intent) return
        try {
            intentData = intent.data
            if(null != intentData){
                val action = intentData?.getQueryParameter("action")
                title = intentData?.getQueryParameter("title").toString()
                isShowTopTitle = intentData?.getQueryParameter("isShowTopTitle").toString()
                url = intentData?.getQueryParameter("url").toString() + "#" + intentData?.fragment

                if (action != null) {
                    // A non-numeric action makes parseInt throw; the outer catch then also skips
                    // the "index" and "isShowLogin" handling below.
                    if (Integer.parseInt(action) == 1) {
                        openWeb()
                    }else if(Integer.parseInt(action) == 2){
                        openWeb()
                    }
                }
            }
            val index = intent.getIntExtra("index", -1)
            if (index != -1 && navigation != null) {
                // The index is a menu position (0..3); an out-of-range value throws from getItem
                // and ends up in the outer catch.
                navigation.selectedItemId = navigation.menu.getItem(index).itemId
            }
            val isLogin  = intent.getBooleanExtra("isShowLogin", false)
            if (isLogin) {
                startActivity(Intent(this, FacePhoneLoginActivity::class.java))
                ToastUtil.show("您的账号已在另一台设备登陆")
            }
        } catch (e: Exception) {
        }
    }

    private fun openWeb() {
        val intent = Intent(this, WebBrowserActivity::class.java)
        // CLEAR_TOP makes an existing WebBrowserActivity in the task come to the top, with the
        // activities above it removed, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("url", url)
        intent.putExtra("title", title)
        intent.putExtra("appCode", "jktj")
        intent.putExtra("isShowTopTitle", isShowTopTitle)
        startActivity(intent)
    }



    /**
     * 开始单次定位
     */
    private fun initLocation() {
        locationOption = AMapLocationClientOption()
        locationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        // With isOnceLocation set, the client stops after delivering one fix to the listener.
        locationOption?.interval = 2000
        locationOption?.isOnceLocation = true
        locationOption?.isOnceLocationLatest = true
        locationClient = AMapLocationClient(this)
        // Fix results go to AmapLocationReceiver, not to this activity.
        locationClient?.setLocationListener(AmapLocationReceiver)
        locationClient?.setLocationOption(locationOption)
        locationClient?.startLocation()
    }



    /**
     * 初始化miao
     */
    private fun initMiao() {
        MiaoApplication.init(
            applicationContext as Application,
            "YOUR_MIAO_APP_ID",
            "YOUR_MIAO_APP_SECRET",
            MiaoInitCallback(this)
        )
    }


    /**
     * im登录
     */
    private fun loginIm(username: String, userToken: String) {
        TUIKit.login(username, userToken, ImLoginCallback())
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // 257 is the storage-permission request used for downloading an app update.
        if (requestCode == 257) {
            ToastUtil.show("请手动开启存储卡权限，否则将不能更新应用")
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The download starts only if the application object already holds version data,
        // presumably stored by the version check, and fetches its packagePath.
        if (requestCode == 257 && MyApplication.getInstance().version != null) {
            val version = MyApplication.getInstance().version
            DownloadTask(this)
                .execute(
                    version.packagePath
                )
        }
    }

    /**
     * 首次安装时获取隐私协议
     */
    private fun onFirstInstall() {
        // Relies on checkVersion having loaded the flag first; initView calls the two in that
        // order.
        if (isFirstInstall) {
            requestPrivacy()
        }
    }

    /**
     * 注册用户身份
     */
    fun registerIdentity() {
        MiaoApplication.getMiaoHealthManager()
            .registerUserIdentity("YOUR_MIAO_USER_IDENTITY",IdentityRegisterCallback())
    }

    /**
     * Returns the in-memory value, which stays true for the whole first session even after
     * requestPrivacy has stored false.
     */
    fun isFirstInstallFlag(): Boolean {
        return isFirstInstall
    }

}
