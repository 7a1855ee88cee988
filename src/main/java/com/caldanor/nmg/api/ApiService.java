/*
 * Declares the Retrofit HTTP endpoints the app calls, each method mapping to one request whose
 * response body is parsed into the declared bean and delivered through an RxJava Observable once
 * it is subscribed. Methods with a fixed relative path resolve against the base URL the Retrofit
 * instance is built with, and paths starting with "/" resolve against that host's root. A few
 * annotations hold a full absolute address, which replaces the base URL outright, while methods
 * taking an @Url parameter send to whatever address the caller passes. Request bodies arrive as
 * prebuilt RequestBody or multipart parts, so callers own the serialization, and any query or
 * header argument that is null is left out of the request. The methods share no state and none
 * depends on another being called first.
 */
package com.caldanor.nmg.api;

import com.caldanor.nmg.base.PostResultBean;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.caldanor.nmg.bean.AuthBean;
import com.caldanor.nmg.bean.AuthenticationBean;
import com.caldanor.nmg.bean.BaseBean;
import com.caldanor.nmg.bean.BaseOldResult;
import com.caldanor.nmg.bean.BaseResult;
import com.caldanor.nmg.bean.ChangePhoneBean;
import com.caldanor.nmg.bean.CustomResultBean;
import com.caldanor.nmg.bean.FamilyMemberBean;
import com.caldanor.nmg.bean.FamilyMemberListBean;
import com.caldanor.nmg.bean.FeedBackDetailBean;
import com.caldanor.nmg.bean.FeedBackImageBean;
import com.caldanor.nmg.bean.FeedBackListBean;
import com.caldanor.nmg.bean.FileDataBean;
import com.caldanor.nmg.bean.HealthFileModelsBean;
import com.caldanor.nmg.bean.HealthMallHomeBean;
import com.caldanor.nmg.bean.HealthyInfoListBean;
import com.caldanor.nmg.bean.HotCitiesBean;
import com.caldanor.nmg.bean.HotSearchBean;
import com.caldanor.nmg.bean.InquryDiagnosis;
import com.caldanor.nmg.bean.LoginBean;
import com.caldanor.nmg.bean.LoginCAData;
import com.caldanor.nmg.bean.MallMsgBean;
import com.caldanor.nmg.bean.MutualProvinceData;
import com.caldanor.nmg.bean.NationBean;
import com.caldanor.nmg.bean.NationCodePersonList;
import com.caldanor.nmg.bean.NationCodeQr;
import com.caldanor.nmg.bean.NationListBean;
import com.caldanor.nmg.bean.PlagueCityBean;
import com.caldanor.nmg.bean.PlagueInformationBean;
import com.caldanor.nmg.bean.QRCodeBean;
import com.caldanor.nmg.bean.RegisterCardBean;
import com.caldanor.nmg.bean.ResetHealthPwdBean;
import com.caldanor.nmg.bean.ResponseBean;
import com.caldanor.nmg.bean.ScanCodeBean;
import com.caldanor.nmg.bean.SearchDoctorBean;
import com.caldanor.nmg.bean.SearchHospitalBean;
import com.caldanor.nmg.bean.ThrdCodeBean;
import com.caldanor.nmg.bean.UnbindFamilyMemberBean;
import com.caldanor.nmg.bean.UploadPicBean;
import com.caldanor.nmg.bean.UserAuthInfoBean;
import com.caldanor.nmg.bean.UserInfoBean;
import com.caldanor.nmg.bean.UserSigBean;
import com.caldanor.nmg.bean.VersionBean;
import com.caldanor.nmg.bean.VisitorInformationBean;
import com.caldanor.nmg.bean.VisitorInformationResultBean;
import com.caldanor.nmg.bean.WechatBindInfoBean;
import com.caldanor.nmg.bean.YJtCodeBean;
import com.caldanor.nmg.cloud.bean.BaseCloudBean;
import com.caldanor.nmg.cloud.bean.CloudHospitalBean;
import com.caldanor.nmg.cloud.bean.CloudOrderInfo;
import com.caldanor.nmg.cloud.bean.CloudVideListBean;
import com.caldanor.nmg.cloud.bean.CloudVideoReadyBean;
import com.caldanor.nmg.cloud.bean.CloudVideoSign;
import com.caldanor.nmg.cloud.bean.DepartmentBean;
import com.caldanor.nmg.cloud.bean.DoctorBean;
import com.caldanor.nmg.cloud.bean.DoctorDutyBean;
import com.caldanor.nmg.cloud.bean.IllnessInfoBean;
import com.caldanor.nmg.cloud.bean.LatestVideoBean;
import com.caldanor.nmg.cloud.bean.RecipeBean;
import com.caldanor.nmg.cloud.bean.RegistrationRecordBean;
import com.caldanor.nmg.cloud.bean.SystemTimeBean;
import com.caldanor.nmg.cloud.bean.TabBean;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Body;
import retrofit2.http.Url;

