/*
 * Counts app launches in a private preferences file and, from the third launch on, shows a rating
 * dialog that also links to several store listings. app_launched is the per-launch entry point and
 * calls newRatingBarView once the launch and time thresholds are met; newRatingBarView can also be
 * called on its own. Inside the dialog, the button and the rating bar both dismiss it and finish
 * the Activity passed as the context, so that context must be an Activity.
 */
package com.cynorex.photosketch.pencilsketch.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorex.photosketch.pencilsketch.R;

/**
 * All members are static, so no instance state exists; launch state lives in the preferences file
 * opened in app_launched.
 */
public class AppRater {

    private final static String APP_TITLE = "Pencil Sketch Editor";
    public static final String  APP_PNAME = "com.cynorex.photosketch.pencilsketch";
    public static final String  APP_PNAME1 = "com.cynorex.ringtonecutter.ringtonemaker";
    /**
     * Added unchanged to the stored first-launch timestamp, which is in milliseconds; at 0 the
     * time check passes whenever the clock reads no earlier than the first launch.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;
    private final static String STAR_TITLE = "Photo Sketch";
    /**
     * Launches 1 and 2 pass silently; when the count reaches 3 the dialog appears on that launch
     * and again on every later one while dontshowagain stays false.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    @SuppressWarnings("deprecation")
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("pencilsketch.photosketch", Context.MODE_PRIVATE);

        // Skip if the user asked not to be prompted again
        if (prefs.getBoolean("dontshowagain", false)) {
            // Returning here also skips the commit below, so the count of a user who opted out is
            // never increased.
            return;
        }


        SharedPreferences.Editor editor = prefs.edit();


        // The count starts from 0 when the key is absent, so the first launch stores 1.
        long launch_count = prefs.getLong("launch_count", 0) ;
        launch_count++;
        editor.putLong("launch_count", launch_count);

        // Let's see how long our user has been using this app for
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no date was ever saved; the current time is then stored once and kept for all
        // later launches.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Checking if our user has used this app needed amount of days, and launches
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT )) {
                // The dialog is shown before the commit below, but the edits are still saved
                // because show returns without waiting for the user.
                newRatingBarView(mContext);
            }
        }
        // commit writes synchronously, so the new count and, on a first launch, the date are
        // persisted together.
        editor.commit();
    }

    /**
     * Builds and shows the dialog; mContext must be an Activity because the button and rating
     * handlers cast it in order to finish it.
     */
    public static void newRatingBarView(final Context mContext){
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.user_rating);
        dialog.setCancelable(true);

        // The font is loaded from assets on every call and applied to the message, the heading and
        // the button.
        Typeface custom_font1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/ostri_ori_regular.ttf");

        TextView tv = dialog.findViewById(R.id.textRate);
        TextView tv1 = dialog.findViewById(R.id.text);
        tv.setText("Please give Cartoon Photo Filters, FIVE stars. Thanks for your support!");
        tv.setTypeface(custom_font1);
        tv1.setTypeface(custom_font1);
        // A transparent window background means only the layout's own background is drawn, not the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final Button noThanks  = dialog.findViewById(R.id.rateButton);
        noThanks.setTypeface(custom_font1);
        final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        ImageView logofitness = dialog.findViewById(R.id.logofitness);
        ImageView logocontacts = dialog.findViewById(R.id.logocontacts);
        ImageView logoWater = dialog.findViewById(R.id.logoWater);

        // One animation instance is started on all three logos, so they animate in step.
        Animation zoomAnimation = AnimationUtils.loadAnimation(mContext, R.anim.zoomout);
        logofitness.startAnimation(zoomAnimation);
        logocontacts.startAnimation(zoomAnimation);
        logoWater.startAnimation(zoomAnimation);
        // From API 21 the theme's selectableItemBackground gives touch feedback; getResourceId
        // returns 0 if the theme lacks it, which clears the background. Older versions use the
        // bundled selector instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            noThanks.setBackgroundResource(backgroundResource);
            ratingBar.setBackgroundResource(backgroundResource);
            logofitness.setBackgroundResource(backgroundResource);
            logocontacts.setBackgroundResource(backgroundResource);
            logoWater.setBackgroundResource(backgroundResource);
            // Recycling returns the TypedArray to the framework's pool once its one value has been
            // read.
            typedArray.recycle();
        }else {
            noThanks.setBackgroundResource(R.drawable.image_selector);
            ratingBar.setBackgroundResource(R.drawable.image_selector);
            logofitness.setBackgroundResource(R.drawable.image_selector);
            logoWater.setBackgroundResource(R.drawable.image_selector);
            logocontacts.setBackgroundResource(R.drawable.image_selector);
        }


        // Dismisses the dialog, then finishes the host Activity; when FirstActivity opens this
        // dialog from its back handling, this is how that screen closes.
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) mContext).finish();
            }
        });

        // Fires on every rating change; ratings above 3 (for example 3.5, 4 or 5) take the first
        // branch and 3 or below take the second, and both branches finish the Activity.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating > 3) {
                    Uri uri = Uri.parse("market://details?id=com.enjoy.app.cartoon");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT
                    // with MULTIPLE_TASK opens it as a separate task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        mContext.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.appenjoy.PhotoVidMusic")));
                    }
                    dialog.dismiss();
                    ((Activity) mContext).finish();
                } else {
                    Uri uri = Uri.parse("market://details?id=com.app.PhotoRecovery");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        mContext.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=recoverphotos.restorephotos")));
                    }
                    // Only ratings of 3 or below get this toast before the dialog closes.
                    Toast.makeText(mContext, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    ((Activity) mContext).finish();
                }

            }
        });

        // The logo links open store listings but leave the dialog open; only the button or a
        // rating closes it.
        logocontacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri3 = Uri.parse("market://details?id=com.appenjoy.PhotoVidMusic");
                Intent goToMarket3 = new Intent(Intent.ACTION_VIEW, uri3);
                goToMarket3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    mContext.startActivity(goToMarket3);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.PhotoRecovery")));
                }
            }
        });

        logoWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri3 = Uri.parse("market://details?id=com.enjoy.app.cartoon");
                Intent goToMarket3 = new Intent(Intent.ACTION_VIEW, uri3);
                goToMarket3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    mContext.startActivity(goToMarket3);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.enjoy.app.cartoon")));
                }
            }
        });

        logofitness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri3 = Uri.parse("market://details?id=recoverphotos.restorephotos");
                Intent goToMarket3 = new Intent(Intent.ACTION_VIEW, uri3);
                goToMarket3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    mContext.startActivity(goToMarket3);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=appsdev.salon.makeup")));
                }
            }
        });
        // Shown last so that every listener is attached before the user can interact; because
        // setCancelable(true) was called, back dismisses it without finishing the Activity.
        dialog.show();
    }

}
