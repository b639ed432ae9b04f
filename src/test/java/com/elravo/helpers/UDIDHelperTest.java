package com.elravo.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UDIDHelperTest {

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void customGeneratedHashedAndSystemIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // a new install makes a random id and keeps it in the app's files
        String custom = UDIDHelper.getCustomUDID(app);
        UUID.fromString(custom);
        assertEquals(custom, UDIDHelper.getCustomUDID(app));
        try (FileOutputStream out = app.openFileOutput("store_for_udid", 0)) {
            out.write("kept-id".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("kept-id", UDIDHelper.getCustomUDID(app));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        for (String name : new String[] {"UDID", "IMEI", "SERIALNO", "CURRENT_HASH"}) {
            Field field = UDIDHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // no IMEI without the phone permission and no serial number here: the android id alone
        assertEquals(sha1("a1b2c3"), UDIDHelper.getGeneratedUDID(app));

        assertEquals(sha1(UDIDHelper.getMac(app)) + "_" + sha1("kept-id"), UDIDHelper.getHashCustomUDID_Mac(app));
        // Robolectric's settings don't hand moved names on to the Secure table as a device does
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", UDIDHelper.getSystemUDID(app));
    }
}
