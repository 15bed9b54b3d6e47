/*
 * Binds a list of SongInfo to rows built from R.layout.fragment_song and turns row gestures into
 * actions. getView fills the thumbnail, title, artist name and a plays-and-date line, then wires
 * three handlers: the like button calls likeSong or cancelLike, a tap opens PlayerActivity with
 * the whole list and the tapped index, and a long press opens a share, edit and delete dialog. The
 * network methods queue a request from Violet.getRequestQueue and, only on success, change the
 * shared songs list and call notifyDataSetChanged so rows redraw. The dialog field links the
 * long-press handler to deleteSong's success callback.
 */
package com.callerix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SongListAdapter extends ArrayAdapter<SongInfo> {

    /**
     * Keys under which the edit handler puts song fields into the Intent that starts
     * EditSongActivity.
     */
    public static final String EDIT_SONG_CODE = "singbro edit song code";
    public static final String EDIT_SONG_IMAGEURL = "singbro edit song image url";
    public static final String EDIT_SONG_TITLE = "singbro edit song title";
    public static final String EDIT_SONG_DESCRIPTION = "singbro edit song description";

    private final Context context;
    /**
     * Also handed to super, so ArrayAdapter counts the same list that the like, unlike and delete
     * callbacks edit.
     */
    public ArrayList<SongInfo> songs;
    public String title = "";
    /**
     * These view fields are overwritten by every getView call, so they point at the last row
     * built. Each row's listeners use the captured position instead.
     */
    LinearLayout songFragmentLayout;
    ImageView homeSongThumbnail;
    TextView homeSongUsername, homeSongTitle, homeSongDate;
    Button homeSongLikeButton;
    /**
     * Dialog from the latest long press; deleteSong dismisses it once the server confirms the
     * delete.
     */
    Dialog dialog;

    TextView artistListId, artistListFollow;
    CircleImageView artistListPhoto;

    public SongListAdapter(final Context context, ArrayList<SongInfo> songs, String title)
    {
        // The layout id goes to super, but getView inflates its rows itself.
        super(context, R.layout.fragment_song, songs);
        this.context = context;
        this.songs = songs;
        this.title = title;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        // A new row is inflated on every call; convertView is never reused.
        View rowView = inflater.inflate(R.layout.fragment_song,
                parent, false);
        songFragmentLayout = (LinearLayout) rowView
                .findViewById(R.id.songFragmentLayout);
        homeSongThumbnail = (ImageView) rowView
                .findViewById(R.id.homeSongThumbnail);
        homeSongUsername = (TextView) rowView
                .findViewById(R.id.homeSongUsername);
        homeSongTitle = (TextView) rowView
                .findViewById(R.id.homeSongTitle);
        homeSongDate = (TextView) rowView
                .findViewById(R.id.homeSongDate);
        homeSongLikeButton = (Button) rowView.findViewById(R.id.homeSongLikeButton);

        // The thumbnail comes from smallImageUrl, while the edit screen gets imageUrl.
        Picasso.with(getContext()).load(songs.get(position).smallImageUrl).into(
                homeSongThumbnail);
        homeSongTitle.setText(songs.get(position).title);
        homeSongUsername.setText(songs.get(position).artist.username);
        // The text is the converted play count, the localized plays label, a " | " separator and
        // the converted date. JSONParser decides the exact formats.
        homeSongDate.setText(JSONParser.intConvert(songs.get(position).plays) + getContext().getString(R.string.plays) + " | " + JSONParser.dateConvert(getContext(),
                songs.get(position).date));

        // A liked value of "null" shows the empty icon. Any other value, including the "true" that
        // likeSong sets, shows the filled one.
        if (songs.get(position).liked.equals("null")) {
            homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
        }
        else {
            homeSongLikeButton.setBackgroundResource(R.drawable.like);
        }



        homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks liked when the click happens. After a successful toggle and redraw, the
                // next click sends the opposite request.
                if (songs.get(position).liked.equals("null")) {
                    likeSong(position);
                }
                else {
                    cancelLike(position);
                }
            }
        });

        songFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent startPlaying = new Intent(getContext(),
                        PlayerActivity.class);

                // PlayerActivity receives the playlist title, the whole list as a Serializable
                // extra, the tapped index and a true "new song" flag.
                startPlaying.putExtra("Singbro player playlist title", title);
                startPlaying.putExtra("song infos", songs);
                startPlaying.putExtra("song position",
                        position);
                startPlaying.putExtra("new song", true);

                // Started through MainActivity's static instance, not this adapter's context, so
                // the result returns to MainActivity under PLAYER_REQUEST_CODE.
                MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
            }

        });

        songFragmentLayout.setLongClickable(true);
        songFragmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new dialog is built on each long press and stored in the field so deleteSong
                // can close it after the server answers.
                dialog = new Dialog(getContext());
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
                        // The message is two localized pieces around the song title, followed by a
                        // public song page address that ends in the song code.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.song_share_message1) + songs.get(position).title + context.getString(R.string.song_share_message2) + "http://songshare.example/songs/" + songs.get(position).code);
                        sendIntent.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(sendIntent, getContext().getResources().getText(R.string.send_to)));
                        dialog.dismiss();
                    }
                });

                // The dialog stays open while the request runs. It closes only when deleteSong
                // succeeds; on failure a toast appears and the dialog stays open.
                longClickDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSong(position);
                    }
                });

                longClickEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent goEdit = new Intent(getContext(), EditSongActivity.class);
                        goEdit.putExtra(EDIT_SONG_CODE, songs.get(position).code);
                        goEdit.putExtra(EDIT_SONG_IMAGEURL, songs.get(position).imageUrl);
                        goEdit.putExtra(EDIT_SONG_TITLE, songs.get(position).title);
                        goEdit.putExtra(EDIT_SONG_DESCRIPTION, songs.get(position).description);
                        getContext().startActivity(goEdit);

                        dialog.dismiss();
                    }
                });

                // Edit and delete are hidden unless artist.is_me is true, so for other artists
                // only share remains.
                if (!songs.get(position).artist.is_me) {
                    longClickEdit.setVisibility(View.GONE);
                    longClickDelete.setVisibility(View.GONE);
                }

                dialog.show();

                // Returning true consumes the long press, so the click listener does not also fire
                // and start the player.
                return true;
            }
        });

        return rowView;
    }

    /**
     * Sends a POST to the song's like path, built from the song code. Only on success does it mark
     * the song "true" and redraw, so the icon changes after the server answers. Errors are ignored
     * and the state stays as it was.
     */
    public void likeSong(final int position) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.POST,
                URL_front + songs.get(position).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(getContext(), getContext().getString(R.string.song_like_success), Toast.LENGTH_SHORT).show();

                        songs.get(position).liked = "true";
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
     * Mirror of likeSong: it sends a DELETE to the same path, and on success writes "null" back so
     * the row shows the empty icon again. Errors are ignored.
     */
    public void cancelLike(final int position) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.DELETE,
                URL_front + songs.get(position).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(getContext(), getContext().getString(R.string.song_unlike_success), Toast.LENGTH_SHORT).show();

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
     * Sends a DELETE for the song resource at code plus ".json". On success it drops the item at
     * the captured position and redraws; on error it only shows a toast and the list stays
     * unchanged.
     */
    public void deleteSong(final int position) {
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = ".json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.DELETE,
                URL_front + songs.get(position).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Toast.makeText(getContext(),
                                "Successfully deleted the song!",
                                Toast.LENGTH_SHORT).show();

                        // Later items shift down by one. For example, deleting index 2 of 5 leaves
                        // 4 songs, and the old index 3 becomes index 2 after the redraw.
                        songs.remove(position);
                        notifyDataSetChanged();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(getContext(),
                                "Failed to delete the song, please try again...",
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    /**
     * Replaces the contents in place instead of swapping the reference, so the list shared with
     * ArrayAdapter stays the same object. If the argument is this.songs itself, clear empties it
     * before addAll runs, and the list ends up empty.
     */
    public void updateSongs(ArrayList<SongInfo> songs) {
        this.songs.clear();
        this.songs.addAll(songs);
        this.notifyDataSetChanged();
    }
}
