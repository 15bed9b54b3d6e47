/*
 * Takes an email on the first sign-up screen, asks the server whether it is free, and on success
 * passes it to SignUpActivity. A click on the next button shows a progress dialog first. It then
 * rejects empty input or a missing network, and otherwise calls goSignUp, which posts the email as
 * a key/value pair. The response and error listeners dismiss the dialog held in the shared
 * progressDialog field, so setDialog must run before any request is queued.
 */
package com.callerix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment1 extends Fragment {
    Button emailSignUpNext, fbLoginBtn;
    EditText emailSignUp;
    View view;
    /**
     * Replaced by setDialog on every click; the request listeners dismiss whichever dialog this
     * field holds when they run.
     */
    ProgressDialog progressDialog;

    public static final String SIGN_UP_CHECK_EMAIL_URL = "https://songshare.example/api/users/exist_check.json";
    /**
     * Intent extra key under which the checked email is passed to SignUpActivity; the receiving
     * activity has to use this same key to read it.
     */
    public static final String SIGN_UP_EMAIL_TAG = "Singbro sign up email";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A null container means there is no parent to attach to, so no view is built and the
        // button fields stay null.
        if (container == null) {
            return null;
        } else {
            view = inflater.inflate(R.layout.fragment_login1, container, false);

            emailSignUpNext = (Button) view.findViewById(R.id.emailSignUpNext);
            fbLoginBtn = (Button) view.findViewById(R.id.fbLoginBtn);
            emailSignUp = (EditText) view.findViewById(R.id.emailSignUp);

            // Must run after the findViewById calls above, because it attaches listeners to those
            // fields.
            setButtons();
            return view;
        }
    }

    public void setDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();
    }

    void setButtons() {
        emailSignUpNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before validation, so each early exit below has to dismiss
                // it again.
                setDialog();
                // Only an exactly empty string is rejected; a value made of spaces still goes on
                // to the network check and the server request.
                if (emailSignUp.getText().toString().equals("")) {
                    Toast.makeText(getContext(), "Please input email", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else if (!checkInternet()) { // no internet connection
                    Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else {
                    goSignUp();
                }
            }
        });

        fbLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void goSignUp() {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        final CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, SIGN_UP_CHECK_EMAIL_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    // Only the code "0" counts as a free email; any other code, or a missing one
                    // (optString then gives ""), shows the generic error.
                    if (code.equals("0")) {
                        // email not taken, can use
                        progressDialog.dismiss();
                        Intent goSignUp = new Intent(getContext(), SignUpActivity.class);
                        goSignUp.putExtra(SIGN_UP_EMAIL_TAG, emailSignUp.getText().toString());
                        startActivity(goSignUp);
                        // Finishing the host activity keeps the back button from returning to this
                        // login screen.
                        getActivity().finish();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 400 reply is read as the email being taken; other failures, including no
                // response at all, only close the dialog.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    Toast.makeText(getContext(), "Account already exists!", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields key=email and value=<typed email>; the text is read when the
                // request builds its body, not at click time.
                HashMap<String, String> data = new HashMap<>();
                data.put("key", "email");
                data.put("value", emailSignUp.getText().toString());
                return data;
            }
        };
        requestQueue.add(stringRequest);
    }

    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any active network counts, even one still connecting; null means the device has no
        // active network at all.
        return activeNetwork != null;
    }
}
