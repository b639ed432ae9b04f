/*
 * Checks PrefsStorage round trips through the default SharedPreferences file under Robolectric.
 * One test saves a string plainly and reads it back with loadSecureString, one saves a serialized
 * object and loads it back, and both then remove their entry. The raw preferences are inspected
 * afterwards to show removal deletes the key, with objects held under object_ plus their name.
 */
package com.elravo.fzmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void plainValueIsReadFirstAndRemoved() {
        PrefsStorage.saveString(app, "inGamePlayerId", "player-7");

        // loadSecureString returns a value that plain saveString wrote.
        assertEquals("player-7", PrefsStorage.loadSecureString(app, "inGamePlayerId", ""));

        PrefsStorage.removeString(app, "inGamePlayerId");
        assertFalse(app.getSharedPreferences("default", Context.MODE_PRIVATE).contains("inGamePlayerId"));
    }

    @Test
    public void objectComesBackAsSaved() throws Exception {
        // Java serialization starts with bytes above 0x7f, so both nibble halves of signed bytes
        // are exercised.
        ArrayList<String> settings = new ArrayList<String>(Arrays.asList("host", "\u00e9t\u00e9", ""));
        PrefsStorage.saveObject(app, "settings", settings);

        assertEquals(settings, PrefsStorage.loadObject(app, "settings"));

        PrefsStorage.removeObject(app, "settings");
        assertFalse(app.getSharedPreferences("default", Context.MODE_PRIVATE).contains("object_settings"));
    }

    @Test
    public void emptyObjectEntryIsNotFound() throws Exception {
        // An empty string under the object's key counts as absent: loadObject throws
        // FileNotFoundException instead of returning.
        PrefsStorage.saveString(app, "object_settings", "");
        try {
            PrefsStorage.loadObject(app, "settings");
            fail("an empty entry must not load");
        } catch (FileNotFoundException expected) {
        }
    }
}
