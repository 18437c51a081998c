// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): SpeechRecognizerSetup collects decoder options and builds a SpeechRecognizer.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder of a {@link SpeechRecognizer}. Options are kept as name/value pairs
 * ("-hmm", "-dict", "-kws_threshold", and whatever {@link #setString} sets). Of these the
 * stand-in uses only the acoustic-model folder and the dictionary, which
 * {@link #getRecognizer()} checks and reads; the others are stored and otherwise ignored.
 */
public class SpeechRecognizerSetup {

    static final String ACOUSTIC_MODEL = "-hmm";
    static final String DICTIONARY = "-dict";
    static final String KEYWORD_THRESHOLD = "-kws_threshold";

    private final Map<String, String> options = new LinkedHashMap<>();

    private SpeechRecognizerSetup() {
    }

    /** A setup with no options set. */
    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    /** The folder of the acoustic model. */
    public SpeechRecognizerSetup setAcousticModel(File model) {
        return setString(ACOUSTIC_MODEL, model.getPath());
    }

    /** The pronunciation dictionary: one word a line, followed by its phonemes. */
    public SpeechRecognizerSetup setDictionary(File dictionary) {
        return setString(DICTIONARY, dictionary.getPath());
    }

    /** Any decoder option, by name. */
    public SpeechRecognizerSetup setString(String key, String value) {
        options.put(key, value);
        return this;
    }

    /** Threshold of keyword spotting (stored only). */
    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return setString(KEYWORD_THRESHOLD, Float.toString(threshold));
    }

    /**
     * Builds the recognizer.
     *
     * @throws IOException if the acoustic model is not set or not a folder, or the dictionary is
     *                     not set, unreadable or malformed
     */
    public SpeechRecognizer getRecognizer() throws IOException {
        String model = options.get(ACOUSTIC_MODEL);
        if (model == null) {
            throw new IOException("acoustic model not set");
        }
        if (!new File(model).isDirectory()) {
            throw new IOException("acoustic model folder not found: " + model);
        }
        String dictionary = options.get(DICTIONARY);
        if (dictionary == null) {
            throw new IOException("dictionary not set");
        }
        return new SpeechRecognizer(new LinkedHashMap<>(options),
                Dictionary.read(new File(dictionary)));
    }
}
