// Stand-in for Google Play services' App Invites (AppInviteInvitation, play-services-appinvite):
// builds the invite intent with its values as extras and reads the sent invitation ids back
// from the result intent. The invite screen itself belongs to the Google Play services host.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public class AppInviteInvitation {

    private static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    private static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    private static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    private static final String RESULT_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent data) {
        String[] ids = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ids = data.getStringArrayExtra(RESULT_INVITATION_IDS);
        }
        return ids != null ? ids : new String[0];
    }

    public static class IntentBuilder {

        private final Intent intent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
