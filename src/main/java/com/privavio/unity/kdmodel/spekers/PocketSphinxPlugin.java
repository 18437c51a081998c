/*
 * Wraps a PocketSphinx recognizer as a singleton that listens for commands and hands final results
 * to MainActivity. The caller sets the activity with setmCon, then calls runRecognizerSetup, which
 * copies the model assets and builds the recognizer in a background task. startListening, stop and
 * cancel only post messages to a dedicated looper thread, which drives the recognizer once it
 * exists. Recognizer callbacks return to this object as listener: speech start and end show
 * toasts, each partial hit restarts listening, and each final result is passed on.
 */
package com.privavio.unity.kdmodel.spekers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.privavio.unity.kdmodel.ui.activity.MainActivity;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class PocketSphinxPlugin implements RecognitionListener {

    /**
     * Name of the grammar search registered in setupRecognizer and used by every startListening
     * call.
     */
    private static final String command = "command";
    private static PocketSphinxPlugin mPlugin;
    /**
     * 一个供日志记录的标志
     */
    private static final String TAG = PocketSphinxPlugin.class.getSimpleName();
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_CANCEL = 2;
    public Activity getmCon() {
        return mCon;
    }

    public void setmCon(Activity mCon) {
        this.mCon = mCon;
    }

    Activity mCon;
    RecognizerThread mRecognizerThread;
    private SpeechRecognizer recognizer;
    private String startspekstr;

    private static String unityObject;//unity方法所在的gameobject;

    private static String unityOnBeginningOfSpeech = "OnBeginningOfSpeech";//开始录音
    private static String unityOnEndOfSpeech = "OnEndOfSpeech";//结束
    private static String unityOnPartialResult = "OnPartialResult";//部分结果
    private static String unityOnResult = "OnResult";//结果
    private static String unityOnError = "OnError";//错误
    private static String unityOnTimeout = "OnTimeout";//超时
    private static String unityOnSetup = "OnSetup";


    /**
     * Starts the looper thread at once; its mHandler is only set once that thread runs.
     */
    private PocketSphinxPlugin() {
        mRecognizerThread = new RecognizerThread();
        mRecognizerThread.start();

    }

    /**
     * Lazily creates the single instance, without locking.
     */
    public static PocketSphinxPlugin getInstance() {
        if (mPlugin == null) {
            mPlugin = new PocketSphinxPlugin();
        }

        return mPlugin;
    }

    /**
     * lmDir names the model folder inside the synced assets; mCon must be set first because Assets
     * is built from it. An IOException is returned from the background step and only printed in
     * onPostExecute, and recognizer is then not set.
     */
    public void runRecognizerSetup(final String lmDir) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(mCon);
                    File assetDir = assets.syncAssets();
                    // recognizer is assigned only here, in the background; start, stop and
                    // cancel do nothing until this step has finished.
                    setupRecognizer(assetDir, lmDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    result.printStackTrace();
                } else {
                    Log.d(TAG, "PocketSphinx初始化成功");
                }
            }
        }.execute();
    }

    private void setupRecognizer(File assetsDir, String lmDir) throws IOException {
        // The same folder serves as the acoustic model and holds command.dic, command.lm and
        // command.gram.
        File modelDir = new File(assetsDir, lmDir);

        File dict = new File(modelDir, "command.dic");

        recognizer = SpeechRecognizerSetup.defaultSetup().setAcousticModel(modelDir)
                .setDictionary(dict)
                .setString("-lm", new File(modelDir, "command.lm").getAbsolutePath())
                .setKeywordThreshold(1e-20f)
                .getRecognizer();


        // Registers this object so the callbacks below receive the recognizer's events.
        recognizer.addListener(this);

        File menuGrammar = new File(modelDir, "command.gram");
        // Registers the grammar under the name in command, which MSG_START and onPartialResult use
        // to start listening.
        recognizer.addGrammarSearch(command, menuGrammar);
    }

    /**
     * Start speech recognition.
     */
    public void startListening() {
        // Only posts MSG_START to the recognizer thread and returns at once; mHandler must already
        // have been set by that thread.
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_START);
    }

    /**
     * Stop recognizing speech.
     */
    public void stop() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Cancel the current recognition.
     */
    public void cancel() {
        mRecognizerThread.mHandler.sendEmptyMessage(MSG_CANCEL);
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
        // mCon must be set before speech callbacks arrive, because the toast uses it.
        Toast.makeText(mCon, "开始说话", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "onEndOfSpeech");
        Toast.makeText(mCon, "结束说话", Toast.LENGTH_SHORT).show();
    }

    /**
     * Помимо этого метода, слушатель реализует методы:
     * onResult, onPartialResult, onError, onTimeout.
     */
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null) {
            return;
        } else {
            Log.d(TAG, "onPartialResult " + hypothesis.getHypstr() + " " + hypothesis.getProb());
            // Any non-null partial hypothesis ends the current utterance, and listening restarts
            // on the same search; these calls go to the recognizer directly, not through mHandler.
            recognizer.stop();
            recognizer.startListening(command);
        }
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis == null) {
            return;
        } else {
            Log.d(TAG, "onResult " + hypothesis.getHypstr());

            // mCon must be a MainActivity here, or the cast in getMainActivity throws
            // ClassCastException.
            getMainActivity().OnSphinxResult(hypothesis.getHypstr());
        }
    }

    @Override
    public void onError(Exception e) {
        // Errors and timeouts are only logged; listening is not restarted.
        Log.d(TAG, "onError");

    }

    @Override
    public void onTimeout() {
        Log.d(TAG, "onTimeout");

    }


    /**
     * Внутренний класс, реализующий поток распознавания голоса
     */
    private class RecognizerThread extends Thread {

        public Handler mHandler;

        @Override
        public void run() {
            Log.d(TAG, "开始运行识别线程");
            // prepare must come before the Handler is created so the Handler binds to this
            // thread's looper; loop then blocks for the life of the thread and handles messages in
            // order.
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Unknown message codes are ignored, and so is every message while setup has
                    // not made the recognizer (not yet done, or failed).
                    if (recognizer == null) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_START:
                            recognizer.startListening(command);
                            break;
                        case MSG_STOP:
                            recognizer.stop();
                            break;
                        case MSG_CANCEL:
                            recognizer.cancel();
                            break;
                    }
                }
            };
            Looper.loop();
        }

    }

    public MainActivity getMainActivity() {
        return ((MainActivity) getmCon());
    }

}
