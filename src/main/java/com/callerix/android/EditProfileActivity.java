/*
 * Loads the logged-in user's profile into two fields and saves edits back to the server. onCreate
 * reads the stored username, wires the save button and calls loadUser, which fetches the user with
 * a GET and fills the fields. saveProfile sends the trimmed username and the description in a PUT
 * to the same URL. After a successful save the stored username is updated, through MainFragment3
 * when that fragment is attached or with CookieSaver otherwise.
 */
package com.callerix.android;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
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

/**
 * Edits the logged-in user's username and description.
 */
public class EditProfileActivity extends AppCompatActivity {
    private static final String USER_URL = "https://songshare.example/api/users/";

    EditText editProfileUsername, editProfileDescription;
    Button editProfileSave;
    /**
     * Replaced by setDialog at the start of each request; the callbacks dismiss whichever dialog
     * is stored here when they run.
     */
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate and used for both URLs, so a save goes to the name the user had when
     * the screen opened, even after the username field is edited.
     */
    String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle(R.string.setting_edit_profile);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editProfileUsername = (EditText) findViewById(R.id.editProfileUsername);
        editProfileDescription = (EditText) findViewById(R.id.editProfileDescription);
        editProfileSave = (Button) findViewById(R.id.editProfileSave);

        sharedPreferences = getSharedPreferences("Singbro preference", 0);
        username = sharedPreferences.getString("Singbro login username", "");

        editProfileSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only username is rejected; an empty description is
                // allowed.
                if (editProfileUsername.getText().toString().trim().length() == 0)
                    Toast.makeText(getApplicationContext(), getString(R.string.screens_input_username), Toast.LENGTH_SHORT).show();
                else
                    saveProfile();
            }
        });

        loadUser();
    }

    public void setDialog(int message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(message));
        progressDialog.show();
    }

    public void loadUser() {
        setDialog(R.string.screens_loading);

        RequestQueue requestQueue = Violet.getRequestQueue(this);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, USER_URL + username,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject data = new JSONObject(response).optJSONObject("data");
                            // The fields are filled only when data.user exists and
                            // JSONParser.getArtist returns a user; otherwise they stay empty and
                            // no message is shown.
                            if (data != null && data.optJSONObject("user") != null) {
                                ArtistInfo user = JSONParser.getArtist(data.optJSONObject("user"));
                                if (user != null) {
                                    editProfileUsername.setText(user.username);

                                    // A description equal to the text "null" is shown as an empty
                                    // field.
                                    if (user.description.equals("null"))
                                        editProfileDescription.setText("");
                                    else
                                        editProfileDescription.setText(user.description);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
        requestQueue.add(stringRequest);
    }

    public void saveProfile() {
        setDialog(R.string.screens_saving);

        // Trimmed the same way as in the check in the click listener; the description is sent
        // exactly as typed.
        final String newUsername = editProfileUsername.getText().toString().trim();
        final String newDescription = editProfileDescription.getText().toString();

        RequestQueue requestQueue = Violet.getRequestQueue(this);
        // The PUT goes to the old username's URL, while the new name travels in the form body.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.PUT, USER_URL + username,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        // Falls back to the name that was sent when the reply has no user or fails
                        // to parse. Example: the user types "bob" and the reply lacks "data", so
                        // "bob" is still stored.
                        String savedUsername = newUsername;
                        try {
                            JSONObject data = new JSONObject(response).optJSONObject("data");
                            if (data != null && data.optJSONObject("user") != null) {
                                ArtistInfo user = JSONParser.getArtist(data.optJSONObject("user"));
                                if (user != null)
                                    savedUsername = user.username;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // My page reads its URLs from "Singbro login username".
                        if (MainFragment3.mInstance3 != null && MainFragment3.mInstance3.isAdded()) {
                            MainFragment3.mInstance3.updateUsername(savedUsername);
                            MainFragment3.mInstance3.loadContents();
                        } else {
                            // With no attached My page, the name is written straight to the
                            // preference file under CookieSaver's username key.
                            new CookieSaver(sharedPreferences).saveUsername(savedUsername);
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.edit_profile_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // When the reply has a body, it is passed through JSONParser.trimError and
                        // shown; otherwise a generic message appears.
                        if (error.networkResponse != null && error.networkResponse.data != null)
                            Toast.makeText(getApplicationContext(), JSONParser.trimError(new String(error.networkResponse.data)), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Form fields "username" and "description" sent with the PUT.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", newUsername);
                params.put("description", newDescription);
                return params;
            }
        };
        requestQueue.add(stringRequest);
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
