package net.fenmeno.scribe;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs the Ear stand-in (stubs/ear) in its own process and points the app at it. */
final class EarRig {
    static final String TOKEN = "scribe-test-token";
    static final File DIR = new File(System.getProperty("ear.dir"));
    private static String base;

    private EarRig() {}

    static synchronized void point(Context c) throws Exception {
        if (base == null) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    System.getProperty("ear.source"), "0", TOKEN, new File(DIR, "ear.p12").getPath(),
                    "changeit", new File(DIR, "work").getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            base = line.substring(line.indexOf("https://"));
        }
        Ear.sp(c).edit().putString("server", base).putString("key", TOKEN).commit();
    }

    /** Queues an episode as the app does: its audio copied into its folder, or its URL. */
    static Eps.Ep queue(Context c, String id, String audioOrUrl) throws Exception {
        Eps.Ep e = new Eps.Ep();
        e.id = id;
        e.created = System.currentTimeMillis();
        e.title = audioOrUrl.substring(audioOrUrl.lastIndexOf('/') + 1);
        if (audioOrUrl.contains("://")) e.url = audioOrUrl;
        else {
            Eps.dir(c, id).mkdirs();
            Files.copy(new File(audioOrUrl).toPath(), new File(Eps.dir(c, id), e.title).toPath());
            e.audio = e.title;
        }
        Eps.save(c, e);
        return e;
    }

    /** Kicks Sync, as the app's "sync now" does, until done answers true; false when time runs out. */
    static boolean kickUntil(Context c, long seconds, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Sync.kick(c);
            Thread.sleep(500);
        }
        return true;
    }

    /** Syncs until the episode's state starts with one of these, and returns it. */
    static String until(Context c, String id, long seconds, String... states) throws Exception {
        boolean reached = kickUntil(c, seconds,
                () -> Arrays.stream(states).anyMatch(Eps.load(c, id).state::startsWith));
        String now = Eps.load(c, id).state;
        assertTrue(id + " is still \"" + now + "\"", reached);
        return now;
    }
}
