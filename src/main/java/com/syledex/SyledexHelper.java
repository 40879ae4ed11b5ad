/*
 * Offers static helpers for two jobs: decoding barcodes from a still Bitmap on a background
 * thread, and moving SyledexConfig settings to and from JSON. The three loaders (bundled raw
 * template, device file, HTTPS URL) all end in applyJsonToConfig. It reads optional top-level
 * display keys plus a "decoder" node that holds one child per symbology, keyed by its typeName,
 * and a "general" child. configToJSONString writes that same layout, so its string can be saved
 * and loaded back. Template and file loading run on the caller's thread and call back there, while
 * URL loading uses its own thread and posts callbacks to the main looper.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.syledex.interfaces.SyledexResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Includes helper static methods for performing various functionalities, other than those implemented in Syledex class.
 */
public class SyledexHelper {
    /**
     * Log tag for the debug messages putOrLog writes when a value cannot be stored.
     */
    private static final String TAG = "SyledexHelper";

    /**
     * Scan barcodes from a given image asynchronously.
     * @param image Bitmap object that would be scanned for barcodes
     * @param config needed for the scanner to be configured
     * @param callback Calls when scanner has result or has failed.
     */
    public static void scanImage(final Bitmap image, final SyledexConfig config, final SyledexResultCallback callback) throws NullPointerException {
        // Only config is checked up front, and a null config throws here on the caller's thread
        // instead of on the worker.
        if (config != null) {
            // Decoding runs on a new thread for each call, so the method returns at once and
            // several scans may run at the same time.
            new Thread() {
                @Override
                public void run() {
                    // The Bitmap is converted to the decoder's own image type before decoding.
                    Syledex.BKImage bkImage = Syledex.BitmapToBKImage(image);
                    // The decoder's region of interest is overwritten with (0, 0, 100, 100) before
                    // a still image is decoded, and lastRegionOfInterest is cleared. Both changes
                    // stay on the config after the scan, so later users of this config see them.
                    config.getDecoderConfig().SetRegionOfInterest(0, 0, 100, 100);
                    config.lastRegionOfInterest = null;
                    // An empty array means nothing was found, and it is still handed to the
                    // callback.
                    Syledex.Result[] results = Syledex.DecodeImage(config.getDecoderConfig(), bkImage);
                    // An annotated copy is drawn only when at least one code was found and
                    // location drawing is on. Otherwise the raw image is returned when image
                    // results are enabled, or null when they are not. Example: no results with
                    // both flags on gives back the original bitmap.
                    if (results.length > 0 && config.isLocationInImageResultEnabled()) {
                        // The line color and width come from the config's location settings.
                        Bitmap resultBitmap = ImageUtils.createAnnotatedBitmap(results, image, true, config.getLocationLineColor(), config.getLocationLineWidth());
                        ImageUtils.notifyScanFinished(callback, results, resultBitmap);
                    } else {
                        ImageUtils.notifyScanFinished(callback, results, config.isImageResultEnabled() ? image : null);
                    }
                }
            }.start();
        } else {
            throw new NullPointerException("config parameter needs to be set in order to scan image");
        }
    }

