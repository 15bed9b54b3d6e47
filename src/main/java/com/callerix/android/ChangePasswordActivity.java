/*
 * Lets the logged-in user change their password. The save button's listener checks the three
 * fields on the device and only then calls changePassword. That method shows a progress dialog and
 * sends a PUT carrying the current and new password, to a URL built from the username in the
 * shared preference file that CookieSaver writes. Both Volley callbacks dismiss the dialog.
 * Success shows a toast and closes the screen; failure shows the server's error text when the
 * reply has a body, or a generic message otherwise.
 */
package com.callerix.android;

import android.app.ProgressDialog;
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

/**
 * Changes the logged-in user's password. A wrong current password answers 401 with {"msg"}.
 */
public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Base of the user endpoints; changePassword appends the username and "/password".
     */
    private static final String USER_URL = "https://songshare.example/api/users/";

    EditText changePasswordCurrent, changePasswordNew, changePasswordRepeat;
    Button changePasswordSave;
    /**
     * Created anew on each changePassword call; the request callbacks dismiss whichever dialog is
     * stored here when they run.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.setting_change_password);

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // only enabled when one exists; onOptionsItemSelected handles its tap.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        changePasswordCurrent = (EditText) findViewById(R.id.changePasswordCurrent);
        changePasswordNew = (EditText) findViewById(R.id.changePasswordNew);
        changePasswordRepeat = (EditText) findViewById(R.id.changePasswordRepeat);
        changePasswordSave = (Button) findViewById(R.id.changePasswordSave);

        changePasswordSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty current or new password is rejected first, then a new password that
                // differs from the repeat. The repeat field needs no emptiness check of its own,
                // because it must equal the non-empty new password. Example: current "a", new "b",
                // repeat "c" gives the mismatch toast and sends nothing.
                if (changePasswordCurrent.getText().length() == 0 || changePasswordNew.getText().length() == 0)
                    Toast.makeText(getApplicationContext(), getString(R.string.screens_input_password), Toast.LENGTH_SHORT).show();
                else if (!changePasswordNew.getText().toString().equals(changePasswordRepeat.getText().toString()))
                    Toast.makeText(getApplicationContext(), getString(R.string.change_password_mismatch), Toast.LENGTH_SHORT).show();
                else
                    changePassword();
            }
        });
    }

    public void changePassword() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.screens_saving));
        progressDialog.show();

        // Copied into final locals so that getParams, which runs later when the request is sent,
        // uses the text typed at the time of the tap.
        final String currentPassword = changePasswordCurrent.getText().toString();
        final String newPassword = changePasswordNew.getText().toString();
        // Same file and key that CookieSaver.saveUsername writes; a missing value reads as an
        // empty string.
        String username = getSharedPreferences("Singbro preference", 0).getString("Singbro login username", "");

        RequestQueue requestQueue = Violet.getRequestQueue(this);
        // For a PUT, Volley's StringRequest encodes the map from getParams as a form-encoded body.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.PUT, USER_URL + username + "/password",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.change_password_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Replies with an HTTP error status, such as the 401 for a wrong current
                        // password, carry a body, which is decoded with the platform default
                        // charset and passed through JSONParser.trimError before display. Timeouts
                        // and connection failures have no networkResponse and get the generic
                        // message.
                        if (error.networkResponse != null && error.networkResponse.data != null)
                            Toast.makeText(getApplicationContext(), JSONParser.trimError(new String(error.networkResponse.data)), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Form field names for the current and new password.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("current_password", currentPassword);
                params.put("password", newPassword);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
