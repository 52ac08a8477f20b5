package com.evdedex.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evdedex.network.CloudCalls;
import com.parse.ParseInstallation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the referrer the Play Store hands over after an install (action
 * com.android.vending.INSTALL_REFERRER, extra "referrer"). sendReferrer passes it to the server
 * once, after sign-in, and then forgets it.
 *
 * Invite links are built by ShareUtilities as .../refer-CHANNEL/INVITER_ID (or .../refer/INVITER_ID
 * without a channel). A referrer holding such a path is sent as type = CHANNEL ("default" when
 * there is none) and code = INVITER_ID; any other referrer is sent whole as the code, with type
 * "other".
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";

    private static final String PREFS_NAME = "installReferrer";
    private static final String PREF_REFERRER = "referrer";

    private static final String TYPE_DEFAULT = "default";
    private static final String TYPE_OTHER = "other";

    // The invite path: "refer", an optional "-channel", a slash (links may carry a stray space
    // after it) and the inviter's object id.
    private static final Pattern INVITE_PATTERN =
            Pattern.compile("refer(?:-([A-Za-z]+))?/\\s*([A-Za-z0-9]+)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        if (referrer == null || referrer.trim().length() == 0) {
            return;
        }
        getPrefs(context).edit().putString(PREF_REFERRER, referrer).commit();
    }

    /**
     * Sends a kept referrer for this installation, then forgets it so it is sent only once. Does
     * nothing when none is kept.
     */
    public static void sendReferrer(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        String referrer = prefs.getString(PREF_REFERRER, null);
        if (referrer == null) {
            return;
        }
        String[] typeAndCode = parseReferrer(referrer);
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // CloudCalls.sendReferrer gives no result back, so the referrer is forgotten once handed
        // over.
        CloudCalls.sendReferrer(installationId, typeAndCode[0], typeAndCode[1]);
        prefs.edit().remove(PREF_REFERRER).commit();
    }

    /**
     * Returns {type, code} for a referrer string, as described at the top of this class.
     */
    static String[] parseReferrer(String referrer) {
        String decoded = referrer;
        try {
            decoded = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // keep it as it came
        }
        Matcher m = INVITE_PATTERN.matcher(decoded);
        if (m.find()) {
            String type = (m.group(1) != null) ? m.group(1) : TYPE_DEFAULT;
            return new String[] { type, m.group(2) };
        }
        return new String[] { TYPE_OTHER, decoded.trim() };
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
