/*
 * Shows the rate-the-app prompt with custom enter and exit animations. Rate opens the app's store
 * listing; "not now" and back close the prompt with the exit animation.
 */
package com.allavia.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;

public class RateActivity extends AllaviaSherlockFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        // Plays the custom entry animation in place of the default transition.
        overridePendingTransition(R.anim.rate_in, 0);

        final Button onRate = (Button) findViewById(R.id.btn_rate);
        onRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateApp();
            }
        });

        final Button onNotNow = (Button) findViewById(R.id.btn_later);
        onNotNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The exit animation is set just before finish(); back uses the same animation.
                overridePendingTransition(0, R.anim.rate_out);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While isSearchVisible() returns true, back does nothing here.
        if (!isSearchVisible()) {
            overridePendingTransition(0, R.anim.rate_out);
            super.onBackPressed();
        }
    }

    private void rateApp() {
        // The market: scheme targets an installed store app; if no activity handles it, the catch
        // opens the same listing as a web page in a browser instead.
        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch(final ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
