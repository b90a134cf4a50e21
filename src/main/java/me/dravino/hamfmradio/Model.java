/*
 * Holds the radio settings and pushes every change to one ModelWatcher. There are four fixed
 * frequency bands, each with its own tuned frequency and 18 preset slots, plus tuner, squelch,
 * network and purchase settings. load reads everything from SharedPreferences, repairs
 * out-of-range band data and reports each value to the watcher. save writes the same keys back.
 * Setters notify the watcher only when a stored value actually changes, and all tuning and preset
 * operations act on the currently selected band.
 */
package me.dravino.hamfmradio;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Comparator;

public class Model {
    /**
     * A frequency of 0 marks an empty slot; an empty slot also has the name "".
     */
    private class Preset {
        public int frequency;
        public String name = "";
    }

    private class Band {
        public final int minFrequency;
        public final int maxFrequency;
        public int tunedFrequency;
        /**
         * All 18 slots are filled in the constructor, so preset loops never see a null entry.
         */
        public Preset[] presets = new Preset[18];

        public Band(int minFrequency, int maxFrequency) {
            this.minFrequency = minFrequency;
            this.maxFrequency = maxFrequency;
            for (int i = 0; i < presets.length; i++) {
                presets[i] = new Preset();
            }
        }
    }
    /**
     * Bounds are inclusive. Each band's position in this array becomes its preference key prefix
     * ("band0.", "band1." and so on), so reordering the array would attach saved tunings and
     * presets to a different band.
     */
    private Band[] bands = {
        new Band(144000000, 148000000),
        new Band(150000000, 174000000),
        new Band(420000000, 450000000),
        new Band(450000000, 470000000) };
    /**
     * Kept within 0..bands.length-1 by load and setSelectedBandIndex; every per-band accessor
     * indexes bands with it.
     */
    private int selectedBandIndex;

    private boolean squelchPurchased;
    /**
     * Holds System.currentTimeMillis() from the last call that set the flag true, or 0 after it is
     * set false; it is persisted but never compared here.
     */
    private long squelchPurchasedLastSetTime;
    private boolean noAdvertsPurchased;
    private long noAdvertsPurchasedLastSetTime;

    private int frequencyCorrection;
    private boolean tunerAGCEnabled;
    private float manualTunerGain;
    private int deviation;
    private float audioGain;
    private boolean squelchEnabled;
    private float squelchLevel;
    private int squelchDelay;

    private String ipAddress;
    private int port;

    /**
     * Tuned frequencies are snapped to multiples of this value, and tune() moves in steps of it.
     */
    private final static double CHANNEL_SPACING = 10.0;

    /**
     * Called synchronously from load and from every setter, on whatever thread invokes them.
     */
    private final ModelWatcher watcher;

    public Model(ModelWatcher watcher) {
        this.watcher = watcher;
    }

