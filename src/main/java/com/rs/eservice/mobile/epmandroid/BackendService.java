/*
 * Wraps the app's Retrofit interfaces in static helpers that build each request, log its URL and
 * enqueue it with the caller's callback. init must run first. It reads the server URL, build mode
 * and SSL mode from string resources, then builds the main BackendServiceInf and a separate
 * PayslipBackendServiceInf, each on its own OkHttp client. Each helper shapes its arguments, often
 * into a JSON object with a "data" array, before calling one interface method. The clients keep
 * their cookies in per-client maps keyed by scheme and host. When loading cookies for the app
 * server's host, the cookie jar merges in the WebView's cookies, so web pages and API calls share
 * a session.
 */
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

    /**
     * Main API proxy. It stays null until init runs and is rebuilt only after refreshService
     * clears it.
     */
    private static BackendServiceInf service;
    /**
     * Proxy for the payslip base URL. This is the only interface the public security-question and
     * forgot-password calls go through.
     */
    private static PayslipBackendServiceInf payslipService;

    private static String autoCompleteCityServiceKey;
    /**
     * Appended to every login id before sending.
     */
    private static final String USERSUFFIX = "-000";
    /**
     * Kept from the last init call. loadCookies reads it to find the app server's WebView cookies
     * and skips the WebView merge while it is null.
     */
    private static Context context;
    /**
     * Points at whichever client's cookie store saveCookies last wrote to. init replaces it with
     * an empty map.
     */
    public static HashMap<HttpUrl, List<Cookie>> cookiesMap;

    /**
     * Builds the services on the first call and after refreshService. Later calls only swap the
     * stored context and clear cookiesMap.
     */
    public static void init(Context con){
        context = con;
        // This runs before the null check, so every call empties cookiesMap, even when the
        // services are kept.
        cookiesMap = new HashMap<>();
        // Both services are built together inside this guard, so payslipService is rebuilt only
        // when service is null too.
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
            // A sslmode of "selfsign" picks getUnsafeOkHttpClient; any other value picks
            // getOkHttpClient. Both add a cookie jar and a 30-second read timeout.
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

    /**
     * Each call builds a new client and proxy and returns it without storing it. init keeps the
     * result in payslipService; the con argument is not read.
     */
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

    /**
     * Clearing service makes the guard in init rebuild both proxies and both clients, so cookies
     * held by the old clients' stores are dropped.
     */
    public static void refreshService(Context con){
        service = null;
        init(con);
    }

    /**
     * Both getters return null until init has run, and every helper below then fails on its first
     * call through them.
     */
    public static BackendServiceInf getRetrofitService(){
        return service;
    }
    public static PayslipBackendServiceInf getPayslipRetrofitService(){
        return payslipService;
    }

    //page

    public static void fetchPage(Callback<ResponseBody> cb){
        // call.request() builds the OkHttp request without sending it, so the logged URL is
        // exactly what enqueue sends. Retrofit on Android then runs the callback on the main
        // thread.
        Call<ResponseBody> call = getRetrofitService().fetchPage();
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    //auth
    public static void login(String id, String pw, Callback<ResponseBody> cb){
        // For example, an id of "1234" is sent as "1234-000". The password is passed through
        // unchanged.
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
        // Builds the body {"data":[{"code":code}]}, the same data-array shape the forgot-password
        // helpers use.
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
    public static void getEffectiveParam(String paramName, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getEffectiveParam(paramName);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void getLangresources(String lang, boolean reset, Callback<JsonNode> cb){
        Call<JsonNode> call;
        BackendServiceInf service = getRetrofitService();
        // With reset true the langUpdate endpoint is called, otherwise langresources. Both return
        // JSON through the same callback.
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
        // getPayslip returns the payslipsvg result parsed as JSON. getPayslip2 returns the
        // payslipsvgdirect body raw, leaving parsing to the caller.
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
    /**
     * The full URL string is handed to payslippdfdownload. The response body comes back unparsed,
     * for the caller to stream or save.
     */
    public static void getPayslipPDFFile(String url, Callback<ResponseBody> cb){
        Call<ResponseBody> call = getRetrofitService().payslippdfdownload(url);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void getPayslipList(String q, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().paysliplist(q);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getMe(Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().me();
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    public static void readPayslip(String id, JsonNode payload, Callback<JsonNode> cb){
        // The caller's node becomes the single element of "data", giving {"data":[payload]}, and
        // the id is passed alongside.
        ObjectNode payloadNode = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payloadNode.putArray("data");
        data.add(payload);
        Call<JsonNode> call = getRetrofitService().readPayslip(id, payloadNode);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    /**
     * The EPM helpers from here to saveTeamComment enqueue directly, without logging the URL.
     */
    public static void getEpmForms(String q, String type, Callback<JsonNode> cb){
        getRetrofitService().getEpmForms(q, type).enqueue(cb);
    }
    public static void saveEpmForm(JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().saveEpmForm(data).enqueue(cb);
    }
    public static void postEpmFormAction(String action, JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().postEpmFormAction(action, data).enqueue(cb);
    }
    public static void getEpmNewItem(String objClass, Callback<JsonNode> cb){
        getRetrofitService().getEpmNewItem(objClass).enqueue(cb);
    }
    public static void epmFormAction(String formId, String action, Callback<JsonNode> cb){
        getRetrofitService().epmFormAction(formId, action).enqueue(cb);
    }
    public static void getLanguages(Callback<JsonNode> cb){
        getRetrofitService().getLanguages().enqueue(cb);
    }
    public static void getEditLog(String formId, String q, Callback<JsonNode> cb){
        getRetrofitService().getEditLog(formId, q).enqueue(cb);
    }
    public static void removelock(String formId, JsonNode node, Callback<JsonNode> cb){
        getRetrofitService().removelock(formId, node).enqueue(cb);
    }
    public static void getEpmFormById(String id, Callback<JsonNode> cb){
        getRetrofitService().getEpmFormById(id).enqueue(cb);
    }
    public static void getEpmFormByUserAndYear(String userId, int year, Callback<JsonNode> cb){
        getRetrofitService().getEpmFormByUserAndYear(userId, year).enqueue(cb);
    }
    public static void getMyEpmForm(int year, Callback<JsonNode> cb){
        getRetrofitService().getMyEpmForm(year).enqueue(cb);
    }
    public static void getMyAppraisees(String q, Callback<JsonNode> cb){
        getRetrofitService().getMyAppraisees(q).enqueue(cb);
    }
    public static void searchUsers(String q, Callback<JsonNode> cb){
        getRetrofitService().searchUsers(q).enqueue(cb);
    }
    public static void getNewCommentForItem(String formId, String objClass, String itemId, Callback<JsonNode> cb){
        getRetrofitService().getNewCommentForItem(formId, objClass, itemId).enqueue(cb);
    }
    public static void getCommentsForItem(String formId, String objClass, String itemId, Callback<JsonNode> cb){
        getRetrofitService().getCommentsForItem(formId, objClass, itemId).enqueue(cb);
    }
    public static void saveCommentForItem(String formId, String objClass, String itemId, JsonNode data, Callback<JsonNode> cb){
        getRetrofitService().saveCommentForItem(formId, objClass, itemId, data).enqueue(cb);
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
    public static void getLeaveSummary(String type, int userId, String year, Callback<JsonNode> cb){
        // userId is an int while year is a String, and both are passed through as given.
        Call<JsonNode> call = getRetrofitService().eleaveSummary(type, userId, year);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    /**
     * numOfDays is a boxed Double, unlike the primitive double that getLeaveApprovers takes.
     */
    public static void getLeaveDays(int empId,
                                    String fromDate,
                                    String fromType,
                                    int lvTypeId,
                                    String toDate,
                                    String toType,
                                    Double numOfDays,
                                    Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getLeaveDays(empId,
                fromDate,
                fromType,
                lvTypeId,
                toDate,
                toType,
                numOfDays);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getLeaveApprovers(int userId,
                                         double numOfDays,
                                         int leaveTypeId,
                                         Callback<JsonNode> cb){

        Call<JsonNode> call = getRetrofitService().getLeaveApprovers(userId,
                numOfDays,
                leaveTypeId
        );
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void getAppById(String itemAppType, String appCat, String id, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getAppById(itemAppType, appCat, id);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void applicantAction(String itemAppType, String appCat, String actionType, String byhr, String reversion, JsonNode payload, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().applicantAction(itemAppType, appCat, actionType, byhr, reversion, payload);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void approverAction(String itemAppType, String appCat, int id, String actionType,  JsonNode payload, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().approverAction(itemAppType, appCat, id, actionType, payload);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //ewh
    public static void getEwhWorkInfo(int id, int year, int month, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getEwhWorkInfo(id, year, month);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void calculateEwhTotalTime(JsonNode payload, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().calculateEwhTotalTime(payload);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    //btrip
    public static void getBtripApprovers(int userId, int travelClass, Callback<JsonNode> cb){
        Call<JsonNode> call = getRetrofitService().getBtripApprovers(userId, travelClass);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //forgot pass
    public static void getSecurityQuestions(String epf, String type, Callback<JsonNode> cb){
        // Sends {"data":[{"staffId":epf}]} through the payslip service, with type passed as its
        // own argument.
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payload.putArray("data");
        ObjectNode itemnode = JsonNodeFactory.instance.objectNode();
        itemnode.put("staffId", epf);
        data.add(itemnode);
        Call<JsonNode> call = getPayslipRetrofitService().getSecurityQuestions(payload, type);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    /**
     * answers must hold at least questions.size() entries, matched by index. questions must be an
     * array whose elements are JSON objects, or the cast fails.
     */
    public static void validateSecurityQuestions(JsonNode questions, String[] answers, String epf, String type, Callback<JsonNode> cb){
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        ArrayNode data = payload.putArray("data");
        ObjectNode itemnode = JsonNodeFactory.instance.objectNode();
        itemnode.put("staffId", epf);
        ArrayNode answerNodes = itemnode.putArray("answers");
        // itemnode goes into "data" before its answers are filled. The array still holds the same
        // node, so the answers added below appear in the payload.
        data.add(itemnode);
        for(int i=0;i<questions.size();i++){
            ObjectNode question = (ObjectNode) questions.path(i);
            // Writes the answer into the caller's question node itself, then adds that node to
            // "answers". The questions passed in therefore come back with an "answer" field. For
            // example, two questions with answers {"x","y"} give answers[0].answer "x" and
            // answers[1].answer "y".
            question.put("answer", answers[i]);
            answerNodes.add(question);
        }
        Call<JsonNode> call = getPayslipRetrofitService().validateSecurityQuestions(payload, type);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }
    public static void resetPassword(Map<String, String> fields, boolean forgot, Callback<JsonNode> cb){
        // forgot picks the payslip service's public reset, used without a session. Otherwise the
        // main service's reset is called. Both take the fields wrapped by getJsonDataArrayPayload.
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
        Call<JsonNode> call = getPayslipRetrofitService().resetPasswordMechanism(GeneralUtils.getJsonDataArrayPayload(fields));
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    /**
     * Only staffId is sent. type is passed as a separate argument to the payslip service.
     */
    public static void resetPasswordByType(String epf, String type, Callback<JsonNode> cb){
        Map<String, String> fields = new HashMap<>();
        fields.put("staffId", epf);
        Call<JsonNode> call = getPayslipRetrofitService().resetPasswordByType(GeneralUtils.getJsonDataArrayPayload(fields), type);
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //init page
    public static void checkDevice(Map<String, String> deviceParams, Callback<JsonNode> cb){
        // Device fields use the same data-array wrapper as the reset calls.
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
        // Logging uses getSimpleJsonPayload, not the data-array wrapper the other map-based calls
        // use.
        Call<JsonNode> call = getRetrofitService().logToServer(GeneralUtils.getSimpleJsonPayload(deviceParams));
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //upload attachment
    public static void savePhoto(String itemAppType, String category, File photoTaken, Callback<JsonNode> cb){
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), photoTaken);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", photoTaken.getName(), requestBody);
        Call<JsonNode> api = null;
        BackendServiceInf service = BackendService.getRetrofitService();
        // "portrait_photo" goes to savePhoto. "supportDoc_photo" goes to saveAttachment, which
        // also receives itemAppType.
        switch (category){
            case "portrait_photo":
                api = service.savePhoto(fileToUpload);
                break;
            case "supportDoc_photo":
                api = service.saveAttachment(itemAppType, fileToUpload);
                break;
        }
        Log.d(TAG, "Calling url: "+api.request().url().toString());
        api.enqueue(cb);
    }

    public static void saveAttachment(String moduleName, int objId, File photoTaken, Callback<JsonNode> cb){
        RequestBody bodyRequest = RequestBody.create(MediaType.parse("image/*"), photoTaken);
        // Builds the whole form body here: "module" and "objId" as text fields and the file under
        // "file". objId becomes text, for example 42 is sent as "42".
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("module", moduleName)
                .addFormDataPart("objId", String.valueOf(objId))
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
        // Only "appraiser" and "appraisee" are matched, exactly as written.
        if(to.equals("appraiser")){
            call = service.notifyAppraiser(id, payload);
        }
        else if(to.equals("appraisee")){
            call = service.notifyAppraisee(id, payload);
        }
        else{
            // For any other value nothing is sent, and cb is never called.
            return;
        }
        Log.d(TAG, "Calling url: "+call.request().url().toString());
        call.enqueue(cb);
    }

    //get content directly
    public static void getFile(String url, Callback<ResponseBody> cb){
        // The URL string goes to the interface's getFile, and the raw body is returned for the
        // caller to read.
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

    /**
     * Builds the client used when sslmode is "selfsign", with the same cookie jar and 30-second
     * read timeout as getOkHttpClient.
     */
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

                        // This store belongs to this one client, and both jar methods pass it to
                        // the shared static cookie helpers.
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
            // Checked errors from setting up the SSL context are rethrown unchecked, so init fails
            // if this client cannot be built.
            throw new RuntimeException(e);
        }
    }
    //for other services
    private static OkHttpClient getOkHttpClient() {
        Log.d(TAG, "Getting default safe http client for SSL");
        return new OkHttpClient.Builder()
                .cookieJar(new CookieJar(){
                    // OkHttp calls these jar methods from its worker threads. loadCookies and
                    // saveCookies are static synchronized, so all reads and writes of every store
                    // go through one lock on the class.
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

    /**
     * Returns the cookies for the request's scheme and host. For the app server's host it first
     * copies in the WebView's cookies, so a session set up in a web page is also sent on API
     * calls. It returns an empty list when nothing is stored.
     */
    private static synchronized List<Cookie> loadCookies(HashMap<HttpUrl, List<Cookie>> cookieStore, HttpUrl url) {
        //get the base url (scheme and host)
        HttpUrl baseUrl = HttpUrl.parse(url.scheme()+"://"+url.host());
        List<Cookie> cookies = cookieStore.get(baseUrl);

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
            // The WebView returns one "name=value; name2=value2" string. Splitting on ";" and
            // trimming gives "name=value" and "name2=value2", which are parsed one at a time.
            for(String webkitCookie : webkitCookies.split(";")){
                Cookie cookie = Cookie.parse(baseUrl, webkitCookie.trim());
                // Entries that Cookie.parse rejects are skipped, leaving the rest of the merge
                // intact.
                if(cookie == null){
                    continue;
                }
                // A stored cookie with the same name is replaced in place. A new name is appended,
                // so the result has one cookie per name.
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
                    // With nothing stored yet, a new mutable list is started, so later WebView
                    // cookies in this loop can be merged into it.
                    cookies = new ArrayList<>();
                    cookies.add(cookie);
                }
            }
            // The merged list is written back so later requests, and saveCookies' replacement,
            // start from it.
            cookieStore.put(baseUrl, cookies);
        }
        // Always returns a list, never null, so OkHttp gets an empty list when neither the store
        // nor the WebView had cookies.
        return cookies == null ? new ArrayList<Cookie>(): cookies;
    }

    /**
     * Stores a response's cookies under the same scheme-and-host key that loadCookies reads. The
     * list passed in replaces whatever that host held before, so cookies not set again in this
     * response are no longer sent.
     */
    public static synchronized void saveCookies(HashMap<HttpUrl, List<Cookie>> cookieStore, HttpUrl url, List<Cookie> cookies){
        //get the base url (scheme and host)
        HttpUrl baseUrl = HttpUrl.parse(url.scheme()+"://"+url.host());
        // This is the list OkHttp handed over. If it does not allow changes, loadCookies' merge
        // catches the failure and skips it.
        cookieStore.put(baseUrl, cookies);
        for (Cookie cookie : cookies) {
            Log.d(TAG, "Saving cookie at url: "+baseUrl+" with cookie: "+cookie.name());
        }
        // Exposes this client's store as the public map. With two clients, it ends up pointing at
        // whichever one received cookies last.
        cookiesMap = cookieStore;
    }
}
