package com.android.emu.coreservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AdvertisingIdClient {
    /**
     * Opens uri in any app that takes it. When browser is false, Google Play opens directLink,
     * else the package's details page, else uri. Failures are only printed.
     */
    static void openUri(Context context, String uri, boolean browser, String directLink, String packageName) {
        try {
            String link = uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (!browser) {
                intent.setPackage("com.android.vending");
                if (directLink != null && directLink.length() > 0) {
                    link = directLink;
                } else if (packageName != null && packageName.length() > 0) {
                    link = "market://details?id=" + packageName;
                }
            }
            intent.setData(Uri.parse(link));
            // Needed because context need not be an Activity, and Android refuses such a start
            // from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
