/*
 * Exercises the provisioning check against a back-end server that answers from a models file
 * written into the temporary folder. A fresh server is started before each test and stopped after
 * it. The test runs the check twice. The first list leaves out the device's own model, so the
 * setup wizard is expected to open and the model to be marked not provisionable. The second list
 * adds the device model, which must then be marked provisionable.
 */
package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import app.device.DeviceSettings;
import backend.BackendServer;

import net.pelrevex.display4.activities.SetupWizActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void models(String... models) throws Exception {
        // Overwrites the models file with one model per line, so the second call in the test
        // changes the answer the next check gets.
        Files.write(new File(folder.getRoot(), "provisioned-models.txt").toPath(), String.join("\n", models).getBytes());
    }

    @Test
    public void provisioningCheckMarksListedModelOrOpensTheSetupWizard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSettings.setTermsAsked(true);

        models("SM-T510");
        DeviceUtils.SetupHelper.checkProvisioning();
        backend.await("get_provisioned", 1);
        // The flag is set some time after the request arrives, so the test polls up to 100 times
        // at 50 ms, about five seconds, before asserting.
        for (int i = 0; i < 100 && !DeviceSettings.isProvisionAsked(); i++) Thread.sleep(50);
        assertEquals(DeviceSettings.getScid(), backend.received("get_provisioned").get(0).getJSONObject("BODY").getString("scid"));
        assertFalse(DeviceSettings.isScModelProvisionable());
        assertTrue(DeviceSettings.isProvisionAsked());
        // Robolectric records started activities instead of launching them, and the next one
        // recorded must be the setup wizard.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupWizActivity.class.getName(), started.getComponent().getClassName());

        models("SM-T510", Build.MODEL);
        DeviceUtils.SetupHelper.checkProvisioning();
        // The request count is cumulative across both checks, so the second wait is for 2.
        backend.await("get_provisioned", 2);
        for (int i = 0; i < 100 && !DeviceSettings.isScModelProvisionable(); i++) Thread.sleep(50);
        assertTrue(DeviceSettings.isScModelProvisionable());
    }
}
