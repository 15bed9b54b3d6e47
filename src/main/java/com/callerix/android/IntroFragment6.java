/*
 * Runs the login screen of the intro flow and sends the user on to either the main screen or the
 * email check screen. Email login posts the typed email and password to the session endpoint
 * through a Volley queue. When the response's first key is "data", the user fields, the
 * remember-me cookie and a music option are stored in the "Singbro preference" store, and then
 * MainActivity starts. Facebook login fetches the id and email with a Graph request and passes
 * them, with the token, to CheckEmailActivity, as the sign-up button does with empty values. A
 * CookieManager installed as the process default collects server cookies for saveLoginCookie.
 */
package com.callerix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroFragment6 extends Fragment {
    private static final String LOGIN_URL = "https://songshare.example/api/session.json";
    /**
     * Static handle reassigned to whichever instance most recently built its view.
     */
    public static IntroFragment6 instance;
    View view;
    EditText loginEmail;
    EditText loginPassword;
    TextView loginButton;
    ProgressDialog progressDialog;
    LinearLayout signUpButton;
    LoginButton fbLoginButton;
    CallbackManager callbackManager;
    /**
     * These start empty so the equals("") checks in the Graph callback's catch branch are well
     * defined even when the response fills none of them.
     */
    String facebookToken = "";
    String facebookEmail = "";
    String facebookId = "";
    CookieSaver cookieSaver;
    CookieManager cookieManager;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment is not being placed in a layout, so no view is built and
        // nothing below is wired.
        if(container == null) {
            return null;
        }

        // The SDK is initialised before inflation because the layout contains Facebook's
        // LoginButton; this depends on IntroActivity.iInstance already being set.
        FacebookSdk.sdkInitialize(IntroActivity.iInstance.getApplicationContext());
        // The login button's callback is registered on this manager below.
        callbackManager = CallbackManager.Factory.create();

        view = inflater.inflate(R.layout.fragment_intro6, container, false);
        instance = this;

        loginEmail = (EditText) view.findViewById(R.id.loginEmail);
        loginPassword = (EditText) view.findViewById(R.id.loginPassword);
        loginButton = (TextView) view.findViewById(R.id.loginButton);
        fbLoginButton = (LoginButton) view.findViewById(R.id.fbLoginButton);
        signUpButton = (LinearLayout) view.findViewById(R.id.signUpButton);

        loginEmail.getBackground().setColorFilter(0xff404040, PorterDuff.Mode.SRC_ATOP);
        loginPassword.getBackground().setColorFilter(0xff404040, PorterDuff.Mode.SRC_ATOP);

        loginEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The email permission matches the "id,email" fields asked for in the Graph request.
        fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookToken = loginResult.getAccessToken().getToken();
                Log.d("Singbro facebook", "access token received");

                // Runs asynchronously after the token is known. getString throws if a field is
                // absent; id is read first, so a missing email leaves facebookId set and
                // facebookEmail at "", and the catch branch then continues to sign-up.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v("LoginActivity", response.toString());

                        try {
                            facebookId = object.getString("id");
                            facebookEmail = object.getString("email");
                            Log.d("Singbro facebook", facebookEmail + ", " + facebookId);

                            Intent goSignUp = new Intent(getContext(), CheckEmailActivity.class);
                            goSignUp.putExtra("Singbro facebook email", facebookEmail);
                            goSignUp.putExtra("Singbro facebook token", facebookToken);
                            goSignUp.putExtra("Singbro facebook id", facebookId);

                            startActivity(goSignUp);

                        } catch (JSONException e) {

                            // Sign-up without an email is only allowed when the id and token are known
                            if(!facebookEmail.equals("") || facebookId.equals("") || facebookToken.equals("")) {
                                // Reached when an email is already set, or when the id or token is
                                // missing; the Facebook session is dropped and the hosting
                                // activity closes.
                                Toast.makeText(getContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();

                                LoginManager.getInstance().logOut();
                                getActivity().finish();
                            }

                            else {
                                Intent goSignUp = new Intent(getContext(), CheckEmailActivity.class);
                                goSignUp.putExtra("Singbro facebook email", facebookEmail);
                                goSignUp.putExtra("Singbro facebook token", facebookToken);
                                goSignUp.putExtra("Singbro facebook id", facebookId);

                                startActivity(goSignUp);
                            }

                            e.printStackTrace();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Logging out on cancel clears any partial Facebook session so the next attempt
                // starts fresh.
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException error) {

                Log.e("Singbro Facebook", error.getMessage().toString());
            }

        });

        // Mode 0 is MODE_PRIVATE; this is the same preference file the login response writes to.
        cookieSaver = new CookieSaver(getActivity().getSharedPreferences("Singbro preference", 0));
        cookieManager = new CookieManager();
        // setDefault is process-wide: connections that use the default handler record their
        // cookies in this manager, which saveLoginCookie reads after a successful login.
        CookieHandler.setDefault(cookieManager);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is checked for emptiness; an empty password is still posted.
                if (loginEmail.getText().toString().length() == 0) {
                    Toast.makeText(getContext(), getString(R.string.input_email), Toast.LENGTH_SHORT).show();
                } else {
                    loginSession();
                }
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes empty strings in the same three extras the Facebook path fills.
                Intent checkEmail = new Intent(getContext(), CheckEmailActivity.class);
                checkEmail.putExtra("Singbro facebook email", "");
                checkEmail.putExtra("Singbro facebook token", "");
                checkEmail.putExtra("Singbro facebook id", "");

                startActivity(checkEmail);
            }
        });


        return view;
    }

    /**
     * Kept in a field so the response and error callbacks can dismiss it.
     */
    public void setDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authenticating));
        progressDialog.show();
    }

    public void loginSession() {
        String email = loginEmail.getText().toString();

        if(email.length() > 0) {
            if (email.charAt(email.length() - 1) == ' ')
                email = email.substring(0, email.length() - 1);
        }

        // The analytics event is sent before the connectivity check, so it is recorded even when
        // offline.
        Violet.getInstance().trackEvent(getString(R.string.category_intro), getString(R.string.action_click), getString(R.string.label_login));

        if(checkInternet()) {
            setDialog();

            RequestQueue requestQueue = Violet.getRequestQueue(getContext());
            // A final copy is needed so the anonymous listener and getParams can capture the
            // trimmed email.
            final String finalEmail = email;
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, LOGIN_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The user left the screen while the request was in flight.
                            if (getActivity() == null) return;

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                progressDialog.dismiss();
                                // Success is recognised only when the first key of the response
                                // object is "data"; any other first key gives the login-failure
                                // toast.
                                if (jsonObject.names().get(0).equals("data")) {
                                    ArtistInfo user = JSONParser.getArtist(jsonObject.optJSONObject("data").optJSONObject("user"));

                                    String code = user.code;
                                    String username = user.username;
                                    String imageUrl = user.imageUrl;
                                    Log.d("SingbroID", username);

                                    // The trimmed email is saved, not the raw field text.
                                    cookieSaver.saveEmail(finalEmail);
                                    cookieSaver.saveUserCode(code);
                                    cookieSaver.saveUsername(username);
                                    cookieSaver.saveImageURL(imageUrl);

                                    // Must run after the response, when the cookie manager has
                                    // received the server's cookies.
                                    saveLoginCookie();

                                    sharedPreferences = getActivity().getSharedPreferences("Singbro preference", 0);
                                    editor = sharedPreferences.edit();

                                    // Below Lollipop the option is always music; otherwise it switches.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                        editor.putInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_ALWAYS_MUSIC);

                                    else editor.putInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_SWITCH_MUSIC);
                                    editor.commit();

                                    Intent goMain = new Intent(getContext(), MainActivity.class);
                                    goMain.putExtra("username", username);
                                    startActivity(goMain);
                                    // Finishing the host activity keeps the back button from
                                    // returning to the intro flow.
                                    getActivity().finish();

                                } else {
                                    Toast.makeText(getContext(), getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            progressDialog.dismiss();

                            // If an error carries no response body, for example a timeout, only
                            // the dialog is dismissed and no toast is shown.
                            if (error == null)
                                Toast.makeText(getContext(), getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                            else if (error.networkResponse != null && error.networkResponse.data != null) {
                                // The server's error body is reduced to its "msg" field by
                                // trimError, with a fixed fallback text.
                                Toast.makeText(getContext(), JSONParser.trimError(new String(error.networkResponse.data)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }) {
                //Send post string params
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it builds the request body, so the password is read
                    // at send time, not when the button was tapped.
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("email", finalEmail);
                    params.put("password", loginPassword.getText().toString());

                    return params;
                }
            };

            requestQueue.add(stringRequest);

        }
        else {
            Toast.makeText(getContext(), getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
        }
    }


    public void saveLoginCookie() {
        // Goes through every stored cookie and passes each one named remember_me_token to
        // CookieSaver.
        for(int i = 0; i< cookieManager.getCookieStore().getCookies().size(); i++) {
            if(cookieManager.getCookieStore().getCookies().get(i).getName().equals("remember_me_token"))
                cookieSaver.saveCookie(cookieManager.getCookieStore().getCookies().get(i));
        }
    }

    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null active network means one is selected, not that the server can be reached.
        return (cm.getActiveNetworkInfo() != null);
    }
}
