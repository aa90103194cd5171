// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (firebase-dynamic-links): the link
// service is not rebuilt; the link handed to the app is the intent's data Uri, as a finished
// Task (play-services-tasks), holding null when the intent has no data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(link) : null);
    }
}
