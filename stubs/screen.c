/*
 * Stand-in, not the add-on's code: the device's native screen libraries scrcopy and jniscreenshot50,
 * which read the screen on a device. The build compiles this file into both names. Its screen is the
 * binary PPM (P6) image whose path is the Java system property stub.screen.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define RGBA_8888 1 /* android.graphics.PixelFormat.RGBA_8888 */

/* Error details: 1 stub.screen unset, 2 image unreadable, 3 not a P6 image with 8-bit samples. */
static unsigned char *read_screen(JNIEnv *env, int *width, int *height, int *error)
{
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getProperty, (*env)->NewStringUTF(env, "stub.screen"));
    if (path == NULL)
    {
        *error = 1;
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL)
    {
        *error = 2;
        return NULL;
    }
    int maxval = 0;
    unsigned char *rgb = NULL;
    size_t size = 0;
    if (fscanf(file, "P6 %d %d %d", width, height, &maxval) != 3 || fgetc(file) == EOF
        || *width <= 0 || *height <= 0 || maxval <= 0 || maxval > 255)
    {
        *error = 3;
    }
    else
    {
        size = (size_t) *width * *height * 3;
        rgb = malloc(size);
        if (rgb != NULL && fread(rgb, 1, size, file) != size)
        {
            free(rgb);
            rgb = NULL;
        }
        *error = rgb == NULL ? 2 : 0;
    }
    fclose(file);
    return rgb;
}

/* [0] error code, [1] width, [2] height, [3] row bytes, [4] rotation, [5] pixel format, [6] detailed error code */
JNIEXPORT jintArray JNICALL Java_com_ixnevan_incomingrcaddonlib_JNICaptureScreen_jniCaptureScreen(JNIEnv *env, jobject self)
{
    int width = 0, height = 0, error = 0;
    unsigned char *rgb = read_screen(env, &width, &height, &error);
    free(rgb);
    jint info[7] = { error != 0, width, height, width * 4, 0, RGBA_8888, error };
    if (error != 0)
    {
        info[1] = info[2] = info[3] = 0;
    }
    jintArray result = (*env)->NewIntArray(env, 7);
    (*env)->SetIntArrayRegion(env, result, 0, 7, info);
    return result;
}

/* Writes the screen as RGBA_8888 into the descriptor, no more than size bytes; 0 on success. */
JNIEXPORT jint JNICALL Java_com_ixnevan_incomingrcaddonlib_JNICaptureScreen_jniCopyScreenshotData(JNIEnv *env, jobject self,
    jobject descriptor, jint size, jint width, jint height, jint stride, jint format, jint rotation)
{
    if (descriptor == NULL)
    {
        return 1;
    }
    int fd = (*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, descriptor), "fd", "I"));
    int screenWidth = 0, screenHeight = 0, error = 0;
    unsigned char *rgb = read_screen(env, &screenWidth, &screenHeight, &error);
    if (rgb == NULL)
    {
        return 2;
    }
    size_t pixels = (size_t) screenWidth * screenHeight;
    size_t length = pixels * 4 < (size_t) (size > 0 ? size : 0) ? pixels * 4 : (size_t) (size > 0 ? size : 0);
    unsigned char *rgba = malloc(pixels * 4);
    for (size_t i = 0; rgba != NULL && i < pixels; i++)
    {
        rgba[i * 4] = rgb[i * 3];
        rgba[i * 4 + 1] = rgb[i * 3 + 1];
        rgba[i * 4 + 2] = rgb[i * 3 + 2];
        rgba[i * 4 + 3] = 255;
    }
    free(rgb);
    size_t written = 0;
    while (rgba != NULL && written < length)
    {
        ssize_t n = write(fd, rgba + written, length - written);
        if (n <= 0)
        {
            break;
        }
        written += (size_t) n;
    }
    free(rgba);
    return written == length && length > 0 ? 0 : 3;
}