    /**
     * Apply config settings from template written in json format.
     * @param context - The context where SyledexConfig is used.
     * @param config - SyledexConfig, that settings needs to be applied
     * @param templateName - Name of template, where settings are stored as string in json format.
     * @param callback - notified when the settings are applied or applying has failed
     */
    public static void applyConfigSettingsFromTemplate(Context context, SyledexConfig config, SyledexConfigTemplate templateName, SyledexConfigCallback callback) {
        // Reading and applying happen synchronously on the calling thread, and the callback is
        // invoked on that same thread (invokeOnMainThread false).
        try {
            // The raw resource holds every template as one JSON object whose keys are the template
            // values, each mapping to a config object in the layout applyJsonToConfig reads.
            String jsonSettings = readTemplatesResource(context);
            // An empty resource is reported as the requested template not being found, not as a
            // parse error.
            if (!jsonSettings.isEmpty()) {
                JSONObject settings = new JSONObject(jsonSettings);
                String key = templateName.getValue();
                if (settings.has(key)) {
                    JSONObject jsonObject = settings.getJSONObject(key);
                    // Settings are written into config one by one. If a later node throws, the
                    // ones already applied stay set and only the failure callback fires.
                    applyJsonToConfig(config, jsonObject);
                    notifySuccess(callback, false);
                } else {
                    notifyFailure(callback, "Template " + key  + " not found", null, false);
                }
            } else {
                notifyFailure(callback, "Template " + templateName.getValue() + " not found", null, false);
            }
        } catch (Exception e) {
            // The callback receives the exception's message and its cause, not the exception
            // itself, so a JSONException with no cause arrives with a null throwable.
            notifyFailure(callback, e.getMessage(), e.getCause(), false);
            e.printStackTrace();
        }
    }

    /**
     * Apply config settings from external file location on the device, based on given absolute path.
     * File should be in json format
     * @param config - SyledexConfig, that settings needs to be applied
     * @param absolutePathToFile - absolute path to file, with extension (i.e. /data/data/syledex_template.templ)
     * @param callback - notified when the settings are applied or applying has failed
     */
    public static void applyConfigSettingsFromFile(SyledexConfig config, String absolutePathToFile, SyledexConfigCallback callback) {
        // Runs entirely on the caller's thread. A missing or unreadable file makes FileInputStream
        // throw, which lands in the catch and is reported through onFail.
        try {
            String jsonSettings = readFileToString(absolutePathToFile);
            // Malformed JSON or a bad node makes applyConfigSettingsFromJson throw, and the catch
            // below reports it.
            applyConfigSettingsFromJson(jsonSettings, config, callback, "Read from file failed", false);
        } catch (Exception e) {
            notifyFailure(callback, e.getMessage(), e.getCause(), false);
        }
    }

    /**
     * Apply config settings from external location on the web, based on given url.
     * In the request we will add 'Content-Type' with 'application/json' value.
     * File should be in json format
     * @param config - SyledexConfig, that settings needs to be applied
     * @param url - url of the file
     * @param callback - notified on the main thread when the settings are applied or applying has failed
     */
    public static void applyConfigSettingsFromURL(final SyledexConfig config, final String url, final SyledexConfigCallback callback) {
        // Network I/O is not allowed on Android's main thread, so the download happens on a fresh
        // thread, and both success and failure are then posted to the main looper.
        new Thread() {
            @Override
            public void run() {
                try {
                    String jsonSettings = downloadUrlToString(url);
                    applyConfigSettingsFromJson(jsonSettings, config, callback, "URL connection failed", true);
                } catch (Exception e) {
                    notifyFailure(callback, e.getMessage(), e.getCause(), true);
                }
            }
        }.start();
    }

    /**
     * Shared tail of the file and URL loaders. Null text reports failMessageIfNullJson, and
     * otherwise the text must be one JSON object. Parse or apply errors are thrown to the caller,
     * which reports them with its own threading.
     */
    private static void applyConfigSettingsFromJson(String jsonSettings, SyledexConfig config, SyledexConfigCallback callback, String failMessageIfNullJson, boolean invokeOnMainThread) throws JSONException {
        if (jsonSettings != null) {
            JSONObject jsonObject = new JSONObject(jsonSettings);
            applyJsonToConfig(config, jsonObject);
            notifySuccess(callback, invokeOnMainThread);
        } else {
            notifyFailure(callback, failMessageIfNullJson, null, invokeOnMainThread);
        }
    }

