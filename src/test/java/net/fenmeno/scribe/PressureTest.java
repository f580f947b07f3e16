package net.fenmeno.scribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenmeno.scribe.Pressure.Level;

/** The upload gate, under Robolectric's battery broadcast, PowerManager and AudioManager. */
@RunWith(RobolectricTestRunner.class)
public class PressureTest {
    final Context c = RuntimeEnvironment.getApplication();

    static void battery(Context c, int level, int scale, int status) {
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void levelFollowsBatteryHeatAndSaver() {
        assertEquals(Level.NORMAL, Pressure.level(c));
        assertEquals("", Pressure.why(c, Level.NORMAL));
        // 7 of 50 is 14 %.
        battery(c, 7, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(Level.CRITICAL, Pressure.level(c));
        assertFalse(Pressure.allowed(c, Level.CONSERVE));
        assertTrue(Pressure.allowed(c, Level.CRITICAL));
        assertEquals("battery low or phone hot", Pressure.why(c, Level.NORMAL));
        battery(c, 7, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(Level.NORMAL, Pressure.level(c));
        PowerManager pm = c.getSystemService(PowerManager.class);
        shadowOf(pm).setIsPowerSaveMode(true);
        assertEquals(Level.CONSERVE, Pressure.level(c));
        assertEquals("battery saver / low battery", Pressure.why(c, Level.NORMAL));
        assertTrue(Pressure.allowed(c, Level.CONSERVE));
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(Level.CRITICAL, Pressure.level(c));
    }

    @Test
    public void playingOrRecordingIsBusy() {
        AudioManager am = c.getSystemService(AudioManager.class);
        shadowOf(am).setIsMusicActive(true);
        assertTrue(Pressure.busy(c));
        assertFalse(Pressure.recording(c));
        assertEquals("something is playing or recording", Pressure.why(c, Level.NORMAL));
        shadowOf(am).setIsMusicActive(false);
        shadowOf(am).setActiveRecordingConfigurations(List.of(shadowOf(am)
                .createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "rec")), false);
        assertTrue(Pressure.recording(c));
        assertTrue(Pressure.busy(c));
        // A low battery is told before busyness.
        battery(c, 10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("battery low or phone hot", Pressure.why(c, Level.NORMAL));
    }

    @Test
    public void decideThresholds() {
        assertEquals(Level.CRITICAL, Pressure.decide(false, 14, false, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 15, false, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, 30, false, 0));
        assertEquals(Level.NORMAL, Pressure.decide(false, -1, false, 0));
        assertEquals(Level.CONSERVE, Pressure.decide(false, 5, true, PowerManager.THERMAL_STATUS_MODERATE));
    }
}
