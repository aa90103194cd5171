/*
 * Robolectric tests that start the app's screens and check what they show and which screen each
 * menu action opens. The first test finds the launcher activity through the package manager, waits
 * for it to start MainActivity, and then waits for the Parse installation to get a server id. The
 * menu test follows one view's visibility to tell whether the menu is open or closed. The other
 * tests check fixed texts, the bundled help page and the phone verification layout.
 */
package tn.creativeteam.chargi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartAndMenuTest extends ChargiTestCase {

    @Test
    public void launcherOpensMainScreenAndSavesInstallation() throws Exception {
        // The launcher comes from the manifest, so this test follows whichever activity is
        // declared as the entry point; without one, launch is null and the test fails here.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = awaitStarted(loading);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
        assertEquals("Sign in", ((TextView) main.findViewById(R.id.tvProfileButtonText)).getText().toString());
        // A Parse object has an object id only after it is saved on the server, so the test polls
        // with await instead of checking once.
        await(new Condition() {
            public boolean holds() {
                return ParseInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });
    }

    @Test
    public void menuOpensClosesAndOpensEachScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The parent of the menu's own hamburger is the view whose visibility tells open from
        // closed.
        View guillotine = (View) main.findViewById(R.id.guillotine_hamburger).getParent();
        assertEquals(View.GONE, guillotine.getVisibility());
        click(content(main), R.id.content_hamburger);
        assertEquals(View.VISIBLE, guillotine.getVisibility());
        click(guillotine, R.id.guillotine_hamburger);
        assertEquals(View.GONE, guillotine.getVisibility());

        // Each pair is a menu label and the activity its click must start; the menu must be closed
        // after each click, so every round reopens it first.
        String[][] items = {{"Sign in", SampleDispatchActivity.class.getName()},
                {"Share with friends", SharingActivity.class.getName()},
                {"Why invite friends?", WhyInvitingActivity.class.getName()},
                {"Contact us", ContactUsActivity.class.getName()},
                {"About", AboutActivity.class.getName()}};
        for (String[] item : items) {
            click(content(main), R.id.content_hamburger);
            clickText(guillotine, item[0]);
            assertEquals(item[1], nextStarted(main).getComponent().getClassName());
            assertEquals(View.GONE, guillotine.getVisibility());
        }
        // Rate it must send a VIEW intent to the store page for this package id rather than start
        // an app screen.
        clickText(guillotine, "Rate it");
        Intent market = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=tn.creativeteam.chargi", market.getDataString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Chargi", ((TextView) about.findViewById(R.id.tvAboutAppName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());
    }

    @Test
    public void whyInvitingShowsBundledPage() throws Exception {
        WhyInvitingActivity why = Robolectric.setupActivity(WhyInvitingActivity.class);
        WebView page = (WebView) why.findViewById(R.id.webViewWhyInvitingFriends);
        assertEquals("file:///android_asset/www/whyinvitingfriends.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset checks that the page the WebView loads is packaged; a missing file
        // makes open throw and fails the test.
        why.getAssets().open("www/whyinvitingfriends.html").close();
    }

    @Test
    public void phoneNumberVerificationShowsItsLayout() {
        PhoneNumberVerificationActivity screen = Robolectric.setupActivity(PhoneNumberVerificationActivity.class);
        assertNotNull(screen.findViewById(android.R.id.content));
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }
}
