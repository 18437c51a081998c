// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): SpeechRecognizer matches heard words against JSGF grammar searches and reports
// results to its listeners on the main looper.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A recognizer over named grammar searches.
 *
 * <p>There is no microphone: words reach the recognizers through {@link #hear(String)}, which
 * only a try or a test calls. While a recognizer listens, heard words that are a phrase of its
 * active grammar start an utterance ({@code onBeginningOfSpeech}, once per utterance) and give
 * {@code onPartialResult} with that phrase; hearing another phrase in the same utterance replaces
 * it. {@link #stop()} ends listening and, if an utterance was heard, gives {@code onEndOfSpeech}
 * and then {@code onResult} with the utterance's phrase. {@link #cancel()} ends listening and
 * drops the utterance: no result, and callbacks of it not yet delivered are not delivered. Words outside the grammar, and words heard while not listening, give
 * nothing. Matching trims and collapses white space and ignores case; hypotheses carry the
 * grammar's own spelling, words joined by single spaces.
 *
 * <p>The methods may be called from any thread, including from inside a listener callback.
 * Callbacks are posted, in order, to the main looper.
 */
public class SpeechRecognizer {

    /** Recognizers that are listening now; {@link #hear} delivers to these. */
    private static final Collection<SpeechRecognizer> LISTENING = new CopyOnWriteArraySet<>();

    private final Map<String, String> options;
    private final Dictionary dictionary;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new CopyOnWriteArrayList<>();
    /** Search name to (match key to phrase in grammar spelling). Guarded by this. */
    private final Map<String, Map<String, String>> searches = new HashMap<>();

    /** The active search while listening, else null. Guarded by this. */
    private String activeSearch;
    /** The utterance's phrase once speech began, else null. Guarded by this. */
    private String utterance;
    /** Number of the current or last listening session. Guarded by this. */
    private long session;
    /** Sessions up to this number were cancelled. Guarded by this. */
    private long cancelledUpTo;

    SpeechRecognizer(Map<String, String> options, Dictionary dictionary) {
        this.options = options;
        this.dictionary = dictionary;
    }

    /**
     * The microphone of the stand-in: words heard now, delivered to every recognizer that is
     * listening.
     *
     * @return whether some listening recognizer took the words as a phrase of its grammar
     */
    public static boolean hear(String words) {
        if (words == null) {
            return false;
        }
        boolean taken = false;
        for (SpeechRecognizer recognizer : LISTENING) {
            taken |= recognizer.heard(words);
        }
        return taken;
    }

    /** Adds a listener of this recognizer's events. */
    public void addListener(RecognitionListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    /**
     * Adds, or replaces, the search {@code name} over the phrases of a JSGF grammar file.
     *
     * @throws IOException if the file cannot be read, is not a supported JSGF grammar, or uses a
     *                     word missing from the dictionary
     */
    public void addGrammarSearch(String name, File file) throws IOException {
        if (name == null) {
            throw new NullPointerException("name");
        }
        JsgfGrammar grammar = JsgfGrammar.read(file);
        Map<String, String> phrases = new LinkedHashMap<>();
        for (List<String> phrase : grammar.phrases()) {
            for (String word : phrase) {
                if (!dictionary.contains(word)) {
                    throw new IOException(file + ": word not in the dictionary: " + word);
                }
            }
            phrases.putIfAbsent(key(phrase), String.join(" ", phrase));
        }
        if (phrases.isEmpty()) {
            throw new IOException(file + ": grammar accepts no phrase");
        }
        synchronized (this) {
            searches.put(name, Collections.unmodifiableMap(phrases));
        }
    }

    /**
     * Starts listening with the search {@code searchName}, starting a new utterance.
     *
     * @return false, doing nothing, if already listening or no such search was added
     */
    public synchronized boolean startListening(String searchName) {
        if (activeSearch != null || !searches.containsKey(searchName)) {
            return false;
        }
        activeSearch = searchName;
        utterance = null;
        session++;
        LISTENING.add(this);
        return true;
    }

    /**
     * Stops listening; an utterance heard since listening started gives onEndOfSpeech and then
     * onResult with its phrase.
     *
     * @return false if not listening
     */
    public synchronized boolean stop() {
        if (activeSearch == null) {
            return false;
        }
        String phrase = utterance;
        endListening();
        if (phrase != null) {
            final Hypothesis hypothesis = new Hypothesis(phrase, 0);
            post(session, RecognitionListener::onEndOfSpeech);
            post(session, listener -> listener.onResult(hypothesis));
        }
        return true;
    }

    /**
     * Stops listening and drops the utterance, with no result.
     *
     * @return false if not listening
     */
    public synchronized boolean cancel() {
        if (activeSearch == null) {
            return false;
        }
        cancelledUpTo = session;
        endListening();
        return true;
    }

    private void endListening() {
        LISTENING.remove(this);
        activeSearch = null;
        utterance = null;
    }

    private synchronized boolean heard(String words) {
        if (activeSearch == null) {
            return false;
        }
        String phrase = searches.get(activeSearch).get(key(words));
        if (phrase == null) {
            return false;
        }
        if (utterance == null) {
            post(session, RecognitionListener::onBeginningOfSpeech);
        }
        utterance = phrase;
        final Hypothesis hypothesis = new Hypothesis(phrase, 0);
        post(session, listener -> listener.onPartialResult(hypothesis));
        return true;
    }

    private interface Event {
        void deliver(RecognitionListener listener);
    }

    /** Posts an event of listening session {@code from} to the main looper. */
    private void post(final long from, final Event event) {
        mainHandler.post(() -> {
            synchronized (this) {
                if (from <= cancelledUpTo) {
                    return;
                }
            }
            for (RecognitionListener listener : listeners) {
                event.deliver(listener);
            }
        });
    }

    private static String key(List<String> words) {
        return String.join(" ", words).toLowerCase(Locale.ROOT);
    }

    private static String key(String words) {
        List<String> list = new ArrayList<>();
        for (String word : words.trim().split("[\\s\\p{Z}]+")) {
            if (!word.isEmpty()) {
                list.add(word);
            }
        }
        return key(list);
    }
}
