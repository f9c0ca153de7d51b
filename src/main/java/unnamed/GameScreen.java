/*
 * Runs the game loop on its own thread and provides the drawing, camera, input, sound and resource
 * helpers. run loads sounds once. Then, for each game state, it attaches LemmingsGame and paces
 * frames at frameRate until stateDone is set. Each frame samples keys, renders through
 * LemmingsGame.renderFrame and starts any queued sound. After a state ends, run hands over to
 * LemmingsGame.tick, and a nonzero exitFlag ends everything with MILEENTRY.shutdown. Key events
 * land in the static keyState table, which updateKeys snapshots once per frame. Draw helpers take
 * y counted upward from the bottom edge, and the world-coordinate helpers subtract the camera set
 * by updateCamera.
 */
package unnamed;

import MILE.MILEENTRY;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * run's frame loop reads this on every pass. stopThread sets it to null from another thread,
     * and volatile makes that write visible so the loop exits.
     */
    private volatile Thread gameThread;
    public LemmingsGame gameLogic;
    /**
     * A nonzero value ends run's outer loop, after which run calls MILEENTRY.shutdown.
     */
    public int exitFlag;
    /**
     * run resets this to 0 before each state's frame loop. A nonzero value ends that loop and
     * passes control to LemmingsGame.tick.
     */
    public int stateDone;
    /**
     * Target frames per second. run spaces frames by more than 1000/frameRate ms using integer
     * division, which is 111 ms for 9. A value of 0 would throw ArithmeticException.
     */
    public int frameRate;
    public int frameCount;
    /**
     * State of nextRandom's generator. It starts at the same constant in every new screen, so the
     * sequence repeats on each launch.
     */
    public int randomSeed;
    public SoundHolder music;
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    /**
     * Added to world positions in drawSprite and drawWorldSprite before the camera is subtracted.
     */
    public int offsetX;
    public int offsetY;
    /**
     * World limits that updateCamera clamps the camera into, set through setClipBounds. The max
     * values are far edges, not the camera's own maximum.
     */
    public int clipMaxX;
    public int clipMinX;
    /**
     * Width of the view the camera centres on. Half of it is subtracted from the focus point, and
     * it also limits how far right the camera may go.
     */
    public int viewWidth;
    public int clipMaxY;
    public int clipMinY;
    public int viewHeight;
    public int cameraX;
    public int cameraY;
    /**
     * While positive, each updateCamera call jitters both axes and then decrements it, so it
     * counts shaken camera updates.
     */
    public int shakeTicks;
    /**
     * Running estimate of image memory. loadSprite adds two bytes per pixel of each base image.
     */
    public int loadedBytes;
    /**
     * Index into gameLogic.sounds that updateSound starts when soundTimer is 0. -1 means nothing
     * is queued.
     */
    public int pendingSound;
    /**
     * While nonzero, updateSound counts frames in soundCounter instead of starting sounds, and
     * stops the players after 21 of them. hideNotify resets it.
     */
    public int soundTimer;
    public int soundCounter;
    /**
     * When 0, setPendingSound ignores new requests. A sound already queued is still started.
     */
    public int soundEnabled;

/**
 * When 0, playMusic, loopMusic and stopMusic all return at once.
 */
