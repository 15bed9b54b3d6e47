/*
 * Shows the artists in a RecyclerView, with the same row content, tap routing and follow requests
 * as ArtistListAdapter. onCreateViewHolder inflates a card and caches its views in a ViewHolder.
 * onBindViewHolder then fills a card for a position and attaches listeners that remember that
 * position. The follow methods look up the artist by that position when the server answers, flip
 * is_followed_by_me, and call notifyDataSetChanged so every visible card is bound again. The
 * artists list is read live, so its size and order at callback time decide which entry changes.
 */
package com.callerix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * RecyclerView version of the ListView adapter
 */

public class ArtistListAdapterRecycler extends RecyclerView.Adapter<ArtistListAdapterRecycler.ViewHolder>{


    /**
     * Used for Picasso, preferences, the request queue and toasts; inflation uses the parent's
     * context instead.
     */
    Context context;
    /**
     * Read live by getItemCount and by every click and response, so a change to this list has to
     * be followed by a notify call before the positions held by listeners are current again.
     */
    public ArrayList<ArtistInfo> artists;

    /**
     * Looks up the card's views once, when the card is created, so binding a reused card only sets
     * data and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView artistCard;
        LinearLayout artistFragmentLayout;
        CircleImageView artistListPhoto;
        TextView artistListId;
        TextView artistListFollow;

        public ViewHolder(View view) {
            super(view);

            artistCard = (CardView) view.findViewById(R.id.artistCard);
            artistFragmentLayout = (LinearLayout) view.findViewById(R.id.artistFragmentLayout);

            artistListPhoto = (CircleImageView) view.findViewById(R.id.artistListPhoto);
            artistListId = (TextView) view.findViewById(R.id.artistListId);
            artistListFollow = (TextView) view.findViewById(R.id.artistListFollow);
        }
    }

    public ArtistListAdapterRecycler(Context context, ArrayList<ArtistInfo> artists) {
        super();
        this.context = context;
        this.artists = artists;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the card itself when it lays it
        // out.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_artist, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final int positionFinal = position;
        Picasso.with(context).load(artists.get(position).smallImageUrl).into(holder.artistListPhoto);
        holder.artistListId.setText(artists.get(position).username);

        // Following takes precedence over is_me, as in ArtistListAdapter. The colour is set again
        // on every bind, since the is_me branch clears it on a holder that may be reused.
        holder.artistListFollow.setBackgroundColor(0xFFE91E63);
        if (artists.get(position).is_followed_by_me){
            holder.artistListFollow.setText("FOLLOWING");
        } else if (artists.get(position).is_me){
            holder.artistListFollow.setText("");
            holder.artistListFollow.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.artistListFollow.setText("FOLLOW");
        }

        // Same routing as ArtistListAdapter: the username goes out through PlayerActivity when the
        // player is on top, otherwise to the current pager page's fragment.
        holder.artistFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the stored context rather than the card's, and commit() saves synchronously
                // before the player finishes.
                if (Violet.isPlayerTop()) {
                    if (!Violet.isMainTop()) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("Singbro preference",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("singbro from player notification",artists.get(positionFinal).username);
                        editor.commit();
                    }
                    else {
                        Intent returnIntent = PlayerActivity.playerInstance.getIntent();
                        returnIntent.putExtra(PlayerActivity.ON_RESULT_TYPE, PlayerActivity.LOAD_USER);
                        returnIntent.putExtra("singbro from player load artist", artists.get(positionFinal).username);
                        PlayerActivity.playerInstance.setResult(Activity.RESULT_OK, returnIntent);
                    }
                    PlayerActivity.playerInstance.finish();
                } else {
                    // Pages 0 to 2 map to MainFragment1 to 3. Any other page, or a null fragment
                    // instance, ignores the tap.
                    if (MainActivity.mInstance.mainPager.getCurrentItem() == 0){
                        if (MainFragment1.mInstance1 != null)
                            MainFragment1.mInstance1.loadArtist(artists.get(positionFinal).username);
                    } else if (MainActivity.mInstance.mainPager.getCurrentItem() == 1){
                        if (MainFragment2.mInstance2 != null)
                            MainFragment2.mInstance2.loadArtist(artists.get(positionFinal).username);
                    } else if (MainActivity.mInstance.mainPager.getCurrentItem() == 2){
                        if (MainFragment3.mInstance3 != null)
                            MainFragment3.mInstance3.loadArtist(artists.get(positionFinal).username);
                    }
                }
            }
        });
        // Each tap reads the flag afresh, so a card redrawn after a successful follow sends DELETE
        // on its next tap.
        holder.artistListFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!artists.get(positionFinal).is_followed_by_me){
                    Log.d("Singbro Follow", artists.get(positionFinal).username);
                    followArtist(artists.get(positionFinal).username, positionFinal);
                }
                else{
                    Log.d("Singbro Follow cancel", artists.get(positionFinal).username);
                    unFollowArtist(artists.get(positionFinal).username, positionFinal);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counted on each call, so cards appear or vanish only after a notify call.
        return artists.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Unlike ArtistListAdapter.followArtist, the entry is fetched by position only when the
     * response arrives. The flag is set on whatever artist holds that index at that moment, and an
     * index past the end of the list throws.
     */
    public void followArtist(String username, final int position){
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(context);

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        artists.get(position).is_followed_by_me = true;
                        // Rebinds every visible card, which also gives their listeners fresh
                        // positions.
                        notifyDataSetChanged();
                        Toast.makeText(context, context.getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Errors without an HTTP response show no toast, and any error leaves the
                        // flag as it was.
                        if (volleyError != null && volleyError.networkResponse != null) {
                            Toast.makeText(context, "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        requestQueue.add(stringRequest);
    }
    /**
     * Same as followArtist but with DELETE, and success clears the flag of the entry at position.
     */
    public void unFollowArtist(String username, final int position){
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(context);

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        artists.get(position).is_followed_by_me = false;
                        notifyDataSetChanged();
                        Toast.makeText(context, context.getString(R.string.unfollow_success), Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (volleyError != null && volleyError.networkResponse != null) {
                            Toast.makeText(context, "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        requestQueue.add(stringRequest);
    }
}
