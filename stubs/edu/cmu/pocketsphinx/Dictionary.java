// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): Dictionary reads a pronunciation dictionary so grammars can be checked against it.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The words of a pronunciation dictionary (UTF-8). Each non-blank line holds a word, optionally
 * marked as an alternate pronunciation with a "(n)" suffix, followed by at least one phoneme.
 * Lines starting with "#" or ";" are comments. Words are compared case-insensitively.
 */
final class Dictionary {

    private final Set<String> words;

    private Dictionary(Set<String> words) {
        this.words = words;
    }

    static Dictionary read(File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("dictionary not found: " + file);
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Set<String> words = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (i == 0 && line.startsWith("\uFEFF")) {
                line = line.substring(1).trim();
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            if (fields.length < 2) {
                throw new IOException(file + ":" + (i + 1) + ": word without phonemes: " + line);
            }
            String word = fields[0].replaceFirst("\\(\\d+\\)$", "");
            if (word.isEmpty()) {
                throw new IOException(file + ":" + (i + 1) + ": missing word: " + line);
            }
            words.add(key(word));
        }
        if (words.isEmpty()) {
            throw new IOException("dictionary has no words: " + file);
        }
        return new Dictionary(words);
    }

    boolean contains(String word) {
        return words.contains(key(word));
    }

    private static String key(String word) {
        return word.toLowerCase(Locale.ROOT);
    }
}
