/*
 * Stand-in for the phone's LED and security driver library "servicemenu", which this machine
 * lacks. It keeps the LED channels' colours and the security state in memory; the state that the
 * phone would hold (rooting status, key-control entries) is set by a run or a test through
 * com.sonyericsson.driver.NativeDriver.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CHANNELS 7
#define MAX_ENTRIES 16
#define DEVICE_ID 3

static int device_open = 0;
static jint led_color[CHANNELS];
static jint rooting_status = -1;
static int entry_count = 0;
static char *entries[3][MAX_ENTRIES];

JNIEXPORT jint JNICALL
Java_com_sonyericsson_android_servicemenu_servicetests_JniMethod_initDevice(JNIEnv *env, jclass cls)
{
    device_open = 1;
    return DEVICE_ID;
}

JNIEXPORT void JNICALL
Java_com_sonyericsson_android_servicemenu_servicetests_JniMethod_finalizeDevice(JNIEnv *env,
        jclass cls, jint id)
{
    if (id == DEVICE_ID) {
        device_open = 0;
    }
}

/* Sets a channel's colour; 0 on success, -1 for a closed device or an unknown channel. */
JNIEXPORT jint JNICALL
Java_com_sonyericsson_android_servicemenu_servicetests_JniMethod_setRGBColor(JNIEnv *env,
        jclass cls, jint id, jint channel, jint color, jint brightness, jint on_ms, jint off_ms,
        jint extra)
{
    if (!device_open || id != DEVICE_ID || channel < 1 || channel >= CHANNELS) {
        return -1;
    }
    led_color[channel] = color;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_sonyericsson_android_servicemenu_servicetests_JniMethod_getRootingStatus(JNIEnv *env,
        jclass cls)
{
    return rooting_status;
}

/* Fills the three arrays with the key-control entries and returns how many there are. */
JNIEXPORT jint JNICALL
Java_com_sonyericsson_android_servicemenu_servicetests_JniMethod_getKeyCtrlVerify(JNIEnv *env,
        jclass cls, jobjectArray names, jobjectArray statuses, jobjectArray actives)
{
    jobjectArray out[3] = {names, statuses, actives};
    int n = entry_count;
    for (int k = 0; k < 3; k++) {
        if (out[k] == NULL) {
            return -1;
        }
        if ((*env)->GetArrayLength(env, out[k]) < n) {
            n = (*env)->GetArrayLength(env, out[k]);
        }
    }
    for (int i = 0; i < n; i++) {
        for (int k = 0; k < 3; k++) {
            jstring s = (*env)->NewStringUTF(env, entries[k][i]);
            (*env)->SetObjectArrayElement(env, out[k], i, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    return n;
}

JNIEXPORT void JNICALL
Java_com_sonyericsson_driver_NativeDriver_setRootingStatus(JNIEnv *env, jclass cls, jint status)
{
    rooting_status = status;
}

JNIEXPORT void JNICALL
Java_com_sonyericsson_driver_NativeDriver_setKeyCtrlEntries(JNIEnv *env, jclass cls,
        jobjectArray names, jobjectArray statuses, jobjectArray actives)
{
    jobjectArray in[3] = {names, statuses, actives};
    for (int k = 0; k < 3; k++) {
        for (int i = 0; i < entry_count; i++) {
            free(entries[k][i]);
        }
    }
    entry_count = (*env)->GetArrayLength(env, names);
    if (entry_count > MAX_ENTRIES) {
        entry_count = MAX_ENTRIES;
    }
    for (int k = 0; k < 3; k++) {
        for (int i = 0; i < entry_count; i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, in[k], i);
            const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
            entries[k][i] = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
}

JNIEXPORT jint JNICALL
Java_com_sonyericsson_driver_NativeDriver_getLedColor(JNIEnv *env, jclass cls, jint channel)
{
    return (channel >= 1 && channel < CHANNELS) ? led_color[channel] : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_sonyericsson_driver_NativeDriver_isDeviceOpen(JNIEnv *env, jclass cls)
{
    return device_open ? JNI_TRUE : JNI_FALSE;
}
