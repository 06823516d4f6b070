package com.rs.eservice.mobile.epmandroid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives push messages and tokens. A message's data (formId, body, ...) is stored on the
 * application for GeneralUtils.openAppFromNotification and broadcast locally to the open
 * BaseActivity, which shows it in AlertDialogActivity. A new token is saved for this device while
 * signed in.
 */
public class EserviceMessagingService extends FirebaseMessagingService {
    private static final String TAG = "EserviceMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle payload = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            payload.putString(entry.getKey(), entry.getValue());
        }
        // A notification message carries its text outside the data
        if (!payload.containsKey("body") && remoteMessage.getNotification() != null) {
            payload.putString("body", remoteMessage.getNotification().getBody());
        }
        EserviceApplication myApp = (EserviceApplication) getApplication();
        myApp.setNotificationData(GeneralUtils.getNotificationData(new Intent().putExtras(payload)));

        Intent intent = new Intent(EserviceConstants.INTENT_NOTIFICATION_RECEIVED);
        intent.putExtra("messagePayload", payload);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        EserviceApplication myApp = (EserviceApplication) getApplication();
        if (!myApp.isLoggedIn()) {
            return;
        }
        Map<String, String> fields = GeneralUtils.getDeviceInfo(this);
        fields.put("token", token);
        BackendService.saveToken(fields, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                Log.d(TAG, "Token saved: " + response.isSuccessful());
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                Log.e(TAG, "Cannot save token", t);
            }
        });
    }
}
