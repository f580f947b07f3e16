package net.fenmeno.scribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Fixes dictionary, and nothing else.
 *
 * Rules are whole-word and case-insensitive: "pro dir" never eats half of a
 * longer word, and the replacement's own casing is kept exactly as typed.
 */
final class Fixes {

    static final class Rule {
        String from = "";
        String to = "";

        /**
         * Trimmed here, so " pro dir " is stored as "pro dir".
         */
        Rule(String from, String to) { this.from = from.trim(); this.to = to.trim(); }
    }

    static String toJson(List<Rule> rules) {
        JSONArray a = new JSONArray();
        try {
            for (Rule r : rules) a.put(new JSONObject().put("from", r.from).put("to", r.to));
        } catch (Exception ignored) {}
        return a.toString();
    }

    static List<Rule> fromJson(String json) {
        List<Rule> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Rule r = new Rule(j.optString("from"), j.optString("to"));
                if (!r.from.isEmpty()) out.add(r);   // an empty key can never match
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Whole words, any case, any run of spaces where the key has one. */
    static Pattern pattern(Rule r) {
        // The key is trimmed, so there is no empty first word. "pro dir" becomes
        // \Qpro\E\s+\Qdir\E, and quote() keeps "." and the like literal.
        String[] words = r.from.split("\\s+");
        StringBuilder body = new StringBuilder();
        for (String w : words) {
            if (body.length() > 0) body.append("\\s+");
            body.append(Pattern.quote(w));
        }
        // A boundary only where the key itself starts or ends with a letter or digit.
        String lead = Character.isLetterOrDigit(r.from.charAt(0)) ? "(?<![\\p{L}\\p{N}])" : "";
        String tail = Character.isLetterOrDigit(r.from.charAt(r.from.length() - 1))
                ? "(?![\\p{L}\\p{N}])" : "";
        return Pattern.compile(lead + body + tail,
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** The automatic fixes for one segment of text. Manual edits are applied
     *  by the caller, verbatim -- they are not rules. */
    static String apply(String text, List<Rule> rules) {
        String t = text;
        // Rules run in list order, and each sees the output of the ones before it.
        for (Rule r : rules) {
            if (r.from.isEmpty()) continue;
            // Literal: escape $ and \ in the replacement before Matcher sees them.
            t = pattern(r).matcher(t).replaceAll(Matcher.quoteReplacement(r.to));
        }
        return t;
    }

    /** Apply the dictionary and any hand edits to parsed segments. A hand
     *  edit replaces the segment's text instead of the dictionary result. */
    static List<Seg> applyAll(List<Seg> segs, List<Rule> rules,
                              Map<Integer, String> edits) {
        List<Seg> out = new ArrayList<>(segs.size());
        for (int i = 0; i < segs.size(); i++) {
            Seg s = segs.get(i);
            // An edit replaces the whole segment text, and no rule touches it. Edits whose index
            // is past the last segment are never used.
            String text = (edits != null && edits.containsKey(i))
                    ? edits.get(i) : apply(s.text, rules);
            // Timings are copied unchanged; only the text differs.
            out.add(new Seg(s.startMs, s.endMs, text));
        }
        return out;
    }

    /** Hand edits, keyed by segment index. */
    static Map<Integer, String> editsFrom(String json) {
        // A TreeMap keeps the edits in ascending index order.
        Map<Integer, String> out = new TreeMap<>();
        try {
            JSONObject j = new JSONObject(json == null ? "{}" : json);
            Iterator<String> it = j.keys();
            while (it.hasNext()) {
                String k = it.next();
                // A non-numeric key or a non-string value ends parsing; the entries read before it
                // are kept.
                out.put(Integer.parseInt(k), j.getString(k));
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ---- dry run ----------------------------------------------------------

    /** One segment a rule would change: its index, and where it would land. */
    static final class Change {
        final int index;
        final String before, after;

        Change(int i, String b, String a) { index = i; before = b; after = a; }
    }

    /**
     * Tests this one rule alone against the given segments, ignoring the rest of the dictionary.
     */
    static List<Change> preview(List<Seg> segs, Rule rule) {
        List<Change> out = new ArrayList<>();
        List<Rule> one = new ArrayList<>();
        one.add(rule);
        for (int i = 0; i < segs.size(); i++) {
            String before = segs.get(i).text;
            String after = apply(before, one);
            if (!after.equals(before)) out.add(new Change(i, before, after));
        }
        return out;
    }

    // ---- export -----------------------------------------------------------

    static String srt(List<Seg> segs) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Seg s : segs) {
            n++;
            // Each cue lasts at least 500 ms: start 1000 with end 900 gives an end of 1500.
            sb.append(n).append('\n')
              .append(ts(s.startMs)).append(" --> ").append(ts(Math.max(s.endMs, s.startMs + 500)))
              .append('\n').append(s.text).append("\n\n");
        }
        return sb.toString();
    }

    static String ts(long ms) {
        // Locale.US keeps ASCII digits, and hours are not wrapped. For example, 3,723,456 ms gives
        // 01:02:03,456, and 90,000,000 ms gives 25:00:00,000.
        return String.format(Locale.US, "%02d:%02d:%02d,%03d",
                ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }

    // ---- hand edits persistence ------------------------------------------

    static JSONObject editsJson(Map<Integer, String> e) {
        JSONObject j = new JSONObject();
        try {
            for (Map.Entry<Integer, String> x : e.entrySet())
                j.put(String.valueOf(x.getKey()), x.getValue());
        } catch (Exception ignored) {}
        return j;
    }
}
