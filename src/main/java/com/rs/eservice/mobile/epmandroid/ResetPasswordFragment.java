/*
 * Lets the user set a new password in one of three modes fixed in newInstance: with a reset token
 * (public mode, current-password field hidden), with a supplied current password, or from the menu
 * with neither. The mode flags are stored in the arguments and read back in onCreateView, which
 * also localises the labels and wires Submit and Cancel. Submit builds a field map, shows a
 * progress dialog and calls BackendService.resetPassword. The callback dismisses the dialog, then
 * on a success message either logs out (token mode) or starts MainActivity, and sends any other
 * outcome to the GeneralUtils error handlers.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends Fragment {
    private static final String TAG = "ResetPasswordFragment";
    /**
     * Static and set from the hosting activity's application in onCreateView; updateLabels and the
     * callbacks read it for login state and translated strings.
     */
    private static EserviceApplication myApp;
    private ProgressDialog progressDialog;


    private static final String TOKEN = "token";
    /**
     * Same string as TOKEN: this one keys the fragment argument, TOKEN keys the request field.
     */
    public static final String ARG_ITEM_ID = "token";
    public static final String CURR_PW = "curr_pw";
    private static final String IS_PUBLIC = "is_public";
    private static final String IS_FROM_MENU = "is_from_menu";

    /**
     * Field names placed in the request map for the current, new and confirmed passwords.
     */
    private static final String CURRPASSWORD = "oldPassword";
    private static final String PASSWORD = "newPassword";
    private static final String CONFPASSWORD = "confirmPassword";

    private EditText newPasswordInput,confirmPasswordInput, currpasswordInput;
    private TextView messageView;
    private String messageString;
    private boolean isPublic, isFromMenu;
    private Button submitButton, cancelButton;

    public static ResetPasswordFragment newInstance(String token, String curr_pw) {

        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM_ID, token);
        args.putSerializable(CURR_PW, curr_pw);

        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);

        // A non-null token selects public mode. For example, newInstance("t", null) is public and
        // not from the menu, newInstance(null, "x") is neither, and newInstance(null, null) is
        // from the menu.
        if (token == null) {
            fragment.isPublic = false;
        } else {
            fragment.isPublic = true;
        }

        if (token == null && curr_pw == null) {
            fragment.isFromMenu = true;
        } else {
            fragment.isFromMenu = false;
        }

        // Kept in the arguments too, so a fragment that the system re-creates keeps its mode.
        args.putBoolean(IS_PUBLIC, fragment.isPublic);
        args.putBoolean(IS_FROM_MENU, fragment.isFromMenu);

        return fragment;
    }
    /**
     * Replaces the layout texts with translated strings only when logged in and langresources has
     * entries; otherwise the layout's own strings remain.
     */
    private void updateLabels(View view) {

        if (myApp.isLoggedIn() && (! myApp.langresources.isEmpty())) {
            ( (TextView) view.findViewById( R.id.reset_password_title  ) ).setText(myApp.langresources.get("epayslip.common.updatePassword"));
            ( (EditText) view.findViewById( R.id.password_curr  ) ).setHint(myApp.langresources.get("common.resetpw.currentPassword"));
            ( (EditText) view.findViewById( R.id.password_new  ) ).setHint(myApp.langresources.get("common.resetpw.newPassword"));
            ( (EditText) view.findViewById( R.id.password_confirm  ) ).setHint(myApp.langresources.get("common.resetpw.newPassword2"));
            ( (Button) view.findViewById( R.id.reset_submit_button  ) ).setText(myApp.langresources.get("common.button.save"));
            ( (Button) view.findViewById( R.id.reset_cancel_button  ) ).setText(myApp.langresources.get("epayslip.button.cancel"));

        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_resetpassword, container, false);
        myApp = (EserviceApplication)getActivity().getApplication();
        final String token = getArguments().getString(ARG_ITEM_ID);
        final String curr_pw = getArguments().getString(CURR_PW);
        isPublic = getArguments().getBoolean(IS_PUBLIC);
        isFromMenu = getArguments().getBoolean(IS_FROM_MENU);

        currpasswordInput = (EditText) view.findViewById(R.id.password_curr);
        // Prefills the field with the password given to newInstance; null leaves it empty.
        currpasswordInput.setText(curr_pw);

        // Current password is not needed when resetting with a token
        if (isPublic) {
            currpasswordInput.setVisibility(View.GONE);
        } else {
            currpasswordInput.setVisibility(View.VISIBLE);
        }
        newPasswordInput = (EditText) view.findViewById(R.id.password_new);
        confirmPasswordInput = (EditText) view.findViewById(R.id.password_confirm);
        messageView = (TextView) view.findViewById(R.id.message);
        submitButton = (Button) view.findViewById(R.id.reset_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In token mode oldPassword stays empty and is never sent, so the map holds either
                // token or oldPassword, not both.
                String oldPassword = "";
                String newPassword = "";
                String confirmPassword = "";

                if(! isPublic) {
                    oldPassword = currpasswordInput.getText().toString();
                }
                newPassword = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();

                Map<String, String> userDetails = new HashMap<>();
                if (isPublic) {
                    userDetails.put(TOKEN, token);
                } else {
                    userDetails.put(CURRPASSWORD, oldPassword);
                }

                // Both values are sent exactly as typed, with no comparison made here.
                userDetails.put(PASSWORD,newPassword);
                userDetails.put(CONFPASSWORD,confirmPassword);


                // The current dialog field is passed in and the returned dialog is kept for the
                // callbacks to dismiss. The message comes from langresources when logged in, else
                // from the app's string resources.
                progressDialog = GeneralUtils.showProgress(getActivity(),
                        progressDialog,
                        myApp.isLoggedIn()? myApp.langresources.get("common.processingMessage") : getString(R.string.message_processing));

                BackendService.resetPassword(userDetails, isPublic, new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        // Dismissed before the isAdded check so the dialog closes even if the
                        // screen has gone.
                        progressDialog.dismiss();
                        // Nothing more once the screen is gone (left or re-created) meanwhile.
                        if (!isAdded()) {
                            return;
                        }
                        if(response.isSuccessful()) {
                            JsonNode responseJson = response.body();
                            // Success requires the first entry of messages to have severity
                            // "success". Any other answer, even with an HTTP success status or an
                            // empty body, goes to handleErrorBody.
                            if (responseJson != null && "success".equals(responseJson.path("messages").path(0).path("severity").textValue())) {
                                // Token mode shows a success toast, localised when logged in, and
                                // then logs out. The other modes go on to MainActivity.
                                if(isPublic) {
                                    Toast.makeText(ResetPasswordFragment.this.getActivity(),
                                            myApp.isLoggedIn()? myApp.langresources.get("epayslip.message.common.0003") : getString(R.string.message_successful),
                                            Toast.LENGTH_LONG).show();
                                    ((BaseActivity) getActivity()).logout();
                                }else {
                                    Intent launchNextActivity = new Intent(ResetPasswordFragment.this.getActivity(), MainActivity.class);
                                    startActivity(launchNextActivity);

                                }

                            } else {
                                GeneralUtils.handleErrorBody(call, response, ResetPasswordFragment.this.getActivity());
                            }
                        } else {
                            // Non-2xx statuses take the same error path as an unsuccessful
                            // message.
                            GeneralUtils.handleErrorBody(call, response, ResetPasswordFragment.this.getActivity());
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        // Network or conversion failure: dismiss first, then report through
                        // onHTTPError with a localised message when logged in.
                        progressDialog.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        GeneralUtils.onHTTPError(TAG,ResetPasswordFragment.this.getActivity(),
                                myApp.isLoggedIn()? myApp.langresources.get("epayslip.message.common.0002") : getString(R.string.error_server_unexpected), call, t);
                    }
                }
                );

            }
        });

        cancelButton = (Button) view.findViewById(R.id.reset_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // From the menu, Cancel only returns to the previous screen. Otherwise it logs out
                // and then calls refreshService.
                if(isFromMenu){
                    // Goes back through the activity, leaving the session as it is.
                    getActivity().onBackPressed();
                } else {
                    ((BaseActivity) getActivity()).logout();
                    BackendService.refreshService(getActivity());
                }
            }
        });

        // Runs after every view has been looked up, so the translated texts override the layout's
        // defaults.
        updateLabels(view);

        return view;
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();

    }

}
