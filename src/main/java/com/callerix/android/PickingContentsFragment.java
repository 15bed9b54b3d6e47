/*
 * Shows a list of media file paths passed in through its arguments, either as a grid of video
 * thumbnails or as a text list of audio paths, and hands a tapped path with its kind to
 * UploadSelectActivity.instance.prepareMediaPlayer. newInstance packs the paths and the kind into
 * the argument bundle. onCreateView unpacks them, measures the screen width, and gives an adapter
 * to one of the two views and makes it visible. Each inner adapter reads from the path list it is
 * given and builds a fresh view for every row, and onCreateView also stores the fragment in the
 * static pInstance.
 */
package com.callerix.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PickingContentsFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView; changing the key on one side alone would
     * make getArguments return null for that entry.
     */
    public static final String PATHS_TAG = "singbro path upload";
    public static final String TYPE_TAG = "singbro type upload";

    public static PickingContentsFragment pInstance;
    View view;

    int screenWidth;

    GridView pickingGrid;
    ListView pickingList;

    String type;

    ArrayList<String> paths = new ArrayList<>();

    /**
     * Must be used instead of the constructor, because onCreateView reads paths and type only from
     * the arguments set here. type is matched exactly against "Video" or "Audio".
     */
    public static PickingContentsFragment newInstance(ArrayList<String> paths,String type) {

        PickingContentsFragment pickingContentsFragment = new PickingContentsFragment();
        Bundle args = new Bundle();
        args.putSerializable(PATHS_TAG,paths);
        args.putString(TYPE_TAG,type);
        pickingContentsFragment.setArguments(args);

        return pickingContentsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container nothing is inflated, and the fields set below, pInstance
        // included, keep their previous values.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_picking_contents, container, false);
        pInstance = this;

        paths = (ArrayList<String>)getArguments().getSerializable(PATHS_TAG);
        type = getArguments().getString(TYPE_TAG);


        pickingGrid = (GridView)view.findViewById(R.id.pickingGrid);
        pickingList = (ListView)view.findViewById(R.id.pickingList);


        // Full display width in pixels, which VideoAdapter needs to size its thumbnails.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // type must be non-null here. Any value other than the two matched strings leaves both
        // views without an adapter and with the visibility set in the layout.
        if(type.equals("Video")){
            VideoAdapter pickingContentsAdapter = new VideoAdapter(getContext(), paths,screenWidth);
            pickingGrid.setAdapter(pickingContentsAdapter);
            pickingGrid.setVisibility(View.VISIBLE);
            pickingList.setVisibility(View.INVISIBLE);
            // Only the video grid is registered as the activity sliding layout's scrollable view;
            // the audio list is not.
            UploadSelectActivity.instance.pickingSlidingLayout.setScrollableView(pickingGrid);
        }else if(type.equals("Audio")){
            AudioAdapter pickingContentsAdapter = new AudioAdapter(getContext(),paths);
            pickingList.setAdapter(pickingContentsAdapter);
            pickingGrid.setVisibility(View.INVISIBLE);
            pickingList.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Grid adapter that turns each path into a square thumbnail loaded by Glide. getItem and
     * getItemId return fixed values, so the grid depends only on getCount and getView.
     */
    class VideoAdapter extends BaseAdapter{

        int screenWidth;

        private Context context;
        private ArrayList<String> thumbnail_path = new ArrayList<>();

        public VideoAdapter(Context c, ArrayList<String> paths, int screen_width){
            context = c;
            thumbnail_path = paths;
            screenWidth = screen_width;
        }

        @Override
        public int getCount() {
            return thumbnail_path.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ImageView imageView = new ImageView(context);
            // Each cell is a square of screenWidth/4-2 pixels with 2 pixels of padding on every
            // side; on a 1080 pixel wide screen that is 268 by 268.
            imageView.setLayoutParams(new GridView.LayoutParams(screenWidth/4-2, screenWidth/4-2));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);

            Glide.with(context).load(thumbnail_path.get(position)).into(imageView);

            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final, so the listener keeps the row it was built for even after
                    // the grid scrolls.
                    UploadSelectActivity.instance.prepareMediaPlayer(thumbnail_path.get(position), "Video");
                }
            });

            return imageView;
        }
    }

    /**
     * List adapter that shows each path as white text; a tap sends that path to the activity's
     * media player as Audio.
     */
    class AudioAdapter extends BaseAdapter{

        private Context context;
        private ArrayList<String> audio_path = new ArrayList<>();

        public AudioAdapter(Context c, ArrayList<String> paths){
            context = c;
            audio_path = paths;
        }

        @Override
        public int getCount() {
            return audio_path.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            TextView textView = new TextView(context);
            textView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(20,10,20,10);
            textView.setTextColor(Color.WHITE);
            textView.setText(audio_path.get(position));

            textView.setClickable(true);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadSelectActivity.instance.prepareMediaPlayer(audio_path.get(position), "Audio");
                }
            });

            return textView;
        }
    }

}
