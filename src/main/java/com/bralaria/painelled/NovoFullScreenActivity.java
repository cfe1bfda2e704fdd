/*
 * Full-screen LED-style display of the text passed in the launching Intent's extras. It applies
 * the colours and text from that bundle, keeps the screen on and hides the system bars while
 * focused. Sizing and scrolling are handed to GlobalLayoutHandler after the first layout.
 * Meanwhile blinkRunnable alternates the text and background colours on a Handler, once every
 * MainActivity.blinkPeriod(blinkSpeed). Back returns RESULT_OK with an empty Intent.
 */
package com.bralaria.painelled;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

import adinit.AdInitCallback;
import app.panel.RatingPrompt;
import startup.MobileAdsInitializer;

public class NovoFullScreenActivity extends AppCompatActivity {
    MeuMarquee marqueeView;
    Bundle settings;
    /**
     * Flips each step, so each colour pair alternates: color3/color for text, color4/color2 for
     * the background.
     */
    boolean blinkPhase = false;
    int blinkSpeed = 3;
    private Handler handler;
    /**
     * The finally block posts the next step even when a settings read or colour change throws. It
     * also reposts when neither blink flag is set, so the loop runs until stopBlinking removes it.
     */
    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (settings.getBoolean("blinkText"))
                    if (blinkPhase)
                        marqueeView.setTextColor(settings.getInt("color3"));
                    else
                        marqueeView.setTextColor(settings.getInt("color"));

                if (settings.getBoolean("blinkBackground"))
                    if (blinkPhase)
                        marqueeView.setBackgroundColor(settings.getInt("color4"));
                    else
                        marqueeView.setBackgroundColor(settings.getInt("color2"));

                blinkPhase = !blinkPhase;
            }
            finally {
                handler.postDelayed(blinkRunnable, MainActivity.blinkPeriod(blinkSpeed));
            }
        }
    };

    RatingPrompt ratingPrompt;

    void startBlinking() {
        // Runs the first step synchronously, so handler must already exist because that step ends
        // by posting to it.
        blinkRunnable.run();
    }

    void stopBlinking() {
        handler.removeCallbacks(blinkRunnable);
    }

    @Override
    public void onBackPressed() {
        View decorView = getWindow().getDecorView();
        // Clears the immersive flags set in onWindowFocusChanged before leaving.
        decorView.setSystemUiVisibility(0);
        setResult(RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAdsInitializer.start(new AdInitCallback(this));

        setContentView(R.layout.activity_novo_full_screen);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        ratingPrompt = new RatingPrompt(this);
        // Read without a null check, so the activity has to be started with the extras read below.
        settings = getIntent().getExtras();

        marqueeView = findViewById(R.id.marqueeView);

        final int speed = settings.getInt("speed");
        blinkSpeed = settings.getInt("blinkSpeed");

        marqueeView.setTextColor(settings.getInt("color"));
        marqueeView.setBackgroundColor(settings.getInt("color2"));
        marqueeView.setText(settings.getString("text"));

        String packageName = "";

        try {
            byte[] valueDecoded = Base64.decode("Y29tLm1heGltby5wYWluZWxsZWQ=", Base64.DEFAULT);
            packageName = new String(valueDecoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If the running package name differs from the Base64-decoded constant, onCreate throws
        // and the display never starts.
        if(!getPackageName().equals(packageName))
            throw new RuntimeException("fail to adjust screen height");

        // fit the view to the layout after measuring text
        FrameLayout layout = findViewById(R.id.layout);
        // The marquee cannot be sized until the layout has real dimensions, so fitting waits for
        // the first global layout.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler(this,layout,speed));

        // Created before startBlinking because its first step posts to this handler.
        handler = new Handler();
        startBlinking();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the pending step so the blink loop stops reposting once the activity is gone.
        stopBlinking();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hides the status and navigation bars
        if (hasFocus) {
            // Applied every time focus returns, so bars revealed while something else had focus
            // are hidden again; sticky immersive mode lets a swipe show them briefly.
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
