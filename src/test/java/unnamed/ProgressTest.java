package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest
{
    @Test
    public void theRecordIsReadAtStartAndTheSoundItemIsSavedAtOnce() throws Exception
    {
        // open levels 3, 2, 1; effects; Fun done; Taxing still locked
        Phone.savedRecord(new int[]{3,2,1,1,0,1,0,0,1,0});
        GameScreen screen=Phone.toMainMenu(0);
        // Values 0-2 are the open level counts per difficulty, 3 the sound mode, 5-7 the completed
        // flags, and 8 taxingLocked.
        assertArrayEquals(new int[]{3,2,1},LemmingsGame.unlockedCounts);
        // Mode 1 is effects: sound on, music off.
        assertEquals(1,LemmingsGame.audioMode);
        assertEquals(1,screen.soundEnabled);
        assertEquals(0,screen.musicEnabled);
        assertArrayEquals(new int[]{1,0,0},LemmingsGame.completed);
        assertEquals(1,LemmingsGame.taxingLocked);

        // the sound item goes from effects to music, then off, then music again, each saved at once
        int[] modes={2,0,2};
        for(int mode : modes)
        {
            Phone.choose(2);
            assertEquals(mode,LemmingsGame.audioMode);
            assertArrayEquals(new int[]{3,2,1,mode,0,1,0,0,1,0},Phone.record());
        }
        assertEquals(1,screen.musicEnabled);
        assertEquals(0,screen.soundEnabled);
    }
}
