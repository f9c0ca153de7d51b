/*
 * Drives Fun level 1 through its controls and checks LemmingsGame's static state after each input.
 * Each test starts with freshLevel, which quits a running level through the pause menu, leaves the
 * results and starts level 1 again, so no test relies on another's end state. Phone.press waits
 * two frames after each press and each release. hold and framesPass count frames the same way, and
 * click sets the cursor directly before SELECT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import MILE.MILEENTRY;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1, started afresh for each test: cursor and view, release rate, pause, nuke, a hidden screen. */
public class LevelControlsTest
{
    private static GameScreen screen;

    @BeforeClass
    public static void start()
    {
        screen=Phone.toMainMenu(0);
    }

    private static void freshLevel()
    {
        // A running level (gameState 2) is quit by forcing the pause menu open (pauseState 2) and
        // choosing its item 1.
        if(LemmingsGame.gameState==2)
        {
            LemmingsGame.pauseState=2;
            Phone.settle();
            Phone.choose(1);
        }
        Phone.waitFor("the results open",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1;}});
        // Results show as menuState 2; SOFT2 leaves them for the main menu, where startFunLevel
        // begins.
        if(LemmingsGame.menuState==2)
            Phone.press(Phone.SOFT2);
        Phone.startFunLevel(1);
    }

    private static void hold(int keyCode,int frames)
    {
        screen.keyPressed(keyCode);
        framesPass(frames);
        screen.keyReleased(keyCode);
        Phone.settle();
    }

    /** Puts the cursor on a panel button (button i at (20*(i%6), 168+36*(i/6)), the sensitive part 13x24) and clicks it. */
    private static void click(int button)
    {
        // The offsets put the cursor inside the sensitive part: button 10 sits at (80,204), so the
        // cursor goes to (86,216).
        LemmingsGame.cursorX=LookupTables.buttonX[button]+6;
        LemmingsGame.cursorY=LookupTables.buttonY[button]+12;
        Phone.press(Phone.SELECT);
    }

    private static void framesPass(int count)
    {
        // Each settle waits two frames, so i steps by 2; an odd count rounds up, so 5 gives six
        // frames.
        for(int i=0; i<count; i+=2)
            Phone.settle();
    }

    @Test
    public void cursorMovesFasterWhenHeldScrollsAtTheEdgeAndFollowsALemming()
    {
        freshLevel();
        // As the assertions below show, UP moves the cursor toward larger x and DOWN toward
        // smaller x; LEFT with DOWN takes it to the top left.
        screen.keyPressed(Phone.LEFT);
        screen.keyPressed(Phone.DOWN);
        Phone.waitFor("the cursor is up and left in the level",new Phone.Condition(){public boolean met(){return LemmingsGame.cursorY<100 && LemmingsGame.cursorX<100;}});
        screen.keyReleased(Phone.LEFT);
        screen.keyReleased(Phone.DOWN);
        Phone.settle();
        int x=LemmingsGame.cursorX;
        Phone.press(Phone.UP);
        assertTrue(LemmingsGame.cursorX>x && LemmingsGame.cursorX<=x+16);
        screen.keyPressed(Phone.UP);
        // Held, the step grows to 4; at the right edge the cursor stops at viewWidth-1 and the
        // camera scrolls to 207.
        Phone.waitFor("the cursor speeds up",new Phone.Condition(){public boolean met(){return LemmingsGame.scrollStep==4;}});
        Phone.waitFor("the view scrolls right",new Phone.Condition(){public boolean met(){return screen.cameraX==207;}});
        assertEquals(screen.viewWidth-1,LemmingsGame.cursorX);
        screen.keyReleased(Phone.UP);
        screen.keyPressed(Phone.DOWN);
        Phone.waitFor("the view scrolls back left",new Phone.Condition(){public boolean met(){return screen.cameraX==0;}});
        screen.keyReleased(Phone.DOWN);
        assertEquals(0,LemmingsGame.cursorX);
        Phone.settle();
        assertEquals(1,LemmingsGame.scrollStep);

        Phone.waitFor("a lemming is out",new Phone.Condition(){public boolean met(){return LemmingsGame.lemmingsAlive>0;}});
        // Key code 48 is the 0 key; it turns follow mode on, and the cursor then keeps within 2
        // pixels of the hovered lemming's on-screen x.
        Phone.press(48);
        assertEquals(1,LemmingsGame.followMode);
        framesPass(4);
        int i=LemmingsGame.hoveredLemming;
        assertEquals(1,LemmingsGame.lemmingAlive[i]);
        assertTrue(Math.abs(LemmingsGame.lemmingX[i]-screen.cameraX-LemmingsGame.cursorX)<=2);
        Phone.press(Phone.LEFT);
        assertEquals(0,LemmingsGame.followMode);
    }

    @Test
    public void releaseRateStaysWithinTheLevelsRateAnd99()
    {
        freshLevel();
        // Level 1's rate, 50, is the floor: button 0 held 6 frames leaves it there, button 1 held
        // 80 frames reaches the cap 99, and button 0 again lowers it only partway.
        assertEquals(50,LemmingsGame.releaseRate);
        LemmingsGame.cursorX=LookupTables.buttonX[0]+6;
        LemmingsGame.cursorY=LookupTables.buttonY[0]+12;
        hold(Phone.SELECT,6);
        assertEquals(50,LemmingsGame.releaseRate);
        LemmingsGame.cursorX=LookupTables.buttonX[1]+6;
        hold(Phone.SELECT,80);
        assertEquals(99,LemmingsGame.releaseRate);
        LemmingsGame.cursorX=LookupTables.buttonX[0]+6;
        hold(Phone.SELECT,6);
        assertTrue(LemmingsGame.releaseRate<99 && LemmingsGame.releaseRate>50);
    }

    @Test
    public void pauseFreezesSelectResumesAndThePauseMenuQuits()
    {
        freshLevel();
        Phone.waitFor("a lemming is out",new Phone.Condition(){public boolean met(){return LemmingsGame.lemmingsAlive>0;}});
        // While paused, 40 frames must leave the timer, lemming 0's height and the released count
        // unchanged.
        Phone.press(Phone.SOFT2);
        assertEquals(1,LemmingsGame.pauseState);
        int time=LemmingsGame.timeRemaining;
        int y=LemmingsGame.lemmingY[0];
        int released=LemmingsGame.releasedCount;
        framesPass(40);
        assertEquals(time,LemmingsGame.timeRemaining);
        assertEquals(y,LemmingsGame.lemmingY[0]);
        assertEquals(released,LemmingsGame.releasedCount);
        Phone.press(Phone.SELECT);
        assertEquals(0,LemmingsGame.pauseState);
        framesPass(4);
        assertTrue(LemmingsGame.timeRemaining<time);

        // Panel button 10 also pauses; SOFT2 while paused opens the pause menu, whose item 1
        // quits.
        click(10);
        assertEquals(1,LemmingsGame.pauseState);
        Phone.press(Phone.SOFT2);
        assertEquals(2,LemmingsGame.pauseState);
        Phone.choose(1);
        Phone.waitFor("the results open",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1 && LemmingsGame.menuState==2;}});
    }

    @Test
    public void nukeNeedsTwoClicksWithinASecondThenEndsTheLevel()
    {
        freshLevel();
        Phone.waitFor("two lemmings are out",new Phone.Condition(){public boolean met(){return LemmingsGame.releasedCount>=2;}});
        for(int attempt=0; attempt<2; ++attempt)
        {
            // One click arms the nuke; after a second's worth of frames plus 4 it lapses to 0, and
            // the loop shows this twice.
            click(11);
            assertEquals(1,LemmingsGame.nukeState);
            framesPass(screen.frameRate+4);
            assertEquals(0,LemmingsGame.nukeState);
        }
        // Two clicks in a row set state 2; six frames later each released lemming is dead, has a
        // bomb timer or is in state 6.
        click(11);
        click(11);
        assertEquals(2,LemmingsGame.nukeState);
        int released=LemmingsGame.releasedCount;
        framesPass(6);
        for(int i=0; i<released; ++i)
            assertTrue(LemmingsGame.lemmingAlive[i]==0 || LemmingsGame.bombTimer[i]!=-1 || LemmingsGame.lemmingState[i]==6);
        Phone.waitFor("the level ends",new Phone.Condition(){public boolean met(){return LemmingsGame.gameState==1 && LemmingsGame.menuState==2;}});
        assertEquals(released,LemmingsGame.releasedCount);
    }

    @Test
    public void softKeyOneNukes()
    {
        freshLevel();
        Phone.press(Phone.SOFT1);
        assertEquals(2,LemmingsGame.nukeState);
    }

    @Test
    public void aHiddenScreenPausesARunningLevelAndKeepsThePauseMenu()
    {
        freshLevel();
        Display display=Display.getDisplay(MILEENTRY.instance);
        // Making a Form current hides the canvas, which must pause the running level.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the level pauses",new Phone.Condition(){public boolean met(){return LemmingsGame.pauseState==1;}});
        display.setCurrent(screen);
        Phone.waitFor("the screen is back",new Phone.Condition(){public boolean met(){return screen.isShown();}});
        Phone.press(Phone.SOFT2);
        assertEquals(2,LemmingsGame.pauseState);
        display.setCurrent(new Form("call"));
        // A fixed wait, since pauseState stays 2 and gives nothing to poll; the pause menu must
        // outlast the hide.
        Phone.sleep(300);
        display.setCurrent(screen);
        Phone.waitFor("the screen is back",new Phone.Condition(){public boolean met(){return screen.isShown();}});
        assertEquals(2,LemmingsGame.pauseState);
    }
}
