/*
 * Checks the config's JSON form. An export read back through the file loader gives the same
 * export, and bad files or nodes reach onFail without changing values already set. Each template
 * enables its own set of symbologies, and the URL loader applies a JSON body served over HTTPS but
 * fails for a missing path and for plain HTTP. Both callbacks append to outcomes, and each check
 * takes the oldest entry from the front.
 */
package com.syledex;

import static com.syledex.CameraHost.newConfig;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syledex.Syledex.DecoderType;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Jobs 5 to 8: export the settings, and apply them from a template, a file and a URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {

    /**
     * The file and template loaders are expected to answer before they return, so their outcome is
     * taken at once. URL outcomes are waited for in awaitOutcome.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final SyledexConfigCallback callback = new SyledexConfigCallback() {
        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFail(SyledexException exception) {
            outcomes.add("fail: " + exception.getMessage());
        }
    };

    /**
     * Writes the JSON to a temporary file, loads it, and returns the outcome that loading
     * produced.
     */
    private String applyFile(SyledexConfig config, String json) throws Exception {
        File file = File.createTempFile("syledex", ".templ");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        SyledexHelper.applyConfigSettingsFromFile(config, file.getAbsolutePath(), callback);
        return outcomes.remove(0);
    }

    @Test
    public void exportIsReadBackThroughTheFileLoader() throws Exception {
        SyledexConfig config = newConfig();
        config.getDecoderConfig().SetEnabledDecoders(new DecoderType[]{DecoderType.QR, DecoderType.Code39});
        config.getDecoderConfig().Code39.checksumType = Syledex.Code39ChecksumType.Enabled;
        config.getDecoderConfig().QR.setLengthRange(2, 30);
        config.getDecoderConfig().decodingSpeed = Syledex.DecodingSpeed.Slow;
        config.setRegionOfInterest(5, 10, 90, 80);
        config.setImageResultEnabled(true);
        config.setSyledexResolution(SyledexResolution.HIGH);
        String json = SyledexHelper.configToJSONString(config);

        JSONObject decoder = new JSONObject(json).getJSONObject("decoder");
        for (DecoderType type : DecoderType.values()) {
            assertTrue(type.name(), decoder.has(type.name()));
        }
        // The Slow speed set above is exported as 2.
        assertEquals(2, decoder.getJSONObject("general").getInt("decodingSpeed"));

        SyledexConfig loaded = newConfig();
        assertEquals("success", applyFile(loaded, json));
        // Equal exports show that every exported setting is read back, not only the ones asserted
        // below.
        assertEquals(json, SyledexHelper.configToJSONString(loaded));
        // The comparison is ordered, so the enabled decoders come back as QR then Code39.
        assertArrayEquals(new DecoderType[]{DecoderType.QR, DecoderType.Code39}, loaded.getDecoderConfig().GetEnabledDecoders());
        assertEquals(Syledex.Code39ChecksumType.Enabled, loaded.getDecoderConfig().Code39.checksumType);
        assertEquals(SyledexResolution.HIGH, loaded.getSyledexResolution());
    }

    @Test
    public void fileMistakesReachOnFail() throws Exception {
        SyledexConfig config = newConfig();
        SyledexHelper.applyConfigSettingsFromFile(config, "/no/such/file.templ", callback);
        assertTrue(outcomes.remove(0).startsWith("fail:"));
        // A file whose only node is a QR minimum length is rejected.
        assertTrue(applyFile(config, "{\"decoder\": {\"QR\": {\"minimumLength\": 3}}}").startsWith("fail:"));
        JSONObject json = new JSONObject(SyledexHelper.configToJSONString(config));
        // The export carries every node, and only the region is changed to x 50 with width 60, a
        // span reaching 110, which the loader rejects.
        json.getJSONObject("decoder").getJSONObject("general").put("roi_x", 50).put("roi_w", 60);
        assertTrue(applyFile(config, json.toString()).startsWith("fail: ROI nodes are not correct"));
        // The region keeps its earlier left of 3.
        assertEquals(3, config.getRegionOfInterest().left, 0);
        assertTrue(applyFile(config, "{\"syledexResolution\": 2}").startsWith("fail: syledexResolution node"));
        // A rejected value leaves the earlier one in place, so the config still exports.
        String before = SyledexHelper.configToJSONString(config);
        assertEquals("fail: Msi checksum node is not correct",
                applyFile(config, "{\"decoder\": {\"Msi\": {\"enabled\": false, \"checksum\": 9}}}"));
        // json still carries the rejected region values, yet the expected message names
        // decodingSpeed, so the speed node is reported before the region nodes.
        json.getJSONObject("decoder").getJSONObject("general").put("decodingSpeed", 99);
        assertEquals("fail: decodingSpeed node is not correct", applyFile(config, json.toString()));
        assertEquals(before, SyledexHelper.configToJSONString(config));
    }

    @Test
    public void eachTemplateSetsItsSymbologies() {
        // The expected set for each template. The check compares ordered arrays, so the enabled
        // decoders must come back in the enum's declaration order.
        Map<SyledexConfigTemplate, EnumSet<DecoderType>> sets = Map.of(
                SyledexConfigTemplate.ALL, EnumSet.allOf(DecoderType.class),
                SyledexConfigTemplate.PDF_OPTIMIZED, EnumSet.of(DecoderType.PDF417, DecoderType.PDF417Micro),
                SyledexConfigTemplate.QR, EnumSet.of(DecoderType.QR, DecoderType.QRMicro),
                SyledexConfigTemplate.RETAIL_1D, EnumSet.of(DecoderType.UpcA, DecoderType.UpcE, DecoderType.UpcE1, DecoderType.Ean13, DecoderType.Ean8),
                SyledexConfigTemplate.INDUSTRIAL_1D, EnumSet.of(DecoderType.Code128, DecoderType.Code93, DecoderType.Code39, DecoderType.Codabar, DecoderType.Code11, DecoderType.Msi),
                SyledexConfigTemplate.ALL_2D, EnumSet.of(DecoderType.Aztec, DecoderType.AztecCompact, DecoderType.QR, DecoderType.QRMicro, DecoderType.PDF417, DecoderType.PDF417Micro, DecoderType.Datamatrix));
        SyledexConfig config = newConfig();
        for (SyledexConfigTemplate template : SyledexConfigTemplate.values()) {
            // All templates are applied in turn to one config, so each must replace the
            // symbologies left by the one before, not add to them.
            SyledexHelper.applyConfigSettingsFromTemplate(RuntimeEnvironment.getApplication(), config, template, callback);
            assertEquals(template.name(), "success", outcomes.remove(0));
            assertArrayEquals(template.name(), sets.get(template).toArray(), config.getDecoderConfig().GetEnabledDecoders());
        }
    }

    private String awaitOutcome() throws InterruptedException {
        // Up to 500 tries of 20 ms, about 10 seconds. Idling the main looper lets callbacks posted
        // there run.
        for (int i = 0; i < 500 && outcomes.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no outcome", outcomes.isEmpty());
        return outcomes.remove(0);
    }

    @Test
    public void urlLoaderTakesHttpsOnly() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The same keystore supplies the server's key and the trust for clients, so the client
        // accepts the server's own certificate.
        try (FileInputStream in = new FileInputStream("target/test-keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port on the loopback address, read back through
        // getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/settings.json", exchange -> {
            byte[] body = "{\"decoder\": {\"Datamatrix\": {\"enabled\": false}}, \"pinchToZoomEnabled\": true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HTTPS connections made with the default factory then trust the test certificate; the old
        // factory is restored in the finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            SyledexConfig config = newConfig();
            SyledexHelper.applyConfigSettingsFromURL(config, base + "/settings.json", callback);
            assertEquals("success", awaitOutcome());
            assertFalse(config.getDecoderConfig().Datamatrix.enabled);
            assertTrue(config.isPinchToZoomEnabled());

            // The server has no context for this path, so the request gets an error status instead
            // of a body.
            SyledexHelper.applyConfigSettingsFromURL(config, base + "/missing.json", callback);
            assertEquals("fail: URL connection failed", awaitOutcome());
            // Plain HTTP sent to the HTTPS port must fail.
            SyledexHelper.applyConfigSettingsFromURL(config, "http://127.0.0.1:" + server.getAddress().getPort() + "/settings.json", callback);
            assertTrue(awaitOutcome().startsWith("fail:"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop(0);
        }
    }
}
