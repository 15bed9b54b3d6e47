/*
 * Creates an account from the email passed in the intent plus the username and password typed
 * here, then logs the user straight in. The button checks for a non-blank username, a non-empty
 * password and an active network before signUp posts the three fields. On success, loginSession
 * posts the email and password to the session endpoint. A successful login stores the user's
 * details and the remember-me cookie through CookieSaver and picks a default playback option. It
 * then opens MainActivity and closes the intro screen and this one. One progress dialog, created
 * in signUp, spans both requests and is dismissed by whichever response ends the chain.
 */
package com.callerix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second sign-up step: username and password for the checked email. Creates the account, then
 * logs in the same way IntroFragment6.loginSession does.
 */
public class SignUpActivity extends AppCompatActivity {
    /**
     * Account-creation endpoint; LOGIN_URL below is called right after it succeeds.
     */
    private static final String SIGN_UP_URL = "https://songshare.example/api/users.json";
    // Same URL as IntroFragment6.LOGIN_URL.
    private static final String LOGIN_URL = "https://songshare.example/api/session.json";

    TextView signUpEmail;
    EditText signUpUsername, signUpPassword;
    Button signUpButton;
    ProgressDialog progressDialog;
    /**
     * Both default to "" so later checks such as facebookToken.equals("") and the email request
     * parameter need no null handling when an extra is missing.
     */
    String email = "";
    String facebookToken = "";
    CookieSaver cookieSaver;
    CookieManager cookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setTitle(R.string.screen_title_sign_up);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getStringExtra(LoginFragment1.SIGN_UP_EMAIL_TAG) != null)
            email = getIntent().getStringExtra(LoginFragment1.SIGN_UP_EMAIL_TAG);
        if (getIntent().getStringExtra(IntroActivity.FACEBOOK_TOKEN_TAG) != null)
            facebookToken = getIntent().getStringExtra(IntroActivity.FACEBOOK_TOKEN_TAG);

        signUpEmail = (TextView) findViewById(R.id.signUpEmail);
        signUpUsername = (EditText) findViewById(R.id.signUpUsername);
        signUpPassword = (EditText) findViewById(R.id.signUpPassword);
        signUpButton = (Button) findViewById(R.id.signUpButton);

        signUpEmail.setText(email);

        // CookieSaver writes to the same preference file that loginSession later edits for the
        // music option.
        cookieSaver = new CookieSaver(getSharedPreferences("Singbro preference", 0));
        // Installed as the process-wide default, so cookies set by the sign-up and login responses
        // land in this manager's store, where saveLoginCookie looks for them; connections through
        // HttpURLConnection elsewhere in the process use it too.
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: trimmed username, then password (not trimmed, so a password
                // of spaces passes), then network. Only the first failing check shows a toast.
                if (signUpUsername.getText().toString().trim().length() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.screens_input_username), Toast.LENGTH_SHORT).show();
                } else if (signUpPassword.getText().toString().length() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.screens_input_password), Toast.LENGTH_SHORT).show();
                } else if (!checkInternet()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                } else {
                    signUp();
                }
            }
        });
    }

    /**
     * Kept in a field so the response listeners of both signUp and loginSession can dismiss it.
     */
    public void setDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authenticating));
        progressDialog.show();
    }

    public void signUp() {
        setDialog();

        // The trimmed username is sent, while the password keeps any spaces the user typed.
        final String username = signUpUsername.getText().toString().trim();
        final String password = signUpPassword.getText().toString();

        RequestQueue requestQueue = Violet.getRequestQueue(this);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, SIGN_UP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog stays up here; loginSession's listeners dismiss it. The
                        // password captured at sign-up time is reused for the login.
                        loginSession(password);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        showError(error);
                    }
                }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Logs in with the email from the intent and the given password; on success it stores the
     * session locally and leaves for MainActivity.
     */
    public void loginSession(final String password) {
        RequestQueue requestQueue = Violet.getRequestQueue(this);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, LOGIN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A response whose first key is "data" counts as a successful login;
                            // any other first key, such as an error object, shows the
                            // login-failure toast.
                            if (jsonObject.names().get(0).equals("data")) {
                                ArtistInfo user = JSONParser.getArtist(jsonObject.optJSONObject("data").optJSONObject("user"));

                                // The user fields come from data.user, parsed by
                                // JSONParser.getArtist; the email comes from the intent.
                                cookieSaver.saveEmail(email);
                                cookieSaver.saveUserCode(user.code);
                                cookieSaver.saveUsername(user.username);
                                cookieSaver.saveImageURL(user.imageUrl);
                                // The token is stored only when the launching intent carried
                                // FACEBOOK_TOKEN_TAG, so a plain email sign-up leaves it unset.
                                if (!facebookToken.equals(""))
                                    cookieSaver.saveFacebookToken(facebookToken);

                                // Must come after the login response, because the
                                // remember_me_token cookie it looks for is set by this request.
                                saveLoginCookie();

                                SharedPreferences.Editor editor = getSharedPreferences("Singbro preference", 0).edit();
                                // Below Lollipop the playback option starts as
                                // OPTION_ALWAYS_MUSIC; from Lollipop on it starts as
                                // OPTION_SWITCH_MUSIC.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                    editor.putInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_ALWAYS_MUSIC);
                                else editor.putInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_SWITCH_MUSIC);
                                // commit writes synchronously, so the option is saved before
                                // MainActivity starts.
                                editor.commit();

                                Intent goMain = new Intent(getApplicationContext(), MainActivity.class);
                                goMain.putExtra("username", user.username);
                                startActivity(goMain);

                                // The intro screen is finished only when its static reference is
                                // set, so the chain also completes when no intro instance is held
                                // there.
                                if (IntroActivity.iInstance != null)
                                    IntroActivity.iInstance.finish();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body ends here with the generic toast; the dialog is
                            // already dismissed and the user stays on this screen.
                            Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        showError(error);
                    }
                }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the server's response body, trimmed by JSONParser.trimError, when the error carries
     * one; otherwise (no response or a null error) it shows the generic message.
     */
    void showError(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null)
            Toast.makeText(getApplicationContext(), JSONParser.trimError(new String(error.networkResponse.data)), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
    }

    public void saveLoginCookie() {
        // Scans every stored cookie and saves each one named remember_me_token; other cookies are
        // not persisted by this method.
        for (int i = 0; i < cookieManager.getCookieStore().getCookies().size(); i++) {
            if (cookieManager.getCookieStore().getCookies().get(i).getName().equals("remember_me_token"))
                cookieSaver.saveCookie(cookieManager.getCookieStore().getCookies().get(i));
        }
    }

    /**
     * True whenever the system reports an active network; the server itself is not contacted.
     */
    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
