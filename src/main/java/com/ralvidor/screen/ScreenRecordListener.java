package com.ralvidor.screen;

/**
 * Recording status: type 1 started, 2 paused, 3 resumed, 0 ended (code 0 after a recording, -1
 * when capture was refused or failed); duration in milliseconds and the file's path.
 */
public interface ScreenRecordListener {
    void onRecordStatus(int type, int code, int duration, String path);
}
