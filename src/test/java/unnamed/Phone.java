package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import MILE.MILEENTRY;

/** Runs the MIDlet in MicroEmulator, headless, in this JVM, and presses its keys. */
public final class Phone
{
    /**
     * Key codes as this device sends them. Arrows, centre and soft keys are negative, and digit
     * keys use their character codes (48 for 0).
     */
    public static final int LEFT=-3, RIGHT=-4, DOWN=-2, UP=-1, SELECT=-5, SOFT1=-6, SOFT2=-7;

    public static GameScreen screen;

    /**
     * Starts the MIDlet once per JVM and afterwards returns the same screen. All test classes
     * therefore share one running game and its static state.
     */
    public static synchronized GameScreen start()
    {
        if(screen!=null)
            return screen;
        Thread host=new Thread(new Runnable()
        {
            public void run()
            {
                // A 240x320 device with records held in memory, so each JVM starts with an empty
                // record store.
                org.microemu.app.Headless.main(new String[]{"--resizableDevice","240","320","--rms","memory","--usesystemclassloader","MILE.MILEENTRY"});
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet starts",new Condition(){public boolean met(){return MILEENTRY.instance!=null && MILEENTRY.instance.gameScreen!=null;}});
        screen=MILEENTRY.instance.gameScreen;
        return screen;
    }

    public interface Condition
    {
        boolean met();
    }

    public static void waitFor(String what,Condition condition)
    {
        // Polls every 5 ms and fails after 60 s, naming what it was waiting for.
        long end=System.currentTimeMillis()+60000;
        while(!condition.met())
        {
            if(System.currentTimeMillis()>end)
                throw new AssertionError((new StringBuffer()).append("timed out waiting until ").append(what).toString());
            sleep(5);
        }
    }

    /** Waits for two frames of the game loop; the language screen counts no frames, so there it waits 300 ms. */
    public static void settle()
    {
        int target=screen.frameCount+2;
        long end=System.currentTimeMillis()+(screen.frameCount>0?10000:300);
        // Never fails: if frames stop coming, it simply returns at the deadline.
        while(screen.frameCount<target && System.currentTimeMillis()<end)
            sleep(2);
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {}
    }

    /** Presses and lets go each key in turn, as a player does. */
    public static void press(int... keyCodes)
    {
        for(int keyCode : keyCodes)
        {
            screen.keyPressed(keyCode);
            // Two frames after the press and two after the release, so the game loop sees the key
            // down and then up.
            settle();
            screen.keyReleased(keyCode);
            settle();
        }
    }

    /** Moves to a menu item and chooses it. */
    public static void choose(int item)
    {
        while(LemmingsGame.menuSelection<item)
            press(RIGHT);
        while(LemmingsGame.menuSelection>item)
            press(LEFT);
        press(SELECT);
    }

    /** From the main menu, opens the Fun levels up to the given one, as a saved record would, and starts it. */
    public static void startFunLevel(int levelNumber)
    {
        // Setting this before the menus read it opens the levels.
        LemmingsGame.unlockedCounts[0]=levelNumber;
        // Play, Fun, level select, briefing. Level select starts on the highest open level.
        choose(0);
        choose(0);
        choose(0);
        choose(0);
        // frameTick>2 lets the level run a few ticks before the test acts.
        waitFor("the level starts",new Condition(){public boolean met(){return LemmingsGame.gameState==2 && LemmingsGame.frameTick>2;}});
    }

    /** On the language screen, before the game reads it: the record a player's earlier session left. */
    public static void savedRecord(int[] values) throws Exception
    {
        // Must run before the language is chosen, since the game reads the record after that.
        // record() reads id 1, which this is only in a store that was empty.
        start();
        waitFor("the language screen shows",new Condition(){public boolean met(){return LemmingsGame.gameState==-4;}});
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        // Each value is a 4-byte big-endian int, so ten values make 40 bytes.
        for(int value : values)
            out.writeInt(value);
        RecordStore store=RecordStore.openRecordStore("Lemmings",true);
        store.addRecord(bytes.toByteArray(),0,bytes.size());
        store.closeRecordStore();
    }

    /** The ten numbers of the record "Lemmings". */
    public static int[] record() throws Exception
    {
        // false: throws if the store does not exist yet.
        RecordStore store=RecordStore.openRecordStore("Lemmings",false);
        DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values=new int[10];
        for(int i=0; i<10; ++i)
            values[i]=in.readInt();
        return values;
    }

    /** Starts the MIDlet, takes the language that many flags down, and waits for the main menu. */
    public static GameScreen toMainMenu(int language)
    {
        start();
        waitFor("the language screen shows",new Condition(){public boolean met(){return LemmingsGame.gameState==-4;}});
        for(int i=0; i<language; ++i)
            press(RIGHT);
        press(SELECT);
        waitFor("the main menu opens",new Condition(){public boolean met(){return LemmingsGame.gameState==1;}});
        screen.frameRate=30;
        return screen;
    }
}
