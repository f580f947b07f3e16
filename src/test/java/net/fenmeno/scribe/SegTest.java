package net.fenmeno.scribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The plain export, reading a transcript, and the redo's merge and edit remap. */
public class SegTest {
    static final List<Seg> MAIN = List.of(new Seg(0, 1000, "a"), new Seg(2000, 3000, "b"),
            new Seg(4000, 5000, "c"), new Seg(6000, 7000, "d"));

    static String json(List<Seg> segs) throws Exception {
        JSONArray a = new JSONArray();
        for (Seg s : segs)
            a.put(new JSONObject().put("text", s.text).put("timestamps", new JSONObject().put("from", "x"))
                    .put("offsets", new JSONObject().put("from", s.startMs).put("to", s.endMs)));
        return new JSONObject().put("transcription", a).toString();
    }

    @Test
    public void plainHasPartsAndParagraphs() {
        assertEquals("T\n\nPart 1 (0:00)\n\na b\n\nc\n\nPart 2 (5:00)\n\nd\n", Seg.plain("T", List.of(
                new Seg(0, 1000, "a"), new Seg(1500, 2000, "b"), new Seg(4500, 5000, "c"),
                new Seg(420000, 421000, "d"))));
    }

    @Test
    public void readingATranscript() throws Exception {
        List<Seg> segs = Seg.parse("{\"transcription\": [{\"text\": \"  \"}, {\"text\": \"[music]\"},"
                + "{\"text\": \"(laughs)\"}, {\"offsets\": {\"from\": 5000, \"to\": 6000}, \"text\": \" The cat sat \"},"
                + "{\"text\": \"concatenate dogs\"}]}");
        assertEquals(2, segs.size());
        assertEquals("The cat sat", segs.get(0).text);
        assertEquals(5000, segs.get(0).startMs);
        assertEquals(0, segs.get(1).endMs);
        assertEquals(List.of(0, 1), Seg.find(segs, "CAT"));
        assertEquals(List.of(1), Seg.find(segs, "dog cat"));
        assertEquals(List.of(), Seg.find(segs, "  "));
        assertEquals(-1, Seg.at(MAIN, -1));
        assertEquals(1, Seg.at(MAIN, 3999));
        assertEquals(3, Seg.at(MAIN, 6000));
        assertEquals("1:05", Seg.clock(65000));
        assertEquals("1:02:05", Seg.clock(3725000));
    }

    @Test
    public void flagsLoopsAndFillerOverSilence() {
        Map<Integer, String> f = Seg.flags(List.of(new Seg(0, 900, "Hello!"), new Seg(1000, 1900, "hello"),
                new Seg(2000, 2900, "HELLO"), new Seg(3000, 3900, "ok"), new Seg(4000, 4900, "ok"),
                new Seg(9000, 9500, "Thank you."), new Seg(9600, 9900, "fine"), new Seg(10000, 10500, "you")));
        assertEquals("repeated 3× (may be a Whisper loop)", f.get(0));
        assertEquals("repeated 3× (may be a Whisper loop)", f.get(2));
        assertFalse(f.containsKey(3));
        assertEquals("maybe no speech here", f.get(5));
        assertEquals("maybe no speech here", f.get(7));
        assertEquals(5, f.size());
    }

    @Test
    public void mergeReplacesTheWindowOnTheMainClock() throws Exception {
        String redo = json(List.of(new Seg(0, 1500, "B"), new Seg(1600, 3500, "C")));
        JSONArray out = new JSONObject(Seg.merge(json(MAIN), redo, 2000, 5000)).getJSONArray("transcription");
        assertEquals(List.of("a", "B", "C", "d"), List.of(out.getJSONObject(0).getString("text"),
                out.getJSONObject(1).getString("text"), out.getJSONObject(2).getString("text"),
                out.getJSONObject(3).getString("text")));
        assertEquals(2000, out.getJSONObject(1).getJSONObject("offsets").getLong("from"));
        // The end is clamped to the window.
        assertEquals(5000, out.getJSONObject(2).getJSONObject("offsets").getLong("to"));
        assertFalse(out.getJSONObject(1).has("timestamps"));
        // A window past the last line still gets its redo.
        List<Seg> tail = Seg.parse(Seg.merge(json(MAIN), redo, 8000, 12000));
        assertEquals(6, tail.size());
        assertEquals(9600, tail.get(5).startMs);
    }

    @Test
    public void editsFollowTheirLinesOutsideTheWindow() {
        List<Seg> after = List.of(new Seg(0, 1000, "a"), new Seg(2000, 2500, "B"), new Seg(6000, 7000, "d"));
        Map<Integer, String> out = Seg.remapEdits(Map.of(0, "A!", 1, "B!", 3, "D!", 9, "X"), MAIN, after, 2000, 6000);
        assertEquals(Map.of(0, "A!", 2, "D!"), out);
        // A line whose text changed loses its edit.
        assertEquals(Map.of(), Seg.remapEdits(Map.of(0, "A!"), MAIN, List.of(new Seg(0, 1000, "a?")), 2000, 6000));
    }
}
