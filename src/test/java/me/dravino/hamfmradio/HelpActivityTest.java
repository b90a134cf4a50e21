/*
 * Robolectric tests that start whichever activity the manifest marks as launcher and check its
 * help text, version label and ad banner, which is hidden once the noAdvertsPurchased default
 * preference is true.
 */
package me.dravino.hamfmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /** Starts the activity that the manifest names as launcher, as the launcher does. */
    private Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no launcher activity is declared, so the test
        // would then fail with a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so layout and
        // preference checks are done before any view is read.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void launcherShowsHelpVersionAndBanner() throws Exception {
        Activity activity = launch();

        String help = ((TextView) activity.findViewById(R.id.textView_help)).getText().toString();
        // The help text itself is the failure message, and the check for no < means markup was
        // rendered rather than shown raw.
        assertTrue(help, help.contains("Presets"));
        assertFalse(help, help.contains("<"));
        assertEquals("Version 1.15",
                ((TextView) activity.findViewById(R.id.textView_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void bannerGoneWhenNoAdvertsPurchased() throws Exception {
        // commit writes at once and before launch, so the activity already sees the flag when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("noAdvertsPurchased", true).commit();

        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());
    }
}