    /**
     * Must run before the other methods: until it does, the fields hold Java defaults and
     * ipAddress is null. Band data is loaded for all four bands, but change reports go out only
     * for the selected one.
     */
    public void load(SharedPreferences prefs) {
        squelchPurchased = prefs.getBoolean("squelchPurchased", false);
        squelchPurchasedLastSetTime = prefs.getLong("squelchPurchasedLastSetTime", 0);
        watcher.squelchPurchasedChanged(squelchPurchased);

        noAdvertsPurchased = prefs.getBoolean("noAdvertsPurchased", false);
        noAdvertsPurchasedLastSetTime = prefs.getLong("noAdvertsPurchasedLastSetTime", 0);
        watcher.noAdvertsPurchasedChanged(noAdvertsPurchased);

        ipAddress = prefs.getString("ipAddress", "127.0.0.1");
        watcher.ipAddressChanged(ipAddress);
        port = prefs.getInt("port", 1234);
        watcher.portChanged(port);

        for(int i = 0; i < bands.length; ++i) {
            final String prefix = "band" + i + ".";
            final Band band = bands[i];

            // tunedFrequency
            int tunedFrequency = prefs.getInt(prefix + "tunedFrequency", 0);
            if (tunedFrequency < band.minFrequency || tunedFrequency > band.maxFrequency) {
               // A missing key yields 0, which is out of range, so the band falls back to its
               // midpoint; for band 0 that is 144000000 + 4000000 / 2 = 146000000. A loaded
               // in-range value is kept as is and is not snapped to the channel spacing.
               tunedFrequency = band.minFrequency + (band.maxFrequency - band.minFrequency) / 2;
            }
            band.tunedFrequency = tunedFrequency;

            // Presets
            for (int j = 0; j < band.presets.length; j++) {
                final Preset preset = band.presets[j];
                int presetFrequency = prefs.getInt(prefix + "presetFrequency" + j, 0);
                // A missing or out-of-band preset frequency clears the slot, and its stored name
                // is then ignored.
                if (presetFrequency >= band.minFrequency && presetFrequency <= band.maxFrequency) {
                    String presetName = prefs.getString(prefix + "presetName" + j, "");
                    preset.frequency = presetFrequency;
                    preset.name = presetName;
                } else {
                    preset.frequency = 0;
                    preset.name = "";
                }
            }
        }

        int selectedBandIndex = prefs.getInt("selectedBandIndex", 0);
        // A stored index outside the array is clamped; for example, 7 becomes 3.
        if (selectedBandIndex < 0) {
            selectedBandIndex = 0;
        } else if (selectedBandIndex >= bands.length) {
            selectedBandIndex = bands.length - 1;
        }
        this.selectedBandIndex = selectedBandIndex;
        watcher.selectedBandIndexChanged(selectedBandIndex);
        {
            // Sends the same sequence as setSelectedBandIndex: band range, then tuned frequency,
            // then all 18 preset slots.
            final Band band = bands[selectedBandIndex]; 
            watcher.frequencyRangeChanged(band.minFrequency, band.maxFrequency);
            watcher.tunedFrequencyChanged(band.tunedFrequency);
            for (int j = 0; j < band.presets.length; j++) {
                final Preset preset = band.presets[j];
                watcher.presetChanged(j, preset.frequency, preset.name);
            }
        }

        frequencyCorrection = prefs.getInt("frequencyCorrection", 0);
        watcher.frequencyCorrectionChanged(frequencyCorrection);

        tunerAGCEnabled = prefs.getBoolean("tunerAGCEnabled", true);
        watcher.tunerAGCEnabledChanged(tunerAGCEnabled);
        manualTunerGain = prefs.getFloat("manualTunerGain", 1.0f);
        watcher.manualTunerGainChanged(manualTunerGain);
        deviation = prefs.getInt("deviation", 5000);
        watcher.deviationChanged(deviation);
        audioGain = prefs.getFloat("audioGain", 1.0f);
        watcher.audioGainChanged(audioGain);

        squelchEnabled = prefs.getBoolean("squelchEnabled", false);
        watcher.squelchEnabledChanged(squelchEnabled);
        squelchLevel = prefs.getFloat("squelchLevel", 0.0f);
        watcher.squelchLevelChanged(squelchLevel);
        squelchDelay = prefs.getInt("squelchDelay", 3);
        watcher.squelchDelayChanged(squelchDelay);
    }

