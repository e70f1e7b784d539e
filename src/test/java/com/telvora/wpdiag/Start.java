/*
 * Runs the whole path once and only prints the overlay's status and log, asserting nothing, so it
 * is read by eye. Unlike WpDiagTest, it calls open() straight from the test thread. Each round
 * advances the main looper 500 ms and sleeps 100 ms of real time, so the capture worker can run.
 * The loop ends at the first captured line or after 100 rounds, about 10 s of real sleep.
 */
package com.telvora.wpdiag;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (README): the app as Android and the game run it, with Robolectric as the host. Android creates
 * the provider at process start, the Unity activity starts and resumes, the game calls open() after 4 taps on
 * the version, and the main looper runs until the overlay shows captured lines; then the overlay is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(WpDiag.class, "com.galsavia.waterpower.wpdiag");
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        WpDiag.open();
        WpDiag.Overlay overlay = null;
        for (int i = 0; i < 100 && (overlay == null || overlay.log.getText().length() == 0); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            overlay = WpDiag.overlays.get(unity);
            Thread.sleep(100);
        }
        System.out.println("--- overlay status ---\n" + overlay.status.getText());
        System.out.println("--- overlay log ---\n" + overlay.log.getText());
    }
}
