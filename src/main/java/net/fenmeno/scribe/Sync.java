package net.fenmeno.scribe;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Carries episodes to the PC's Ear and brings their transcripts back. It keeps no state of its own: each
// episode's state says where it is, so running it again is always safe.
// Uploads of audio wait while Pressure doesn't allow them.
public class Sync extends Worker {

    public Sync(Context c, WorkerParameters p) { super(c, p); }

    // Replace any queued sync with a fresh one, retried with a linear two-minute backoff.
    static void kick(Context c) {
        // The unique name "sync" keeps one sync at a time. A retry() from doWork waits 2, 4, 6…
        // minutes.
        WorkManager.getInstance(c).enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(Sync.class)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.MINUTES).build());
    }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        // With no Ear set up there is nothing to do, and success stops retries.
        if (!Ear.configured(c)) return Result.success();
        // Checked once per run. It gates only uploads of local audio, not polling or fetching.
        boolean allowed = Pressure.allowed(c, Pressure.Level.NORMAL) && !Pressure.busy(c);
        if (!allowed) Log.i("ScribeSync", "uploads wait: " + Pressure.why(c, Pressure.Level.NORMAL));
        boolean pending = false;
        for (Eps.Ep ep : Eps.all(c)) {
            // A kick replaces a running sync and only marks it stopped; its successor takes over.
            if (isStopped()) break;
            if (ep.state.equals("done")) {
                // redo() returns true while a redo is still running. An exception there also keeps
                // the run pending.
                try { if (!redo(c, ep)) continue; } catch (Exception e) { Log.w("ScribeSync", "redo " + ep.id, e); }
                pending = true;
                continue;
            }
            // Failed episodes are not retried here.
            if (ep.state.startsWith("failed")) continue;
            try {
                // The Ear item is created once; its id is saved so a retry reuses it.
                if (ep.earId.isEmpty()) {
                    // Saved at once, so a later failure still finds the id instead of creating a
                    // second item.
                    ep.earId = Ear.create(c, "scribe", ep.title, ep.url.isEmpty() ? null : ep.url);
                    ep.state = "uploading";
                    Eps.save(c, ep);
                }
                if (ep.state.equals("uploading")) {
                    // Episodes without local audio go ahead even while uploads wait.
                    if (!allowed && !ep.audio.isEmpty()) { pending = true; continue; }
                    // Without local audio, start is called with no file.
                    if (!ep.audio.isEmpty()) Ear.upload(c, ep.earId, new File(Eps.dir(c, ep.id), ep.audio));
                    try {
                        Ear.start(c, ep.earId, ep.audio.isEmpty() ? null : new File(Eps.dir(c, ep.id), ep.audio));
                    } catch (Ear.HttpError e) {
                        if (Ear.checksumMismatch(e)) {      // stay in "uploading" so the audio is sent again
                            ep.state = "uploading";
                            Eps.save(c, ep);
                            pending = true;
                            continue;
                        }
                        if (e.code != 409) throw e;         // 409 is treated as already started
                    }
                    // The state moves on only after start succeeds or answers 409, so a failure
                    // before here sends the audio again next run.
                    ep.state = "on the PC";
                    Eps.save(c, ep);
                }
                // Polled every run, including right after starting.
                JSONObject it = Ear.item(c, ep.earId);
                String stage = it.optString("stage");
                if ("done".equals(stage)) {
                    String t = Ear.text(c, ep.earId, "transcript.json");
                    Eps.write(new File(Eps.dir(c, ep.id), "transcript.json"), t);
                    Eps.exports(c, ep.id, ep.title);
                    ep.state = "done";
                    Eps.save(c, ep);
                } else if ("failed".equals(stage)) {
                    ep.state = "failed: " + it.optString("error");
                    Eps.save(c, ep);
                } else {
                    ep.state = "on the PC: " + stage + (it.has("progress") ? " " + it.optInt("progress") + "%" : "");
                    Eps.save(c, ep);
                    pending = true;
                }
            } catch (Exception e) {
                Log.w("ScribeSync", "sync " + ep.id + " failed", e);
                String why = String.valueOf(e.getMessage());
                // A null message becomes "null". Longer messages are cut to 80 characters.
                if (why.length() > 80) why = why.substring(0, 80);
                // Only episodes still waiting to send record the error. Others keep their state
                // and are retried.
                if (ep.state.startsWith("waiting to send")) {
                    ep.state = "waiting to send (last try: " + why + ")";
                    Eps.save(c, ep);
                }
                pending = true;
            }
        }
        return pending ? Result.retry() : Result.success();
    }

    // Finish a re-transcription: fetch the redone window, splice it over the main one, and update what goes
    // out of date with it (the fixes and the text copies). True while still waiting.
    static boolean redo(Context c, Eps.Ep ep) throws Exception {
        File pend = new File(Eps.dir(c, ep.id), "redo.json");
        String pj = Eps.read(pend);
        // No redo.json means no redo is pending.
        if (pj == null) return false;
        JSONObject p = new JSONObject(pj);
        JSONObject it = Ear.item(c, p.getString("id"));
        String stage = it.optString("stage");
        if ("failed".equals(stage)) {
            // A failed redo is dropped and its error kept in redo-failed.txt. The main transcript
            // stays as it was.
            pend.delete();
            Eps.write(new File(Eps.dir(c, ep.id), "redo-failed.txt"), it.optString("error"));
            return false;
        }
        if (!"done".equals(stage)) return true;

        File main = new File(Eps.dir(c, ep.id), "transcript.json");
        String before = Eps.read(main);
        long from = p.getLong("from"), to = p.getLong("to");
        // The first transcript is kept once; later passes don't overwrite it.
        File first = new File(Eps.dir(c, ep.id), "transcript.first.json");
        // Written before the merge, so it holds the transcript from before any redo.
        if (!first.exists()) Eps.write(first, before);
        // Splice the redo in and move the saved edits onto the new segment indices.
        String merged = Seg.merge(before, Ear.text(c, p.getString("id"), "transcript.json"), from, to);
        // Edits are keyed by parsed-list indices, so both sides are parsed the same way.
        Map<Integer, String> edits = Seg.remapEdits(Eps.edits(c, ep.id),
                Seg.parse(before), Seg.parse(merged), from, to);
        Eps.write(main, merged);
        Eps.write(new File(Eps.dir(c, ep.id), "edits.json"), Fixes.editsJson(edits).toString());
        // redo.json goes only after both files are written, so an exception before here makes the
        // next run apply the redo again.
        pend.delete();
        Eps.exports(c, ep.id, ep.title);
        return false;
    }
}
