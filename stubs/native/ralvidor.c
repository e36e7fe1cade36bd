/*
 * Stand-in for the voice-chat engine's native library: the JNI side of RalviDorInternal's native
 * methods. It reports each call it receives and answers 0 where a value is returned.
 */
#include "report.h"

#define RALVIDOR(name) Java_com_ralvidor_rtc_internal_RalviDorInternal_##name

JNIEXPORT void JNICALL RALVIDOR(deliverMsgFromMainThread)(JNIEnv *env, jobject self, jint type, jstring message) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    char line[1024];
    snprintf(line, sizeof line, "deliverMsgFromMainThread %d %s", (int) type, text);
    (*env)->ReleaseStringUTFChars(env, message, text);
    report(env, "ralvidor", line);
}

JNIEXPORT jint JNICALL RALVIDOR(nativeSetNetworkType)(JNIEnv *env, jobject self, jint type) {
    char line[64];
    snprintf(line, sizeof line, "nativeSetNetworkType %d", (int) type);
    report(env, "ralvidor", line);
    return 0;
}

JNIEXPORT void JNICALL RALVIDOR(nativeSetEchoCancellation)(JNIEnv *env, jobject self, jboolean enable) {
    report(env, "ralvidor", enable ? "nativeSetEchoCancellation true" : "nativeSetEchoCancellation false");
}

JNIEXPORT void JNICALL RALVIDOR(nativeSetAndroidMediaStream)(JNIEnv *env, jobject self, jboolean enable) {
    report(env, "ralvidor", enable ? "nativeSetAndroidMediaStream true" : "nativeSetAndroidMediaStream false");
}

JNIEXPORT jint JNICALL RALVIDOR(nativeSetStreamVolume)(JNIEnv *env, jobject self, jint volume) {
    char line[64];
    snprintf(line, sizeof line, "nativeSetStreamVolume %d", (int) volume);
    report(env, "ralvidor", line);
    return 0;
}

JNIEXPORT void JNICALL RALVIDOR(nativePermissionsResult)(JNIEnv *env, jobject self, jboolean granted, jint code) {
    char line[64];
    snprintf(line, sizeof line, "nativePermissionsResult %s %d", granted ? "true" : "false", (int) code);
    report(env, "ralvidor", line);
}
