/*
 * Runs a staff member's security-question check before a password reset. getSecurityQuestions
 * fetches a question set for the staff id, shows it in a RecyclerView and sizes answersArray. Each
 * row's TextWatcher writes typed text into answersArray at the row's position. Submitting sends
 * questionsArray, answersArray and validateType to BackendService. A success reply without a token
 * loads the second set ("randomb"), one with a token opens ResetPasswordFragment, and a wrong
 * answer or HTTP error reloads the current set. questionType, validateType, questionsArray and
 * answersArray are shared state, so a fetch must complete before a submit.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles Security Questions Fragment.
 */
public class SecQuestionsFragment extends Fragment {

    /**
     * Also passed to GeneralUtils.onHTTPError as the log tag.
     */
    public static final String TAG = "SecQuestionsFragment";

    /**
     * The fragment argument representing the staff id that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "staff_id";

    /**
     * Static, so all instances share it; assigned from the hosting activity's application in
     * onCreateView.
     */
    private static EserviceApplication myApp;

    private Button cancelButton;
    private Button submitButton;
    private RecyclerView recyclerView;

    /**
     * The "data" node of the latest questions reply; shown row by row and sent back unchanged on
     * validation.
     */
    private JsonNode questionsArray;
    /**
     * Starts as "randoma" and switches to "randomb" after a first success with no token; reloads
     * reuse it.
     */
    private String questionType;
    /**
     * Derived from questionType in getSecurityQuestions: "randoma" gives "validatea", "randomb"
     * gives "validateb".
     */
    private String validateType;
    /**
     * One slot per question, reallocated on every successful fetch, so a reload discards typed
     * answers; untouched slots stay null.
     */
    private String[] answersArray;

    private ProgressDialog progressDialog;

    public static SecQuestionsFragment newInstance(String myStaffId) {
        Bundle args = new Bundle();
        // Stored as a String, which is why onCreateView can read it back with getString.
        args.putSerializable(ARG_ITEM_ID, myStaffId);

        SecQuestionsFragment fragment = new SecQuestionsFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_secquestions, container, false);
        recyclerView = view.findViewById(R.id.sec_questions_recycler);

        myApp = (EserviceApplication) this.getActivity().getApplication();

        // handle arguments
        final Bundle argument = getArguments();
        final String staffId =  argument.getString(ARG_ITEM_ID);

        // Get security questions
        questionType = "randoma";
        // Starts the first stage; submitting before this reply arrives sends null questions and
        // answers.
        getSecurityQuestions(staffId, questionType);

