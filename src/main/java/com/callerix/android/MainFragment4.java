/*
 * Builds the settings screen, where each row opens another activity, a browser chooser, an email
 * chooser or a dialog. The playing option is an int stored under MUSIC_OPTION_TAG in the shared
 * preferences file. saveMusicOption writes it and passes it to the bound player service through
 * MainActivity.mInstance, and updateOptionText reads it back to label the row. logoutSession
 * deletes the saved cookie, logs out of Facebook if a token is stored, stops the player service
 * when it is running and bound, resets player settings, and returns to SplashActivity.
 * sharedPreferences is set in onCreateView, so every method that reads it needs the view created
 * first.
 */
package com.callerix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

public class MainFragment4 extends Fragment {

    LinearLayout settingEditProfile, settingPlayingOption, settingTermsConditions, settingVersion,
            settingFAQ, settingSupport, settingReportProblem, settingPrivacy, settingChangePassword, settingLogout;
    TextView currentPlayingOption, currentVersion;
    View view;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Filled from the package's versionName; it stays null if the lookup fails, and the support
     * email body then reads "Version: null, OS: Android".
     */
    String version;

    public final static String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.callerix.android";
    public final static String MUSIC_OPTION_TAG = "Singbro music option";
    /**
     * Stored values of the playing option; 1, 2 and 3 map, in that order, to the video, switch and
     * music label strings in updateOptionText.
     */
    public final static int OPTION_ALWAYS_VIDEO = 1;
    public final static int OPTION_SWITCH_MUSIC = 2;
    public final static int OPTION_ALWAYS_MUSIC = 3;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else {
            view = inflater.inflate(R.layout.fragment_main4, container, false);


            String optionCurrent[] = {getResources().getString(R.string.playing_option_video),
                    getResources().getString(R.string.playing_option_switch),
                    getResources().getString(R.string.playing_option_music)};
            currentPlayingOption = (TextView) view.findViewById(R.id.currentPlayingOption);
            settingEditProfile = (LinearLayout) view.findViewById(R.id.settingEditProfile);
            settingPlayingOption = (LinearLayout) view.findViewById(R.id.settingPlayingOption);
            settingTermsConditions = (LinearLayout) view.findViewById(R.id.settingTermsConditions);
            settingVersion = (LinearLayout) view.findViewById(R.id.settingVersion);
            currentVersion = (TextView) view.findViewById(R.id.currentVersion);
            settingFAQ = (LinearLayout) view.findViewById(R.id.settingFAQ);
            settingSupport = (LinearLayout) view.findViewById(R.id.settingSupport);
            settingReportProblem = (LinearLayout) view.findViewById(R.id.settingReportProblem);
            settingPrivacy = (LinearLayout) view.findViewById(R.id.settingPrivacy);
            settingChangePassword = (LinearLayout) view.findViewById(R.id.settingChangePassword);
            settingLogout = (LinearLayout) view.findViewById(R.id.settingLogout);

            // Same file name as the login screen uses, so the option written at login is visible
            // here.
            sharedPreferences = getActivity().getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);


