/*
 * Runs the LED panel editor. The setup methods called from onCreate wire the buttons, sliders,
 * check boxes and color pickers; these change the settings fields and call refreshPreview, which
 * pushes the fields into the preview text, the swatches and the direction buttons. Settings are
 * loaded once the preview container is first laid out, with the newest History record applied over
 * the defaults. They are saved back to History after a text edit and in onStop. The GIF button
 * either shares a PNG snapshot or starts a timed capture driven by GifFrameCapture, with encoding
 * on a HandlerThread whose handler, encoder and stream live in fields here. Ads load only when
 * consent allows, and each return from the fullscreen screen alternates between a rating prompt
 * and an interstitial.
 */
package com.bralaria.painelled;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.bralaria.painelled.Entities.Favorite;
import com.bralaria.painelled.Entities.History;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import adinit.AdInitCallback;
import databinding.ActivityMainBinding;
import panel.AppStore;
import panel.BlinkSpeedSliderListener;
import panel.GifEncoder;
import app.panel.RatingPrompt;
import panel.SizeSliderListener;
import panel.SpeedSliderListener;
import startup.MobileAdsInitializer;

/**
 * Main screen for the scrolling LED panel. It holds the current settings in plain fields, mirrors
 * them into the preview, and saves them to History records. As the ColorPickerDialogListener, it
 * receives the color chosen for whichever slot colorTarget names.
 */
public class MainActivity extends AppCompatActivity implements ColorPickerDialogListener {

    /**
     * View binding for the activity layout. Every listener reaches the UI through it, and it is
     * assigned in onCreate before any listener is registered.
     */
    ActivityMainBinding binding;
    /**
     * textColor and backgroundColor are the normal colors; alternateTextColor and
     * alternateBackgroundColor are the colors used on the blink phase. colorTarget 1..4 selects
     * which of these four a picker result replaces. blinkSpeed is expected in 1..5, and size is a
     * percentage of the preview height.
     */
    int textColor, backgroundColor, alternateTextColor, alternateBackgroundColor, colorTarget, speed, blinkSpeed, size;
    /**
     * When blinkPhase is true, the next blinkTask run applies the alternate colors; each run flips
     * it. blinkText and blinkBackground choose which of the two layers blink.
     */
    boolean blinkText, blinkBackground, blinkPhase = false;
    boolean animating = false;
    /**
     * -1 scrolls normally, 1 scrolls inverted and 0 is centered and paused. -2 is the initial
     * value and means no settings have been loaded yet: applyHistory and the first-layout loader
     * only copy stored directions above -2, and saveToHistory stores nothing while direction is
     * below -1.
     */
    int direction = -2;
    String text;
    /**
     * Key-value store for the fullscreenReturns and sessions counters, the legacy savedTexts list
     * and its converted flag.
     */
    AppStore store;
    private AdView adView;
    /**
     * Null when no ad is loaded and right after one has shown. showInterstitialAfterAction only
     * shows it when it is non-null.
     */
    private InterstitialAd interstitialAd;
    private DrawerLayout.DrawerListener drawerListener;
    private ConsentInformation consentInfo;
    /**
     * Main-thread handler, created in onCreate, that carries the blinkTask chain.
     */
    private Handler handler;
    RatingPrompt ratingPrompt;

    /**
     * GIF capture state shared with GifFrameCapture. The encoder and stream exist from
     * startGifEncoder until the finish step clears them, and filePath names whichever file, GIF or
     * PNG, was last written for sharing.
     */
    GifEncoder gifEncoder;
    FileOutputStream gifStream;
    String filePath;
    /**
     * The flag the frame loop checks on every run. Clearing it is how both stopGifCapture and the
     * end of a capture stop the loop.
     */
    boolean capturing = false;
    AlertDialog progressDialog;
    LinearProgressIndicator progressBar;
    TextView progressText;
    /**
     * A separate thread so that addFrame and finish do not run on the main thread. The handler and
     * thread are always nulled together when the thread quits.
     */
    Handler encoderHandler;
    HandlerThread encoderThread;

    /**
     * Walks up child's parent chain, returning true on reaching parent and false on reaching a
     * parent that is not a View, such as the view root. The child itself is never compared, so
     * passing parent as child gives false.
     */
    private boolean isDescendant(ViewGroup parent, View child) {
        View current = child;
        while (true) {
            ViewParent vp = current.getParent();
            if (!(vp instanceof View)) return false;
            if (vp == parent) return true;
            current = (View) vp;
        }
    }

