/*
 * Builds share intents for inviting people and for sharing a post. onEmailShareClick opens a
 * chooser whose main target is an email intent, with extra entries added for a fixed set of
 * installed apps, each with its own text. onShareClick lists every plain-text send target in a
 * bottom-sheet grid, known packages first, and builds the message only when one is tapped. Both
 * invite methods add the current Parse user's object id to a referral link, so they expect a
 * signed-in user. shareContent sends a post's own share text through a plain chooser.
 */
package com.evdedex.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.Html;

import com.evdedex.data.OmnioPost;
import com.cocosw.bottomsheet.BottomSheet;
import com.parse.ParseUser;

import in.agora.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ShareUtilities {

    private final static String SHARE_TEXT_DEFAULT = "Hey! I just downloaded HereNow on my Android phone. HereNow helps you connect and share with the people in your neighbourhood, office or college. Get it at ";
    private final static String SHARE_URL_DEFAULT = " http://invite.example/refer/";

    public static void onEmailShareClick(Context context) {
        Resources res = context.getResources();
        // The referral link is the default base with the current user's object id appended.
        String shareLink = SHARE_URL_DEFAULT;
        String objectId = ParseUser.getCurrentUser().getObjectId();
        shareLink += objectId;
        // The stored text is HTML; Html.fromHtml turns it into styled text, which is then joined
        // with the link.
        final String defaultShareText =  res.getString(R.string.share_email_native);
        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(defaultShareText)+shareLink);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_email_subject));
        emailIntent.setType("message/rfc822");

        final PackageManager pm = context.getPackageManager();

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Plain-text send handlers are queried only to find out which packages are installed; each
        // extra entry gets its own intent built below.
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        boolean nativeEmailFound = false;
        int gmailFound = -1;
        for (int i = 0; i < resInfo.size(); i++) {
            final ResolveInfo ri = resInfo.get(i);
            final String packageName = ri.activityInfo.packageName;
            // Matching is by substring of the package name; if several email packages match, the
            // last one found is the one the email intent is pinned to.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
                nativeEmailFound = true;
            } else if (packageName.contains("twitter") || packageName.contains("facebook") ||
                    packageName.contains("mms") || packageName.contains("android.gm") ||
                    packageName.contains("whatsapp") || packageName.contains("hike") ||
                    packageName.contains("com.google.android.talk")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_twitter)+shareLink);
                } else if (packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_facebook)+shareLink);
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_sms)+shareLink);
                } else if (packageName.contains("android.gm")) {
                    // The mail app's index is remembered and skipped here, because whether it gets
                    // its own entry depends on whether a native email app was also found.
                    gmailFound = i;
                    continue;
                } else if (packageName.contains("skype")) {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_twitter)+shareLink);
                } else if (packageName.contains("whatsapp")) {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_twitter)+shareLink);
                } else if (packageName.contains("com.google.android.apps.plus")) {
                    intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_twitter)+shareLink);
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }


        // If both mail apps exist, the second gets its own entry with its own text; if only it
        // exists, the main email intent is pinned to it. With neither, the email intent stays
        // unpinned.
        if (gmailFound != -1) {
            if (nativeEmailFound) {
                final ResolveInfo ri = resInfo.get(gmailFound);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.gm", ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(res.getString(R.string.share_email_gmail)+shareLink));
                intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_email_subject));
                // This replaces the text/plain type set above, so the entry is typed as an email
                // message.
                intent.setType("message/rfc822");
                intentList.add(new LabeledIntent(intent, ri.activityInfo.packageName, ri.loadLabel(pm), ri.icon));
            } else {
                emailIntent.setPackage("com.google.android.gm");
            }
        }

        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
        final Intent emailChooser = Intent.createChooser(emailIntent, res.getString(R.string.share_chooser_text));
        // EXTRA_INITIAL_INTENTS puts the extra labelled entries into the chooser next to the
        // targets for the main email intent.
        emailChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        context.startActivity(emailChooser);
    }

    public static void onShareClick(@NonNull Activity context) {

        final LinkedHashMap<String, String> mShareMaps;
        // Maps known package names to their own referral link bases; it serves for the lookups
        // that choose ordering and link, not for iteration.
        mShareMaps = new LinkedHashMap<>();
        mShareMaps.put("com.whatsapp", "http://invite.example/refer-w/");
        mShareMaps.put("com.google.android.talk", "http://invite.example/refer-h/");
        mShareMaps.put("com.facebook.orca", "http://invite.example/refer-m/");
        mShareMaps.put("com.bsb.hike", "http://invite.example/refer-i/");
        mShareMaps.put("com.twitter.android", "http://invite.example/refer-t/");
        mShareMaps.put("com.facebook.katana", "http://invite.example/refer-f/");
        mShareMaps.put("com.google.android.gm", "http://invite.example/refer-e/");
        Intent testIntent = new Intent(Intent.ACTION_SEND);
        testIntent.setType("text/plain");
        // The extra text matters only for the query; the intent actually sent is rebuilt in the
        // click listener.
        testIntent.putExtra(android.content.Intent.EXTRA_TEXT, "hello");
        BottomSheet.Builder builder = new BottomSheet.Builder(context).grid();
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(testIntent, 0);
        List<Integer> less_priority = new ArrayList<>();

        // Two passes put mapped packages first and the rest after. Each sheet id is the index into
        // list, which lets the listener map the tapped item back to its ResolveInfo.
        for (int i = 0; i < list.size(); i++) {
            String packageName = list.get(i).activityInfo.packageName;
            if (mShareMaps.containsKey(packageName)) {
                builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
            } else {
                less_priority.add(i);
            }
        }
        for (int i : less_priority) {
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        }
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // which is the sheet id given above, i.e. the index into list, not the position
                // shown in the grid.
                ActivityInfo activity = list.get(which).activityInfo;

                ComponentName name = new ComponentName(activity.packageName, activity.name);

                Intent newIntent = new Intent(Intent.ACTION_SEND);
                newIntent.setType("text/plain");
                // Only email-type packages get a subject line.
                if (activity.packageName.contains("android.email") || activity.packageName.contains("android.gm")) {
                    newIntent.putExtra(Intent.EXTRA_SUBJECT, "HereNow Android App");
                }
                // Mapped packages get their own link base; any other package uses the default
                // base. Both end with the user's object id.
                if (mShareMaps.containsKey(activity.packageName)) {
                    newIntent.putExtra(android.content.Intent.EXTRA_TEXT, SHARE_TEXT_DEFAULT + mShareMaps.get(activity.packageName) + ParseUser.getCurrentUser().getObjectId());
                } else {
                    newIntent.putExtra(android.content.Intent.EXTRA_TEXT, SHARE_TEXT_DEFAULT + SHARE_URL_DEFAULT + ParseUser.getCurrentUser().getObjectId());
                }
                // Each share sends an analytics event tagged with the chosen package.
                AnalyticsManager.sendEvent("share", "application", activity.packageName);
                newIntent.setComponent(name);
                context.startActivity(newIntent);
            }
        });
        // The grid initially shows only the number of rows given by the integer resource; the rest
        // stay collapsed.
        builder.limit(R.integer.bs_initial_grid_row);
        builder.show();
    }

    public static void shareContent(OmnioPost spread, Context context) {
        // The text comes entirely from the post; a new chooser is built on each call, so no
        // default target is remembered.
        String shareText = spread.getShareText();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        String title = "Share via";
        // Create intent to show chooser
        Intent chooser = Intent.createChooser(sendIntent, title);
        context.startActivity(chooser);
    }
}
