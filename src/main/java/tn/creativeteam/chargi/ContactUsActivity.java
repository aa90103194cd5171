/*
 * Shows a contact form and sends its four text fields to the Parse cloud function "sendEmail",
 * with a fixed recipient, a fixed subject and an HTML body built from the fields. onCreate binds
 * the fields and starts a banner ad load. The send handler reads those fields later, so it depends
 * on onCreate having run. The outcome is reported only as a short toast.
 */
package tn.creativeteam.chargi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

public class ContactUsActivity extends AppCompatActivity {
    /**
     * Bound in onCreate and read only when the send handler builds the message body.
     */
    EditText etEmailSubject, etEmailSender, etEmailContent, etEmailSenderName;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        etEmailSubject = (EditText) findViewById(R.id.etEmailSubject);
        etEmailSender = (EditText) findViewById(R.id.etEmailSender);
        etEmailContent = (EditText) findViewById(R.id.etEmailContent);
        etEmailSenderName = (EditText) findViewById(R.id.etEmailSenderName);

        // ads
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish() is called only when the activity is not already finishing.
        if(!this.isFinishing()) {
            finish();
        }
    }

    /**
     * Public with a single View parameter, the signature an XML onClick handler needs. An empty
     * field still sends, producing an empty section in the body.
     */
    public void btnSendContactEmailClicked(View view) {
        // Using Parse cloud code
        Map<String, String> params = new HashMap<String, String>();
        params.put("toEmail", "contact@support.example");
        // For example, a subject typed as "<b>Hi</b>" reaches the body as "&lt;b&gt;Hi&lt;/b&gt;".
        params.put("subject", "New contact form submitted from Chargi");
        // User input is HTML-escaped since the body is sent as HTML
        params.put("body", "<strong>Subject: </strong>" + TextUtils.htmlEncode(etEmailSubject.getText().toString()) +
                "<br/><br/><strong>Contact form sender name: </strong>" + TextUtils.htmlEncode(etEmailSenderName.getText().toString()) +
                "<br/><br/><strong>Contact form sender email: </strong>" + TextUtils.htmlEncode(etEmailSender.getText().toString()) +
                "<br/><br/><strong>Message: </strong>" + TextUtils.htmlEncode(etEmailContent.getText().toString()));

        // The call runs in the background. Any non-null exception shows the error toast, otherwise
        // the success toast, and the fields are left filled either way.
        ParseCloud.callFunctionInBackground("sendEmail", params, new FunctionCallback<Object>() {
            public void done(Object success, ParseException e) {
                if (e == null) {
                    Toast.makeText(getBaseContext(), R.string.contact_email_sent_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.contact_email_sent_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
