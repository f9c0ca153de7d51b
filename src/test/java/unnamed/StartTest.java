package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void languageScreenTakesTheChosenLanguage()
    {
        Phone.start();
        Phone.waitFor("the language screen shows",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==-4;}});
        Phone.press(Phone.RIGHT,150);
        assertEquals(1,LemmingsGame.selectedLevel);
        Phone.press(Phone.SELECT,150);
        Phone.waitFor("the game leaves the language screen",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState!=-4;}});
        assertEquals(1,LemmingsGame.selectedLevel);
    }
}
