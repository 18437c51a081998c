// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): SpeechRecognizer matches heard words against the phrases of JSGF grammar searches
// and posts its results to the main looper. There is no microphone: hear(words) stands in for it.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * While listening, heard words that are a phrase of the active grammar give onPartialResult;
 * stop() then gives onResult with the last such phrase. cancel() drops the utterance, with the
 * callbacks of it not yet delivered. Words outside the grammar give nothing.
 */
public class SpeechRecognizer {
    private static final CopyOnWriteArrayList<SpeechRecognizer> LISTENING = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> searches = new HashMap<>();
    private Set<String> active;
    private String utterance;
    private int session;
    private int cancelled;

    /** The microphone: words heard now, by every recognizer that is listening. */
    public static boolean hear(String words) {
        boolean taken = false;
        for (SpeechRecognizer recognizer : LISTENING) {
            taken |= recognizer.heard(words);
        }
        return taken;
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    /** A search over the phrases of the public rules of a JSGF grammar file. */
    public void addGrammarSearch(String name, File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Map<String, String> rules = new HashMap<>();
        List<String> publicRules = new ArrayList<>();
        for (String statement : text.replaceAll("//.*", "").split(";")) {
            String[] rule = statement.trim().split("\\s*=\\s*", 2);
            if (rule.length == 2) {
                String ruleName = rule[0].replaceFirst("^public\\s+", "");
                rules.put(ruleName, rule[1]);
                if (!ruleName.equals(rule[0])) {
                    publicRules.add(ruleName);
                }
            }
        }
        Set<String> phrases = new HashSet<>();
        for (String rule : publicRules) {
            phrases.addAll(expand(rules, rules.get(rule)));
        }
        synchronized (this) {
            searches.put(name, phrases);
        }
    }

    private static List<String> expand(Map<String, String> rules, String body) {
        List<String> out = new ArrayList<>();
        for (String alternative : body.split("\\|")) {
            List<String> phrases = List.of("");
            for (String token : alternative.trim().split("\\s+")) {
                List<String> parts = token.startsWith("<") ? expand(rules, rules.get(token)) : List.of(token);
                List<String> joined = new ArrayList<>();
                for (String head : phrases) {
                    for (String tail : parts) {
                        joined.add(head.isEmpty() ? tail : head + " " + tail);
                    }
                }
                phrases = joined;
            }
            out.addAll(phrases);
        }
        return out;
    }

    /**
     * This returns nothing here, whereas pocketsphinx's startListening returns a boolean telling
     * whether listening started.
     */
    public synchronized void startListening(String searchName) {
        active = searches.get(searchName);
        utterance = null;
        session++;
        LISTENING.addIfAbsent(this);
    }

    /**
     * When no grammar phrase was heard, no onResult is posted at all; pocketsphinx's stop posts
     * the decoder's final hypothesis, which may be null.
     */
    public synchronized void stop() {
        String phrase = utterance;
        end();
        if (phrase != null) {
            post(listener -> listener.onResult(new Hypothesis(phrase, 0)));
        }
    }

    public synchronized void cancel() {
        cancelled = session;
        end();
    }

    private void end() {
        LISTENING.remove(this);
        active = null;
        utterance = null;
    }

    /**
     * Only partial results come from here, and no event ever calls onBeginningOfSpeech,
     * onEndOfSpeech, onTimeout or onError; pocketsphinx sends the speech events as its voice
     * detector changes state.
     */
    private synchronized boolean heard(String words) {
        if (active == null || !active.contains(words)) {
            return false;
        }
        utterance = words;
        post(listener -> listener.onPartialResult(new Hypothesis(words, 0)));
        return true;
    }

    private void post(Consumer<RecognitionListener> event) {
        int from = session;
        main.post(() -> {
            synchronized (this) {
                if (from <= cancelled) {
                    return;
                }
            }
            for (RecognitionListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
