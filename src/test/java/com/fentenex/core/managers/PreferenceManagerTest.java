/*
 * Checks that values written through PreferenceManager come back unchanged for string, int and
 * boolean. It also checks that no raw entry in the "FentenexPrefs" SharedPreferences equals the
 * plain e-mail, and that setting a string to null removes its key. The singleton is obtained with
 * Robolectric's application as context.
 */
package com.fentenex.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceManagerTest {

    @Test
    public void keepsValuesEncryptedAndReadsThemBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager prefs = PreferenceManager.getInstance(context);
        prefs.setString(PreferenceManager.PREF_EMAIL, "ada@example.org");
        prefs.setInt(PreferenceManager.PREF_AGE_MY, 31);
        prefs.setBoolean(PreferenceManager.PREF_VERIFIED, true);

        assertEquals("ada@example.org", prefs.getString(PreferenceManager.PREF_EMAIL, ""));
        assertEquals(31, prefs.getInt(PreferenceManager.PREF_AGE_MY, 0));
        assertEquals(true, prefs.getBoolean(PreferenceManager.PREF_VERIFIED, false));

        // The backing file is read directly, bypassing PreferenceManager, and only the e-mail
        // value is compared against the raw entries.
        SharedPreferences file = context.getSharedPreferences("FentenexPrefs", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : file.getAll().entrySet()) {
            assertNotEquals("ada@example.org", entry.getValue());
        }
        // Writing null is expected to delete the key rather than store an empty value.
        prefs.setString(PreferenceManager.PREF_EMAIL, null);
        assertFalse(prefs.containsKey(PreferenceManager.PREF_EMAIL));
    }
}
