/*
 * Plays PCM audio from the native library through an AudioTrack on its own thread. start sizes the
 * buffer, creates a 16-bit stereo stream track and starts a loop in which OnLiveLib refills a
 * native ByteBuffer and each fill is written to the track. pause and resume only gate the write.
 * stop ends the loop, joins the thread, then frees the native buffer.
 */
package com.brimetia.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

public class OnLiveAudio {
  private final String TAG = "OnLiveAudio";
  private AudioTrack mAudioTrack = null;
  private byte[] mAudioArray;

  private Thread mAudioThread;

  private int mFrequency;
  private int mBufferSize;

  // Set by the caller's thread and read by the audio thread's loop.
  private volatile boolean mPlayAudio = false;
  private volatile boolean mPauseAudio = false;

  public void start(int frequency) {
    mFrequency = frequency;

    mBufferSize = AudioTrack.getMinBufferSize(mFrequency,
                                        AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT);
    // If getMinBufferSize returns 4096, the buffer becomes 8192 bytes, or 2048 stereo 16-bit
    // frames. The same size is used for the native buffer and for every write.
    mBufferSize *= 2;    // Enlarge buffer size
    mAudioArray = new byte[mBufferSize];
    for (int i = 0; i < mBufferSize; i++){
      mAudioArray[i] = 0;
    }

    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency,
                                 AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                 AudioFormat.ENCODING_PCM_16BIT,
                                 mBufferSize,
                                 AudioTrack.MODE_STREAM);


    mAudioTrack.setStereoVolume(1,1);

    mPlayAudio = true;
    mAudioThread = new Thread(new Runnable() {

      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        ByteBuffer audioData = OnLiveLib.initializeAudioData(mBufferSize);

        mAudioTrack.flush();
        mAudioTrack.play();

        while (mPlayAudio){
          // The native fill is read from offset 0 on each pass, so every write takes the whole
          // buffer.
          audioData.position(0);
          OnLiveLib.updateAudioData();
          // While paused, the native side is still asked to update, but the data is dropped rather
          // than queued.
          if (!mPauseAudio){
            audioData.get(mAudioArray, 0, mBufferSize);
            mAudioTrack.write(mAudioArray, 0, mBufferSize);
          }
        }

        mAudioTrack.flush();
        mAudioTrack.release();
        Log.i(TAG, "Exiting audio thread");

      }});
    mAudioThread.start();
  }

  public void pause() {
    mPauseAudio = true;
  }

  public void resume() {
    mPauseAudio = false;
  }

  public void stop() {
    if (null != mAudioTrack) {
      mPlayAudio = false;
      try {
        mAudioThread.join();
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      // Freed only after join, so the audio thread can no longer be reading the native buffer.
      OnLiveLib.destroyAudioData();
      mAudioTrack = null;
    }
  }
}
