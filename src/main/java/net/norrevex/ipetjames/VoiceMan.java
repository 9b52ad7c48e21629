package net.norrevex.ipetjames;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Records microphone audio in 0.2 s chunks, keeps only the stretch judged to be voice, then plays
 * it back resampled and tells the Unity object "james" when hearing and talking start and stop.
 * All state moves through buffer.SetState().
 */
public class VoiceMan {
  private static VoiceMan instance;
  private static final int RECORDER_SAMPLERATE = 44100;
  private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
  private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
  private static final int RECORDER_BPP = 16;
  
  private AudioRecord recorder = null;
  private int bufferSize = 0;
  private Thread recordingThread = null;
  private boolean isRecording = false;
  private AudioBuffer buffer;
  private Timer timer = null;
  private Handler handler;
  private long audio_end_time = 0;
  private AudioTrack audioTrack = null;
  private boolean isRecordLock = false;
  private long last_talk_level_meter_time = 0;
  private long timer_start_time = 0;
  
  private float amp_history[] = new float[10];
  private int amp_index = 0;
  private float last_avg = 0.0f;

  private boolean is_started = false;

  static {
    System.loadLibrary("AudioModule");
  }
  
  public void Create() {
    // Buffer holds up to about 6 seconds of 16-bit mono samples at 44100 Hz
    buffer = new AudioBuffer();
    buffer.Create(256 * 1024);
    
    handler = new Handler() {
      @Override
        public void handleMessage(Message msg) {
        }
    };
    
    // Create native audio module for amplitude calculation and resampling
    CreateAudioModule();
    // One read is 0.2 s of mono samples. The recorder below gets bufferSize * 2 bytes because each
    // 16-bit sample takes two bytes.
    bufferSize = 8820; // 44100 * 0.2f;
    buffer.SetState(AudioBuffer.BufferState.WaitRecord);
    timer_start_time = System.currentTimeMillis();
    is_started = false;
    
    // Set timers for state machine update and talk level meter update
    TimerTask updateTask = new TimerTask() {
      public void run() {
        Update();
      }
    };
    
    TimerTask talkLevelMeterTask = new TimerTask() {
      public void run() {
        UpdateTalkLevelMeter();
      }
    };
    
    timer = new Timer();
    // A java.util.Timer runs all its tasks on one thread, so Update() and UpdateTalkLevelMeter()
    // never overlap each other. They do run alongside the recording thread.
    timer.schedule(updateTask, 5000, 100); // run the first task after 5 seconds
                                          // then repeat every 100 milli-seconds
    timer.schedule(talkLevelMeterTask, 5000, 1000/30); // run the second task after 5 seconds and repeat for every 1/30 second.
    
    // GetInstance() returns null until Create() has run.
    instance = this;
    last_talk_level_meter_time = System.currentTimeMillis();
  }
  
  public synchronized void Release() {
    
    // Update() is synchronized too, so a running tick ends before this teardown, and a tick that
    // comes after it finds is_started false and starts no new recording.
    is_started = false;
    timer.cancel();
    stopRecord();
    stopPlay();
    ReleaseAudioModule();
  }
  
  public static VoiceMan GetInstance() {
    return instance;
  }
  
  public synchronized void Update() {
    // Ticks do nothing until CreateVoiceMan() is called.
    if (is_started == false) {
      return;
    }
    
    // While locked, every tick stops both directions and parks the state at WaitRecord.
    if (isRecordLock) {
      stopRecord();
      stopPlay();
      buffer.SetState(AudioBuffer.BufferState.WaitRecord);
    }
    // If no recording / playing, then start recording
    else if (buffer.GetState() == AudioBuffer.BufferState.WaitRecord) {
      startRecord();
    }
    // If buffer ready to play, firstly stop recording, then start playing
    else if (buffer.GetState() == AudioBuffer.BufferState.WaitPlay) {
      stopRecord();
      startPlay();
    }
    // If playing, then check if time to stop
    else if (buffer.GetState() == AudioBuffer.BufferState.Playing) {
      if (System.currentTimeMillis() > audio_end_time) {
        stopPlay();
        Log.i("VoiceMan", "play end!!!!!");
        buffer.SetState(AudioBuffer.BufferState.WaitRecord);
      }
    }
  }
  
