/*
 * Shows a six-page swipeable intro, with a row of page dots, under the ElevnFragment overlay,
 * which is added to the activity's root layout. A fresh start creates the overlay; a recreated
 * activity reuses the one the fragment manager restored. Back goes to the overlay's brochure while
 * a video is showing, and activity results go to the last intro page's callbackManager.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Vector;

public class IntroActivity extends AppCompatActivity {
    /**
     * Sets the number of pager pages, indicator dots and the pager's off-screen page limit; it
     * must match the six fragments added in setIntroPager and the indicator1 to indicator6 views.
     */
    private static final int INTRO_PAGES = 6;
    public static final String FACEBOOK_TOKEN_TAG = "Singbro facebook token";
    public static final String FACEBOOK_ID_TAG = "Singbro facebook id";
    public static final String FACEBOOK_EMAIL_TAG = "Singbro facebook email";
    
    /**
     * Static reference to the latest created activity, set in onCreate.
     */
    public static IntroActivity iInstance;
    public RelativeLayout introActivity;

    ViewPager introPager;
    CustomPagerAdapter introAdapter;

    public ElevnFragment elevnFragment;

    public int curPage = 0;
    View[] indicator = new View[INTRO_PAGES];

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_intro);

        iInstance = this;
        introActivity = (RelativeLayout) findViewById(R.id.introActivity);
        introPager = (ViewPager) findViewById(R.id.introPager);
        // A limit equal to the page count keeps all six intro fragments alive while swiping.
        introPager.setOffscreenPageLimit(INTRO_PAGES);

        for (int i=0; i<INTRO_PAGES ; i++) {
            // Dots are found by name, indicator1 to indicator6; for example i = 2 resolves the id
            // named indicator3 into indicator[2].
            int id = getResources().getIdentifier("indicator" + (i+1), "id", getPackageName());
            indicator[i] = findViewById(id);
        }

        setIntroPager();

        // A recreated activity gets the overlay back from the fragment manager's saved state.
        if (savedInstanceState == null) showElevnIntro();
        else elevnFragment = (ElevnFragment) getSupportFragmentManager().findFragmentById(R.id.introActivity);
    }

    private void showElevnIntro(){
        elevnFragment = (ElevnFragment) Fragment.instantiate(this, ElevnFragment.class.getName());
        // The overlay goes into R.id.introActivity, the root layout, so it covers the pager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.introActivity, elevnFragment).commit();
    }

    private void setIntroPager() {
        List<Fragment> fragmentList = new Vector<Fragment>();

        fragmentList.add(Fragment.instantiate(this, IntroFragment1.class.getName()));
        fragmentList.add(Fragment.instantiate(this, IntroFragment2.class.getName()));
        fragmentList.add(Fragment.instantiate(this, IntroFragment3.class.getName()));
        fragmentList.add(Fragment.instantiate(this, IntroFragment4.class.getName()));
        fragmentList.add(Fragment.instantiate(this, IntroFragment5.class.getName()));
        fragmentList.add(Fragment.instantiate(this, IntroFragment6.class.getName()));

        introAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragmentList);
        introPager.setAdapter(introAdapter);
        introPager.setOffscreenPageLimit(fragmentList.size());
        introPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                curPage = i;
                // Page 5 is the sixth and last page, which shows no dots; any other page shows
                // them and highlights its own.
                if (i != 5) {
                    showIndicator();
                    updateIndicator(i);
                }
                else {
                    hideIndicator();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Highlights the starting page, since the listener fires only when the selection changes.
        updateIndicator(introPager.getCurrentItem());
    }

    private void hideIndicator() {
        for ( int i=0; i<INTRO_PAGES; i++ ) {
            indicator[i].setVisibility(View.INVISIBLE);
        }
    }

    private void showIndicator() {
        for ( int i=0; i<INTRO_PAGES; i++ ) {
            indicator[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index must be 0 to 5; for curPage 2, indicator[2] gets select_indicator and the other
     * five get page_indicator.
     */
    private void updateIndicator(int curPage) {
        indicator[curPage].setBackgroundResource(R.drawable.select_indicator);
        for ( int i=0; i<INTRO_PAGES; i++ ) {
            if ( i!=curPage ) {
                indicator[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }

    public boolean checkInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True whenever the system reports an active network; its connection state is not checked.
        return activeNetwork != null;
    }

    @Override
    public void onBackPressed() {
        // While the video is showing, back returns to the brochure instead of leaving the
        // activity.
        if(elevnFragment.showingVideo){
            elevnFragment.showBrochure();
        }else {
            super.onBackPressed();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to IntroFragment6's callbackManager through its static instance,
        // which must be set by then.
        IntroFragment6.instance.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
