/*
 * Stand-in for libSyledex, the maker's native decoding and licensing engine, which can't be had.
 * It holds the native methods that com.syledex.Syledex declares and does what their Java callers
 * expect, except decoding itself: it knows no valid licence key, so no symbology is ever licensed
 * and no barcode is ever found. The licence check asks the server named by the system property
 * syledex.licenseServer and takes its refusal.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define SYLEDEX_CLASS "com/syledex/Syledex"
#define YUV_420_888 0x23
#define MAX_CUSTOM_OPTIONS 256

static const char *DECODERS[] = {
    "Aztec", "AztecCompact", "QR", "QRMicro", "Code128", "Code93", "Code39", "Codabar", "Code11",
    "Msi", "UpcA", "UpcE", "UpcE1", "Ean13", "Ean8", "PDF417", "PDF417Micro", "Datamatrix"
};
#define DECODER_COUNT (sizeof(DECODERS) / sizeof(DECODERS[0]))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char licensingError[512] = "The license key is not valid";
static int globalOptions[2] = {1, 0}; /* maximum threads, use GPU */
static int nextHandle = 0;

static struct {
    int handle;
    char name[64];
    int value;
} customOptions[MAX_CUSTOM_OPTIONS];
static int customOptionCount = 0;

static jobject enumValue(JNIEnv *env, const char *enumClass, const char *name) {
    char signature[128];
    jclass cls = (*env)->FindClass(env, enumClass);
    snprintf(signature, sizeof signature, "L%s;", enumClass);
    return (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, signature));
}

static jstring systemProperty(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
}

/* Appends text to out, percent-encoding all but the unreserved characters of a URL */
static void appendEncoded(char *out, size_t size, const char *text) {
    size_t n = strlen(out);
    for (; *text && n + 4 < size; text++) {
        unsigned char c = (unsigned char) *text;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || strchr("-._~", c)) {
            out[n++] = c;
        } else {
            n += snprintf(out + n, size - n, "%%%02X", c);
        }
    }
    out[n] = 0;
}

static void deviceId(char *out, size_t size) {
    char host[256] = "";
    unsigned long hash = 5381;
    gethostname(host, sizeof host - 1);
    for (const char *c = host; *c; c++) {
        hash = hash * 33 + (unsigned char) *c;
    }
    snprintf(out, size, "SDX-%016lx", hash);
}

JNIEXPORT jstring JNICALL Java_com_syledex_Syledex_GetDeviceId(JNIEnv *env, jclass cls) {
    char id[64];
    deviceId(id, sizeof id);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_syledex_Syledex_GetLibVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "engine stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_com_syledex_Syledex_GetLicensingErrorMessage(JNIEnv *env, jclass cls) {
    jstring message;
    pthread_mutex_lock(&lock);
    message = (*env)->NewStringUTF(env, licensingError);
    pthread_mutex_unlock(&lock);
    return message;
}

