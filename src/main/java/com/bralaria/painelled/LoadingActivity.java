/*
 * Splash screen that decides where the app goes next. With no Wi-Fi or cellular network it opens
 * MainActivity at once; otherwise SiteDownloader reports a URL. An http URL opens NewAppActivity,
 * and anything else starts the consent flow. When ads are allowed, it subscribes to a country
 * topic, arms a 10-second timeout and loads one interstitial, retrying once. MainActivity opens
 * when the ad is dismissed, fails again, or the timeout fires. Every exit goes through
 * navigateOnce, so only the first of these competing paths starts an activity.
 */
package com.bralaria.painelled;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.MissingResourceException;

import app.panel.SiteCallback;
import app.panel.SiteDownloader;

public class LoadingActivity extends AppCompatActivity implements SiteCallback {
    /**
     * True between onStart and onStop; an ad that loads while stopped is not shown and is left for
     * onStart.
     */
    private boolean isRunning = true;
    /**
     * Holds a loaded ad until it shows, is dismissed or fails to show; while set,
     * loadInterstitialAd refuses to start another load.
     */
    private InterstitialAd interstitialAd;
    private ConsentInformation consentInformation;
    /**
     * Created lazily by scheduleTimeout and nulled in onDestroy together with timeoutRunnable, so
     * every use checks both for null.
     */
    private Handler handler;
    private Runnable timeoutRunnable;
    /**
     * Shared by load and show failures: the first failure triggers one reload, the second opens
     * MainActivity.
     */
    private int retryCount = 0;
    /**
     * Set once by navigateOnce; afterwards timeouts are not scheduled and further navigation
     * requests do nothing.
     */
    private boolean hasNavigated = false;
    /**
     * Keeps onStart and onAdLoaded from both calling show on the same ad.
     */
    private boolean isShowingAd = false;
    /**
     * True while the consent form is being loaded or shown, so the timeout is neither scheduled
     * nor left pending during it.
     */
    private boolean consentInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Verifica conectividade antes de iniciar
        if (!isNetworkAvailable()) {
            openApp();
            return;
        }

