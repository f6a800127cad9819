package com.sonyericsson.android.servicemenu.servicetests;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The MicrophoneTest class provides basic functionality of microphone test.
 */
public class MicrophoneTest extends ServiceTestsBase {

    private Handler mHandler = new Handler();

    /**
     * Ticks once a second on the main thread. Progress runs 1 to 11, and while it is at most 10
     * the task reposts itself. At 11 in the recording phase it stops the recorder, resets progress
     * and starts playback for a second round of the same length. At 11 in the playback phase it
     * restores volume and mode, deletes the recording and stops reposting.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {

            // Drops any pending copy so only one tick is ever queued.
            mHandler.removeCallbacks(mUpdateTimeTask);

            mProgress++;

            mProgressBar.setProgress(mProgress);

            if (mProgress <= VALID_LENGTH_RECORDING) {
                mHandler.postDelayed(mUpdateTimeTask, 1 * MILLSECOND_BASE);
            } else {
                if (mIsRecording) {
                    mIsRecording = false;
                    mProgress = 0;
                    mProgressBar.setProgress(mProgress);
                    try {
                        mMediaRecorder.stop();
                    } catch (RuntimeException e) {
                        // Thrown when the recorder never started or received no audio.
                        Log.e(TAG, "stop(): " + e);
                    }
                    mMediaRecorder.release();
                    // Nulling the recorder tells onPause there is no recording left to stop.
                    mMediaRecorder = null;
                    // Playback runs at full music volume; the value saved in onResume is put back
                    // at the end of playback or in onPause.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    try {
                        File bufferedFile = new File(mRecordFilePath);
                        mFileInputStream = new FileInputStream(bufferedFile.getAbsolutePath());
                        mMediaPlayer.setDataSource(mFileInputStream.getFD());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "IllegalArgumentException: " + e);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException: " + e);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e);
                    }
                    // The tick is reposted even when playback setup failed, so the restore step at
                    // the end still runs.
                    mTextViewRecord.setText(R.string.sm_mic_playing_txt);
                    mHandler.postDelayed(mUpdateTimeTask, 1 * MILLSECOND_BASE);
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeTest, 0);
                    mAudioManager.setMode(mModeBeforeTest);
                    File dstFile = new File(mRecordFilePath);
                    if (!dstFile.delete()) {
                        // failed to delete the dstFile.
                    }
                }
            }
        }
    };

    private static final String TAG = "MicrophoneTest";

    private static final int MILLSECOND_BASE = 1000;

    private static final int VALID_LENGTH_RECORDING = 10;

    private AudioManager mAudioManager = null;

    private MediaPlayer mMediaPlayer = null;

    private MediaRecorder mMediaRecorder = null;

    private FileInputStream mFileInputStream = null;

    private ProgressBar mProgressBar = null;

    private TextView mTextViewRecord = null;

    private TextView mTextViewDes = null;

    private String mRecordFilePath = null;

    private int mVolumeBeforeTest = 0;

    private int mProgress = 0;

    private int mModeBeforeTest;

    /**
     * True selects the recording phase of the ticker, false the playback phase.
     */
    private boolean mIsRecording = true;

    // Microphone number defined 1 is the internal Mic and 2 is the external Mic.
    private int mMicrophoneNumber = INTERNAL_MIC;

    private int mMicrophoneNumberBeforeTest = INTERNAL_MIC;

    private static final int INTERNAL_MIC = 1;

