package com.rs.eservice.mobile.epmandroid;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class BackendService{
    private static final String TAG = "BackendService";

    private static BackendServiceInf service;
    private static PayslipBackendServiceInf payslipService;

    private static String autoCompleteCityServiceKey;
    private static final String USERSUFFIX = "-000";
    private static Context context;
    public static HashMap<HttpUrl, List<Cookie>> cookiesMap;

    public static void init(Context con){
        context = con;
        cookiesMap = new HashMap<>();
        if(service==null){
            //default url override by app
            String url = context.getString(R.string.server_url);
            //check if in debug mode
            if (context.getString(R.string.mode).equals("debug")){
                url = context.getString(R.string.server_url_debug);
            }
            Log.d(TAG, "Initializing getRetrofitService at: "+url);

            //build client
            OkHttpClient client = null;
            String sslMode = context.getString(R.string.sslmode);
            if (sslMode.equals("selfsign")){
                client = getUnsafeOkHttpClient();
            }
            else {
                client = getOkHttpClient();
            }
            //build retrofit service
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(JacksonConverterFactory.create())
                    .build();
            service = retrofit.create(BackendServiceInf.class);
            Log.d(TAG, "getRetrofitService initialized at: "+url);

            //retrieve payslip simple retrofit service object
            payslipService = initPayslipService(context, context.getString(R.string.payslip_server_url));
        }
    }

    public static PayslipBackendServiceInf initPayslipService(Context con, String baseUrl){
        Log.d(TAG, "Initializing payslip service at: "+baseUrl);
        // build client
        OkHttpClient client = getOkHttpClient();
        // build retrofit payslip service
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        PayslipBackendServiceInf payslipService = retrofit.create(PayslipBackendServiceInf.class);
        Log.d(TAG, "Third party service initialized at: "+baseUrl);
        return payslipService;
    }

    public static void refreshService(Context con){
        service = null;
        init(con);
    }

    public static BackendServiceInf getRetrofitService(){
        return service;
    }
    public static PayslipBackendServiceInf getPayslipRetrofitService(){
        return payslipService;
    }

    //page

    public static void fetchPage(Callback<ResponseBody> cb){
        Call<ResponseBody> call = getRetrofitService().fetchPage();
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    //auth
    public static void login(String id, String pw, Callback<ResponseBody> cb){
        id = id+ BackendService.USERSUFFIX;
        Call<ResponseBody> call = getRetrofitService().login(id, pw);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void logout(Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().logout();
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void requestVerificationCode(Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().requestVerificationCode();
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void submitVerificationCode(String code, Callback<JsonNode> cb){
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payload.putArray("data");
        ObjectNode postNode = JsonNodeFactory.instance.objectNode();
        postNode.put("code", code);
        data.add(postNode);
        Call<JsonNode> call = getRetrofitService().submitVerificationCode(payload);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //categories
    public static void getEffectiveParam(String cat, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getEffectiveParam(cat);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void getLangresources(String lang, boolean reset, Callback<JsonNode> cb){
        Call<JsonNode> call;
        BackendServiceInf service = getRetrofitService();
        if(reset){
            call = service.langUpdate(lang);
        }
        else{
            call = service.langresources(lang);
        }

        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    //payslip
    public static void getPayslip(String payslipId, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().payslipsvg(payslipId);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getPayslip2(String payslipId, Callback<ResponseBody> cb){
        Call<ResponseBody> call = getRetrofitService().payslipsvgdirect(payslipId);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getPayslipPDF(String payslipId, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().payslippdf(payslipId);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getPayslipPDFFile(String url, Callback<ResponseBody> cb){
        Call<ResponseBody> call = getRetrofitService().payslippdfdownload(url);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void getPayslipList(String epf, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().paysliplist(epf);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getMe(Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().me();
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void readPayslip(String id, JsonNode payload, Callback<JsonNode> cb){
        ObjectNode payloadNode = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payloadNode.putArray("data");
        data.add(payload);
        Call<JsonNode> call = getRetrofitService().readPayslip(id, payloadNode);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getEpmForms(String baseurl, String epf, Callback<JsonNode> cb){
        getRetrofitService().getEpmForms(baseurl, epf).enqueue(cb);
    }
    public static void saveEpmForm(JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().saveEpmForm(data).enqueue(cb);
    }
    public static void postEpmFormAction(String id, JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().postEpmFormAction(id, data).enqueue(cb);
    }
    public static void getEpmNewItem(String url, Callback<JsonNode> cb){
        getRetrofitService().getEpmNewItem(url).enqueue(cb);
    }
    public static void epmFormAction(String id, String url, Callback<JsonNode> cb){
        getRetrofitService().epmFormAction(id, url).enqueue(cb);
    }
    public static void getLanguages(Callback<JsonNode> cb){
        getRetrofitService().getLanguages().enqueue(cb);
    }
    public static void getEditLog(String id, String baseurl, Callback<JsonNode> cb){
        getRetrofitService().getEditLog(id, baseurl).enqueue(cb);
    }
    public static void removelock(String baseurl, JsonNode node, Callback<JsonNode> cb){
        getRetrofitService().removelock(baseurl, node).enqueue(cb);
    }
    public static void getEpmFormById(String url, Callback<JsonNode> cb){
        getRetrofitService().getEpmFormById(url).enqueue(cb);
    }
    public static void getEpmFormByUserAndYear(String epf, int year, Callback<JsonNode> cb){
        getRetrofitService().getEpmFormByUserAndYear(epf, year).enqueue(cb);
    }
    public static void getMyEpmForm(int year, Callback<JsonNode> cb){
        getRetrofitService().getMyEpmForm(year).enqueue(cb);
    }
    public static void getMyAppraisees(String url, Callback<JsonNode> cb){
        getRetrofitService().getMyAppraisees(url).enqueue(cb);
    }
    public static void searchUsers(String url, Callback<JsonNode> cb){
        getRetrofitService().searchUsers(url).enqueue(cb);
    }
    public static void getNewCommentForItem(String section, String item, String formId, Callback<JsonNode> cb){
        getRetrofitService().getNewCommentForItem(section, item, formId).enqueue(cb);
    }
    public static void getCommentsForItem(String section, String item, String formId, Callback<JsonNode> cb){
        getRetrofitService().getCommentsForItem(section, item, formId).enqueue(cb);
    }
    public static void saveCommentForItem(String section, String item, String formId, JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().saveCommentForItem(section, item, formId, data).enqueue(cb);
    }
    public static void getTeamCommentByFormId(String formId, Callback<JsonNode> cb){
        getRetrofitService().getTeamCommentsForForm(formId).enqueue(cb);
    }
    public static void getTeamCommentsFromMeToReceiver(String receiverId,int year, Callback<JsonNode> cb){
        getRetrofitService().getTeamCommentsFromMeToReceiver(receiverId,year).enqueue(cb);
    }
    public static void getTeamCommentsFromMe(Callback<JsonNode> cb){
        getRetrofitService().getTeamCommentsFromMe().enqueue(cb);
    }
    public static void saveTeamComment(JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().saveTeamComment(data).enqueue(cb);
    }
    //eleave
    public static void getLeaveSummary(String epf, int year, String tocode, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().eleaveSummary(epf, year, tocode);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getLeaveDays(int forYear,
                                    String epf,
                                    String tocode,
                                    int days,
                                    String fromDate,
                                    String toDate,
                                    Double beforeEntitlement,
                                    Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getLeaveDays(forYear,
                epf,
                tocode,
                days,
                fromDate,
                toDate,
                beforeEntitlement);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getLeaveApprovers(int appType,
                                         double entitlementSL,
                                         int entitlementAL,
                                         Callback<JsonNode> cb){

        Call<JsonNode> call = getRetrofitService().getLeaveApprovers(appType,
                entitlementSL,
                entitlementAL
        );
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getAppById(String id, String epfno, String category, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getAppById(id, epfno, category);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void applicantAction(String category, String id, String epfno, String action, String remarks, JsonNode content, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().applicantAction(category, id, epfno, action, remarks, content);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void approverAction(String category, String id, int level, String action,  JsonNode content, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().approverAction(category, id, level, action, content);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //ewh
    public static void getEwhWorkInfo(int month, int day, int year, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getEwhWorkInfo(month, day, year);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void calculateEwhTotalTime(JsonNode payload, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().calculateEwhTotalTime(payload);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    //btrip
    public static void getBtripApprovers(int month, int year, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getBtripApprovers(month, year);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //forgot pass
    public static void getSecurityQuestions(String epf, String idno, Callback<JsonNode> cb){
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payload.putArray("data");
        ObjectNode itemnode = JsonNodeFactory.instance.objectNode();
        itemnode.put("staffId", epf);
        data.add(itemnode);
        Call<JsonNode> call = getPayslipRetrofitService().getSecurityQuestions(payload, idno);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void validateSecurityQuestions(JsonNode questions, String[] answers, String epf, String idno, Callback<JsonNode> cb){
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payload.putArray("data");
        ObjectNode itemnode = JsonNodeFactory.instance.objectNode();
        itemnode.put("staffId", epf);
        ArrayNode questionsN = itemnode.putArray("answers");
        data.add(itemnode);
        for(int i=0;i<questions.size();i++){
            ObjectNode obj = (ObjectNode) questions.path(i);
            obj.put("answer", answers[i]);
            questionsN.add(obj);
        }
        Call<JsonNode> call = getPayslipRetrofitService().validateSecurityQuestions(payload, idno);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void resetPassword(Map<String, String> fields, boolean forgot, Callback<JsonNode> cb){
        Call<JsonNode> call;
        PayslipBackendServiceInf payslipService = getPayslipRetrofitService();
        BackendServiceInf service = getRetrofitService();

        if(forgot){
            call = payslipService.resetPasswordPublic(GeneralUtils.getJsonDataArrayPayload(fields));
        }
        else{
            call = service.resetPassword(GeneralUtils.getJsonDataArrayPayload(fields));
        }

        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void resetPasswordMechanism(Map<String, String> fields, Callback<JsonNode> cb){
        PayslipBackendServiceInf payslipService = getPayslipRetrofitService();
        Call<JsonNode> call = payslipService.resetPasswordMechanism(GeneralUtils.getJsonDataArrayPayload(fields));
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void resetPasswordByType(String epf, String idno, Callback<JsonNode> cb){
        Map<String, String> fields = new HashMap<>();
        fields.put("staffId", epf);
        Call<JsonNode> call = getPayslipRetrofitService().resetPasswordByType(GeneralUtils.getJsonDataArrayPayload(fields), idno);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //init page
    public static void checkDevice(Map<String, String> deviceParams, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().checkDevice(GeneralUtils.getJsonDataArrayPayload(deviceParams));
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void saveToken(Map<String, String> fields, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().saveToken(GeneralUtils.getJsonDataArrayPayload(fields));
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //logs
    public static void logToServer(Map<String, String> deviceParams, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().logToServer(GeneralUtils.getSimpleJsonPayload(deviceParams));
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //upload attachment
    public static void savePhoto(String epf, String category, File photoTaken, Callback<JsonNode> cb){
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), photoTaken);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", photoTaken.getName(), requestBody);
        Call<JsonNode> api = null;
        BackendServiceInf service = BackendService.getRetrofitService();
        switch (category){
            case "portrait_photo":
                api = service.savePhoto(fileToUpload);
                break;
            case "supportDoc_photo":
                api = service.saveAttachment(epf, fileToUpload);
                break;
        }
        Log.d(TAG, "Calling url: "+api.request().url().toString());
        api.enqueue(cb);
    }

    public static void saveAttachment(String moduleName, int moduleId, File photoTaken, Callback<JsonNode> cb){
        RequestBody bodyRequest = RequestBody.create(MediaType.parse("image/*"), photoTaken);
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("module", moduleName)
                .addFormDataPart("objId", String.valueOf(moduleId))
                .addFormDataPart("file", photoTaken.getName(), bodyRequest)
                .build();

        Call<JsonNode> api = getRetrofitService().saveAttachmentNew(requestBody);
        Log.d(TAG, "Calling url: "+api.request().url().toString());
        api.enqueue(cb);
    }

    public static void removeAttachment(JsonNode payload, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().removeAttachment(payload);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //send notification to appraised or appraiser
    public static void notifyAppraiserOrAppraisee(String to, int id, JsonNode payload, Callback<JsonNode> cb){
        BackendServiceInf service = getRetrofitService();
        Call<JsonNode> call;
        if(to.equals("appraiser")){
            call = service.notifyAppraiser(id, payload);
        }
        else if(to.equals("appraisee")){
            call = service.notifyAppraisee(id, payload);
        }
        else{
            return;
        }
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //get content directly
    public static void getFile(String url, Callback<ResponseBody> cb){
        Call<ResponseBody> call = getRetrofitService().getFile(url);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //get attachments
    public static void getAttachments(String moduleName, int objId, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getAttachments(moduleName, objId);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    private static OkHttpClient getUnsafeOkHttpClient() {
        Log.d(TAG, "Getting unsafe http client for SSL testing");
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

                @Override
                public void checkClientTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] {};
                }

            } };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext
                    .getSocketFactory();

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory)
                    .hostnameVerifier(new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .cookieJar(new CookieJar(){

                        private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            BackendService.saveCookies(cookieStore, url, cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            return BackendService.loadCookies(cookieStore, url);
                        }
                    })
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    //for other services
    private static OkHttpClient getOkHttpClient() {
        Log.d(TAG, "Getting default safe http client for SSL");
        return new OkHttpClient.Builder()
                .cookieJar(new CookieJar(){
                    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        BackendService.saveCookies(cookieStore, url, cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        return BackendService.loadCookies(cookieStore, url);
                    }
                })
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private static synchronized List<Cookie> loadCookies(HashMap<HttpUrl, List<Cookie>> cookieStore, HttpUrl url) {
        //get the base url (scheme and host)
        HttpUrl tempUrl = HttpUrl.parse(url.scheme()+"://"+url.host());
        List<Cookie> cookies = cookieStore.get(tempUrl);

        // we synchronize the cookiejar between okhttp and webview
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieSyncManager.createInstance(context).startSync();
        }
        CookieManager webkitCookieManager = CookieManager.getInstance();
        String webkitCookies = null;
        if(context != null){
            //the webview's cookies belong to the app's server (the debug one in debug mode) alone
            String serverUrl = context.getString(context.getString(R.string.mode).equals("debug") ? R.string.server_url_debug : R.string.server_url);
            if(url.host().equals(HttpUrl.parse(serverUrl).host())){
                webkitCookies = webkitCookieManager.getCookie(serverUrl);
            }
        }

        //if webview has cookies, copy each of them from webview into the okhttp cookie store
        if(context != null && webkitCookies!=null){
            for(String webkitCookie : webkitCookies.split(";")){
                Cookie cookie = Cookie.parse(tempUrl, webkitCookie.trim());
                if(cookie == null){
                    continue;
                }
                if(cookies != null){
                    try{
                        //replace the stored cookie with the same name, or add it; the stored list may be immutable
                        boolean found = false;
                        for(int i=0;i<cookies.size();i++){
                            if(cookies.get(i).name().equals(cookie.name())){
                                cookies.set(i, cookie);
                                found = true;
                                break;
                            }
                        }
                        if(!found){
                            cookies.add(cookie);
                        }
                    }catch(UnsupportedOperationException e){
                        Log.d(TAG, "Logging in directly so cookie store is immutable, pass this operation");
                    }
                }
                else{
                    cookies = new ArrayList<>();
                    cookies.add(cookie);
                }
            }
            cookieStore.put(tempUrl, cookies);
        }
        return cookies == null ? new ArrayList<Cookie>(): cookies;
    }

    public static synchronized void saveCookies(HashMap<HttpUrl, List<Cookie>> cookieStore, HttpUrl url, List<Cookie> cookies){
        //get the base url (scheme and host)
        HttpUrl tempUrl = HttpUrl.parse(url.scheme()+"://"+url.host());
        cookieStore.put(tempUrl, cookies);
        for (Cookie cookie : cookies) {
            Log.d(TAG, "Saving cookie at url: "+tempUrl+" with cookie: "+cookie.name());
        }
        cookiesMap = cookieStore;
    }
}
