/*
 * Runs Android speech recognition in a loop for one language and passes each outcome to a
 * ResultCallback. The constructor builds the recognizer and a free-form recognition intent, then
 * starts listening at once. Partial and final result lists are forwarded with error code 0, and
 * errors are forwarded with a null list. After final results the session restarts at once, and
 * after an error it restarts after 500 ms. The listening flag gates every start and restart, so
 * release stops the loop for good.
 */
package com.sellatro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class VoiceRecognizer {
    private ResultCallback callback;
    private SpeechRecognizer recognizer;
    private Intent recognizerIntent;

    /**
     * True from startListening until release; restartListening does nothing while it is false,
     * which keeps a restart still pending after release away from the destroyed recognizer.
     */
    private boolean listening;

    /**
     * SpeechRecognizer must be used from the main thread, and the Handler in onError binds to the
     * looper of the thread that delivers callbacks, so construct this on the main thread.
     */
    public VoiceRecognizer(final Context context, final String language, final ResultCallback callback) {
        this.callback = callback;

        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new SpeechListener());

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_RESULTS, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

        startListening();
    }

    /**
     * Cancels the running session before starting a new one with the same intent; the flag is
     * cleared first so startListening's guard lets the new session through.
     */
    private void restartListening() {
        Log.e("Voice89-----", "listen again...");
        if (listening) {
            listening = false;
            recognizer.cancel();
            startListening();
        }
    }

    private void startListening() {
        if (!listening) {
            listening = true;
            recognizer.startListening(recognizerIntent);
        }
    }

    /**
     * Safe to call twice in a row: the second call finds the recognizer null. After it, no
     * callback path restarts listening.
     */
    public void release() {
        listening = false;
        if (recognizer != null) {
            recognizer.stopListening();
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    protected class SpeechListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public synchronized void onError(int errorCode) {
            Log.e("Voice53-----", "ErrorCode : " + errorCode);
            if (callback != null) {
                callback.onResult(null, errorCode);
            }
            // Waits 500 ms before restarting; restartListening then checks the flag, so a release
            // in the meantime stops the restart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartListening();
                }
            }, 500);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> result = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Log.e("Voice88---", "onPartialResults " + partialResults + " results ");
            if (result == null || result.size() == 0) {
                return;
            }
            String stableText = result.get(0);
            Log.e("Voice89---", "onPartialResults stableText " + stableText);
            if (callback != null) {
                callback.onResult(result, 0);
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onResults(Bundle results) {
            if (callback != null) {
                // Unlike the partial path, the list is forwarded without a null or empty check.
                callback.onResult(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), 0);
            }
            restartListening();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    }

    public interface ResultCallback {
        void onResult(ArrayList<String> results, int errorCode);
    }
}
