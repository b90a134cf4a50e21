/*
 * Shows the help screen with an ad banner. onCreate caps the ad content rating, starts the mobile
 * ads SDK, requests a banner, and then builds a Model with this activity as its watcher so that
 * loading preferences can report the saved no-adverts flag. Of all the watcher callbacks, only
 * noAdvertsPurchasedChanged does anything here: it hides or shows the banner. The help text comes
 * from an HTML string resource, and the version label is a fixed string.
 */
package me.dravino.hamfmradio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Implements ModelWatcher only to learn the no-adverts purchase state; every other change report
 * is ignored.
 */
public class HelpActivity extends AppCompatActivity implements ModelWatcher {
    private Model model;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The rating cap is applied to the global request configuration before the SDK is
        // initialized and before any ad is requested, so the first request already carries it.
        final RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration()
                .toBuilder()
                .setMaxAdContentRating("G")
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // adView must be assigned before model.load runs below, because load calls
        // noAdvertsPurchasedChanged, which dereferences adView.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This Model exists only to read the stored purchase flag; the activity never calls any
        // setter or save on it.
        model = new Model(this);
        model.load(prefs);

        TextView tv = findViewById(R.id.textView_help); 
        // The resource string holds HTML markup, and fromHtml turns its tags into styled text for
        // the TextView.
        tv.setText(Html.fromHtml(getString(R.string.help)));
        
        tv = findViewById(R.id.textView_version); 
        tv.setText("Version 1.15");
    }

    @Override
    public void frequencyRangeChanged(int minFrequency, int maxFrequency) {
    }

    @Override
    public void tunedFrequencyChanged(int frequency) {
    }

    @Override
    public void presetChanged(int index, int presetFrequency, String presetName) {
    }

    @Override
    public void selectedBandIndexChanged(int selectedBandIndex) {
    }

    @Override
    public void frequencyCorrectionChanged(int frequencyCorrection) {
    }

    @Override
    public void squelchPurchasedChanged(boolean squelchPurchased) {
    }

    @Override
    public void noAdvertsPurchasedChanged(boolean noAdvertsPurchased) {
        // GONE rather than INVISIBLE, so the banner also gives up its layout space when adverts
        // have been bought.
        adView.setVisibility(noAdvertsPurchased ? View.GONE : View.VISIBLE);
    }

    @Override
    public void tunerAGCEnabledChanged(boolean tunerAGCEnabled) {
    }

    @Override
    public void manualTunerGainChanged(float manualTunerGain) {
    }

    @Override
    public void deviationChanged(int deviation) {
    }

    @Override
    public void audioGainChanged(float audioGain) {
    }

    @Override
    public void squelchEnabledChanged(boolean squelchEnabled) {
    }

    @Override
    public void squelchLevelChanged(float squelchLevel) {
    }

    @Override
    public void squelchDelayChanged(int squelchDelay) {
    }

    @Override
    public void ipAddressChanged(String ipAddress) {
    }

    @Override
    public void portChanged(int port) {
    }
}