/**
 * 接口
 */
public interface ApiService {

    /**
     * 验证MOT
     *
     * @param mot login带过来的mot参数
     */
    @GET
    Observable<BaseResult<Boolean>> verifyMot(@Url String verifyHost,
                                              @Query("mot") String mot);

    /**
     * 验证MOT,ca认证用
     */
    @POST()
    Observable<LoginCAData> loginCa(@Url String url,
                                    @Body RequestBody body);

    /**
     * 验证取信数据,ca认证用
     */
    @POST()
    Observable<LoginCAData> postLoginCa(@Url String url,
                                        @Body RequestBody body);

    /**
     * 获取认证结果
     *
     * @param url  url路径
     * @param body body请求参数
     */
    @POST()
    Observable<AuthenticationBean> authenticate(@Url String url, @Body RequestBody body);

    /**
     * 登录
     *
     * @param loginUrl 登录接口
     */
    @GET()
    Observable<LoginBean> login(@Url String loginUrl);

    /**
     * 通过指定地址获取登录信息
     */
    @GET
    Observable<LoginBean> getLoginInfo(@Url String url);

    /**
     * 登录
     *
     * @param url  登录接口
     * @param body 请求参数，json字符串
     */
    @POST
    Observable<LoginBean> postLogin(@Url String url, @Body RequestBody body);

    /**
     * 上传文件
     *
     * @param uploadUrl 接口路径
     * @param file      文件
     */
    @Multipart
    @POST()
    Observable<LoginBean> uploadLogin(@Url String uploadUrl, @Part MultipartBody.Part file);

    /**
     * 上传认证文件
     *
     * @param url    接口路径
     * @param userId 用户ID
     * @param file   文件
     */
    @Multipart
    @POST
    Observable<BaseOldResult<AuthBean>> uploadAuthFile(@Url String url,
                                                       @Query("userId") String userId,
                                                       @Part MultipartBody.Part file);

    /**
     * 绑定手机
     *
     * @param changePhoneUrl 绑定手机url
     * @param body           请求参数
     */
    @POST()
    Observable<ChangePhoneBean> changePhone(@Url String changePhoneUrl, @Body RequestBody body);


    /**
     * 登出
     *
     * @param logOut 登出接口
     */
    @GET
    Observable<BaseBean> logOut(@Url String logOut);

    /**
     * 获取注册的元素信息
     *
     * @param url   路径
     * @param model 模块
     * @param city  城市
     * @param type  类型
     */
    @GET
    Observable<BaseResult<List<AppEntranceBean>>> getAppEntrances(@Url String url,
                                                                  @Query("code") String model,
                                                                  @Query("title") String city,
                                                                  @Query("type") String type);

    /**
     * 提交反馈
     *
     * @param file 文件
     */
    @Multipart
    @POST("user_service/api/v1/feedback/add")
    Observable<ResponseBean> addFeedback(
            @Query("content") String content,
            @Query("edition") String edition,
            @Query("feedBackType") String[] feedbackTypes,
            @Query("number") String mobile,
            @Query("userId") String userId,
            @Part List<MultipartBody.Part> file);

    @POST("user_service/api/v1/feedback/list")
    Observable<FeedBackListBean> getFeedbackList(@Query("page") int page,
                                                 @Query("size") int size,
                                                 @Query("userId") String userId);

