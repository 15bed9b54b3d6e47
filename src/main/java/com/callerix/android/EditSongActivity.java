/*
 * Lets the user change a song's title and description, then sends them to the server with a PUT to
 * that song's endpoint. onCreate fills the form from the launching intent's extras: song code,
 * image URL, title and description. The song code is kept in a field because saveSong builds the
 * request URL from it. The save button first checks that the title is not blank; saveSong then
 * shows a progress dialog and queues the request on the app-wide Volley queue. On success the
 * screen closes; on failure it stays open.
 */
package com.callerix.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the title and description of one of my songs, from the long-press dialog of a song list.
 */
public class EditSongActivity extends AppCompatActivity {
    /**
     * Base of the song endpoint; saveSong appends the song code and ".json" to it.
     */
    private static final String SONG_URL = "https://songshare.example/api/songs/";

    ImageView editSongImage;
    EditText editSongTitle, editSongDescription;
    Button editSongSave;
    ProgressDialog progressDialog;
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_song);
        setTitle(R.string.screen_title_edit_song);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editSongImage = (ImageView) findViewById(R.id.editSongImage);
        editSongTitle = (EditText) findViewById(R.id.editSongTitle);
        editSongDescription = (EditText) findViewById(R.id.editSongDescription);
        editSongSave = (Button) findViewById(R.id.editSongSave);

        // Stored as a field because saveSong, which runs later from the save button, builds the
        // request URL from it.
        code = getIntent().getStringExtra(SongListAdapterRecycler.EDIT_SONG_CODE);
        String imageUrl = getIntent().getStringExtra(SongListAdapterRecycler.EDIT_SONG_IMAGEURL);
        String description = getIntent().getStringExtra(SongListAdapterRecycler.EDIT_SONG_DESCRIPTION);

        // Picasso throws on an empty path.
        if (imageUrl != null && imageUrl.length() > 0)
            Picasso.with(getApplicationContext()).load(imageUrl).into(editSongImage);

        // Only on a fresh start: after a configuration change the EditTexts restore what the user
        // typed, and copying the extras again would overwrite those edits.
        if (savedInstanceState == null) {
            editSongTitle.setText(getIntent().getStringExtra(SongListAdapterRecycler.EDIT_SONG_TITLE));
            // The literal string "null" is treated like a missing description, so it never appears
            // as text in the field.
            if (description != null && !description.equals("null"))
                editSongDescription.setText(description);
        }

        // The single extra character handed to HashTagHelper along with the listener, so '_' is
        // accepted by the helper's hashtag handling in the description.
        char[] additionalSymbol = new char[1];
        additionalSymbol[0] = '_';

        // The click listener is empty: hashtags in the description are only handled for display,
        // and tapping one does nothing.
        HashTagHelper hashTagHelper = HashTagHelper.Creator.create(-1, new HashTagHelper.OnHashTagClickListener() {
            @Override
            public void onHashTagClicked(String hashTag) {
            }
        }, additionalSymbol);
        hashTagHelper.handle(editSongDescription);

        editSongSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is trimmed only for this check, so a title of spaces is rejected, but
                // saveSong sends the text untrimmed.
                if (editSongTitle.getText().toString().trim().length() == 0)
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_title_warning), Toast.LENGTH_SHORT).show();
                else
                    saveSong();
            }
        });
    }

    public void saveSong() {
        // A new dialog for each save; both response listeners dismiss it, so it never outlives the
        // request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.screens_saving));
        progressDialog.show();

        final String title = editSongTitle.getText().toString();
        final String description = editSongDescription.getText().toString();

        RequestQueue requestQueue = Violet.getRequestQueue(this);
        // For code "abc" the request goes to SONG_URL + "abc.json"; title and description are read
        // when saveSong runs and go out as form parameters through getParams.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.PUT, SONG_URL + code + ".json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.edit_song_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No finish() here, so the form stays filled and the user can tap save
                        // again.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", title);
                params.put("description", description);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
