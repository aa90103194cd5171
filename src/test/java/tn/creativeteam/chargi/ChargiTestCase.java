/*
 * Base class for the app's Robolectric tests, which run against a live Parse server and supply the
 * device's side: a faked SIM, granted permissions, test users, and screens driven by view id or by
 * visible text. Parse answers arrive on other threads, so awaitStarted, awaitDialog and awaitToast
 * all poll through await, which idles the main looper between checks. Parse is reset after every
 * test.
 */
package tn.creativeteam.chargi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test under Robolectric against the Parse Server of stubs/parse-server and gives the
 * host's part: the SIM, granted permissions, and waiting for the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChargiTestCase {

    static final File OUTBOX = new File("stubs/parse-server/outbox");

    /**
     * A polled predicate; holds may throw, so conditions can run blocking Parse queries such as
     * local counts.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * JUnit runs this after every test, passing or failing, so a failed test still resets Parse.
     */
    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    /** Runs the main looper until the condition holds (Parse answers arrive from other threads). */
    static void await(Condition condition) throws Exception {
        // Gives up after 20 seconds: fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling runs the tasks posted to the main thread, where the app's callbacks land; the
            // short sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, so that work queued alongside the answer, such as view updates, runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The SIM of the phone: country ISO code, operator MCC+MNC and name. */
    static void sim(String iso, String mccMnc, String name) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(iso);
        shadowOf(tm).setNetworkCountryIso(iso);
        shadowOf(tm).setSimOperator(mccMnc);
        shadowOf(tm).setSimOperatorName(name);
    }

    static ParseUser signUp(String name) throws Exception {
        ParseUser user = new ParseUser();
        // An 8-hex-digit random suffix keeps usernames unique on a server shared by many runs,
        // since signing up with a taken name fails.
        user.setUsername(name + UUID.randomUUID().toString().substring(0, 8));
        user.setPassword("secret1");
        user.put("name", name);
        user.signUp();
        return user;
    }

    static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so each call gives the next started activity,
        // or null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent awaitStarted(final Activity activity) throws Exception {
        // Keeps the intent outside the poll, because nextStarted consumes it and a second call
        // would return the following intent or null.
        final Intent[] started = new Intent[1];
        await(new Condition() {
            public boolean holds() {
                started[0] = nextStarted(activity);
                return started[0] != null;
            }
        });
        return started[0];
    }

    static Dialog awaitDialog() throws Exception {
        await(new Condition() {
            public boolean holds() {
                // Also checks isShowing, so a dialog that was already dismissed does not count.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Clicks the view that shows this text, as a user finds a button by its label. */
    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text containing the string, ignoring case, so the loop
        // keeps only exact matches; for example, "Send" would also find "Send the code".
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        fail("no view shows " + text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void awaitToast(final String text) throws Exception {
        await(new Condition() {
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
