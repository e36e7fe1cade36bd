/*
 * Records the screen to an MP4 file through one shared instance that every caller reaches through
 * getInstance. ScreenCaptureService calls start with the capture grant: start builds a
 * MediaProjection, a MediaRecorder writing under the app's files directory and a virtual display
 * that mirrors the screen onto the recorder's surface. pause, resume and stop act on that
 * recorder. Every change is reported to the listener with the time since start and the file's
 * path. releaseRecorder ends the recording: it frees the recorder, display and projection, and
 * stops ScreenCaptureService. The setters only take effect at the next start.
 */
package com.ralvidor.screen;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * Records the screen, and the microphone when enabled, to an MP4 file through MediaProjection and
 * MediaRecorder, and reports each change of state to the listener.
 */
public class ScreenRecordWrapper {
    public static final int STATUS_ENDED = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_RESUMED = 3;

    /**
     * The single instance holds all recording state, so a second start while one runs replaces the
     * fields of the first.
     */
    private static final ScreenRecordWrapper INSTANCE = new ScreenRecordWrapper();

    private ScreenRecordListener listener;
    private boolean audioRecordEnabled = true;
    private int width = 720;
    private int height = 1280;
    private int fps = 30;
    /**
     * The bitrate is in bits per second, so the default is 4 Mbit/s.
     */
    private int bitrate = 4000000;

    private Context context;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private String path = "";
    /**
     * Holds the elapsedRealtime value at start and 0 while nothing records; report uses 0 to send
     * a duration of 0.
     */
    private long startedAt;

    public static ScreenRecordWrapper getInstance() {
        return INSTANCE;
    }

    public void setRecordListener(ScreenRecordListener listener) {
        this.listener = listener;
    }

    public void setAudioRecordEnabled(boolean enabled) {
        audioRecordEnabled = enabled;
    }

    /** Takes effect at the next start; crf has no MediaRecorder counterpart, so the bitrate rules. */
    public void setEncoderParam(int width, int height, int fps, int bitrate, int crf) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    private void report(int type, int code) {
        if (listener != null) {
            // The duration is time since start, including time spent paused. For example, a start
            // at 10000 ms and a pause at 13500 ms report 3500.
            int duration = startedAt == 0 ? 0 : (int) (SystemClock.elapsedRealtime() - startedAt);
            listener.onRecordStatus(type, code, duration, path);
        }
    }

    /**
     * Starts recording with the permission that the capture screen returned; ScreenCaptureService
     * calls it once it runs in the foreground.
     */
    synchronized void start(Context context, int resultCode, Intent data) {
        // The context is kept so that releaseRecorder can stop ScreenCaptureService later.
        this.context = context;
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            projection = manager.getMediaProjection(resultCode, data);
            // A null projection is turned into an exception so that it takes the same failure path
            // as any other error: ended with code -1.
            if (projection == null) {
                throw new IllegalStateException("no projection");
            }
            // When the system or the user ends the projection, this callback ends the recording.
            // If the callback runs after releaseRecorder, recorder is already null and stop
            // returns without a second report.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, new Handler(Looper.getMainLooper()));
            // getExternalFilesDir gives null when external storage is unavailable, so the file
            // then goes to internal storage.
            File dir = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
            path = new File(dir, "screen_" + System.currentTimeMillis() + ".mp4").getPath();
            recorder = new MediaRecorder();
            // MediaRecorder requires its sources before setOutputFormat and its encoders after it.
            // This is why the audio source and the audio encoder are each behind their own check.
            if (audioRecordEnabled) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(path);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audioRecordEnabled) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(fps);
            recorder.setVideoEncodingBitRate(bitrate);
            recorder.prepare();
            // The surface exists only after prepare, so the display is made here. Its size matches
            // the recorder's video size, and it uses the real screen's density.
            display = projection.createVirtualDisplay("screen-record", width, height,
                    context.getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            startedAt = SystemClock.elapsedRealtime();
            report(STATUS_STARTED, 0);
        } catch (Exception e) {
            releaseRecorder();
            path = "";
            report(STATUS_ENDED, -1);
        }
    }

    /** Reports a refused or failed capture request. */
    void refused() {
        // The duration reported is 0 unless a recording is running at the time.
        path = "";
        report(STATUS_ENDED, -1);
    }

    public synchronized void stop() {
        // With no recorder there is nothing to end and nothing is reported, so repeated stop calls
        // are harmless.
        if (recorder == null) {
            return;
        }
        int code = 0;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stop comes right after start; that case is reported with code -1.
            recorder.stop();
        } catch (RuntimeException e) {
            code = -1;
        }
        // The report comes before releaseRecorder because releaseRecorder resets startedAt, which
        // would make the duration 0.
        report(STATUS_ENDED, code);
        releaseRecorder();
    }

    /** MediaRecorder pauses from Android 7.0 (24) on; before that a pause is ignored. */
    public synchronized void pause() {
        // Below Android N nothing is paused and nothing is reported.
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.pause();
            report(STATUS_PAUSED, 0);
        }
    }

    public synchronized void resume() {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.resume();
            report(STATUS_RESUMED, 0);
        }
    }

    /**
     * Has the same effect as stop.
     */
    public synchronized void release() {
        stop();
    }

    /**
     * Each field is cleared as its object is freed, so that a partly built recording from a failed
     * start can also be torn down.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            MediaProjection ended = projection;
            // The field is cleared before calling ended.stop(), so later calls see no projection
            // even though the onStop callback follows.
            projection = null;
            ended.stop();
        }
        // Marks that nothing is recording, so later reports give a duration of 0.
        startedAt = 0;
        if (context != null) {
            context.stopService(new Intent(context, ScreenCaptureService.class));
        }
    }
}
