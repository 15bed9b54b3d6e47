/*
 * Shows one or two artists side by side, each with a square photo, a name and follower and like
 * counts. newInstance stores the artist list and the screen width in pixels. onCreateView sizes
 * the whole strip from that width, finds both slots and calls setBasics, which fills the first
 * slot and either fills or hides the second. Every size is derived from screenWidth, and dpToPx
 * converts the fixed dp margin to pixels.
 */
package com.callerix.android;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TrendingArtistFragment extends Fragment {

    /**
     * Raw pixels added under the photos for the text lines; not converted from dp.
     */
    public static final int TEXT_SPACE = 60;

    public static final String ARTIST_TAG = "trending artists";
    public static final String SCREEN_WIDTH_TAG = "singbro screen width";

    View view;

    LinearLayout trendingArtistLayoutFragment;

    LinearLayout trendingArtist1Layout;
    ImageView trendingArtist1Photo;
    TextView trendingArtist1Name;
    TextView trendingArtist1Info;

    LinearLayout trendingArtist2Layout;
    ImageView trendingArtist2Photo;
    TextView trendingArtist2Name;
    TextView trendingArtist2Info;

    /**
     * Expected in pixels, as passed by the creator; every size here is computed from it.
     */
    int screenWidth;
    ArrayList<ArtistInfo> artists = new ArrayList<>();

    public static TrendingArtistFragment newInstance(ArrayList<ArtistInfo> artists, int screenWidth) {
        TrendingArtistFragment trendingArtistFragment = new TrendingArtistFragment();

        Bundle args = new Bundle();
        args.putInt(SCREEN_WIDTH_TAG, screenWidth);
        args.putSerializable(ARTIST_TAG, artists);
        trendingArtistFragment.setArguments(args);

        return trendingArtistFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        artists = (ArrayList<ArtistInfo>) getArguments().getSerializable(ARTIST_TAG);
        screenWidth = getArguments().getInt(SCREEN_WIDTH_TAG);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_trending_artist, container, false);

        trendingArtistLayoutFragment = (LinearLayout)view.findViewById(R.id.trendingArtistLayoutFragment);
        // Height is half the screen width plus TEXT_SPACE raw pixels for the name and info text.
        // For example, a width of 1080 gives 600.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 2 + TEXT_SPACE);
        trendingArtistLayoutFragment.setLayoutParams(params);

        trendingArtist1Layout = (LinearLayout)view.findViewById(R.id.trendingArtist1Layout);
        trendingArtist1Photo = (ImageView)view.findViewById(R.id.trendingArtist1Photo);
        trendingArtist1Name = (TextView)view.findViewById(R.id.trendingArtist1Name);
        trendingArtist1Info = (TextView)view.findViewById(R.id.trendingArtist1Info);

        trendingArtist2Layout = (LinearLayout)view.findViewById(R.id.trendingArtist2Layout);
        trendingArtist2Photo = (ImageView)view.findViewById(R.id.trendingArtist2Photo);
        trendingArtist2Name = (TextView)view.findViewById(R.id.trendingArtist2Name);
        trendingArtist2Info = (TextView)view.findViewById(R.id.trendingArtist2Info);

        // Must run after the views above are found, because it writes to them directly.
        setBasics();

        return view;
    }

    /**
     * Reads artists.get(0) unconditionally, so the list needs at least one artist or this throws
     * IndexOutOfBoundsException.
     */
    public void setBasics() {
        // square photos, each about half of the screen width
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((screenWidth - dpToPx(50)) / 2,
                (screenWidth - dpToPx(50)) / 2);

        trendingArtist1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Both photos share these params: at width 1080 and density 3.0, dpToPx(50) is 150, so
        // each side is (1080 - 150) / 2 = 465 pixels.
        trendingArtist1Photo.setLayoutParams(params);
        Picasso.with(getContext()).load(artists.get(0).imageUrl).into(trendingArtist1Photo);
        trendingArtist1Name.setText(artists.get(0).username);
        // Counts are joined into one string; for example 120 followers and 45 likes give "120
        // Followers / 45 Likes".
        trendingArtist1Info.setText(artists.get(0).follower + " Followers / " + artists.get(0).likes + " Likes");

        // hide the second slot when there is only one artist
        if(artists.size() > 1) {
            // Artists beyond the second are ignored. With only one, the else branch uses
            // INVISIBLE, which keeps the empty slot's space so the single artist keeps its own
            // width.
            trendingArtist2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Reuses the params object of the first photo, so both photos stay the same size.
            trendingArtist2Photo.setLayoutParams(params);
            Picasso.with(getContext()).load(artists.get(1).imageUrl).into(trendingArtist2Photo);
            trendingArtist2Name.setText(artists.get(1).username);
            trendingArtist2Info.setText(artists.get(1).follower + " Followers / " + artists.get(1).likes + " Likes");
        }
        else
            trendingArtist2Layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Multiplies by the system display density and truncates toward zero: at density 2.625, 50 dp
     * gives 131.25, returned as 131. It uses the system resources, not this fragment's context.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
