/*
 * Shows and posts the comments of the song that the player service is playing. onCreateView builds
 * the list and stores the fragment in the static instance field. loadContents shows a spinner and
 * fetches the comments for the current song code; a reply refills the shared comments list, and
 * loadLayout hides the spinner, refreshes the adapter and updates the player's count. Replies for
 * a song that is no longer current are dropped by comparing codes through curSongCode, and
 * removeComments empties the list when the song changes. postComment sends a new comment and
 * reloads the list if the song is still the same.
 */
package com.callerix.android;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists and posts the comments of the player's current song inside the player panel.
 */
public class CommentFragment extends Fragment {
    /**
     * Base of the song endpoints; the song code and "/comments.json" are appended for both reading
     * and posting.
     */
    private static final String SONG_URL = "https://songshare.example/api/songs/";

    View view;
    ProgressBar spinner;
    RelativeLayout commentListLayout;
    RecyclerView commentListView;
    EditText commentInput;
    Button commentSendBtn;
    CommentAdapter listAdapter;
    /**
     * CommentAdapter holds this same list object. It must be cleared and refilled in place, not
     * replaced, with notifyDataSetChanged called after each change.
     */
    ArrayList<CommentInfo> comments = new ArrayList<>();
    /**
     * Set to true by loadLayout after a parsed reply, and back to false by removeComments.
     */
    boolean loaded = false;

    /**
     * The fragment whose view was created most recently; set in onCreateView.
     */
    public static CommentFragment instance;

