/*
 * Opens the store page named by a string-resource sublink, choosing the store through AmazonUtils:
 * an amzn link with a web fallback, a custom store link, or a market link with a Google Play web
 * fallback.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1602499926_8c2a24957e { 

 
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Googleplay_1602499926_8c2a24957e_sublink);
        
        if (AmazonUtils.useAmazonStore()) {
            String amazon_sublink = AmazonUtils.toAmazonSublink(sublink);
            // A sublink that cannot be converted comes back empty, which shows the
            // unable_to_open_market_link toast instead.
            if (amazon_sublink.length() > 0) {
            	AmazonUtils.openStoreLink(context, "amzn://apps/" + amazon_sublink, "http://www.amazon.com/gp/mas/dl/" + amazon_sublink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (AmazonUtils.useCustomStore()) {
        	String id_list = AmazonUtils.customStoreLink(context, sublink);
        	// A null or empty custom link does nothing, with no message.
        	if (id_list != null && !id_list.equals("")) {
            	AmazonUtils.openStoreLink(context, id_list, id_list);
        	}
        } else {
            String webPrefix = "http://play.google.com/store/";
            // Sublinks starting details? or developer? get apps/ after the store prefix, dev?
            // switches to the https apps prefix, and anything else is appended as it is.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                    webPrefix += "apps/";
            } else if (sublink.startsWith("dev?")) {
            	webPrefix = "https://play.google.com/store/apps/";
            }
            webPrefix += sublink;
            AmazonUtils.openStoreLink(context, "market://" + sublink, webPrefix);
        }
    }
    
}
