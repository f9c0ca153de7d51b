package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void menusLeadWhereTheySayInTheChosenLanguage()
    {
        // Language 1 is French: text 0 matches the French table and differs from the English one.
        Phone.toMainMenu(1);
        String[] french=LemmingsGame.loadText("/TA/T_FR",351);
        String[] english=LemmingsGame.loadText("/TA/T_EN",351);
        assertEquals(french[0],StringTables.getText(0));
        assertFalse(english[0].equals(StringTables.getText(0)));

        // EXTRAS: skill pages, credits, help, about; each turns a page and goes back
        Phone.choose(1);
        assertEquals(3,LemmingsGame.menuState);
        // The menu states opened by the four EXTRAS items, in order.
        int[] screens={5,11,6,10};
        for(int item=0; item<4; ++item)
        {
            Phone.choose(item);
            assertEquals(screens[item],LemmingsGame.menuState);
            Phone.press(Phone.UP);
            assertEquals(1,LemmingsGame.subMenuIndex);
            // From page 1, two DOWNs end at page 0, so DOWN stops at 0 rather than wrapping.
            Phone.press(Phone.DOWN,Phone.DOWN);
            assertEquals(0,LemmingsGame.subMenuIndex);
            Phone.press(Phone.SOFT2);
            assertEquals(3,LemmingsGame.menuState);
        }
        Phone.choose(4);
        assertEquals(0,LemmingsGame.menuState);

        // PLAY: Taxing stays locked until Fun and Tricky are done
        Phone.choose(0);
        assertEquals(9,LemmingsGame.menuState);
        // A fresh start has Taxing locked, so choosing item 2 leaves the menu at difficulty (9).
        assertEquals(1,LemmingsGame.taxingLocked);
        Phone.choose(2);
        assertEquals(9,LemmingsGame.menuState);
        Phone.choose(0);
        assertEquals(8,LemmingsGame.menuState);
        assertEquals(1,LemmingsGame.levelNumber);

        // level select steps within the open levels only
        Phone.press(Phone.UP);
        assertEquals(1,LemmingsGame.levelNumber);
        // Opening a second level lets UP reach 2 but no further.
        LemmingsGame.unlockedCounts[0]=2;
        Phone.press(Phone.UP,Phone.UP);
        assertEquals(2,LemmingsGame.levelNumber);
        Phone.press(Phone.DOWN,Phone.DOWN);
        assertEquals(1,LemmingsGame.levelNumber);

        // briefing and back, then back to the difficulty and the main menu
        Phone.choose(0);
        assertEquals(1,LemmingsGame.menuState);
        Phone.press(Phone.SOFT2);
        assertEquals(8,LemmingsGame.menuState);
        Phone.choose(1);
        assertEquals(9,LemmingsGame.menuState);
        Phone.press(Phone.SOFT2);
        assertEquals(0,LemmingsGame.menuState);
    }
}
