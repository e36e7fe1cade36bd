/*
 * Stand-in for the game's native library libscene: of it, the Java side calls only
 * NetworkManager.updateNetworkHandles, and this reports each pair of handles it receives.
 */
#include "report.h"

JNIEXPORT void JNICALL Java_com_quadania_bob_NetworkManager_updateNetworkHandles(
        JNIEnv *env, jobject self, jlong wifiHandle, jlong cellularHandle) {
    char line[96];
    snprintf(line, sizeof line, "updateNetworkHandles wifi=%lld cellular=%lld",
             (long long) wifiHandle, (long long) cellularHandle);
    report(env, "scene", line);
}
