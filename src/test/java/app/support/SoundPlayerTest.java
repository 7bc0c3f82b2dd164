/*
 * Checks that SoundPlayer plays an effect's raw resource through its SoundPool, and plays nothing
 * once the sounds setting is off. The pool's shadow records which resources were played.
 */
package app.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.preferences.SettingsManager;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    @Before
    public void loadSounds() throws InterruptedException {
        SettingsManager.instance = null;
        SoundPlayer.instance = null;
        SoundPlayer.getInstance();
        // Shutting down the shared executor and waiting up to 10 s lets the work that getInstance
        // queued there finish before any test plays a sound.
        CommonApplication.executorService.shutdown();
        CommonApplication.executorService.awaitTermination(10, TimeUnit.SECONDS);
    }

    @Test
    public void playsEffectFromRawUnlessSoundsAreOff() {
        SoundPlayer player = SoundPlayer.getInstance();
        player.play(SoundPlayer.SoundEffect.BEEP_ERROR);
        assertTrue(shadowOf(player.soundPool).wasResourcePlayed(R.raw.beep_limit_reached));

        shadowOf(player.soundPool).clearPlayed();
        // Sounds are switched off through the settings singleton, and the next play of the same
        // effect is then skipped.
        SettingsManager.getInstance().sounds.saveBoolean(false);
        player.play(SoundPlayer.SoundEffect.BEEP_ERROR);
        assertFalse(shadowOf(player.soundPool).wasResourcePlayed(R.raw.beep_limit_reached));
    }
}
