/*
 * startRecording opens an AudioRecord and starts a thread that copies each read into an in-memory
 * buffer while the volatile flag stays set. stopRecording clears the flag, waits for that thread,
 * releases the recorder and only then writes header and samples to the file, so the whole
 * recording sits in memory until stop; a stop without a start does nothing.
 */
package com.fenvotia.utl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit mono PCM from the microphone on a thread and writes it, with its header, as a
 * WAV file when the recording stops.
 */
public class WavClass {
    private static final String TAG = "WavClass";
    private static final int SAMPLE_RATE = 16000;

    private final String dir;
    private final String file;
    private AudioRecord recorder;
    private Thread recordingThread;
    /**
     * Volatile so the recording thread sees the false that stopRecording sets and leaves its loop.
     */
    private volatile boolean isRecording;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    public WavClass(String dir, String file) {
        this.dir = dir;
        this.file = file;
    }

    public void startRecording() {
        // At least 2048 bytes, which also covers the negative error codes getMinBufferSize can
        // return; the same size serves as the recorder buffer and the read chunk.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Drops the samples of an earlier recording, so a reused object writes only the new one.
        pcm.reset();
        recorder.startRecording();
        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            public void run() {
                byte[] data = new byte[bufferSize];
                while (isRecording) {
                    int read = recorder.read(data, 0, data.length);
                    if (read > 0)
                        pcm.write(data, 0, read);
                }
            }
        });
        recordingThread.start();
    }

    public void stopRecording() {
        if (recorder == null)
            return;
        isRecording = false;
        try {
            // Joining before stop and release keeps the thread from reading a released recorder,
            // and pcm is complete only after the thread ends.
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        new File(dir).mkdirs();
        byte[] data = pcm.toByteArray();
        // Byte rate is 16000 × 2 = 32000 per second and block align 2 bytes; the RIFF size 36 + n
        // counts everything after its first 8 bytes, so one second of sound gives n = 32000 and a
        // RIFF size of 32036.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data.length);
        // A write error is logged and not passed on to the caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + file + ": " + e.getMessage());
        }
    }

    public String getAudioFile() {
        return file;
    }
}
