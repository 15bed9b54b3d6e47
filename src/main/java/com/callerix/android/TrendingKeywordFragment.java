/*
 * Shows a banner of trending songs, artists or tags. A static factory packs the list, its kind
 * string and a banner image URL into the fragment arguments. onCreate unpacks the list into the
 * field for that kind, and onCreateView loads the image with Picasso and writes the first four
 * entries into four labels. Each label gets a click listener that, when Violet.isMainTop() is
 * true, hands its entry to the main screen: songs and artists fill the shared search box on a
 * fixed pager page, and tags start a tag search. The kind string, read from the field at bind and
 * click time, selects every branch.
 */
package com.callerix.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TrendingKeywordFragment extends Fragment {
	/**
	 * All three factories store their list under this one key, so the element type of the stored
	 * list is known only from the kind string stored under KEYWORD_TYPE_TAG.
	 */
	public static final String KEYWORD_TAG = "Singbro trending keyword tag"; //list of songs, artists or tags, depending on the type
	public static final String KEYWORD_TYPE_TAG = "Singbro trending keyword type tag";
	public static final String BANNER_IMAGE_TAG = "Singbro image url banner";
    public static final int KEYWORD_COUNT = 3;

	View view;
	ImageView trendingBannerImage;
	TextView typeText, bannerText1, bannerText2, bannerText3, bannerText4;
    ProgressBar spinner;

	/**
	 * onCreate replaces only the list matching the kind; the other two stay as these empty lists.
	 */
	ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
	ArrayList<ArtistInfo> artists = new ArrayList<ArtistInfo>();
	ArrayList<TagInfo> tags = new ArrayList<TagInfo>();

	String type = "";
	String imageUrl = "";

    ArrayList<SearchResult> tagSongs = new ArrayList<SearchResult>();
	
	/**
	 * Each of the three factories stores the same three arguments. The caller must pass the kind
	 * that matches the list ("SONG" here, "ARTIST" and "TAG" below), because onCreate picks its
	 * cast from that string alone and nothing checks that they agree.
	 */
	public static TrendingKeywordFragment newSongInstance(ArrayList<SongInfo> songs, String type, String imageUrl) {
        TrendingKeywordFragment trendingKeywordFragment = new TrendingKeywordFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEYWORD_TAG, songs);
        args.putString(KEYWORD_TYPE_TAG, type);
        args.putString(BANNER_IMAGE_TAG, imageUrl);
        trendingKeywordFragment.setArguments(args);
        return trendingKeywordFragment;
    }

    public static TrendingKeywordFragment newArtistInstance(ArrayList<ArtistInfo> artists, String type, String imageUrl) {
        TrendingKeywordFragment trendingKeywordFragment = new TrendingKeywordFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEYWORD_TAG, artists);
        args.putString(KEYWORD_TYPE_TAG, type);
        args.putString(BANNER_IMAGE_TAG, imageUrl);
        trendingKeywordFragment.setArguments(args);
        return trendingKeywordFragment;
    }

    public static TrendingKeywordFragment newTagInstance(ArrayList<TagInfo> tags, String type, String imageUrl) {
        TrendingKeywordFragment trendingKeywordFragment = new TrendingKeywordFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEYWORD_TAG, tags);
        args.putString(KEYWORD_TYPE_TAG, type);
        args.putString(BANNER_IMAGE_TAG, imageUrl);
        trendingKeywordFragment.setArguments(args);
        return trendingKeywordFragment;
    }
	
	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The kind must be non-null, since equals is called on it right away; any string other
        // than the three handled leaves every list empty.
        type = getArguments().getString(KEYWORD_TYPE_TAG);
		imageUrl = getArguments().getString(BANNER_IMAGE_TAG);

		if (type.equals("SONG")) {
			// This unchecked cast holds only if the factory stored a list of SongInfo under this
			// key.
			songs = (ArrayList<SongInfo>)getArguments().getSerializable(KEYWORD_TAG);
		} else if (type.equals("ARTIST")) {
			artists = (ArrayList<ArtistInfo>)getArguments().getSerializable(KEYWORD_TAG);
		} else if (type.equals("TAG")) {
			tags = (ArrayList<TagInfo>)getArguments().getSerializable(KEYWORD_TAG);
		}

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == container) {
            return null; //doesn't belong to UI
        }

        view = inflater.inflate(R.layout.fragment_trending_keyword, container, false);


        trendingBannerImage = (ImageView) view.findViewById(R.id.trendingBannerImage);
		typeText = (TextView) view.findViewById(R.id.typeText);
		bannerText1 = (TextView) view.findViewById(R.id.bannerText1);
		bannerText2 = (TextView) view.findViewById(R.id.bannerText2);
		bannerText3 = (TextView) view.findViewById(R.id.bannerText3);
		bannerText4 = (TextView) view.findViewById(R.id.bannerText4);

		// Picasso fetches the image asynchronously and fills the banner when it arrives, so the
		// view can be returned before the image shows.
		Picasso.with(getContext()).load(imageUrl).into(trendingBannerImage);
		// Each branch reads indexes 0 to 3, so the matching list needs at least four entries or
		// get throws IndexOutOfBoundsException; for an unhandled kind none of the labels is set
		// here.
		if (type.equals("SONG")) {
			typeText.setText("Songs");
			bannerText1.setText(songs.get(0).title); bannerText2.setText(songs.get(1).title);
			bannerText3.setText(songs.get(2).title); bannerText4.setText(songs.get(3).title);
		} else if (type.equals("ARTIST")) {
			typeText.setText("Artists");
			bannerText1.setText(artists.get(0).username); bannerText2.setText(artists.get(1).username);
			bannerText3.setText(artists.get(2).username); bannerText4.setText(artists.get(3).username);
		} else if (type.equals("TAG")) {
			typeText.setText("Tags");
			// Tags are shown with a leading hash, so tag "pop" appears as "#pop"; the click
			// handlers use the bare tag.
			bannerText1.setText("#" + tags.get(0).tag); bannerText2.setText("#" + tags.get(1).tag);
			bannerText3.setText("#" + tags.get(2).tag); bannerText4.setText("#" + tags.get(3).tag);
		}

		// Listeners are attached after the labels are looked up, since they are set on these label
		// fields.
		setClickListeners();

        return view;
    }

	/**
	 * The four listeners differ only in the index they read, 0 to 3 for bannerText1 to
	 * bannerText4; a click does nothing unless Violet.isMainTop() returns true.
	 */
	private void setClickListeners() {
		bannerText1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Violet.isMainTop()) {
					if (type.equals("SONG")) {
						// Songs go to search pager page 1 and artists to page 2. The entry text is
						// then put in the main activity's search box, reached through static
						// instance fields, and the box is focused.
						MainFragment2.mInstance2.searchPager.setCurrentItem(1, false);
						MainActivity.mInstance.mainTabSearch.setText(songs.get(0).title);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("ARTIST")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(2, false);
						MainActivity.mInstance.mainTabSearch.setText(artists.get(0).username);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("TAG")) {
						try {
							// The tag is URL-encoded as UTF-8 for the first argument, so "hip hop"
							// becomes "hip+hop", while the raw tag goes as the second. UTF-8 is a
							// charset every Java platform must support, so the catch is not
							// expected to run.
							String tagName = URLEncoder.encode(tags.get(0).tag, "UTF-8");
							MainFragment2.mInstance2.tagSearch(tagName, tags.get(0).tag);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		bannerText2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Violet.isMainTop()) {
					if (type.equals("SONG")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(1, false);
						MainActivity.mInstance.mainTabSearch.setText(songs.get(1).title);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("ARTIST")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(2, false);
						MainActivity.mInstance.mainTabSearch.setText(artists.get(1).username);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("TAG")) {
						try {
							String tagName = URLEncoder.encode(tags.get(1).tag, "UTF-8");
							MainFragment2.mInstance2.tagSearch(tagName, tags.get(1).tag);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		bannerText3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Violet.isMainTop()) {
					if (type.equals("SONG")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(1, false);
						MainActivity.mInstance.mainTabSearch.setText(songs.get(2).title);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("ARTIST")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(2, false);
						MainActivity.mInstance.mainTabSearch.setText(artists.get(2).username);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("TAG")) {
						try {
							String tagName = URLEncoder.encode(tags.get(2).tag, "UTF-8");
							MainFragment2.mInstance2.tagSearch(tagName, tags.get(2).tag);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		bannerText4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Violet.isMainTop()) {
					if (type.equals("SONG")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(1, false);
						MainActivity.mInstance.mainTabSearch.setText(songs.get(3).title);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("ARTIST")) {
						MainFragment2.mInstance2.searchPager.setCurrentItem(2, false);
						MainActivity.mInstance.mainTabSearch.setText(artists.get(3).username);
						MainActivity.mInstance.mainTabSearch.requestFocus();
					} else if (type.equals("TAG")) {
						try {
							String tagName = URLEncoder.encode(tags.get(3).tag, "UTF-8");
							MainFragment2.mInstance2.tagSearch(tagName, tags.get(3).tag);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
