/*
 * Shows the phone number verification screen by inflating its layout when created, with no further
 * logic here.
 */
package tn.creativeteam.chargi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PhoneNumberVerificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_verification);
    }
}