        // handle submit button press
        submitButton = view.findViewById(R.id.secquestions_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                validateQuestions(staffId);
            }
        });

        // handle cancel button press
        cancelButton = view.findViewById(R.id.secquestions_cancel_button);
        // Cancel logs out through the hosting BaseActivity, which must be a BaseActivity, then
        // refreshes BackendService.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ((BaseActivity) getActivity()).logout();
                BackendService.refreshService(getActivity());
            }
        });

        // Set title
        ((TextView) view.findViewById(R.id.sec_questions_title)).setText(getResources().getString(R.string.title_sec_questions_type_a));

        return view;
    }

    /**
     * Check the answers
     */
    private void validateQuestions(final String staffId) {
        // Answers are sent exactly as typed; nothing here checks for empty ones.
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,
                getResources().getString(R.string.message_processing));

        BackendService.validateSecurityQuestions(questionsArray, answersArray,  staffId, validateType,
                new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        // Nothing more once the screen is gone (left or re-created) meanwhile.
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            // Only a data[0].result text of "success" passes; any other text is
                            // treated as wrong answers.
                            if (response.body().path("data").path(0).path("result").
                                    textValue().equals("success")) {

                                progressDialog.dismiss();
                                JsonNode tokenNode = response.body().path("data").path(0).path("token");
                                // A missing token means the first stage passed and the second set
                                // is required; a present token means the check is complete.
                                if (tokenNode.isMissingNode()) {
                                    // Changed before the fetch so later reloads and the next
                                    // validateType follow the second set.
                                    questionType = "randomb";
                                    getSecurityQuestions(staffId, questionType);

                                    // Update the title
                                    ((TextView) getView().findViewById(R.id.sec_questions_title)).
                                            setText(getResources().getString(R.string.title_sec_questions_type_b));
                                } else {
                                    // go to reset password screen
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.login_main_fragment_container,
                                                    ResetPasswordFragment.newInstance(tokenNode.textValue(), null))
                                            .commit();
                                }

                            } else {
                                progressDialog.dismiss();

                                // The same set is fetched again, which also empties answersArray,
                                // so the user re-enters every answer.
                                getSecurityQuestions(staffId, questionType);

                                Toast toast = Toast.makeText(getActivity(),
                                        getResources().getString(R.string.error_validate_sec_questions),
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }

                        } else {
                            progressDialog.dismiss();

                            // Reloaded before the error body is handled, mirroring the
                            // wrong-answer path.
                            getSecurityQuestions(staffId, questionType);

                            GeneralUtils.handleErrorBody(call,response, getContext(), true);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        if (!isAdded()) {
                            return;
                        }
                        GeneralUtils.onHTTPError(TAG, getActivity(),
                                getResources().getString(R.string.error_server_unexpected),
                                call, t);

                        // Unlike the other failure paths, no reload follows, so the current
                        // questions and answers stay in place.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Get the security questions
     */
    private void getSecurityQuestions(final String staffId, String questionType) {
        // Any other type leaves validateType at its previous value.
        switch (questionType) {
            case "randoma": {
                validateType = "validatea";
                break;
            }
            case "randomb": {
                validateType = "validateb";
                break;
            }
        }

        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,
                getResources().getString(R.string.message_processing));

        BackendService.getSecurityQuestions(staffId, questionType, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                // Dismissed before the isAdded check, so the dialog closes even when the screen is
                // gone.
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }

                if (response.isSuccessful()) {

                    questionsArray = response.body().path("data");

                    if (questionsArray != null) {
                        // A new adapter is created for every reply, so the list always shows the
                        // latest set.
                        setupRecyclerView(recyclerView, questionsArray);

                        // Sized to the question count: 3 questions give slots 0 to 2, matching row
                        // positions.
                        answersArray = new String[questionsArray.size()];

                    } else {
                        GeneralUtils.onHTTPError(TAG, getActivity(),
                                getResources().getString(R.string.error_server_unexpected),
                                call, null);
                    }

                } else {
                    GeneralUtils.handleErrorBody(call,response, getActivity(), true);
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }

                GeneralUtils.onHTTPError(TAG, getActivity(),
                        getResources().getString(R.string.error_server_unexpected),
                        call, t);
            }
        });

    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView, JsonNode questionsArray) {
        recyclerView.setAdapter(new SecRecyclerViewAdapter(questionsArray));

        // Add bottom divider to each item, once: the questions are reloaded into the same list
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        }
    }

    @Override
    public void onAttach(Context context) {
        // These lifecycle overrides only call the superclass.
        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    /* Lifecycle callbacks */

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Inner class, so its listeners write straight into the fragment's answersArray.
     */
    public class SecRecyclerViewAdapter
            extends RecyclerView.Adapter<SecRecyclerViewAdapter.ViewHolder> {

        private final JsonNode mQuestionsArray;


        public SecRecyclerViewAdapter(JsonNode questions) {
            mQuestionsArray = questions;
        }

        @Override
        public int getItemCount() {
            // The number of rows equals the number of elements in the questions array.
            return mQuestionsArray.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sec_question_item, parent, false);
            // Each holder gets its own listener, attached once in the constructor; when a holder
            // is recycled, only the listener's position changes.
            return new ViewHolder(view, new EditTextListener());
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JsonNode questionObj = mQuestionsArray.path(position);

            holder.question.setText(questionObj.path("question").textValue());

            // Repoints the listener so text typed in this row lands in the slot of the question
            // now bound to it.
            holder.editTextListener.updatePosition(holder.getAdapterPosition());

        }



        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView question;
            public EditText answer;
            public EditTextListener editTextListener;

            public ViewHolder(View view, EditTextListener editTextListener) {
                super(view);
                question = view.findViewById(R.id.sec_question_text);
                answer = view.findViewById(R.id.sec_question_answer);

                this.editTextListener = editTextListener;
                answer.addTextChangedListener(editTextListener);
            }
        }

        private class EditTextListener implements TextWatcher {

            /**
             * Index into answersArray, updated on every bind.
             */
            private int position;

            public void updatePosition(int position) {
                this.position = position;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change overwrites the slot with the whole current text: typing "a" then "b"
                // leaves "ab".
                answersArray[position] = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        }
    }
}
