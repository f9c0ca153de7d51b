package unnamed;

import MILE.MILEENTRY;

/** Runs the MIDlet in MicroEmulator, headless, in this JVM, and presses its keys. */
public final class Phone
{
    public static final int LEFT=-3, RIGHT=-4, DOWN=-2, UP=-1, SELECT=-5, SOFT1=-6, SOFT2=-7;

    public static GameScreen screen;

    public static synchronized GameScreen start()
    {
        if(screen!=null)
            return screen;
        Thread host=new Thread(new Runnable()
        {
            public void run()
            {
                org.microemu.app.Headless.main(new String[]{"--resizableDevice","240","320","--rms","memory","--usesystemclassloader","MILE.MILEENTRY"});
            }
        });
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
        long end=System.currentTimeMillis()+60000;
        while(!condition.met())
        {
            if(System.currentTimeMillis()>end)
                throw new AssertionError((new StringBuffer()).append("timed out waiting until ").append(what).toString());
            sleep(5);
        }
    }

    /** Waits for the given number of frames of the game loop. */
    public static void frames(int count)
    {
        final int target=screen.frameCount+count;
        waitFor("frames pass",new Condition(){public boolean met(){return screen.frameCount>=target;}});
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

    /** Holds a key for the given time, then lets it go and waits as long again. */
    public static void press(int keyCode,long millis)
    {
        screen.keyPressed(keyCode);
        sleep(millis);
        screen.keyReleased(keyCode);
        sleep(millis);
    }
}