    /**
     * The feedback id travels as a query parameter on a POST with an empty body, not as JSON. A
     * null feedbackId removes the parameter completely, so the server sees a request with no id at
     * all.
     */
    @POST("user_service/api/v1/feedback/detail")
    Observable<FeedBackDetailBean> getFeedbackDetail(@Query("feedBackId") String feedbackId);


    /**
     * 获取二维码内容
     */
    @POST()
    Observable<BaseResult<QRCodeBean>> getQRCode(@Url String url, @Header("relationId") String rid);

    /**
     * 获取诊断信息
     */
    @GET("inquiry_service/patient/api/v1/getDiagnosis")
    Observable<InquryDiagnosis> getInquiryDiagnosis(@Query("inquiryOrderId") int inquiryOrderId);

    /**
     * 上传挂号附件后获取fileId
     */
    @Multipart
    @POST("api/v2/consult-biz/register/v1/savePic")
    Observable<BaseCloudBean<FeedBackImageBean>> uploadRegisterPic(@Part MultipartBody.Part file);

    /**
     * 删除挂号附件
     */
    @POST("api/v2/consult-biz/register/v1/deletePic")
    Observable<BaseCloudBean> deleteRegisterPic(@Query("registerId") String registerId,
                                                @Query("fileId") String fileId);


    /**
     * 上传头像
     *
     * @param url  上传接口路径
     * @param file 文件流
     */
    @Headers("Domain-Name:FILE")
    @Multipart
    @POST()
    Observable<UploadPicBean> uploadPic(@Url String url, @Part MultipartBody.Part file);

    /**
     * The caller supplies both the full address and a ready-made body, and Retrofit passes the
     * RequestBody through without conversion. Only the Boolean inside BaseResult tells the caller
     * how the save went. This method shares its result type with queryFlag and updateFlag, so one
     * handler can read all three.
     */
    @POST()
    Observable<BaseResult<Boolean>> saveFlag(@Url String url,
                                             @Body RequestBody body);

    /**
     * 检测认证状态
     */
    @GET
    Observable<BaseResult<Boolean>> verifyStatus(@Url String url);

    /**
     * The method declares no body, so Retrofit attaches an empty request body to satisfy the POST,
     * and everything the server needs has to be carried in the URL the caller builds, including
     * any query string.
     */
    @POST()
    Observable<BaseResult<Boolean>> queryFlag(@Url String url);

    /**
     * The signature matches saveFlag exactly, so only the URL the caller passes decides which
     * server action runs. The body is sent byte for byte as the caller built it.
     */
    @POST()
    Observable<BaseResult<Boolean>> updateFlag(@Url String url,
                                               @Body RequestBody body);

    /**
     * post请求返回一个boolean值BaseResult
     *
     * @param url  url
     * @param body body
     */
    @POST()
    Observable<BaseResult<Boolean>> submitBoolean(@Url String url,
                                                  @Body RequestBody body);

    /**
     * post请求返回一个BaseResult
     */
    @POST
    Observable<BaseResult> postForResult(@Url String url, @Body RequestBody body);

    /**
     * get请求返回一个BaseResult
     */
    @GET
    Observable<BaseResult> getResult(@Url String url);

    /**
     * 按手机号和类型请求
     */
    @GET
    Observable<BaseResult> getByMobile(@Url String url,
                                       @Query("mob") String mobile,
                                       @Query("typ") String type);

    /**
     * 重置健康密码
     */
    @POST
    Observable<BaseResult<ResetHealthPwdBean>> resetHealthPwd(@Url String url, @Body RequestBody body);


    /**
     * [第三方账号接口]获取第三方账户列表
     */
    @GET("api/v2/user/wx/info")
    Observable<BaseResult<WechatBindInfoBean>> getWechatBindInfo();

    /**
     * [第三方账号接口]获取绑定地址
     */
    @GET("api/v2/user/wx/client/bind")
    Observable<BaseResult> bindWechat(@Query("cd") String cd);
    /**
     * [第三方账号接口]解绑第三方账户
     */
    @GET("api/v2/user/wx/unbind")
    Observable<BaseResult> unbindWechat();

