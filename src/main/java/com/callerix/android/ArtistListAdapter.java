/*
 * Builds one ListView row per ArtistInfo, showing the photo, the username and a follow label, and
 * routes taps on the row and on the label. A row tap hands the username either back out of
 * PlayerActivity or to loadArtist on the fragment of the main pager's current page. A label tap
 * sends a follow or unfollow request, chosen by the artist's is_followed_by_me. A successful
 * response flips that flag and redraws the list. The artists list is the same object held by the
 * ArrayAdapter superclass, so updateArtists changes what the superclass counts and returns.
 */
package com.callerix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Class of adapter for ListView for artists.  Displays the artists and handles their onClick.
 * Also handles follow/unfollow functionalities.
 */

public class ArtistListAdapter extends ArrayAdapter<ArtistInfo> {

    /**
     * Used to get the inflater and for Picasso. The click and network code use getContext(), which
     * returns the context given to super.
     */
    private final Context context;
    /**
     * The same list object passed to super, so ArrayAdapter's item count follows every change made
     * here.
     */
    public ArrayList<ArtistInfo> artists;

    /**
     * These are overwritten on each getView call, so they refer only to the most recently built
     * row. The listeners do not read them.
     */
    LinearLayout artistFragmentLayout;
    CircleImageView artistListPhoto;
    TextView artistListId;
    TextView artistListFollow;

    public ArtistListAdapter(Context context, ArrayList<ArtistInfo> artists) {
        super(context, R.layout.fragment_artist_list, artists);
        this.context = context;
        this.artists = artists;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the ListView itself adds the returned row to its layout.
        View rowView = inflater.inflate(R.layout.fragment_artist_list, parent, false);

        artistFragmentLayout = (LinearLayout) rowView.findViewById(R.id.artistFragmentLayout);

        artistListPhoto = (CircleImageView) rowView.findViewById(R.id.artistListPhoto);
        artistListId = (TextView) rowView.findViewById(R.id.artistListId);
        artistListFollow = (TextView) rowView.findViewById(R.id.artistListFollow);

        Picasso.with(context).load(artists.get(position).smallImageUrl).into(artistListPhoto);
        artistListId.setText(artists.get(position).username);

        // Following is checked first, so an artist with both flags set shows FOLLOWING. The
        // transparent background in the is_me branch needs no reset elsewhere, because each row is
        // new.
        if (artists.get(position).is_followed_by_me){
            artistListFollow.setText("FOLLOWING");
        } else if (artists.get(position).is_me){
            artistListFollow.setText("");
            artistListFollow.setBackgroundColor(Color.TRANSPARENT);
        } else {
            artistListFollow.setText("FOLLOW");
        }

        artistFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the player on top, the username leaves through PlayerActivity, which then
                // finishes. Otherwise the username goes to the fragment on the main pager's
                // current page.
                if (Violet.isPlayerTop()) {
                    if (!Violet.isMainTop()) {
                        // When the main screen is not on top, the username is stored in
                        // preferences. commit() writes synchronously, so the value is saved before
                        // the player finishes.
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("Singbro preference",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("singbro from player notification",artists.get(position).username);
                        editor.commit();
                    }
                    else {
                        // Reuses the player's launch intent as its result. setResult has to happen
                        // before finish() below, or the result does not reach the caller.
                        Intent returnIntent = PlayerActivity.playerInstance.getIntent();
                        returnIntent.putExtra(PlayerActivity.ON_RESULT_TYPE, PlayerActivity.LOAD_USER);
                        returnIntent.putExtra("singbro from player load artist", artists.get(position).username);
                        PlayerActivity.playerInstance.setResult(Activity.RESULT_OK, returnIntent);
                    }
                    PlayerActivity.playerInstance.finish();
                } else {
                    // Pages 0, 1 and 2 map to MainFragment1, 2 and 3. Any other page, or a
                    // fragment whose static instance is null, makes the tap do nothing.
                    if (MainActivity.mInstance.mainPager.getCurrentItem() == 0){
                        if (MainFragment1.mInstance1 != null)
                            MainFragment1.mInstance1.loadArtist(artists.get(position).username);
                    } else if (MainActivity.mInstance.mainPager.getCurrentItem() == 1){
                        if (MainFragment2.mInstance2 != null)
                            MainFragment2.mInstance2.loadArtist(artists.get(position).username);
                    } else if (MainActivity.mInstance.mainPager.getCurrentItem() == 2){
                        if (MainFragment3.mInstance3 != null)
                            MainFragment3.mInstance3.loadArtist(artists.get(position).username);
                    }
                }
            }
        });
        artistListFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read when the label is tapped, not when the row was drawn, so the
                // request matches the artist's current state.
                if (!artists.get(position).is_followed_by_me){
                    Log.d("Singbro Follow", artists.get(position).username);
                    followArtist(artists.get(position).username, position);
                }
                else{
                    Log.d("Singbro Follow cancel", artists.get(position).username);
                    unFollowArtist(artists.get(position).username, position);
                }
            }
        });
        return rowView;
    }



    /**
     * Follow and unfollow share one URL and differ only by POST versus DELETE. username is inserted
     * as given. The entry at position is taken when the call is made, and the success callback
     * changes that entry, even if updateArtists replaced the list meanwhile.
     */
    public void followArtist(String username, final int position){
        final ArtistInfo artist = artists.get(position);
        // For example, username alice gives the path users/alice/follow under the API base.
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The flag changes only on success, so the label keeps its old text until
                        // the server answers. notifyDataSetChanged then rebuilds the visible rows
                        // from the flag.
                        artist.is_followed_by_me = true;
                        notifyDataSetChanged();
                        Toast.makeText(getContext(), getContext().getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Errors that carry no HTTP response show no toast, and every error leaves
                        // the flag unchanged.
                        if (volleyError != null && volleyError.networkResponse != null) {
                            Toast.makeText(getContext(), "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        // Volley runs the request off the main thread and delivers both callbacks on it, so the
        // adapter and toasts are touched on the main thread.
        requestQueue.add(stringRequest);
    }
    /**
     * Mirrors followArtist with DELETE on the same URL. Success sets the captured entry's flag
     * back to false.
     */
    public void unFollowArtist(String username, final int position){
        final ArtistInfo artist = artists.get(position);
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        artist.is_followed_by_me = false;
                        notifyDataSetChanged();
                        Toast.makeText(getContext(), getContext().getString(R.string.unfollow_success), Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (volleyError != null && volleyError.networkResponse != null) {
                            Toast.makeText(getContext(), "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    /**
     * Clears and refills the shared list instead of replacing it, so ArrayAdapter keeps the same
     * reference. Passing the adapter's own list empties it, because clear() runs before addAll()
     * copies from it.
     */
    public void updateArtists(ArrayList<ArtistInfo> newArtists){
        artists.clear();
        artists.addAll(newArtists);
        notifyDataSetChanged();
    }
}
