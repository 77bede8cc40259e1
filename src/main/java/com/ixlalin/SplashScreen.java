/*
 * Shows the splash layout, starts MainActivity and finishes at once, so back from MainActivity
 * never returns here.
 */
package com.ixlalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startActivity(new Intent(SplashScreen.this, MainActivity.class));
        finish();
    }
}
