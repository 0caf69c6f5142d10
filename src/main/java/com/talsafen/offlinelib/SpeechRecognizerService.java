/*
 * Runs a SpeechRecognizer inside a bound service and keeps restarting it until it is told to stop.
 * Start and cancel commands travel as messages through mServerMessenger to IncomingHandler, which
 * tracks the listening and stream-solo state. SpeechRecognitionListener and the no-speech timer
 * post those messages rather than calling the recognizer directly. A client binds, obtains the
 * instance from SRBinder, calls startRecognize with a language string and a listener, and calls
 * stopRecognize before unbinding.
 */
package com.talsafen.offlinelib;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Bound service that keeps a SpeechRecognizer listening without pause. After each result, no-match
 * or speech-timeout error, or silent timeout it cancels and starts again, and it forwards callbacks
 * to the listener given to startRecognize.
 */
public class SpeechRecognizerService extends Service {
    protected AudioManager mAudioManager;
    protected SpeechRecognizer mSpeechRecognizer;
    protected Intent mSpeechRecognizerIntent;
    /**
     * The handler binds to the looper of the thread that creates the service, so command messages
     * are handled one at a time in the order they were sent.
     */
    protected final Messenger mServerMessenger = new Messenger(new IncomingHandler(this));

    /**
     * True from a startListening until a cancel or an error; while it is set, start messages do
     * not call startListening again.
     */
    protected boolean mIsListening;
    /**
     * Volatile; set when the no-speech timer starts and cleared when it finishes or is cancelled.
     */
    protected volatile boolean mIsCountDownOn;
    /**
     * Records whether this service turned on solo mode for the voice call stream, so that solo
     * mode is turned off exactly once.
     */
    private boolean mIsStreamSolo;

    static final int MSG_RECOGNIZER_START_LISTENING = 1;
    static final int MSG_RECOGNIZER_CANCEL = 2;

    /**
     * Handles the start and cancel messages for the recognizer.
     */
    protected final class IncomingHandler extends Handler {
        private WeakReference<SpeechRecognizerService> mtarget;

        IncomingHandler(SpeechRecognizerService target) {
            mtarget = new WeakReference<SpeechRecognizerService>(target);
        }


        @Override
        public void handleMessage(Message msg) {
            final SpeechRecognizerService target = mtarget.get();

            switch (msg.what) {
                case MSG_RECOGNIZER_START_LISTENING:

                    // The first start after creation leaves audio streams alone. Later starts on
                    // API 16 and up solo the voice call stream once, until a cancel clears it.
                    if (!_firstStart && Build.VERSION.SDK_INT >= 16) {
                        if (!mIsStreamSolo) {
                            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                            mIsStreamSolo = true;
                        }
                    }
                    // Start messages are ignored while a session runs, which is why every restart
                    // path posts a cancel or clears the flag first.
                    if (!target.mIsListening) {
                        target.mSpeechRecognizer.startListening(target.mSpeechRecognizerIntent);
                        target.mIsListening = true;
                    }
                    _firstStart = false;
                    break;

                case MSG_RECOGNIZER_CANCEL:
                    if (mIsStreamSolo) {
                        mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                        mIsStreamSolo = false;
                    }
                    // Clearing mIsListening here lets the next start message call startListening
                    // again.
                    target.mSpeechRecognizer.cancel();
                    target.mIsListening = false;
                    break;
            }
        }
    }

    // Restarts listening when no speech begins within five seconds
    protected CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Cancel must be posted before start, because the start message is ignored while
            // mIsListening is still true.
            mIsCountDownOn = false;
            Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);
            try {
                mServerMessenger.send(message);
                message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
                mServerMessenger.send(message);
            } catch (RemoteException e) {

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The recognizer and the intent are built once per service instance; startRecognize only
        // adds the language and the listener.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(SpeechRecognizerService.this);
        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The silence window here is 15000 ms, three times the 5000 ms used by the dialog's local
        // intent.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 15000);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
    }

    /**
     * A locale string such as en_US, passed unchanged into EXTRA_LANGUAGE.
     */
    String langId;
    /**
     * Receives every forwarded callback. Until startRecognize sets it, the service still handles
     * its own restarts but forwards nothing.
     */
    RecognitionListener _listener;

    /**
     * Puts the language on the shared intent before posting start, so the start message uses it.
     * The message is handled later, so the call returns before listening begins; while a session
     * runs, the new language only takes effect at the next restart.
     */
    public void startRecognize(String _langId, RecognitionListener listener) {
        langId = _langId;
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langId);
        _listener = listener;
        try {
            mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_START_LISTENING));
        } catch (Exception e) {
        }
    }

    public void stopRecognize() {
        // A running no-speech timer would start listening again after the caller asked to stop.
        if (mIsCountDownOn) {
            mIsCountDownOn = false;
            mNoSpeechCountDown.cancel();
        }
        try {
            mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_CANCEL));
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsCountDownOn) {
            // Cancelling first means a pending onFinish cannot post a restart after the recognizer
            // is destroyed.
            mNoSpeechCountDown.cancel();
        }
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        // Other streams are not left muted by a solo mode that no cancel ended.
        if (mIsStreamSolo) {
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
            mIsStreamSolo = false;
        }
    }


    private IBinder myBinder = new SRBinder();

    public class SRBinder extends Binder {
        /**
         * Gives an in-process client the service object itself, so it can call startRecognize and
         * stopRecognize directly.
         */
        SpeechRecognizerService getService() {
            return SpeechRecognizerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Cleared by the first start message handled; IncomingHandler reads it to skip solo mode on
     * that first start.
     */
    boolean _firstStart = true;

    /**
     * Sits between the recognizer and the client's listener: it forwards callbacks and decides
     * when to cancel, restart or stop the no-speech timer.
     */
    protected class SpeechRecognitionListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {
            // speech input will be processed, so there is no need for count down anymore
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }
            if (_listener != null) _listener.onBeginningOfSpeech();
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
            if (_listener != null) _listener.onEndOfSpeech();
        }

        @Override
        public void onError(int error) {
            // The caller learns of every error. The service clears the listening flag and
            // restarts only after no match or a speech timeout; a lasting error such as a missing
            // permission would otherwise restart at once, again and again.
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }
            mIsListening = false;
            if (_listener != null) _listener.onError(error);
            if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                return;
            Message message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
            try {
                mServerMessenger.send(message);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (_listener != null) _listener.onPartialResults(partialResults);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            // The five-second no-speech timer runs only on API 16 and up; below that, a silent
            // session waits for the recognizer's own error.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                mIsCountDownOn = true;
                mNoSpeechCountDown.start();
            }
            Log.d("ContentValues", "onReadyForSpeech");
            if (_listener != null) _listener.onReadyForSpeech(params);
        }

        @Override
        public void onResults(Bundle results) {
            // Forwards the final result first, then posts cancel and start, so the next phrase is
            // heard in a new session.
            if (_listener != null) _listener.onResults(results);
            Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);
            try {
                mServerMessenger.send(message);
            } catch (RemoteException e) {
            }
            message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
            try {
                mServerMessenger.send(message);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

    }
}
