package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import MILE.MILEENTRY;

import org.junit.Test;

public class HostCloseTest
{
    @Test
    public void theGameLoopEndsWhenThePhoneClosesTheMidlet() throws Exception
    {
        Phone.toMainMenu(0);
        Thread loop=null;
        for(Thread thread : Thread.getAllStackTraces().keySet())
            for(StackTraceElement frame : thread.getStackTrace())
                if(frame.getClassName().equals("unnamed.GameScreen") && frame.getMethodName().equals("run"))
                    loop=thread;
        assertNotNull(loop);
        MILEENTRY.instance.destroyApp(true);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
