package net.fenmeno.scribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Episodes at rest, the Fixes dictionary and hand edits. */
@RunWith(RobolectricTestRunner.class)
public class EpsTest {
    final Context c = RuntimeEnvironment.getApplication();

    static final String TRANSCRIPT = "{\"transcription\": ["
            + "{\"offsets\": {\"from\": 0, \"to\": 1000}, \"text\": \" the pro  dir said\"},"
            + "{\"offsets\": {\"from\": 1500, \"to\": 2500}, \"text\": \"a PRO DIR, not prodirect\"},"
            + "{\"offsets\": {\"from\": 5000, \"to\": 6000}, \"text\": \"okay ok\"}]}";

    Eps.Ep ep(String id) {
        Eps.Ep e = new Eps.Ep();
        e.id = id;
        e.title = "Show " + id;
        e.url = "https://pod.example/" + id + ".mp3";
        e.created = 42;
        Eps.save(c, e);
        return e;
    }

    @Test
    public void episodesAtRest() {
        ep("20240101-0");
        ep("20240102-0");
        new File(Eps.root(c), "zz-no-meta").mkdirs();
        List<String> ids = new ArrayList<>();
        for (Eps.Ep e : Eps.all(c)) ids.add(e.id);
        assertEquals(List.of("20240102-0", "20240101-0"), ids);
        Eps.Ep back = Eps.load(c, "20240101-0");
        assertEquals("Show 20240101-0", back.title);
        assertEquals("https://pod.example/20240101-0.mp3", back.url);
        assertEquals("waiting to send", back.state);
        assertEquals(42, back.created);
        Eps.delete(c, "20240101-0");
        assertFalse(Eps.dir(c, "20240101-0").exists());
        assertNull(Eps.load(c, "20240101-0"));
    }

    @Test
    public void dictionaryFixesWholeWordsAnyCase() throws Exception {
        Eps.rules(c, List.of(new Fixes.Rule(" pro dir ", "ProDir"), new Fixes.Rule("ok", "OK")));
        List<Fixes.Rule> rules = Eps.rules(c);
        assertEquals(2, rules.size());
        assertEquals("pro dir", rules.get(0).from);
        assertEquals("OK", rules.get(1).to);
        ep("1");
        Eps.write(new File(Eps.dir(c, "1"), "transcript.json"), TRANSCRIPT);
        List<Seg> fixed = Eps.fixed(c, "1");
        assertEquals("the ProDir said", fixed.get(0).text);
        assertEquals("a ProDir, not prodirect", fixed.get(1).text);
        assertEquals("okay OK", fixed.get(2).text);
        List<Fixes.Change> would = Fixes.preview(Seg.parse(TRANSCRIPT), rules.get(0));
        assertEquals(2, would.size());
        assertEquals(1, would.get(1).index);
        assertEquals("a PRO DIR, not prodirect", would.get(1).before);
        assertEquals("a ProDir, not prodirect", would.get(1).after);
    }

    @Test
    public void handEditsWinAndExportsFollow() throws Exception {
        Eps.rules(c, List.of(new Fixes.Rule("pro dir", "ProDir")));
        ep("1");
        Eps.write(new File(Eps.dir(c, "1"), "transcript.json"), TRANSCRIPT);
        Eps.write(new File(Eps.dir(c, "1"), "edits.json"), Fixes.editsJson(java.util.Map.of(1, "A pro dir by hand.")).toString());
        List<Seg> fixed = Eps.fixed(c, "1");
        assertEquals("the ProDir said", fixed.get(0).text);
        assertEquals("A pro dir by hand.", fixed.get(1).text);
        Eps.exports(c, "1", "Show 1");
        assertEquals("Show 1\n\nPart 1 (0:00)\n\nthe ProDir said A pro dir by hand.\n\nokay ok\n",
                Eps.read(new File(Eps.dir(c, "1"), "transcript.txt")));
        assertTrue(Eps.read(new File(Eps.dir(c, "1"), "transcript.srt"))
                .contains("2\n00:00:01,500 --> 00:00:02,500\nA pro dir by hand.\n"));
    }
}
