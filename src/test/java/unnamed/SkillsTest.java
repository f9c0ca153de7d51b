package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9: a dirt wall at x 400-420 before a steel wall (420-444), steel in the floor at x 350-374 from y 135, floor top at 125. */
public class SkillsTest
{
    /**
     * place never removes slot 0, so lemmingsAlive never reaches 0, which would end the level.
     */
    private static final int KEEPER=0;

    private static void pause()
    {
        if(LemmingsGame.pauseState==0)
            Phone.press(Phone.SOFT2);
        assertEquals(1,LemmingsGame.pauseState);
    }

    /** While paused: every lemming but the keeper leaves, and the given ones stand as fresh walkers where the rule is met. */
    private static void place(int[][] lemmings)
    {
        for(int i=1; i<20; ++i)
            LemmingsGame.lemmingAlive[i]=0;
        LemmingsGame.lemmingsAlive=1+lemmings.length;
        for(int[] l : lemmings)
        {
            int i=l[0];
            LemmingsGame.lemmingX[i]=l[1];
            LemmingsGame.lemmingY[i]=l[2];
            LemmingsGame.facing[i]=l[3];
            LemmingsGame.lemmingState[i]=LemmingsGame.prevState[i]=l[4];
            LemmingsGame.stateFrame[i]=0;
            LemmingsGame.fallDistance[i]=0;
            LemmingsGame.bombTimer[i]=-1;
            LemmingsGame.climberFlag[i]=0;
            LemmingsGame.floaterFlag[i]=0;
            LemmingsGame.lemmingAlive[i]=1;
        }
    }

    /** Chooses the skill with # and gives it to the lemming under the cursor with SELECT, which also ends the pause. */
    private static void assign(int i,int skill)
    {
        // Key 35 (#) steps forward through the skills.
        while(LemmingsGame.selectedSkill!=skill)
            Phone.press(35);
        int before=LemmingsGame.skillCounts[skill];
        LemmingsGame.cursorX=LemmingsGame.lemmingX[i]-LemmingsGame.canvas.cameraX;
        // In view coordinates, with the cursor 7 pixels above the lemming's y.
        LemmingsGame.cursorY=LemmingsGame.lemmingY[i]-LemmingsGame.canvas.cameraY-7;
        Phone.press(Phone.SELECT);
        // Each assignment uses up one of that skill.
        assertEquals(before-1,LemmingsGame.skillCounts[skill]);
    }

    private static void until(String what,final int i,final int state)
    {
        Phone.waitFor(what,new Phone.Condition(){public boolean met(){return LemmingsGame.lemmingState[i]==state;}});
    }

    @Test
    public void eachSkillDoesWhatItSays()
    {
        GameScreen screen=Phone.toMainMenu(0);
        screen.frameRate=60;
        Phone.startFunLevel(9);
        Phone.waitFor("all are out",new Phone.Condition(){public boolean met(){return LemmingsGame.releasedCount==20;}});

        // blocker: the keeper stands, and a walker turns at it
        pause();
        // The keeper stands at 375 with the walker heading right towards it.
        place(new int[][]{{KEEPER,375,124,1,1},{1,355,124,1,1}});
        assign(KEEPER,3);
        until("the blocker stands",KEEPER,5);
        Phone.waitFor("the walker turns",new Phone.Condition(){public boolean met(){return LemmingsGame.facing[1]==0;}});
        assertTrue(LemmingsGame.lemmingX[1]<375);

        // climber: up the dirt wall to its top
        pause();
        place(new int[][]{{1,392,124,1,1}});
        assign(1,0);
        // A y of 49 or less means the climber is on top of the dirt wall.
        Phone.waitFor("the climber is on top",new Phone.Condition(){public boolean met(){return LemmingsGame.lemmingY[1]<=49;}});

        // floater: lives through a drop that splats a plain lemming; the last one used up is skipped
        pause();
        place(new int[][]{{1,200,20,1,0},{2,240,20,1,0}});
        // With only one floater left, using it moves the selection straight on to skill 2.
        LemmingsGame.skillCounts[1]=1;
        assign(1,1);
        assertEquals(2,LemmingsGame.selectedSkill);
        // State 9 is the splat, and state 1 means the floater walks again.
        until("the plain one splats",2,9);
        until("the floater lands",1,1);
        assertEquals(1,LemmingsGame.lemmingAlive[1]);
        // Key 42 (*) steps back, passing the spent floater from 2 to 0.
        Phone.press(42);
        assertEquals(0,LemmingsGame.selectedSkill);

        // builder: 8 white bricks, then a shrug
        pause();
        place(new int[][]{{1,200,124,1,1}});
        assign(1,4);
        Phone.waitFor("a brick is laid",new Phone.Condition(){public boolean met(){return LemmingsGame.buildCount[1]>0;}});
        // isPixelSet leaves the probed pixel in PixelProbe.pixelBuffer[0], and a brick there must
        // be white.
        LemmingsGame.terrain.isPixelSet(203,124);
        assertEquals(0xffffff,PixelProbe.pixelBuffer[0]&0xffffff);
        // State 13 is the shrug, after exactly 8 bricks.
        until("the builder shrugs",1,13);
        assertEquals(8,LemmingsGame.buildCount[1]);

        // basher, miner and digger remove terrain and stop at steel
        pause();
        // The basher faces the dirt wall, the miner walks right towards the floor steel, and the
        // digger stands over that steel.
        place(new int[][]{{1,394,124,1,1},{2,316,124,1,1},{3,366,124,0,1}});
        assertEquals(1,LemmingsGame.solidAt(405,120));
        assign(1,5);
        // Each assign also resumes, so the game is paused again before the next.
        pause();
        assign(2,6);
        pause();
        assign(3,7);
        until("the basher stops",1,1);
        until("the miner stops",2,1);
        until("the digger stops",3,1);
        assertEquals(0,LemmingsGame.solidAt(405,120));
        assertTrue(LemmingsGame.lemmingX[1]<420);
        assertEquals(1,LemmingsGame.solidAt(425,120));
        assertTrue(LemmingsGame.lemmingX[2]>=350 && LemmingsGame.lemmingY[2]>=135);
        // The digger removed earth down to 130 and stopped at the steel from 135.
        assertEquals(0,LemmingsGame.solidAt(LemmingsGame.lemmingX[3],130));
        assertEquals(1,LemmingsGame.solidAt(LemmingsGame.lemmingX[3],136));
        // bomber, penned between the keeper and the steel: counts down from 5, explodes and erases the ground
        pause();
        // At 400 facing left, the bomber can only walk between the keeper at 375 and the steel at
        // 420.
        place(new int[][]{{1,400,124,0,1}});
        assign(1,2);
        // The timer counts frames, from 5 seconds' worth, so it is above 4 seconds' worth right
        // after assignment.
        assertTrue(LemmingsGame.bombTimer[1]>screen.frameRate*4);
        until("the bomber explodes",1,6);
        Phone.waitFor("the bomber is gone",new Phone.Condition(){public boolean met(){return LemmingsGame.lemmingAlive[1]==0;}});
        // The blast has erased the ground just under where the bomber died.
        assertEquals(0,LemmingsGame.solidAt(LemmingsGame.deathX[1],LemmingsGame.deathY[1]+1));

    }
}