    /**
     * [第三方账号接口]验证第三方账户是否已注册
     */
    @GET("api/v2/user/wx/client/login")
    Observable<BaseResult<String>> loginWechat(@Query("cd") String cd);
    /**
     * [第三方账号接口]第三方账户注册
     */
    @GET("api/v2/user/wx/register")
    Observable<BaseResult<String>> registerWechat(@Query("mobile") String mobile,
                                                  @Query("mCode") String mCode,
                                                  @Query("code") String code);

    /**
     * A plain GET to a caller-built URL. The response is parsed directly into NationBean rather
     * than into a BaseResult wrapper, so the caller reads status fields from that bean itself.
     */
    @GET
    Observable<NationBean> getNationInfo(@Url String url);

    /**
     * Same shape as getNationInfo, with the response parsed into NationListBean. The caller
     * chooses the endpoint through the URL, so the two methods differ only in how the response is
     * parsed.
     */
    @GET
    Observable<NationListBean> getNationList(@Url String url);
    /**
     * The method has no parameters and no body, so the request carries only the fixed path and an
     * empty POST body. Whatever identifies the user has to come from headers added outside this
     * declaration. The reply is parsed as the same LoginBean the login methods return.
     */
    @POST("api/v2/user/token/auth")
    Observable<LoginBean> authToken();

    /**
     * A bodyless POST on a relative path. The response is wrapped in BaseResult, unlike the older
     * LoginBean-style endpoints, so callers check the wrapper before reading UserAuthInfoBean.
     */
    @POST("api/v2/user/real/info")
    Observable<BaseResult<UserAuthInfoBean>> getUserAuthInfo();

    /**
     * A GET with no arguments. The server's answer comes back as BaseResult<Boolean>, and no user
     * identity is passed explicitly here.
     */
    @GET("api/v2/user/real/user/off")
    Observable<BaseResult<Boolean>> offRealUser();

    /**
     * im云图服务，获取用户签名
     *
     * @param identifer 用户identifer标识
     */
    @GET("im_service/api/v1/sign/generate")
    @Headers("Domain-Name:https://news.service-hub.example/")
    Observable<UserSigBean> generateImSign(@Query("identifer") String identifer);
    /**
     * 健康资讯列表
     */
    @Headers("Domain-Name:https://news.service-hub.example/")
    @GET("http://news.service-hub.example/api/v2/article/list")
    Observable<BaseResult<HealthyInfoListBean>> getHealthyArticles(@Query("sword") String sword,
                                                                   @Query("type") String type,
                                                                   @Query("page") int page,
                                                                   @Query("size") int size,
                                                                   @Query("cityCode") String cityCode);

    /**
     * 资讯点击
     */
    @GET("api/v2/article/click")
    Observable<BaseResult<String>> clickArticle(@Query("id") String issueId);


    /**
     * 缴费平台请求跳转入口
     */
    @GET
    @Headers("Domain-Name:BN")
    Observable<BaseResult<String>> queryService(@Url String url,
                                                @Query("service") String service,
                                                @Header("st") String st,
                                                @Header("cat") String token);

    /**
     * 注销用户
     */
    @GET("api/v2/user/user/cancel")
    Observable<BaseResult<Boolean>> cancelUser(@Query("code") String code,
                                               @Query("codeToken") String codeToken);



    /**
     * 健康云平台 ${env}/${ver}/consultInfo/v1/orgList 获取医院列表
     *
     * @param body org_type：1-互联网、2-二级、3-三级
     */
    @POST("api/v2/consult-base/consultInfo/v1/orgList")
    Observable<BaseCloudBean<ArrayList<CloudHospitalBean>>> getHospitalList(@Body RequestBody body);

    /**
     * 健康云平台 ${env}/${ver}/schedule/v1/dept/clinicDate 查询专家特需号源排班 返回日期、星期 tab
     *
     * @param body orgId组织机构ID type专家类型
     */
    @POST("api/v2/consult-biz/schedule/v1/dept/clinicDate")
    Observable<BaseCloudBean<List<TabBean>>> getDeptClinicDates(@Body RequestBody body);

