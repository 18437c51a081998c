// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): RecognitionListener receives a recognizer's events, on the main looper.
package edu.cmu.pocketsphinx;

/** Callbacks of a {@link SpeechRecognizer}; all are called on the main looper. */
public interface RecognitionListener {

    /** Speech started in the current utterance. */
    void onBeginningOfSpeech();

    /** Speech ended; the utterance's result follows. */
    void onEndOfSpeech();

    /** The hypothesis so far, while still listening. */
    void onPartialResult(Hypothesis hypothesis);

    /** The final hypothesis of an utterance, after the recognizer stopped. */
    void onResult(Hypothesis hypothesis);

    /** Recognition failed. */
    void onError(Exception e);

    /** Listening ran out of time. */
    void onTimeout();
}