    private static final int EXTERNAL_MIC = 2;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The saved instance.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.microphone_test);

        // Intent data must be the bare number as text. Anything unparsable keeps internal mic 1.
        // Any number other than 1 or 2 leaves the source at 1 (AudioSource.MIC) and leaves
        // use_secondary_mic and the description untouched.
        Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            try {
                mMicrophoneNumber = Integer.parseInt(intentUri.toString());
            } catch (NumberFormatException e) {
                Log.e(TAG, "Not an acceptable Intent data" + e);
            }
        }

        mProgressBar = (ProgressBar)findViewById(R.id.ProgressBarMicrophone);
        mTextViewRecord = (TextView)findViewById(R.id.TextViewMicrophoneTestDescription);
        mTextViewDes = (TextView)findViewById(R.id.TextViewDescription);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected final void onResume() {

        super.onResume();
        // AudioManager
        mVolumeBeforeTest = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Music volume, secondary-mic state and audio mode are captured before being changed, so
        // onPause and the final tick can restore them.
        if ("true".equals(mAudioManager.getParameters("use_secondary_mic"))) {
            mMicrophoneNumberBeforeTest = EXTERNAL_MIC;
        }
        mModeBeforeTest = mAudioManager.getMode();
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        //Parameter
        mProgress = 0;
        mProgressBar.setProgress(mProgress);

        // Construct and prepare the Media recorder
        int micAudioSource = MediaRecorder.AudioSource.MIC;
        // If external mic number is selected, use external mic
        if (mMicrophoneNumber == EXTERNAL_MIC) {
            mAudioManager.setParameters("use_secondary_mic=true;");
            micAudioSource = MediaRecorder.AudioSource.MIC;
            mTextViewDes.setText("2nd " + getText(R.string.sm_mic_description_txt));
        // Otherwise use internal mic
        } else if (mMicrophoneNumber == INTERNAL_MIC) {
            mAudioManager.setParameters("use_secondary_mic=false;");
            micAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            mTextViewDes.setText(R.string.sm_mic_description_txt);
        }
        // Volume keys adjust the music stream while this activity is in front, the same stream
        // that playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mMediaPlayer = new MediaPlayer();
        mMediaRecorder = new MediaRecorder();

        // The same path is reused on every run, so any leftover recording is deleted before
        // recording starts.
        mRecordFilePath = "/data/data/" + getPackageName() + "/files/tmpSound.3gpp";
        File dstFile = new File(mRecordFilePath);

        // mkdirs also returns false when the directory already exists, and delete returns false
        // when there is no file, so these warnings appear on normal runs.
        if (dstFile.getParentFile().mkdirs()) {
            // dstFile include parent dir
        } else {
            Log.w(TAG, "dstFile.getParentFile().mkdirs() is failed.");
        }

        if (dstFile.delete()) {
            // dstFile is deleted
        } else {
            Log.w(TAG, "dstFile.delete() is failed.");
        }

        mIsRecording = true;
        mTextViewRecord.setText(R.string.sm_mic_recording_txt);
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare and start. Calling them out of order throws IllegalStateException.
        mMediaRecorder.setAudioSource(micAudioSource);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setOutputFile(mRecordFilePath);
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (RuntimeException e) {
            // start() throws RuntimeException when the microphone is busy.
            Log.e(TAG, "onCreate(): " + e);
        } catch (IOException e) {
            Log.e(TAG, "onCreate(): IOException " + e);
        }
        // The first tick fires one second after recording starts.
        mHandler.postDelayed(mUpdateTimeTask, 1 * MILLSECOND_BASE);
    }

    /**
     * Called before the onDestroy() is called.
     */
    @Override
    protected final void onPause() {

        // Non-null only while still in the recording phase; the ticker nulls it once recording
        // ends.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when the recorder never started or received no audio yet.
                Log.e(TAG, "onPause(): stop " + e);
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Removed before the player is used again or the file deleted, so a pending tick cannot
        // touch the released recorder or the nulled player.
        mHandler.removeCallbacks(mUpdateTimeTask);

        try {
            if (mFileInputStream != null) {
                mFileInputStream.close();
                mFileInputStream = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "onDestroy() IOException: " + e);
        }

        File dstFile = new File(mRecordFilePath);
        if (dstFile.delete()) {
            // dstFile is deleted
        } else {
            Log.w(TAG, "dstFile.delete() is failed.");
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeTest, 0);
        // The secondary-mic parameter is written back only when the test selected the other
        // microphone; with equal numbers it was never changed.
        if (mMicrophoneNumberBeforeTest == EXTERNAL_MIC && mMicrophoneNumber == INTERNAL_MIC) {
            mAudioManager.setParameters("use_secondary_mic=true;");
        } else if (mMicrophoneNumberBeforeTest == INTERNAL_MIC
                && mMicrophoneNumber == EXTERNAL_MIC) {
            mAudioManager.setParameters("use_secondary_mic=false;");
        }
        mAudioManager.setMode(mModeBeforeTest);

        super.onPause();
    }

    /**
     * Called before the app is killed.
     */
    @Override
    protected final void onDestroy() {

        super.onDestroy();
    }

    /**
     * Called when a key was pressed down.
     *
     * @param keyCode Key code of the key pressed.
     * @param event   The KeyEvent
     * @return if the event should be passed to the os, else false
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret;
        ret = super.onKeyDown(keyCode, event);

        // Other keys keep the base class result.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //we don't want the OS to handle the button presses
            ret = false;
        }
        return ret;
    }

    /**
     * Called when a key was released.
     *
     * @param keyCode Key code of the key pressed.
     * @param event   The KeyEvent
     * @return if the event should be passed to the os, else false
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean ret = super.onKeyUp(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //we don't want the OS to handle the button presses
            ret = false;
        }
        return ret;
    }

}
