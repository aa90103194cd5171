// Replacement for ParseUI's ParseLoginDispatchActivity (com.parse:parseui-login, not served):
// signed in, it opens the target activity; signed out, it opens the login screen
// (ParseLoginActivity) and opens the target once signed in there; cancelled, it finishes.
package com.parse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseUser;

public abstract class ParseLoginDispatchActivity extends Activity {

    private static final int LOGIN_REQUEST = 0;

    protected abstract Class<?> getTargetClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ParseUser.getCurrentUser() != null) {
            startTarget();
        } else {
            startActivityForResult(new Intent(this, ParseLoginActivity.class), LOGIN_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            startTarget();
        } else {
            finish();
        }
    }

    private void startTarget() {
        startActivity(new Intent(this, getTargetClass()));
        finish();
    }
}
