/*
 * RecyclerView version of the song list. onCreateViewHolder inflates R.layout.card_song into a
 * ViewHolder that caches the row's views, and onBindViewHolder fills them for one position and
 * attaches the tap, like and long-press handlers. Holders are recycled, so every bind overwrites
 * the text, icon and listeners left by the previous song. getItemCount reads the songs list, which
 * the like, unlike and delete callbacks change before calling notifyDataSetChanged. The dialog
 * field ties the long-press menu to deleteSong, which closes it after a successful delete.
 */
package com.callerix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongListAdapterRecycler extends RecyclerView.Adapter<SongListAdapterRecycler.ViewHolder> {

    /**
     * Same extra keys as SongListAdapter, so EditSongActivity gets identical keys from either
     * adapter.
     */
    public static final String EDIT_SONG_CODE = "singbro edit song code";
    public static final String EDIT_SONG_IMAGEURL = "singbro edit song image url";
    public static final String EDIT_SONG_TITLE = "singbro edit song title";
    public static final String EDIT_SONG_DESCRIPTION = "singbro edit song description";

    Context context;
    /**
     * Read directly by getItemCount and by every callback; nothing else holds a copy.
     */
    public ArrayList<SongInfo> songs;
    public String title = "";

    /**
     * Dialog from the latest long press, kept so deleteSong's success callback can dismiss it.
     */
    Dialog dialog;

    /**
     * Finds each row view once when the holder is created, so binds do not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView songCard;
        LinearLayout songFragmentLayout;
        ImageView homeSongThumbnail;
        TextView homeSongUsername, homeSongTitle, homeSongDate;
        Button homeSongLikeButton;

        public ViewHolder(View view) {
            super(view);
            songCard = (CardView) view.findViewById(R.id.songCard);
            songFragmentLayout = (LinearLayout) view.findViewById(R.id.songFragmentLayout);
            homeSongThumbnail = (ImageView) view.findViewById(R.id.homeSongThumbnail);
            homeSongUsername = (TextView) view.findViewById(R.id.homeSongUsername);
            homeSongTitle = (TextView) view.findViewById(R.id.homeSongTitle);
            homeSongDate = (TextView) view.findViewById(R.id.homeSongDate);
            homeSongLikeButton = (Button) view.findViewById(R.id.homeSongLikeButton);
        }
    }

    /**
     * No superclass takes the list. The reference is kept as given, and changes the caller makes
     * to it show up once the adapter is notified.
     */
    public SongListAdapterRecycler(Context context, ArrayList<SongInfo> songs, String title)
    {
        this.context = context;
        this.songs = songs;
        this.title = title;
    }

    @Override
    public SongListAdapterRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with the parent and false gives the card the parent's layout params without
        // attaching it. RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_song, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Picasso.with(context).load(songs.get(position).smallImageUrl).into(
                holder.homeSongThumbnail);
        holder.homeSongTitle.setText(songs.get(position).title);
        holder.homeSongUsername.setText(songs.get(position).artist.username);
        // Built the same way as in SongListAdapter: converted play count, localized label,
        // separator, converted date.
        holder.homeSongDate.setText(JSONParser.intConvert(songs.get(position).plays) + context.getString(R.string.plays) + " | " + JSONParser.dateConvert(context,
                songs.get(position).date));

        // The string "null" means not liked and shows the empty icon; any other value shows the
        // filled icon.
        if (songs.get(position).liked.equals("null")) {
            holder.homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
        }
        else {
            holder.homeSongLikeButton.setBackgroundResource(R.drawable.like);
        }



        // Listeners are set again on each bind, so a recycled holder does not keep the previous
        // song's handlers.
        holder.homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads liked at click time, so once the server confirms a like and the rows
                // rebind, the next click sends an unlike.
                if (songs.get(position).liked.equals("null")) {
                    likeSong(position);
                }
                else {
                    cancelLike(position);
                }
            }
        });

        holder.songFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startPlaying = new Intent(context,
                        PlayerActivity.class);

                // The player gets the title, the whole list as a Serializable extra, the tapped
                // index and the "new song" flag.
                startPlaying.putExtra("Singbro player playlist title", title);
                startPlaying.putExtra("song infos", songs);
                startPlaying.putExtra("song position",
                        position);
                startPlaying.putExtra("new song", true);

                // Goes through MainActivity's static instance so the result arrives there under
                // PLAYER_REQUEST_CODE.
                MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
            }

        });

        holder.songFragmentLayout.setLongClickable(true);
        holder.songFragmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new dialog is built per long press and kept in the field for deleteSong.
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fragment_song_long_click);

                LinearLayout longClickEdit = (LinearLayout) dialog.findViewById(R.id.longClickEdit);
                LinearLayout longClickDelete = (LinearLayout) dialog.findViewById(R.id.longClickDelete);
                LinearLayout longClickShare = (LinearLayout) dialog.findViewById(R.id.longClickShare);

                longClickShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.song_share_message1) + songs.get(position).title + context.getString(R.string.song_share_message2) + "http://songshare.example/songs/" + songs.get(position).code);
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
                        dialog.dismiss();
                    }
                });

                // Does not dismiss here; deleteSong closes the dialog only after a successful
                // response.
                longClickDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSong(position);
                    }
                });

                longClickEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent goEdit = new Intent(context, EditSongActivity.class);
                        goEdit.putExtra(EDIT_SONG_CODE, songs.get(position).code);
                        goEdit.putExtra(EDIT_SONG_IMAGEURL, songs.get(position).imageUrl);
                        goEdit.putExtra(EDIT_SONG_TITLE, songs.get(position).title);
                        goEdit.putExtra(EDIT_SONG_DESCRIPTION, songs.get(position).description);
                        context.startActivity(goEdit);

                        dialog.dismiss();
                    }
                });

                // Edit and delete stay visible only when artist.is_me is true; share is always
                // offered.
                if (!songs.get(position).artist.is_me) {
                    longClickEdit.setVisibility(View.GONE);
                    longClickDelete.setVisibility(View.GONE);
                }

                dialog.show();

                // true consumes the long press, so the tap listener does not also open the player.
                return true;
            }
        });


    }

    @Override
    public int getItemCount() {
        // Uses the live list size, so a successful delete lowers the count before the redraw.
        return songs.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Sends a POST to the like path built from the song code. On success it stores "true" and
     * rebinds; on error nothing changes and no message is shown.
     */
    public void likeSong(final int position) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.POST,
                URL_front + songs.get(position).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(context, context.getString(R.string.song_like_success), Toast.LENGTH_SHORT).show();

                        songs.get(position).liked = "true";
                        // Rebinds all visible rows, which reruns the liked check and swaps the
                        // icon.
                        notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a DELETE to the same like path; on success it writes "null" back so the empty icon
     * returns. Errors are ignored.
     */
    public void cancelLike(final int position) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.DELETE,
                URL_front + songs.get(position).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(context, context.getString(R.string.song_unlike_success), Toast.LENGTH_SHORT).show();

                        songs.get(position).liked = "null";
                        notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a DELETE for the whole song. The list changes only after the server confirms, and
     * failure leaves it unchanged.
     */
    public void deleteSong(final int position) {
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = ".json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.DELETE,
                URL_front + songs.get(position).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The toast texts come from string resources, unlike the fixed English
                        // text in SongListAdapter.
                        Toast.makeText(context,
                                context.getString(R.string.delete_success),
                                Toast.LENGTH_SHORT).show();

                        // Removing at the captured index shifts later songs down by one. For
                        // example, deleting index 0 of 3 leaves 2, with the old index 1 now at 0.
                        songs.remove(position);
                        notifyDataSetChanged();

                        // Guards against a null field when deleteSong is called without any long
                        // press having happened.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context,
                                context.getString(R.string.delete_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
        requestQueue.add(stringRequest);
    }

}
