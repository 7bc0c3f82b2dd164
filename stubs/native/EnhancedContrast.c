/*
 * Stand-in for the device's libEnhancedContrast, which is not available: the native side of
 * com.tallavia.prodigi.common.ui.enhancedcontrast.LutFilterNative. Each source pixel's grey level
 * (0..255) picks a colour from the 256-entry lookup table; the pixel keeps its own alpha. Pixels
 * are read and written through Bitmap's own getPixels/setPixels. Returns 0, or -1 on bad input.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL
Java_com_tallavia_prodigi_common_ui_enhancedcontrast_LutFilterNative_directFilter(
        JNIEnv *env, jclass clazz, jobject source, jobject destination, jintArray lut) {
    if (source == NULL || destination == NULL || lut == NULL || (*env)->GetArrayLength(env, lut) < 256) {
        return -1;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, source);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jint width = (*env)->CallIntMethod(env, source, getWidth);
    jint height = (*env)->CallIntMethod(env, source, getHeight);
    if ((*env)->CallIntMethod(env, destination, getWidth) < width
            || (*env)->CallIntMethod(env, destination, getHeight) < height) {
        return -1;
    }

    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL) {
        return -1;
    }
    (*env)->CallVoidMethod(env, source, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }

    jint table[256];
    (*env)->GetIntArrayRegion(env, lut, 0, 256, table);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint i = 0; i < width * height; i++) {
        unsigned int c = (unsigned int) p[i];
        unsigned int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        unsigned int level = (r * 299 + g * 587 + b * 114) / 1000;
        p[i] = (jint) ((c & 0xff000000u) | ((unsigned int) table[level] & 0x00ffffffu));
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);

    (*env)->CallVoidMethod(env, destination, setPixels, pixels, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
