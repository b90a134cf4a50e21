/*
 * Robolectric tests of Model, the radio's settings and per-band state, driven through its setters
 * and through load and save against a private SharedPreferences file. A dynamic proxy implements
 * ModelWatcher and records each callback as a string, so tests can assert which changes were
 * reported, in what order and how often. Each test begins with a Model loaded from an empty
 * preferences file, so it starts at defaults, and most tests clear calls to drop the load's
 * callbacks before watching a step.
 */
package me.dravino.hamfmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /** Each watcher callback, as its name followed by its arguments. */
    private final List<String> calls = new ArrayList<>();
    private SharedPreferences prefs;
    private Model model;

    private Model newModel() {
        // Proxy.newProxyInstance routes every ModelWatcher method to the one handler, so new
        // callbacks are recorded without changing this test.
        ModelWatcher watcher = (ModelWatcher) Proxy.newProxyInstance(
                ModelWatcher.class.getClassLoader(), new Class<?>[] {ModelWatcher.class},
                (proxy, method, args) -> {
                    // Arrays.toString gives forms such as tunedFrequencyChanged[146000000]; a
                    // callback with no arguments would get null args and be recorded as its name
                    // followed by null.
                    calls.add(method.getName() + Arrays.toString(args));
                    // Returning null fits void callbacks; a callback with a primitive return type
                    // would make the proxy throw.
                    return null;
                });
        return new Model(watcher);
    }

    private long count(String callback) {
        // Matching on the name plus [ counts exactly one callback, so a longer name that shares
        // the prefix is not counted too.
        return calls.stream().filter(c -> c.startsWith(callback + "[")).count();
    }

    @Before
    public void loadEmpty() {
        // Robolectric gives each test a new application, so this file starts empty and load yields
        // defaults.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
        model = newModel();
        model.load(prefs);
    }

    @Test
    public void loadGivesDefaultsAndFiresEveryCallbackOnce() {
        for (String callback : Arrays.asList("frequencyRangeChanged", "tunedFrequencyChanged",
                "selectedBandIndexChanged", "frequencyCorrectionChanged", "noAdvertsPurchasedChanged",
                "tunerAGCEnabledChanged", "squelchPurchasedChanged", "manualTunerGainChanged",
                "deviationChanged", "audioGainChanged", "squelchEnabledChanged",
                "squelchLevelChanged", "squelchDelayChanged", "ipAddressChanged", "portChanged")) {
            // load reports each listed setting exactly once, although none changed from an earlier
            // value.
            assertEquals(callback, 1, count(callback));
        }
        // One presetChanged per preset slot, indexes 0 to 17 of band 0.
        assertEquals(18, count("presetChanged"));
        // Band 0 defaults to 144000000 to 148000000 Hz, reported as low then high, and is tuned to
        // 146000000 Hz.
        assertTrue(calls.contains("tunedFrequencyChanged[146000000]"));
        assertTrue(calls.contains("frequencyRangeChanged[144000000, 148000000]"));
        assertEquals(0, model.getSelectedBandIndex());
        assertEquals("127.0.0.1", model.getIPAddress());
        assertEquals(1234, model.getPort());
        assertEquals(5000, model.getDeviation());
        assertTrue(model.getTunerAGCEnabled());
        assertEquals(3, model.getSquelchDelay());
        assertEquals(0, model.getPresetFrequency(0));
    }

    @Test
    public void loadRepairsOutOfRangeValues() {
        // Keys prefixed band1. hold band index 1's state; the asserts below show 149000000 and
        // 175000000 Hz lie outside band 1 while 160000000 Hz lies inside.
        prefs.edit().putInt("band1.tunedFrequency", 149000000)
                .putInt("band1.presetFrequency4", 175000000).putString("band1.presetName4", "Old")
                .putInt("band1.presetFrequency5", 160000000).putString("band1.presetName5", "Kept")
                .putInt("selectedBandIndex", -1).commit();
        model.load(prefs);
        // A stored index of -1 becomes 0, and the next load turns 7 into 3, so stored indexes are
        // clamped to bands 0 to 3.
        assertEquals(0, model.getSelectedBandIndex());

        prefs.edit().putInt("selectedBandIndex", 7).commit();
        model.load(prefs);
        assertEquals(3, model.getSelectedBandIndex());

        model.setSelectedBandIndex(1);
        // The out-of-range tuned frequency gives way to band 1's default 162000000 Hz, the
        // rejected preset 4 is cleared to 0 and the in-range preset 5 survives.
        assertEquals(162000000, model.getTunedFrequency());
        assertEquals(0, model.getPresetFrequency(4));
        assertEquals(160000000, model.getPresetFrequency(5));
        model.setTunedFrequency(175000000);
        model.setPresetFrequency(4, 174000000);
        // An empty name is expected here, so Old, stored beside the rejected preset 4, is not
        // expected to return with that slot.
        assertEquals("", model.getPresetName());
    }

    @Test
    public void saveThenLoadGivesEverythingBack() {
        model.setTunedFrequency(145500000);
        model.setPresetFrequency(2, 145500000);
        model.setPresetName("Repeater");
        // Preset 2 and its name are set on band 0 before the switch, so the reload checks that
        // band 0's state is saved apart from band 2's.
        model.setSelectedBandIndex(2);
        model.setTunedFrequency(430000000);
        model.setPresetFrequency(17, 440000000);
        model.setFrequencyCorrection(-12);
        model.setTunerAGCEnabled(false);
        model.setManualTunerGain(2.5f);
        model.setDeviation(2500);
        model.setAudioGain(0.5f);
        model.setSquelchEnabled(true);
        model.setSquelchLevel(0.25f);
        model.setSquelchDelay(7);
        model.setSquelchPurchased(true);
        model.setNoAdvertsPurchased(true);
        model.setIPAddress("localhost");
        model.setPort(5678);
        model.save(prefs);

        Model loaded = newModel();
        loaded.load(prefs);
        assertEquals(2, loaded.getSelectedBandIndex());
        assertEquals(430000000, loaded.getTunedFrequency());
        assertEquals(440000000, loaded.getPresetFrequency(17));
        assertEquals(-12, loaded.getFrequencyCorrection());
        assertFalse(loaded.getTunerAGCEnabled());
        assertEquals(2.5f, loaded.getManualTunerGain(), 0);
        assertEquals(2500, loaded.getDeviation());
        assertEquals(0.5f, loaded.getAudioGain(), 0);
        assertTrue(loaded.getSquelchEnabled());
        assertEquals(0.25f, loaded.getSquelchLevel(), 0);
        assertEquals(7, loaded.getSquelchDelay());
        assertTrue(loaded.getSquelchPurchased());
        // The stamps are compared with the saving model's, so they must round-trip exactly rather
        // than be stamped again on load.
        assertEquals(model.getSquelchPurchasedLastSetTime(), loaded.getSquelchPurchasedLastSetTime());
        assertTrue(loaded.getNoAdvertsPurchased());
        assertEquals(model.getNoAdvertsPurchasedLastSetTime(), loaded.getNoAdvertsPurchasedLastSetTime());
        assertEquals("localhost", loaded.getIPAddress());
        assertEquals(5678, loaded.getPort());
        loaded.setSelectedBandIndex(0);
        assertEquals(145500000, loaded.getTunedFrequency());
        assertEquals(145500000, loaded.getPresetFrequency(2));
        assertEquals("Repeater", loaded.getPresetName());
    }

    @Test
    public void bandSwitchReportsTheBandAndEachBandKeepsItsOwn() {
        model.setTunedFrequency(147000000);
        model.setPresetFrequency(0, 147000000);
        calls.clear();

        model.setSelectedBandIndex(3);
        // A band switch reports the index first, then band 3's range 450000000 to 470000000 Hz,
        // then its tuned 460000000 Hz, followed by its 18 presets.
        assertEquals(Arrays.asList("selectedBandIndexChanged[3]",
                "frequencyRangeChanged[450000000, 470000000]", "tunedFrequencyChanged[460000000]"),
                calls.subList(0, 3));
        assertEquals(18, count("presetChanged"));
        // Band 3 has its own presets, so preset 0 set on band 0 reads 0 here.
        assertEquals(0, model.getPresetFrequency(0));

        calls.clear();
        // Reselecting the current band and indexes -1 and 4 outside 0 to 3 are all ignored without
        // callbacks, unlike load, which clamps.
        model.setSelectedBandIndex(3);
        model.setSelectedBandIndex(-1);
        model.setSelectedBandIndex(4);
        assertTrue(calls.isEmpty());

        model.setSelectedBandIndex(0);
        assertEquals(147000000, model.getTunedFrequency());
        assertEquals(147000000, model.getPresetFrequency(0));
    }

    @Test
    public void tuningClampsRoundsAndStepsWithinTheBand() {
        calls.clear();
        // Frequencies round to 10 Hz steps: 146000004 rounds to the current 146000000 and reports
        // nothing, while 146000005 rounds up to 146000010.
        model.setTunedFrequency(146000004);
        assertTrue(calls.isEmpty());
        model.setTunedFrequency(146000005);
        assertEquals(146000010, model.getTunedFrequency());
        model.setTunedFrequency(146000000);
        // tune counts 10 Hz steps, so 3 steps from 146000000 give 146000030.
        model.tune(3);
        assertEquals(146000030, model.getTunedFrequency());

        // 200000000 Hz clamps to the band top 148000000, where one more step changes and reports
        // nothing.
        model.setTunedFrequency(200000000);
        assertEquals(148000000, model.getTunedFrequency());
        calls.clear();
        model.tune(1);
        assertTrue(calls.isEmpty());
        model.setTunedFrequency(144000010);
        // 144000010 minus 5 steps is 143999960, clamped to the band bottom 144000000 and reported
        // because it differs from 144000010.
        model.tune(-5);
        assertEquals(144000000, model.getTunedFrequency());
        assertEquals("tunedFrequencyChanged[144000000]", calls.get(calls.size() - 1));
    }

    @Test
    public void presetsStayUniqueAndAreNamedSortedAndDeleted() {
        // With every preset at 0, the empty-slot value, nothing can be sorted, named or deleted.
        assertFalse(model.canSortPresets());
        assertFalse(model.canSetPresetName());
        assertFalse(model.canDeletePreset());
        model.setPresetFrequency(3, 147000000);
        model.setPresetFrequency(1, 146000000);
        calls.clear();
        // Each call is rejected silently: 147000000 already sits in preset 3, indexes 18 and -1
        // lie outside 0 to 17, and 150000000 is outside band 0.
        model.setPresetFrequency(5, 147000000);
        model.setPresetFrequency(18, 145000000);
        model.setPresetFrequency(-1, 145000000);
        model.setPresetFrequency(6, 150000000);
        assertTrue(calls.isEmpty());
        assertEquals(0, model.getPresetFrequency(5));
        assertEquals(0, model.getPresetFrequency(18));

        // Naming is allowed because the tuned 146000000 Hz, band 0's default, matches preset 1,
        // and the name goes to that slot.
        assertTrue(model.canSetPresetName());
        model.setPresetName("Calling");
        assertEquals(Arrays.asList("presetChanged[1, 146000000, Calling]"), calls);
        assertEquals("Calling", model.getPresetName());

        assertTrue(model.canSortPresets());
        calls.clear();
        model.sortPresets();
        // Sorting reports all 18 slots: set frequencies come first in ascending order carrying
        // their names, and empty slots follow.
        assertEquals(18, calls.size());
        assertEquals("presetChanged[0, 146000000, Calling]", calls.get(0));
        assertEquals("presetChanged[1, 147000000, ]", calls.get(1));
        assertEquals("presetChanged[2, 0, ]", calls.get(2));

        assertTrue(model.canDeletePreset());
        calls.clear();
        // Deleting clears the preset at the tuned frequency, now slot 0, reports only that slot
        // and leaves nothing more to delete.
        model.deletePreset();
        assertEquals(Arrays.asList("presetChanged[0, 0, ]"), calls);
        assertFalse(model.canDeletePreset());
        assertEquals("", model.getPresetName());
    }

    @Test
    public void purchasesReportChangesAndStampTheTime() {
        model.setSquelchPurchased(true);
        model.setNoAdvertsPurchased(true);
        long squelchTime = model.getSquelchPurchasedLastSetTime();
        // Setting a purchase true stamps a positive time.
        assertTrue(squelchTime > 0);
        assertTrue(model.getNoAdvertsPurchasedLastSetTime() > 0);
        calls.clear();

        model.setSquelchPurchased(true);
        model.setNoAdvertsPurchased(true);
        assertTrue(calls.isEmpty());
        // Setting it true again reports nothing but may refresh the stamp, hence >= rather than
        // equality.
        assertTrue(model.getSquelchPurchasedLastSetTime() >= squelchTime);

        model.setSquelchPurchased(false);
        model.setNoAdvertsPurchased(false);
        assertEquals(Arrays.asList("squelchPurchasedChanged[false]",
                "noAdvertsPurchasedChanged[false]"), calls);
        // Clearing a purchase resets its stamp to 0.
        assertEquals(0, model.getSquelchPurchasedLastSetTime());
        assertEquals(0, model.getNoAdvertsPurchasedLastSetTime());
    }

    @Test
    public void receiverSettingsReportChangesOnly() {
        calls.clear();
        // The second pass sets the same values, so one callback per setting, in the asserted
        // order, shows unchanged values are not reported.
        for (int i = 0; i < 2; i++) {
            model.setFrequencyCorrection(5);
            model.setTunerAGCEnabled(false);
            model.setManualTunerGain(3.0f);
            model.setDeviation(2500);
            model.setAudioGain(2.0f);
            model.setSquelchEnabled(true);
            model.setSquelchLevel(0.5f);
            model.setSquelchDelay(1);
        }
        assertEquals(Arrays.asList("frequencyCorrectionChanged[5]", "tunerAGCEnabledChanged[false]",
                "manualTunerGainChanged[3.0]", "deviationChanged[2500]", "audioGainChanged[2.0]",
                "squelchEnabledChanged[true]", "squelchLevelChanged[0.5]", "squelchDelayChanged[1]"),
                calls);
    }

    @Test
    public void serverAddressReportsChangesAndClampsThePort() {
        calls.clear();
        // These equal the defaults, so no callback fires.
        model.setIPAddress("127.0.0.1");
        model.setPort(1234);
        assertTrue(calls.isEmpty());

        model.setIPAddress("localhost");
        // Ports clamp to 0 to 65535: 70000 becomes 65535 and -1 becomes 0, each reported as a
        // change.
        model.setPort(70000);
        model.setPort(-1);
        assertEquals(Arrays.asList("ipAddressChanged[localhost]", "portChanged[65535]",
                "portChanged[0]"), calls);
        assertEquals(0, model.getPort());
    }
}
