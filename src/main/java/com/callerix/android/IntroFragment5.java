/*
 * Shows the fifth intro page: inflates its layout and loads its drawable into the image view
 * through Picasso, which decodes the picture in the background and sets it when ready.
 */
package com.callerix.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class IntroFragment5 extends Fragment {
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is no page to show, so no view is inflated.
        if(container == null) return null;
        view = inflater.inflate(R.layout.fragment_intro5, container, false);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        Picasso.with(getContext()).load(R.drawable.android_intro5).into(image);

        return view;
    }
}
