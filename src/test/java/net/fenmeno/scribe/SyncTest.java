package net.fenmeno.scribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.BatteryManager;

import androidx.work.Worker;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Ear connection, sync, the upload gate in Sync and the redo, through Sync.kick and the
 * WorkManager stand-in against the Ear stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String SPEECH = "<speak>Good morning everyone.<break time='3s'/>The weather is fine today."
            + "<break time='3s'/>Thank you for listening.</speak>";
    Context c;

    @Before
    public void setUp() throws Exception {
        c = RuntimeEnvironment.getApplication();
        EarRig.point(c);
    }

    /** Spoken audio from espeak-ng, converted by sox with the given options. */
    File speech(String name, String... sox) throws Exception {
        File raw = new File(c.getCacheDir(), "raw-" + name), out = new File(c.getCacheDir(), name);
        run("espeak-ng", "-m", "-w", raw.getPath(), SPEECH);
        String[] cmd = new String[3 + sox.length];
        cmd[0] = "sox"; cmd[1] = raw.getPath(); cmd[cmd.length - 1] = out.getPath();
        System.arraycopy(sox, 0, cmd, 2, sox.length);
        run(cmd);
        return out;
    }

    static void run(String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    File file(String id, String name) { return new File(Eps.dir(c, id), name); }

    @Test
    public void earConnection() throws Exception {
        assertTrue(Ear.configured(c));
        assertTrue(Ear.health(c).getBoolean("ok"));
        String base = Ear.base(c);
        Ear.sp(c).edit().putString("server", base.replace("https://", "http://")).commit();
        assertFalse(Ear.configured(c));
        Ear.sp(c).edit().putString("server", base).putString("key", " ").commit();
        assertFalse(Ear.configured(c));
        Ear.sp(c).edit().putString("key", "wrong").commit();
        try {
            Ear.health(c);
            fail();
        } catch (Ear.HttpError e) {
            assertEquals(401, e.code);
            assertEquals("PC answered 401: wrong or missing token", e.getMessage());
        }
    }

    @Test
    public void episodesByAudioAndByUrlComeBackTranscribed() throws Exception {
        File wav = speech("talk.wav");
        EarRig.queue(c, "1", wav.getPath());
        EarRig.queue(c, "2", "file://" + wav.getPath());
        assertEquals("waiting to send", Eps.load(c, "1").state);
        // The first run sends both and finds the Ear still at work.
        assertSame(Worker.Result.retry(), new Sync(c, null).doWork());
        assertTrue(Eps.load(c, "1").state.matches("on the PC: transcribing \\d+%"));
        for (String id : new String[] {"1", "2"}) {
            assertEquals("done", EarRig.until(c, id, 60, "done", "failed"));
            assertEquals(3, Seg.parse(Eps.read(file(id, "transcript.json"))).size());
            assertTrue(Eps.read(file(id, "transcript.txt")).startsWith("talk.wav\n\nPart 1 (0:00)\n\n"));
            assertTrue(Eps.read(file(id, "transcript.srt")).startsWith("1\n00:00:0"));
        }
    }

    @Test
    public void interruptedUploadsFinish() throws Exception {
        // Over 2 MiB, so it goes in two chunks.
        File wav = speech("big.wav", "-r", "48000", "-c", "2", "-b", "32");
        assertTrue(wav.length() > Ear.CHUNK);
        File held = new File(c.getCacheDir(), "held/big.wav");
        held.getParentFile().mkdirs();
        // The Ear holds the first MiB of one episode, and wrong bytes of full length for the other.
        Files.copy(wav.toPath(), held.toPath());
        try (RandomAccessFile f = new RandomAccessFile(held, "rw")) { f.setLength(1 << 20); }
        Eps.Ep part = EarRig.queue(c, "1", wav.getPath());
        part.earId = Ear.create(c, "scribe", "part", null);
        part.state = "uploading";
        Eps.save(c, part);
        Ear.upload(c, part.earId, held);
        Files.write(held.toPath(), new byte[(int) wav.length()]);
        Eps.Ep wrong = EarRig.queue(c, "2", wav.getPath());
        wrong.earId = Ear.create(c, "scribe", "wrong", null);
        wrong.state = "uploading";
        Eps.save(c, wrong);
        Ear.upload(c, wrong.earId, held);
        for (Eps.Ep e : new Eps.Ep[] {part, wrong}) {
            assertEquals("done", EarRig.until(c, e.id, 60, "done", "failed"));
            assertEquals(wav.length(), Ear.sizeOnPc(c, e.earId, "big.wav"));
        }
    }

    @Test
    public void failuresShowWhy() throws Exception {
        EarRig.queue(c, "1", "file:///nowhere/ep.mp3");
        Ear.sp(c).edit().putString("key", "wrong").commit();
        // The JDK drops a 401's body when the request streamed one, so only the code is sure here.
        EarRig.until(c, "1", 30, "waiting to send (last try: PC answered 401");
        assertEquals("", Eps.load(c, "1").earId);
        EarRig.point(c);
        assertTrue(EarRig.until(c, "1", 30, "failed").startsWith("failed: could not fetch file:///nowhere/ep.mp3"));
    }

    @Test
    public void aKickDuringASyncStopsTheRunningOne() throws Exception {
        // A long upload keeps the first run on episode 2 while the second kick replaces it.
        File big = new File(c.getCacheDir(), "long.wav");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(16 << 20); }
        EarRig.queue(c, "1", "file:///nowhere/ep.mp3");
        EarRig.queue(c, "2", big.getPath());
        int jobs = Ear.health(c).getInt("jobs");
        Sync.kick(c);
        long end = System.currentTimeMillis() + 30_000;
        while (!Eps.load(c, "2").state.equals("uploading") && System.currentTimeMillis() < end) Thread.sleep(5);
        Sync.kick(c);
        while (Ear.health(c).getInt("jobs") < jobs + 2 && System.currentTimeMillis() < end) Thread.sleep(50);
        // Time for a replaced run that went on to reach episode 1 too.
        Thread.sleep(3000);
        assertEquals(jobs + 2, Ear.health(c).getInt("jobs"));
    }

    @Test
    public void lowBatteryHoldsAudioBackButNotUrls() throws Exception {
        PressureTest.battery(c, 10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        File wav = speech("talk.wav");
        EarRig.queue(c, "1", wav.getPath());
        EarRig.queue(c, "2", "file://" + wav.getPath());
        assertEquals("done", EarRig.until(c, "2", 60, "done", "failed"));
        Eps.Ep held = Eps.load(c, "1");
        assertEquals("uploading", held.state);
        assertEquals(0, Ear.item(c, held.earId).getJSONObject("files").length());
    }

    Eps.Ep transcribed() throws Exception {
        EarRig.queue(c, "1", speech("talk.wav").getPath());
        EarRig.until(c, "1", 60, "done");
        return Eps.load(c, "1");
    }

    void askRedo(Eps.Ep e, double start, double end) throws Exception {
        Eps.write(file(e.id, "redo.json"), new JSONObject().put("id", Ear.redo(c, e.earId, start, end))
                .put("from", (long) (start * 1000)).put("to", (long) (end * 1000)).toString());
    }

    /** Syncs until the episode's redo.json is gone. */
    void redoDone(Eps.Ep e) throws Exception {
        assertTrue(EarRig.kickUntil(c, 60, () -> !file(e.id, "redo.json").exists()));
    }

    @Test
    public void redoSplicesTheWindowIn() throws Exception {
        Eps.Ep e = transcribed();
        String before = Eps.read(file(e.id, "transcript.json"));
        List<Seg> old = Seg.parse(before);
        // The second line stands in the window [2.5 s, 5.5 s).
        assertTrue(old.get(1).startMs > 2500 && old.get(1).startMs < 5500);
        Eps.write(file(e.id, "edits.json"), "{\"1\": \"Fine weather.\", \"2\": \"Thanks all.\"}");
        askRedo(e, 2.5, 5.5);
        // While the Ear works on it, the run asks for a retry and nothing changes.
        assertSame(Worker.Result.retry(), new Sync(c, null).doWork());
        assertEquals(before, Eps.read(file(e.id, "transcript.json")));

        redoDone(e);
        assertEquals(before, Eps.read(file(e.id, "transcript.first.json")));
        List<Seg> now = Seg.parse(Eps.read(file(e.id, "transcript.json")));
        assertTrue(now.size() >= 2);
        assertEquals(old.get(0).text, now.get(0).text);
        assertEquals(old.get(2).startMs, now.get(now.size() - 1).startMs);
        for (Seg s : now.subList(1, now.size() - 1))
            assertTrue(s.startMs >= 2500 && s.endMs <= 5500);
        assertEquals(Map.of(now.size() - 1, "Thanks all."), Eps.edits(c, e.id));
        String txt = Eps.read(file(e.id, "transcript.txt"));
        assertTrue(txt.contains("Thanks all.") && !txt.contains("Fine weather."));
        assertTrue(Eps.read(file(e.id, "transcript.srt")).contains("Thanks all."));
    }

    @Test
    public void failedRedoLeavesTheTranscript() throws Exception {
        Eps.Ep e = transcribed();
        String before = Eps.read(file(e.id, "transcript.json"));
        // The window ends before it starts, so sox on the Ear refuses it.
        askRedo(e, 5, 2);
        redoDone(e);
        assertTrue(Eps.read(file(e.id, "redo-failed.txt")).startsWith("sox: "));
        assertEquals(before, Eps.read(file(e.id, "transcript.json")));
        assertFalse(file(e.id, "transcript.first.json").exists());
    }
}
