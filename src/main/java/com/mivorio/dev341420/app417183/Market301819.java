/*
 * Opens the store page named by the Market301819_sublink string resource. It chooses Amazon, an
 * alternate market or Google Play from what IntentHelper reports, and hands IntentHelper a
 * store-scheme address along with a web address.
 */
package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.widget.Toast;

public class Market301819 {

	public void runIntent(Context context) {
		android.content.Context appContext = context.getApplicationContext();
		String marketLink = appContext.getResources().getString(R.string.Market301819_sublink);
		if (IntentHelper.isAmazonMarket()) {
			String appId = IntentHelper.getAppId(marketLink);
			// Amazon needs an app id taken from the link; without one, a short toast is shown
			// instead.
			if (appId.length() > 0) {
				String marketUrl = "amzn://apps/" + appId;
				String httpUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
				IntentHelper.openMarketLink(context, marketUrl, httpUrl);
			} else {
	    		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (IntentHelper.isAlternateMarket()) {
            String appId = IntentHelper.getAlternateMarketUrl(context, marketLink);
            // A null or empty address from the alternate market means nothing is opened.
            if (appId != null && !appId.equals("")) {
                IntentHelper.openMarketLink(context, appId, appId);
            }
        } else {
			String prefix = "market://";
			StringBuilder marketUrl = new StringBuilder(prefix).append(marketLink);
			StringBuilder httpUrl = new StringBuilder();
			if (marketLink.startsWith("details?") || marketLink.startsWith("developer?")) {
				httpUrl.append("http://play.google.com/store/apps/");
			} else if (marketLink.startsWith("dev?")) {
				httpUrl.append("https://play.google.com/store/apps/");
			} else {
				httpUrl.append("http://play.google.com/store/");
			}
			httpUrl.append(marketLink);
			IntentHelper.openMarketLink(context, marketUrl.toString(), httpUrl.toString());
		}
	}

}
