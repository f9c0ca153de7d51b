/*
 * Checks the sound paths. With effects on from a saved record, the effect players exist only when
 * the JVM has an audio Clip line, and a level runs past its start either way. With music chosen,
 * each level start moves to the next tune and starts its player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

public class SoundTest
{
    private static void quitLevel()
    {
        // The first SOFT2 pauses and the second opens the pause menu, whose item 1 quits.
        Phone.press(Phone.SOFT2,Phone.SOFT2);
        Phone.choose(1);
        Phone.waitFor("the results open",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1;}});
        Phone.press(Phone.SOFT2);
        LemmingsGame.menuSelection=0;
    }

    @Test
    public void effectsAndTunesArePlayedOrTheGameGoesOnWithoutAnAudioDevice() throws Exception
    {
        // effects come only from a saved record
        Phone.savedRecord(new int[]{1,1,1,1,0,0,0,0,1,0});
        final GameScreen screen=Phone.toMainMenu(0);
        assertEquals(1,screen.soundEnabled);
        // Whether the JVM supports a Clip line decides whether the effect players are expected to
        // exist.
        boolean audioDevice=AudioSystem.isLineSupported(new Line.Info(Clip.class));
        int[] effects={0,2,3,4,5};
        for(int effect : effects)
        {
            assertNotNull(screen.gameLogic.sounds[effect]);
            if(audioDevice)
                assertNotNull(screen.gameLogic.sounds[effect].player);
            else
                assertNull(screen.gameLogic.sounds[effect].player);
        }
        Phone.startFunLevel(1);
        final int frame=screen.frameCount;
        Phone.waitFor("the level goes on past its LETS GO",new Phone.Condition(){public boolean met(){return screen.frameCount>frame+10;}});
        quitLevel();

        // music: each level start makes the next tune's player and loops it
        Phone.choose(2);
        assertEquals(2,LemmingsGame.audioMode);
        for(int tune=2; tune<=3; ++tune)
        {
            Phone.startFunLevel(1);
            assertEquals(tune,screen.gameLogic.musicIndex);
            assertNotNull(screen.music.player);
            Phone.waitFor("the tune plays",new Phone.Condition(){public boolean met(){return screen.music.player.getState()==Player.STARTED;}});
            quitLevel();
        }
    }
}