    /**
     * The same request and response types as getDeptClinicDates and getOrgClinicDates. Only the
     * path segment differs, so the body the caller builds decides which employee's dates are
     * returned. Each TabBean in the list stands for one date tab.
     */
    @POST("api/v2/consult-biz/schedule/v1/employee/clinicDate")
    Observable<BaseCloudBean<List<TabBean>>> getEmployeeClinicDates(@Body RequestBody body);

    /**
     * 健康云平台 ${env}/${ver}/schedule/v1/orgId/clinicDate
     * 查询某家医院专家特需排班的日期 返回日期、星期 tab科室
     */
    @POST("api/v2/consult-biz/schedule/v1/orgId/clinicDate")
    Observable<BaseCloudBean<List<TabBean>>> getOrgClinicDates(@Body RequestBody body);

    /**
     * 查询某家医院专家特需排班
     */
    @POST("api/v2/consult-biz/schedule/v1/dateListByOrgAndDate")
    Observable<BaseCloudBean<List<DoctorBean>>> getDoctorsByOrgAndDate(@Body RequestBody body);


    /**
     * 健康云平台 ${env}/${ver}/schedule/v1/dateListByDeptAndDate
     * 查询某一科室专家特需排班
     *
     * @param body time：日期
     */
    @POST("api/v2/consult-biz/schedule/v1/dateListByDeptAndDate")
    Observable<BaseCloudBean<List<DoctorBean>>> getDoctorsByDeptAndDate(@Body RequestBody body);

    /**
     * 健康云平台 ${env}/${ver}/consultInfo/v1/employeeDetail
     * 查询医生的专家挂号详情信息
     *
     * @param consultEmployeeId 医生员工consultEmployeeId
     */
    @GET("api/v2/consult-base/consultInfo/v1/employeeDetail")
    Observable<BaseCloudBean<DoctorBean>> getDoctorDetail(@Query("consultEmployeeId") String consultEmployeeId, @Query("schedueDateId") String schedueDateId);


    /**
     * 健康云平台 ${env}/${ver}/consultInfo/v1/deptList
     * 诊室科室列表查询
     */
    @POST("api/v2/consult-base/consultInfo/v1/deptList")
    Observable<BaseCloudBean<List<DepartmentBean>>> getDepartmentList(@Body RequestBody body);

    /**
     * 健康云平台 ${env}/${ver}/register/v1/saveRegister
     * 新建/修改一个专家挂号记录
     */
    @POST("api/v2/consult-biz/register/v1/saveRegister")
    Observable<BaseCloudBean<CloudOrderInfo>> saveRegister(@Body RequestBody body);

    /**
     * 健康云平台 ${env}/${ver}/register/v1/registerEntity
     */
    @POST("api/v2/consult-biz/register/v1/registerEntity")
    Observable<BaseCloudBean<RegistrationRecordBean>> createRegistration(@Body RequestBody body);

    /**
     * 健康云平台 ${env}/${ver}/register/v1/cancel
     * 退号
     */
    @POST("api/v2/consult-biz/register/v1/cancel")
    Observable<BaseCloudBean<RegistrationRecordBean>> cancelRegistration(@Body RequestBody body);


    /**
     * The caller supplies both the full search address and the JSON body. The response is parsed
     * straight into SearchHospitalBean with no BaseResult or BaseCloudBean wrapper, so any status
     * check has to use that bean's own fields.
     */
    @POST
    Observable<SearchHospitalBean> searchHospital(@Url String url, @Body RequestBody body);

    /**
     * Mirrors searchHospital with a different response bean. Callers switch between hospital and
     * doctor search by choosing the method and the URL, and the body passes through unchanged.
     */
    @POST
    Observable<SearchDoctorBean> searchDoctor(@Url String url, @Body RequestBody body);

    //***********************************云诊室**********************************************
    /**
     * 获取系统时间
     */
    @POST("api/v2/consult-biz/register/v1/systemTime")
    Observable<BaseCloudBean<SystemTimeBean>> getSystemTime();

    /**
     * 获取某个用户挂号列表
     * {"id":"", "registerUser":"", "employeeId":"", "registerDate":"", "status":"NOT_PAYMENT", "page":1, "rows":10}
     *
     * @param body 参数
     */
    @POST("api/v2/consult-biz/register/v1/dateListUser")
    Observable<BaseCloudBean<ArrayList<RegistrationRecordBean>>> getUserRegistrationDates(@Body RequestBody body);

