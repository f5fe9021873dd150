/*
 * Checks that CampaignPreferencesV4.fromJson reads the server's key names into its getters. It
 * covers how null and missing values fall back: a null entry is dropped from the info types, a
 * null URL reads as empty, and an empty object gives the defaults. toString is used to see the
 * joined info types and the stored SCID.
 */
package net.pelrevex.display4.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.device.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignPreferencesV4Test {

    @Test
    public void serverCampaignIsReadByItsOwnKeyNames() throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        // The stored SCID is what toString reports as targetMAC.
        PreferenceStore.putString("SCID", "SCID00000002", app);

        // InfoType's null entry is dropped when the values are joined, which gives zip,email. The
        // null IntroURL reads as an empty string.
        CampaignPreferencesV4 campaign = CampaignPreferencesV4.fromJson(new JSONObject(
                "{\"CampaignID\":12,\"Active\":true,\"AllowMediaInterupt\":true,\"ScreenRotation\":90,"
                        + "\"ScreenOrientation\":1,\"InfoType\":{\"0\":\"zip\",\"1\":null,\"2\":\"email\"},"
                        + "\"IdleAction\":\"video\",\"MediaServerURL\":\"https://media.example/m.mp4\","
                        + "\"LastEdit\":\"2024-03-05\",\"IntroURL\":null}"));
        assertEquals(12, campaign.getID());
        assertTrue(campaign.isActive());
        assertTrue(campaign.getAllowMediaInterrupt());
        assertEquals(90, campaign.getCampaignRotation());
        assertEquals(1, campaign.getScreenOrientation());
        assertEquals(1, campaign.getCampaignType());
        assertEquals("video", campaign.getIdleAction());
        assertEquals("https://media.example/m.mp4", campaign.getMediaServerURL());
        assertEquals("", campaign.getIntroURL());
        String text = campaign.toString();
        assertTrue(text, text.contains("infoType='zip,email'"));
        assertTrue(text, text.contains("targetMAC='SCID00000002'"));

        // With no other fields, ID falls to -1 and active to false, and an empty InfoType gives
        // zip,phone,email.
        CampaignPreferencesV4 bare = CampaignPreferencesV4.fromJson(new JSONObject("{\"InfoType\":{}}"));
        assertEquals(-1, bare.getID());
        assertFalse(bare.isActive());
        assertTrue(bare.toString().contains("infoType='zip,phone,email'"));
    }
}
