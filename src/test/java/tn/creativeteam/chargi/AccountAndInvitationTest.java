/*
 * Robolectric tests that drive the real activities against a local Parse server. They cover the
 * emailed contact form, sign-up and profile bonus points, the full invitation-link round trip
 * between devices, how often a refused phone permission is asked again, and the main screen's
 * invite result. Server state is read through the REST API, mails through the outbox folder, and
 * asynchronous work is awaited by polling a Condition. Usernames, subjects and device ids carry a
 * random UUID, so repeated runs against the same server do not see each other's data.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountAndInvitationTest extends ChargiTestCase {

    @Test
    public void contactFormIsMailedHtmlEscaped() throws Exception {
        // A random subject lets the mail search below pick this test's mail out of everything in
        // the outbox.
        String token = UUID.randomUUID().toString();
        ContactUsActivity contact = Robolectric.setupActivity(ContactUsActivity.class);
        type(contact, R.id.etEmailSenderName, "Ann");
        type(contact, R.id.etEmailSender, "ann@mail.example");
        type(contact, R.id.etEmailSubject, token);
        type(contact, R.id.etEmailContent, "<b>Hi & bye</b>");
        clickText(content(contact), "Send");
        awaitToast(app().getString(R.string.contact_email_sent_success));
        String mail = mail("contact@support.example", token);
        // The mail must begin with exactly these header lines, then a blank line, then the body.
        assertTrue(mail.startsWith("To: contact@support.example\nSubject: New contact form submitted from Chargi\n\n"));
        assertTrue(mail.contains("Ann") && mail.contains("ann@mail.example"));
        // The typed HTML characters must reach the body escaped, not as markup.
        assertTrue(mail.contains("&lt;b&gt;Hi &amp; bye&lt;/b&gt;"));
    }

    @Test
    public void signUpOpensProfileWherePhoneAndEmailEarnPoints() throws Exception {
        sim("tn", "60501", "Orange Tunisie");
        grant(Manifest.permission.ACCESS_NETWORK_STATE); // a device grants it at install (saveEventually needs it)
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(content(main), R.id.content_hamburger);
        clickText(content(main), "Sign in");
        // The sign-in item starts SampleDispatchActivity. That activity starts ParseLoginActivity
        // for a result, so the test builds each activity from the intent the previous one started.
        SampleDispatchActivity dispatch = Robolectric.buildActivity(SampleDispatchActivity.class, nextStarted(main)).setup().get();
        Intent toLogin = shadowOf(dispatch).getNextStartedActivityForResult().intent;
        assertEquals(ParseLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        final ParseLoginActivity login = Robolectric.buildActivity(ParseLoginActivity.class, toLogin).setup().get();
        // A fresh username on every run avoids a clash with accounts left on the server from
        // earlier runs.
        String username = "u" + UUID.randomUUID();
        tag(login, "username", username);
        tag(login, "password", "secret1");
        tag(login, "name", "Ann");
        content(login).findViewWithTag("signUp").performClick();
        // Sign-up talks to the server in the background. The login activity finishes only when it
        // succeeds.
        await(new Condition() {
            public boolean holds() {
                return login.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        final String email = username + "@mail.example";
        ParseUser.getCurrentUser().put("emailAdress", email); // stored, not verified yet
        ParseUser.getCurrentUser().save();
        // Handing the login result back makes the dispatch activity open ProfileActivity, which is
        // built next.
        shadowOf(dispatch).receiveResult(toLogin, Activity.RESULT_OK, null);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(dispatch)).setup().get();
        assertEquals("Ann", text(profile, R.id.profile_name));
        assertEquals("0", text(profile, R.id.tvBonusPoints));
        assertEquals("0", text(profile, R.id.tvInvitationNumber));
        // The session token is kept so the REST reads below can act as this user.
        final String session = ParseUser.getCurrentUser().getSessionToken();

        // Phone number: required, then saved with the SIM country's dial code and 10 points.
        clickText(content(profile), "Add phone number");
        View phone = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The SIM country set at the start gives this dial code. The number typed below is stored
        // on the server as "+216 22123456".
        assertEquals("(00216)", text(phone, R.id.tvCountryCallCode));
        click(phone, R.id.btnEditPhoneNumber);
        // Clicking with an empty field only sets an error on it; nothing is saved.
        assertEquals(profile.getString(R.string.phone_number_required), ((TextView) phone.findViewById(R.id.etPhoneNumber)).getError().toString());
        type(phone, R.id.etPhoneNumber, "22123456");
        click(phone, R.id.btnEditPhoneNumber);
        // The screen shows the points before the server has them, so the server is polled
        // separately afterwards.
        awaitText(profile, R.id.tvBonusPoints, "10");
        await(new Condition() {
            public boolean holds() throws Exception {
                JSONObject user = server("users/me", session);
                return user.optInt("bonusPoints") == 10 && "+216 22123456".equals(user.optString("phoneNumber"));
            }
        });
        assertEquals("Edit phone number", text(profile, R.id.add_phone_button));

        // Email: the mailed 6-character code verifies it, a wrong one does not.
        clickText(content(profile), "Verify email");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View verify = dialog.getWindow().getDecorView();
        assertEquals(email, text(verify, R.id.etEmailToVerify));
        click(verify, R.id.btnSendVerificationCode);
        // This takes the 6 word characters inside the strong tags of the verification mail sent to
        // the new address.
        Matcher code = Pattern.compile("<strong>(\\w{6})</strong>").matcher(mail(email, "</strong>"));
        assertTrue(code.find());
        // The wrong code also has 6 characters, so it is rejected for its value and not for its
        // length.
        type(verify, R.id.etVerificationCode, "wrong1");
        click(verify, R.id.btnValidateVerificationCode);
        assertEquals(profile.getString(R.string.toast_verification_code_incorrect), ShadowToast.getTextOfLatestToast());
        type(verify, R.id.etVerificationCode, code.group(1));
        click(verify, R.id.btnValidateVerificationCode);
        // The second reward takes the points from 10 to 20, and a correct code closes the dialog.
        awaitText(profile, R.id.tvBonusPoints, "20");
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, profile.findViewById(R.id.email_verification_button).getVisibility());
        await(new Condition() {
            public boolean holds() throws Exception {
                JSONObject user = server("users/me", session);
                return user.optInt("bonusPoints") == 20 && email.equals(user.optString("emailAdress"));
            }
        });

        clickText(content(profile), "Invite friends");
        assertEquals(SharingActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        // Logging out clears the current user and finishes the profile screen.
        click(content(profile), R.id.logout_button);
        assertNull(ParseUser.getCurrentUser());
        assertTrue(profile.isFinishing());

        // A wrong password keeps the login screen open and shows the server's error text.
        final ParseLoginActivity again = Robolectric.setupActivity(ParseLoginActivity.class);
        tag(again, "username", username);
        tag(again, "password", "wrong");
        content(again).findViewWithTag("logIn").performClick();
        await(new Condition() {
            public boolean holds() {
                return ((TextView) content(again).findViewWithTag("error")).getText().toString().equals("Invalid username/password.");
            }
        });
        assertFalse(again.isFinishing());
    }

    @Test
    public void phoneNumberIsSavedWithoutDialCodeWhenNoCountryIsFound() throws Exception {
        // With empty SIM values, no dial code is shown and the number is stored exactly as typed.
        sim("", "", "");
        ParseUser user = signUp("Bob");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        clickText(content(profile), "Add phone number");
        View phone = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.GONE, phone.findViewById(R.id.tvCountryCallCode).getVisibility());
        type(phone, R.id.etPhoneNumber, "22123456");
        click(phone, R.id.btnEditPhoneNumber);
        awaitText(profile, R.id.tvBonusPoints, "10");
        // This reads the local user object, which the profile updated in place.
        assertEquals("22123456", user.getString("phoneNumber"));
        clickText(content(profile), "Edit phone number");
        assertEquals("22123456", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.etPhoneNumber));
    }

    @Test
    public void sharedLinkIsAcceptedOnceOnAnotherPhoneAndCreditsSender() throws Exception {
        // The sender is signed in, so the link carries the flag '1' followed by the sender's
        // object id.
        final ParseUser sender = signUp("Sender");
        grant(Manifest.permission.READ_PHONE_STATE);
        String id = UUID.randomUUID().toString();
        // The UUID suffix keeps these device ids, and their hashes, unique to this run.
        device("imei-s" + id, "sim-s" + id);
        SharingActivity share = Robolectric.buildActivity(SharingActivity.class).setup().get();
        Intent chooser = nextStarted(share);
        assertTrue(share.isFinishing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is the last space-separated word of the shared text.
        Uri link = Uri.parse(text.substring(text.lastIndexOf(' ') + 1));
        assertEquals("https://chargi.example", link.getScheme() + "://" + link.getHost());
        // The path length is 27: "/invid" (6) + 10 random characters + 1 flag character + a
        // 10-character id.
        assertEquals(27, link.getPath().length());
        assertTrue(link.getPath().startsWith("/invid"));
        // Index 16 skips "/invid" and the 10 random characters, leaving the flag and the id.
        assertEquals("1" + sender.getObjectId(), link.getPath().substring(16));
        SharedPreferences prefs = app().getSharedPreferences("chargi", Context.MODE_PRIVATE);
        assertEquals("imei-s" + id, prefs.getString("senderImei", null));
        assertEquals("sim-s" + id, prefs.getString("senderSimSerialNumber", null));
        // The receiver side runs signed out, as on a friend's phone.
        ParseUser.logOut();

        // Another phone opens the link: the invitation is saved with its hashed ids.
        device("imei-r" + id, "sim-r" + id);
        final HandleDeepLinksActivity accepted = open(link);
        await(new Condition() {
            public boolean holds() {
                return text(accepted, R.id.tvInvitationAcceptenceMessage1).contains("Your friend Sender gets 10");
            }
        });
        // The server keeps only SHA-1 hex digests of the ids, so the query uses the hash computed
        // here.
        final ParseQuery<ParseObject> byImei = ParseQuery.getQuery("Invitation").whereEqualTo("receiverImei", sha1("imei-r" + id));
        await(new Condition() {
            public boolean holds() throws Exception {
                return byImei.count() == 1;
            }
        });
        ParseObject invitation = byImei.getFirst();
        assertEquals(sha1("sim-r" + id), invitation.getString("receiverSim"));
        assertEquals(sender.getObjectId(), invitation.getString("senderId"));
        await(new Condition() {
            public boolean holds() throws Exception {
                // Logging in through REST returns the sender's current fields without needing the
                // sender's session.
                JSONObject user = server("login?username=" + sender.getUsername() + "&password=secret1", null);
                return user.optInt("bonusPoints") == 10 && user.optInt("nbConfirmedInvitations") == 1;
            }
        });

        // The same phone opening the link again gets the "already invited" message instead of a
        // second credit.
        final HandleDeepLinksActivity again = open(link);
        awaitText(again, R.id.tvInvitationAcceptenceMessage1, again.getString(R.string.already_invited_message));

        // The sender's IMEI with a different SIM serial still counts as the sender's own phone,
        // which is sent to MainActivity.
        device("imei-s" + id, "sim-other" + id);
        assertEquals(MainActivity.class.getName(), awaitStarted(open(link)).getComponent().getClassName());

        // A phone without a SIM card is known by its IMEI alone; one with neither cannot accept.
        device("imei-n" + id, null);
        final HandleDeepLinksActivity noSim = open(link);
        await(new Condition() {
            public boolean holds() throws Exception {
                return text(noSim, R.id.tvInvitationAcceptenceMessage1).contains("Sender gets 10")
                        && ParseQuery.getQuery("Invitation").whereEqualTo("receiverImei", sha1("imei-n" + id)).count() == 1;
            }
        });
        assertFalse(ParseQuery.getQuery("Invitation").whereEqualTo("receiverImei", sha1("imei-n" + id)).getFirst().has("receiverSim"));
        // With neither id available, the invitation fails and an error toast is shown.
        device(null, null);
        open(link);
        awaitToast(app().getString(R.string.error_while_handling_invitation));
        // Two different non-ASCII characters must hash differently, so text encoding does not
        // merge them.
        assertFalse(Sha1.getSha1("\u0627").equals(Sha1.getSha1("\u0628")));

        // A path that is too short, or has the right length but the wrong prefix, sends the user
        // to MainActivity and finishes the activity.
        for (String other : new String[]{"/invid123", "/other" + link.getPath().substring(6)}) {
            HandleDeepLinksActivity wrong = open(link.buildUpon().path(other).build());
            assertEquals(MainActivity.class.getName(), nextStarted(wrong).getComponent().getClassName());
            assertTrue(wrong.isFinishing());
        }
    }

    @Test
    public void refusedPhoneStatePermissionIsAskedAgainAtMostTwice() {
        // The link is well formed, so handling it starts by asking for the phone permission.
        HandleDeepLinksActivity links = open(Uri.parse("https://chargi.example/invidabcdefghij1abcdefghij"));
        deny(links);
        shadowOf(links.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // After the first refusal the system asked again. Now the rationale flag is true, so the
        // app shows its own dialog instead of asking.
        deny(links);
        assertNull(shadowOf(links).peekNextStartedActivityForResult());
        Dialog rationale = ShadowDialog.getLatestDialog();
        click(rationale.getWindow().getDecorView(), R.id.btnAlertPermissionRequiredOk);
        assertFalse(rationale.isShowing());
        // Dismissing the dialog asks once more. After this third refusal there is no new request
        // and no new dialog.
        deny(links);
        assertNull(shadowOf(links).peekNextStartedActivityForResult());
        assertSame(rationale, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mainInviteButtonAsksForInvitationsAndReadsTheResult() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        clickText(content(main), "Invite friends");
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        // The invite request must use request code 1 for its result to be read.
        assertEquals(1, invite.requestCode);
        Intent result = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"inv-1"});
        shadowOf(main).receiveResult(invite.intent, Activity.RESULT_OK, result);
        // Index 1 is the second log line under this tag; it names each returned invitation id.
        assertEquals("onActivityResult: sent invitation inv-1", ShadowLog.getLogsForTag("Result").get(1).msg);
    }

    /**
     * This builds the deep-link activity as if the system had opened the given URI.
     */
    private static HandleDeepLinksActivity open(Uri link) {
        return Robolectric.buildActivity(HandleDeepLinksActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
    }

    /** The system's permission screen was asked (request code 3) and the user refuses. */
    private static void deny(Activity activity) {
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, ask.requestCode);
        // Robolectric delivers a permission answer as an activity result carrying these two
        // extras.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
    }

    /**
     * A null value makes that id absent, as on a phone without a SIM card.
     */
    private static void device(String imei, String simSerial) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        shadowOf(tm).setSimSerialNumber(simSerial);
    }

    private static String sha1(String text) throws Exception {
        // %040x pads to 40 lowercase hex digits, so a digest with leading zero bytes keeps its
        // full length. Signum 1 keeps the number positive.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))));
    }

    /** The user as the server holds it (REST API, as the client app is allowed). */
    private static JSONObject server(String path, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "chargi");
        c.setRequestProperty("X-Parse-Client-Key", "chargi-client-key");
        // With no session, only public endpoints such as login can be used.
        if (session != null) c.setRequestProperty("X-Parse-Session-Token", session);
        // The "\A" delimiter makes the whole response body a single token.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The outbox mail to this address that holds the marker. */
    private static String mail(final String to, final String marker) throws Exception {
        // A one-element array lets the anonymous Condition hand back the mail it found.
        final String[] found = new String[1];
        await(new Condition() {
            public boolean holds() throws Exception {
                File[] files = OUTBOX.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    String mail = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
                    // A file that does not yet end with a newline is passed over and checked again
                    // on the next poll. If several files match, the last one in listing order
                    // wins.
                    if (mail.startsWith("To: " + to + "\n") && mail.contains(marker) && mail.endsWith("\n")) found[0] = mail;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void awaitText(final Activity activity, final int id, final String expected) throws Exception {
        await(new Condition() {
            public boolean holds() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private static String text(Activity activity, int id) {
        return text(content(activity), id);
    }

    private static void type(Activity activity, int id, String text) {
        type(content(activity), id, text);
    }

    /**
     * The text is set directly, with no key events, so only the field's value changes.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * The login screen's fields are found by view tag rather than by id.
     */
    private static void tag(Activity activity, String tag, String text) {
        ((TextView) content(activity).findViewWithTag(tag)).setText(text);
    }
}