    /**
     * 保存医生
     *
     * @param body 参数
     */
    @POST("api/v2/consult-biz/pEmploy/v1/saveDoctor")
    Observable<BaseCloudBean> saveDoctor(@Body RequestBody body);

    /**
     * 删除医生
     *
     * @param body 参数
     */
    @POST("api/v2/consult-biz/pEmploy/v1/deleteDoctor")
    Observable<BaseCloudBean> deleteDoctor(@Body RequestBody body);

    /**
     * 查询医生当日接诊人数，排班
     *
     * @param body consultEmployeeId specialistClinic
     */
    @POST("api/v2/consult-biz/schedule/v1/doctorClinic")
    Observable<BaseCloudBean<DoctorDutyBean>> getDoctorDuty(@Body RequestBody body);

    /**
     * @param body time：日期
     */
    @POST("api/v2/consult-biz/register/v1/videoList")
    Observable<BaseCloudBean<List<CloudVideListBean>>> getVideoList(@Body RequestBody body);

    /**
     * The body is sent as given, and the String inside BaseCloudBean is the server's payment
     * response, handed back untouched for the caller to use.
     */
    @POST("api/v2/consult-biz/pay/v1/H5Pay")
    Observable<BaseCloudBean<String>> createH5Pay(@Body RequestBody body);

    /**
     * The raw BaseCloudBean has no type argument, so the response is parsed without a typed data
     * payload. Callers can read only the wrapper's own fields, not a saved illness object.
     */
    @POST("api/v2/consult-biz/register/v1/saveIllness")
    Observable<BaseCloudBean> saveIllness(@Body RequestBody body);

    /**
     * 查询该订单医嘱信息
     *
     * @param body 参数{"registerId":""}
     */
    @POST("api/v2/consult-biz/register/v1/preList")
    Observable<BaseCloudBean<List<RecipeBean>>> getPrescriptionList(@Body RequestBody body);

    /**
     * 获取图片url
     */
    @POST("api/v2/consult-biz/illness/v1/getPic")
    Observable<BaseCloudBean<List<String>>> getIllnessPic(@Body RequestBody body);

    /**
     * 查询最近一次挂号记录
     *
     * @param body 参数{"patientUser":""}身份证号
     */
    @POST("api/v2/consult-biz/register/v1/LatestVideo")
    Observable<BaseCloudBean<LatestVideoBean>> getLatestVideo(@Body RequestBody body);

    /**
     * 查询病历信息
     *
     * @param body 参数{"patientUser":""}身份证号
     */
    @POST("api/v2/consult-biz/illness/v1/dateListIll")
    Observable<BaseCloudBean<IllnessInfoBean>> getIllnessList(@Body RequestBody body);

    /**
     * relationId goes in the URL query string of a POST whose body is empty. If relationId is
     * null, the parameter is dropped and the request carries no relation id. The token comes back
     * as the String inside BaseCloudBean.
     */
    @POST("api/v2/consult-biz/client/v1/getToken")
    Observable<BaseCloudBean<String>> getClientToken(@Query("relationId") String relationId);

    /**
     * registerId is sent as a query parameter on an otherwise empty POST. As elsewhere in this
     * interface, a null registerId omits the parameter instead of sending an empty value.
     */
    @POST("api/v2/consult-base/sign/genSign")
    Observable<BaseCloudBean<CloudVideoSign>> getVideoSign(@Query("registerId") String registerId);

    /**
     * There are no parameters and no body, so the request is just the fixed path with an empty
     * POST body. The answer is the Boolean inside BaseCloudBean.
     */
    @POST("api/v2/consult-biz/pay/v1/allStatus")
    Observable<BaseCloudBean<Boolean>> getPayStatus();

    /**
     * @param registerId 挂号ID
     * @param doctorId   医生ID
     * @param status     ENTER-进入、LEAVE-离开
     * @return BaseCloudBean
     */
    @POST("api/v2/consult-heartbeat/user/v1/refresh")
    Observable<BaseCloudBean<CloudVideoReadyBean>> refreshVideoStatus(@Query("registerId") String registerId, @Query("doctorId") String doctorId, @Query("status") String status);

