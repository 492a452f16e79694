/*
 * A stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks, written for this project,
 * doing only what the app calls. There is no link service: the link is the data Uri of the intent
 * that opened the app, so `adb shell am start -d "https://host/path?token=..."` (or an Intent with
 * setData in a test) plays the part of an opened magic link. With no data Uri the task result is
 * null, as for an intent that carries no dynamic link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent.getData();
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }
}
