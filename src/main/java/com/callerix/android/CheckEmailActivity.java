/*
 * Hosts the email-check step of sign-up and passes three Facebook values from its own launch
 * intent on to the SignUpActivity that the fragment starts. onCreate reads the extras and adds the
 * fragment once. onStart copies the Facebook email into the fragment's email box the first time
 * that view exists. startActivityFromFragment attaches the extras just before the fragment's
 * launch goes out.
 */
package com.callerix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * First sign-up step. Hosts LoginFragment1, which checks that the email is free and opens
 * SignUpActivity. The Facebook extras from IntroFragment6 are added to that hand-off here.
 */
public class CheckEmailActivity extends AppCompatActivity {
    LoginFragment1 loginFragment;
    /**
     * Never null: getExtra turns a missing extra into an empty string.
     */
    String facebookEmail, facebookToken, facebookId;
    /**
     * Keeps onStart from writing the Facebook email into the box more than once; it starts as true
     * after a restore, so text the user typed is not overwritten.
     */
    boolean emailFilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_email);
        setTitle(R.string.sign_up);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        facebookEmail = getExtra(IntroActivity.FACEBOOK_EMAIL_TAG);
        facebookToken = getExtra(IntroActivity.FACEBOOK_TOKEN_TAG);
        facebookId = getExtra(IntroActivity.FACEBOOK_ID_TAG);

        // On first creation the fragment is added. After a configuration change the
        // FragmentManager has already recreated it, so it is looked up instead of adding a second
        // copy.
        if (savedInstanceState == null) {
            loginFragment = new LoginFragment1();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.checkEmailContainer, loginFragment).commit();
        } else {
            // The restored email box keeps what the user typed.
            loginFragment = (LoginFragment1) getSupportFragmentManager().findFragmentById(R.id.checkEmailContainer);
            emailFilled = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment's views exist only once the activity has started.
        if (!emailFilled && loginFragment != null && loginFragment.emailSignUp != null) {
            // Writes an empty string when the launch intent had no Facebook email.
            loginFragment.emailSignUp.setText(facebookEmail);
            emailFilled = true;
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, @Nullable Bundle options) {
        // Only launches aimed at SignUpActivity get the extras; getComponent is null for implicit
        // intents, which pass through unchanged.
        if (intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SignUpActivity.class.getName())) {
            intent.putExtra(IntroActivity.FACEBOOK_EMAIL_TAG, facebookEmail);
            intent.putExtra(IntroActivity.FACEBOOK_TOKEN_TAG, facebookToken);
            intent.putExtra(IntroActivity.FACEBOOK_ID_TAG, facebookId);
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a missing extra to "", so the three fields and the extras passed on are never null.
     */
    String getExtra(String tag) {
        String value = getIntent().getStringExtra(tag);
        return value == null ? "" : value;
    }
}