            try {
                // Flag 0 asks for no extra package details; only versionName is used.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
                currentVersion.setText(version);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            settingEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editProfile = new Intent(getContext(), EditProfileActivity.class);
                    startActivity(editProfile);
                }
            });

            settingVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK));
                    startActivity(browserIntent);
                }
            });

            settingTermsConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://songshare.example/policies/terms"));
                    // createChooser shows the app picker on every click instead of going straight
                    // to a default browser.
                    startActivity(Intent.createChooser(browserIntent, getResources().getText(R.string.open_with)));
                }
            });

            settingPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://songshare.example/policies/privacy"));
                    startActivity(Intent.createChooser(browserIntent, getResources().getText(R.string.open_with)));
                }
            });

            settingFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://songshare.example/mobile_webviews/faq"));
                    startActivity(Intent.createChooser(browserIntent, getResources().getText(R.string.open_with)));
                }
            });

            settingPlayingOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(getContext());
                    // The title feature has to be requested before setContentView; requesting it
                    // after content is set fails.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.fragment_playing_option);

                    LinearLayout playingOptionVideo = (LinearLayout) dialog.findViewById(R.id.playingOptionVideo);
                    LinearLayout playingOptionSwitch = (LinearLayout) dialog.findViewById(R.id.playingOptionSwitch);
                    LinearLayout playingOptionMusic = (LinearLayout) dialog.findViewById(R.id.playingOptionMusic);

                    playingOptionVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Below API 21 the choice is still saved; the only difference is the
                            // added warning toast.
                            if(Build.VERSION.SDK_INT < 21) {
                                Toast.makeText(getContext(), getString(R.string.might_not_work_in_low_version), Toast.LENGTH_SHORT).show();
                            }
                            saveMusicOption(OPTION_ALWAYS_VIDEO);
                            // Refreshes the row label from preferences right after saving, so the
                            // text matches the stored value.
                            updateOptionText();
                            dialog.dismiss();
                        }
                    });
                    playingOptionSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Build.VERSION.SDK_INT < 21) {
                                Toast.makeText(getContext(), getString(R.string.might_not_work_in_low_version), Toast.LENGTH_SHORT).show();
                            }
                            saveMusicOption(OPTION_SWITCH_MUSIC);
                            updateOptionText();
                            dialog.dismiss();
                        }
                    });
                    playingOptionMusic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The music-only option shows no low-version warning.
                            saveMusicOption(OPTION_ALWAYS_MUSIC);
                            updateOptionText();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            settingSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a bare mailto: limits the chooser to email apps; the
                    // recipient is supplied through EXTRA_EMAIL instead.
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contacts@service.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.setting_support) + ": ");
                    // With a versionName of 2.0 the body starts as "Version: 2.0, OS: Android"
                    // followed by a newline.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Version: "+version+", OS: Android\n");

                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_to_violet)));
                }
            });

            settingReportProblem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contacts@service.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.setting_report_problem) + ": ");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Version: "+version+", OS: Android\n");

                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_to_violet)));
                }
            });

            settingChangePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent changePassword = new Intent(getContext(), ChangePasswordActivity.class);
                    startActivity(changePassword);
                }
            });

            settingLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutSession();
                }
            });

            updateOptionText();
            return view;
        }
    }

    public void updateOptionText() {
        // When nothing is stored the default is OPTION_SWITCH_MUSIC, so a fresh install shows the
        // switch label; -1 shows the prompt only if -1 was stored, and any value other than -1, 1,
        // 2 or 3 leaves the text unchanged.
        int option = sharedPreferences.getInt(MUSIC_OPTION_TAG, OPTION_SWITCH_MUSIC);
        if(option == -1) {
            currentPlayingOption.setText("Please set the option");
        } else if(option == OPTION_ALWAYS_VIDEO) {
            currentPlayingOption.setText(getResources().getString(R.string.playing_option_video));
        } else if(option == OPTION_SWITCH_MUSIC) {
            currentPlayingOption.setText(getResources().getString(R.string.playing_option_switch));
        } else if (option == OPTION_ALWAYS_MUSIC) {
            currentPlayingOption.setText(getResources().getString(R.string.playing_option_music));
        }
    }

    public void saveMusicOption(int option) {
        editor = sharedPreferences.edit();
        editor.putInt(MUSIC_OPTION_TAG, option);
        // commit writes synchronously, so the new value is stored before the service is updated.
        editor.commit();
        // The service is called only while MainActivity reports it bound; otherwise only the
        // stored preference changes.
        if(MainActivity.mInstance.mBound) {
            MainActivity.mInstance.playerService.setPlayingOption(option);
        }
    }

    public void logoutSession() {
        // The logout event is recorded before any state is cleared.
        Violet.getInstance().trackEvent(getString(R.string.category_home), getString(R.string.action_click), getString(R.string.label_logout));

        // Built on this fragment's preferences, the same file the login screen's CookieSaver was
        // given, so deleteCookie acts on the cookie saved at login.
        CookieSaver cookieSaver = new CookieSaver(sharedPreferences);

        cookieSaver.deleteCookie();

        // An empty default stands for no stored token; only a non-empty token triggers the
        // Facebook SDK logout.
        String facebookToken = sharedPreferences.getString("Singbro login facebook token", "");
        if(!facebookToken.equals("")) {
            LoginManager.getInstance().logOut();
        }

        // stop the player service if it is running and bound
        if(MainActivity.mInstance.isMyServiceRunning(PlayerService.class) && MainActivity.mInstance.mBound) {
            // Called only when the service is both running and bound, since playerService is
            // reached through MainActivity's binding.
            MainActivity.mInstance.playerService.finishService();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Resets these values so the next session starts with shuffle off, repeat off and the
        // Android 6.0 warning flag set to true.
        editor.putBoolean("Singbro android 6.0 warning", true);
        editor.putBoolean(PlayerService.PLAYER_SHUFFLE_TAG, false);
        editor.putInt(PlayerService.PLAYER_REPEAT_TAG, PlayerService.REPEAT_OFF);
        // Committed before SplashActivity starts, so the reset values are already stored when it
        // runs.
        editor.commit();

        Intent logoutIntent = new Intent(getContext(), SplashActivity.class);
        startActivity(logoutIntent);
        // Finishing the host activity keeps the back button from returning to the logged-out
        // settings screen.
        getActivity().finish();

    }
}
