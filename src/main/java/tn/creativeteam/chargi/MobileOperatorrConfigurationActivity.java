/*
 * Lets a user photograph a used refill card for one mobile operator and submit the photos, with
 * contact details, to a Parse backend. onCreate reads the operator's name, code, country, MCC and
 * MNC from the launching intent and detects a dial code from the SIM or network country. Each
 * picture button runs takePicture1_or_2, which gets camera and storage permission and then starts
 * a camera app writing to a DCIM file. onActivityResult decodes that file, compresses it to JPEG
 * and starts a background upload whose callbacks show progress on the button and set image1Saved
 * or image2Saved. Sending is accepted only when every taken photo has finished uploading; it then
 * saves one ParseObject and shows a result dialog.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tn.creativeteam.chargi.camera.GraphicOverlay;

/**
 * Collects up to two photos of a used refill card for one operator, uploads each as a ParseFile as
 * soon as it is taken, then sends one MobileOperatorConfiguration object. Request codes
 * CAMERA_REQUEST_PICTURE_1 and CAMERA_REQUEST_PICTURE_2 identify picture 1 and picture 2 in
 * permission requests and camera results alike.
 */
public class MobileOperatorrConfigurationActivity extends AppCompatActivity {

    TextView tvOperatorName;
    EditText etAdditionalInformation, etYourFullName, etYourEmail, etYourPhoneNumber;
    Button btnTakePicture1, btnTakePicture2;
    /**
     * ParseFiles built from the decoded photos in onActivityResult; each is attached to the
     * configuration object only when it is non-null.
     */
    ParseFile image1, image2;
    /**
     * Set by createImageFile to "content:" followed by the created file's absolute path.
     */
    String mCurrentPhotoPath;
    Bitmap photo1, photo2;
    LinearLayout lp;
    File photoFile1, photoFile2;
    /**
     * File URIs the camera app is told to write to; onActivityResult reads the image from their
     * path and then deletes that file.
     */
    Uri photo1_URI, photo2_URI;
    /**
     * Taken from the intent extras in onCreate and copied into the sent ParseObject.
     */
    String operator_code, country_name;
    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    private static final String TAG = "MobileOperConfigAct";
    private AdView mAdView;
    TelephonyManager manager;
    /**
     * Resolved from the SIM or network country ISO; when null, no dial code is shown and none is
     * prefixed to the phone number.
     */
    public Country country;
    TextView tvCountryCallCode;
    TextView countryFlag;
    /**
     * MCC and MNC from the intent; both stay 0 when the extra is absent, and 0 is then sent as is.
     */
    int mcc;
    int mnc;
    /**
     * Set to true only by the upload success callback, so a photo whose upload failed or is still
     * running keeps its flag false and blocks sending.
     */
    boolean image1Saved = false, image2Saved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_operatorr_configuration);

        setTitle(getString(R.string.title_mobile_operator_configuration_activity));

        lp = (LinearLayout) findViewById(R.id.layOutPrincipal);

        tvOperatorName = (TextView) findViewById(R.id.tvOperatorName);
        etAdditionalInformation = (EditText) findViewById(R.id.etAdditionalInformation);
        etYourFullName = (EditText) findViewById(R.id.etYourFullName);
        etYourEmail = (EditText) findViewById(R.id.etYourEmail);
        etYourPhoneNumber = (EditText) findViewById(R.id.etYourPhoneNumber);
        tvCountryCallCode = (TextView) findViewById(R.id.tvCountryCallCode);
        countryFlag = (TextView) findViewById(R.id.countryFlag);

        // Must run before the check below, since it is what assigns country and manager.
        initCountryObject();
        if (country != null && country.getDialCode() != null) {
            tvCountryCallCode.setVisibility(View.VISIBLE);
            countryFlag.setVisibility(View.VISIBLE);
            // The leading "+" of the dial code is shown as "00", so "+216" is displayed as
            // "(00216)".
            tvCountryCallCode.setText("(" + country.getDialCode().replace("+", "00") + ")");
            countryFlag.setBackgroundResource(country.getFlag());
        }else {
            tvCountryCallCode.setVisibility(View.GONE);
            countryFlag.setVisibility(View.GONE);
        }

        btnTakePicture1 = (Button) findViewById(R.id.btnTakePicture1);
        btnTakePicture2 = (Button) findViewById(R.id.btnTakePicture2);

        operator_code = getIntent().getStringExtra("codeOfOperatorToConfig");
        country_name = getIntent().getStringExtra("countryOfOperatorToConfig");
        // A missing extra is concatenated as "null"; with name "Op", code "123" and country
        // "Tunisia" the label reads "Op(123/Tunisia)".
        String operatorDetails = getIntent().getStringExtra("nameOfOperatorToConfig")
                + "(" + operator_code + "/"
                + country_name + ")";

        tvOperatorName.setText(operatorDetails);

        // getIntExtra returns the given default 0 when the extra is missing.
        mcc = getIntent().getIntExtra("codeMccOfOperatorToConfig", 0);

        mnc = getIntent().getIntExtra("codeMncOfOperatorToConfig", 0);

        // Ads implementation
        // Load ads into Banner Ads
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the activity is destroyed without already finishing, finish is requested as well.
        if (!isFinishing()) {
            this.finish();
        }
    }

    /**
     * Builds a CountryPicker only to use its ISO lookup; the selection listener is empty because
     * no picker is shown.
     */
    public void initCountryObject() {
        // get the country from the SIM or network country ISO
        CountryPicker picker = new CountryPicker.Builder().with(this)
                .listener(new OnCountryPickerListener() {
                    @Override
                    public void onSelectCountry(Country country) {
                    }
                }).build();

        // manager has to be set before the ISO lookup on the next line, which reads it through
        // getSimCountryIso and getNetworkCountryIso.
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        country = picker.getCountryByISO(getCountryIsoBasedOnSimOrNetwork());
    }

    /**
     * Prefers the SIM country when its ISO has at least two characters; an empty SIM ISO with
     * network ISO "tn" yields "tn".
     */
    public String getCountryIsoBasedOnSimOrNetwork() {
        String countryIso;
        if (getSimCountryIso().length() >= 2) {
            countryIso = getSimCountryIso();
        } else {
            countryIso = getNetworkCountryIso();
        }
        return countryIso;
    }

    /**
     * Requires manager to have been set by initCountryObject.
     */
    public String getSimCountryIso() {
        return manager.getSimCountryIso();
    }

    public String getNetworkCountryIso() {
        return manager.getNetworkCountryIso();
    }


    /**
     * Encodes the bitmap to JPEG in memory and wraps the whole byte array in a ParseFile named
     * filename; nothing is uploaded until saveInBackground is called on it.
     */
    public ParseFile conversionBitmapParseFile(Bitmap imageBitmap,String filename) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG quality CAMERA_PICTURE_QUALITY, on a 0 to 100 scale, trades image detail for a
        // smaller upload.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, MyConstants.CAMERA_PICTURE_QUALITY, byteArrayOutputStream);
        byte[] imageByte = byteArrayOutputStream.toByteArray();
        return new ParseFile(filename, imageByte);
    }

    /**
     * Creates an empty .jpg in DCIM/Camera whose name starts with "JPEG_", a yyyyMMdd_HHmmss
     * timestamp and "_", with createTempFile adding digits so each name is distinct.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is stored with a "content:" prefix in front of the absolute file path.
        mCurrentPhotoPath = "content:" + image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for the two picture codes are handled; a cancelled capture falls
        // through both branches and leaves the fields and buttons as they were.
        if (requestCode == MyConstants.CAMERA_REQUEST_PICTURE_1 && resultCode == RESULT_OK) {

            // The button is disabled before the upload starts and nothing in this class enables it
            // again, so each picture can be taken once per activity instance.
            btnTakePicture1.setEnabled(false);

            // Reads the file the camera app wrote at the path behind photo1_URI.
            File file = new File(photo1_URI.getPath());
            InputStream ims;
            try {
                ims = new FileInputStream(file);

                photo1 = BitmapFactory.decodeStream(ims);
                ims.close();
                // The JPEG bytes are copied into the ParseFile before the upload starts, which is
                // why the local file can be deleted right after.
                image1 = conversionBitmapParseFile(photo1, "image1.jpg");
                saveFileToParseDatabase(image1, btnTakePicture1, 1);
            } catch (IOException e) {
                // When the file cannot be opened or read, nothing is uploaded or deleted.
                return;
            }

            // Removes the camera's file once its bytes are held in memory; the outcome is only
            // logged.
            File fdelete = new File(photo1_URI.getPath());
            if (fdelete.exists()) {
                if (fdelete.delete()) {
                    Log.d("ExternalStorage", "file 1 Deleted :" + photo1_URI.getPath());
                } else {
                    Log.d("ExternalStorage", "file 1 not Deleted :" + photo1_URI.getPath());
                }

            }

            // Asks the media scanner to rescan the path so the media index reflects the deleted
            // file; the completion listener does nothing.
            MediaScannerConnection.scanFile(this, new String[]{photo1_URI.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });


        } else if (requestCode == MyConstants.CAMERA_REQUEST_PICTURE_2 && resultCode == RESULT_OK) {

            // Same steps as picture 1, using photo2_URI, image2 and upload number 2.
            btnTakePicture2.setEnabled(false);

            File file = new File(photo2_URI.getPath());
            InputStream ims;
            try {
                ims = new FileInputStream(file);

                photo2 = BitmapFactory.decodeStream(ims);
                ims.close();
                image2 = conversionBitmapParseFile(photo2, "image2.jpg");
                saveFileToParseDatabase(image2, btnTakePicture2, 2);
            } catch (IOException e) {
                return;
            }

            File fdelete = new File(photo2_URI.getPath());
            if (fdelete.exists()) {
                if (fdelete.delete()) {
                    Log.d("ExternalStorage", "file 2 Deleted :" + photo2_URI.getPath());

                } else {
                    Log.d("ExternalStorage", "file 2 not Deleted :" + photo2_URI.getPath());

                }

            }

            MediaScannerConnection.scanFile(this, new String[]{photo2_URI.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });

        }

    }

    /**
     * Uploads the file in the background; imageNumber 1 updates image1Saved and any other number
     * updates image2Saved. On failure the retry dialog calls this method again with the same
     * arguments, so retries can repeat until a save succeeds.
     */
    void saveFileToParseDatabase(final ParseFile file, final Button btn, final int imageNumber) {
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Only a null exception counts as success; only then is the flag set and the
                // button shows "(100 %)".
                if (e == null) {
                    if (imageNumber == 1) {
                        image1Saved = true;
                        btn.setText(MobileOperatorrConfigurationActivity.this.getString(R.string.uploading_picture)
                                + " 1 (100 %)");
                    }else {
                        image2Saved = true;
                        btn.setText(MobileOperatorrConfigurationActivity.this.getString(R.string.uploading_picture)
                                + " 2 (100 %)");
                    }
                } else {

                    openErrorAlertDialogThenConfirmReUpload(getString(R.string.file_upload_error_message) + file.getName(),
                            getString(R.string.file_upload_error_title), file, btn, imageNumber);
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {

                // Button text is the uploading_picture string plus the number and percentage, for
                // example " 1 (42 %)".
                if (imageNumber == 1) {
                    String txt = MobileOperatorrConfigurationActivity.this.getResources().getString(R.string.uploading_picture)
                            + " 1 (" + percentDone + " %)";
                    btn.setText(txt);

                    // to keep the percentage to 99 when it's 100 and we should wait the file to be saved
                    if (percentDone == 100) {
                        txt = MobileOperatorrConfigurationActivity.this.getString(R.string.uploading_picture)
                                + " 1 (99 %)";
                        btn.setText(txt);
                    }
                } else {
                    String txt = MobileOperatorrConfigurationActivity.this.getResources().getString(R.string.uploading_picture)
                            + " 2 (" + percentDone + " %)";
                    btn.setText(txt);

                    // to keep the percentage to 99 when it's 100 and we should wait the file to be saved
                    if (percentDone == 100) {
                        txt = MobileOperatorrConfigurationActivity.this.getString(R.string.uploading_picture)
                                + " 2 (99 %)";
                        btn.setText(txt);
                    }
                }

            }
        });
    }

    /**
     * Three outcomes: a taken photo still uploading or failed blocks sending, no photo at all asks
     * the user to scan a card, otherwise one configuration object is saved.
     */
    public void sendMobileOperatorConfigButtonClicked(View v) {
        // With photo1 uploaded and photo2 taken but at 60 %, the second clause is true and only
        // the toast is shown.
        if ((photo1 != null && !image1Saved) || (photo2 != null && !image2Saved)) {
            Toast.makeText(this, R.string.upload_error_toast, Toast.LENGTH_LONG).show();
        } else if (photo1 == null && photo2 == null) {
            Toast.makeText(this, R.string.should_scan_a_used_refill_card,
                    Toast.LENGTH_LONG).show();
        } else {
            // This dialog stays up until the save callback dismisses it.
            final ProgressDialog dia = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            dia.setMessage(getString(R.string.alert_sending_mobile_operator_configuration));
            dia.show();

            //create the new object to be send to parse
            final ParseObject mobileOperatorConfiguration = new ParseObject("MobileOperatorConfiguration");
            //add the attributs values
            mobileOperatorConfiguration.put("country", country_name);
            // Stores the full displayed label, such as "Op(123/Tunisia)", not just the operator
            // name.
            mobileOperatorConfiguration.put("operatorName", tvOperatorName.getText().toString());
            mobileOperatorConfiguration.put("operatorCode", operator_code);
            // default values are sent to parse
            // we haven't collected all this stuf
            mobileOperatorConfiguration.put("numberOfSecretCodeDigits", 0);
            mobileOperatorConfiguration.put("secretCodePrefix","");
            mobileOperatorConfiguration.put("secretCodeSuffix", "");

            // Contact fields are sent as typed, including empty strings.
            mobileOperatorConfiguration.put("additionalInformation", etAdditionalInformation.getText().toString());
            mobileOperatorConfiguration.put("cooperatorFullName", etYourFullName.getText().toString());
            mobileOperatorConfiguration.put("cooperatorEmail", etYourEmail.getText().toString());
            // The phone number is prefixed with the detected dial code and a space, e.g. "+33
            // 612345678", when a country is detected.
            mobileOperatorConfiguration.put("cooperatorPhoneNumber", (country != null ? country.getDialCode() + " " : "")
                                                    + etYourPhoneNumber.getText().toString());
            // 0 is sent when the intent carried no MCC or MNC.
            mobileOperatorConfiguration.put("mcc",mcc);
            mobileOperatorConfiguration.put("mnc",mnc);
            // A photo that was not taken, or whose conversion did not finish, leaves its field out
            // of the object.
            if (image1 != null) {
                mobileOperatorConfiguration.put("image1", image1);
            }
            if (image2 != null) {
                mobileOperatorConfiguration.put("image2", image2);
            }

            //save it in background and inform the user by a dialog
            mobileOperatorConfiguration.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    // The progress dialog is dismissed only while the activity is still running;
                    // otherwise finish is called.
                    if (!MobileOperatorrConfigurationActivity.this.isFinishing()) {
                        dia.dismiss();
                    } else {
                        finish();
                    }
                    if (e == null) {
                        String messageToShow = getString(R.string.config_sent_message);
                        String alertTitle = getString(R.string.config_sent_title);
                        // On success the dialog's OK closes the activity; on failure it stays open
                        // so the user can press send again with the same uploaded files.
                        openErrorAlertDialogThenCloseActivity(messageToShow, alertTitle, true);
                    } else {
                        String messageToShow = getString(R.string.config_error_message);
                        String alertTitle = getString(R.string.config_error_title);
                        openErrorAlertDialogThenCloseActivity(messageToShow, alertTitle, false);
                    }
                }
            });
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission(final int requestCode) {
        // requestCode is the picture code, so the permission result tells which picture to resume.
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is due, as on the first request or after the user chose not to be
        // asked again, the request goes out at once.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }

        // Captured so the click listener below can pass the activity to requestPermissions.
        final Activity activity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(activity, permissions,
                        requestCode);
            }
        };

        // The indefinite Snackbar stays until dismissed; the permission request is sent only when
        // the user taps OK.
        Snackbar.make(lp, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for the two picture codes are handled here; any other code goes to the
        // superclass.
        if ((requestCode != MyConstants.CAMERA_REQUEST_PICTURE_1) && (requestCode != MyConstants.CAMERA_REQUEST_PICTURE_2)) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The first grant result decides; a grant re-runs takePicture1_or_2 with the same code,
        // which checks camera and storage again and may request storage next, coming back here a
        // second time.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so continue with taking the picture
            takePicture1_or_2(requestCode);
            return;
        }

        // An empty result array, as when the request is interrupted, is logged as "(empty)" and
        // treated as a denial.
        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // The OK button only closes the dialog; the user has to tap a picture button again to
        // retry.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setMessage(R.string.no_camera_or_writing_to_external_storage_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Goes through camera permission, then storage permission, then the camera launch; each
     * missing permission triggers a request and ends this call, and the flow resumes from
     * onRequestPermissionsResult with the same code.
     */
    void takePicture1_or_2(int requestCode) {
        // check for permission to use the camera
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // if we don't have the camera permission, ask for it
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // Returns without a picture; the grant later re-enters this method.
            requestCameraPermission(requestCode);
        } else {
            // we have the camera permission, check now for the storage permission
            if (isStoragePermissionGranted(requestCode)) {

                // we have the camera and writing to extrenal storage permissions
                // so we can take the pictures and well save them at the external storage
                if (requestCode == MyConstants.CAMERA_REQUEST_PICTURE_1) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The camera writes to DCIM/image.jpg on external storage.
                    photo1_URI = Uri.fromFile(new File
                            (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/image.jpg"));
                    // let every camera app able to handle the intent write to the uri
                    List<ResolveInfo> resolvedIntentActivities = this.getPackageManager().
                            queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants read and write on the output URI to every package that can handle the
                    // capture intent.
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        this.grantUriPermission(packageName, photo1_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    if (photo1_URI != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photo1_URI);
                        // The result arrives in onActivityResult with CAMERA_REQUEST_PICTURE_1.
                        startActivityForResult(takePictureIntent, MyConstants.CAMERA_REQUEST_PICTURE_1);
                    } else {
                        Toast.makeText(this, R.string.error_occured, Toast.LENGTH_LONG).show();
                    }


                } else if (requestCode == MyConstants.CAMERA_REQUEST_PICTURE_2) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Picture 2 targets the same DCIM/image.jpg path.
                    photo2_URI = Uri.fromFile(new File
                            (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/image.jpg"));


                    // let every camera app able to handle the intent write to the uri
                    List<ResolveInfo> resolvedIntentActivities = this.getPackageManager().
                            queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Same grant loop as picture 1, for photo2_URI.
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        this.grantUriPermission(packageName, photo2_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    if (photo2_URI != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photo2_URI);
                        // The result arrives in onActivityResult with CAMERA_REQUEST_PICTURE_2.
                        startActivityForResult(takePictureIntent, MyConstants.CAMERA_REQUEST_PICTURE_2);
                    } else {
                        Toast.makeText(this, R.string.error_occured, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * Starts the permission and capture flow for picture 1.
     */
    public void takePicture1Clicked(View v) {
        takePicture1_or_2(MyConstants.CAMERA_REQUEST_PICTURE_1);
    }

    /**
     * Starts the permission and capture flow for picture 2.
     */
    public void takePicture2Clicked(View v) {
        takePicture1_or_2(MyConstants.CAMERA_REQUEST_PICTURE_2);
    }

    /**
     * Returns true when writing to external storage is allowed; otherwise it requests
     * WRITE_EXTERNAL_STORAGE with the picture's requestCode and returns false, so the caller stops
     * and the flow resumes in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("perm res", "Permission is granted");
                return true;
            } else {

                Log.v("perm res", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("perm res", "Permission is granted");
            return true;

        }
    }

    //method to show alert dialog and close the activity after it click
// used to show alerts in small dialogs
    void openErrorAlertDialogThenCloseActivity(String alertMessageToShow, String alertTitle, final boolean closeActivityAfterClick) {
        // Shows a custom dialog for both the success and the failure result of sending;
        // closeActivityAfterClick decides whether OK also finishes the activity.
        final Dialog dialog = new Dialog(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.alert_dialog_configuration_sent, null);
        v.setBackgroundColor(Color.TRANSPARENT);

        TextView tvAlertConfigurationTitle = (TextView) v.findViewById(R.id.tvAlertConfigurationTitle);
        TextView tvAlertConfigurationMessage = (TextView) v.findViewById(R.id.tvAlertConfigurationMessage);
        tvAlertConfigurationTitle.setText(alertTitle);
        tvAlertConfigurationMessage.setText(alertMessageToShow);

        Button btnOk = (Button) v.findViewById(R.id.btnAlertConfigurationOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only a true flag, passed after a successful save, finishes the activity.
                if (closeActivityAfterClick) {
                    MobileOperatorrConfigurationActivity.this.finish();
                }
            }
        });
        dialog.setContentView(v);

        // we make sure the activity is not destroyed, in case we'll show dialog
        if (!MobileOperatorrConfigurationActivity.this.isFinishing()) {
            dialog.show();
        } else {
            MobileOperatorrConfigurationActivity.this.finish();
        }

        // Clears the window background after the dialog is created.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    //method to show an upload error dialog whose button retries the upload
// used to show alerts in small dialogs
    void openErrorAlertDialogThenConfirmReUpload(String alertMessageToShow, String alertTitle,
                                                   final ParseFile file, final Button btn, final int imageNumber) {
        // Uses the same dialog layout as the result dialog, but its button is relabelled to retry
        // and restarts the upload instead of closing anything.
        final Dialog dialog = new Dialog(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.alert_dialog_configuration_sent, null);
        v.setBackgroundColor(Color.TRANSPARENT);

        TextView tvAlertConfigurationTitle = (TextView) v.findViewById(R.id.tvAlertConfigurationTitle);
        TextView tvAlertConfigurationMessage = (TextView) v.findViewById(R.id.tvAlertConfigurationMessage);
        tvAlertConfigurationTitle.setText(alertTitle);
        tvAlertConfigurationMessage.setText(alertMessageToShow);

        Button btnOk = (Button) v.findViewById(R.id.btnAlertConfigurationOk);
        btnOk.setText(R.string.btn_retry_text);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Re-enters saveFileToParseDatabase with the same file, button and number, so
                // another failure opens this dialog again.
                saveFileToParseDatabase(file, btn, imageNumber);
            }
        });
        dialog.setContentView(v);

        // we make sure the activity is not destroyed, in case we'll show dialog
        if (!MobileOperatorrConfigurationActivity.this.isFinishing()) {
            dialog.show();
            // The transparent window background is set only when the dialog was actually shown.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } else {
            MobileOperatorrConfigurationActivity.this.finish();
        }
    }
}
