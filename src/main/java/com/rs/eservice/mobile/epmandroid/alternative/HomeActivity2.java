/*
 * Shows a home menu whose buttons open other screens and whose layout animates into a final
 * arrangement. onCreate wires each button to start an activity or log out, and loads a second
 * constraint set from another layout file. animate applies that set to the root constraint layout
 * inside a two-second ChangeBounds transition, so the views move from their initial to their final
 * positions. It runs shortly after each resume and whenever the greeting is tapped.
 */
package com.rs.eservice.mobile.epmandroid.alternative;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.rs.eservice.mobile.epmandroid.BaseActivity;
import com.rs.eservice.mobile.epmandroid.EserviceApplication;
import com.rs.eservice.mobile.epmandroid.MainActivity;
import com.rs.eservice.mobile.epmandroid.R;

public class HomeActivity2 extends BaseActivity {
    private static final String TAG  = "HomeActivity2";
    TextView homeGreetingView;
    TextView myappraisalButtonView;
    TextView messagesButtonView;
    TextView logoutTextView;
    TextView peerCommentsButtonView;
    private ProgressDialog progressDialog;

    EserviceApplication myApp;

    ConstraintSet constraintSet_initial;
    ConstraintSet constraintSet_final;
    ConstraintLayout initiallayout;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_home2);
        myApp = (EserviceApplication) getApplication();
        messagesButtonView = findViewById(R.id.messages_button);
        myappraisalButtonView = findViewById(R.id.myappraisal_button);
        homeGreetingView = findViewById(R.id.home_greeting);
        peerCommentsButtonView = findViewById(R.id.peer_comments_button);

        // Fixed greeting text; it is not read from the logged-in user.
        homeGreetingView.setText("Welcome Sam Taylor");

        logoutTextView = findViewById(R.id.logout_button);
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });


        myappraisalButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(MainActivity.class);
            }
        });

        messagesButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The messages button opens the dashboard screen, while the chat screen sits
                // behind the peer comments button.
                startActivity(DashboardActivity.class);
            }
        });

        peerCommentsButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ChatActivity.class);
            }
        });


        handler = new Handler();
        initiallayout = (ConstraintLayout) findViewById(R.id.home_container);
        constraintSet_final = new ConstraintSet();
        // clone reads only the constraints from that layout and matches views by id, so the final
        // layout must use the same ids as home_container's children.
        constraintSet_final.clone(this, R.layout.z_activity_home_final);

        homeGreetingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animate();
            }
        });



    }

    private void animate () {
        ChangeBounds transition = new ChangeBounds();
        transition.setDuration(2000);
        // beginDelayedTransition must come before applyTo so that the change in bounds is captured
        // and animated; in the reverse order the views would jump.
        TransitionManager.beginDelayedTransition(initiallayout, transition);
        constraintSet_final.applyTo(initiallayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs animate 100 ms after each resume. After the first run the final set is already
        // applied, so later runs move nothing unless the layout has changed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate();
            }
        }, 100);


    }
}