    public void save(SharedPreferences prefs) {
        // Writes every key that load reads, using identical names, so the two methods must be
        // changed together.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("squelchPurchased", squelchPurchased);
        editor.putLong("squelchPurchasedLastSetTime", squelchPurchasedLastSetTime);
        editor.putBoolean("noAdvertsPurchased", noAdvertsPurchased);
        editor.putLong("noAdvertsPurchasedLastSetTime", noAdvertsPurchasedLastSetTime);
 
        editor.putString("ipAddress", ipAddress);
        editor.putInt("port", port);

        for(int i = 0; i < bands.length; ++i) {
            final String prefix = "band" + i + ".";
            final Band band = bands[i];

            // tunedFrequency
            editor.putInt(prefix + "tunedFrequency", band.tunedFrequency);

            // Presets
            for (int j = 0; j < band.presets.length; j++) {
                final Preset preset = band.presets[j];
                editor.putInt(prefix + "presetFrequency" + j, preset.frequency);
                editor.putString(prefix + "presetName" + j, preset.name);
            }
        }
        editor.putInt("selectedBandIndex", selectedBandIndex);

        editor.putInt("frequencyCorrection", frequencyCorrection); 

        editor.putBoolean("tunerAGCEnabled", tunerAGCEnabled);
        editor.putFloat("manualTunerGain", manualTunerGain);
        editor.putInt("deviation", deviation);
        editor.putFloat("audioGain", audioGain);

        editor.putBoolean("squelchEnabled", squelchEnabled);
        editor.putFloat("squelchLevel", squelchLevel);
        editor.putInt("squelchDelay", squelchDelay);

        // commit() writes synchronously and blocks until the preferences are stored.
        editor.commit();
    }

    public void setSquelchPurchased(boolean squelchPurchased) {
        // The timestamp is refreshed on every call, even when the flag does not change, so setting
        // true twice updates the time but notifies the watcher only once.
        squelchPurchasedLastSetTime = squelchPurchased ? System.currentTimeMillis() : 0;
        if (this.squelchPurchased != squelchPurchased) {
            this.squelchPurchased = squelchPurchased;
            watcher.squelchPurchasedChanged(squelchPurchased);
        }
    }

    public boolean getSquelchPurchased() {
        return squelchPurchased;
    }

    public long getSquelchPurchasedLastSetTime() {
        return squelchPurchasedLastSetTime;
    }

    public void setNoAdvertsPurchased(boolean noAdvertsPurchased) {
        noAdvertsPurchasedLastSetTime = noAdvertsPurchased ? System.currentTimeMillis() : 0;
        if (this.noAdvertsPurchased != noAdvertsPurchased) {
            this.noAdvertsPurchased = noAdvertsPurchased;
            watcher.noAdvertsPurchasedChanged(noAdvertsPurchased);
        }
    }

    public boolean getNoAdvertsPurchased() {
        return noAdvertsPurchased;
    }

    public long getNoAdvertsPurchasedLastSetTime() {
        return noAdvertsPurchasedLastSetTime;
    }

