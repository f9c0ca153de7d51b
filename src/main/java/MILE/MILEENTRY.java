/*
 * Starts the game. On its first start it builds a GameScreen, starts that screen's thread and
 * shows it. destroyApp stops the thread and ends the app. The static instance lets shutdown, which
 * is called from the game thread, reach the running MIDlet.
 */
package MILE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class MILEENTRY extends MIDlet implements CommandListener
{
	private Display display;
    public GameScreen gameScreen;	
    /**
     * Set in startApp. shutdown dereferences it, so shutdown can only run after startApp.
     */
    public static MILEENTRY instance;

	public MILEENTRY()
	{}

    public final void startApp()
	{	
		instance=this;

 		// startApp can run again after a pause. The null check keeps a single screen and a single
 		// game thread.
 		if (this.gameScreen == null) 
		{
	        this.gameScreen = new GameScreen();			
			this.gameScreen.startThread();
		} 

		this.display = Display.getDisplay(this);
        this.display.setCurrent(this.gameScreen);	
	}
    
    public final void pauseApp()
	{}
	
	public final void destroyApp(boolean unconditional)
	{
		this.gameScreen.stopThread();
		this.gameScreen = null;
		this.notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		    switch (command.getCommandType()) 
			{
				case Command.EXIT:
					this.destroyApp(true);
					this.notifyDestroyed();
				return;
                                              
			}
	}

    public static final void shutdown()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
		instance=null;
    }

}
