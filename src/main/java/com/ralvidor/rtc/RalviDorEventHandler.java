package com.ralvidor.rtc;

/**
 * The game's receiver of voice-chat events; RalviDorInternal.onCallBackEvent dispatches each event
 * type to one of these on the main thread.
 */
public interface RalviDorEventHandler {
    void onJoinRoomSuccess(String roomName, String memberId);

    void onJoinRoomFailed(int code);

    void onChangeRoom(boolean success);

    void onLeaveRoom(int code);

    void onError(int code);

    void onWarning(int code);

    void onAudioVolumeIndication(String volumeInfo);

    void onMusicStop(boolean finished, String musicInfo);

    void onEnableMic(int code);

    void onDisableMic(boolean disabled);

    void onChangeRoomAudioType(int code, int audioType);

    void onChangeRoomQuality(int level, int score, String detail);
}
