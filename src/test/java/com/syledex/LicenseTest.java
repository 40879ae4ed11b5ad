/*
 * Checks the licence check that a SyledexConfig starts on construction, plus the static licence,
 * device and version getters. Each answer reaches the listener asynchronously and is queued, so a
 * test waits for it through answer(). The server address comes from the syledex.licenseServer
 * system property, which a test must set before building the config; it is cleared after every
 * test.
 */
package com.syledex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.syledex.stubs.LicenseServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1 and 2: the licence check at start-up, and the versions.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Listener answers come from another thread, so a blocking queue hands them to the test
     * thread.
     */
    private final BlockingQueue<Syledex.LicenseCheckResult> answers = new LinkedBlockingQueue<>();
    private final Syledex.LicenseCheckListener listener = answers::add;

    @After
    public void clearServer() {
        // Without this, a later test would still reach a closed stub server rather than getting
        // the no-server error.
        System.clearProperty("syledex.licenseServer");
    }

    private Syledex.LicenseCheckResult answer() throws InterruptedException {
        // Waits up to 10 seconds; a null from poll means no answer came in time.
        Syledex.LicenseCheckResult result = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no licence answer", result);
        return result;
    }

    @Test
    public void startUpAsksTheServerWhichRefuses() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            // Set before the constructor, because the check starts as soon as the config is built.
            System.setProperty("syledex.licenseServer", server.url());
            Application app = RuntimeEnvironment.getApplication();
            SyledexConfig config = new SyledexConfig(app, "KEY 1&2", listener);

            // There are 18 decoder types. Before any answer, each type's config carries its enum
            // name and is unlicensed.
            assertEquals(18, config.getDecoderConfig().GetAvailableDecoders().length);
            for (Syledex.DecoderType type : Syledex.DecoderType.values()) {
                Syledex.SpecificConfig specific = config.getDecoderConfig().GetConfigForDecoder(type);
                assertEquals(type.name(), specific.typeName);
                assertFalse(specific.licensed);
            }
            Syledex.LicenseCheckResult result = answer();
            assertEquals(-1, result.code);
            // The refused key appears in the message verbatim, including the space and ampersand.
            assertEquals("License key KEY 1&2 is not valid", result.message);
            // The static getter returns the message from the last check.
            assertEquals(result.message, Syledex.GetLicensingErrorMessage());
            assertFalse(Syledex.GetDeviceId().isEmpty());
            // The device id is not empty and stays the same between calls.
            assertEquals(Syledex.GetDeviceId(), Syledex.GetDeviceId());
        }
    }

    @Test
    public void noServerGivesCommunicationError() throws Exception {
        // No property is set, so there is no server to reach and the answer is the communication
        // error.
        new SyledexConfig(RuntimeEnvironment.getApplication(), "KEY", listener);
        Syledex.LicenseCheckResult result = answer();
        assertEquals(-1, result.code);
        assertEquals("Error communicating with server.", result.message);
    }

    @Test
    public void licenceMistakesThrow() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A null key, a null context and an Activity context are all rejected with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new SyledexConfig(app, null, listener));
        assertThrows(IllegalStateException.class, () -> Syledex.InitializeWithLicenseKey(null, "KEY", listener));
        assertThrows(IllegalStateException.class, () -> Syledex.InitializeWithLicenseKey(activity, "KEY", listener));
    }

    @Test
    public void versionIsTheLibrarysAndTheEnginesOwn() {
        assertEquals(Version.VERSION, Syledex.GetVersion());
        assertEquals("1.1.8", Syledex.GetVersion());
        // The engine's version is separate from the library version and differs from it.
        assertNotEquals(Syledex.GetVersion(), Syledex.GetLibVersion());
    }
}
