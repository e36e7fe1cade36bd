/*
 * Shared by the native stand-ins: each call they receive is reported on one line, both to
 * standard output and to Android's log under the library's tag, so that a run or a test reads it.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *tag, const char *line) {
    printf("%s: %s\n", tag, line);
    fflush(stdout);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, line));
}