public int musicEnabled;

    /**
     * keyState is written by the event thread in keyPressed and keyReleased. updateKeys copies it
     * once per frame into keyCurrent, keeps the prior frame in keyPrevious, and sets
     * keyPressedEdge. All four tables have 29 slots. Slots 18 to 28 of keyCurrent and keyPrevious
     * are overwritten with combined values built from other slots.
     */
    public static int[] keyState;
    public static int[] keyPrevious;
    public static int[] keyCurrent;
    public static int[] keyPressedEdge;


    /**
     * Allocates the key tables when the class loads, so instances and key handlers find them
     * already present.
     */
    static
    {
        new GameScreen();

        keyState=new int[29];
        keyPrevious=new int[29];
        keyCurrent=new int[29];
        keyPressedEdge=new int[29];
    }

    public GameScreen()
    {
        // false leaves key events flowing to keyPressed and keyReleased rather than suppressing
        // the game keys.
        super(false);
        this.gameThread=null;
        this.exitFlag=0;
        this.stateDone=0;
        this.frameRate=9;
        this.randomSeed=564356;
        this.screenWidth=240;
        this.screenHeight=320;
        this.offsetX=0;
        this.offsetY=0;
        this.clipMaxX=0;
        this.clipMinX=0;
        this.viewWidth=320;
        this.clipMaxY=0;
        this.clipMinY=0;
        this.viewHeight=240;
        this.cameraX=0;
        this.cameraY=0;
        this.shakeTicks=0;
        this.loadedBytes=0;
        this.pendingSound=-1;
        this.soundTimer=0;
        this.soundCounter=0;
        this.soundEnabled=1;
        this.musicEnabled=1;
        // Each screen owns its own LemmingsGame. loadSounds fills that object's sounds array, so
        // it must exist before run starts.
        this.gameLogic=new LemmingsGame();
    }

    /**
     * Starts run on a new thread. A non-null gameThread is what keeps the frame loop going.
     */
    public final void startThread()
    {
        this.gameThread=new Thread(this);
        this.gameThread.start();
    }

    public final void stopThread()
    {
        // Only drops the reference. run notices at its next loop check and returns without calling
        // shutdown, so the thread ends asynchronously.
        this.gameThread=null;
    }

    /**
     * Replaces the current music. The old player is stopped and closed, then name plus ".mid" is
     * loaded from the jar, prefetched, realized and rewound to 0, but not started; loopMusic
     * starts it. A failure is logged, and music may then hold a null player, which the other music
     * methods check for.
     */
    public final void playMusic(String name)
    {
        if(this.musicEnabled==0)
            return;

        if(this.music!=null && this.music.player!=null)
        {
            try
            {
                this.music.player.stop();
                this.music.player.close();
            }

            catch(Exception e)
            {}

            // Cleared even if stop or close threw, so the old player is never touched again.
            this.music.player=null;
        }

        this.music=new SoundHolder();


            try
            {
                InputStream stream=this.getClass().getResourceAsStream((new StringBuffer()).append(name).append(".mid").toString());
                try
                {
                    this.music.player=Manager.createPlayer(stream,"audio/midi");
                    this.music.player.prefetch();
                    this.music.player.realize();
                    this.music.player.setMediaTime(0L);
                }

                finally
                {
                    // Runs whether or not the player was created.
                    stream.close();
                }
            }

            catch(Exception e)
            {
                System.out.println((new StringBuffer()).append("PlayTune: ").append(e.getMessage()).toString());
            }

    }

    /**
     * Stops before changing the loop count, because MMAPI rejects setLoopCount on a started
     * player. A count of -1 repeats indefinitely. Playback continues from the player's current
     * media time, which playMusic set to 0.
     */
    public final void loopMusic()
    {
        if(this.musicEnabled==0)
            return;

        this.stopMusic();

        if(this.music!=null && this.music.player!=null)
            try
            {
                this.music.player.setLoopCount(-1);
                this.music.player.start();
            }

            catch(Exception e)
            {}

    }

    /**
     * Pauses without closing, so loopMusic can restart the same player.
     */
    public final void stopMusic()
    {
        if(this.musicEnabled==0)
            return;

        if(this.music!=null && this.music.player!=null)
            try
            {
                this.music.player.stop();
            }

            catch(Exception e)
            {}

    }

    public final void yieldThread()
    {
        Thread.yield();
    }

    public static final void printMemory(int tag)
    {
        // Requests a collection first, so the logged free-memory figure leaves out garbage that
        // can be reclaimed.
        System.gc();
        System.out.println((new StringBuffer()).append("*** Mem Left [").append(tag).append("]: ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    public final void showNotify()
    {}

    /**
     * Called when the canvas is hidden. It clears held keys so none stays down after the screen
     * returns, moves pauseState from 0 to 1, cancels the sound timer and pauses music.
     */
    public final void hideNotify()
    {
        clearKeys();

        if(LemmingsGame.pauseState==0)
            LemmingsGame.pauseState=1;

        this.soundTimer=0;
        this.stopMusic();
        Thread.yield();
    }

    public final void run()
    {
        long lastFrame=0L;
        Graphics frameGraphics=this.getGraphics();
        this.graphics=frameGraphics;
        // Runs once per thread start, before the first state is attached.
        this.loadSounds();

        while(this.exitFlag==0)
        {
            // Each new state reapplies full-screen mode and reports the 240x320 size through
            // sizeChanged. It then fetches a new Graphics for the frame loop.
            this.setFullScreenMode(true);
            this.sizeChanged(this.screenWidth,this.screenHeight);
            frameGraphics=this.getGraphics();
            System.out.println((new StringBuffer()).append("SCREENRESX: ").append(this.screenWidth).append(" SCREENRESY: ").append(this.screenHeight).toString());
            this.gameLogic.attach(this);
            // Cleared after attach, so any value attach leaves in stateDone is overwritten and the
            // frame loop always starts.
            this.stateDone=0;

            // Polls the clock continuously. A frame runs only while the canvas is shown and more
            // than 1000/frameRate ms have passed; with frameRate 9 frames are at least 112 ms
            // apart, just under 9 per second.
            while(this.stateDone==0 && this.gameThread!=null)
            {
                long now=System.currentTimeMillis();
                if(this.isShown())
                    if(now-lastFrame>1000/this.frameRate)
                    {
                        // Keys are sampled before render, so renderFrame sees this frame's press
                        // edges. The queued sound starts after the frame is flushed.
                        this.updateKeys();
                        lastFrame=now;
                        this.render(frameGraphics);
                        Thread.yield();
                        this.updateSound();
                        ++this.frameCount;
                    }
            }

            // A null thread means stopThread ran, so run returns without calling tick or shutdown.
            if(this.gameThread==null)
                return;

            LemmingsGame.tick(this);
        }
        // Reached only when exitFlag is nonzero.
        MILEENTRY.shutdown();
    }

    /**
     * Stores the Graphics that every draw helper uses, lets LemmingsGame.renderFrame draw, then
     * copies the off-screen buffer to the display.
     */
    public final void render(Graphics target)
    {
        this.graphics=target;
        LemmingsGame.renderFrame(this);
        this.flushGraphics();
    }

    public final int nextRandom()
    {
        // Linear congruential step, and int overflow wraps silently. Java's / and % keep the sign
        // of the dividend, so the result ranges from -32767 to 32767, not only 0 to 32767.
        this.randomSeed=this.randomSeed*1103515245+12345;
        return this.randomSeed/65536%32768;
    }

    public final int absValue(int value)
    {
        return value<0?-value:value;
    }

    public final void resetOffset()
    {
        this.offsetX=0;
        this.offsetY=0;
    }

    /**
     * Sets the world rectangle for updateCamera. The camera's left edge may then run from minX to
     * maxX minus viewWidth.
     */
    public final void setClipBounds(int minX,int minY,int maxX,int maxY)
    {
        this.clipMinX=minX;
        this.clipMinY=minY;
        this.clipMaxX=maxX;
        this.clipMaxY=maxY;
    }

    // mode 1 jumps to the target, mode 2 steps towards it, any other mode eases halfway
    public final void updateCamera(int centerX,int centerY,int mode)
    {
        int deltaX=0;
        int deltaY=0;
        int focusX=centerX;
        int focusY=centerY;
        // The camera holds the view's left edge, placed so the focus lands in the middle. For
        // example, focus 400 with viewWidth 320 gives a target of 240.
        int targetX=focusX-(this.viewWidth>>1);
        if(mode==1)
        {
            this.cameraX=targetX;
        }

        else if(mode==2)
        {
            // Moves in fixed 16-pixel steps only when more than 8 away. Once within 8 it stays
            // put, and a step from 9 to 23 away lands within 8 on the other side, so it never
            // oscillates.
            if(this.absValue(targetX-this.cameraX)>8)
                if(targetX>this.cameraX)
                    this.cameraX+=16;
                else
                    this.cameraX-=16;
        }

        else
        {
            // Precedence makes this (cameraX+targetX)>>1, the midpoint. For example, 100 and 240
            // give 170.
            this.cameraX=this.cameraX+targetX>>1;
        }

        // Because nextRandom may be negative, nextRandom()%3 is -2 to 2. Subtracting 2 gives -4 to
        // 0, so x shifts right by 0 to 4.
        if(this.shakeTicks>0)
            this.cameraX-=this.nextRandom()%3-2;

        // Clamps to the far edge first and the near edge second. If the world is narrower than the
        // view, clipMinX wins.
        if(this.cameraX>this.clipMaxX-this.viewWidth)
            this.cameraX=this.clipMaxX-this.viewWidth;

        if(this.cameraX<this.clipMinX)
            this.cameraX=this.clipMinX;

        int targetY=focusY-(this.viewHeight>>1);
        if(mode==1)
        {
            this.cameraY=targetY;
        }

        else if(mode==2)
        {
            // Vertical steps are 12 pixels, with the same dead zone of 8.
            if(this.absValue(targetY-this.cameraY)>8)
                if(targetY>this.cameraY)
                    this.cameraY+=12;
                else
                    this.cameraY-=12;
        }

        else
        {
            this.cameraY=this.cameraY+targetY>>1;
        }

        // %4 gives -3 to 3, and minus 3 gives -6 to 0, so y shifts by 0 to 6.
        if(this.shakeTicks>0)
            this.cameraY-=this.nextRandom()%4-3;

        if(this.cameraY>this.clipMaxY-this.viewHeight)
            this.cameraY=this.clipMaxY-this.viewHeight;

        if(this.cameraY<this.clipMinY)
            this.cameraY=this.clipMinY;

        // Decremented once per call, after both axes have been shaken.
        if(this.shakeTicks>0)
            --this.shakeTicks;
    }

    /**
     * Loads path.png and then the _flipped, _flippedvert and _flippedboth variants into a new
     * Sprite; oldSprite itself is not changed. A failing load silently skips the remaining images,
     * leaving them null, which drawSpriteFlipped tolerates. Returns null only if the base image
     * failed.
     */
    public final Sprite loadSprite(Sprite oldSprite,String path)
    {
        Sprite sprite=oldSprite;
        // Yields before each image decode so other threads get time during a long load.
        this.yieldThread();

        try
        {
            sprite=new Sprite();
            sprite.image=Image.createImage((new StringBuffer()).append(path).append(".png").toString());
            this.yieldThread();
            sprite.flippedImage=Image.createImage((new StringBuffer()).append(path).append("_flipped.png").toString());
            this.yieldThread();
            sprite.flippedVertImage=Image.createImage((new StringBuffer()).append(path).append("_flippedvert.png").toString());
            this.yieldThread();
            sprite.flippedBothImage=Image.createImage((new StringBuffer()).append(path).append("_flippedboth.png").toString());
        }

        catch(Exception e)
        {}

        if(sprite.image==null)
            return null;

        sprite.width=sprite.image.getWidth();
        sprite.height=sprite.image.getHeight();
        System.out.println((new StringBuffer()).append("Loaded: ").append(path).append(".png ").append(sprite.width).append("*").append(sprite.height).toString());
        // Counts two bytes per pixel of the base image only.
        this.loadedBytes+=sprite.width*sprite.height*2;
        return sprite;
    }

    /**
     * Makes a blank mutable image of width by height; note that height comes first in the
     * arguments. Being mutable, it can receive drawRegion and fillSpriteRect output. Returns null
     * after logging if createImage throws, for example for a width or height of zero or less.
     */
    public final Sprite createSprite(Sprite oldSprite,int height,int width)
    {
        Sprite sprite=oldSprite;
        this.yieldThread();
        System.out.println((new StringBuffer()).append("Make it ").append(width).append("*").append(height).toString());

        try
        {
            sprite=new Sprite();
            sprite.image=Image.createImage(width,height);
        }

        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Failed to create sprite ").append(width).append("*").append(height).toString());
            e.printStackTrace();
            return null;
        }

        sprite.width=sprite.image.getWidth();
        sprite.height=sprite.image.getHeight();
        System.out.println((new StringBuffer()).append("Made it ").append(sprite.width).append("*").append(sprite.height).toString());
        return sprite;
    }

    /**
     * Drops all four image references and returns null in every case, so assigning the result
     * clears the caller's field.
     */
    public final Sprite releaseSprite(Sprite oldSprite)
    {
        Sprite sprite=oldSprite;
        if(sprite!=null)
        {
            sprite.image=null;
            sprite.flippedImage=null;
            sprite.flippedVertImage=null;
            sprite.flippedBothImage=null;
            sprite=null;
        }

        return sprite;
    }

    // copies a region of source into target; y values count upward from the bottom edge
    public final void drawRegion(Sprite source,Sprite target,int sourceY,int sourceX,int height,int width,int targetY,int targetX,int mirror)
    {
        // Converts bottom-up y into top-down rows. For example, a 16-high region at targetY 0 in a
        // 100-high target starts at row 84. target.image must be mutable, since getGraphics throws
        // IllegalStateException on an immutable image.
        int targetTop=target.height-targetY-height;
        int sourceTop=source.height-sourceY-height;
        Graphics targetGraphics=target.image.getGraphics();
        if(mirror==0)
        {
            // Transform 0 copies as is, and 2 (Sprite.TRANS_MIRROR) mirrors horizontally. Any
            // nonzero mirror value selects 2.
            targetGraphics.drawRegion(source.image,sourceX,sourceTop,width,height,0,targetX,targetTop,Graphics.TOP|Graphics.LEFT);
        }

        else
        {
            targetGraphics.drawRegion(source.image,sourceX,sourceTop,width,height,2,targetX,targetTop,Graphics.TOP|Graphics.LEFT);
        }

    }

    public final void drawSprite(Sprite sprite,int y,int x)
    {
        // The second argument is shifted by offsetX and cameraX and becomes drawSpriteSimple's
        // screenY. The third is shifted by offsetY and cameraY and becomes its screenX.
        this.drawSpriteSimple(sprite,this.offsetX+y-this.cameraX,this.offsetY+x-this.cameraY);
    }

    public final void drawWorldSprite(Sprite sprite,int y,int x,int height,int width,int frameY,int frameX,int flags)
    {
        // Same coordinate shift as drawSprite, then draws one frame of a sheet through
        // drawSpriteFlipped.
        this.drawSpriteFlipped(sprite,this.offsetX+y-this.cameraX,this.offsetY+x-this.cameraY,height,width,frameY,frameX,flags);
    }

    // flags bit 0 and bit 1 select one of the pre-flipped images and mirror the frame offset
    public final void drawSpriteFlipped(Sprite sprite,int screenY,int screenX,int height,int width,int frameY,int frameX,int flags)
    {
        if(sprite==null)
            return;

        if(sprite.image==null)
            return;

        // Screen top row from the bottom-up position. frameTop is the frame's top row inside the
        // sheet, found the same way.
        int top=this.screenHeight-screenY-height;
        int frameTop=sprite.height-frameY-height;
        int sourceX=frameX;
        int sourceTop=frameTop;
        if((flags&1)==1)
        {
            // Mirrors the frame's row within the sheet. For example, sheet height 64, frameTop 0
            // and height 16 give 48.
            sourceTop=sprite.height-frameTop-height;
        }

        if((flags&2)==2)
        {
            sourceX=sprite.width-frameX-width;
        }

        // The clip limits drawing to one frame. The whole sheet is then drawn shifted so the
        // chosen frame lands at screenX, top.
        this.graphics.setClip(screenX,top,width,height);
        if((flags&3)==0)
        {
            this.graphics.drawImage(sprite.image,screenX-sourceX,top-sourceTop,Graphics.TOP|Graphics.LEFT);
        }

        // A missing variant draws nothing rather than falling back to the base image.
        if((flags&3)==1 && sprite.flippedImage!=null)
        {
            this.graphics.drawImage(sprite.flippedImage,screenX-sourceX,top-sourceTop,Graphics.TOP|Graphics.LEFT);
        }

        if((flags&3)==2 && sprite.flippedVertImage!=null)
        {
            this.graphics.drawImage(sprite.flippedVertImage,screenX-sourceX,top-sourceTop,Graphics.TOP|Graphics.LEFT);
        }

        if((flags&3)==3 && sprite.flippedBothImage!=null)
        {
            this.graphics.drawImage(sprite.flippedBothImage,screenX-sourceX,top-sourceTop,Graphics.TOP|Graphics.LEFT);
        }

    }

    /**
     * Draws the whole image with its bottom-left corner at a bottom-up position. For example, a
     * 20-high sprite at screenY 0 on a 320-high screen starts at row 300.
     */
    public final void drawSpriteSimple(Sprite sprite,int screenY,int screenX)
    {
        if(sprite==null)
            return;

        if(sprite.image==null)
            return;


        int top=screenY;
        int spriteHeight=sprite.height;
        int spriteWidth=sprite.width;

        int clipHeight=spriteHeight;
        int clipWidth=spriteWidth;
        // screen y counts upward from the bottom edge
        top=this.screenHeight-top-clipHeight;

        this.graphics.setClip(screenX,top,clipWidth,clipHeight);
        this.graphics.drawImage(sprite.image,screenX,top,Graphics.TOP|Graphics.LEFT);
    }

    public final void fillRect(int y,int x,int height,int width,int color)
    {
        int top=screenHeight-y-height;
        // Resets the clip to the full screen first, because the sprite helpers leave it set to
        // their last frame.
        this.graphics.setClip(0,0,this.screenWidth,this.screenHeight);
        this.graphics.setColor(color);
        this.graphics.fillRect(x,top,width,height);
    }

    /**
     * Paints into the sprite's own image, so the image must be mutable. y counts upward from the
     * sprite's bottom row.
     */
    public final void fillSpriteRect(Sprite sprite,int y,int x,int height,int width,int color)
    {
        if(sprite==null)
            return;

        if(sprite.image==null)
            return;
        int top=sprite.height-y-height;
        Graphics spriteGraphics=sprite.image.getGraphics();
        spriteGraphics.setClip(0,0,sprite.width,sprite.height);
        spriteGraphics.clipRect(0,0,sprite.width,sprite.height);
        spriteGraphics.setColor(color);
        spriteGraphics.fillRect(x,top,width,height);
    }

    /**
     * Draws and flushes a frame immediately, outside the paced frame loop, with a freshly fetched
     * Graphics.
     */
    public final void flushAndYield()
    {
        render(this.getGraphics());
        Thread.yield();
    }

    /**
     * Fills slots 0 and 2 to 5, and not slot 1. These are the same five slots that updateSound
     * stops.
     */
    public final void loadSounds()
    {
        this.gameLogic.sounds[0]=this.loadSound(0,"/sound/TING.WAV");
        this.gameLogic.sounds[2]=this.loadSound(2,"/sound/LETSGO.WAV");
        this.gameLogic.sounds[3]=this.loadSound(3,"/sound/YIPPEE.WAV");
        this.gameLogic.sounds[4]=this.loadSound(4,"/sound/OHNO.WAV");
        this.gameLogic.sounds[5]=this.loadSound(5,"/sound/SPLAT.WAV");
    }

    /**
     * Stores a new holder in the slot first, then creates and prefetches a WAV player from the
     * jar. On failure the error is logged and the holder keeps whatever player state was reached,
     * possibly null. Returns the holder now stored in the slot.
     */
    public final SoundHolder loadSound(int index,String path)
    {
        this.gameLogic.sounds[index]=new SoundHolder();

            try
            {
                InputStream stream=this.getClass().getResourceAsStream(path);
                try
                {
                    this.gameLogic.sounds[index].player=Manager.createPlayer(stream,"audio/x-wav");
                    this.gameLogic.sounds[index].player.prefetch();
                }

                finally
                {
                    stream.close();
                }
            }

            catch(Exception e)
            {
                System.out.println((new StringBuffer()).append("CreateSound Error: ").append(e.getMessage()).toString());
            }

        return this.gameLogic.sounds[index];
    }



    /**
     * Holds only one queued sound, so a later call before the next updateSound replaces the
     * earlier one.
     */
    public final void setPendingSound(int index)
    {
        if(this.soundEnabled==0)
            return;

            this.pendingSound=index;
    }

    /**
     * Runs once per frame after render. When soundTimer is 0, it starts the queued sound and
     * clears the queue only if starting succeeds, so a failing sound is retried every frame. When
     * soundTimer is set, the 21st counted frame stops the five players, drops the queue and clears
     * the timer.
     */
    public final void updateSound()
    {
        if(this.soundTimer==0)
        {
            if(this.pendingSound!=-1)
            {
                try
                {
                    this.gameLogic.sounds[this.pendingSound].player.realize();
                    this.gameLogic.sounds[this.pendingSound].player.start();
                    System.out.println((new StringBuffer()).append("Player sound").append(this.pendingSound).toString());
                    this.pendingSound=-1;
                }

                catch(Exception e)
                {}
            }

            this.soundCounter=0;
            return;
        }

        ++this.soundCounter;

       if(this.soundCounter>20)
        {
            this.soundTimer=0;
            this.pendingSound=-1;

           try
            {
                this.gameLogic.sounds[0].player.stop();
                this.gameLogic.sounds[2].player.stop();
                this.gameLogic.sounds[3].player.stop();
                this.gameLogic.sounds[4].player.stop();
                this.gameLogic.sounds[5].player.stop();
            }

           catch(Exception e)
            {}

        }
    }

    /**
     * For example, pressing the key stored in keyState[5] makes keyCurrent[22] 1. On that frame
     * keyPrevious[22] is still 0, so keyPressedEdge[22] is 1 for that frame only.
     */
    public final void updateKeys()
    {
        int index;
        for(index=0; index<29; ++index)
        {
            keyPrevious[index]=keyCurrent[index];
        }

        // Rebuilds the combined slots of the previous frame from last frame's raw slots, the same
        // way keyCurrent builds them below.
        keyPrevious[22]=keyCurrent[0] | keyCurrent[5];
        keyPrevious[21]=keyCurrent[1] | keyCurrent[11];
        keyPrevious[19]=keyCurrent[2] | keyCurrent[7];
        keyPrevious[20]=keyCurrent[3] | keyCurrent[9];
        keyPrevious[23]=keyCurrent[8] | keyCurrent[18] | keyCurrent[16];
        keyPrevious[18]=keyCurrent[8] | keyCurrent[18];
        keyPrevious[25]=keyCurrent[11];
        keyPrevious[26]=keyCurrent[14];
        keyPrevious[24]=keyCurrent[13];
        keyPrevious[27]=keyCurrent[4];
        keyPrevious[28]=keyCurrent[6];

        for(index=0; index<29; ++index)
        {
            keyCurrent[index]=keyState[index];
        }

        keyCurrent[22]=keyState[0] | keyState[5];
        keyCurrent[21]=keyState[1] | keyState[11];
        keyCurrent[19]=keyState[2] | keyState[7];
        keyCurrent[20]=keyState[3] | keyState[9];
        keyCurrent[23]=keyState[8] | keyState[18] | keyState[16];
        keyCurrent[18]=keyState[8] | keyState[18];
        keyCurrent[25]=keyState[11];
        keyCurrent[26]=keyState[14];
        keyCurrent[24]=keyState[13];
        keyCurrent[27]=keyState[4];
        keyCurrent[28]=keyState[6];

        // The edge is 1 only on the first frame a slot turns nonzero, and 0 while it stays held or
        // is released.
        for(index=0; index<29; ++index)
        {
            if(keyCurrent[index]!=0 && keyPrevious[index]==0)
            {
                keyPressedEdge[index]=1;
            }

            else
            {
                keyPressedEdge[index]=0;
            }
        }

    }

    /**
     * Zeroes raw slots 0 to 23. The combined slots follow on the next updateKeys.
     */
    public static final void clearKeys()
    {
        keyState[0]=0;
        keyState[1]=0;
        keyState[2]=0;
        keyState[3]=0;
        keyState[18]=0;
        keyState[16]=0;
        keyState[17]=0;
        keyState[4]=0;
        keyState[5]=0;
        keyState[6]=0;
        keyState[7]=0;
        keyState[8]=0;
        keyState[9]=0;
        keyState[10]=0;
        keyState[11]=0;
        keyState[12]=0;
        keyState[13]=0;
        keyState[14]=0;
        keyState[15]=0;
        keyState[19]=0;
        keyState[20]=0;
        keyState[21]=0;
        keyState[22]=0;
        keyState[23]=0;
    }

    /**
     * Maps MIDP key codes to raw slots. 48 to 57 are the digit keys, 42 is star and 35 is pound;
     * the negative codes are device-specific. Any other code is ignored.
     */
    public final void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            case -1:
                keyState[0]=1;
                break;

            case -2:
                keyState[1]=1;
                break;

            case -3:
                keyState[2]=1;
                break;

            case -4:
                keyState[3]=1;
                break;

            case -5:
                keyState[18]=1;
                break;

            case -6:
                keyState[16]=1;
                break;

            case -7:
                keyState[17]=1;
                break;

            case 42:
                keyState[14]=1;
                break;

            case 48:
                keyState[13]=1;
                break;

            case 49:
                keyState[4]=1;
                break;

            case 50:
                keyState[5]=1;
                break;

            case 51:
                keyState[6]=1;
                break;

            case 52:
                keyState[7]=1;
                break;

            case 53:
                keyState[8]=1;
                break;

            case 35:
                keyState[15]=1;
                break;

            case 54:
                keyState[9]=1;
                break;

            case 55:
                keyState[10]=1;
                break;

            case 56:
                keyState[11]=1;
                break;

            case 57:
                keyState[12]=1;
        }

    }

    /**
     * Clears exactly the slot that keyPressed sets for the same code.
     */
    public final void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
            case -1:
                keyState[0]=0;
                break;

            case -2:
                keyState[1]=0;
                break;

            case -3:
                keyState[2]=0;
                break;

            case -4:
                keyState[3]=0;
                break;

            case -5:
                keyState[18]=0;
                break;

            case -6:
                keyState[16]=0;
                break;

            case -7:
                keyState[17]=0;
                break;

            case 42:
                keyState[14]=0;
                break;

            case 48:
                keyState[13]=0;
                break;

            case 49:
                keyState[4]=0;
                break;

            case 50:
                keyState[5]=0;
                break;

            case 51:
                keyState[6]=0;
                break;

            case 52:
                keyState[7]=0;
                break;

            case 53:
                keyState[8]=0;
                break;

            case 35:
                keyState[15]=0;
                break;

            case 54:
                keyState[9]=0;
                break;

            case 55:
                keyState[10]=0;
                break;

            case 56:
                keyState[11]=0;
                break;

            case 57:
                keyState[12]=0;
        }

    }

    /**
     * Loops because one read may return fewer bytes than requested, and stops at end of stream or
     * when the buffer is full. For example, a 1000-byte buffer with a 600-byte resource returns
     * 600. Returns 0 for a missing resource, and the count read so far on an exception.
     */
    public final int readBytes(String path,byte[] buffer)
    {
        int count=0;
        int total=0;

        try
        {
            InputStream resource;
            if((resource=this.getClass().getResourceAsStream(path))==null)
                return 0;

            DataInputStream stream=new DataInputStream(resource);

            do
            {
                count=stream.read(buffer,total,buffer.length-total);
                if(count!=-1)
                    total+=count;
            }

            while(count!=-1 && total<buffer.length);

            stream.close();
            return total;
        }

        catch(Exception e)
        {
            return total;
        }
    }

    /**
     * Reads values.length big-endian 16-bit values. Returns that length on success, or 0 on any
     * failure, such as a missing resource or a file that is too short; in that case values may be
     * partly filled.
     */
    public final int readShorts(String path,short[] values)
    {
        try
        {
            InputStream resource;
            DataInputStream stream=new DataInputStream(resource=this.getClass().getResourceAsStream(path));

            try
            {
                for(int index=0; index<values.length; ++index)
                    values[index]=stream.readShort();
            }

            finally
            {
                resource.close();
            }
            return values.length;
        }

        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Error: ").append(e.getMessage()).toString());
            return 0;
        }
    }
}
