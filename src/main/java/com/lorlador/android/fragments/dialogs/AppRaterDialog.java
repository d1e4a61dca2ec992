/*
 * Counts app launches in shared preferences and, from the fifth launch on, shows a rating prompt
 * until the user opts out. appLaunched is the entry point: it bumps the stored count, records the
 * first-launch time once, and shows this fragment through the activity's fragment manager when
 * both thresholds are met. The dialog is built in code with three buttons, and only "No, thanks"
 * writes the opt-out flag that makes appLaunched return early. "Remind me later" just dismisses,
 * so the prompt comes back on the next launch.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;

public class AppRaterDialog extends DialogFragment {

    private static final String TAG = AppRaterDialog.class.getSimpleName();
    private static final String APP_TITLE = "Lorlador";
    private static final String APP_PNAME = "com.lorlador.android";

    private static final int DAYS_UNTIL_PROMPT = 0;
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static AppRaterDialog newInstance() {
        return new AppRaterDialog();
    }

    /**
     * Call once per launch. Example: stored counts 0 to 3 become 1 to 4 and show nothing; the
     * fifth call stores 5, passes the count check and shows the dialog, as does every later call
     * until the opt-out flag is set.
     */
    public static void appLaunched(FragmentActivity fragmentActivity) {
        ApplicationPreferences prefs = new ApplicationPreferences(fragmentActivity
                .getApplicationContext());
        if (prefs.getDontShowRatingAgain()) {
            return;
        }

        // Increment launch counter
        long launch_count = prefs.getAppLaunchCount();
        launch_count++;
        prefs.setAppLaunchCount(launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getAppFirstLaunchDate();
        // A stored 0 means no first-launch time yet, so the current time is saved on the first
        // call that gets here and kept unchanged afterwards.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            prefs.setAppFirstLaunchDate(date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // With DAYS_UNTIL_PROMPT at 0 the added offset is 0, so this passes whenever the clock
            // is at or after the stored first-launch time.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 60 * 60 * 1000)) {
                AppRaterDialog rater =
                        AppRaterDialog.newInstance();
                rater.show(fragmentActivity.getSupportFragmentManager(), null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle("Rate " + APP_TITLE);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(getActivity());
        tv.setText("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(getActivity());
        b1.setText("Rate " + APP_TITLE);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing through a market URI built from the package name, then
                // closes the dialog; the opt-out flag is not set here, so later launches still
                // prompt.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(getActivity());
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(getActivity());
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the opt-out flag that appLaunched checks first, so later launches neither
                // count nor prompt.
                prefs.dontShowRatingAgain();
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained fragment alive when its dialog is torn
        // down during rotation, instead of that teardown counting as a dismissal.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
