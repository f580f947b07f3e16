package net.fenmeno.scribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One transcript line: start and end in milliseconds, and its trimmed text. All fields are final.
 */
final class Seg {
    final long startMs, endMs;
    final String text;
    Seg(long s, long e, String t) { startMs = s; endMs = e; text = t; }

    // Segments that are only a bracketed or parenthesised tag, e.g. a sound description.
    private static boolean halluc(String t) {
        // matches() must cover the whole string, so "[music] hello" is kept. "[a] and [b]" still
        // counts as a tag, because the lazy .*? can stretch to the last bracket.
        return t.matches("\\[.*?\\]|\\(.*?\\)");
    }

    static List<Seg> parse(String json) throws Exception {
        List<Seg> out = new ArrayList<>();
        // A missing "transcription" array gives an empty list. Empty and tag-only lines are
        // skipped, so list indices don't line up with the JSON array's.
        JSONArray arr = new JSONObject(json).optJSONArray("transcription");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject seg = arr.getJSONObject(i);
            String text = seg.optString("text").trim();
            if (text.isEmpty() || halluc(text)) continue;
            JSONObject off = seg.optJSONObject("offsets");
            // A segment without "offsets" gets start and end 0.
            out.add(new Seg(off == null ? 0 : off.optLong("from"),
                            off == null ? 0 : off.optLong("to"), text));
        }
        return out;
    }

    // Index of the last segment starting at or before `ms`, or -1 if none does.
    static int at(List<Seg> segs, long ms) {
        // Binary search, so segs must be sorted by startMs. With starts 0, 5000 and 9000, ms 6000
        // gives 1, and an ms below the first start gives -1.
        int lo = 0, hi = segs.size() - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (segs.get(mid).startMs <= ms) { found = mid; lo = mid + 1; } else hi = mid - 1;
        }
        return found;
    }

    // Indices of every segment containing every word of `text`, in order.
    static List<Integer> find(List<Seg> segs, String text) {
        List<Integer> hits = new ArrayList<>();
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        // An empty query splits into one empty word, which every line contains, so without this
        // check every segment would match. Words match as substrings in any order, so "cat" hits
        // "concatenate".
        if (text.trim().isEmpty()) return hits;
        for (int i = 0; i < segs.size(); i++) {
            String hay = segs.get(i).text.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!hay.contains(w)) { all = false; break; }
            if (all) hits.add(i);
        }
        return hits;
    }

    // The read-it-back text: a title, then a "Part" heading every five minutes, with paragraphs broken on
    // pauses of more than two seconds.
    static String plain(String title, List<Seg> segs) {
        StringBuilder sb = new StringBuilder(title).append("\n\n");
        // -1 is no real part, so the first segment always opens a heading. Parts with no segments
        // get no heading.
        long part = -1;
        long last = 0;
        for (Seg s : segs) {
            // A start of 420000 ms is part index 1, printed as "Part 2 (5:00)".
            long p = s.startMs / 300000;
            // The pause runs from the previous segment's end to this one's start. Over 2000 ms
            // starts a paragraph; otherwise a space joins the two.
            if (p != part) {
                // Anything past the title and its blank line means this isn't the first heading,
                // so it needs a blank line before it.
                sb.append(sb.length() > title.length() + 2 ? "\n\n" : "").append("Part ").append(1 + p)
                        .append(" (").append(clock(300000 * p)).append(")\n\n");
                part = p;
            } else if (s.startMs - last > 2000) sb.append("\n\n");
            else sb.append(' ');
            sb.append(s.text);
            last = s.endMs;
        }
        return sb.toString().trim() + "\n";
    }

    // Spots worth a second look: whisper loops a line or fills a stretch of silence with "thank you".
    // Returns segment index -> what's suspicious about it.
    static Map<Integer, String> flags(List<Seg> segs) {
        Map<Integer, String> out = new TreeMap<>();
        for (int i = 0; i < segs.size(); i++) {
            // A run of the same line, three or more in a row.
            String norm = norm(segs.get(i).text);
            // The isEmpty check keeps lines that are only punctuation from forming a run.
            int j = i;
            while (j + 1 < segs.size() && norm(segs.get(j + 1).text).equals(norm) && !norm.isEmpty()) j++;
            // Three or more equal lines. Each line in the run gets the run's length, and i jumps
            // to the run's end so the run isn't counted again from its middle.
            if (j - i >= 2) {
                for (int k = i; k <= j; k++)
                    out.put(k, "repeated " + (j - i + 1) + "× (may be a Whisper loop)");
                i = j;
            }
        }
        for (int i = 0; i < segs.size(); i++) {
            String n = norm(segs.get(i).text);
            boolean filler = n.equals("thank you") || n.equals("thanks for watching") || n.equals("you")
                    || n.equals("bye") || n.equals("thank you so much for watching");
            // The first segment's gap is its own start, counted as silence from zero. The last has
            // no gap after it, but a filler line there is flagged anyway.
            long gapBefore = i == 0 ? segs.get(i).startMs : segs.get(i).startMs - segs.get(i - 1).endMs;
            long gapAfter = i == segs.size() - 1 ? 0 : segs.get(i + 1).startMs - segs.get(i).endMs;
            // A repeat flag already set wins over this one.
            if (filler && (gapBefore > 3000 || gapAfter > 3000 || i == segs.size() - 1)
                    && !out.containsKey(i))
                out.put(i, "maybe no speech here");
        }
        return out;
    }

    // Take `mainJson` and replace the segments from `from` to `to` with whatever `redoJson` heard in that
    // window. The redo's offsets start from its own zero, so shift them.
    static String merge(String mainJson, String redoJson, long from, long to) throws Exception {
        JSONObject main = new JSONObject(mainJson);
        JSONArray segs = main.optJSONArray("transcription");
        JSONArray redo = new JSONObject(redoJson).optJSONArray("transcription");
        JSONArray out = new JSONArray();
        boolean added = false;
        // The loop runs one step past the end with a null seg at Long.MAX_VALUE, so the redo is
        // still added when no main segment starts at or after `from`. A segment without offsets
        // also counts as starting at Long.MAX_VALUE.
        for (int i = 0; segs != null && i <= segs.length(); i++) {
            JSONObject seg = i < segs.length() ? segs.getJSONObject(i) : null;
            JSONObject off = seg == null ? null : seg.optJSONObject("offsets");
            long s = off == null ? Long.MAX_VALUE : off.optLong("from");
            long e = off == null ? Long.MAX_VALUE : off.optLong("to");
            // The redo's segments go in where the first segment starting at or after `from` stood;
            // main segments starting inside the window are dropped.
            boolean inside = !added && s >= from;
            if (inside) {
                for (int j = 0; redo != null && j < redo.length(); j++) {
                    // Copied through its string form, so shifting the offsets edits a separate
                    // object.
                    JSONObject r = new JSONObject(redo.getJSONObject(j).toString());
                    JSONObject ro = r.optJSONObject("offsets");
                    if (ro != null) {
                        // Redo 1500–4000 ms with from 60000 becomes 61500–64000. The end is
                        // clamped to `to`, the start is not.
                        ro.put("from", ro.optLong("from") + from);
                        ro.put("to", Math.min(to, ro.optLong("to") + from));
                    }
                    // The "timestamps" entries aren't shifted here, so they are dropped rather
                    // than left on the redo's zero.
                    r.remove("timestamps");
                    out.put(r);
                }
                added = true;
            }
            if (seg == null) break;
            // Keeps main segments outside [from, to). The redo lands in the gap only if main is
            // ordered by start.
            if (s < from || s >= to) out.put(seg);
        }
        main.put("transcription", out);
        return main.toString();
    }

    // Carry the saved fixes across a redo, since the segment indices they were keyed on no longer mean the
    // same lines. An edit follows its line if the line survived: same start time, same text. Edits inside the
    // redone window, or whose line is gone, are dropped.
    static Map<Integer, String> remapEdits(Map<Integer, String> edits, List<Seg> before, List<Seg> after,
                                           long from, long to) {
        Map<Integer, String> out = new TreeMap<>();
        for (Map.Entry<Integer, String> e : edits.entrySet()) {
            // Keys are indices into the parsed list, where empty and tag-only lines don't count.
            // Indices past its end are skipped.
            if (e.getKey() >= before.size()) continue;
            Seg old = before.get(e.getKey());
            // The window is [from, to), so a line starting exactly at `to` keeps its edit.
            if (old.startMs >= from && old.startMs < to) continue;
            // The first line with the same start and text takes the edit. A line whose text
            // changed loses it.
            for (int i = 0; i < after.size(); i++)
                if (after.get(i).startMs == old.startMs && after.get(i).text.equals(old.text)) {
                    out.put(i, e.getValue());
                    break;
                }
        }
        return out;
    }

    // Lower-case, letters, digits and single spaces only, so punctuation and case don't count when
    // comparing lines.
    static String norm(String s) {
        // Non-ASCII letters go too: "Café!" becomes "caf". Tabs and newlines are removed, not
        // turned into spaces.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").replaceAll("\\s+", " ").trim();
    }

    static String clock(long ms) {
        // Milliseconds are dropped. 65000 gives "1:05", and 3725000 gives "1:02:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                         : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
