/*
 * Plays Fun level 1 from the main menu with no input and checks that it is won. Every lemming must
 * be released and the saved percent must reach the required one. Level 2 must then be open both in
 * memory and in the first number of the saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void levelOneIsWonWithoutInputAndOpensLevelTwo() throws Exception
    {
        GameScreen screen=Phone.toMainMenu(0);
        Phone.choose(0);
        Phone.choose(0);
        Phone.choose(0);
        // Set before the last choose, so the level plays at this frame rate from its first frame.
        screen.frameRate=200;
        Phone.choose(0);
        Phone.waitFor("the level starts",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==2;}});
        assertEquals(1,LemmingsGame.currentLevel);
        Phone.waitFor("a lemming drops",new Phone.Condition(){public boolean met(){return LemmingsGame.releasedCount>0;}});
        Phone.waitFor("the results open",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1 && LemmingsGame.menuState==2;}});
        assertEquals(LemmingsGame.lemmingTotal,LemmingsGame.releasedCount);
        assertTrue(LemmingsGame.savedPercent>=LemmingsGame.requiredPercent);
        assertEquals(2,LemmingsGame.unlockedCounts[0]);
        assertEquals(2,Phone.record()[0]);
    }
}