    public CommentFragment() {
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has no place in a layout, so no view is built and the
        // view fields stay null.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_comment, container, false);
        instance = this;

        commentListLayout = (RelativeLayout) view.findViewById(R.id.commentListLayout);
        commentListView = (RecyclerView) view.findViewById(R.id.commentListView);
        commentInput = (EditText) view.findViewById(R.id.commentInput);
        commentSendBtn = (Button) view.findViewById(R.id.commentSendBtn);

        commentListView.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new CommentAdapter(comments);
        commentListView.setAdapter(listAdapter);

        // Registers the list as the sliding panel's scrollable view; loadLayout registers it again
        // after each load.
        PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(commentListView);

        commentSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });

        return view;
    }

    public void setSpinner() {
        // The list is the only other child, so more than one child means a spinner is showing.
        if (commentListLayout.getChildCount() <= 1) {
            spinner = new ProgressBar(getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            // A top padding of 100 pixels pushes the spinner down from the top of the list area.
            spinner.setPadding(0, 100, 0, 0);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            // Tints the indeterminate drawable with the given ARGB color.
            spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.MULTIPLY);

            // INVISIBLE rather than GONE keeps the list's layout space while the spinner is shown.
            commentListView.setVisibility(View.INVISIBLE);

            commentListLayout.addView(spinner);
        }
    }

    void hideSpinner() {
        // Removes the spinner only when one was added; with none showing, the method just makes
        // the list visible.
        if (commentListLayout.getChildCount() > 1)
            commentListLayout.removeView(spinner);

        commentListView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns "" when there is no player, service or current song, so the callbacks treat a reply
     * as stale instead of throwing.
     */
    String curSongCode() {
        PlayerActivity player = PlayerActivity.playerInstance;
        if (player == null || player.playerService == null || player.playerService.curSong == null)
            return "";
        return player.playerService.curSong.code;
    }

    public void loadComments(final String code) {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, SONG_URL + code + "/comments.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply for a song that is no longer playing is dropped.
                        if (!code.equals(curSongCode()))
                            return;

                        try {
                            // The list is cleared only after the staleness check, so a dropped
                            // reply leaves the list as it was.
                            comments.clear();

                            // A missing "data" object gives an empty array, and a missing
                            // "comments" array gives null. The loop condition treats both as zero
                            // comments, and loadLayout then sets the count to 0.
                            JSONObject dataObject = new JSONObject(response).optJSONObject("data");
                            JSONArray commentArray = dataObject == null ? new JSONArray() : dataObject.optJSONArray("comments");

                            for (int i = 0; commentArray != null && i < commentArray.length(); i++) {
                                JSONObject comment = commentArray.getJSONObject(i);
                                // A comment without a "user" object, or one that
                                // JSONParser.getArtist returns null for, is listed with an empty
                                // username.
                                ArtistInfo user = null;
                                if (comment.optJSONObject("user") != null)
                                    user = JSONParser.getArtist(comment.optJSONObject("user"));

                                comments.add(new CommentInfo(user == null ? "" : user.username, comment.optString("body")));
                            }

                            loadLayout();

                        } catch (JSONException e) {
                            // Reached for a malformed reply or a non-object entry in the array.
                            // loadLayout is not reached, so the spinner stays up and loaded stays
                            // false.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // loaded stays false, so the next tap on the comment button retries.
                        hideSpinner();
                    }
                });

        requestQueue.add(stringRequest);
    }

    /**
     * Requires the player, its service and a current song to exist. The spinner goes up before the
     * request so the list is hidden while it loads.
     */
    public void loadContents() {
        setSpinner();

        loadComments(PlayerActivity.playerInstance.playerService.curSong.code);
    }

    public void loadLayout() {
        hideSpinner();
        listAdapter.notifyDataSetChanged();

        // The current song's comment count, the player's count label and the panel's scroll target
        // change only when Violet.isPlayerTop() returns true; loaded is set either way.
        if (Violet.isPlayerTop()) {
            PlayerActivity.playerInstance.playerService.curSong.comments = comments.size();
            PlayerActivity.playerInstance.playerCommentCount.setText(JSONParser.intConvert(comments.size()));

            PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(commentListView);
        }

        loaded = true;
    }

    /**
     * Called when the next song is prepared; its comments are loaded on the next tap.
     */
    public void removeComments() {
        // hideSpinner also removes a spinner left by a load still in flight; the reply to that
        // load is dropped later by the song-code check.
        comments.clear();
        listAdapter.notifyDataSetChanged();
        hideSpinner();
        loaded = false;
    }

    public void postComment() {
        // Trimmed, so a comment made only of spaces counts as empty.
        final String body = commentInput.getText().toString().trim();
        final String code = curSongCode();

        // Nothing is sent for an empty comment or when no song is current.
        if (body.length() == 0 || code.length() == 0)
            return;

        // The button stays disabled until one of the callbacks runs, which prevents a second post
        // while one is pending.
        commentSendBtn.setEnabled(false);

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, SONG_URL + code + "/comments.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        commentSendBtn.setEnabled(true);
                        // The input is cleared only on success, so a failed post keeps the text
                        // for another try.
                        commentInput.setText("");

                        // Reloads to show the new comment and the new count; if the song changed
                        // in the meantime, nothing is reloaded.
                        if (code.equals(curSongCode()))
                            loadContents();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        commentSendBtn.setEnabled(true);
                        // getContext returns null once the fragment is detached, and the toast is
                        // then skipped.
                        if (getContext() != null)
                            Toast.makeText(getContext(), getString(R.string.sorry_something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // The comment text goes in the form field "body".
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("body", body);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * One list row: the author's username and the comment text.
     */
    static class CommentInfo {
        String username;
        String body;

        CommentInfo(String username, String body) {
            this.username = username;
            this.body = body;
        }
    }

    /**
     * Renders the list it was given by reference and keeps no copy, so changes to
     * CommentFragment.comments appear after notifyDataSetChanged.
     */
    static class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
        ArrayList<CommentInfo> comments;

        CommentAdapter(ArrayList<CommentInfo> comments) {
            this.comments = comments;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView commentUsername;
            TextView commentBody;

            ViewHolder(View view) {
                super(view);

                commentUsername = (TextView) view.findViewById(R.id.commentUsername);
                commentBody = (TextView) view.findViewById(R.id.commentBody);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_comment, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.commentUsername.setText(comments.get(position).username);
            holder.commentBody.setText(comments.get(position).body);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }
}
