package net.fenmeno.scribe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * When, under what pressure, and why the Scribe will push. Local gate only.
 *
 * thermal severe or above, or battery < 15 % while not charging → CRITICAL ·
 * thermal moderate, or saver on, or battery < 30 % while not charging → CONSERVE · else NORMAL ·
 * something is playing or recording → why() says so.
 */
public final class Pressure {
    private Pressure() {}

    public enum Level { NORMAL, CONSERVE, CRITICAL }

    /**
     * Pure threshold logic, split out of {@link #level}.
     *
     * {@code percent} is -1 when the platform would not say and counts as full
     * charge.
     */
    static Level decide(boolean saver, int percent, boolean charging, int thermal) {
        // A percent of -1 skips both battery checks. Unplugged, 14 % is CRITICAL and 20 % is
        // CONSERVE. Charging disables the battery tests, but heat still counts.
        if (thermal >= PowerManager.THERMAL_STATUS_SEVERE || (!charging && percent >= 0 && percent < 15))
            return Level.CRITICAL;
        if (saver || thermal >= PowerManager.THERMAL_STATUS_MODERATE || (!charging && percent >= 0 && percent < 30))
            return Level.CONSERVE;
        return Level.NORMAL;
    }

    /** Current provisioning level from battery / thermal / power-save state (NOT busyness). */
    public static Level level(Context c) {
        boolean saver = false;
        // If PowerManager cannot be read, the defaults mean no saver and THERMAL_STATUS_NONE.
        int thermal = PowerManager.THERMAL_STATUS_NONE;
        try {
            PowerManager pm = c.getSystemService(PowerManager.class);
            saver = pm.isPowerSaveMode();
            thermal = pm.getCurrentThermalStatus();
        } catch (Exception ignored) {}

        int percent = -1;
        boolean charging = false;
        try {
            // With a null receiver this only returns the last sticky battery broadcast; nothing
            // stays registered.
            Intent bi = c.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bi != null) {
                int lvl = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scales by EXTRA_SCALE, e.g. level 45 of 50 gives 90. The max() avoids a division
                // by zero.
                percent = lvl < 0 ? -1 : lvl * 100 / Math.max(1, scale);
                int st = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging.
                charging = st == BatteryManager.BATTERY_STATUS_CHARGING
                        || st == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {}

        return decide(saver, percent, charging, thermal);
    }

    /** May push at the currently desired/provisioned level, given actual pressure. */
    public static boolean allowed(Context c, Level desired) {
        // Allowed when the actual level is no worse than desired. CONSERVE permits NORMAL and
        // CONSERVE; CRITICAL permits everything.
        return level(c).ordinal() <= desired.ordinal();
    }

    /** True while something is playing or recording — the "don't start now" gate. */
    public static boolean busy(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            // Any media playback or any open recording session counts as busy.
            return am.isMusicActive() || !am.getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) {
            return false; // unknown is not busy
        }
    }

    /** True while a recording session is open. */
    public static boolean recording(Context c) {
        try {
            return !c.getSystemService(AudioManager.class).getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Why pushing is refused, or "" when it is not. The battery/thermal level
     * is answered first, so a low-battery refusal is not misreported as "busy".
     */
    public static String why(Context c, Level desired) {
        Level now = level(c);
        // Only the level is compared here, so desired CRITICAL never gets a battery refusal.
        if (now.ordinal() > desired.ordinal()) {
            return now == Level.CRITICAL ? "battery low or phone hot" : "battery saver / low battery";
        }
        // Reached only when the level allows pushing, so a busy phone with a low battery reports
        // the battery.
        if (busy(c)) return "something is playing or recording";
        return "";
    }
}
