/*
 * Declares the Retrofit HTTP API of the app's backend, with one method per endpoint, and each call
 * resolves against the base URL of the Retrofit instance that implements it. Methods returning
 * JsonNode rely on a Jackson converter registered on that instance. Methods returning ResponseBody
 * hand back the raw stream for pages, file downloads and SVG content. Session handling is shared
 * across calls: login posts the form credentials, and later calls such as me, the EPM form methods
 * and logout run under whatever session the underlying HTTP client keeps.
 */
package com.rs.eservice.mobile.epmandroid;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BackendServiceInf {
    String LANDINGPAGE = "blank.html";
    
    @GET(LANDINGPAGE)
    Call<ResponseBody> fetchPage();
    
    /**
     * Sends servlet form-based login fields as an application/x-www-form-urlencoded body. The
     * reply comes back as a raw ResponseBody because it is not parsed as JSON.
     */
    @FormUrlEncoded
    @POST("j_security_check")
    Call<ResponseBody> login(@Field("j_username") String j_username,
                             @Field("j_password") String j_password);

    /**
     * Returns a JsonNode, so the body is parsed by the Jackson converter rather than read as raw
     * bytes.
     */
    @GET("api/me")
    Call<JsonNode> me();

    @GET("api/langresources/{locale}")
    Call<JsonNode> langresources(@Path("locale") String locale);

    @GET("api/langresources/{locale}/updatepref")
    Call<JsonNode> langUpdate(@Path("locale") String locale);


    /**
     * The listType value fills a single path segment and Retrofit percent-encodes it, so "a/b" is
     * sent as a%2Fb rather than as two segments.
     */
    @GET("api/{listType}")
    Call<JsonNode> getDataList(@Path("listType") String listType);

    /**
     * With encoded = true, q is appended verbatim, so the caller must percent-encode it first; for
     * example, a space has to be passed as %20.
     */
    @GET("api/events/my")
    Call<JsonNode> getApplist(@Query(value = "q", encoded = true) String q);

    @GET("api/events/my/count")
    Call<JsonNode> getApplistCount(@Query(value = "q", encoded = true) String q);

    /**
     * The URL is assembled from four path values. For example, "a", "b", 12 and "c" post the
     * payload to api/a/b/12/c.
     */
    @POST("api/{itemAppType}/{appCat}/{id}/{actionType}")
    Call<JsonNode> approverAction(@Path("itemAppType") String itemAppType,
                                  @Path("appCat") String appCat,
                                  @Path("id") int id,
                                  @Path("actionType") String actionType,
                                  @Body JsonNode payload);

    @POST("api/{itemAppType}/{appCat}/{actionType}")
    Call<JsonNode> applicantAction(@Path("itemAppType") String itemAppType,
                                  @Path("appCat") String appCat,
                                  @Path("actionType") String actionType,
                                   @Query("byhr") String byhr,
                                   @Query("reversion") String reversion,
                                  @Body JsonNode payload);


    //For leave
    @GET("api/eleave/approvers")
    Call<JsonNode> getLeaveApprovers(@Query("userId") int userId,
                              @Query("numOfDays") double numOfDays,
                              @Query("leaveTypeId") int leaveTypeId);
    //For business trip
    @GET("api/ebtrip/approvers")
    Call<JsonNode> getBtripApprovers(@Query("userId") int userId,
                                     @Query("travelClass") int travelClass);

    @GET("api/{itemAppType}/{appCat}/{id}")
    Call<JsonNode> getAppById(@Path("itemAppType") String itemAppType,
                              @Path("appCat") String appCat,
                              @Path("id") String id);

    @POST("api/user/updatepassword")
    Call<JsonNode>resetPassword(@Body JsonNode payload);

    /**
     * The caller builds the part, including its form name and filename headers. The upload path
     * varies only by itemAppType.
     */
    @Multipart
    @POST("api/{itemAppType}/attachment/upload")
    Call<JsonNode> saveAttachment(@Path("itemAppType") String itemAppType,
                                  @Part MultipartBody.Part body);

    /**
     * The int path values are rendered in plain decimal, so month 3 becomes "3" and not "03".
     */
    @GET("api/workinfo/{id}/{year}/{month}")
    Call<JsonNode> getEwhWorkInfo(@Path("id") int id,
                                  @Path("year") int year,
                                  @Path("month") int month);


    @GET("api/parameter/effective/{paramName}")
    Call<JsonNode> getEffectiveParam(@Path("paramName") String paramName);

    @POST("api/mydevice/check")
    Call<JsonNode> checkDevice(@Body JsonNode param);

    @POST("api/mydevice/token/save")
    Call<JsonNode> saveToken(@Body JsonNode param);

    @POST("api/log")
    Call<JsonNode> logToServer(@Body JsonNode param);

    @GET("api/eleave/myleavetype")
    Call<JsonNode> getLeavetypes();

    @GET("api/eleave/summary")
    Call<JsonNode> eleaveSummary(@Query("typeCode") String type,
                                 @Query("userId") int userId,
                                 @Query("year") String year);

    @GET("api/payslip")
    Call<JsonNode> paysliplist(@Query("q") String q);

    /**
     * Returns parsed JSON, while payslipsvgdirect below returns the raw response stream, which the
     * consumer must close after reading.
     */
    @GET("api/payslip/{id}/pdf")
    Call<JsonNode> payslippdf(@Path("id") String    id);

    @GET("api/payslip/{id}/svg")
    Call<JsonNode> payslipsvg(@Path("id") String    id);

    @GET
    Call<ResponseBody> payslippdfdownload(@Url String    url);

    @GET("api/payslip/{id}/svgdirect")
    Call<ResponseBody> payslipsvgdirect(@Path("id") String    id);

    @POST("api/payslip/{id}/read")
    Call<JsonNode> readPayslip(@Path("id") String id, @Body JsonNode payload);

    @GET("api/verificationcode/send")
    Call<JsonNode> requestVerificationCode();

    @POST("api/verificationcode/verify")
    Call<JsonNode> submitVerificationCode(@Body JsonNode param);

    @GET("api/epm/form/{formId}/{action}")
    Call<JsonNode> epmFormAction(@Path("formId") String formId,
                                 @Path("action") String action);

    /**
     * Only q is passed pre-encoded; type is percent-encoded by Retrofit as usual.
     */
    @GET("api/epm/form")
    Call<JsonNode> getEpmForms(@Query(value = "q", encoded = true) String q, @Query(value = "type") String type);

    @GET("api/epm/form/{userId}/{year}")
    Call<JsonNode> getEpmFormByUserAndYear(@Path("userId") String userId, @Path("year") int year);

    @GET("api/epm/myform/{year}")
    Call<JsonNode> getMyEpmForm(@Path("year") int year);

    @GET("api/epm/form/{id}")
    Call<JsonNode> getEpmFormById(@Path("id") String id);

    @POST("api/epm/form/save")
    Call<JsonNode> saveEpmForm(@Body JsonNode param);

    @POST("api/epm/form/{action}")
    Call<JsonNode> postEpmFormAction(@Path("action") String action, @Body JsonNode param);

    @GET("api/epm/myappraisee")
    Call<JsonNode> getMyAppraisees(@Query(value = "q", encoded = true) String q);

    @GET("api/epm/form-comment/{formId}/{objClass}/{itemId}")
    Call<JsonNode> getCommentsForItem(@Path("formId") String formId, @Path("objClass") String objClass, @Path("itemId") String itemId );

    @GET("api/epm/form-comment/{formId}/{objClass}/{itemId}/new")
    Call<JsonNode> getNewCommentForItem(@Path("formId") String formId, @Path("objClass") String objClass, @Path("itemId") String itemId );

    @POST("api/epm/form-comment/{formId}/{objClass}/{itemId}")
    Call<JsonNode> saveCommentForItem(@Path("formId") String formId, @Path("objClass") String objClass, @Path("itemId") String itemId, @Body JsonNode comment);

    //epm team comment
    @POST("api/epm/team-comment")
    Call<JsonNode> saveTeamComment(@Body JsonNode comment);

    @GET("api/epm/team-comment/my/{receiverId}/{year}")
    Call<JsonNode> getTeamCommentsFromMeToReceiver(@Path("receiverId") String receiverId, @Path("year") int year );

    @GET("api/epm/team-comment/my/?q={}")
    Call<JsonNode> getTeamCommentsFromMe();

    @GET("api/epm/team-comment/form/{formId}")
    Call<JsonNode> getTeamCommentsForForm(@Path("formId") String formId );

    @GET("api/epm/form/{formId}/editlog")
    Call<JsonNode> getEditLog(@Path("formId") String formId,
                                 @Query(value = "q", encoded = true) String q);
    @POST("api/epm/form/{formId}/removelock")
    Call<JsonNode> removelock(@Path("formId") String formId, @Body JsonNode param);

    @GET("api/logout")
    Call<JsonNode> logout();

    @POST("api/epm/form/{formId}/notify-appraiser")
    Call<JsonNode> notifyAppraiser(@Path("formId") int formId, @Body JsonNode param);

    @POST("api/epm/form/{formId}/notify-appraisee")
    Call<JsonNode> notifyAppraisee(@Path("formId") int formId, @Body JsonNode param);

    @GET("api/epm/language/available")
    Call<JsonNode> getLanguages();

    @GET("api/user/public")
    Call<JsonNode> searchUsers(@Query(value = "q", encoded = true) String q);

    @GET("api/epm/{objClass}/new")
    Call<JsonNode> getEpmNewItem(@Path("objClass") String objClass);

    // dynamic end point, the full url is passed in
    @GET
    Call<ResponseBody> getFile(@Url String url);

    @GET("api/attachment/{module}/{objId}")
    Call<JsonNode> getAttachments(@Path("module") String module,
                                  @Path("objId") int objId);

    @Multipart
    @POST("api/myphoto/upload")
    Call<JsonNode> savePhoto(@Part MultipartBody.Part body);

    @POST("api/attachment/upload")
    Call<JsonNode> saveAttachmentNew(@Body RequestBody requestBody);

    @POST("api/attachment/remove")
    Call<JsonNode> removeAttachment(@Body JsonNode param);

    /**
     * numOfDays is a boxed Double, so passing null drops it from the query string, while the int
     * parameters are always sent.
     */
    @GET("api/eleave/app/genleavedays")
    Call<JsonNode> getLeaveDays(@Query("applicantId") int empId,
                                @Query("fromDate") String fromDate,
                                @Query("fromType") String fromType,
                                @Query("leaveTypeId") int lvTypeId,
                                @Query("toDate") String toDate,
                                @Query("toType") String toType,
                                @Query("numOfDays") Double numOfDays);

    //EWH calculate-total-time
    @POST("api/ewh/period/calculate")
    Call<JsonNode> calculateEwhTotalTime(@Body JsonNode param);

    //get work list count
    @GET("api/worklist/count")
    Call<JsonNode> getWorkListCount();

}
