/*
 * Drives the game via Phone into a submenu, holds key 48, and checks that unlockedCounts rises
 * from all ones to 10, 10, 8 with taxingLocked cleared.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockTest
{
    @Test
    public void holdingZeroTenSecondsOnAboutPageTwoOpensEveryLevel()
    {
        GameScreen screen=Phone.toMainMenu(0);
        Phone.choose(1);
        Phone.choose(3);
        screen.keyPressed(48);
        Phone.sleep(1500);
        screen.keyReleased(48);
        // UP must land on submenu index 1 before the long hold.
        Phone.press(Phone.UP);
        assertEquals(1,LemmingsGame.subMenuIndex);
        screen.keyPressed(48);
        Phone.sleep(5000);
        // Five seconds of holding still leaves every count at one.
        assertArrayEquals(new int[]{1,1,1},LemmingsGame.unlockedCounts);
        Phone.waitFor("every level opens",new Phone.Condition(){public boolean met(){return LemmingsGame.unlockedCounts[0]==10;}});
        screen.keyReleased(48);
        assertArrayEquals(new int[]{10,10,8},LemmingsGame.unlockedCounts);
        assertEquals(0,LemmingsGame.taxingLocked);
    }
}
