/*
 * Opens main menu item 3, whose confirmation (menuState 4) goes back to the main menu through item
 * 0 or SOFT2. RIGHT then SELECT ends the MIDlet, which shows as MILEENTRY.instance turning null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import MILE.MILEENTRY;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet()
    {
        Phone.toMainMenu(0);
        Phone.choose(3);
        assertEquals(4,LemmingsGame.menuState);
        Phone.choose(0);
        assertEquals(0,LemmingsGame.menuState);
        Phone.choose(3);
        Phone.press(Phone.SOFT2);
        assertEquals(0,LemmingsGame.menuState);
        Phone.choose(3);
        Phone.press(Phone.RIGHT);
        Phone.screen.keyPressed(Phone.SELECT);
        Phone.waitFor("the MIDlet ends",new Phone.Condition(){public boolean met(){return MILEENTRY.instance==null;}});
    }
}
