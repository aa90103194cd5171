/*
 * Sends the signed-in user to ProfileActivity through the Parse login dispatch screen.
 */
package tn.creativeteam.chargi;

import com.parse.ui.ParseLoginDispatchActivity;

public class SampleDispatchActivity extends ParseLoginDispatchActivity {
    @Override
    protected Class<?> getTargetClass() {
        return ProfileActivity.class;
    }
}
