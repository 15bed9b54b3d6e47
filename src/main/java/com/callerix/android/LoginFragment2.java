/*
 * Logs a user in with email and password, or skips the form when a saved login exists.
 * onCreateView installs a new CookieManager as the default CookieHandler, so connections that
 * consult it keep their cookies in its store. If CookieSaver reports logged_in, it restores the
 * saved cookie into that store and jumps to MainActivity. A login click posts the credentials; a
 * reply whose first key is data has its username and image URL saved with the typed email, the
 * remember_me_token cookie is persisted, the playing option is reset, and MainActivity starts.
 * Errors map missing responses, 401 and 404 to distinct messages.
 */
package com.callerix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment2 extends Fragment {
    Button emailLogin, fbLoginBtn;
    EditText emailInput, emailPassword;
    View view;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    // Volley and Cookie
    private RequestQueue requestQueue;
    /**
     * Rebuilt on each login click; this field holds only the latest request.
     */
    private CustomStringRequest stringRequest;
    /**
     * Created fresh in onCreateView and made the default handler, so cookies from the login reply
     * land in its store, where saveLoginCookie looks for them.
     */
    public CookieManager cookieManager;
    CookieSaver cookieSaver;
    private static final String LOGIN_URL = "https://songshare.example/api/session.json";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else {
            view = inflater.inflate(R.layout.fragment_login2, container, false);

            emailLogin = (Button) view.findViewById(R.id.emailLogin);
            fbLoginBtn = (Button) view.findViewById(R.id.fbLoginBtn);
            emailInput = (EditText) view.findViewById(R.id.emailInput);
            emailPassword = (EditText) view.findViewById(R.id.emailPassword);

            // Uses the same preferences file name as MainFragment4, so values saved through it are
            // in the file the settings screen reads.
            cookieSaver = new CookieSaver(getActivity().getSharedPreferences("Singbro preference", Context.MODE_PRIVATE));

            cookieManager = new CookieManager();
            // Replacing the default handler drops cookies held by any earlier default manager;
            // only the saved login cookie is put back below.
            CookieHandler.setDefault(cookieManager);

            if (cookieSaver.logged_in) {
                try {
                    // The saved cookie is associated with the login URL's URI in the new store
                    // before MainActivity starts.
                    cookieManager.getCookieStore().add(new URI(LOGIN_URL), cookieSaver.loginCookie);
                    Intent goMain = new Intent(getContext(), MainActivity.class);
                    startActivity(goMain);
                    // If the URI cannot be parsed, the catch only logs, and the form below is set
                    // up as usual.
                    getActivity().finish();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            requestQueue = Violet.getRequestQueue(getContext());

            cookieLogs();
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

    public void cookieLogs() {
        // getCookies is called again on each pass; each call returns the store's current list of
        // unexpired cookies.
        for (int i = 0; i < cookieManager.getCookieStore().getCookies().size(); i++) {
            Log.d("SingbroCOOKIE NAME", cookieManager.getCookieStore().getCookies().get(i).getName());
        }
    }

    public void saveLoginCookie() {
        for (int i = 0; i < cookieManager.getCookieStore().getCookies().size(); i++) {
            // Only cookies named remember_me_token are persisted; if several match, each one is
            // passed to saveCookie in store order.
            if(cookieManager.getCookieStore().getCookies().get(i).getName().equals("remember_me_token")) {
                cookieSaver.saveCookie(cookieManager.getCookieStore().getCookies().get(i));
            }
        }
    }

    private void setButtons() {
        emailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The network check comes before setDialog, so this path has no dialog to dismiss.
                if(!checkInternet()) {
                    Toast.makeText(getContext(), "Check internet connection", Toast.LENGTH_SHORT).show();
                } else {
                    setDialog();
                    stringRequest = new CustomStringRequest(Request.Method.POST, LOGIN_URL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                cookieLogs();
                                // The dialog is dismissed before the reply is inspected, so both
                                // branches below leave it closed.
                                progressDialog.dismiss();
                                // Success is decided by the first key name of the reply being
                                // data; any other first key shows Failed to login.
                                if (jsonObject.names().get(0).equals("data")) {
                                    String username = jsonObject.optJSONObject("data").optJSONObject("user").optString("username");
                                    // optString returns an empty string when a field is absent, so
                                    // a user without profile_image gets an empty URL saved.
                                    String imageURL = jsonObject.optJSONObject("data").optJSONObject("user").optString("profile_image");
                                    Log.d("SingbroID", username);
                                    // The email saved is the one typed into the form, not one
                                    // echoed back by the server.
                                    cookieSaver.saveEmail(emailInput.getText().toString());
                                    cookieSaver.saveUsername(username);
                                    cookieSaver.saveImageURL(imageURL);

                                    // Runs after the reply has arrived, so the cookie set by this
                                    // login is already in the manager's store.
                                    saveLoginCookie();

                                    sharedPreferences = getActivity().getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);
                                    editor = sharedPreferences.edit();
                                    // Each successful login resets the playing option to
                                    // always-video, replacing any choice made before.
                                    editor.putInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_ALWAYS_VIDEO); // default playing option after login
                                    // commit writes synchronously, so the option is stored before
                                    // MainActivity starts.
                                    editor.commit();

                                    Intent goMain = new Intent(getContext(), MainActivity.class);
                                    goMain.putExtra("username", username);
                                    startActivity(goMain);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getContext(), "Failed to login", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), "Failed to login", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null networkResponse means no HTTP reply arrived, for example
                            // after a timeout, so the message points at connectivity.
                            if (error.networkResponse == null) {
                                // no response from server
                                Toast.makeText(getContext(), "Check internet connection", Toast.LENGTH_SHORT).show();
                            } else if (error.networkResponse.statusCode == 401) {
                                Toast.makeText(getContext(), "Invalid password", Toast.LENGTH_SHORT).show();
                            } else if(error.networkResponse.statusCode == 404) {
                                Toast.makeText(getContext(), "Email not found", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "Failed to login", Toast.LENGTH_SHORT).show();
                            }
                            // Closes the dialog after every error branch above.
                            progressDialog.dismiss();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            HashMap<String, String> data = new HashMap<>();
                            // The email and password fields are read from the inputs when the
                            // request builds its body, not when the button was clicked.
                            data.put("email", emailInput.getText().toString());
                            data.put("password", emailPassword.getText().toString());
                            return data;
                        }
                    };
                    requestQueue.add(stringRequest);
                }

            }
        });

        fbLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkInternet()) {
                    Toast.makeText(getContext(), "Check internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any active network counts, even one still connecting; null means the device has no
        // active network.
        return activeNetwork != null;
    }
}
