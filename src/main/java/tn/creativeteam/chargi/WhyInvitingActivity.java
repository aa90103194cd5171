/*
 * Loads whyinvitingfriends.html from the app's assets into a WebView, under the folder named by a
 * string resource; that value is joined directly to the path, so it carries its own trailing
 * separator.
 */
package tn.creativeteam.chargi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WhyInvitingActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_why_inviting);
        WebView webView=(WebView)findViewById(R.id.webViewWhyInvitingFriends);
        String assetFolderName=getResources().getString(R.string.assetFolderName);
        webView.loadUrl("file:///android_asset/"+assetFolderName+"whyinvitingfriends.html");
    }
}
