/*
 * Tests the operator-selection screens against the Parse server's seeded operators. open fakes the
 * SIM and reaches the selector the way a user does, from the main screen's button. row polls until
 * a list item or plain view shows a text. select flips an operator's switch and waits until the
 * local datastore holds the expected number of pinned SelectedOperators objects, which local
 * queries. Because the server is shared across runs, new records are told apart by random codes or
 * texts.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OperatorsTest extends ChargiTestCase {

    @Test
    public void selectsConfiguredOperatorsUpToThree() throws Exception {
        // Opens on a SIM whose operator already has a refill configuration.
        CountryAndNetworkOperatorSelectorActivity sel = open("tn", "60502", "Tunisie Telecom");
        select(sel, "Tunisie Telecom", 1);
        assertEquals("Mobile operators in TUNISIA", text(content(sel), R.id.tvCurrentCountryName));
        // The pinned selection carries the operator's refill settings.
        assertEquals("*123*", local().getFirst().getString("refillCodePrefix"));
        assertEquals("USSD", local().getFirst().getString("refillMethod"));
        // The installation is fetched from the server, so the list checked below is what was saved
        // there rather than a local edit; it holds the object id of the one selected operator.
        String id = ParseQuery.getQuery("Operator").whereEqualTo("mccMnc", "60502").getFirst().getObjectId();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.fetch();
        assertFalse(installation.isDirty());
        assertEquals(Arrays.asList(id), installation.getList("selectedOperatorsObjId"));

        select(sel, "Orange Tunisie", 2);
        select(sel, "Ooredoo Tunisie", 3);
        // The third selection reaches the maximum, which a dialog announces by quoting (3).
        View max = awaitDialog(R.id.tvWarningMessage);
        assertTrue(text(max, R.id.tvWarningMessage).contains("(3)"));
        click(max, R.id.btnAlertOk);

        assertTrue(sel.isCurrentSimMccMncExistingInTheOperatorList());
        // The check compares the operator list against this field, so setting a code that no
        // listed operator has makes it false.
        sel.currentSimOperatorMccMnc = "60521";
        assertFalse(sel.isCurrentSimMccMncExistingInTheOperatorList());

        // Opened again with three selected, on a SIM code too short to create its operator: the
        // list shows, the selections are pinned again and the alert shows.
        ParseObject.unpinAll();
        row(open("tn", "6059", "Short"), R.id.lv_operator_list, "Orange Tunisie");
        assertTrue(text(awaitDialog(R.id.tvWarningMessage), R.id.tvWarningMessage).contains("(3)"));
        // unpinAll emptied the local datastore, so reaching a count of 3 means the selections were
        // pinned from the server again.
        await(new Condition() {
            public boolean holds() throws Exception {
                return local().count() == 3;
            }
        });
        // A re-pinned object still has its refill settings; it is found here by its numeric mnc.
        assertEquals("USSD", local().whereEqualTo("mnc", 2).getFirst().getString("refillMethod"));
    }

    @Test
    public void unknownSimOperatorIsCreatedAndListed() throws Exception {
        // An mnc the seed lacks (it has 1, 2 and 3), on a SIM giving the 3-letter country code: the
        // operator is created under the country's 2-letter code, once.
        Random r = new Random();
        // Each added digit is 4 to 9 (draws of 0 and 5 give "60549"), so none of the seeded mnc
        // values 1, 2 or 3 is hit; a code repeated from an earlier run must still count only once.
        String mccMnc = "605" + (4 + r.nextInt(6)) + (4 + r.nextInt(6));
        row(open("tun", mccMnc, "New " + mccMnc), R.id.lv_operator_list, "New " + mccMnc);
        assertEquals(1, ParseQuery.getQuery("Operator").whereEqualTo("mccMnc", mccMnc).count());
    }

    @Test
    public void countryNotFoundClosesAndOtherErrorsOfferRetry() throws Exception {
        // A country code with no match: the dialog names it in parentheses, and OK closes the
        // screen.
        Activity sel = open("zz", "", "");
        View notice = awaitDialog(R.id.tvWarningMessage);
        assertTrue(text(notice, R.id.tvWarningMessage).contains("(zz)"));
        click(notice, R.id.btnAlertOk);
        assertTrue(sel.isFinishing());

        // A failing request (a refused key; a closed port is retried by Parse for 15-30 s).
        ParseTestReset.reset();
        // Re-initializing after the reset makes every request in this test use the refused key;
        // the @After reset clears it again.
        Parse.initialize(new Parse.Configuration.Builder(app()).applicationId("chargi")
                .clientKey("wrong-key").server("http://localhost:1337/parse/").enableLocalDataStore().build());
        sel = open("tn", "60502", "Tunisie Telecom");
        // The connection-error dialog offers a retry; the other button closes the screen.
        click(awaitDialog(R.id.btnRetryToConnect), R.id.btnBackToMainMenu);
        assertTrue(sel.isFinishing());
    }

    @Test
    public void managesSelectedOperators() throws Exception {
        Activity sel = open("tn", "60501", "Orange Tunisie");
        // Two selections, so the manage screen starts with the plural heading.
        select(sel, "Orange Tunisie", 1);
        select(sel, "Ooredoo Tunisie", 2);
        clickText(content(sel), "Manage my operators");
        Intent intent = nextStarted(sel);
        assertEquals(ManageSelectedOperatorsActivity.class.getName(), intent.getComponent().getClassName());
        Activity manage = Robolectric.buildActivity(ManageSelectedOperatorsActivity.class, intent).setup().get();
        View row = row(manage, R.id.lv_selected_operator_list, "Ooredoo Tunisie");
        assertEquals("Your selected operators are:", text(content(manage), R.id.tvTextBeforeOperatorList));
        // Deleting a row switches the heading to singular and unpins that operator, leaving one
        // local object.
        click(row, R.id.btnDeleteMobileOperator);
        assertEquals("Your selected operator is:", text(content(manage), R.id.tvTextBeforeOperatorList));
        row(manage, R.id.lv_selected_operator_list, "Orange Tunisie");
        await(new Condition() {
            public boolean holds() throws Exception {
                return local().count() == 1;
            }
        });
    }

    @Test
    public void configuresAnUnconfiguredOperator() throws Exception {
        // For an operator without a refill configuration, a notice shows and the row offers a
        // configure button in place of the switch.
        Activity sel = open("dz", "60301", "Mobilis");
        View row = row(sel, R.id.lv_operator_list, "Mobilis");
        assertEquals(View.VISIBLE, sel.findViewById(R.id.tvNoticeOperatorConfigRequired).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.switchBtnOperatorSelection).getVisibility());
        click(row, R.id.btnConfigureMobileOperator);
        Intent intent = nextStarted(sel);
        Bundle e = intent.getExtras();
        // The five extras are joined by spaces and checked in one assertion.
        assertEquals("Mobilis 603-1 603 1 Algeria", e.get("nameOfOperatorToConfig") + " " + e.get("codeOfOperatorToConfig")
                + " " + e.get("codeMccOfOperatorToConfig") + " " + e.get("codeMncOfOperatorToConfig") + " " + e.get("countryOfOperatorToConfig"));

        Activity conf = Robolectric.buildActivity(MobileOperatorrConfigurationActivity.class, intent).setup().get();
        View v = content(conf);
        clickText(v, "Take picture 1");
        // Without CAMERA granted, the picture button requests the permission instead of opening
        // the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(conf).getLastRequestedPermission().requestedPermissions[0]);
        clickText(v, "Send");
        // Sending with no picture is refused with a toast.
        assertEquals(conf.getString(R.string.should_scan_a_used_refill_card), ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickText(v, "Take picture 1");
        Intent camera = nextStarted(conf);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera app runs, so the test itself writes a 40 by 20 JPEG to the path the capture
        // intent named in EXTRA_OUTPUT, then returns RESULT_OK.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(conf).receiveResult(camera, Activity.RESULT_OK, null);
        clickText(v, "Send");
        // Sending at once gives the upload error toast; the next step waits until the picture 1
        // label shows 100 %, after which Send succeeds.
        assertEquals(conf.getString(R.string.upload_error_toast), ShadowToast.getTextOfLatestToast());

        row(conf, R.id.layOutPrincipal, "Uploading picture 1 (100 %)");
        // A random text picks out this run's record among earlier ones on the server.
        String info = UUID.randomUUID().toString();
        ((EditText) conf.findViewById(R.id.etAdditionalInformation)).setText(info);
        clickText(v, "Send");
        assertEquals("Configuration sent", text(awaitDialog(R.id.tvAlertConfigurationTitle), R.id.tvAlertConfigurationTitle));
        ParseObject sent = ParseQuery.getQuery("MobileOperatorConfiguration").whereEqualTo("operatorCode", "603-1")
                .whereEqualTo("additionalInformation", info).getFirst();
        // The uploaded picture is stored as a non-empty file.
        assertTrue(sent.getParseFile("image1").getData().length > 0);
    }

    /** The user's way there: the main screen's "My mobile operators" button, then the screen it opens. */
    private static CountryAndNetworkOperatorSelectorActivity open(String iso, String mccMnc, String name) {
        sim(iso, mccMnc, name);
        // setupActivity takes the main screen through create, start and resume, so its buttons are
        // laid out and clickable.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        clickText(content(main), "My mobile operators");
        Intent intent = nextStarted(main);
        assertEquals(CountryAndNetworkOperatorSelectorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CountryAndNetworkOperatorSelectorActivity.class, intent).setup().get();
    }

    /** Waits until a row (or, for a plain layout, a child view) shows this text. */
    private static View row(final Activity activity, final int id, final String text) throws Exception {
        final View[] found = new View[1];
        await(new Condition() {
            public boolean holds() {
                View view = activity.findViewById(id);
                if (view instanceof ListView) {
                    // populateItems makes the ListView build its item views, which
                    // findItemContainingText then searches.
                    shadowOf((ListView) view).populateItems();
                    found[0] = shadowOf((ListView) view).findItemContainingText(text);
                } else {
                    ArrayList<View> views = new ArrayList<>();
                    view.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                    // For a plain layout, the first view whose text contains the string, ignoring
                    // case, is taken.
                    found[0] = views.isEmpty() ? null : views.get(0);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void select(Activity sel, String name, final int pinned) throws Exception {
        // pinned is the total number of local selections expected after this click, not a count of
        // new ones.
        click(row(sel, R.id.lv_operator_list, name), R.id.switchBtnOperatorSelection);
        await(new Condition() {
            public boolean holds() throws Exception {
                return local().count() == pinned;
            }
        });
    }

    private static ParseQuery<ParseObject> local() {
        // Reads only the local datastore, where selections are pinned, and never the server.
        return ParseQuery.getQuery("SelectedOperators").fromLocalDatastore();
    }

    private static View awaitDialog(final int id) throws Exception {
        await(new Condition() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Requiring the id skips an earlier dialog that is still showing; the decor view
                // returned lets click and text search the whole dialog.
                return d != null && d.isShowing() && d.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