JNIEXPORT jobject JNICALL Java_com_syledex_Syledex_InitializeWithLicenseKeyNoCallback(JNIEnv *env, jclass cls, jobject context, jstring licenseKey) {
    char className[128], signature[128], url[2048], id[64];
    jclass configClass = (*env)->FindClass(env, SYLEDEX_CLASS "$Config");
    jobject config = (*env)->NewObject(env, configClass, (*env)->GetMethodID(env, configClass, "<init>", "()V"));

    for (size_t i = 0; i < DECODER_COUNT; i++) {
        snprintf(className, sizeof className, SYLEDEX_CLASS "$%sConfig", DECODERS[i]);
        jclass specificClass = (*env)->FindClass(env, className);
        jobject specific = (*env)->NewObject(env, specificClass, (*env)->GetMethodID(env, specificClass, "<init>", "()V"));
        (*env)->SetObjectField(env, specific, (*env)->GetFieldID(env, specificClass, "typeName", "Ljava/lang/String;"), (*env)->NewStringUTF(env, DECODERS[i]));
        (*env)->SetObjectField(env, specific, (*env)->GetFieldID(env, specificClass, "decoderType", "L" SYLEDEX_CLASS "$DecoderType;"), enumValue(env, SYLEDEX_CLASS "$DecoderType", DECODERS[i]));
        (*env)->SetBooleanField(env, specific, (*env)->GetFieldID(env, specificClass, "enabled", "Z"), JNI_TRUE);
        (*env)->SetBooleanField(env, specific, (*env)->GetFieldID(env, specificClass, "licensed", "Z"), JNI_FALSE);
        if (!strcmp(DECODERS[i], "Code39") || !strcmp(DECODERS[i], "Code11") || !strcmp(DECODERS[i], "Msi")) {
            snprintf(signature, sizeof signature, SYLEDEX_CLASS "$%sChecksumType", DECODERS[i]);
            jobject disabled = enumValue(env, signature, "Disabled");
            snprintf(signature, sizeof signature, "L" SYLEDEX_CLASS "$%sChecksumType;", DECODERS[i]);
            (*env)->SetObjectField(env, specific, (*env)->GetFieldID(env, specificClass, "checksumType", signature), disabled);
        }
        snprintf(signature, sizeof signature, "L%s;", className);
        (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, configClass, DECODERS[i], signature), specific);
    }
    (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, configClass, "decodingSpeed", "L" SYLEDEX_CLASS "$DecodingSpeed;"), enumValue(env, SYLEDEX_CLASS "$DecodingSpeed", "Normal"));
    (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, configClass, "formattingType", "L" SYLEDEX_CLASS "$FormattingType;"), enumValue(env, SYLEDEX_CLASS "$FormattingType", "Disabled"));
    (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, configClass, "encodingCharacterSet", "Ljava/lang/String;"), (*env)->NewStringUTF(env, ""));
    pthread_mutex_lock(&lock);
    (*env)->SetIntField(env, config, (*env)->GetFieldID(env, configClass, "handle", "I"), ++nextHandle);
    snprintf(licensingError, sizeof licensingError, "The license key is not valid");
    pthread_mutex_unlock(&lock);

    /* The online check: <server>?key=<key>&device=<id>, or an empty URL with no server set */
    url[0] = 0;
    jstring server = systemProperty(env, "syledex.licenseServer");
    if (server != NULL) {
        const char *serverChars = (*env)->GetStringUTFChars(env, server, NULL);
        const char *keyChars = (*env)->GetStringUTFChars(env, licenseKey, NULL);
        deviceId(id, sizeof id);
        snprintf(url, sizeof url, "%s?key=", serverChars);
        appendEncoded(url, sizeof url, keyChars);
        strncat(url, "&device=", sizeof url - strlen(url) - 1);
        appendEncoded(url, sizeof url, id);
        (*env)->ReleaseStringUTFChars(env, licenseKey, keyChars);
        (*env)->ReleaseStringUTFChars(env, server, serverChars);
    }
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "CallServer", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, url));
    return config;
}

/* The answer is read, but the stand-in never accepts: the code stays -1 */
JNIEXPORT jobject JNICALL Java_com_syledex_Syledex_ProccessServerResponse(JNIEnv *env, jclass cls, jstring serverResponse) {
    jclass resultClass = (*env)->FindClass(env, SYLEDEX_CLASS "$LicenseCheckResult");
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    jstring message = (*env)->NewStringUTF(env, "No answer came from the license server");

    if (serverResponse != NULL) {
        jclass jsonClass = (*env)->FindClass(env, "org/json/JSONObject");
        jobject json = (*env)->NewObject(env, jsonClass, (*env)->GetMethodID(env, jsonClass, "<init>", "(Ljava/lang/String;)V"), serverResponse);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            message = (*env)->NewStringUTF(env, "The license server's answer is not valid");
        } else {
            jmethodID optString = (*env)->GetMethodID(env, jsonClass, "optString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
            message = (jstring) (*env)->CallObjectMethod(env, json, optString, (*env)->NewStringUTF(env, "message"), message);
        }
    }
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "code", "I"), -1);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultClass, "message", "Ljava/lang/String;"), message);

    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    pthread_mutex_lock(&lock);
    snprintf(licensingError, sizeof licensingError, "%s", chars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, message, chars);
    return result;
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_SetGlobalOption(JNIEnv *env, jclass cls, jint optionName, jint optionValue) {
    if (optionName < 0 || optionName > 1) return -1;
    pthread_mutex_lock(&lock);
    globalOptions[optionName] = optionValue;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_GetGlobalOption(JNIEnv *env, jclass cls, jint optionName) {
    if (optionName < 0 || optionName > 1) return -1;
    return globalOptions[optionName];
}

static int configHandle(JNIEnv *env, jobject config) {
    return (*env)->GetIntField(env, config, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "handle", "I"));
}

