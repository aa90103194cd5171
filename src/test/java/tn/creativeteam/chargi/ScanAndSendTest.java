/*
 * Tests the scan-and-send path, in which a refill card's code is read by OCR and dialed as a USSD
 * call. The main screen opens OcrCaptureActivity with code-length bounds taken from the operators
 * pinned in the local datastore. The capture crops each camera frame to a strip around the middle.
 * OcrDetectorProcessor takes only an all-digit code of a valid length inside that guide box, then
 * starts USSDInstallationActivity. That screen dials prefix, code and suffix once the user
 * confirms and CALL_PHONE is granted, and it records the sent codes.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import tn.creativeteam.chargi.camera.CameraSource;
import tn.creativeteam.chargi.camera.GraphicOverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanAndSendTest extends ChargiTestCase {

    /**
     * CODE is RAW without its spaces; DIALED is the tel: URI built from prefix *123*, CODE and
     * suffix #, with the # escaped as %23.
     */
    static final String CODE = "12345678901234", RAW = "1234 5678 9012 34", DIALED = "tel:*123*12345678901234%23";

    /**
     * Pins a selected operator locally only, with digits as its secret-code length, so scans work
     * without the server.
     */
    static void pin(int digits) throws Exception {
        ParseObject o = new ParseObject("SelectedOperators");
        o.put("operatorName", "Tunisie Telecom");
        o.put("refillCodePrefix", "*123*");
        o.put("refillCodeSuffix", "#");
        o.put("numberOfSecretCodeDigits", digits);
        o.pin();
    }

    /**
     * getDeclaredField searches only the object's own runtime class, not its superclasses.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Intent scanFromMain(int min, int max) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        clickText(content(main), "Scan a refill card");
        Intent scan = awaitStarted(main);
        assertEquals(OcrCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing bound fails here.
        assertEquals(min, scan.getIntExtra("minLengthOfSecretCode", 0));
        assertEquals(max, scan.getIntExtra("maxLengthOfSecretCode", 0));
        return scan;
    }

    @Test
    public void scanWithoutSelectedOperatorAsksToSelectOne() throws Exception {
        sim("tn", "60502", "Tunisie Telecom");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        clickText(content(main), "Scan a refill card");
        Dialog dialog = awaitDialog();
        click(dialog.getWindow().getDecorView(), R.id.btnOpenOperatorSelectionAct);
        assertFalse(dialog.isShowing());
        Intent select = nextStarted(main);
        assertEquals(CountryAndNetworkOperatorSelectorActivity.class.getName(), select.getComponent().getClassName());

        final View ops = content(Robolectric.buildActivity(CountryAndNetworkOperatorSelectorActivity.class, select).setup().get());
        await(new Condition() {
            public boolean holds() {
                return text(ops, R.id.tvCurrentCountryName).endsWith("TUNISIA");
            }
        });
        clickText(ops, "Scan a refill card");
        awaitToast("Select your mobile operator first.");
    }

    @Test
    public void scanReadsNumericCodeInGuideBox() throws Exception {
        // One 8-digit operator gives bounds 8 and 10; with operators of 14 and 13 digits pinned,
        // the bounds become 13 and 14.
        pin(8);
        scanFromMain(8, 10);
        ParseObject.unpinAll();
        pin(14);
        pin(13);
        Intent scan = scanFromMain(13, 14);

        // Built before CAMERA is granted, so it requests the permission with
        // RC_HANDLE_CAMERA_PERM.
        OcrCaptureActivity denied = Robolectric.buildActivity(OcrCaptureActivity.class, scan).setup().get();
        assertEquals(MyConstants.RC_HANDLE_CAMERA_PERM, shadowOf(denied).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        nextStarted(denied); // the system's permission screen

        grant(Manifest.permission.CAMERA);
        OcrCaptureActivity capture = Robolectric.buildActivity(OcrCaptureActivity.class, scan).setup().get();
        // Robolectric creates no surface by itself; calling each holder callback's surfaceCreated
        // starts the camera preview through the static mPreview.
        SurfaceHolder holder = OcrCaptureActivity.mPreview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(OcrCaptureActivity.mPreview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = (Camera) field(field(capture, "mCameraSource"), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // A YUV 4:2:0 frame: w*h luma bytes followed by w*h/2 chroma bytes left at zero; each luma
        // byte is its row index, cut to 8 bits.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) frame[i] = (byte) (i / w);
        // Clears the static bitmap so the strip checked below is the one made from this frame.
        CameraSource.bitmap = null;
        shadowOf(camera).invokePreviewCallback(frame);
        Bitmap strip = CameraSource.bitmap;
        // The strip covers rows h/2 - h/16 up to h/2 + h/16; for h = 480 that is rows 210 to 270,
        // 60 rows at full width.
        int top = h / 2 - h / 16;
        assertEquals(w, strip.getWidth());
        assertEquals(h / 2 + h / 16 - top, strip.getHeight());
        // The first pixel must be opaque grey with each channel equal to the luma of row top,
        // masked to a byte as the frame stored it, even though the chroma bytes are zero.
        int gray = top & 0xff;
        assertEquals(0xff000000 | gray << 16 | gray << 8 | gray, strip.getPixel(0, 0));

        View decor = content(capture);
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        @SuppressWarnings("unchecked")
        OcrDetectorProcessor processor = new OcrDetectorProcessor(
                (GraphicOverlay<OcrGraphic>) capture.findViewById(R.id.graphicOverlay), capture);
        // A box straddling the vertical middle, inside the guide strip.
        Rect inBox = new Rect(10, h / 2 - 5, 200, h / 2 + 5);
        // Three rejects: the full code above the box, a 12-digit code below the minimum of 13, and
        // a letter O in place of a zero; none starts an activity or finishes the capture.
        processor.receiveDetections(blocks(new TextBlock(RAW, new Rect(10, 0, 200, 20)),
                new TextBlock("1234 5678 9012", inBox), new TextBlock("1234 5678 9O12 34", inBox)));
        assertNull(nextStarted(capture));
        assertFalse(capture.isFinishing());
        // The exact code in the box is taken: the USSD screen gets it without spaces and as read,
        // and the capture closes.
        processor.receiveDetections(blocks(new TextBlock(RAW, inBox)));
        Intent ussd = nextStarted(capture);
        assertEquals(USSDInstallationActivity.class.getName(), ussd.getComponent().getClassName());
        assertEquals(CODE, ussd.getStringExtra("secretCodeTrimmed"));
        assertEquals(RAW, ussd.getStringExtra("secretCodeBrut"));
        assertTrue(capture.isFinishing());

        // isNumber rejects empty text and a minus sign, and accepts leading zeros.
        assertFalse(OcrDetectorProcessor.isNumber(""));
        assertFalse(OcrDetectorProcessor.isNumber("12a"));
        assertFalse(OcrDetectorProcessor.isNumber("-1"));
        assertTrue(OcrDetectorProcessor.isNumber("0123"));
    }

    static Detector.Detections<TextBlock> blocks(TextBlock... found) {
        SparseArray<TextBlock> items = new SparseArray<>();
        // Keys are the indices 0 to n-1 of the given blocks.
        for (int i = 0; i < found.length; i++) items.put(i, found[i]);
        return new Detector.Detections<>(items);
    }

    @Test
    public void sendDialsUssdCodeOnceConfirmed() throws Exception {
        pin(14);
        // Starts the USSD screen directly with the extras the capture would pass.
        Intent start = new Intent(app(), USSDInstallationActivity.class)
                .putExtra("secretCodeTrimmed", CODE).putExtra("secretCodeBrut", RAW);
        final USSDInstallationActivity ussd = Robolectric.buildActivity(USSDInstallationActivity.class, start).setup().get();
        final View root = content(ussd);
        await(new Condition() {
            public boolean holds() {
                return text(root, R.id.textViewCodeUssdToSend).equals(CODE);
            }
        });
        // Opening this screen sets the isScanDone preference that backPressOffersRatingOnceScanned
        // relies on.
        assertTrue(app().getSharedPreferences("apprater", 0).getBoolean("isScanDone", false));
        // The raw code is shown with its spaces replaced by non-breaking spaces.
        assertEquals(RAW.replace(' ', '\u00a0'), text(root, R.id.tvUssdCode));
        assertEquals("*123*", text(root, R.id.textViewCodeUssdToSendPrefix));
        assertEquals("#", text(root, R.id.textViewCodeUssdToSendSuffix));
        ListView list = (ListView) ussd.findViewById(R.id.lv_selected_operator_list);
        shadowOf(list).populateItems();
        // With a single pinned operator, its radio button is already checked.
        RadioButton only = (RadioButton) list.getChildAt(0).findViewById(R.id.radioBtnOperator);
        assertEquals("Tunisie Telecom", only.getText().toString());
        assertTrue(only.isChecked());

        clickText(root, "Send the code");
        // Sending is refused until the confirmation box is checked.
        assertEquals("Confirm the code and select an operator first.", ShadowToast.getTextOfLatestToast());
        click(root, R.id.checkBoxCodeConfirmation);
        clickText(root, "Send the code");
        // The permission request may come after the click returns, so it is polled for.
        await(new Condition() {
            public boolean holds() {
                return shadowOf(ussd).getLastRequestedPermission() != null;
            }
        });
        // The request code is 1000; the intent it started is the system's permission screen, which
        // is consumed here.
        assertEquals(1000, shadowOf(ussd).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(ussd).getAction());
        grant(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer the request itself, so the test delivers the granted result
        // by hand, and that places the call.
        ussd.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(ussd);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(DIALED, call.getDataString());
        await(new Condition() {
            public boolean holds() throws Exception {
                // The sent code is saved locally without the tel: scheme, as
                // *123*12345678901234%23.
                return ParseQuery.getQuery("SentSecretCode").fromLocalDatastore()
                        .whereEqualTo("code", DIALED.substring(4)).count() == 1;
            }
        });

        // Sending a code that was already sent asks for confirmation first.
        clickText(root, "Send the code");
        click(awaitDialog().getWindow().getDecorView(), R.id.btnConfirmSend);
        assertEquals(DIALED, nextStarted(ussd).getDataString());

        clickText(root, "Edit the code");
        View edit = awaitDialog().getWindow().getDecorView();
        assertEquals("*123*", text(edit, R.id.etUssdPrefix));
        assertEquals("#", text(edit, R.id.etUssdSuffix));
        EditText secret = (EditText) edit.findViewById(R.id.etUssdSecretCode);
        assertEquals(CODE, secret.getText().toString());
        secret.setText("");
        click(edit, R.id.btnValidateEditUssd);
        // An empty code is refused with an error on the field.
        assertEquals("The code is required", secret.getError().toString());
        click(edit, R.id.btnCancelEditUssd);

        // The edited code is the one dialed, and the one confirmed once it was sent.
        clickText(root, "Edit the code");
        edit = awaitDialog().getWindow().getDecorView();
        ((EditText) edit.findViewById(R.id.etUssdSecretCode)).setText("98765432109876");
        // A new code is dialed at once on validation, with no confirmation dialog.
        click(edit, R.id.btnValidateEditUssd);
        final String edited = "tel:*123*98765432109876%23";
        assertEquals(edited, awaitStarted(ussd).getDataString());
        await(new Condition() {
            public boolean holds() throws Exception {
                return ParseQuery.getQuery("SentSecretCode").fromLocalDatastore()
                        .whereEqualTo("code", edited.substring(4)).count() == 1;
            }
        });
        // Validating the same code again, now that it was sent, brings the confirmation dialog;
        // the poll waits for it to be the latest dialog.
        click(edit, R.id.btnValidateEditUssd);
        await(new Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmSend) != null;
            }
        });
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnConfirmSend);
        assertEquals(edited, nextStarted(ussd).getDataString());

        // Unchecks the confirmation before Scan again, which reopens the capture screen and closes
        // this one.
        click(root, R.id.checkBoxCodeConfirmation);
        clickText(root, "Scan again");
        assertEquals(OcrCaptureActivity.class.getName(), nextStarted(ussd).getComponent().getClassName());
        assertTrue(ussd.isFinishing());
    }

    @Test
    public void doneMayOfferInvitingFriends() throws Exception {
        pin(14);
        USSDInstallationActivity ussd = Robolectric.buildActivity(USSDInstallationActivity.class,
                new Intent(app(), USSDInstallationActivity.class).putExtra("secretCodeTrimmed", CODE)
                        .putExtra("secretCodeBrut", RAW)).setup().get();
        Dialog offer = null;
        // The invite offer appears only on some Done clicks, so up to 40 are tried; if none
        // appears, offer stays null and the click below throws.
        for (int i = 0; i < 40 && offer == null; i++) {
            clickText(content(ussd), "Done");
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.findViewById(R.id.btnAppRatingLater22) != null) offer = latest;
        }
        click(offer.getWindow().getDecorView(), R.id.btnAppRatingLater22);
        assertEquals(SharingActivity.class.getName(), nextStarted(ussd).getComponent().getClassName());
        assertTrue(ussd.isFinishing());
    }

    @Test
    public void backPressOffersRatingOnceScanned() {
        // Before any scan, back presses show no dialog and each one closes the main screen.
        for (int i = 0; i < 6; i++) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.onBackPressed();
            assertTrue(main.isFinishing());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // commit writes synchronously, so each main screen created below reads isScanDone as true.
        app().getSharedPreferences("apprater", 0).edit().putBoolean("isScanDone", true).commit();
        for (int i = 0; i < 40; i++) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.onBackPressed();
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            // Presses without a dialog close the screen as before; the first dialog keeps it open,
            // and its positive button opens the app's store page.
            if (rate == null) {
                assertTrue(main.isFinishing());
                continue;
            }
            assertFalse(main.isFinishing());
            rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main looper before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=tn.creativeteam.chargi", nextStarted(main).getDataString());
            return;
        }
        // Reached only if 40 presses never showed the dialog.
        throw new AssertionError("no rating dialog in 40 back presses");
    }
}
