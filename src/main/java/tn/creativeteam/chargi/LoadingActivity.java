/*
 * Shows the loading layout. A background thread then waits one second and, back on the UI thread,
 * starts MainActivity and finishes this activity, so going back does not return here.
 */
package tn.creativeteam.chargi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: shows the app's name for a moment, then opens MainActivity.
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * This is static and replaced on each onCreate, so it always refers to the most recently
     * started wait thread.
     */
    public static Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // If the thread is interrupted, the wait ends early and MainActivity still
                    // opens.
                    e.printStackTrace();
                }
                // startActivity and finish run on the UI thread, not on the sleeping thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }
        };
        thread.start();
    }
}
