// Replacement for ParseUI's login screen (com.parse:parseui-login, not served): username and
// password to log in, plus name and email to sign up, against the Parse server with ParseUser.
// Views are built in code and tagged "username", "password", "name", "email", "logIn",
// "signUp" and "error". Signed in, it returns RESULT_OK; a failure shows the server's message.
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Both buttons send the typed fields to ParseUser and route the server's answer into signedIn,
 * which closes with RESULT_OK on success and otherwise stays open, showing the error.
 */
public class ParseLoginActivity extends Activity {

    private EditText username, password, name, email;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        username = addEditText(layout, "username", "Username");
        password = addEditText(layout, "password", "Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        name = addEditText(layout, "name", "Name (sign up)");
        email = addEditText(layout, "email", "Email (sign up)");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        Button logIn = new Button(this);
        logIn.setTag("logIn");
        logIn.setText("Log in");
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields go to the server without a local check, whereas ParseUI's login
                // screen first rejects an empty username or password with a toast.
                ParseUser.logInInBackground(username.getText().toString(), password.getText().toString(), new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        signedIn(e);
                    }
                });
            }
        });
        layout.addView(logIn);

        Button signUp = new Button(this);
        signUp.setTag("signUp");
        signUp.setText("Sign up");
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser user = new ParseUser();
                user.setUsername(username.getText().toString());
                user.setPassword(password.getText().toString());
                user.put("name", name.getText().toString());
                // An empty email would clash with the server's unique email index.
                if (email.getText().length() > 0) {
                    user.setEmail(email.getText().toString());
                }
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        signedIn(e);
                    }
                });
            }
        });
        layout.addView(signUp);

        error = new TextView(this);
        error.setTag("error");
        layout.addView(error);
        setContentView(layout);
    }

    private EditText addEditText(LinearLayout layout, String tag, String hint) {
        EditText editText = new EditText(this);
        editText.setTag(tag);
        editText.setHint(hint);
        layout.addView(editText);
        return editText;
    }

    private void signedIn(ParseException e) {
        if (e == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            error.setText(e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