    public void setIPAddress(String ipAddress) {
        // Relies on load having set ipAddress to a non-null value.
        if (!this.ipAddress.equals(ipAddress)) {
            this.ipAddress = ipAddress;
            watcher.ipAddressChanged(ipAddress);
        }
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setPort(int port) {
        // Out-of-range ports are clamped instead of rejected; for example, 70000 becomes 65535 and
        // -5 becomes 0.
        if (port < 0) {
            port = 0;
        } else if (port > 65535) {
            port = 65535;
        }
        if (this.port != port) {
            this.port = port;
            watcher.portChanged(port);
        }
    }

    public int getPort() {
        return port;
    }

    public void setSelectedBandIndex(int index) {
        // An invalid index, or the index already selected, is ignored without any notification.
        if ((index >= 0 && index < bands.length) && selectedBandIndex != index) {
            selectedBandIndex = index;
            watcher.selectedBandIndexChanged(selectedBandIndex);
            final Band band = bands[selectedBandIndex]; 
            watcher.frequencyRangeChanged(band.minFrequency, band.maxFrequency);
            watcher.tunedFrequencyChanged(band.tunedFrequency);
            for (int j = 0; j < band.presets.length; j++) {
                final Preset preset = band.presets[j];
                watcher.presetChanged(j, preset.frequency, preset.name);
            }
        }
    }

    public int getSelectedBandIndex() {
        return selectedBandIndex;
    }

    public int getMinFrequency() {
        return bands[selectedBandIndex].minFrequency;
    }

    public int getMaxFrequency() {
        return bands[selectedBandIndex].maxFrequency;
    }

    public void setTunedFrequency(int frequency) {
        final Band band = bands[selectedBandIndex];
        // Clamps first and then rounds to the nearest multiple of 10. Every band bound is itself a
        // multiple of 10, so the rounded value stays inside the band. For example, 146000004
        // becomes 146000000, while 146000005 gives 14600000.5, which Math.round rounds up to
        // 146000010.
        if (frequency < band.minFrequency) {
            frequency = band.minFrequency;
        } else if (frequency > band.maxFrequency) {
            frequency = band.maxFrequency;
        }
        int newFrequency = (int)Math.round(CHANNEL_SPACING * Math.round(frequency / CHANNEL_SPACING));
        if (band.tunedFrequency != newFrequency) {
            band.tunedFrequency = newFrequency;
            watcher.tunedFrequencyChanged(band.tunedFrequency);
        }
    }

    public int getTunedFrequency() {
        return bands[selectedBandIndex].tunedFrequency;
    }

    public void tune(int numSteps) {
        final Band band = bands[selectedBandIndex];
        // Each step is 10. For example, from 146000000 a call with -3 asks for 145999970, and
        // setTunedFrequency clamps at the band edges.
        setTunedFrequency((int)Math.round(band.tunedFrequency + CHANNEL_SPACING * numSteps));
    }

    public void setPresetFrequency(int preset, int frequency) {
        final Band band = bands[selectedBandIndex];
        // A bad slot index or a frequency outside the selected band is ignored. The frequency is
        // not snapped to the channel spacing.
        if (preset >= 0 && preset < band.presets.length && frequency >= band.minFrequency && frequency <= band.maxFrequency) {
            for (int i = 0; i < band.presets.length; i++) {
                // Refuses to store a frequency that some slot already holds, so setPresetFrequency
                // never creates duplicates within a band.
                if (band.presets[i].frequency == frequency) {
                    return;
                }
            }
            final Preset p = band.presets[preset];
            // The slot keeps its existing name; only the frequency is replaced.
            p.frequency = frequency;
            watcher.presetChanged(preset, p.frequency, p.name);
        }
    }

    public int getPresetFrequency(int preset) {
        final Band band = bands[selectedBandIndex];
        if (preset >= 0 && preset < band.presets.length) {
            return band.presets[preset].frequency;
        }
        // An invalid index returns 0, the same value as an empty slot.
        return 0;
    }

    public boolean canSetPresetName() {
        final Band band = bands[selectedBandIndex];
        for (int i = 0; i < band.presets.length; i++) {
            // After load, the tuned frequency always lies inside the band and is never 0, so empty
            // slots never match here. The same first-match rule is used by setPresetName,
            // getPresetName and deletePreset.
            if (band.presets[i].frequency == band.tunedFrequency) {
                return true;
            }
        }
        return false;
    }

    public void setPresetName(String name) {
        final Band band = bands[selectedBandIndex];
        for (int i = 0; i < band.presets.length; i++) {
            final Preset p = band.presets[i];
            // Only the first slot whose frequency equals the tuned one is renamed; if no slot
            // matches, the call does nothing.
            if (p.frequency == band.tunedFrequency) {
                if (!p.name.equals(name)) {
                    p.name = name;
                    watcher.presetChanged(i, p.frequency, p.name);
                }
                break;
            }
        }
    }

    public String getPresetName() {
        final Band band = bands[selectedBandIndex];
        for (int i = 0; i < band.presets.length; i++) {
            final Preset p = band.presets[i];
            if (p.frequency == band.tunedFrequency) {
                return p.name;
            }
        }
        // Also returns "" when no preset sits on the tuned frequency, the same result as an
        // unnamed preset.
        return "";
    }

    public boolean canSortPresets() {
        final Band band = bands[selectedBandIndex];
        for (int i = 0; i < band.presets.length; i++) {
            if (band.presets[i].frequency != 0) {
                return true;
            }
        }
        return false;
    }    

    public void sortPresets() {
        final Band band = bands[selectedBandIndex];
        // Empty presets (frequency 0) sort to the end
        Arrays.sort(band.presets, new Comparator<Preset>() {
            public int compare(Preset p1, Preset p2) {
                int f1 = p1.frequency != 0 ? p1.frequency : Integer.MAX_VALUE;
                int f2 = p2.frequency != 0 ? p2.frequency : Integer.MAX_VALUE;
                return Integer.compare(f1, f2);
            }
        });
        // Slots have moved, so the watcher is told about every index, not just the ones that
        // changed.
        for (int i = 0; i < band.presets.length; i++) {
            final Preset p = band.presets[i];
            watcher.presetChanged(i, p.frequency, p.name);
        }
    }

    public boolean canDeletePreset() {
        final Band band = bands[selectedBandIndex];
        for (int i = 0; i < band.presets.length; i++) {
            if (band.presets[i].frequency == band.tunedFrequency) {
                return true;
            }
        }
        return false;
    }

    public void deletePreset() {
        final Band band = bands[selectedBandIndex];
        for (int i = 0; i < band.presets.length; i++) {
            final Preset p = band.presets[i];
            if (p.frequency == band.tunedFrequency) {
                // Clears the first slot on the tuned frequency, making it free for
                // setPresetFrequency again.
                p.frequency = 0;
                p.name = "";
                watcher.presetChanged(i, p.frequency, p.name);
                break;
            }
        }
    }

    public void setFrequencyCorrection(int frequencyCorrection) {
        if (this.frequencyCorrection != frequencyCorrection) {
            this.frequencyCorrection = frequencyCorrection;
            watcher.frequencyCorrectionChanged(frequencyCorrection);
        }
    }

    public int getFrequencyCorrection() {
        return frequencyCorrection;
    }

    public void setTunerAGCEnabled(boolean tunerAGCEnabled) {
        if (this.tunerAGCEnabled != tunerAGCEnabled) {
            this.tunerAGCEnabled = tunerAGCEnabled;
            watcher.tunerAGCEnabledChanged(tunerAGCEnabled);
        }
    }

    public boolean getTunerAGCEnabled() {
        return tunerAGCEnabled;
    }

    public void setManualTunerGain(float manualTunerGain) {
        // Floats are compared exactly, so any tiny difference notifies; a NaN argument never
        // equals the stored value and therefore notifies on every call.
        if (this.manualTunerGain != manualTunerGain) {
            this.manualTunerGain = manualTunerGain;
            watcher.manualTunerGainChanged(manualTunerGain);
        }
    }

    public float getManualTunerGain() {
        return manualTunerGain;
    }

    /**
     * Like the other setters below, this one stores any value without range checks; only setPort
     * and setTunedFrequency clamp.
     */
    public void setDeviation(int deviation) {
        if (this.deviation != deviation) {
            this.deviation = deviation;
            watcher.deviationChanged(deviation);
        }
    }

    public int getDeviation() {
        return deviation;
    }

    public void setAudioGain(float audioGain) {
        if (this.audioGain != audioGain) {
            this.audioGain = audioGain;
            watcher.audioGainChanged(audioGain);
        }
    }

    public float getAudioGain() {
        return audioGain;
    }

    public void setSquelchEnabled(boolean squelchEnabled) {
        if (this.squelchEnabled != squelchEnabled) {
            this.squelchEnabled = squelchEnabled;
            watcher.squelchEnabledChanged(squelchEnabled);
        }
    }

    public boolean getSquelchEnabled() {
        return squelchEnabled;
    }

    public void setSquelchLevel(float squelchLevel) {
        if (this.squelchLevel != squelchLevel) {
            this.squelchLevel = squelchLevel;
            watcher.squelchLevelChanged(squelchLevel);
        }
    }

    public float getSquelchLevel() {
        return squelchLevel;
    }

    public void setSquelchDelay(int squelchDelay) {
        if (this.squelchDelay != squelchDelay) {
            this.squelchDelay = squelchDelay;
            watcher.squelchDelayChanged(squelchDelay);
        }
    }

    public int getSquelchDelay() {
        return squelchDelay;
    }
}