    /**
     * Applies one blink step and reposts itself in finally, so an exception while setting colors
     * does not end the chain. It keeps running until stopTextAnimation removes it.
     */
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (blinkText) {
                    binding.previewText.setTextColor(blinkPhase ? alternateTextColor : textColor);
                }
                if (blinkBackground) {
                    binding.previewText.setBackgroundColor(blinkPhase ? alternateBackgroundColor : backgroundColor);
                }
                // The phase flips even when neither layer blinks, so switching blinking on
                // continues from whatever phase is current.
                blinkPhase = !blinkPhase;
            } finally {
                // The period is reread on every repost, so a slider change takes effect on the
                // next step. Example: blinkSpeed 3 gives 500 ms, so a normal-plus-alternate cycle
                // lasts 1000 ms.
                handler.postDelayed(blinkTask, blinkPeriod(blinkSpeed));
            }
        }
    };

    @Override
    public void onColorSelected(int dialogId, int color) {
        // colorTarget was set by the button that opened the picker, and any other value is
        // ignored.
        if (colorTarget == 1) {
            textColor = color;
            // Passing false updates only the colors and blink controls, so a color change does not
            // restart the scrolling text.
            refreshPreview(false);
        } else if (colorTarget == 2) {
            backgroundColor = color;
            refreshPreview(false);
        } else if (colorTarget == 3) {
            alternateTextColor = color;
            refreshPreview(false);
        } else if (colorTarget == 4) {
            alternateBackgroundColor = color;
            refreshPreview(false);
        }
    }

    /**
     * Nothing needs undoing on dismissal: colorTarget keeps its value and the next picker button
     * overwrites it.
     */
    @Override
    public void onDialogDismissed(int dialogId) {}

    /**
     * Builds a non-cancelable dialog, so back and outside taps leave it open. The bar and label
     * are kept in fields for GifFrameCapture to update, and the cancel button calls
     * stopGifCapture.
     */
    private void showProgressDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null);

        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressText);
        Button cancelBtn = view.findViewById(R.id.progressCancelButton);

        cancelBtn.setOnClickListener(v -> stopGifCapture());

        builder.setView(view);
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * If the focused view is outside frameLayout_root, focus moves to the root. The root is first
     * made focusable in touch mode because requestFocus would otherwise fail in touch mode.
     */
    private void clearFocusToRoot() {
        View root = findViewById(R.id.frameLayout_root);
        if (root instanceof ViewGroup) {
            View focused = getCurrentFocus();
            if (focused != null && !isDescendant((ViewGroup) root, focused)) {
                try { focused.clearFocus(); } catch (Exception ignored) {}
                root.setFocusableInTouchMode(true);
                root.requestFocus();
            }
        }
    }

    /**
     * Reads the TCF purpose-consent string from the default shared preferences and treats any
     * fourth character other than '1' as denied. A missing or shorter string, or an exception,
     * gives false, so the request is then built as a normal one.
     */
    private boolean isConsentDenied() {
        try {
            android.content.SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(this);
            String purposes = sp.getString("IABTCF_PurposeConsents", "");
            if (purposes != null && purposes.length() >= 4) {
                return purposes.charAt(3) != '1';
            }
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "Error checking TCF consent", e);
        }
        return false;
    }

    /**
     * Only adds the non-personalized extra. Callers check canRequestAds themselves before loading
     * anything.
     */
    private AdRequest buildAdRequest() {
        if (isConsentDenied()) {
            return buildNonPersonalizedAdRequest();
        }
        return new AdRequest.Builder().build();
    }

    /**
     * The npa=1 network extra asks the AdMob adapter for non-personalized ads.
     */
    private AdRequest buildNonPersonalizedAdRequest() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * Loads a single interstitial into interstitialAd. The callbacks start the next load after a
     * dismissal or a failed show; a failed load leaves the field null until onResume or
     * showInterstitialAfterAction tries again.
     */
    private void loadInterstitialAd() {
        if (consentInfo != null && !consentInfo.canRequestAds()) {
            android.util.Log.d("MainActivity", "Cannot request ads - no consent");
            return;
        }
        AdRequest adRequest = buildAdRequest();

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setImmersiveMode(true);
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                System.out.println("Admob: The ad was dismissed.");
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                interstitialAd = null;
                                System.out.println("Admob: The ad failed to show.");
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The field is cleared as soon as the ad shows, because a loaded
                                // interstitial is shown once. The dismissal callback then loads
                                // the next one.
                                interstitialAd = null;
                                System.out.println("Admob: The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        interstitialAd = null;
                        System.out.println("Admob: Ad failed to load: " + adError.getMessage());
                    }
                });
    }

    /**
     * Counts each return from the fullscreen screen and alternates on the count. Odd counts show
     * the rating prompt unless the app is already rated. Even counts show a loaded interstitial,
     * or start a load for the next even return. Example: if the key starts at 0, the first return
     * gives 1 (prompt) and the second gives 2 (ad).
     */
    private void showInterstitialAfterAction() {
        int count = store.getInt("fullscreenReturns") + 1;
        store.putInt("fullscreenReturns", count);

        if (count % 2 == 1) {
            if (!ratingPrompt.isRated()) {
                ratingPrompt.showPrompt();
            }
            return;
        }
        if (consentInfo != null && consentInfo.canRequestAds()) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
                return;
            }
            android.util.Log.d("MainActivity", "No interstitial ad available, loading for next time");
            loadInterstitialAd();
            return;
        }
        android.util.Log.d("MainActivity", "Cannot show interstitial ad - no consent");
    }

    /**
     * Each capture writes a new timestamped file in the cache directory. On any IOException the
     * stream is closed, both fields are nulled, capturing is cleared and the preview is shown
     * again; startGifCapture detects the failure from the null fields.
     */
    private void startGifEncoder(int width, int height) {
        filePath = getApplicationContext().getCacheDir().getAbsolutePath()
                + "/ledscroller_" + System.currentTimeMillis() + ".gif";

        try {
            gifStream = new FileOutputStream(filePath);
            gifEncoder = new GifEncoder();
            gifEncoder.setSize(width, height);
            gifEncoder.setQuality(10);
            gifEncoder.setRepeat(0);
            boolean ok = gifEncoder.start(gifStream);
            // Turning a false start into an IOException sends it through the same cleanup as a
            // failed file open.
            if (!ok) throw new IOException("GifEncoder.start() retornou false");
        } catch (IOException e) {
            e.printStackTrace();
            try { if (gifStream != null) gifStream.close(); } catch (IOException ignored) {}
            gifStream = null;
            gifEncoder = null;
            capturing = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            binding.previewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a capture from the dialog's button. Clearing capturing makes the next
     * GifFrameCapture run return without reposting, so shareGif is never reached. The encoder is
     * then finished and its stream closed, on the encoder thread if one exists and inline
     * otherwise.
     */
    private void stopGifCapture() {
        capturing = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (encoderHandler != null) {
            // The cleanup holds this capture's encoder and stream, so a capture started before it
            // runs keeps its own.
            GifEncoder encoder = gifEncoder;
            FileOutputStream stream = gifStream;
            encoderHandler.post(() -> {
                try {
                    if (encoder != null) {
                        encoder.finish();
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception e) {}
                }
            });
        } else {
            try {
                if (gifEncoder != null) {
                    gifEncoder.finish();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (gifStream != null) {
                        gifStream.close();
                    }
                } catch (Exception e) {}
                gifStream = null;
                gifEncoder = null;
            }
        }

        // quitSafely still runs tasks already queued, so the finish-and-close task posted just
        // above executes before the looper stops.
        if (encoderThread != null) {
            encoderThread.quitSafely();
            encoderThread = null;
            encoderHandler = null;
        }

        binding.previewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the background, or black when there is none, and then the view with its children into
     * a bitmap of the view's current size. The view must already be laid out, since createBitmap
     * needs a non-zero width and height.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Fundo (se houver)
        Drawable bg = view.getBackground();
        if (bg != null) {
            bg.draw(canvas);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        // View + filhos
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Passes every setting to NovoFullScreenActivity in a Bundle, with the blink flags read from
     * the check boxes rather than the fields. Request code 2 sends the return to
     * showInterstitialAfterAction in onActivityResult.
     */
    void setupFullscreenButton() {
        binding.fullscreenButton.setOnClickListener(mView -> {
            Bundle mBundle = new Bundle();
            mBundle.putInt("color", textColor);
            mBundle.putInt("color2", backgroundColor);
            mBundle.putInt("color3", alternateTextColor);
            mBundle.putInt("color4", alternateBackgroundColor);
            mBundle.putString("text", text);
            mBundle.putInt("speed", speed);
            mBundle.putInt("size", size);
            mBundle.putInt("direction", direction);
            mBundle.putInt("blinkSpeed", blinkSpeed);
            mBundle.putBoolean("blinkText", binding.blinkTextCheck.isChecked());
            mBundle.putBoolean("blinkBackground", binding.blinkBackgroundCheck.isChecked());

            Intent mIntent = new Intent(MainActivity.this, NovoFullScreenActivity.class);
            mIntent.putExtras(mBundle);
            startActivityForResult(mIntent, 2);
        });
    }

    /**
     * Moving text records one scroll pass at 100 ms per frame, and the scroll is restarted first
     * so the GIF begins where the text begins. Centered blinking text records a loop aligned to
     * whole blink cycles. Centered text that does not blink has nothing to animate and is shared
     * as a single PNG.
     */
    void setupGifButton() {
        binding.gifButton.setOnClickListener(v -> {
            if (direction != 0) {
                binding.previewContainer.setVisibility(View.VISIBLE);
                showProgressDialog();
                animating = false;
                binding.previewText.restartScrolling();
                startGifCapture(binding.previewContainer, binding.previewText.getScrollDuration(),100); //100ms = 10fps
            } else { // Center + blink = GIF loop configurado na velocidade
                if (blinkText || blinkBackground) {
                    showProgressDialog();
                    animating = false;
                    int durationMs = 3000;                 // duração base
                    int delayMs    = 100;                  // 10 fps
                    // Example: blinkSpeed 3 gives a 1000 ms cycle, 3000/1000 gives 3 cycles, and
                    // the result is 3000 ms, already a multiple of 100.
                    durationMs     = alignToStep(durationMs, delayMs);
                    startGifCapture(binding.previewContainer, durationMs, delayMs);
                } else {
                    Bitmap bmp = captureView(binding.previewContainer);
                    saveAndShareImage(bmp);
                }
            }
        });
    }

    /**
     * The encoder thread and capturing are set before startGifEncoder, so a failure inside it can
     * clear capturing and the thread can be quit here. The first frame is posted only when both
     * encoder and stream exist.
     */
    private void startGifCapture(FrameLayout layout, int durationMs, int frameDelay) {
        capturing = true;

        encoderThread = new HandlerThread("GifEncoderThread");
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Taken before the encoder is set up, so setup time counts toward durationMs.
        long startTime = System.currentTimeMillis();

        startGifEncoder(layout.getWidth(), layout.getHeight());
        if (gifEncoder == null || gifStream == null) {
            encoderThread.quitSafely();
            encoderThread = null;
            encoderHandler = null;
            return;
        }

        // The first frame runs on a later main-loop pass, after the progress dialog has been
        // shown.
        mainHandler.post(new GifFrameCapture(this, startTime, durationMs, mainHandler, layout, frameDelay));
    }

    void setupBlinkSpeedSlider() {
        binding.blinkSpeedSlider.addOnChangeListener(new BlinkSpeedSliderListener(this));
    }

    void setupSizeSlider() {
        binding.sizeSlider.addOnChangeListener(new SizeSliderListener(this));
    }

    void setupSpeedSlider() {
        binding.speedSlider.addOnChangeListener(new SpeedSliderListener(this));
    }

    /**
     * Opens an edit dialog prefilled from the text button with the cursor at the end. Saving
     * stores the text, refreshes the full preview and records a History entry; cancelling changes
     * nothing.
     */
    void setupTextEditor() {
        binding.textButton.setOnClickListener(v -> {
            View view = getLayoutInflater().inflate(R.layout.dialog_edit_holder, null);
            EditText textInput = view.findViewById(R.id.textInput);
            textInput.setText(binding.textButton.getText());
            textInput.setSelection(textInput.getText().length());
            // Plain TYPE_CLASS_TEXT without the multi-line flag keeps the entry on one line.
            textInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            MaterialButton cancelButton = view.findViewById(R.id.cancelButton);
            MaterialButton saveButton = view.findViewById(R.id.saveButton);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this);
            builder.setView(view);
            AlertDialog dialog = builder.create();

            cancelButton.setOnClickListener(button -> dialog.dismiss());
            saveButton.setOnClickListener(button -> {
                text = textInput.getText().toString();
                refreshPreview(true);
                saveToHistory();
                dialog.dismiss();
            });
            dialog.show();
        });
    }

    /**
     * Runs the first blink step at once; blinkTask then keeps posting itself.
     */
    void startTextAnimation() {
        blinkTask.run();
    }

    /**
     * Ends the chain: each blinkTask run posts the next one only at its end, so removing the
     * pending post stops it.
     */
    void stopTextAnimation() {
        handler.removeCallbacks(blinkTask);
    }

    /**
     * Maps blink speeds 1..5 to phase lengths from 900 ms down to 100 ms. Any other value,
     * including 0, falls back to 500 ms.
     */
    public static int blinkPeriod(int speed) {
        switch (speed) {
            case 1:
                return 900;
            case 2:
                return 700;
            case 3:
                return 500;
            case 4:
                return 300;
            case 5:
                return 100;
            default:
                return 500;
        }
    }

    /**
     * Uses the system display metrics, so no Context is needed; the fraction is truncated.
     * Example: 10 dp at density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Changes the text size one pixel at a time until the text, measured at its parent's exact
     * width, first reaches maxHeight. It shrinks while the text is too tall, stopping at 1 px, or
     * grows while it is too short, stopping at 2000 px. The result is multiplied by scale. If the
     * scaled text is still taller than maxHeight, equal negative top and bottom margins keep it
     * vertically centered. The callback runs last, after the layout params are set.
     */
    private static void autoSizeText(TextView tv, float startSize, int maxHeight, float scale, Callback callback) {
        float textSize = startSize;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // An exact width with an unspecified height makes getMeasuredHeight report the height the
        // text needs when wrapped to that width.
        tv.measure(View.MeasureSpec.makeMeasureSpec(((View) tv.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int measuredHeight = tv.getMeasuredHeight();

        if (measuredHeight > maxHeight) {
            // Diminui até caber
            while (measuredHeight > maxHeight && textSize > 1) {
                textSize -= 1;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv.measure(View.MeasureSpec.makeMeasureSpec(((View) tv.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredHeight = tv.getMeasuredHeight();
            }
        } else {
            // Aumenta até atingir a altura
            while (measuredHeight < maxHeight && textSize < 2000) {
                textSize += 1;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv.measure(View.MeasureSpec.makeMeasureSpec(((View) tv.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredHeight = tv.getMeasuredHeight();
            }
        }

        // Ajusta a última passada com o fator opcional
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
        tv.measure(View.MeasureSpec.makeMeasureSpec(((View) tv.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        measuredHeight = tv.getMeasuredHeight();

        // Example: text measuring 260 px in a 200 px parent gives an overflow of 60 and margins of
        // -30 at top and bottom.
        if (measuredHeight > maxHeight) {
            int overflow = measuredHeight - maxHeight;
            int offset = -overflow / 2;  //Usamos negativo para mover para cima

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            lp.topMargin = offset;
            lp.bottomMargin = offset;
            tv.setLayoutParams(lp);
        } else {
            // Text that fits again drops the margins of an earlier overflow.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            tv.setLayoutParams(lp);
        }

        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Waits with parent.post so that the parent's height is known after layout. The search starts
     * from the view's current size, so it only moves as far as needed from the last fit.
     * maxHeightPercent is the final scale: 100 keeps the size that fills the parent, and 50 halves
     * it.
     */
    public static void fitTextToHeight(TextView textView, int maxHeightPercent, Callback callback) {
        float scaleFactor = maxHeightPercent / 100f;
        View parent = (View) textView.getParent();
        parent.post(() -> {
            int height = parent.getHeight();
            autoSizeText(textView, textView.getTextSize(), height, scaleFactor, callback);
        });
    }

    /**
     * Recolors a swatch only when its background is a GradientDrawable; any other background is
     * left as it is.
     */
    public static void gradientColor(View view, int color) {
        Drawable bg = view.getBackground();
        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setColor(color);
        }
    }

    /**
     * These static entry points take the activity explicitly. The float slider value is truncated
     * to int.
     */
    public static void onSizeChanged(MainActivity mainActivity, Slider slider, float value, boolean fromUser) {
        mainActivity.setSize((int) value);
    }

    /**
     * The preview refresh waits for fitTextToHeight's callback. refreshPreview(true) calls
     * fitTextToHeight again with an empty callback, so this does not loop.
     */
    private void setSize(int value) {
        this.size = value;
        binding.sizeValue.setText(value+"%");
        fitTextToHeight(binding.previewText, size ,()->refreshPreview(true));
    }

    public static void onSpeedChanged(MainActivity mainActivity, Slider slider, float value, boolean fromUser) {
        mainActivity.setSpeed((int) value, fromUser);
    }

    /**
     * A user drag while the text is centered switches direction to -1 so the new speed shows as
     * scrolling. Slider setValue calls made from refreshPreview report fromUser false and leave
     * direction unchanged.
     */
    private void setSpeed(int value, boolean fromUser) {
        binding.speedValue.setText(String.valueOf(value));
        this.speed = value;
        // a velocidade só se aplica ao texto em movimento
        if (fromUser && this.direction == 0) this.direction = -1;
        refreshPreview(true);
    }

    public static void onBlinkSpeedChanged(MainActivity mainActivity, Slider slider, float value, boolean fromUser) {
        mainActivity.setBlinkSpeed((int) value);
    }

    /**
     * Only stores the value and updates its label; no restart is needed because blinkTask reads
     * blinkSpeed on its next repost.
     */
    private void setBlinkSpeed(int value) {
        this.blinkSpeed = value;
        binding.blinkSpeedValue.setText(value+"");
    }

    /**
     * Replaces every setting, blink flags included, and resets a blink speed outside 1..5 to 3.
     * Unlike applyHistory, zero colors and empty text are applied as they are.
     */
    public void applyFavorite(Favorite selected) {
        this.textColor = selected.getColor();
        this.backgroundColor = selected.getColor2();
        this.alternateTextColor = selected.getColor3();
        this.alternateBackgroundColor = selected.getColor4();
        this.text = selected.getText();
        this.speed = selected.getSpeed();
        this.size = selected.getSize();
        this.direction = selected.getDirection();
        int savedBlink = selected.getBlinkSpeed();
        this.blinkSpeed = (savedBlink < 1 || savedBlink > 5) ? 3 : savedBlink;
        this.blinkText = selected.isBlinkText();
        this.blinkBackground = selected.isBlinkBackground();
        refreshPreview(true);
    }

    /**
     * Rounds total up to a multiple of step. When something blinks, total is first rounded to the
     * nearest whole number of blink cycles, at least one, so the looping GIF ends on the phase it
     * began with. Example without blinking: 3050 with step 100 leaves r 50, giving 3100.
     */
    private int alignToStep(int total, int step) {
        // se não está piscando, basta múltiplo de step
        if (!blinkText && !blinkBackground) {
            int r = total % step;
            return (r == 0) ? total : total + (step - r);
        }
        // se está piscando, deve ser múltiplo do período dos pulsos
        int base   = 2 * blinkPeriod(blinkSpeed); // 1 troca normal + 1 troca invertida
        // usa um mínimo de 1 ciclo para evitar zero em “velocidade baixa”
        int cycles = Math.max(1, Math.round((float) total / base));
        // Example: blinkSpeed 1 gives a base of 1800; 3000/1800 ≈ 1.67 rounds to 2 cycles, giving
        // 3600, which is already a multiple of 100.
        int aligned = cycles * base;
        int r = aligned % step;
        return (r == 0) ? aligned : aligned + (step - r);
    }

    /**
     * Writes the bitmap as PNG to a timestamped cache file and shares it. filePath is overwritten,
     * so sharePng reads this file. PNG ignores the quality value. Any failure is only logged and
     * nothing is shared.
     */
    private void saveAndShareImage(Bitmap bitmap) {
        filePath = getApplicationContext().getCacheDir().getAbsolutePath() +
                "/ledscroller_" + System.currentTimeMillis() + ".png";

        File file = new File(filePath);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            sharePng();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the record over the current settings, taking only fields that look set: non-zero
     * colors, non-empty text, positive speed, size and blink speed, and a direction above -2. A
     * stored color of 0 therefore keeps the current color, and the blink flags are not copied.
     */
    public void applyHistory(History history) {
        if (history.getColor() != 0) this.textColor = history.getColor();
        if (history.getColor2() != 0) this.backgroundColor = history.getColor2();
        if (history.getColor3() != 0) this.alternateTextColor = history.getColor3();
        if (history.getColor4() != 0) this.alternateBackgroundColor = history.getColor4();
        if (history.getText() != null && !history.getText().equals("")) this.text = history.getText();
        if (history.getSpeed() > 0) this.speed = history.getSpeed();
        if (history.getSize() > 0) this.size = history.getSize();
        if (history.getDirection() > -2) this.direction = history.getDirection();
        if (history.getBlinkSpeed() > 0) this.blinkSpeed = history.getBlinkSpeed();

        refreshPreview(true);
    }

    /**
     * Each picker button records its slot in colorTarget before opening the dialog, because
     * onColorSelected receives only the color. The dialog opens on the slot's current color with
     * the shared preset palette.
     */
    void setupColor1Picker() {
        binding.color1Button.setOnClickListener(v -> {
            colorTarget = 1;
            ColorPickerDialog.newBuilder().setColor(textColor)
                    .setPresets(getResources().getIntArray(R.array.demo_colors))
                    .show(this);
        });

    }

    void setupColor2Picker() {
        binding.color2Button.setOnClickListener(v -> {
            colorTarget = 2;
            ColorPickerDialog.newBuilder().setColor(backgroundColor)
                    .setPresets(getResources().getIntArray(R.array.demo_colors))
                    .show(this);
        });
    }

    void setupColor3Picker() {
        binding.color3Button.setOnClickListener(v -> {
            colorTarget = 3;
            ColorPickerDialog.newBuilder().setColor(alternateTextColor)
                    .setPresets(getResources().getIntArray(R.array.demo_colors))
                    .show(this);
        });
    }

    void setupColor4Picker() {
        binding.color4Button.setOnClickListener(v -> {
            colorTarget = 4;
            ColorPickerDialog.newBuilder().setColor(alternateBackgroundColor)
                    .setPresets(getResources().getIntArray(R.array.demo_colors))
                    .show(this);
        });
    }

    /**
     * Imports the legacy savedTexts list once. The last ten entries, in stored order, become
     * History records with direction -1, and the converted flag prevents a second import. An empty
     * list is not marked, so it is checked again on later launches.
     */
    private void migrateSavedTexts() {
        ArrayList<String> oldTexts = store.getList("savedTexts");

        if (!oldTexts.isEmpty() && !store.hasKey("converted")) {
            // Example: 25 old texts give start 15, so entries 15..24 are imported; with 10 or
            // fewer, all of them are.
            int start = Math.max(0, oldTexts.size() - 10);
            List<String> lastTexts = new ArrayList<>(oldTexts.subList(start, oldTexts.size()));
            for (String text : lastTexts) {
                History history = new History();
                history.setText(text);
                history.setDirection(-1);
                history.addNewHistory();
            }
            store.putBoolean("converted", true);
        }
    }

    /**
     * Builds a record from the current fields and adds it unless it equals the newest stored
     * record, so repeated saves from onStop and the text editor do not stack identical entries.
     */
    public void saveToHistory() {
        History history = new History();
        history.setColor(textColor);
        history.setColor2(backgroundColor);
        history.setColor3(alternateTextColor);
        history.setColor4(alternateBackgroundColor);
        history.setText(text);
        history.setSpeed(speed);
        history.setSize(size);
        history.setDirection(direction);
        history.setBlinkSpeed(blinkSpeed);
        history.setBlinkText(blinkText);
        history.setBlinkBackground(blinkBackground);

        History last = SugarRecord.last(History.class);

        // onStop can run before the first layout has loaded any settings. Direction is still -2
        // then, and this check keeps those unloaded values out of History.
        if (!history.equals(last) && (this.direction >= -1)) {
            history.addNewHistory();
        }
    }

    /**
     * Defaults that the first-layout listener then overrides with the newest History record. The
     * colors are ARGB with full alpha.
     */
    void resetToDefaults() {
        this.textColor = 0xFFFFF000;
        this.backgroundColor = 0xFF0C0C0C;
        this.alternateTextColor = 0xFF16DBD8;
        this.alternateBackgroundColor = 0xFFFF0000;
        this.speed = 50;
        this.blinkSpeed = 3;
        this.size = 100;
        this.text = getString(R.string.title_led_display);
        this.direction = -1;
        this.blinkText = false;
        this.blinkBackground = false;
    }

    /**
     * Pushes the fields into the UI. Colors, swatches and blink controls are always updated. With
     * text true it also sets the text, moves the sliders, refits the size and reapplies the
     * direction, which restarts the scroll.
     */
    void refreshPreview(boolean text){
        binding.previewContainer.setVisibility(View.VISIBLE);
        gradientColor(binding.color1Button, textColor);
        binding.previewText.setTextColor(textColor);
        gradientColor(binding.color2Button, backgroundColor);
        binding.previewText.setBackgroundColor(backgroundColor);
        gradientColor(binding.color3Button, alternateTextColor);
        gradientColor(binding.color4Button, alternateBackgroundColor);
        // setChecked calls the check box listeners when the state changes; they update blinkText
        // or blinkBackground and the swatch visibility.
        binding.blinkTextCheck.setChecked(blinkText);
        binding.blinkBackgroundCheck.setChecked(blinkBackground);
        if(blinkText || blinkBackground) {
            binding.blinkSpeedSlider.setValue(blinkSpeed);
            setBlinkSpeed(blinkSpeed);
        }
        if(text) {
            binding.textButton.setText(this.text);
            binding.previewText.setText(this.text);

            int align = this.direction;
            binding.speedSlider.setValue(speed);
            binding.sizeSlider.setValue(size);
            fitTextToHeight(binding.previewText, size,()->{});

            // All three buttons are reset first, so only the current direction's button keeps the
            // highlight tint.
            binding.directionLeftButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_primary_variant)));
            binding.directionCenterButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_primary_variant)));
            binding.directionRightButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_primary_variant)));

            // -1 scrolls normally and 1 scrolls with setInvert(true). Any other value, including
            // 0, restarts and then pauses the scroll so the text rests at its start position.
            if(align == -1) {
                binding.previewText.setInvert(false);
                binding.previewText.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                binding.previewText.applySpeedPercent(speed);
                binding.previewText.restartScrolling();
                binding.directionLeftButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.teal_500)));
            } else if(align == 1) {
                binding.previewText.setInvert(true);
                binding.previewText.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                binding.previewText.applySpeedPercent(speed);
                binding.previewText.restartScrolling();
                binding.directionRightButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.teal_500)));
            } else {
                binding.previewText.restartScrolling();
                binding.previewText.pauseScroll();
                binding.directionCenterButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.teal_500)));
            }
        }

    }

    /**
     * Shares the GIF through the FileProvider authority, only if the file exists. Read and write
     * permission is granted to each app that can receive the chooser, in addition to the intent's
     * read flag. Request code 4 makes the return show the rating prompt.
     */
    final void shareGif() {
        Intent share = new Intent(Intent.ACTION_SEND);
        File gifFile = new File(this.filePath);
        if (gifFile.exists()) {
            share.setType("image/gif");
            Uri fileUri = FileProvider.getUriForFile(this, "com.bralaria.painelled.provider", gifFile);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.bralaria.painelled");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(share, getString(R.string.title_share));
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivityForResult(chooser, 4);
        }
    }

    /**
     * Works like shareGif for the PNG, but is started without a request code, so returning from it
     * shows no rating prompt.
     */
    private void sharePng() {
        Intent share = new Intent(Intent.ACTION_SEND);
        File pngFile = new File(this.filePath);
        if (pngFile.exists()) {
            share.setType("image/png");
            Uri fileUri = FileProvider
                    .getUriForFile(this,
                            "com.bralaria.painelled.provider",
                            pngFile);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.putExtra(Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=com.bralaria.painelled");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(share, getString(R.string.title_share));
            List<ResolveInfo> resInfoList = getPackageManager()
                    .queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resInfoList) {
                grantUriPermission(info.activityInfo.packageName,
                        fileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(chooser);
        }
    }

    /**
     * Always shows the preview again, then dispatches on the request codes this class uses: 123
     * for a history pick, 456 for a favorite pick, 4 for the GIF share and 2 for the fullscreen
     * return. A pick is applied only with RESULT_OK and a non-null extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        binding.previewContainer.setVisibility(View.VISIBLE);

        switch (requestCode) {
            case 123: // Retorno do histórico
                if (resultCode == RESULT_OK) {
                    History selected = (History) data.getSerializableExtra("selectedHistory");
                    if (selected != null) {
                        applyHistory(selected);
                    }
                }
                break;

            case 456: // Retorno dos favoritos
                if (resultCode == RESULT_OK) {
                    Favorite selected = (Favorite) data.getSerializableExtra("selectedFavorite");
                    if (selected != null) {
                        applyFavorite(selected);
                    }
                }
                break;

            case 4: // Retorno do compartilhamento
                if (!ratingPrompt.isRated()) {
                    ratingPrompt.showPrompt();
                }
                break;

            case 2:
                showInterstitialAfterAction();
                break;

            default:
                break;
        }
    }

    /**
     * Snapshot of the current settings with a timestamp, passed to the favorites screen as
     * tmpFavorite. The blink flags are read from the check boxes.
     */
    private Favorite buildFavorite() {
        Favorite fav = new Favorite();
        fav.setColor(textColor);
        fav.setColor2(backgroundColor);
        fav.setColor3(alternateTextColor);
        fav.setColor4(alternateBackgroundColor);
        fav.setText(text);
        fav.setSpeed(speed);
        fav.setSize(size);
        fav.setDirection(direction);
        fav.setBlinkSpeed(blinkSpeed);
        fav.setBlinkText(binding.blinkTextCheck.isChecked());
        fav.setBlinkBackground(binding.blinkBackgroundCheck.isChecked());
        fav.setTimestamp(System.currentTimeMillis());
        return fav;
    }

    /**
     * Order matters here. The binding and content view come first because every setup method uses
     * binding. SugarContext.init comes before migrateSavedTexts, which writes History records.
     * consentInfo is set before any ad load reads it. Settings are loaded later, on the first
     * global layout, once the preview has a size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAdsInitializer.start(new AdInitCallback(this));
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        SugarContext.init(this);

        store = new AppStore(this);
        int sessions = store.getInt("sessions") + 1;
        store.putInt("sessions", sessions);
        migrateSavedTexts();

        ratingPrompt = new RatingPrompt(this);

        adView = findViewById(R.id.adView);

        // Gerenciar consentimento GDPR
        consentInfo = UserMessagingPlatform.getConsentInformation(this);

        // Só carregar anúncios se tiver consentimento
        if (consentInfo.canRequestAds()) {
            AdRequest adRequest = buildAdRequest();
            adView.loadAd(adRequest);
        } else {
            android.util.Log.d("MainActivity", "Cannot load banner ad - no consent");
        }

        // Carregar anúncio intersticial
        loadInterstitialAd();

        drawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerOpened(View drawerView) {
                clearFocusToRoot();
            }
            @Override public void onDrawerClosed(View drawerView) {
                clearFocusToRoot();
            }
        };
        binding.drawerLayout.addDrawerListener(drawerListener);

        // Abrir o menu lateral
        binding.menuButton.setOnClickListener(v -> binding.drawerLayout.openDrawer(GravityCompat.START));

        // Configurar NavigationView para fechar com funcionamento nos itens
        binding.navigationView.setNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.menu_rate_app) {
                ratingPrompt.showPrompt();
                binding.drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            } else if (item.getItemId() == R.id.menu_more_apps) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
                startActivity(intent);
                binding.drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.bralaria.painelled");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.title_share_app)));
                binding.drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            } else if (item.getItemId() == R.id.menu_privacy_policy) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps-privacy.example/privacy_led.html"));
                startActivity(browserIntent);
                binding.drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
            return false;
        });

        // Switching a layer's blinking off restores its normal color at once, because blinkTask
        // stops touching that layer and could have left the alternate color showing. The indicator
        // hides only when both layers have stopped blinking.
        binding.blinkTextCheck.setOnCheckedChangeListener((checkBox, isChecked) -> {
            if (isChecked) { //Verify when show pallet and indicator
                binding.color3Button.setVisibility(View.VISIBLE);
                binding.blinkIndicatorView.setVisibility(View.VISIBLE);
                blinkText = true;
            } else {
                binding.color3Button.setVisibility(View.INVISIBLE);
                binding.previewText.setTextColor(textColor);
                if (!blinkBackground) binding.blinkIndicatorView.setVisibility(View.GONE);
                blinkText = false;
            }
        });
        binding.blinkBackgroundCheck.setOnCheckedChangeListener((checkBox, isChecked) -> {
            if (isChecked) {
                binding.color4Button.setVisibility(View.VISIBLE);
                binding.blinkIndicatorView.setVisibility(View.VISIBLE);
                blinkBackground = true;
            } else {
                binding.color4Button.setVisibility(View.INVISIBLE);
                binding.previewText.setBackgroundColor(backgroundColor);
                if (!blinkText) binding.blinkIndicatorView.setVisibility(View.GONE);
                blinkBackground = false;
            }
            refreshPreview(false);
        });

        setupColor1Picker();
        setupColor2Picker();
        setupColor3Picker();
        setupColor4Picker();
        setupFullscreenButton();
        setupGifButton();
        setupSpeedSlider();
        setupSizeSlider();
        setupTextEditor();
        setupBlinkSpeedSlider();

        // Android 13 and later need a runtime permission for notifications. The result of this
        // request goes to onRequestPermissionsResult, so reusing 123 does not reach the history
        // branch of onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
            }
        }

        binding.favoritesButton.setOnClickListener(v -> {
            Favorite currentFavorite = buildFavorite();
            Intent intent = new Intent(this, FavoritesDialogActivity.class);
            intent.putExtra("tmpFavorite", currentFavorite);
            startActivityForResult(intent, 456);
        });
        binding.historyButton.setOnClickListener(v -> {
            Intent mIntent = new Intent(this, HistoryDialogActivity.class);
            startActivityForResult(mIntent, 123);
        });

        // Each direction button stores its value and refreshes fully, which restarts or pauses the
        // scroll and moves the highlight.
        binding.directionLeftButton.setOnClickListener(v -> { direction = -1 ; refreshPreview(true); });
        binding.directionCenterButton.setOnClickListener(v -> { direction = 0; refreshPreview(true); });
        binding.directionRightButton.setOnClickListener(v -> { direction = 1; refreshPreview(true); });

        // Created on the main thread, so it uses the main looper. It exists before onStart calls
        // startTextAnimation, which posts to it.
        handler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Runs once the container has a width and then removes itself. It sizes the preview to the
        // screen's shape and then loads the settings, so the first fitTextToHeight sees the final
        // height.
        binding.previewContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (binding.previewContainer.getWidth() <= 0) return;
                        binding.previewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        View root = findViewById(R.id.frameLayout_root);
                        if (root instanceof ViewGroup) {
                            View focused = getCurrentFocus();
                            if (focused != null) {
                                boolean inside = false;
                                ViewParent vp = focused.getParent();
                                while (vp instanceof View) {
                                    if (vp == root) { inside = true; break; }
                                    vp = ((View) vp).getParent();
                                }
                                if (!inside) {
                                    try {
                                        focused.clearFocus();
                                    } catch (Exception ignored) {}
                                    root.setFocusableInTouchMode(true);
                                    root.requestFocus();
                                }
                            }
                        }

                        Display display = getWindowManager().getDefaultDisplay();
                        Point realSize = new Point();
                        display.getRealSize(realSize);

                        final float screenWidth = realSize.x;
                        final float screenHeight = realSize.y;
                        float aspectRatio = screenHeight / screenWidth;

                        int containerWidth = binding.previewContainer.getWidth();
                        // Example: a 1080×2400 screen gives aspectRatio 2.222, so a 1000 px wide
                        // container gets a height of 450, the screen's landscape shape.
                        int newHeight = (int)(containerWidth / aspectRatio);

                        ViewGroup.LayoutParams params = binding.previewContainer.getLayoutParams();
                        if (params.height != newHeight) {
                            params.height = newHeight;
                            binding.previewContainer.setLayoutParams(params);
                        }

                        // Defaults first, then the newest History record overrides the fields that
                        // look set, as in applyHistory, except that the blink flags are copied
                        // here too.
                        resetToDefaults();
                        if (SugarRecord.count(History.class) > 0) {
                            History last = SugarRecord.last(History.class);
                            if (last.getColor() != 0) textColor = last.getColor();
                            if (last.getColor2() != 0) backgroundColor = last.getColor2();
                            if (last.getColor3() != 0) alternateTextColor = last.getColor3();
                            if (last.getColor4() != 0) alternateBackgroundColor = last.getColor4();
                            if (last.getText() != null && !last.getText().equals(""))
                                text = last.getText();
                            if (last.getSpeed() > 0) speed = last.getSpeed();
                            if (last.getSize() > 0) size = last.getSize();
                            if (last.getDirection() > -2) direction = last.getDirection();
                            if (last.getBlinkSpeed() > 0) blinkSpeed = last.getBlinkSpeed();
                            blinkText = last.isBlinkText();
                            blinkBackground = last.isBlinkBackground();
                        }

                        refreshPreview(true);
                    }
                }
        );
    }

    /**
     * Removes pending blink posts and quits any encoder thread, so neither keeps running after the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (drawerListener != null) {
            binding.drawerLayout.removeDrawerListener(drawerListener);
            drawerListener = null;
        }
        stopTextAnimation();
        if (adView != null) {
            adView.destroy();
        }
        if (encoderThread != null) {
            encoderThread.quitSafely();
            encoderThread = null;
            encoderHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Starts a new interstitial load only when consent allows and none is held, covering an
     * earlier failed load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Recarregar anúncio se necessário
        if (consentInfo != null && consentInfo.canRequestAds() && interstitialAd == null) {
            loadInterstitialAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTextAnimation();
    }

    /**
     * Saves before stopping, so leaving the screen records the current settings; saveToHistory
     * skips a copy of the last record.
     */
    @Override
    protected void onStop() {
        saveToHistory();
        stopTextAnimation();
        super.onStop();
    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it fall through to the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
