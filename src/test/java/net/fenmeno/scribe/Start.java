package net.fenmeno.scribe;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, the Ear stand-in plays the PC. Queues one episode for each
 * audio file or URL in -Dstart, syncs until each is done or failed, and prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        EarRig.point(c);
        List<Eps.Ep> eps = new ArrayList<>();
        for (String a : System.getProperty("start", "").trim().split("\\s+")) {
            // Time-ordered ids, so Eps.all lists the newest first.
            if (!a.isEmpty()) eps.add(EarRig.queue(c, System.currentTimeMillis() + "-" + eps.size(), a));
        }
        for (Eps.Ep e : eps) {
            String state = EarRig.until(c, e.id, 600, "done", "failed");
            System.out.println("== " + e.title + ": " + state);
            String text = Eps.read(new File(Eps.dir(c, e.id), "transcript.txt"));
            if (text != null) System.out.println(text);
        }
    }
}
