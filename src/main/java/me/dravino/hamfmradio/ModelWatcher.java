/*
 * Receives change reports from Model. Model calls these methods synchronously whenever a stored
 * value changes, and once for each value during load. Implementers that do not care about a value
 * leave its method empty.
 */
package me.dravino.hamfmradio;

public interface ModelWatcher {
    public void frequencyRangeChanged(int minFrequency, int maxFrequency);
    public void tunedFrequencyChanged(int frequency);
    /**
     * index runs from 0 to 17 within the selected band; a frequency of 0 with the name "" reports
     * an empty slot.
     */
    public void presetChanged(int index, int presetFrequency, String presetName);
    public void selectedBandIndexChanged(int selectedBandIndex);
    public void frequencyCorrectionChanged(int frequencyCorrection);
    public void noAdvertsPurchasedChanged(boolean noAdvertsPurchased);
    public void tunerAGCEnabledChanged(boolean automatic);
    public void squelchPurchasedChanged(boolean squelchPurchased);
    public void manualTunerGainChanged(float manualTunerGain);
    public void deviationChanged(int deviation);
    public void audioGainChanged(float audioGain);
    public void squelchEnabledChanged(boolean squelchEnabled);
    public void squelchLevelChanged(float squelchLevel);
    public void squelchDelayChanged(int squelchDelay);
    public void ipAddressChanged(String ipAddress);
    public void portChanged(int port);
}
