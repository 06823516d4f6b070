package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers shared by the screens: the multi-step server calls (device check, launch, form
 * and list loading), error and progress display, dialogs, JSON payload building and small file,
 * date and device utilities. Every server call goes through BackendService, and every response
 * uses the envelope {"data": [...], "messages": [{"severity": ..., "text": ...}]}.
 */
public class GeneralUtils {

    private static final String TAG = "GeneralUtils";

    private static final String DEVICEID = "deviceId";
    private static final String DEVICETYPE = "deviceType";
    private static final String DEVICEMODEL = "deviceModel";
    private static final String OSVERSION = "osVersion";
    private static final String ANDROID = "Android";
    private static final String PASSWDNEWGENERATED = "passwordNewGenerated";
    private static final String TRUEVALUE = "true";
    /**
     * Key of the notified form's id in the notification extras.
     */
    private static final String NOTIFICATION_FORMID = "formId";

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Result of an asynchronous helper. What result holds for each value of success is set by
     * the helper that calls it.
     */
    public interface GenericCallBack {
        void onComplete(Object result, boolean success);
    }

    //------------------------------------------------------------------------------------------
    // Sign-in flow
    //------------------------------------------------------------------------------------------

    /**
     * Asks the server whether this device is known for the signed-in user. On success the
     * callback gets Integer 1 (known device) or 0 (the device needs SMS verification), read from
     * data[0].result. On an error it gets the message String and false.
     */
    public static void checkDevice(final Activity activity, final GenericCallBack callBack) {
        BackendService.checkDevice(getDeviceInfo(activity), new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    callBack.onComplete(handleErrorBody(call, response, activity), false);
                    return;
                }
                int result = response.body().path("data").path(0).path("result").asInt();
                Log.d(TAG, "checkDevice result: " + result);
                callBack.onComplete(result, true);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                String msg = activity.getString(R.string.error_server_not_reachable);
                onHTTPError(TAG, activity, msg, call, t);
                callBack.onComplete(msg, false);
            }
        });
    }

    /**
     * Loads what the main screen needs into the application: the profile from api/me (data[0])
     * and then the language map for the profile's display language. The callback gets Integer 0
     * when the profile says the password was generated (the caller shows the password change),
     * otherwise 1 (the caller starts MainActivity). On an error it gets the message String and
     * false.
     */
    public static void launchMain(final Activity activity, final EserviceApplication myApp, final GenericCallBack callBack) {
        BackendService.getMe(new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    callBack.onComplete(handleErrorBody(call, response, activity), false);
                    return;
                }
                final JsonNode me = response.body().path("data").path(0);
                myApp.setMe(me);

                BackendService.getLangresources(myApp.getLocaleString(), false, new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        if (!response.isSuccessful()) {
                            callBack.onComplete(handleErrorBody(call, response, activity), false);
                            return;
                        }
                        myApp.langresources = toStringMap(response.body().path("data").path(0));

                        // The flag may come as the boolean true or the text "true".
                        if (me.path(PASSWDNEWGENERATED).asText().equals(TRUEVALUE)) {
                            callBack.onComplete(0, true);
                        } else {
                            callBack.onComplete(1, true);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        String msg = activity.getString(R.string.error_server_not_reachable);
                        onHTTPError(TAG, activity, msg, call, t);
                        callBack.onComplete(msg, false);
                    }
                });
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                String msg = activity.getString(R.string.error_server_not_reachable);
                onHTTPError(TAG, activity, msg, call, t);
                callBack.onComplete(msg, false);
            }
        });
    }

    /**
     * Fetches the language map (data[0], an object of key to text) for the language, e.g.
     * "zh_CN"; reset also stores it as the user's preference on the server. The callback gets a
     * HashMap<String, String> and true, or an empty HashMap and false after an error.
     */
    public static void updateLangresources(String language, boolean reset, final Context context, final GenericCallBack callBack) {
        BackendService.getLangresources(language, reset, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    handleErrorBody(call, response, context);
                    callBack.onComplete(new HashMap<String, String>(), false);
                    return;
                }
                callBack.onComplete(toStringMap(response.body().path("data").path(0)), true);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                onHTTPError(TAG, context, context.getString(R.string.error_server_not_reachable), call, t);
                callBack.onComplete(new HashMap<String, String>(), false);
            }
        });
    }

    private static HashMap<String, String> toStringMap(JsonNode node) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            map.put(field.getKey(), field.getValue().asText());
        }
        return map;
    }

    //------------------------------------------------------------------------------------------
    // Forms and lists
    //------------------------------------------------------------------------------------------

    /**
     * Loads the appraisal form of a year: the user's own (id null, api/epm/myform/{year}) or the
     * employee's with that id (api/epm/form/{id}/{year}). The callback gets data[0] and true; when
     * the server has no form for the year, data is empty and the node is a missing node. After
     * an error, which is shown, it gets null and false.
     */
    public static void getDataForYear(final Activity activity, String id, int year, final GenericCallBack callBack) {
        Callback<JsonNode> cb = new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    handleErrorBody(call, response, activity);
                    callBack.onComplete(null, false);
                    return;
                }
                callBack.onComplete(response.body().path("data").path(0), true);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                onHTTPError(TAG, activity, activity.getString(R.string.error_server_not_reachable), call, t);
                callBack.onComplete(null, false);
            }
        };

        if (id == null) {
            BackendService.getMyEpmForm(year, cb);
        } else {
            BackendService.getEpmFormByUserAndYear(id, year, cb);
        }
    }

    /**
     * Fetches a blank item of the class (api/epm/{objClass}/new) and hands data[0], an
     * ObjectNode, with true. After an error the error is shown and the callback is not called.
     */
    public static void getEpmNewItem(final Activity activity, String objClass, final GenericCallBack callBack) {
        BackendService.getEpmNewItem(objClass, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    handleErrorBody(call, response, activity);
                    return;
                }
                callBack.onComplete(response.body().path("data").path(0), true);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                onHTTPError(TAG, activity, activity.getString(R.string.error_server_not_reachable), call, t);
            }
        });
    }

    /**
     * Fetches the user's appraisees (api/epm/myappraisee, no filter) and hands the data array, an
     * ArrayNode of {user, appraisalForm}, with true. After an error the error is shown and the
     * callback is not called.
     */
    public static void getMyAppraisees(final Activity activity, final GenericCallBack callBack) {
        BackendService.getMyAppraisees(null, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    handleErrorBody(call, response, activity);
                    return;
                }
                callBack.onComplete(response.body().path("data"), true);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                onHTTPError(TAG, activity, activity.getString(R.string.error_server_not_reachable), call, t);
            }
        });
    }

    /**
     * Hands the employees the user has given team comments to: the receivers of the comments from
     * api/epm/team-comment/my, each once, in list order, as an ArrayNode, with true. After an
     * error the error is shown and the callback is not called.
     */
    public static void getTeamCommentReceivers(final Activity activity, final GenericCallBack callBack) {
        BackendService.getTeamCommentsFromMe(new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    handleErrorBody(call, response, activity);
                    return;
                }
                ArrayNode receivers = JsonNodeFactory.instance.arrayNode();
                Set<String> receiverIds = new HashSet<String>();
                for (JsonNode comment : response.body().path("data")) {
                    JsonNode receiver = comment.path("receiver");
                    if (!receiver.isMissingNode() && receiverIds.add(receiver.path("id").asText())) {
                        receivers.add(receiver);
                    }
                }
                callBack.onComplete(receivers, true);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                onHTTPError(TAG, activity, activity.getString(R.string.error_server_not_reachable), call, t);
            }
        });
    }

    //------------------------------------------------------------------------------------------
    // Photos and files
    //------------------------------------------------------------------------------------------

    /**
     * Fetches an employee's photo (the image bytes of api/photo/{userId}) and hands the Bitmap
     * with true. A missing photo is normal, so errors are only logged and hand null and false.
     */
    public static void getEmpPhoto(Context context, String userId, final GenericCallBack callBack) {
        BackendService.getFile("api/photo/" + userId, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "No photo at " + call.request().url() + ", code " + response.code());
                    callBack.onComplete(null, false);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                callBack.onComplete(bitmap, bitmap != null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Photo download failed: " + call.request().url(), t);
                callBack.onComplete(null, false);
            }
        });
    }

    /**
     * Downloads relativePath (resolved against the server url) into dir/fileName. The callback
     * gets the File and true, or null and false if the download or the write failed; it is
     * called either way.
     */
    public static void downloadFile(Context context, String relativePath, final File dir, final String fileName, final GenericCallBack callBack) {
        BackendService.getFile(relativePath, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Download failed: " + call.request().url() + ", code " + response.code());
                    callBack.onComplete(null, false);
                    return;
                }
                File file = new File(dir, fileName);
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    copyStream(in, out);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot write " + file.getAbsolutePath(), e);
                    callBack.onComplete(null, false);
                    return;
                }
                Log.d(TAG, "Downloaded " + call.request().url() + " to " + file.getAbsolutePath());
                callBack.onComplete(file, true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Download failed: " + call.request().url(), t);
                callBack.onComplete(null, false);
            }
        });
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Deletes the file or the directory with everything in it. Returns false if anything could
     * not be deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    //------------------------------------------------------------------------------------------
    // Errors and messages
    //------------------------------------------------------------------------------------------

    /**
     * Logs a failed call and shows msg in a toast. Without msg, the text is
     * error_server_not_reachable for a network failure and error_server_unexpected otherwise.
     */
    public static void onHTTPError(String tag, Context context, String msg, Call<?> call, Throwable t) {
        Log.e(tag, "Error calling " + call.request().url() + ": " + msg, t);
        if (StringUtils.isEmpty(msg)) {
            msg = context.getString(t instanceof IOException ? R.string.error_server_not_reachable : R.string.error_server_unexpected);
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the server's message for a rejected call in a toast and returns it.
     */
    public static String handleErrorBody(Call<?> call, Response<?> response, Context context) {
        return handleErrorBody(call, response, context, false);
    }

    /**
     * Shows the server's message for a rejected call, in a dialog when showDialog is set, else in
     * a toast, and returns it. The message is messages[0].text of the error body (or of the body,
     * for a successful response the caller rejects); without one it is error_server_unexpected.
     */
    public static String handleErrorBody(Call<?> call, Response<?> response, Context context, boolean showDialog) {
        JsonNode json = null;
        if (response.body() instanceof JsonNode) {
            json = (JsonNode) response.body();
        } else if (response.errorBody() != null) {
            try {
                json = jsonFromString(response.errorBody().string());
            } catch (IOException e) {
                Log.e(TAG, "Cannot read error body", e);
            }
        }
        String msg = (json == null) ? null : json.path("messages").path(0).path("text").textValue();
        if (StringUtils.isEmpty(msg)) {
            msg = context.getString(R.string.error_server_unexpected);
        }
        Log.e(TAG, "Error response " + response.code() + " from " + call.request().url() + ": " + msg);

        if (showDialog) {
            showSimpleDialog(context, msg);
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return msg;
    }

    /**
     * For a successful response whose content is not what the caller expected: shows
     * messages[0].text of json in a toast, or error_server_unexpected.
     */
    public static void parseResponseJson(Response<?> response, JsonNode json, Context context, Call<?> call) {
        String msg = (json == null) ? null : json.path("messages").path(0).path("text").textValue();
        if (StringUtils.isEmpty(msg)) {
            msg = context.getString(R.string.error_server_unexpected);
        }
        Log.e(TAG, "Unexpected response " + response.code() + " from " + call.request().url() + ": " + msg);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows messages[0].text of a successful response in a toast, or message_successful.
     */
    public static void showSuccessMsg(Context context, Response<JsonNode> response) {
        String msg = response.body().path("messages").path(0).path("text").textValue();
        if (StringUtils.isEmpty(msg)) {
            msg = context.getString(R.string.message_successful);
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    //------------------------------------------------------------------------------------------
    // Dialogs and keyboard
    //------------------------------------------------------------------------------------------

    /**
     * Shows the progress dialog with message_processing. See showProgress(Context,
     * ProgressDialog, String).
     */
    public static ProgressDialog showProgress(Context context, ProgressDialog progressDialog) {
        return showProgress(context, progressDialog, context.getString(R.string.message_processing));
    }

    /**
     * Shows the given progress dialog, or a new one when it is null, with the message, and
     * returns it so the caller can dismiss it.
     */
    public static ProgressDialog showProgress(Context context, ProgressDialog progressDialog, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * A message with an OK button.
     */
    public static void showSimpleDialog(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    /**
     * A question with yes and no buttons; the callback gets null and true for yes, null and false
     * for no.
     */
    public static void showConfirmDialog(Context context, String msg, final GenericCallBack callBack) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onComplete(null, true);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onComplete(null, false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Builds (does not show) a dialog listing each entry of the scheme's listOfScores: "score.
     * label" in bold, then its longDescription. A null scheme gives an empty list.
     */
    public static AlertDialog getRatingInfoDialog(Context context, LayoutInflater inflater, JsonNode ratingScheme) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout scoreList = new LinearLayout(context);
        scoreList.setOrientation(LinearLayout.VERTICAL);
        scoreList.setPadding(padding, padding, padding, padding);

        if (ratingScheme != null) {
            for (JsonNode score : ratingScheme.path("listOfScores")) {
                String title = score.path("score").asText();
                if (StringUtils.isNotEmpty(score.path("label").asText())) {
                    title = title + ". " + score.path("label").asText();
                }
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                scoreList.addView(titleView);

                TextView descriptionView = new TextView(context);
                descriptionView.setText(score.path("longDescription").asText());
                descriptionView.setPadding(0, 0, 0, padding / 2);
                scoreList.addView(descriptionView);
            }
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(scoreList);

        return new AlertDialog.Builder(context)
                .setView(scrollView)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }

    public static void dismissKeyBoard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    //------------------------------------------------------------------------------------------
    // Notifications
    //------------------------------------------------------------------------------------------

    /**
     * The extras of an intent started from a notification, as an object of key to text, or null
     * when the intent carries no notified form (no formId extra).
     */
    public static JsonNode getNotificationData(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(NOTIFICATION_FORMID)) {
            return null;
        }
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                data.put(key, value.toString());
            }
        }
        return data;
    }

    /**
     * Opens the form named by the stored notification data (formId) on the main screen: loads it,
     * makes it the active form of its year and shows its appraisal index. The data is cleared
     * first, so it opens once. Outside MainActivity (e.g. before sign-in) the data is kept until
     * the dashboard calls this again.
     */
    public static void openAppFromNotification(Activity activity) {
        final EserviceApplication myApp = (EserviceApplication) activity.getApplication();
        JsonNode notificationData = myApp.getNotificationData();
        if (notificationData == null || !(activity instanceof MainActivity)) {
            return;
        }
        final MainActivity mainActivity = (MainActivity) activity;
        myApp.setNotificationData(null);

        String formId = notificationData.path(NOTIFICATION_FORMID).asText();
        Log.d(TAG, "Opening form from notification: " + formId);

        BackendService.getEpmFormById(formId, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                if (!response.isSuccessful()) {
                    handleErrorBody(call, response, mainActivity);
                    return;
                }
                JsonNode form = response.body().path("data").path(0);
                if (form.isMissingNode()) {
                    return;
                }
                String employeeId = form.path("employee").path("id").asText();
                boolean isSelf = employeeId.equals(myApp.getMe().path("id").asText());

                mainActivity.year = form.path("year").asInt(mainActivity.year);
                mainActivity.currentForm_active = form;
                if (isSelf) {
                    mainActivity.currentForm_self = form;
                }
                mainActivity.replaceFragment(
                        AppraisalIndexFragment.newInstance(isSelf ? EserviceConstants.TYPE_SELF : EserviceConstants.TYPE_APPRAISEE,
                                isSelf ? null : employeeId),
                        R.id.main_fragment_container, true, null);
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                onHTTPError(TAG, mainActivity, mainActivity.getString(R.string.error_server_not_reachable), call, t);
            }
        });
    }

    //------------------------------------------------------------------------------------------
    // JSON
    //------------------------------------------------------------------------------------------

    /**
     * Parses JSON text; null for null or invalid text.
     */
    public static JsonNode jsonFromString(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            return mapper.readTree(jsonString);
        } catch (IOException e) {
            Log.e(TAG, "Invalid JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * The request envelope for one object: {"data": [node]}.
     */
    public static JsonNode getStandardJsonBody(JsonNode node) {
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        payload.putArray("data").add(node);
        return payload;
    }

    /**
     * The request envelope for fields: {"data": [{key: value, ...}]}.
     */
    public static JsonNode getJsonDataArrayPayload(Map<String, String> fields) {
        return getStandardJsonBody(getSimpleJsonPayload(fields));
    }

    /**
     * The fields as one flat object: {key: value, ...}.
     */
    public static JsonNode getSimpleJsonPayload(Map<String, String> fields) {
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            payload.put(field.getKey(), field.getValue());
        }
        return payload;
    }

    /**
     * The text of a node, or "" for a missing or null node.
     */
    public static String handleNullStringNode(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return "";
        }
        return node.asText();
    }

    /**
     * Builds the list filter sent as the query parameter q, percent-encoded, from JSON like
     * {"conditions": {"fullName": {"option": "LK", "value": "ann"}}, "pageSize": 100, "page": 1,
     * "sortField": "displayName", "sortOrder": "asc", "aclObject": "sysmain.userProfile",
     * "aclPermission": "READ"}. Condition values are written as Jackson writes them (a
     * SearchItem gives {option, value}); null arguments are left out.
     */
    public static String generateEncodedFilter(Map<String, ?> conditions, int pageSize, int page,
                                               String sortField, String sortOrder,
                                               String aclObject, String aclPermission) {
        ObjectNode filter = JsonNodeFactory.instance.objectNode();
        filter.set("conditions", mapper.valueToTree(conditions));
        filter.put("pageSize", pageSize);
        filter.put("page", page);
        if (sortField != null) {
            filter.put("sortField", sortField);
        }
        if (sortOrder != null) {
            filter.put("sortOrder", sortOrder);
        }
        if (aclObject != null) {
            filter.put("aclObject", aclObject);
        }
        if (aclPermission != null) {
            filter.put("aclPermission", aclPermission);
        }
        String filterJson = filter.toString();
        Log.d(TAG, "Filter: " + filterJson);
        try {
            // %20 rather than + for spaces, so any query decoder reads them back as spaces.
            return URLEncoder.encode(filterJson, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    //------------------------------------------------------------------------------------------
    // Strings, dates, device
    //------------------------------------------------------------------------------------------

    /**
     * Valid when it has at least one character that is not whitespace.
     */
    public static boolean isValidString(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * Reformats a date text. A quoted 'Z' in fromFormat marks it as UTC; the result is in the
     * device's time zone. Empty input gives "", unparsable input is returned as it is.
     */
    public static String convertDateFormatStr(String dateStr, String fromFormat, String toFormat) {
        if (StringUtils.isEmpty(dateStr)) {
            return "";
        }
        SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormat, Locale.US);
        if (fromFormat.contains("'Z'")) {
            fromDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            Date date = fromDateFormat.parse(dateStr);
            return new SimpleDateFormat(toFormat).format(date);
        } catch (ParseException e) {
            Log.e(TAG, "Cannot parse date " + dateStr + " as " + fromFormat);
            return dateStr;
        }
    }

    public static String getCurrentTimeString(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * "zh_CN" gives new Locale("zh", "CN"), "en" gives new Locale("en").
     */
    public static Locale getLocale(String localeString) {
        String[] parts = localeString.split("_");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    /**
     * The app's versionName from the package manager.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read app version", e);
            return "";
        }
    }

    /**
     * deviceId (Settings.Secure.ANDROID_ID), deviceType "Android", deviceModel and osVersion.
     */
    public static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put(DEVICEID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.put(DEVICETYPE, ANDROID);
        deviceInfo.put(DEVICEMODEL, Build.MODEL);
        deviceInfo.put(OSVERSION, Build.VERSION.RELEASE);
        return deviceInfo;
    }

    /**
     * Removes the web view's cookies and the session cookies BackendService keeps, so the next
     * request starts a new session.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        BackendService.cookiesMap.clear();
        Log.d(TAG, "Cookies cleared");
    }

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
