/*
 * Onboarding pager shown before the main client screen. Skip, or tapping the final button, stores
 * SHOW_AGAIN as false and opens OpenVPNClient. Next advances one page while its label still reads
 * "Next"; reaching the third page hides Skip and relabels Next. The label text, not the page
 * index, decides whether a tap advances or finishes.
 */
package com.zalvodex.promo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalvodex.promo.R;

import unnamed.StepPagerAdapter;

public class stepActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // One editor is kept for the activity's lifetime and reused by both finishing paths.
        prefsEditor = prefs.edit();

        final ViewPager viewPager = findViewById(R.id.view_pager);

        viewPager.setAdapter(new StepPagerAdapter(this));

        final Button skipButton = findViewById(R.id.btn_skip);
        final Button nextButton = findViewById(R.id.btn_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because equals implies contains, this is true whenever the label contains
                // "Next". After onPageSelected sets "GOT IT", the same button finishes onboarding
                // instead of advancing.
                if ((nextButton.getText().toString().contains("Next")| nextButton.getText().toString().equals("Next")) ) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } else {
                    // apply writes asynchronously, so the flag may not be on disk yet when
                    // OpenVPNClient starts.
                    prefsEditor.putBoolean("SHOW_AGAIN", false).apply();
                    startActivity(new Intent(stepActivity.this, OpenVPNClient.class));
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putBoolean("SHOW_AGAIN", false).apply();
                startActivity(new Intent(stepActivity.this, OpenVPNClient.class));
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 2 is the third page; swiping there triggers the same change as tapping
                // Next.
                if (position == 2) {
                    skipButton.setVisibility(View.INVISIBLE);
                    nextButton.setText("GOT IT");
                }
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000L);
    }

}