    /**
     * 注销短信token
     */
    @POST("api/v2/user/sms/token/cancel")
    Observable<BaseResult<String>> cancelSmsToken();

    /**
     * The token is inserted into the URL path, and Retrofit percent-encodes it because the
     * annotation does not mark it as encoded. A token containing "/" therefore becomes one
     * segment, with the slash sent as %2F. Retrofit rejects a null path value with an
     * IllegalArgumentException before any request is made.
     */
    @GET("sso_authenticate/api/v1/auth/token/{token}")
    Observable<LoginBean> loginBySsoToken(@Path("token") String token);

    /**
     * 更新用户信息
     */
    @POST("user_service/api/v2/user/update")
    Observable<UserInfoBean> updateUserInfo(@Body RequestBody body);

    /**
     * 获取用户个人信息
     */
    @GET("user_service/api/v2/user/info")
    Observable<UserInfoBean> getUserInfo(@Query("userId") String userId);

    /**
     * 获取当前隐私协议版本
     */
    @GET("api/v2/channel/protocol/privacy")
    Observable<BaseResult<String>> getPrivacyProtocol();
    /**
     * 获取第三方信息
     */
    @GET("api/v2/user/token/third/info")
    Observable<ScanCodeBean> getThirdInfo(@Query("thc") String scanCode);

    /**
     * 确认第三方登录
     */
    @GET("api/v2/user/token/third/confirm")
    Observable<ScanCodeBean> confirmThirdToken(@Query("thc") String scanCode);

    /**
     * The caller passes the full address, and appId and exchangeToken are added to its query
     * string. The Java parameter token goes out under the name exchangeToken. Either query
     * parameter is dropped when its argument is null.
     */
    @GET
    Observable<ThrdCodeBean> getThirdCode(@Url String url, @Query("appId") String appId,
                                          @Query("exchangeToken") String token);

    /**
     * The relative path resolves against the base URL. The Java parameter city is sent as
     * cityCode, and phone is sent as it stands. Both are query parameters, so a null for either
     * removes it from the request.
     */
    @GET("oss_service/api/v1/record/entirety")
    Observable<FileDataBean> getRecordEntirety(@Query("cityCode") String city,
                                               @Query("phone") String phone);

    /**
     * 获取健康档案各个模块信息
     */
    @GET
    Observable<BaseResult<HealthFileModelsBean>> getHealthFileModels(@Url String url);

    /**
     * 获取用户通行凭证
     */
    @GET("api/v2/user/healthmall/token")
    Observable<BaseResult<String>> getHealthMallToken();

    /**
     * 解绑家庭成员
     */
    @GET
    Observable<UnbindFamilyMemberBean> unbindFamilyMember(@Url String url, @Query("rid") String rid);

    /**
     * 获取家庭成员列表
     */
    @GET
    Observable<FamilyMemberListBean> getFamilyMemberList(@Url String url);

    /**
     * 获取家庭成员
     */
    @GET
    Observable<BaseResult<List<FamilyMemberBean>>> getFamilyMembers(@Url String url);

    /**
     * A GET to a caller-chosen URL whose only payload is the Integer inside BaseResult. Because
     * the type is the boxed Integer, callers unboxing it must allow for a missing value.
     */
    @GET
    Observable<BaseResult<Integer>> getCount(@Url String url);

    /**
     * 获取版本信息
     */
    @GET
    Observable<VersionBean> getVersion(@Url String url, @Header("User-Agent") String ua);

    //****************************************云互联***********************************
    @GET("https://www.region-portal.example/api/v2/channel/cities?businessType=CHANNEL")
    Observable<BaseResult<HotCitiesBean>> getHotCities();

    /**
     * The token is sent as the imall-token request header rather than as a query parameter.
     * Retrofit skips a header whose value is null, so a missing token produces a request without
     * that header.
     */
    @GET("imall/api/v1/mail/count")
    Observable<MallMsgBean> getMailCount(@Header("imall-token") String token);

