/*
 * Checks the language screen (gameState -4). A RIGHT selects language 1 at once and SELECT keeps
 * it. The main menu then opens with loading at 100 percent and every public static Sprite and
 * Sprite array field of LemmingsGame filled, except flagSprite.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class StartTest
{
    @Test
    public void languageScreenLoadsTheChosenLanguageThenTheMainMenu() throws Exception
    {
        Phone.start();
        Phone.waitFor("the language screen shows",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==-4;}});
        Phone.press(Phone.RIGHT);
        assertEquals(1,LemmingsGame.language);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game leaves the language screen",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState!=-4;}});
        assertEquals(1,LemmingsGame.language);
        Phone.waitFor("the main menu opens",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1;}});
        assertEquals(0,LemmingsGame.menuState);
        assertEquals(100,LemmingsGame.loadPercent);
        // every sprite the game loads is there; the flags are let go after the language screen
        for(Field field : LemmingsGame.class.getFields())
        {
            // Field.get(null) reads only static fields, so instance fields are passed over along
            // with flagSprite.
            if(!Modifier.isStatic(field.getModifiers()) || field.getName().equals("flagSprite"))
                continue;
            if(field.getType()==Sprite.class)
                assertNotNull(field.getName(),field.get(null));
            if(field.getType()==Sprite[].class)
                for(Object sprite : (Object[])field.get(null))
                    assertNotNull(field.getName(),sprite);
        }
    }
}