    /**
     * With invokeOnMainThread the callback is posted to the main looper and runs after this method
     * returns. Otherwise onFail runs at once on the current thread. A null callback makes failures
     * silent.
     */
    private static void notifyFailure(final SyledexConfigCallback callback, final String message, final Throwable throwable, boolean invokeOnMainThread) {
        if (callback != null) {
            if (invokeOnMainThread) {
                Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail(new SyledexException(message, throwable));
                        }
                    }
                });
            } else {
                callback.onFail(new SyledexException(message, throwable));
            }
        }
    }

    /**
     * Mirrors notifyFailure: posts onSuccess to the main looper when asked, else calls it
     * directly, and does nothing for a null callback.
     */
    private static void notifySuccess(final SyledexConfigCallback callback, boolean invokeOnMainThread) {
        if (callback != null) {
            if (invokeOnMainThread) {
                Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            } else {
                callback.onSuccess();
            }
        }
    }

    /**
     * Get current configuration of decoder and scanner in json string
     * @param config to be serialized.
     * @return SyledexConfig settings serialized as json string.
     */
    public static String configToJSONString(final SyledexConfig config) {
        // Top-level key names here must match the ones applyJsonToConfig reads, or saved settings
        // would not load back.
        JSONObject jsonObject = new JSONObject();
        // Decoder settings go in a nested "decoder" object, and the rest are flat keys: colors as
        // ints, widths as floats, flags as booleans.
        putDecoderSettings(config, jsonObject);
        putOrLog("locationLineColor", config.getLocationLineColor(), jsonObject);
        putOrLog("locationLineWidth", config.getLocationLineWidth(), jsonObject);
        putOrLog("roiLineColor", config.getRoiLineColor(), jsonObject);
        putOrLog("roiLineWidth", config.getRoiLineWidth(), jsonObject);
        putOrLog("roiOverlayBackgroundColor", config.getRoiOverlayBackgroundColor(), jsonObject);
        putOrLog("closeSessionOnResultEnabled", config.isCloseSessionOnResultEnabled(), jsonObject);
        putOrLog("imageResultEnabled", config.isImageResultEnabled(), jsonObject);
        putOrLog("locationInImageResultEnabled", config.isLocationInImageResultEnabled(), jsonObject);
        putOrLog("locationInPreviewEnabled", config.isLocationInPreviewEnabled(), jsonObject);
        putOrLog("pinchToZoomEnabled", config.isPinchToZoomEnabled(), jsonObject);
        putOrLog("regionOfInterestVisible", config.isRegionOfInterestVisible(), jsonObject);
        // Resolution is stored by enum ordinal; reordering SyledexResolution would make saved
        // strings load a different value.
        putOrLog("syledexResolution", config.getSyledexResolution().ordinal(), jsonObject);
        
        return jsonObject.toString();
    }

    /**
     * Builds the "decoder" node, with one child per symbology plus a "general" child, in the shape
     * applyDecoderJson expects.
     */
    private static void putDecoderSettings(final SyledexConfig config, final JSONObject jsonObject) {
        JSONObject decoder = new JSONObject();
        putSpecificConfigs(config.getDecoderConfig(), decoder);
        putGeneralSettings(config, decoder);
        putOrLog("decoder", decoder, jsonObject);
    }

    /**
     * Each symbology is keyed by its typeName, the same key applySpecificConfig looks up. Java
     * picks among the specificConfigToJson overloads by each field's declared type, so a checksum
     * is written only for fields declared as MsiConfig, Code11Config or Code39Config.
     */
    private static void putSpecificConfigs(final Syledex.Config decoderConfig, final JSONObject decoder) {
        putOrLog(decoderConfig.Aztec.typeName, specificConfigToJson(decoderConfig.Aztec), decoder);
        putOrLog(decoderConfig.AztecCompact.typeName, specificConfigToJson(decoderConfig.AztecCompact), decoder);
        putOrLog(decoderConfig.QR.typeName, specificConfigToJson(decoderConfig.QR), decoder);
        putOrLog(decoderConfig.QRMicro.typeName, specificConfigToJson(decoderConfig.QRMicro), decoder);
        putOrLog(decoderConfig.Code128.typeName, specificConfigToJson(decoderConfig.Code128), decoder);
        putOrLog(decoderConfig.Code93.typeName, specificConfigToJson(decoderConfig.Code93), decoder);
        putOrLog(decoderConfig.Code39.typeName, specificConfigToJson(decoderConfig.Code39), decoder);
        putOrLog(decoderConfig.Codabar.typeName, specificConfigToJson(decoderConfig.Codabar), decoder);
        putOrLog(decoderConfig.Code11.typeName, specificConfigToJson(decoderConfig.Code11), decoder);
        putOrLog(decoderConfig.Msi.typeName, specificConfigToJson(decoderConfig.Msi), decoder);
        putOrLog(decoderConfig.UpcA.typeName, specificConfigToJson(decoderConfig.UpcA), decoder);
        putOrLog(decoderConfig.UpcE.typeName, specificConfigToJson(decoderConfig.UpcE), decoder);
        putOrLog(decoderConfig.UpcE1.typeName, specificConfigToJson(decoderConfig.UpcE1), decoder);
        putOrLog(decoderConfig.Ean13.typeName, specificConfigToJson(decoderConfig.Ean13), decoder);
        putOrLog(decoderConfig.Ean8.typeName, specificConfigToJson(decoderConfig.Ean8), decoder);
        putOrLog(decoderConfig.PDF417.typeName, specificConfigToJson(decoderConfig.PDF417), decoder);
        putOrLog(decoderConfig.PDF417Micro.typeName, specificConfigToJson(decoderConfig.PDF417Micro), decoder);
        putOrLog(decoderConfig.Datamatrix.typeName, specificConfigToJson(decoderConfig.Datamatrix), decoder);
    }

    /**
     * Writes the three fields that every symbology shares. applySpecificConfig requires "enabled"
     * and treats the two lengths as optional.
     */
    private static JSONObject specificConfigToJson(final Syledex.SpecificConfig specificConfig) {
        JSONObject specificConfigJson = new JSONObject();
        putOrLog("enabled", specificConfig.enabled, specificConfigJson);
        putOrLog("minimumLength", specificConfig.minimumLength, specificConfigJson);
        putOrLog("maximumLength", specificConfig.maximumLength, specificConfigJson);
        return specificConfigJson;
    }

    private static JSONObject specificConfigToJson(final Syledex.MsiConfig msiConfig) {
        // The cast selects the base overload. Without it, this call would resolve to this same
        // method and recurse forever.
        JSONObject specificConfigJson = specificConfigToJson((Syledex.SpecificConfig)msiConfig);
        // The checksum type is saved by ordinal and read back through MsiChecksumType.valueOf on
        // that integer, so both must use the same numbering.
        putOrLog("checksum", msiConfig.checksumType.ordinal(), specificConfigJson);
        return specificConfigJson;
    }

    private static JSONObject specificConfigToJson(final Syledex.Code11Config code11Config) {
        // Same pattern as the Msi overload, for the Code11 checksum type.
        JSONObject specificConfigJson = specificConfigToJson((Syledex.SpecificConfig)code11Config);
        putOrLog("checksum", code11Config.checksumType.ordinal(), specificConfigJson);
        return specificConfigJson;
    }

    private static JSONObject specificConfigToJson(final Syledex.Code39Config code39Config) {
        // Same pattern as the Msi overload, for the Code39 checksum type.
        JSONObject specificConfigJson = specificConfigToJson((Syledex.SpecificConfig)code39Config);
        putOrLog("checksum", code39Config.checksumType.ordinal(), specificConfigJson);
        return specificConfigJson;
    }

    private static void putGeneralSettings(final SyledexConfig config, final JSONObject jsonObject) {
        // General settings sit inside the decoder node under "general", where applyDecoderJson
        // looks for them.
        JSONObject generalSettings = generalConfigToJson(config);
        putOrLog("general", generalSettings, jsonObject);
    }

    private static JSONObject generalConfigToJson(final SyledexConfig config) {
        JSONObject generalSettings = new JSONObject();
        // The thread limit is a static setting on SyledexConfig, not part of this config
        // instance, so it is global to all configs.
        putOrLog("maxThreads", SyledexConfig.GetThreadsLimit(), generalSettings);
        // Speed and formatting type are stored by ordinal and must match the integer lookups in
        // applyGeneralJson.
        putOrLog("decodingSpeed", config.getDecoderConfig().decodingSpeed.ordinal(), generalSettings);
        // The region is saved as left, top, width, height from getRegionOfInterest(), and
        // applyGeneralJson passes the four values back to setRegionOfInterest in that order.
        putOrLog("roi_x", config.getRegionOfInterest().left, generalSettings);
        putOrLog("roi_y", config.getRegionOfInterest().top, generalSettings);
        putOrLog("roi_w", config.getRegionOfInterest().width, generalSettings);
        putOrLog("roi_h", config.getRegionOfInterest().height, generalSettings);
        putOrLog("formattingType", config.getDecoderConfig().formattingType.ordinal(), generalSettings);
        putOrLog("duplicatesDelayMs", config.getDecoderConfig().duplicatesDelayMs, generalSettings);
        putOrLog("encodingCharacterSet", config.getDecoderConfig().encodingCharacterSet, generalSettings);
        return generalSettings;
    }

    /**
     * Every top-level key is optional, and a missing one leaves the current value untouched. A
     * present key of the wrong type makes getInt, getDouble or getBoolean throw JSONException.
     * Keys are applied in order, so a throw leaves the earlier ones already set.
     */
    private static void applyJsonToConfig(SyledexConfig config, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("decoder")) {
            JSONObject decoderJson = jsonObject.getJSONObject("decoder");
            applyDecoderJson(config, decoderJson);
        }
        if (jsonObject.has("locationLineColor")) {
            config.setLocationLineColor(jsonObject.getInt("locationLineColor"));
        }
        if (jsonObject.has("locationLineWidth")) {
            // Widths are read as double and narrowed to float for the float setters.
            config.setLocationLineWidth((float)jsonObject.getDouble("locationLineWidth"));
        }
        if (jsonObject.has("roiLineColor")) {
            config.setRoiLineColor(jsonObject.getInt("roiLineColor"));
        }
        if (jsonObject.has("roiLineWidth")) {
            config.setRoiLineWidth((float)jsonObject.getDouble("roiLineWidth"));
        }
        if (jsonObject.has("roiOverlayBackgroundColor")) {
            config.setRoiOverlayBackgroundColor(jsonObject.getInt("roiOverlayBackgroundColor"));
        }
        if (jsonObject.has("closeSessionOnResultEnabled")) {
            config.setCloseSessionOnResultEnabled(jsonObject.getBoolean("closeSessionOnResultEnabled"));
        }
        if (jsonObject.has("imageResultEnabled")) {
            config.setImageResultEnabled(jsonObject.getBoolean("imageResultEnabled"));
        }
        if (jsonObject.has("locationInImageResultEnabled")) {
            config.setLocationInImageResultEnabled(jsonObject.getBoolean("locationInImageResultEnabled"));
        }
        if (jsonObject.has("locationInPreviewEnabled")) {
            config.setLocationInPreviewEnabled(jsonObject.getBoolean("locationInPreviewEnabled"));
        }
        if (jsonObject.has("pinchToZoomEnabled")) {
            config.setPinchToZoomEnabled(jsonObject.getBoolean("pinchToZoomEnabled"));
        }
        if (jsonObject.has("regionOfInterestVisible")) {
            config.setRegionOfInterestVisible(jsonObject.getBoolean("regionOfInterestVisible"));
        }
        if (jsonObject.has("syledexResolution")) {
            try {
                // Resolution is an index into SyledexResolution.values(), so 1 selects the second
                // constant. Any index past the last constant, or any negative one, throws and is
                // rethrown as JSONException so callers see a single exception type.
                config.setSyledexResolution(SyledexResolution.values()[jsonObject.getInt("syledexResolution")]);
            } catch(ArrayIndexOutOfBoundsException e) {
                throw new JSONException("syledexResolution node is not correct. " + e.getMessage());
            }
        }
    }

    /**
     * Symbology nodes are applied before "general", and each one is optional on its own.
     */
    private static void applyDecoderJson(SyledexConfig config, JSONObject decoderJson) throws JSONException {
        applySpecificConfigs(config.getDecoderConfig(), decoderJson);
        if (decoderJson.has("general")) {
            // When "general" is present, every one of its fields is required.
            applyGeneralJson(config, decoderJson);
        }
    }

    /**
     * Each call reads and writes only its own symbology's node, so the order of these calls does
     * not change the result.
     */
    private static void applySpecificConfigs(Syledex.Config decoderConfig, JSONObject decoderJson) throws JSONException {
        applySpecificConfig(decoderConfig.Aztec, decoderJson);
        applySpecificConfig(decoderConfig.AztecCompact, decoderJson);
        applySpecificConfig(decoderConfig.QR, decoderJson);
        applySpecificConfig(decoderConfig.QRMicro, decoderJson);
        applySpecificConfig(decoderConfig.Code128, decoderJson);
        applySpecificConfig(decoderConfig.Code93, decoderJson);
        applySpecificConfig(decoderConfig.Code39, decoderJson);
        applySpecificConfig(decoderConfig.Codabar, decoderJson);
        applySpecificConfig(decoderConfig.Code11, decoderJson);
        applySpecificConfig(decoderConfig.Msi, decoderJson);
        applySpecificConfig(decoderConfig.UpcA, decoderJson);
        applySpecificConfig(decoderConfig.UpcE, decoderJson);
        applySpecificConfig(decoderConfig.UpcE1, decoderJson);
        applySpecificConfig(decoderConfig.Ean13, decoderJson);
        applySpecificConfig(decoderConfig.Ean8, decoderJson);
        applySpecificConfig(decoderConfig.PDF417, decoderJson);
        applySpecificConfig(decoderConfig.PDF417Micro, decoderJson);
        applySpecificConfig(decoderConfig.Datamatrix, decoderJson);
    }

    /**
     * A symbology node needs "enabled", while the lengths are optional. Example: {"enabled": true}
     * under the QR typeName turns QR on and keeps its current lengths.
     */
    private static void applySpecificConfig(Syledex.SpecificConfig specificConfig, JSONObject decoderJson) throws JSONException {
        if (decoderJson.has(specificConfig.typeName)) {
            JSONObject specificJson = decoderJson.getJSONObject(specificConfig.typeName);
            specificConfig.enabled = specificJson.getBoolean("enabled");
            if (specificJson.has("minimumLength")) {
                specificConfig.minimumLength = specificJson.getInt("minimumLength");
            }
            if (specificJson.has("maximumLength")) {
                specificConfig.maximumLength = specificJson.getInt("maximumLength");
            }
            // For these three types "checksum" is required whenever the type's node is present; an
            // unknown value makes valueOf return null, which is rejected before it is stored.
            if (specificConfig instanceof Syledex.MsiConfig) {
                Syledex.MsiChecksumType checksumType = Syledex.MsiChecksumType.valueOf(specificJson.getInt("checksum"));
                if (checksumType == null) {
                    throw new JSONException(specificConfig.typeName + " checksum node is not correct");
                }
                ((Syledex.MsiConfig)specificConfig).checksumType = checksumType;
            } else if (specificConfig instanceof Syledex.Code11Config) {
                Syledex.Code11ChecksumType checksumType = Syledex.Code11ChecksumType.valueOf(specificJson.getInt("checksum"));
                if (checksumType == null) {
                    throw new JSONException(specificConfig.typeName + " checksum node is not correct");
                }
                ((Syledex.Code11Config)specificConfig).checksumType = checksumType;
            } else if (specificConfig instanceof  Syledex.Code39Config) {
                Syledex.Code39ChecksumType checksumType = Syledex.Code39ChecksumType.valueOf(specificJson.getInt("checksum"));
                if (checksumType == null) {
                    throw new JSONException(specificConfig.typeName + " checksum node is not correct");
                }
                ((Syledex.Code39Config)specificConfig).checksumType = checksumType;
            }
        }
    }

    /**
     * All nine fields are read with getInt or getString, so each must be present, and a missing
     * one throws JSONException.
     */
    private static void applyGeneralJson(SyledexConfig config, JSONObject decoderJson) throws JSONException {
        JSONObject generalJson = decoderJson.getJSONObject("general");
        try {
            // The thread limit is static and global. It is set before the checks below, so a later
            // bad node still leaves the new limit in place. Its IllegalArgumentException is turned
            // into a JSONException.
            SyledexConfig.SetThreadsLimit(generalJson.getInt("maxThreads"));
        } catch(IllegalArgumentException e) {
            throw new JSONException("maxThreads node is not correct. " + e.getMessage());
        }
        // An integer with no matching speed gives null, which is rejected before being stored.
        Syledex.DecodingSpeed decodingSpeed = Syledex.DecodingSpeed.valueOf(generalJson.getInt("decodingSpeed"));
        if (decodingSpeed == null) {
            throw new JSONException("decodingSpeed node is not correct");
        }
        config.getDecoderConfig().decodingSpeed = decodingSpeed;
        try {
            // The four values go to setRegionOfInterest as x, y, width, height, and an
            // IllegalArgumentException from it surfaces as JSONException.
            config.setRegionOfInterest(generalJson.getInt("roi_x"), generalJson.getInt("roi_y"), generalJson.getInt("roi_w"), generalJson.getInt("roi_h"));
        } catch(IllegalArgumentException e) {
            throw new JSONException("ROI nodes are not correct. " + e.getMessage());
        }
        Syledex.FormattingType formattingType = Syledex.FormattingType.valueOf(generalJson.getInt("formattingType"));
        if (formattingType == null) {
            throw new JSONException("formattingType node is not correct");
        }
        config.getDecoderConfig().formattingType = formattingType;
        // The delay and character set are stored as given, with no range or name checks here.
        config.getDecoderConfig().duplicatesDelayMs = generalJson.getInt("duplicatesDelayMs");
        config.getDecoderConfig().encodingCharacterSet = generalJson.getString("encodingCharacterSet");
    }

    /**
     * Swallows JSONException so one bad value does not stop serialization. The key is simply left
     * out of the output and is logged only when SyledexConfig.LogsEnabled is true. org.json
     * rejects NaN or infinite numbers this way.
     */
    private static void putOrLog(String key, Object value, JSONObject jsonObject) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.d(TAG, key + " is not added in config json: " + e.getMessage());
            }
        }
    }

    /**
     * Lines are joined without separators, which keeps JSON valid unless a string literal spans a
     * line break. Closing the reader also closes the resource stream.
     */
    private static String readTemplatesResource(Context context) throws Exception{
        InputStream inputStream = context.getResources().openRawResource(R.raw.templates);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Each line gets a trailing "\n", so non-empty input always ends with a newline and an empty
     * stream gives "".
     */
    private static String readStreamToString(InputStream inputStream) throws Exception{
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Try-with-resources closes the stream even if reading throws, and a path that does not exist
     * throws FileNotFoundException.
     */
    private static String readFileToString(String absolutePath) throws Exception{
        File file = new File(absolutePath);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return readStreamToString(inputStream);
        }
    }

    /**
     * Returns the body for any 2xx status and null otherwise. Connection and I/O errors are thrown
     * to the caller.
     */
    private static String downloadUrlToString(String url) throws Exception{
        HttpsURLConnection connection;
        InputStream inputStream;
        connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("GET");
        // Only connecting is limited to 15000 ms, and reading the body uses the connection's
        // default read timeout.
        connection.setConnectTimeout(15000);
        connection.connect();
        // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so 200 to 299 counts as success. For
        // example, a 204 reads an empty body, which then fails when JSON parsing gets an empty
        // string.
        if (connection.getResponseCode() >= HttpURLConnection.HTTP_OK && connection.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
            inputStream = connection.getInputStream();
            try {
                return readStreamToString(inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        else {
            return null;
        }
    }
}
