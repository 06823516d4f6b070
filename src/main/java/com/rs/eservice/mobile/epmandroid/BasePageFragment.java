package com.rs.eservice.mobile.epmandroid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared base for form pages. Subclasses set pageEditable and override updateFormFromUI; this
 * class drives the action button bar, the options menu and the save, confirm and send-back calls.
 */
public class BasePageFragment extends BaseDataFragment {
    private static final String TAG = "BasePageFragment";

    /**
     * Pages that edit the form set this before their view is built. setActionButtonBar and
     * onCreateOptionsMenu both branch on it.
     */
    protected boolean pageEditable = false;
    protected LinearLayout main_button_bar;
    protected Button button_save;
    protected Button button_confirm;
    protected Button button_sendback;
    protected Menu pageMenu;

    public BasePageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);    // enable app menu
    }

    protected void setEnableHomeButton(boolean isEnabled) {
        ((BaseActivity) getActivity()).setEnableHomeButton(isEnabled);
    }

    /**
     * Runs on every onResume. View lookups are cached in the fields. If any needed view is
     * missing, it logs and returns early, leaving the bar's visibility unchanged. Listeners are
     * set again on each call, replacing the previous ones.
     */
    protected void setActionButtonBar() {
        if (main_button_bar == null) {
            main_button_bar = getActivity().findViewById(R.id.main_button_bar);
        }

        if (main_button_bar == null) {
            Log.e(TAG, "Error in setActionButtonBar: cannot find main_button_bar");
            return;
        }

        if (pageEditable) {
            if (button_confirm == null) {
                button_confirm = getActivity().findViewById(R.id.main_button_confirm);
            }

            if (button_confirm == null) {
                Log.e(TAG, "Error in setActionButtonBar: cannot find button_confirm");
                return;
            }

            if (button_save == null) {
                button_save = getActivity().findViewById(R.id.main_button_save);
            }

            if (button_save == null) {
                Log.e(TAG, "Error in setActionButtonBar: cannot find button_save");
                return;
            }

            if (button_sendback == null) {
                button_sendback = getActivity().findViewById(R.id.main_button_sendback);
            }

            if (button_sendback == null) {
                Log.e(TAG, "Error in setActionButtonBar: cannot find button_sendback");
                return;
            }

            // Saving also leaves edit mode, but only once the save call succeeds. saveEpmForm
            // calls back only on success, so on an error the page stays in edit mode.
            button_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveEpmForm(new GeneralUtils.GenericCallBack() {
                        @Override
                        public void onComplete(Object response, boolean success) {
                            refreshData();

                            // trigger edit mode to false
                            ((BaseActivity) getActivity()).setEditMode(false);

                            // broadcast edit mode changed
                            Intent intent = new Intent("com.rs.eservicemobileandroid.EDITMODE_CHANGED");
                            getActivity().sendBroadcast(intent);

                            // refresh options menu
                            setMenu(false);

                            // hide main_button_bar
                            if (main_button_bar != null) {
                                main_button_bar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            button_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message's {0} and {1} placeholders take the appraisee's display name and
                    // the form year. For example, "Confirm {0} ({1})" with name "X" and year "Y"
                    // becomes "Confirm X (Y)". A missing field becomes "" through asText.
                    String confirmText = getMsg("epm2.msg.confirmText");
                    String displayName = getActiveForm().path("employee").path("displayName").asText();
                    String year = getActiveForm().path("year").asText();
                    confirmText = StringUtils.replace(confirmText, "{0}", displayName);
                    confirmText = StringUtils.replace(confirmText, "{1}", year);

                    GeneralUtils.showConfirmDialog(BasePageFragment.this.getActivity(), confirmText, new GeneralUtils.GenericCallBack() {
                        @Override
                        public void onComplete(Object response, boolean success) {
                            // The "confirm" action is sent only if the user accepts the dialog.
                            if (success) {
                                epmFormAction("confirm", new GeneralUtils.GenericCallBack() {
                                    @Override
                                    public void onComplete(Object response, boolean success) {
                                        // trigger edit mode to false
                                        ((BaseActivity) getActivity()).setEditMode(false);

                                        // broadcast edit mode changed
                                        Intent intent = new Intent("com.rs.eservicemobileandroid.EDITMODE_CHANGED");
                                        getActivity().sendBroadcast(intent);

                                        // refresh options menu
                                        setMenu(false);

                                        // hide main_button_bar
                                        if (main_button_bar != null) {
                                            main_button_bar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            });

            button_sendback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send-back posts the "submit" action on the form.
                    epmFormAction("submit", new GeneralUtils.GenericCallBack() {
                        @Override
                        public void onComplete(Object response, boolean success) {
                            // trigger edit mode to false
                            ((BaseActivity) getActivity()).setEditMode(false);

                            // broadcast edit mode changed
                            Intent intent = new Intent("com.rs.eservicemobileandroid.EDITMODE_CHANGED");
                            getActivity().sendBroadcast(intent);

                            // refresh options menu
                            setMenu(false);

                            // hide main_button_bar
                            if (main_button_bar != null) {
                                main_button_bar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            // Confirm alone is shown to the manager while the state is UNDER_REVIEW. Both buttons
            // are shown to the next-level manager at SECOND_APPRAISER_REV. Otherwise both are
            // hidden, and only save remains.
            if (isManager() && getActiveForm().path("state").asText().equals("UNDER_REVIEW")) {
                button_confirm.setVisibility(View.VISIBLE);
                button_sendback.setVisibility(View.GONE);

            } else if (isNextLevelManager() && getActiveForm().path("state").asText().equals("SECOND_APPRAISER_REV")) {
                button_sendback.setVisibility(View.VISIBLE);
                button_confirm.setVisibility(View.VISIBLE);
            } else {
                button_confirm.setVisibility(View.GONE);
                button_sendback.setVisibility(View.GONE);
            }

            if (button_save != null) button_save.setText(getMsg("common.button.save"));
            if (button_confirm != null) button_confirm.setText(getMsg("epm.button.yearEndConfirm"));
            if (button_sendback != null) button_sendback.setText(getMsg("epm.appraisal.form.button.sendBack"));
        }

        // The bar is visible only when all three checks pass. When pageEditable is false the block
        // above is skipped, and the bar is always hidden.
        if (isEditable() && pageEditable && formEditable()) {
            main_button_bar.setVisibility(View.VISIBLE);
        } else {
            main_button_bar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionButtonBar();
    }

    /**
     * Both setup methods clear the menu first, so repeated calls don't duplicate items. The titles
     * are then overwritten with localized text from getMsg.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // opens when options menu is clicked
        if (pageEditable && formEditable()) {
            setupFormMenu(menu, inflater);
        } else {
            setupMainMenu(menu, inflater);
        }

        // update menu items text
        if (pageMenu != null) {
            for (int i = 0; i < pageMenu.size(); i++) {
                switch (pageMenu.getItem(i).getItemId()) {
                    case R.id.menu_edit:
                        pageMenu.getItem(i).setTitle(getMsg("epm.appraisal.form.button.edit"));
                        break;
                    case R.id.menu_cancel_edit:
                    {
                        pageMenu.getItem(i).setTitle(getMsg("epm2.button.cancelEdit"));
                        break;
                    }
                    case R.id.menu_logout:
                        pageMenu.getItem(i).setTitle(getMsg("menu.logout"));
                        break;
                    case R.id.menu_resetpasswd:
                        pageMenu.getItem(i).setTitle(getMsg("login.button.resetPassword"));
                        break;
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return handleFormMenu(item);
    }

    protected void setupFormMenu(Menu menu, MenuInflater inflater) {
        //Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.menu_form, menu);

        // set values
        pageMenu = menu;

        // Edit mode is read from the activity, so a rebuilt menu matches the current state.
        boolean editMode = ((BaseActivity) getActivity()).editMode;
        setMenu(editMode);
    }

    protected void setupMainMenu(Menu menu, MenuInflater inflater) {
        //Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        // set values
        pageMenu = menu;
    }

    protected boolean handleFormMenu(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // The form is locked on the server before edit mode is entered. Edit mode, the
            // broadcast, the menu and the bar change only if the lock call succeeds.
            case R.id.menu_edit: {
                // lock the form for editing
                progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getResources().getString(R.string.message_processing));

                BackendService.epmFormAction(getActiveForm().path("id").asText(), "lock", new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        // This is the UI thread so we can manipulate UI components from here.
                        progressDialog.dismiss();
                        if (getActivity() == null) return; // the page was left meanwhile
                        if (!response.isSuccessful()) {
                            GeneralUtils.handleErrorBody(call, response, getActivity());
                        } else {
                            // trigger edit mode
                            ((BaseActivity) getActivity()).setEditMode(true);

                            // broadcast edit mode changed
                            Intent intent = new Intent("com.rs.eservicemobileandroid.EDITMODE_CHANGED");
                            getActivity().sendBroadcast(intent);

                            // refresh options menu
                            setMenu(true);

                            // show main_button_bar
                            if (main_button_bar != null) {
                                main_button_bar.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        // This is the UI thread so we can manipulate UI components from here.
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        String errorText =  getResources().getString(R.string.error_get_user_info);
                        GeneralUtils.onHTTPError(TAG, getActivity(), errorText, call, t);
                    }
                });

                return true;
            }

            // Unlocking mirrors the lock case. The page leaves edit mode only if the server
            // accepts "unlock".
            case R.id.menu_cancel_edit: {
                // unlock the form
                progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getResources().getString(R.string.message_processing));

                BackendService.epmFormAction(getActiveForm().path("id").asText(), "unlock", new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        // This is the UI thread so we can manipulate UI components from here.
                        progressDialog.dismiss();
                        if (getActivity() == null) return; // the page was left meanwhile
                        if (!response.isSuccessful()) {
                            GeneralUtils.handleErrorBody(call, response, getActivity());
                        } else {
                            // leave edit mode
                            ((BaseActivity) getActivity()).setEditMode(false);

                            // broadcast edit mode changed
                            Intent intent = new Intent("com.rs.eservicemobileandroid.EDITMODE_CHANGED");
                            getActivity().sendBroadcast(intent);

                            // refresh options menu
                            setMenu(false);

                            // hide main_button_bar
                            if (main_button_bar != null) {
                                main_button_bar.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        // This is the UI thread so we can manipulate UI components from here.
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        String errorText =  getResources().getString(R.string.error_get_user_info);
                        GeneralUtils.onHTTPError(TAG, getActivity(), errorText, call, t);
                    }
                });

                return true;
            }
            case R.id.menu_resetpasswd:
                ((BaseActivity) getActivity()).replaceFragment(ResetPasswordFragment.newInstance(null, null), R.id.main_fragment_container, true, null);
                return true;

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.menu_logout:
                ((BaseActivity) getActivity()).logout();
                return true;

            // Unhandled items go to the superclass, and its result is returned.
            default:
                // not handled
                item.setEnabled(true);
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * pageMenu must hold at least two items. Item 0 is shown outside edit mode and item 1 inside
     * it.
     */
    private void setMenu(boolean editMode) {
        if (editMode == false) {
            pageMenu.getItem(0).setVisible(true);
            pageMenu.getItem(1).setVisible(false);
        } else {
            pageMenu.getItem(0).setVisible(false);
            pageMenu.getItem(1).setVisible(true);
        }
    }

    // empty implementation, specific pages to implement this
    protected void updateFormFromUI() {

    }

    /**
     * updateFormFromUI runs first, so the posted body carries the values on screen. On success,
     * data[0] of the response replaces the active form, the first message is shown as a toast, and
     * the callback gets the new form. On an HTTP error or failure, the callback is never called,
     * nor when the page was left before the answer came.
     */
    protected void saveEpmForm(final GeneralUtils.GenericCallBack callBack) {
        updateFormFromUI();

        // send the form to the api, put the returned form on screen
        progressDialog =  GeneralUtils.showProgress(getActivity(), progressDialog, "Processing");

        BackendService.saveEpmForm(GeneralUtils.getStandardJsonBody(getActiveForm()), new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                // This is the UI thread so we can manipulate UI components from here.
                progressDialog.dismiss();
                if (getActivity() == null) return; // the page was left meanwhile
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());
                } else {
                    // onResponse is on the UI thread.
                    JsonNode res = response.body();

                    JsonNode form = res.path("data").path(0);
                    setActiveForm(form);

                    JsonNode messages = res.path("messages");
                    Toast.makeText(getActivity(), messages.path(0).path("text").textValue(), Toast.LENGTH_LONG).show();

                    callBack.onComplete(form, true);
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                // This is the UI thread so we can manipulate UI components from here.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                String errorText =  getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG, getActivity(), errorText, call, t);
            }
        });

    }

    /**
     * Same flow as saveEpmForm, but the form is posted with the given action name, for example
     * "confirm" or "submit".
     */
    protected void epmFormAction(String action, final GeneralUtils.GenericCallBack callBack) {
        updateFormFromUI();

        // send the form action to the api, put the returned form on screen
        progressDialog =  GeneralUtils.showProgress(getActivity(), progressDialog, "Processing");

        BackendService.postEpmFormAction(action, GeneralUtils.getStandardJsonBody(getActiveForm()), new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                // This is the UI thread so we can manipulate UI components from here.
                progressDialog.dismiss();
                if (getActivity() == null) return; // the page was left meanwhile
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());
                } else {
                    // onResponse is on the UI thread.
                    JsonNode res = response.body();

                    JsonNode form = res.path("data").path(0);
                    setActiveForm(form);

                    JsonNode messages = res.path("messages");
                    Toast.makeText(getActivity(), messages.path(0).path("text").textValue(), Toast.LENGTH_LONG).show();

                    callBack.onComplete(form, true);
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                // This is the UI thread so we can manipulate UI components from here.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                String errorText =  getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG, getActivity(), errorText, call, t);
            }
        });

    }

    @Override
    void updateLabels() {
        super.updateLabels();
    }

    /**
     * Pulls screen values into the active form whenever the page is left, even without a save, so
     * they are not lost.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateFormFromUI();
    }
}
