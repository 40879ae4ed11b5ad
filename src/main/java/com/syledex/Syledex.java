/*
 * Wraps a native barcode-decoding library that is loaded when the class is first initialized.
 * InitializeWithLicenseKey checks its arguments, keeps the license listener weakly, gets a Config
 * from native code, and then fills that config's per-symbology list in DecoderType order. Config's
 * enable and query methods pair that list with the DecoderType list by index. Images reach the
 * decoder as grayscale BKImage buffers, built from Bitmaps by BitmapToBKImage, or as
 * android.media.Image. A background license request passes the server reply to
 * ProccessServerResponse and reports the result once through the stored listener.
 */
package com.syledex;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.Image;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Syledex {

    /**
     * Shared by InitializeWithLicenseKey, which sets it, and LicenseServerTask, which reads and
     * clears it. A weak reference does not keep the listener alive, so the caller must hold its
     * own strong reference or the callback may never arrive.
     */
    private static WeakReference<LicenseCheckListener> licenseCheckListener;
    static {
        // Runs once, when the class is first initialized, before any native method below can be
        // called. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("Syledex");
    }

    /**
     * Returns the whole stream as one string. readLine strips line terminators, so the lines are
     * joined with no separator: a reply of "a\nb" becomes "ab". InputStreamReader uses the
     * platform default charset here.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd = null;
        StringBuffer response = new StringBuffer();

            try {
                rd = new BufferedReader( new InputStreamReader(is));

                String line = null;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e1) {
                // On a read failure, whatever was appended before the error is returned, possibly
                // an empty string, not an exception.
                e1.printStackTrace();
            } finally {
                try {
                    // rd stays null if the reader could not be constructed, so close is only
                    // attempted on a reader that exists.
                    if (rd != null){
                        rd.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        return response.toString();
    }

    /**
     * Starts the license request for the given URL on an AsyncTask. Control returns at once, and
     * the result is delivered later through licenseCheckListener.
     */
    private static void CallServer(final String url) {
        new LicenseServerTask().execute(url);
    }

    /**
     * Performs the HTTP request off the main thread. All the result handling happens inside
     * doInBackground, so the listener is called on the AsyncTask worker thread, not the UI thread.
     */
    private static class LicenseServerTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Begins with the defaults code -1 and message "Error". These defaults remain if an
            // exception occurs before a native result replaces them.
            LicenseCheckResult res = new LicenseCheckResult();
            try {

                // Only the first argument is used as the URL.
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();

                // Only HTTP 200 has its body read. Any other status is passed to native code as a
                // null response, and the native result is still used.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    String json = readStream(urlConnection.getInputStream());
                    res = ProccessServerResponse(json);
                } else {
                    res = ProccessServerResponse(null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // The native result is ignored on this path. res keeps its constructor defaults
                // and is then given code -1 and a communication-error message.
                ProccessServerResponse(null);
                res.code = -1;
                res.message = "Error communicating with server.";
            } catch (IOException e) {
                e.printStackTrace();
                ProccessServerResponse(null);
                res.code = -1;
                res.message = "Error communicating with server.";
            }
            // Notifies at most once. The field is cleared only after a live listener has been
            // called. If the referent has already been collected, the field is left as it is and
            // nothing is reported.
            if (licenseCheckListener != null) {
                LicenseCheckListener listener = licenseCheckListener.get();
                if (listener != null) {
                    listener.onLicenseCheck(res);
                    licenseCheckListener = null;
                }
            }
            return null;
        }
    }

    /**
     * Reflects on a public field named VERSION in Version. The native library version is passed as
     * the receiver argument of Field.get. Either NoSuchFieldException or IllegalAccessException
     * drops through to return the native version unchanged.
     */
    public static String GetVersion() {

        String libVersion = GetLibVersion();

        // Use the version field of Version when it can be read, else the native library's version
        try {
            Field versionField = Version.class.getField("VERSION");
            return (String) versionField.get(libVersion);
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException ie) {

        }

        return libVersion;
    }

    /**
     * Symbology codes 0 to 17. This declaration order is the order InitializeWithLicenseKey uses
     * to fill Config.allConfigs, so the two must stay aligned.
     */
    public enum DecoderType{
        Aztec (0),
        AztecCompact (1),
        QR (2),
        QRMicro (3),
        Code128 (4),
        Code93 (5),
        Code39 (6),
        Codabar (7),
        Code11 (8),
        Msi (9),
        UpcA (10),
        UpcE (11),
        UpcE1 (12),
        Ean13 (13),
        Ean8 (14),
        PDF417 (15),
        PDF417Micro (16),
        Datamatrix (17);

        /**
         * The raw Map is keyed by boxed Integer codes. It must be declared above the static block:
         * enum constants are built first, then static fields run in source order, and the block
         * would see a null map if the order were swapped.
         */
        private static Map map = new HashMap<>();
        private int value;

        private DecoderType(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String). A code with no constant gives null, not an
         * exception. For example, valueOf(2) gives QR and valueOf(18) gives null.
         */
        public static DecoderType valueOf(int value) {
            return (DecoderType) map.get(value);
        }

        static {
            for (DecoderType type : DecoderType.values()) {
                map.put(type.value, type);
            }
        }
    }

    /**
     * Uses the same code-to-constant lookup pattern as DecoderType. valueOf(int) returns null for
     * any code other than 0, 1 or 2.
     */
    public enum DecodingSpeed{
        Fast (0),
        Normal (1),
        Slow (2);

        private static Map map = new HashMap<>();
        private int value;

        private DecodingSpeed(int value) {
            this.value = value;
        }

        public static DecodingSpeed valueOf(int value) {
            return (DecodingSpeed) map.get(value);
        }

        static {
            for (DecodingSpeed type : DecodingSpeed.values()) {
                map.put(type.value, type);
            }
        }
    }

    /**
     * Has the same names and codes as DecoderType, and is used to report the symbology of a
     * decoded Result rather than to configure decoders.
     */
    public enum BarcodeType{
        Aztec (0),
        AztecCompact (1),
        QR (2),
        QRMicro (3),
        Code128 (4),
        Code93 (5),
        Code39 (6),
        Codabar (7),
        Code11 (8),
        Msi (9),
        UpcA (10),
        UpcE (11),
        UpcE1 (12),
        Ean13 (13),
        Ean8 (14),
        PDF417 (15),
        PDF417Micro (16),
        Datamatrix (17);

        private static Map map = new HashMap<>();
        private int value;

        private BarcodeType(int value) {
            this.value = value;
        }

        public static BarcodeType valueOf(int value) {
            return (BarcodeType) map.get(value);
        }

        static {
            for (BarcodeType type : BarcodeType.values()) {
                map.put(type.value, type);
            }
        }
    }

    /**
     * For an unknown code, valueOf(int) returns null, as in the other enums.
     */
    public enum FormattingType{
        Disabled (0),
        Automatic (1),
        GS1 (2),
        AAMVA (3);

        private static Map map = new HashMap<>();
        private int value;

        private FormattingType(int value) {
            this.value = value;
        }

        public static FormattingType valueOf(int value) {
            return (FormattingType) map.get(value);
        }

        static {
            for (FormattingType type : FormattingType.values()) {
                map.put(type.value, type);
            }
        }
    }

    public static class BKPoint{
        public float x;
        public float y;
    }

    /**
     * A plain mutable rectangle. ConfigInit gives a new Config the region left 0, top 0, width
     * 100, height 100.
     */
    public static class BKRect{
        public BKRect(float x, float y, float width, float height){
            left = x;
            top = y;
            this.width = width;
            this.height = height;
        }
        public float left;
        public float top;
        public float width;
        public float height;
    }

    public static class BKKeyValue{
        public String key;
        public String value;
    }

    /**
     * The four point slots stay null until they are filled in. Creating a BKLocation allocates no
     * BKPoint objects.
     */
    public static class BKLocation{
        public BKPoint[] points;

        public BKLocation(){
            points = new BKPoint[4];
        }
    }

    /**
     * A decoded symbol. binaryData and textualData are both present, and extra holds key/value
     * pairs attached to the result.
     */
    public static class Result{
        public String characterSet;
        public byte[] binaryData;
        public String textualData;
        public BarcodeType barcodeType;
        public String barcodeTypeName;
        public BKLocation location;
        public BKKeyValue[] extra;
    }

    /**
     * Its constructor is package-private, so only Syledex and the native layer create instances.
     * Each field starts at the failure values -1 and "Error".
     */
    public static class LicenseCheckResult {
        public int code;
        public String message = "Error";

        LicenseCheckResult() {
            code = -1;
        }
    }

    /**
     * Per-symbology settings. decoderType ties an instance to its symbology for
     * GetConfigForDecoder.
     */
    public static class SpecificConfig{
        public boolean enabled;
        public boolean licensed;
        public String typeName;
        public DecoderType decoderType;
        public int minimumLength;
        public int maximumLength;

        /**
         * Returns -1 and leaves the stored range unchanged if minimum is negative or maximum is
         * below minimum. Otherwise it stores both and returns 0. For example, (4, 2) is rejected,
         * while (0, 0) and (3, 3) are accepted.
         */
        public int setLengthRange(int minimum, int maximum){
            if(minimum < 0 || maximum < minimum)
                return -1;
            minimumLength = minimum;
            maximumLength = maximum;
            return 0;
        }
    }

    public static class AztecConfig extends SpecificConfig {

    }

    public static class AztecCompactConfig extends SpecificConfig {

    }

    public static class QRConfig extends SpecificConfig {

    }

    public static class QRMicroConfig extends SpecificConfig {

    }

    public static class Code128Config extends SpecificConfig {

    }

    public static class Code93Config extends SpecificConfig {

    }

    public static class Code39Config extends SpecificConfig {
        /**
         * Chooses whether a Code 39 checksum is used.
         */
        public Code39ChecksumType checksumType;
    }

    /**
     * Uses the same integer lookup pattern as the other enums. Codes 0 and 1 map to Disabled and
     * Enabled.
     */
    public enum Code39ChecksumType{
        Disabled (0),
        Enabled (1);

        private static Map map = new HashMap<>();
        private int value;


        private Code39ChecksumType(int value) {
            this.value = value;
        }

        public static Code39ChecksumType valueOf(int value) {
            return (Code39ChecksumType) map.get(value);
        }

        static {
            for (Code39ChecksumType type : Code39ChecksumType.values()) {
                map.put(type.value, type);
            }
        }
    }

    /**
     * valueOf(int) accepts codes 0 to 2 and returns null for any other code.
     */
    public enum Code11ChecksumType{
        Disabled (0),
        Single (1),
        Double (2);

        private static Map map = new HashMap<>();
        private int value;

        private Code11ChecksumType(int value) {
            this.value = value;
        }

        public static Code11ChecksumType valueOf(int value) {
            return (Code11ChecksumType) map.get(value);
        }

        static {
            for (Code11ChecksumType type : Code11ChecksumType.values()) {
                map.put(type.value, type);
            }
        }
    }

    /**
     * Seven checksum variants with codes 0 to 6. valueOf(7) returns null.
     */
    public enum MsiChecksumType{
        Disabled (0),
        Mod10 (1),
        Mod11 (2),
        Mod1010 (3),
        Mod1110 (4),
        Mod11IBM (5),
        Mod1110IBM (6);

        private static Map map = new HashMap<>();
        private int value;

        private MsiChecksumType(int value) {
            this.value = value;
        }

        public static MsiChecksumType valueOf(int value) {
            return (MsiChecksumType) map.get(value);
        }

        static {
            for (MsiChecksumType type : MsiChecksumType.values()) {
                map.put(type.value, type);
            }
        }
    }

    public static class CodabarConfig extends SpecificConfig {

    }

    public static class Code11Config extends SpecificConfig {
        public Code11ChecksumType checksumType;
    }

    public static class MsiConfig extends SpecificConfig {
        public MsiChecksumType checksumType;
    }

    public static class UpcAConfig extends SpecificConfig {

    }

    public static class UpcEConfig extends SpecificConfig {

    }

    public static class UpcE1Config extends SpecificConfig {

    }

    public static class Ean13Config extends SpecificConfig {

    }

    public static class Ean8Config extends SpecificConfig {

    }

    public static class PDF417Config extends SpecificConfig {

    }

    public static class PDF417MicroConfig extends SpecificConfig {

    }

    public static class DatamatrixConfig extends SpecificConfig {

    }

    /**
     * Holds the global decode settings and one SpecificConfig per symbology. The native
     * initializer fills in its public fields.
     */
    public static class Config {
        public String encodingCharacterSet;
        public BKRect regionOfInterest;
        public DecodingSpeed decodingSpeed;
        public FormattingType formattingType;
        public int maximumResultsCount;
        public int duplicatesDelayMs;

        public AztecConfig Aztec;
        public AztecCompactConfig AztecCompact;
        public QRConfig QR;
        public QRMicroConfig QRMicro;
        public Code128Config Code128;
        public Code93Config Code93;
        public Code39Config Code39;
        public CodabarConfig Codabar;
        public Code11Config Code11;
        public MsiConfig Msi;
        public UpcAConfig UpcA;
        public UpcEConfig UpcE;
        public UpcE1Config UpcE1;
        public Ean13Config Ean13;
        public Ean8Config Ean8;
        public PDF417Config PDF417;
        public PDF417MicroConfig PDF417Micro;
        public DatamatrixConfig Datamatrix;

        /**
         * Filled by InitializeWithLicenseKey in DecoderType order. Index i here describes the same
         * symbology as index i of allDecoders.
         */
        private List<SpecificConfig> allConfigs = new ArrayList<>();
        private List<DecoderType> allDecoders = new ArrayList<DecoderType>();
        public static final int GlobalOption_SetMaximumThreads = 0;
        public static final int GlobalOption_UseGPU = 1;

        int handle;

        /**
         * Resets the region of interest and rebuilds allDecoders from DecoderType.values(), in
         * declaration order. GetEnabledDecoders and GetAvailableDecoders read the list this method
         * fills.
         */
        void ConfigInit(){
            regionOfInterest = new BKRect(0, 0, 100, 100);
            allDecoders.clear();
            for (DecoderType type : DecoderType.values()) {
                allDecoders.add(type);
            }
        }

        /**
         * Linear search that matches each config's decoderType field. Returns null when no entry
         * matches, for example if allConfigs is still empty.
         */
        public SpecificConfig GetConfigForDecoder(DecoderType decoderType){
            for (int i = 0; i < allConfigs.size(); i++) {
                if(allConfigs.get(i).decoderType == decoderType){
                    return allConfigs.get(i);
                }
            }
            return null;
        }

        /**
         * Changes the existing regionOfInterest object in place, so it must already exist, as it
         * does once ConfigInit has run.
         */
        void SetRegionOfInterest(float left, float top, float width, float height){
            regionOfInterest.left = left;
            regionOfInterest.top = top;
            regionOfInterest.width = width;
            regionOfInterest.height = height;
        }

        /**
         * Collects the decoders whose config is enabled, pairing allConfigs index i with
         * allDecoders index i. For example, if only QR at index 2 and Ean8 at index 14 are
         * enabled, ret starts as [QR, Ean8, null, ...], c reaches 2, and the returned array is
         * trimmed to [QR, Ean8].
         */
        public DecoderType[] GetEnabledDecoders(){
            DecoderType[] ret = new DecoderType[allConfigs.size()];
            int c = 0;
            for (int i = 0; i < allConfigs.size(); i++) {
                if(allConfigs.get(i).enabled){
                    ret[c++] = allDecoders.get(i);
                }
            }

            DecoderType[] endResult  = new DecoderType[c];
            for (int i = 0; i < c; i++) {
                endResult[i] = ret[i];
            }
            return endResult;
        }

        /**
         * Returns a new array, so changing it does not alter allDecoders.
         */
        public DecoderType[] GetAvailableDecoders(){
            DecoderType[] ret = new DecoderType[allDecoders.size()];
            for (int i = 0; i < allDecoders.size(); i++) {
                ret[i] =  allDecoders.get(i);
            }

            return ret;
        }

        /**
         * Disables all 18 configs first and then enables only those listed. Every per-symbology
         * field must therefore be non-null. An empty array leaves every decoder disabled, and
         * repeating a type has no further effect.
         */
        public void SetEnabledDecoders(DecoderType[] enabledDecoders){
            Aztec.enabled = false;
            AztecCompact.enabled = false;
            QR.enabled = false;
            QRMicro.enabled = false;
            Code128.enabled = false;
            Code93.enabled = false;
            Code39.enabled = false;
            Code11.enabled = false;
            Codabar.enabled = false;
            Msi.enabled = false;
            UpcA.enabled = false;
            UpcE.enabled = false;
            UpcE1.enabled = false;
            Ean13.enabled = false;
            Ean8.enabled = false;
            PDF417.enabled = false;
            PDF417Micro.enabled = false;
            Datamatrix.enabled = false;

            for (DecoderType decoder : enabledDecoders) {
                // A null element in the array makes the switch on the enum throw
                // NullPointerException.
                switch (decoder){
                    case Aztec:
                        Aztec.enabled = true;
                        break;
                    case Code11:
                        Code11.enabled = true;
                        break;
                    case Code128:
                        Code128.enabled = true;
                        break;
                    case Code39:
                        Code39.enabled = true;
                        break;
                    case Code93:
                        Code93.enabled = true;
                        break;
                    case Codabar:
                        Codabar.enabled = true;
                        break;
                    case AztecCompact:
                        AztecCompact.enabled = true;
                        break;
                    case Datamatrix:
                        Datamatrix.enabled = true;
                        break;
                    case Ean13:
                        Ean13.enabled = true;
                        break;
                    case Ean8:
                        Ean8.enabled = true;
                        break;
                    case Msi:
                        Msi.enabled = true;
                        break;
                    case PDF417:
                        PDF417.enabled = true;
                        break;
                    case PDF417Micro:
                        PDF417Micro.enabled = true;
                        break;
                    case QR:
                        QR.enabled = true;
                        break;
                    case QRMicro:
                        QRMicro.enabled = true;
                        break;
                    case UpcA:
                        UpcA.enabled = true;
                        break;
                    case UpcE:
                        UpcE.enabled = true;
                        break;
                    case UpcE1:
                        UpcE1.enabled = true;
                        break;
                }
            }
        }
    }

    /**
     * One byte per pixel in row-major order, with a stride equal to width. BitmapToBKImage builds
     * pixel arrays of width * height bytes.
     */
    public static class BKImage {
        public int width;
        public int height;
        public byte[] pixels;

        public BKImage(byte[] pixels, int w, int h){
            this.pixels = pixels;
            width = w;
            height = h;
        }
    }

    public static native String GetLicensingErrorMessage();
    public static native String GetDeviceId();
    /**
     * Called only through InitializeWithLicenseKey, which checks the arguments and then fills in
     * the returned config's allConfigs.
     */
    private static native Config InitializeWithLicenseKeyNoCallback(Context context, String licenseKey);
    public static native LicenseCheckResult ProccessServerResponse(String serverResponse);
    public static native void SetCustomOption(Config config, String optionName, int optionValue);
    public static native int GetCustomOption(Config config, String optionName);
    public static native int SetGlobalOption(int optionName, int optionValue);
    public static native int GetGlobalOption(int optionName);
    public static native String GetLibVersion();

    public native static Result[] DecodeImage(Config config, BKImage image);
    public native static int DecodeImageAsync(Config config, BKImage image, DecodingBKImageResultListener listener);
    public native static int DecodeImageAsync(Config config, Image image, DecodingImageResultListener listener);
    public native static int BitmapARGBToGrayscaleArray(Bitmap from, byte[] to);

    /**
     * The checks run in this order: key, then context, then Application type. Any failure throws
     * IllegalStateException before the listener is stored or native code is called.
     */
    public static Config InitializeWithLicenseKey(Context context, String licenseKey, LicenseCheckListener licenseCheckListener) {
        if(licenseKey == null){
            throw new IllegalStateException("Key can't be null");
        }
        if(context == null){
            throw new IllegalStateException("Context can't be null");
        }
        if(!(context instanceof Application)){
            throw new IllegalStateException("Context must be application context");
        }

        // A null listener is stored as a reference whose get returns null, so no callback is made.
        Syledex.licenseCheckListener = new WeakReference<LicenseCheckListener>(licenseCheckListener);

        Config ret = InitializeWithLicenseKeyNoCallback(context, licenseKey);
        // The order must match the DecoderType declaration order, Aztec through Datamatrix,
        // because GetEnabledDecoders pairs this list with allDecoders by index.
        ret.allConfigs.add(ret.Aztec);
        ret.allConfigs.add(ret.AztecCompact);
        ret.allConfigs.add(ret.QR);
        ret.allConfigs.add(ret.QRMicro);
        ret.allConfigs.add(ret.Code128);
        ret.allConfigs.add(ret.Code93);
        ret.allConfigs.add(ret.Code39);
        ret.allConfigs.add(ret.Codabar);
        ret.allConfigs.add(ret.Code11);
        ret.allConfigs.add(ret.Msi);
        ret.allConfigs.add(ret.UpcA);
        ret.allConfigs.add(ret.UpcE);
        ret.allConfigs.add(ret.UpcE1);
        ret.allConfigs.add(ret.Ean13);
        ret.allConfigs.add(ret.Ean8);
        ret.allConfigs.add(ret.PDF417);
        ret.allConfigs.add(ret.PDF417Micro);
        ret.allConfigs.add(ret.Datamatrix);

        return ret;
    }

    /**
     * Tries up to three grayscale conversions in turn. The first is the native converter on the
     * original bitmap, used only when it is already ARGB_8888. The second is the native converter
     * on an ARGB_8888 copy. The last is a Java loop. A native return value of 1 means success, and
     * any other value moves on to the next step.
     */
    public static BKImage BitmapToBKImage(Bitmap bitmap){
        Bitmap.Config config = bitmap.getConfig();

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        byte[] imgData = new byte[width * height];
        int r = 0;
        if(config == Bitmap.Config.ARGB_8888){
            r = BitmapARGBToGrayscaleArray(bitmap, imgData);
        }
        // If the bitmap is not ARGB_8888, r is still 0 here, so control goes straight to the
        // copying path.
        if(r == 1)
        {
            return new BKImage(imgData, width, height);
        }
        else
        {
            // Drawing the source at (0, 0) with a default Paint turns any bitmap config into
            // ARGB_8888. The caller's bitmap is left untouched, and only this temporary copy is
            // recycled.
            Bitmap argbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(argbBitmap);
            canvas.drawBitmap(bitmap,0,0, new Paint());
            r = BitmapARGBToGrayscaleArray(argbBitmap, imgData);
            if(r == 1)
            {
                argbBitmap.recycle();
                return new BKImage(imgData, width, height);
            }

            // The stride equals width, so pixels[i] is the pixel at row i / width and column i %
            // width.
            int[] pixels = new int[width * height];
            argbBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            int red;
            int green;
            int blue;
            int gray;

            byte[] grayData = new byte[width * height];

            for (int i = 0; i < pixels.length; ++i) {
                // Each channel is shifted down and masked to 0 to 255. The alpha bits 24 to 31 are
                // never read, so transparency has no effect on the gray value.
                red = (pixels[i] >> 16) & 0xFF;
                green = (pixels[i] >> 8) & 0xFF;
                blue = (pixels[i]) & 0xFF;
                // A weighted sum whose weights add up to 1.0. A mid-gray pixel 0xFF808080 gives
                // 0.299*128 + 0.587*128 + 0.114*128 = 128. Pure red 0xFFFF0000 gives 0.299*255 =
                // 76.245, which truncates to 76.
                gray = (int) (0.299 * red + 0.587 * green + 0.114 * blue);

                // The clamps keep the value within 0 to 255 before it is narrowed to a byte.
                if(gray < 0)
                    gray = 0;
                if(gray > 255)
                    gray = 255;

                // Java bytes are signed, so gray values above 127 are stored as negative numbers.
                // For example, 128 is stored as -128, and readers must mask with 0xFF to get 128
                // back.
                grayData[i] = (byte)(gray);
            }

            BKImage image = new BKImage(grayData, width, height);
            argbBitmap.recycle();
            return image;
        }
    }

    /**
     * Called from LicenseServerTask on its worker thread, at most once per stored listener.
     */
    public interface LicenseCheckListener {
        void onLicenseCheck(LicenseCheckResult result);
    }

    /**
     * The listener for the DecodeImageAsync overload that takes an android.media.Image. It
     * receives the results together with that Image.
     */
    public interface DecodingImageResultListener {
        void onDecoded(Result[] results, Image image);
    }

    /**
     * The listener for the DecodeImageAsync overload that takes a BKImage. It receives the results
     * together with that BKImage.
     */
    public interface DecodingBKImageResultListener {
        void onDecoded(Result[] results, BKImage image);
    }
}
