/*
 * A stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData, written for this
 * project, doing only what the app calls: the link (see FirebaseDynamicLinks).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