  public void startRecord() {
    if (isRecording) stopRecord();
    
    Log.i("VoiceMan", "startRecord");
    try {
        // The state is set before the recorder exists so the next tick does not call startRecord()
        // again. On failure it goes back to WaitRecord and the next tick retries.
        buffer.SetState(AudioBuffer.BufferState.Recording);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                   RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                                   RECORDER_AUDIO_ENCODING, bufferSize * 2);
      
      recorder.startRecording();
      isRecording = true;
      recordingThread = new Thread(new Runnable() {
        public void run() {
          runRecord();
        }
      }, "AudioRecorder Thread");
      recordingThread.start();
    }
    catch (Throwable t) {
      Log.e("VoiceMan", "startRecord fail");
      
      // A recorder that failed to start is released; then back to WaitRecord state
      if (recorder != null) {
        recorder.release();
        recorder = null;
      }
      buffer.SetState(AudioBuffer.BufferState.WaitRecord);
    }
  }

  public void runRecord() {
    short data[] = new short[bufferSize];
    int read;
    float avg;
    float start_avg = 0.0f;
    float max_avg = 0.0f;
    boolean is_voice = false;
    float delta_avg;
    
    buffer.StartWrite();
    AudioBuffer.BufferState next_state = AudioBuffer.BufferState.WaitRecord;
    // Local copy, because stopRecord() on another thread nulls the field while this loop is still
    // using it.
    AudioRecord recorder_temp = recorder;
    
    if(recorder == null) return;
    
    Log.i("VoiceMan", "AudioFormat:" + Integer.toString(recorder_temp.getAudioFormat())
          + " ChannelCount:" + Integer.toString(recorder_temp.getChannelCount())
          + " SampleRate:" + Integer.toString(recorder_temp.getSampleRate())
          );

    
    while (isRecording) {
      read = recorder_temp.read(data, 0, bufferSize);
      // An error code ends this recording; the next tick starts a new one.
      if (AudioRecord.ERROR_INVALID_OPERATION == read) {
        break;
      }
      else if (AudioRecord.ERROR_BAD_VALUE == read) {
        break;
      }
      else if (read < 0) {
        break;
      }
      else if (read > 0) {
        float amp = CalcMaxAmplitude(data, 0, read);
        
        // Sliding window of the last 10 chunk amplitudes. amp_index is never reset, so it stays at
        // 10 and the newest value is at index 9, across recordings too.
        if (amp_index < 10) {
          amp_history[amp_index++] = amp;
        }
        else {
          for (int i=0; i<10-1; ++i) {
            amp_history[i] = amp_history[i+1];
          }
          amp_history[10-1] = amp;
        }
        
        
        //
        // Voice starts when the average amplitude of the last three chunks rises sharply,
        // and ends when it falls back close to the starting level
        //
        
        if (amp_index >= 4) {
          // Mean of the three newest chunks, about 0.6 s. For example, 100, 200 and 300 give 200.
          avg = amp_history[amp_index-3] + amp_history[amp_index-2] + amp_history[amp_index-1];
          avg = avg / 3.0f;
          
          if (is_voice == false) {
            if (avg-last_avg > 0) {
              // With last_avg at 0, the division gives +Infinity and counts as a start. Otherwise,
              // 1000 rising to 1600 (ratio 1.6) starts voice. Chunks before the trigger are never
              // written.
              if (avg/last_avg > 1.5f) {
                OnVoiceRecordStart();
                is_voice = true;
                start_avg = max_avg = avg;
                
                if (!buffer.Write(data, read)) {
                  next_state = AudioBuffer.BufferState.WaitPlay;
                  buffer.SetAmplitudeMinMax(start_avg, max_avg);
                  OnVoiceRecordStop();
                  break;
                }
              }
            }
          }
          else {
            if (avg > max_avg) max_avg = avg;
            
            if (!buffer.Write(data, read)) {
              next_state = AudioBuffer.BufferState.WaitPlay;
              buffer.SetAmplitudeMinMax(start_avg, max_avg);
              OnVoiceRecordStop();
              break;
            }
            
            // start_avg is always > 0 here, so the division is defined. With start_avg 1000, an
            // avg of 1140 (0.14 above) ends the voice. The chunk that ends it has already been
            // written.
            delta_avg = avg-start_avg;
            if (delta_avg <= 0  || delta_avg/start_avg < 0.15) {
              next_state = AudioBuffer.BufferState.WaitPlay;
              buffer.SetAmplitudeMinMax(start_avg, max_avg);
              OnVoiceRecordStop();
              break;
            }
          }
          
          last_avg = avg;
        }
      }
    }
    
    // If stopRecord() or a read error ended the loop, next_state is still WaitRecord.
    buffer.SetState(next_state);
  }
  
  public void stopRecord() {
    AudioRecord temp_recorder = recorder;
    
    if (temp_recorder != null) {
      Log.i("VoiceMan", "stopRecord");
      // Unity gets StopHearing on every stop, even when no voice was detected.
      OnVoiceRecordStop();
      // The loop in runRecord() ends after its current blocking read returns.
      isRecording = false;
      
      try {
        // stop() can throw for a recorder that never started; it is ignored so release() still
        // runs.
        temp_recorder.stop();
      }
      catch (Throwable t) {}
      
      temp_recorder.release();
      recorder = null;
      recordingThread = null;
    }
  }
  
  public void startPlay() {
    
    // Nothing captured, so recording resumes.
    if (buffer.GetWriteOffset() <= 0) {
      buffer.SetState(AudioBuffer.BufferState.WaitRecord);
    }
    else {
      stopPlay();
      
      // The resampled voice replaces the recording, so the buffer's length becomes the new one.
      int length = ResampleVoice(buffer.GetBuffer(), buffer.GetWriteOffset(), 1.0f, 8.0f, 1.0f);
      buffer.StartWrite();
      buffer.Write(buffer.GetBuffer(), length);
      
      buffer.SetState(AudioBuffer.BufferState.Playing);
      buffer.StartRead();
      
      // Static mode: data must be written before play()
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE,
                                  AudioFormat.CHANNEL_CONFIGURATION_MONO, RECORDER_AUDIO_ENCODING,
                                  buffer.GetWriteOffset() * 2, AudioTrack.MODE_STATIC);
      // The AudioTrack size above is in bytes (samples * 2), while write() takes a count of
      // shorts.
      audioTrack.write(buffer.GetBuffer(), 0, buffer.GetWriteOffset());
      audioTrack.play();
      
      // Stop after playing
      int audio_duration = buffer.GetWriteOffset() * 1000 / RECORDER_SAMPLERATE + 500;
      audio_end_time = System.currentTimeMillis() + audio_duration;
      // The first meter tick measures from the moment playback started.
      last_talk_level_meter_time = System.currentTimeMillis();
      Log.i("VoiceMan", "play voice duration : " + Integer.toString(audio_duration));
      
      OnVoicePlayStart();
    }
  }
  
  public void stopPlay() {
    if (audioTrack != null) {
      audioTrack.stop();
      audioTrack.release();
      audioTrack = null;
      OnVoicePlayStop();
    }
  }
  
  // Native Functions for audio processing
  public native void CreateAudioModule();
  public native void ReleaseAudioModule();
  
  // parameters : input - input data
  // parameters : offset - offset to the start of data
  // parameters : length - length of data
  // return : maximum amplitude
  public native float CalcMaxAmplitude(short[] input, int offset, int length);
  
  // parameters : input - input data
  // parameters : length - data's length
  // parameters : input_rate - input sampling rate
  // parameters : output_rate - output sampling rate
  // parameters : amp - amplitude multiplier
  // return : new data's length
  public native int ResampleVoice(short[] input, int length, float input_rate, float output_rate,
                                  float amp);
  
  public void OnVoiceRecordStart() {
    Log.i("VoiceMan", "OnVoiceRecordStart");
    UnityPlayer.UnitySendMessage("james", "StartHearing", "");
  }

  public void OnVoiceRecordStop() {
    Log.i("VoiceMan", "OnVoiceRecordStop");
    UnityPlayer.UnitySendMessage("james", "StopHearing", "");
  }

  public void OnVoicePlayStart() {
    Log.i("VoiceMan", "OnVoicePlayStart");
    UnityPlayer.UnitySendMessage("james", "StartTalking", "");
  }

  public void OnVoicePlayStop() {
    Log.i("VoiceMan", "OnVoicePlayStop");
    UnityPlayer.UnitySendMessage("james", "StopTalking", "");
  }
  
  // Lock recording and playing logic
  public void LockRecord() {
    isRecordLock = true;
  }

  // Unlock recording and playing logic
  public void UnlockRecord() {
    isRecordLock = false;
    // The next tick then starts recording again.
    buffer.SetState(AudioBuffer.BufferState.WaitRecord);
  }
  
  // Enables the timer-driven updates
  public void CreateVoiceMan() {
    // Create() must already have run; this only lets the timer ticks act.
    is_started = true;
  }

  // Lets the screen sleep again
  public void EnableIdleTimer() {
    SetKeepScreenOn(false);
  }

  // Keeps the screen awake while the pet talks
  public void DisableIdleTimer() {
    SetKeepScreenOn(true);
  }

  private void SetKeepScreenOn(final boolean on) {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        activity.getWindow().setFlags(on ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
                                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  public void UpdateTalkLevelMeter() {
    // The clock is reset before the early returns, so idle time is never counted as played audio.
    long delta_time = System.currentTimeMillis() - last_talk_level_meter_time;
    last_talk_level_meter_time = System.currentTimeMillis();
    
    if (is_started == false) return;
    
    if (buffer.GetState() != AudioBuffer.BufferState.Playing) return;

    if (buffer.IsReadEOF()) return;
    
    // Calculate max amplitude of the samples played since the last update
    int offset = RECORDER_SAMPLERATE * (int) delta_time / 1000;
    // Limited to the samples that remain to be read.
    offset = buffer.GetForwardableReadOffset(offset);
    if (offset > 0) {
      float amp = CalcMaxAmplitude(buffer.GetBuffer(), buffer.GetReadOffset(), offset);
      float meter_length = buffer.GetMaxAmplitude() - buffer.GetMinAmplitude();
      // The meter is scaled between the recording's start and peak averages. For example, with min
      // 1000 and max 3000, an amp of 2000 gives 0.5. The result is then clamped to 0.2 to 1.0.
      float meter = (amp - buffer.GetMinAmplitude()) / meter_length;
      
      if (meter > 1.0f) meter = 1.0f;
      if (meter < 0.2f) meter = 0.2f;  // Keep the meter at least 0.2f
      
      // Advancing the read offset means the next tick measures the samples that follow.
      buffer.ForwardReadOffset(offset);
      UnityPlayer.UnitySendMessage("james", "SetTalkMeter", Float.toString(meter));
    }
    
  }
  
}
