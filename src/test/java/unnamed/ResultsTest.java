/*
 * Ends Fun levels 1 to 3, then the last Fun and Tricky levels, by editing the game's counts while
 * paused. Each results screen is then checked pixel by pixel against text drawn with the game's
 * own font. finishLevel sets the outcome, expect polls shows until the message appears, and play
 * starts the level from the next briefing. Each level opens from the previous results, so the
 * steps run in this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** Played in German (language 3), whose failed message puts the percent in the middle line. */
public class ResultsTest
{
    private static GameScreen screen;

    /** While paused: k of the level's lemmings are home, the rest gone; then the level goes on and ends. */
    private static void finishLevel(int saved)
    {
        // Pausing first keeps the game from acting between these writes; SELECT then resumes it
        // with all released and none alive, which ends the level.
        Phone.press(Phone.SOFT2);
        LemmingsGame.releasedCount=LemmingsGame.lemmingTotal;
        for(int i=0; i<20; ++i)
            LemmingsGame.lemmingAlive[i]=0;
        LemmingsGame.lemmingsAlive=0;
        LemmingsGame.savedCount=saved;
        Phone.press(Phone.SELECT);
        Phone.waitFor("the results open",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1 && LemmingsGame.menuState==2;}});
    }

    private static void play(int levelNumber)
    {
        Phone.waitFor("the briefing shows",new Phone.Condition(){public boolean met(){return LemmingsGame.menuState==1;}});
        assertEquals(levelNumber,LemmingsGame.levelNumber);
        Phone.choose(0);
        Phone.waitFor("the level starts",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==2 && LemmingsGame.frameTick>2;}});
    }

    /** True when the line at view row y holds exactly the glyphs of the text, centred as drawCenteredText draws it. */
    private static boolean shows(String text,int y) throws Exception
    {
        Sprite expected=new Sprite();
        // The image is screen-sized and filled in the Graphics default colour, black.
        expected.image=Image.createImage(screen.screenWidth,screen.screenHeight);
        expected.width=screen.screenWidth;
        expected.height=screen.screenHeight;
        expected.image.getGraphics().fillRect(0,0,expected.width,expected.height);
        // The first call, with no target, is used only for its result; minus the start x 2, that
        // is the width. The text then starts at (viewWidth-width)>>1, since >> binds after minus:
        // viewWidth 240 and width 100 give 70.
        int width=LemmingsGame.drawFont(text,2,y,1,null,1)-2;
        LemmingsGame.drawFont(text,screen.viewWidth-width>>1,y,0,expected,1);
        // The canvas's drawing is read from GameCanvas's private offscreenBuffer by reflection.
        Field buffer=GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] shown=new int[expected.width*expected.height];
        int[] wanted=new int[shown.length];
        ((Image)buffer.get(screen)).getRGB(shown,0,expected.width,0,0,expected.width,expected.height);
        expected.image.getRGB(wanted,0,expected.width,0,0,expected.width,expected.height);
        for(int row=0; row<expected.height; ++row)
            for(int column=y; column<y+14; ++column)
            {
                int index=row*expected.width+column;
                // A pixel counts as lit when every colour channel is at least 0xe0, so only lit
                // versus unlit must match.
                if(((shown[index]&0xe0e0e0)==0xe0e0e0)!=((wanted[index]&0xe0e0e0)==0xe0e0e0))
                    return false;
            }
        return true;
    }

    private static void expect(final String text,final int y)
    {
        // Polls for up to waitFor's 60 seconds; met cannot throw checked exceptions, so they are
        // wrapped.
        Phone.waitFor((new StringBuffer()).append("the screen shows ").append(text).toString(),new Phone.Condition(){public boolean met()
        {
            try
            {
                return shows(text,y);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }});
    }

    private static String text(int index)
    {
        return StringTables.getText(index);
    }

    @Test
    public void resultsShowTheirMessageAndLeadOn() throws Exception
    {
        screen=Phone.toMainMenu(3);
        screen.frameRate=60;
        Phone.startFunLevel(1);

        // all saved; CONTINUE opens the next level's briefing
        finishLevel(10);
        expect(text(336),18);
        assertEquals(2,LemmingsGame.unlockedCounts[0]);
        Phone.choose(0);
        play(2);

        // passed
        finishLevel(5);
        expect(text(339),18);
        // Five saved is expected to read 50%.
        expect((new StringBuffer()).append(text(340)).append(50).append("%").toString(),34);
        Phone.choose(0);
        play(3);

        // none saved; RETRY keeps the level
        finishLevel(0);
        expect(text(342),18);
        assertEquals(3,LemmingsGame.unlockedCounts[0]);
        Phone.choose(0);
        play(3);

        // failed, in German order; time up
        LemmingsGame.timeRemaining=1;
        finishLevel(1);
        expect(text(335),2);
        expect(text(345),18);
        expect((new StringBuffer()).append(text(346)).append(5).append("%").toString(),34);
        expect(text(347),50);

        // failed, in the others' order; MENU
        LemmingsGame.language=0;
        LemmingsGame.loadTexts();
        Phone.choose(0);
        play(3);
        finishLevel(1);
        expect(text(346),34);
        expect((new StringBuffer()).append(5).append(text(347)).toString(),50);
        Phone.choose(1);
        assertEquals(0,LemmingsGame.menuState);

        // the last Fun level, then the last Tricky one: congratulations, each marked done and saved, and Taxing opens
        for(int difficulty=0; difficulty<2; ++difficulty)
        {
            LemmingsGame.unlockedCounts[difficulty]=10;
            Phone.choose(0);
            Phone.choose(difficulty);
            Phone.choose(0);
            play(10+10*difficulty);
            finishLevel(20);
            // The messages are 323 for Fun and 326 for Tricky. record[5+difficulty] marks the set
            // done, and record[8], like taxingLocked, clears only after Tricky.
            expect(text(323+3*difficulty),18);
            int[] record=Phone.record();
            assertEquals(1,record[5+difficulty]);
            assertEquals(difficulty==0?1:0,record[8]);
            assertEquals(record[8],LemmingsGame.taxingLocked);
            Phone.choose(0);
            assertEquals(0,LemmingsGame.menuState);
        }
        Phone.choose(0);
        Phone.choose(2);
        assertEquals(8,LemmingsGame.menuState);
        // Taxing's level select opens on level 21.
        assertEquals(21,LemmingsGame.levelNumber);
    }
}