        // Tenta obter URL remota
        new SiteDownloader(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;

        // Reinicia timeout se ainda não navegou
        if (!hasNavigated && !consentInProgress) {
            // On the first start this also arms the timeout that bounds the URL download, since
            // onCreate schedules none.
            scheduleTimeout();
        }

        // Se o anúncio já existe e não está sendo exibido, tenta exibir
        if (interstitialAd != null && !hasNavigated && !isShowingAd && !isFinishing() && !isDestroyed()) {
            // Reached when an ad finished loading while the activity was stopped; showing it here
            // resumes the flow, and the ad callbacks later open MainActivity.
            interstitialAd.setImmersiveMode(true);
            isShowingAd = true;

            // Cancela timeout ao exibir
            if (handler != null && timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
            }

            interstitialAd.show(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;

        // Cancela timeout quando app vai para background
        if (handler != null && timeoutRunnable != null) {
            // onStart re-arms a fresh 10 seconds, so the timeout never navigates while the
            // activity is in the background.
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;

        // Limpa todos os handlers para evitar vazamentos
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // Nulled so that consent or ad callbacks arriving after destruction skip their timeout
        // cancellation.
        handler = null;
        timeoutRunnable = null;
    }

    @Override
    public void onSiteDownloaded(String url) {
        Log.d("LoadingActivity", "DownloadSiteCompleted");

        // Only a value starting with "http" counts as a remote address; null or any other string
        // goes to consent, and a pending navigation from the timeout takes precedence through
        // navigateOnce.
        if (url != null && url.startsWith("http")) {
            // URL válida remota → abrir WebView
            navigateOnce(() -> {
                Intent intent = new Intent(LoadingActivity.this, NewAppActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                finish();
            });
        } else {
            // Sem URL remota → solicitar consentimento
            requestConsent();
        }
    }

    /**
     * Refreshes consent through the User Messaging Platform and shows the form only if required.
     * In every callback, canRequestAds then decides between loading the ad and opening
     * MainActivity directly.
     */
    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(this, params,
                () -> {
                    // Set only after the info update succeeds, so the timeout from onStart keeps
                    // running during the update itself and is stopped only for the form.
                    consentInProgress = true;

                    // Cancela o timeout enquanto o formulário está sendo carregado
                    if (handler != null && timeoutRunnable != null) {
                        handler.removeCallbacks(timeoutRunnable);
                    }

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                        // Must be cleared before iniciarCarregamento, whose scheduleTimeout call
                        // returns early while it is true.
                        consentInProgress = false;

                        if (formError != null) {
                            Log.w("GDPR", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                        }

                        // Carrega o anúncio se o consentimento permitir
                        if (consentInformation != null && consentInformation.canRequestAds()) {
                            iniciarCarregamento();
                        } else {
                            openApp();
                        }
                    });
                },
                requestConsentError -> {
                    // The error path still allows ads when earlier stored consent permits them;
                    // otherwise MainActivity opens.
                    consentInProgress = false;

                    // Mesmo com erro, tenta carregar o anúncio se permitido
                    if (consentInformation != null && consentInformation.canRequestAds()) {
                        iniciarCarregamento();
                    } else {
                        openApp();
                    }

                    Log.w("GDPR", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });
    }

    /**
     * Initialises Mobile Ads and compares the running package name with a Base64-encoded constant.
     * Only on a match does it subscribe to the topic, arm the timeout and load the interstitial,
     * in that order.
     */
    private void iniciarCarregamento() {
        MobileAds.initialize(this);
        Log.d("LoadingActivity", "iniciarCarregamento");

        // Verifica o nome do pacote
        String targetBase64 = "Y29tLm1heGltby5wYWluZWxsZWQ=";
        byte[] decodedBytes = Base64.decode(targetBase64, Base64.DEFAULT);
        String decodedText = new String(decodedBytes, StandardCharsets.UTF_8);
        String packageName = getPackageName();

        if (!packageName.equals(decodedText)) {
            // This exit bypasses navigateOnce, so no next screen is started from here.
            finish();
            return;
        }

        inscreverTopico();
        // Restarts the countdown at a full 10 seconds from this point, replacing the timeout armed
        // in onStart.
        scheduleTimeout();
        loadInterstitialAd();
    }

    /**
     * Subscribes to a Firebase Cloud Messaging topic made of the default locale's three-letter
     * country code plus "-led", e.g. BRA-led for a Brazilian locale. If getISO3Country throws
     * MissingResourceException, no subscription is made.
     */
    private void inscreverTopico() {
        Log.d("LoadingActivity", "inscreverTopico");
        String countryISO;
        try {
            countryISO = Locale.getDefault().getISO3Country();
            FirebaseMessaging.getInstance().subscribeToTopic(countryISO + "-led");
        } catch (MissingResourceException e) {
            Log.w("LoadingActivity", "missing resource", e);
        }
    }

    /**
     * Reads the IAB TCF purpose-consent string from default shared preferences. A character other
     * than '1' at index 3 (the fourth purpose) means non-personalised ads. For example, "1110"
     * gives true and "1111" gives false; a missing key, a string shorter than four characters or
     * any exception gives false.
     */
    private boolean needsNonPersonalizedAds() {
        try {
            String consentStr = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("IABTCF_PurposeConsents", "");
            return (consentStr != null && consentStr.length() >= 4 && consentStr.charAt(3) != '1');
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the AdMob network extra "npa" = "1", which requests non-personalised ads, only when
     * needsNonPersonalizedAds returns true.
     */
    private AdRequest buildAdRequest() {
        if (needsNonPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            return new AdRequest.Builder().build();
        }
    }

    /**
     * Loads one interstitial and wires its full-screen callbacks. Each outcome either shows the
     * ad, retries once through retryCount, or opens MainActivity.
     */
    private void loadInterstitialAd() {
        // Evita carregar múltiplos anúncios
        if (interstitialAd != null) {
            Log.w("LoadingActivity", "Interstitial ad already exists, skipping creation");
            return;
        }

        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        InterstitialAd.load(this, adUnitId, buildAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        Log.d("LoadingActivity", "onAdLoaded");
                        ad.setImmersiveMode(true);
                        // Stored before any show attempt, so onStart can still show it if the
                        // activity is not running right now.
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("LoadingActivity", "Ad dismissed");
                                interstitialAd = null;
                                isShowingAd = false;

                                // Garante que isRunning está true antes de navegar
                                isRunning = true;
                                openApp();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.w("LoadingActivity", "Ad failed to show: " + adError.getMessage());
                                interstitialAd = null;
                                isShowingAd = false;
                                // Shares retryCount with load failures, e.g. a failed first load
                                // (1) followed by a failed show (2) opens MainActivity instead of
                                // retrying.
                                retryCount++;

                                // Tenta recarregar uma vez
                                if (retryCount <= 1) {
                                    Log.d("LoadingActivity", "Retrying ad load");
                                    loadInterstitialAd();
                                } else {
                                    openApp();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("LoadingActivity", "Ad showed");
                                // Cleared as soon as the ad is on screen so a later onStart does
                                // not show it again; isShowingAd stays true until dismissal.
                                interstitialAd = null;
                            }
                        });

                        // Tenta exibir o anúncio
                        if (isRunning && !hasNavigated && !isShowingAd && !isFinishing() && !isDestroyed()) {
                            // Skipped while the activity is stopped; the ad then waits in
                            // interstitialAd for onStart.
                            Log.d("LoadingActivity", "Showing ad");
                            isShowingAd = true;

                            // Cancela timeout ao exibir
                            if (handler != null && timeoutRunnable != null) {
                                handler.removeCallbacks(timeoutRunnable);
                            }

                            ad.show(LoadingActivity.this);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.w("LoadingActivity", "Ad failed to load: " + loadAdError.getMessage());
                        interstitialAd = null;
                        // E.g. the first failure makes retryCount 1 and reloads; a second makes it
                        // 2 and opens MainActivity, unless the timeout already navigated.
                        retryCount++;

                        // Tenta recarregar se não excedeu as tentativas
                        if (retryCount <= 1) {
                            Log.d("LoadingActivity", "Retrying ad load");
                            loadInterstitialAd();
                        } else {
                            openApp();
                        }
                    }
                });
    }

    /**
     * Arms a single 10_000 ms fallback on the main looper that opens MainActivity. Any pending
     * timeout is removed first, so repeated calls restart the countdown rather than stacking.
     */
    private void scheduleTimeout() {
        // Já navegou ou está no formulário de consentimento? Não agenda.
        if (hasNavigated || consentInProgress) {
            return;
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Remove timeout anterior se existir
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // Cria novo timeout
        timeoutRunnable = () -> {
            openApp();
        };

        handler.postDelayed(timeoutRunnable, 10_000);
    }

    /**
     * The first caller sets hasNavigated, cancels the timeout and runs its task; every later
     * caller gets false and its task never runs.
     */
    private boolean navigateOnce(Runnable navigationTask) {
        if (hasNavigated) {
            return false;
        }

        hasNavigated = true;

        // Cancela timeout se existir
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        navigationTask.run();
        return true;
    }

    /**
     * Destination for the offline check, refused consent, ad dismissal, a second ad failure and
     * the timeout.
     */
    private void openApp() {
        Log.d("LoadingActivity", "abrirApp - hasNavigated: " + hasNavigated + ", isRunning: " + isRunning);
        navigateOnce(() -> {
            Log.d("LoadingActivity", "app abriu");
            startActivity(new Intent(LoadingActivity.this, MainActivity.class));
            finish();
        });
    }

    /**
     * Returns true when the active network, or failing that any listed network, has a Wi-Fi or
     * cellular transport; Ethernet alone counts as offline, and a null ConnectivityManager gives
     * false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                return true;
            }
        }

        // Covers the cases where there is no active network or its capabilities lack both
        // transports.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                return true;
            }
        }

        return false;
    }
}
