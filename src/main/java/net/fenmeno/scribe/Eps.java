package net.fenmeno.scribe;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Episodes at rest on the phone.
 *
 * Everything here lives under filesDir/eps/<id>/: meta.json for the record,
 * hand edits, and the transcript with its exported forms.
 */
final class Eps {

    private Eps() {}

    static File root(Context c) {
        File f = new File(c.getFilesDir(), "eps");
        // Created on every call, so callers can rely on the directory existing.
        f.mkdirs();
        return f;
    }

    static File dir(Context c, String id) { return new File(root(c), id); }

    /** A queued episode. */
    static final class Ep {
        String id, title = "Episode", url = "", audio = "", earId = "";
        String state = "waiting to send";
        long created;
    }

    // Synchronized with load() so a reader never sees a half-written meta.json.
    static synchronized void save(Context c, Ep e) {
        // Every failure is swallowed; the caller is not told the record was not saved.
        try {
            File d = dir(c, e.id);
            d.mkdirs();
            JSONObject j = new JSONObject()
                    .put("title", e.title).put("url", e.url).put("audio", e.audio)
                    .put("earId", e.earId).put("state", e.state).put("created", e.created);
            write(new File(d, "meta.json"), j.toString());
        } catch (Exception ignored) {}
    }

    static void write(File f, String s) throws Exception {
        // Writes to a sibling .tmp file and renames it over the target, so readers see either the
        // old content or the new one. When the rename fails, the target is deleted and the rename
        // retried.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(s.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
    }

    static String read(File f) {
        try {
            // Returns null on any failure, including a missing file.
            return new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    static synchronized Ep load(Context c, String id) {
        try {
            // A missing or unparsable meta.json makes this return null. Absent fields come back as
            // "" or 0, not the Ep defaults.
            JSONObject j = new JSONObject(read(new File(dir(c, id), "meta.json")));
            Ep e = new Ep();
            e.id = id;
            e.title = j.optString("title"); e.url = j.optString("url");
            e.audio = j.optString("audio"); e.earId = j.optString("earId");
            e.state = j.optString("state"); e.created = j.optLong("created");
            return e;
        } catch (Exception x) { return null; }
    }

    static List<Ep> all(Context c) {
        List<Ep> out = new ArrayList<>();
        String[] names = root(c).list();
        if (names == null) return out;
        // Ids in reverse lexical order. Directories without a readable meta.json are skipped.
        Arrays.sort(names, Collections.reverseOrder());
        for (String n : names) {
            Ep e = load(c, n);
            if (e != null) out.add(e);
        }
        return out;
    }

    static void delete(Context c, String id) {
        File[] kids = dir(c, id).listFiles();
        // Only entries directly inside are removed. The directory delete succeeds only once it is
        // empty.
        if (kids != null) for (File k : kids) k.delete();
        dir(c, id).delete();
    }

    // ---- the Fixes dictionary -------------------------------------------------
    // A local table of auto-replacements, kept in preferences and applied on
    // the phone over the finished transcript.

    static List<Fixes.Rule> rules(Context c) {
        // With no saved rules this reads "[]", an empty list.
        return Fixes.fromJson(c.getApplicationContext()
                .getSharedPreferences("fixes", Context.MODE_PRIVATE).getString("rules", "[]"));
    }

    static void rules(Context c, List<Fixes.Rule> r) {
        // apply() writes in the background and does not report failure.
        c.getApplicationContext().getSharedPreferences("fixes", Context.MODE_PRIVATE)
                .edit().putString("rules", Fixes.toJson(r)).apply();
    }

    /** Hand edits for one episode, layered over the dictionary. */
    static Map<Integer, String> edits(Context c, String id) {
        // A missing edits.json reads as null, which editsFrom turns into an empty map.
        return Fixes.editsFrom(read(new File(dir(c, id), "edits.json")));
    }

    /** The transcript as it should be read and stored: fixed segments. */
    static List<Seg> fixed(Context c, String id) throws Exception {
        String tr = read(new File(dir(c, id), "transcript.json"));
        return Fixes.applyAll(Seg.parse(tr), rules(c), edits(c, id));
    }

    /** Re-derive the export files after an edit. Never fatal. */
    static void exports(Context c, String id, String title) {
        try {
            // Both exports are rebuilt from the same fixed segments. On any error the previous
            // files stay as they were.
            List<Seg> segs = fixed(c, id);
            write(new File(dir(c, id), "transcript.txt"), Seg.plain(title, segs));
            write(new File(dir(c, id), "transcript.srt"), Fixes.srt(segs));
        } catch (Exception ignored) {}
    }
}
