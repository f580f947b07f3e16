package net.fenmeno.scribe;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The rules beneath the Fixes dictionary, and the SRT export. */
public class FixesTest {
    static String fix(String text, String... fromTo) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < fromTo.length; i += 2)
            json.append(i == 0 ? "" : ",").append("{\"from\":\"").append(fromTo[i]).append("\",\"to\":\"")
                    .append(fromTo[i + 1]).append("\"}");
        return Fixes.apply(text, Fixes.fromJson(json + "]"));
    }

    @Test
    public void rulesMatchWholeWordsAndLiterally() {
        assertEquals("X, prodir, pro director, aprodir", fix("Pro   Dir, prodir, pro director, aprodir", "pro dir", "X"));
        assertEquals("a.b axb", fix("A.B axb", "a.b", "a.b"));
        // No boundary after a key that ends in a symbol, one before a key that starts with a letter.
        assertEquals("C++ and C++x xc++", fix("c++ and c++x xc++", "c++", "C++"));
        assertEquals("costs $5 \\o", fix("costs price tag", "price", "$5", "tag", "\\\\o"));
        // In list order, each rule on the one before's output; an empty key is never a rule.
        assertEquals("c", fix("a", "a", "b", "b", "c", " ", "z"));
    }

    @Test
    public void srtCues() {
        assertEquals("1\n00:00:00,000 --> 00:00:01,200\none\n\n2\n01:02:03,456 --> 01:02:03,956\ntwo\n\n",
                Fixes.srt(List.of(new Seg(0, 1200, "one"), new Seg(3723456, 3723000, "two"))));
        assertEquals("25:00:00,000", Fixes.ts(90_000_000));
    }
}
