/*
 * Records one voice clip at a time into a temp AMR file in the app's files directory, using a
 * single MediaRecorder. mRecordStart doubles as the state: 0 means idle; otherwise it holds the
 * elapsedRealtime at which recording began. The host must call onActivityCreate before the first
 * tap, onActivityPaused to end a running recording and onActivityDestroy to release the recorder.
 * setData is the one place that updates the length text, the delete button and the listener.
 */
package com.fm1031.app.widget.RichInput;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fm1031.app.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A record button (tap to start, tap to stop), the recording's length and a delete button.
 */
public class RIVoiceSelector extends LinearLayout {
  public interface VoiceSelectChangeListener {
    void onVoiceSelectChanged(String voicePath, int voiceLength);
  }

  private final TextView mRecordBtn;

  private final TextView mLengthText;

  private final TextView mDeleteBtn;

  private MediaRecorder mRecorder;

  private VoiceSelectChangeListener mListener;

  private String mVoicePath;

  private long mRecordStart;

  public RIVoiceSelector(Context context, AttributeSet attrs) {
    super(context, attrs);
    setGravity(Gravity.CENTER);
    // The record button is child 0, the length text child 1 and the delete button child 2, in the
    // order addText adds them.
    mRecordBtn = addText("录音", Color.parseColor("#49cbc9"));
    mLengthText = addText("", Color.TRANSPARENT);
    mDeleteBtn = addText("删除", Color.parseColor("#e05a4f"));
    mDeleteBtn.setVisibility(View.GONE);
    mRecordBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mRecordStart == 0) {
          startRecording();
        } else {
          stopRecording();
        }
      }
    });
    mDeleteBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Deletes the file first, because setData(null, 0) clears mVoicePath.
        deleteRecordFile();
        setData(null, 0);
      }
    });
  }

  private TextView addText(String text, int color) {
    TextView view = new TextView(getContext());
    view.setText(text);
    view.setTextColor(Color.BLACK);
    view.setBackgroundColor(color);
    // Padding is in pixels, not dp.
    view.setPadding(30, 20, 30, 20);
    addView(view);
    return view;
  }

  public void onActivityCreate(Activity activity) {
    mRecorder = new MediaRecorder();
  }

  public void setVoiceSelectChangeListener(VoiceSelectChangeListener listener) {
    mListener = listener;
  }

  public void showStartAnim() {
    // The pivot uses the button's current size, which is 0 before the first layout.
    ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, mRecordBtn.getWidth() / 2f,
        mRecordBtn.getHeight() / 2f);
    anim.setDuration(300);
    mRecordBtn.startAnimation(anim);
  }

  private void startRecording() {
    // A new recording replaces the old one, so the previous clip is removed before a new path is
    // made.
    deleteRecordFile();
    try {
      mVoicePath = File.createTempFile("voice", ".amr", getContext().getFilesDir()).getPath();
      // reset returns the recorder to its initial state so it can be set up again; the setters
      // must run in this order before prepare and start.
      mRecorder.reset();
      mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
      mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      mRecorder.setOutputFile(mVoicePath);
      mRecorder.prepare();
      mRecorder.start();
      mRecordStart = SystemClock.elapsedRealtime();
      mRecordBtn.setText("停止");
    } catch (IOException | RuntimeException e) {
      Log.e("RIVoiceSelector", "record fail", e);
      deleteRecordFile();
      setData(null, 0);
    }
  }

  private void stopRecording() {
    mRecorder.stop();
    // Whole seconds, truncated: 2999 ms gives 2.
    int seconds = (int) ((SystemClock.elapsedRealtime() - mRecordStart) / 1000);
    mRecordStart = 0;
    mRecordBtn.setText("录音");
    setData(mVoicePath, seconds);
  }

  public void setData(String voicePath, int voiceLength) {
    mVoicePath = voicePath;
    // A length of 3 shows as 3"; a null path clears the text and hides delete.
    mLengthText.setText(voicePath == null ? "" : voiceLength + "\"");
    mDeleteBtn.setVisibility(voicePath == null ? View.GONE : View.VISIBLE);
    if (mListener != null) {
      mListener.onVoiceSelectChanged(voicePath, voiceLength);
    }
  }

  public void onActivityPaused() {
    if (mRecordStart != 0) {
      stopRecording();
    }
  }

  public void onActivityDestroy(Activity activity) {
    if (mRecorder != null) {
      mRecorder.release();
    }
  }

  public void deleteRecordFile() {
    if (mVoicePath != null) {
      new File(mVoicePath).delete();
    }
  }
}
