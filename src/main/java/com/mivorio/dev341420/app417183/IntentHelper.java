package com.mivorio.dev341420.app417183;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Opens the links that the pages and the store link hand on in the apps that take them.
 */
public class IntentHelper {
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev341420.app417183.NAVIGATION_PAGE";

    /** Opens mivorio://PageClassName[/path]: that page, at the path when there is one. */
    public static boolean openAppLink(Context context, Uri uri) {
        try {
            Intent intent = new Intent(context, Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getHost()));
            if (!TextUtils.isEmpty(uri.getPath())) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
            }
            context.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no app takes the address. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that writes a message to an sms or smsto link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Amazon's devices take their apps from Amazon's store. */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** This build is sold in no other store. */
    public static boolean isAlternateMarket() {
        return false;
    }

    public static String getAlternateMarketUrl(Context context, String marketLink) {
        return null;
    }

    /** Amazon's path to the app of a store link such as details?id=com.example (android?p=com.example), or "" when it has none. */
    public static String getAppId(String marketLink) {
        String id = Uri.parse("market://" + marketLink).getQueryParameter("id");
        return id == null ? "" : "android?p=" + id;
    }

    /** Opens the store's own link, else its web address. */
    public static void openMarketLink(Context context, String marketUrl, String httpUrl) {
        try {
            openUrl(context, marketUrl);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, httpUrl);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
