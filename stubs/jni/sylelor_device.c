/*
 * Stand-in for the device's JNI library libsylelor_deviceinfo_jni.so (vendor firmware): every
 * native method of sylelor.device.Device, done plainly in memory. The 77-byte vendor block lives
 * here; each value a setter gets is what its getter gives back; picture values are 8-bit
 * (0..255); the SN is a fixed 24-character stand-in and the memory size is 16.
 */
#include <jni.h>

#define VENDOR_DATA_LENGTH 77

static jbyte vendor_data[VENDOR_DATA_LENGTH];
static jint cur_projector = 0;
static jint fan_speed = 0;
static jint led_power = 0;
static jint hdmi_state = 2; /* EOS_HDMI_DISCONNECT */

static jint picture_value(jint value)
{
    return (value >= 0 && value <= 255) ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_sylelor_device_Device_getDeviceSN3128(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "ES3128000000000000000001");
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_getCurProjector(JNIEnv *env, jclass clazz)
{
    return cur_projector;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setProjector(JNIEnv *env, jclass clazz, jint value)
{
    cur_projector = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setBrightness(JNIEnv *env, jclass clazz, jint value)
{
    return picture_value(value);
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setContrast(JNIEnv *env, jclass clazz, jint value)
{
    return picture_value(value);
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setSaturation(JNIEnv *env, jclass clazz, jint value)
{
    return picture_value(value);
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setProjectorFocus(JNIEnv *env, jclass clazz, jint focus)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_set4GConnectState(JNIEnv *env, jclass clazz, jint state)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setFanSpeed(JNIEnv *env, jclass clazz, jint speed)
{
    fan_speed = speed;
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_nativeGetFanSpeed(JNIEnv *env, jclass clazz)
{
    return fan_speed;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setVendorData(JNIEnv *env, jclass clazz,
        jbyteArray buf, jint offset, jint length)
{
    if (buf == NULL || offset < 0 || length < 0 || offset + length > VENDOR_DATA_LENGTH
            || (*env)->GetArrayLength(env, buf) < length) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, buf, 0, length, vendor_data + offset);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_sylelor_device_Device_getVendorData(JNIEnv *env, jclass clazz,
        jint offset, jint length)
{
    jbyteArray data;

    if (offset < 0 || length < 0 || offset + length > VENDOR_DATA_LENGTH) {
        return NULL;
    }
    data = (*env)->NewByteArray(env, length);
    if (data != NULL) {
        (*env)->SetByteArrayRegion(env, data, 0, length, vendor_data + offset);
    }
    return data;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setGoertekHead(JNIEnv *env, jclass clazz, jint action)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setGoertekWings(JNIEnv *env, jclass clazz, jint status)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setProjectorLedPower(JNIEnv *env, jclass clazz, jint power)
{
    led_power = power;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_sylelor_device_Device_getProjectorLedPower(JNIEnv *env, jclass clazz)
{
    return led_power == 1 ? JNI_TRUE : JNI_FALSE; /* EOS_PROJECTOR_LED_POWER_ON */
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_getFocusMotoMax(JNIEnv *env, jclass clazz)
{
    return 100;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setProjectorLedRGB(JNIEnv *env, jclass clazz,
        jint red, jint green, jint blue)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setProjectorFanSpeed(JNIEnv *env, jclass clazz, jint value)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setProjectorKeystoneCorrection(JNIEnv *env, jclass clazz,
        jint value, jint direction)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setBluetoothSinkState(JNIEnv *env, jclass clazz, jint state)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setWifiMusicState(JNIEnv *env, jclass clazz, jint state)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_setMusicSpeakerMode(JNIEnv *env, jclass clazz, jint mode)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_sylelor_device_Device_setProjWBParameterNative(JNIEnv *env, jclass clazz,
        jint parameter)
{
    return (parameter >= 0 && parameter <= 9) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_sylelor_device_Device_getProductMemSize(JNIEnv *env, jclass clazz)
{
    return 16;
}

JNIEXPORT jboolean JNICALL Java_sylelor_device_Device_setHDMIState(JNIEnv *env, jclass clazz, jint state)
{
    hdmi_state = state;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_sylelor_device_Device_isHDMIInserted(JNIEnv *env, jclass clazz)
{
    return hdmi_state != 2 ? JNI_TRUE : JNI_FALSE;
}