    /**
     * The Java parameter lon is sent under the query name lng, while lat keeps its name. Both are
     * Strings, so the caller formats the coordinates, and a null for either drops that parameter.
     */
    @GET("imall/search/homepage")
    Observable<BaseResult<HealthMallHomeBean>> getHealthMallHome(@Query("lat") String lat, @Query("lng") String lon);

    /**
     * 互认省份列表接口
     */
    @GET("/api/v2/visitor/mutual/list")
    Observable<MutualProvinceData> getMutualProvinces();

    /**
     * 保存疫苗\核酸信息接口
     */
    @POST("api/v2/rat/inform/save")
    Observable<BaseResult<VisitorInformationResultBean>> savePlagueInformation(@Header("relationId") String relationId,
                                                                               @Body RequestBody body,
                                                                               @Header("cityCode") String cityCode);

    /**
     * 获取疫苗/核酸通行证
     */
    @GET("api/v2/rat/inform/get")
    Observable<BaseResult<PlagueInformationBean>> getPlagueInformation(@Header("relationId") String relationId,
                                                                       @Header("cityCode") String cityCode);

    /**
     * 获取行程信息
     */
    @GET("api/v2/visitor/pass/inform/get")
    Observable<BaseResult<VisitorInformationBean>> getVisitorInformation(@Header("relationId") String relationId,
                                                                         @Header("cityCode") String cityCode);

    /**
     * 保存行程
     */
    @POST("api/v2/visitor/pass/inform/save")
    Observable<BaseResult<VisitorInformationResultBean>> saveVisitorInformation(@Header("relationId") String relationId,
                                                                                @Body RequestBody body,
                                                                                @Header("cityCode") String cityCode);


    /**
     * 获取注册卡
     */
    @POST()
    Observable<BaseResult<RegisterCardBean>> getRegisterCard(@Url String url,
                                                             @Header("relationId") String relationId,
                                                             @Header("cityCode") String cityCode,
                                                             @Header("APPID") String appId,
                                                             @Header("openType") int openType);

    /**
     * 获取互认城市（地区）
     */
    @GET("/api/v2/rat/mark/area/group")
    Observable<BaseResult<List<PlagueCityBean>>> getPlagueCityGroups(@Query("typ") String typ);

    /**
     * A generic POST in which the caller owns both the URL and the body. Every response is parsed
     * as PostResultBean, so it only fits endpoints whose replies match that shape.
     */
    @POST
    Observable<PostResultBean> postUrl(@Url String url, @Body RequestBody body);


    /**
     * 获取热门搜索关键字
     */
    @GET
    Observable<BaseResult<List<HotSearchBean>>> getHotSearch(@Url String url);

    //********************************************** nationcode ****************************/
    /**
     * 搜索国家码用户身份信息
     */
    @GET("/api/v2/visitor/gjykt/search")
    Observable<NationCodePersonList> searchNationCodePersons(@Query("rid") String rid);

    /**
     * The first argument is the full request URL. The two int parameters are
     * primitives, so "id" and "type" are always sent and a missing value goes out as 0, never
     * omitted. "patId" is left out entirely when familyId is null.
     */
    @GET()
    Observable<YJtCodeBean> getYjtCode(@Url String url,
                                       @Query("patId") String familyId,
                                       @Query("id") int id,
                                       @Query("type") int type);

    /**
     * Takes the same arguments as submitYjtCode and returns the same type. The first argument is
     * the target URL; the second is the request body.
     */
    @POST()
    Observable<YJtCodeBean> postYjtCode(@Url String sanFangUrl, @Body RequestBody body);

    /**
     * The signature and response type are the same as postYjtCode. The caller's URL and prebuilt
     * body are sent unchanged, and the reply is parsed into YJtCodeBean.
     */
    @POST()
    Observable<YJtCodeBean> submitYjtCode(@Url String sanFangUrl, @Body RequestBody body);

    /**
     * 获取国家码二维码
     */
    @GET("/api/v2/visitor/gjykt/qr")
    Observable<NationCodeQr> getNationCodeQr(@Query("rid") String rid);

    /**
     * 获取自定义结果
     */
    @POST
    Observable<CustomResultBean> postCustomResult(@Url String url, @Body RequestBody body);
}
