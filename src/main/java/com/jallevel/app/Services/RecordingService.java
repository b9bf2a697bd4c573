/*
 * A started, unbound service that owns one MediaRecorder: onStartCommand opens it, onDestroy
 * closes it, and a non-null mRecorder means a recording is running. The file name is read from the
 * static MainActivity.audioID when recording starts, so that value must be set before the service
 * is started.
 */
package com.jallevel.app.Services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.jallevel.app.MainActivity;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into GSLRecorder/<MainActivity.audioID>.mp4 on external storage, from its
 * start until it is destroyed.
 */
public class RecordingService extends Service {

    /**
     * Null when nothing is recording, including after a failed prepare.
     */
    private MediaRecorder mRecorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start during a recording is ignored, so each run has one recorder and one
        // file.
        if (mRecorder == null) {
            startRecording();
        }
        // Not sticky: if the system kills the process, the service is not recreated and the
        // recording does not resume.
        return START_NOT_STICKY;
    }

    private void startRecording() {
        File file = new File(Environment.getExternalStorageDirectory() + "/GSLRecorder", MainActivity.audioID + ".mp4");
        mRecorder = new MediaRecorder();
        // MediaRecorder requires the source, then the format, then the encoder and output, all
        // before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(file.getAbsolutePath());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e("RecordingService", "prepare() failed", e);
            // Releasing and clearing the field lets a later start try again and keeps onDestroy
            // from calling stop on a recorder that never started.
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
