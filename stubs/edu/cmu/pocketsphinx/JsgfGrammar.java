// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): JsgfGrammar parses a JSGF grammar file into the finite set of phrases it accepts.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSGF grammar reduced to the phrases it accepts (UTF-8 file).
 *
 * <p>Supported: the "#JSGF ...;" header, "grammar name;", comments (// and /* *&#47;), rule
 * definitions "[public] &lt;rule&gt; = expansion;" where an expansion is made of words (plain or
 * "quoted"), alternatives "a | b", sequences, groups "( ... )", optional parts "[ ... ]", rule
 * references "&lt;rule&gt;" and the special rules &lt;NULL&gt; and &lt;VOID&gt;. The accepted
 * phrases are those of all public rules. Imports, weights, tags, "*" and "+" are rejected, as are
 * recursive rules.
 */
final class JsgfGrammar {

    private static final int MAX_PHRASES = 100_000;

    private final String name;
    private final List<List<String>> phrases;

    private JsgfGrammar(String name, List<List<String>> phrases) {
        this.name = name;
        this.phrases = phrases;
    }

    /** The name given by the "grammar" statement. */
    String name() {
        return name;
    }

    /** Every accepted phrase, as a list of words in the grammar's spelling. */
    List<List<String>> phrases() {
        return phrases;
    }

    static JsgfGrammar read(File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("grammar not found: " + file);
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            return parse(text);
        } catch (IOException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    static JsgfGrammar parse(String text) throws IOException {
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        List<String> tokens = tokenize(text);
        if (tokens.size() < 2 || !tokens.get(0).startsWith("#JSGF") || !tokens.get(1).equals(";")) {
            throw new IOException("missing #JSGF header");
        }
        int pos = 2;
        if (tokens.size() < pos + 3 || !tokens.get(pos).equals("grammar")
                || isSymbol(tokens.get(pos + 1)) || isRuleName(tokens.get(pos + 1))
                || !tokens.get(pos + 2).equals(";")) {
            throw new IOException("missing or bad grammar statement");
        }
        String grammarName = tokens.get(pos + 1);
        pos += 3;

        Map<String, List<String>> bodies = new LinkedHashMap<>();
        List<String> publicRules = new ArrayList<>();
        while (pos < tokens.size()) {
            String token = tokens.get(pos);
            if (token.equals("import")) {
                throw new IOException("import is not supported");
            }
            boolean isPublic = token.equals("public");
            if (isPublic) {
                pos++;
            }
            if (pos >= tokens.size() || !isRuleName(tokens.get(pos))) {
                throw new IOException("expected a rule name, found "
                        + (pos < tokens.size() ? tokens.get(pos) : "end of file"));
            }
            String rule = ruleName(tokens.get(pos));
            pos++;
            if (pos >= tokens.size() || !tokens.get(pos).equals("=")) {
                throw new IOException("expected '=' after <" + rule + ">");
            }
            pos++;
            int end = indexOf(tokens, ";", pos);
            if (end < 0) {
                throw new IOException("rule <" + rule + "> is not ended by ';'");
            }
            if (rule.equals("NULL") || rule.equals("VOID")) {
                throw new IOException("<" + rule + "> cannot be redefined");
            }
            if (bodies.put(rule, new ArrayList<>(tokens.subList(pos, end))) != null) {
                throw new IOException("rule <" + rule + "> is defined twice");
            }
            if (isPublic) {
                publicRules.add(rule);
            }
            pos = end + 1;
        }
        if (publicRules.isEmpty()) {
            throw new IOException("no public rule");
        }

        Expander expander = new Expander(bodies);
        Set<List<String>> all = new LinkedHashSet<>();
        for (String rule : publicRules) {
            all.addAll(expander.expandRule(rule));
            if (all.size() > MAX_PHRASES) {
                throw new IOException("grammar accepts too many phrases");
            }
        }
        all.remove(Collections.<String>emptyList());
        List<List<String>> phrases = new ArrayList<>();
        for (List<String> phrase : all) {
            phrases.add(Collections.unmodifiableList(phrase));
        }
        return new JsgfGrammar(grammarName, Collections.unmodifiableList(phrases));
    }

    private static int indexOf(List<String> tokens, String token, int from) {
        for (int i = from; i < tokens.size(); i++) {
            if (tokens.get(i).equals(token)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSymbol(String token) {
        return token.length() == 1 && "=;|()[]*+".contains(token);
    }

    private static boolean isRuleName(String token) {
        return token.length() > 2 && token.startsWith("<") && token.endsWith(">");
    }

    private static String ruleName(String token) {
        return token.substring(1, token.length() - 1).trim();
    }

    /**
     * Splits the text into tokens: the header (one token from "#JSGF" up to, not including, its
     * ';'), symbols, rule names with their brackets, quoted words without their quotes (marked by
     * a leading '"'), and plain words. Comments are dropped.
     */
    private static List<String> tokenize(String text) throws IOException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                i++;
            } else if (text.startsWith("//", i)) {
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new IOException("unclosed comment");
                }
                i = end + 2;
            } else if (c == '#') {
                if (!tokens.isEmpty() || !text.startsWith("#JSGF", i)) {
                    throw new IOException("unexpected '#'");
                }
                int end = text.indexOf(';', i);
                if (end < 0) {
                    throw new IOException("#JSGF header is not ended by ';'");
                }
                tokens.add(text.substring(i, end).trim());
                i = end;
            } else if (c == '<') {
                int end = text.indexOf('>', i);
                if (end < 0) {
                    throw new IOException("unclosed rule name");
                }
                String rule = text.substring(i, end + 1);
                if (ruleName(rule).isEmpty()) {
                    throw new IOException("empty rule name");
                }
                tokens.add("<" + ruleName(rule) + ">");
                i = end + 1;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IOException("unclosed quoted word");
                }
                tokens.add("\"" + text.substring(i + 1, end));
                i = end + 1;
            } else if (c == '/') {
                throw new IOException("weights are not supported");
            } else if (c == '{') {
                throw new IOException("tags are not supported");
            } else if (isSymbol(String.valueOf(c))) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < n) {
                    char d = text.charAt(i);
                    if (Character.isWhitespace(d) || Character.isSpaceChar(d)
                            || isSymbol(String.valueOf(d)) || "<>\"/{}#".indexOf(d) >= 0) {
                        break;
                    }
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    /** Expands rules into phrase sets, by recursive descent over each rule's tokens. */
    private static final class Expander {

        private final Map<String, List<String>> bodies;
        private final Map<String, Set<List<String>>> done = new HashMap<>();
        private final Set<String> inProgress = new HashSet<>();

        private List<String> tokens;
        private int pos;

        Expander(Map<String, List<String>> bodies) {
            this.bodies = bodies;
        }

        Set<List<String>> expandRule(String rule) throws IOException {
            if (rule.equals("NULL")) {
                return Collections.singleton(Collections.<String>emptyList());
            }
            if (rule.equals("VOID")) {
                return Collections.emptySet();
            }
            Set<List<String>> result = done.get(rule);
            if (result != null) {
                return result;
            }
            List<String> body = bodies.get(rule);
            if (body == null) {
                throw new IOException("undefined rule <" + rule + ">");
            }
            if (!inProgress.add(rule)) {
                throw new IOException("recursive rule <" + rule + "> is not supported");
            }
            List<String> savedTokens = tokens;
            int savedPos = pos;
            tokens = body;
            pos = 0;
            result = alternatives();
            if (pos != tokens.size()) {
                throw new IOException("unexpected '" + tokens.get(pos) + "' in <" + rule + ">");
            }
            tokens = savedTokens;
            pos = savedPos;
            inProgress.remove(rule);
            done.put(rule, result);
            return result;
        }

        private Set<List<String>> alternatives() throws IOException {
            Set<List<String>> result = new LinkedHashSet<>(sequence());
            while (pos < tokens.size() && tokens.get(pos).equals("|")) {
                pos++;
                result.addAll(sequence());
                checkSize(result);
            }
            return result;
        }

        private Set<List<String>> sequence() throws IOException {
            Set<List<String>> result = Collections.singleton(Collections.<String>emptyList());
            int items = 0;
            while (pos < tokens.size()) {
                String token = tokens.get(pos);
                if (token.equals("|") || token.equals(")") || token.equals("]")) {
                    break;
                }
                Set<List<String>> item = item();
                Set<List<String>> joined = new LinkedHashSet<>();
                for (List<String> head : result) {
                    for (List<String> tail : item) {
                        List<String> phrase = new ArrayList<>(head.size() + tail.size());
                        phrase.addAll(head);
                        phrase.addAll(tail);
                        joined.add(phrase);
                    }
                    checkSize(joined);
                }
                result = joined;
                items++;
            }
            if (items == 0) {
                throw new IOException("empty alternative");
            }
            return result;
        }

        private Set<List<String>> item() throws IOException {
            String token = tokens.get(pos++);
            Set<List<String>> result;
            if (token.equals("(") || token.equals("[")) {
                String close = token.equals("(") ? ")" : "]";
                result = alternatives();
                if (pos >= tokens.size() || !tokens.get(pos).equals(close)) {
                    throw new IOException("missing '" + close + "'");
                }
                pos++;
                if (close.equals("]")) {
                    result = new LinkedHashSet<>(result);
                    result.add(Collections.<String>emptyList());
                }
            } else if (isRuleName(token)) {
                result = expandRule(ruleName(token));
            } else if (token.startsWith("\"")) {
                List<String> words = new ArrayList<>();
                for (String word : token.substring(1).trim().split("[\\s\\p{Z}]+")) {
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
                result = Collections.singleton(words);
            } else if (token.equals("*") || token.equals("+")) {
                throw new IOException("'" + token + "' is not supported");
            } else if (isSymbol(token)) {
                throw new IOException("unexpected '" + token + "'");
            } else {
                result = Collections.singleton(Collections.singletonList(token));
            }
            if (pos < tokens.size() && (tokens.get(pos).equals("*") || tokens.get(pos).equals("+"))) {
                throw new IOException("'" + tokens.get(pos) + "' is not supported");
            }
            return result;
        }

        private static void checkSize(Set<List<String>> phrases) throws IOException {
            if (phrases.size() > MAX_PHRASES) {
                throw new IOException("grammar accepts too many phrases");
            }
        }
    }
}