/* Index of the option of that config, or -1 */
static int findCustomOption(int handle, const char *name) {
    for (int i = 0; i < customOptionCount; i++) {
        if (customOptions[i].handle == handle && !strcmp(customOptions[i].name, name)) return i;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_syledex_Syledex_SetCustomOption(JNIEnv *env, jclass cls, jobject config, jstring optionName, jint optionValue) {
    int handle = configHandle(env, config);
    const char *name = (*env)->GetStringUTFChars(env, optionName, NULL);
    pthread_mutex_lock(&lock);
    int i = findCustomOption(handle, name);
    if (i < 0 && customOptionCount < MAX_CUSTOM_OPTIONS) {
        i = customOptionCount++;
        customOptions[i].handle = handle;
        snprintf(customOptions[i].name, sizeof customOptions[i].name, "%s", name);
    }
    if (i >= 0) customOptions[i].value = optionValue;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, optionName, name);
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_GetCustomOption(JNIEnv *env, jclass cls, jobject config, jstring optionName) {
    int handle = configHandle(env, config);
    const char *name = (*env)->GetStringUTFChars(env, optionName, NULL);
    pthread_mutex_lock(&lock);
    int i = findCustomOption(handle, name);
    int value = i < 0 ? -1 : customOptions[i].value;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, optionName, name);
    return value;
}

/*
 * Only symbologies that are enabled and licensed are decoded. The stand-in licenses none (every
 * config it makes has licensed = false) and holds no decoder, so the result is always empty.
 */
static jobjectArray decode(JNIEnv *env, jobject config) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, SYLEDEX_CLASS "$Result"), NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_syledex_Syledex_DecodeImage(JNIEnv *env, jclass cls, jobject config, jobject image) {
    return decode(env, config);
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_DecodeImageAsync__Lcom_syledex_Syledex_00024Config_2Lcom_syledex_Syledex_00024BKImage_2Lcom_syledex_Syledex_00024DecodingBKImageResultListener_2(JNIEnv *env, jclass cls, jobject config, jobject image, jobject listener) {
    jobjectArray results = decode(env, config);
    jmethodID onDecoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onDecoded", "([L" SYLEDEX_CLASS "$Result;L" SYLEDEX_CLASS "$BKImage;)V");
    (*env)->CallVoidMethod(env, listener, onDecoded, results, image);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syledex_Syledex_DecodeImageAsync__Lcom_syledex_Syledex_00024Config_2Landroid_media_Image_2Lcom_syledex_Syledex_00024DecodingImageResultListener_2(JNIEnv *env, jclass cls, jobject config, jobject image, jobject listener) {
    if (image == NULL) return -1;
    jint format = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, (*env)->FindClass(env, "android/media/Image"), "getFormat", "()I"));
    if ((*env)->ExceptionCheck(env) || format != YUV_420_888) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jobjectArray results = decode(env, config);
    jmethodID onDecoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onDecoded", "([L" SYLEDEX_CLASS "$Result;Landroid/media/Image;)V");
    (*env)->CallVoidMethod(env, listener, onDecoded, results, image);
    return 0;
}

/* One gray byte a pixel, 0.299 R + 0.587 G + 0.114 B; 1 on success, 0 for another config or a short array */
JNIEXPORT jint JNICALL Java_com_syledex_Syledex_BitmapARGBToGrayscaleArray(JNIEnv *env, jclass cls, jobject bitmap, jbyteArray to) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject config = (*env)->CallObjectMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    if (!(*env)->IsSameObject(env, config, enumValue(env, "android/graphics/Bitmap$Config", "ARGB_8888"))) return 0;
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (to == NULL || (*env)->GetArrayLength(env, to) < width * height) return 0;

    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"), pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    jbyte *gray = (*env)->GetByteArrayElements(env, to, NULL);
    for (jint i = 0; i < width * height; i++) {
        int red = (argb[i] >> 16) & 0xFF, green = (argb[i] >> 8) & 0xFF, blue = argb[i] & 0xFF;
        gray[i] = (jbyte) (int) (0.299 * red + 0.587 * green + 0.114 * blue);
    }
    (*env)->ReleaseByteArrayElements(env, to, gray, 0);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    return 1;
}
