/*
 * Runs a puzzle game in which up to twenty walkers drop from a trapdoor and must be steered to an
 * exit using eight skills. All game, menu and save state sits in static fields and is drawn
 * through the shared GameScreen canvas. attach starts the flow, and gameState selects what paint
 * does each frame: -4 language choice, -2 and -3 loading bars, 1 menus, 2 play, 3 a one-frame
 * handoff. Moves between menu and play are queued by setting returnState and pendingState and then
 * gameState 3. During play, drawGame advances and draws everything, reading terrain through a
 * PixelProbe bound to the same 528 by 160 image that digging, mining, building and explosions
 * paint into, so those edits change later collisions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LemmingsGame {
    /**
     * Shared canvas set by attach; every draw, input, sound and resource call goes through it, so
     * attach must run before any other method here.
     */
    public static GameScreen canvas;
    public SoundHolder sounds[] = {null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * Holds a store only while saveProgress or loadProgress has it open; both close it and reset
     * this field to null before returning.
     */
    public static RecordStore recordStore;

    // Steel areas per background: background, object type, width, height
    public static int steelAreas[][] = {
        {2, 13, 26, 26},
        {2, 16, 14, 14},
        {3, 12, 14, 14},
        {3, 14, 14, 24},
        {3, 35, 24, 24},
        {4, 58, 14, 14},
        {4, 57, 24, 14},
        {4, 6, 24, 24},
        {4, 56, 14, 24}
    };
    /**
     * Cleared by startLevel before loading and checked again after its yields; finding it at 1
     * there makes the level end and load again.
     */
    public static int restartFlag = 0;
    /**
     * Vertical offset of the flag column on the language screen, eased one pixel per frame toward
     * -(language + 1) * 30.
     */
    public static int scrollOffset = 0;
    /**
     * Per difficulty, 1 once the last level of that difficulty has been passed; saved with
     * progress, and the first two together unlock the third difficulty.
     */
    public static int completed[] = {
                0, 0, 0
            };
    /**
     * 1 while the third difficulty cannot be chosen; cleared when both of the first two are
     * completed, or by the hold-to-unlock counter on the second about page.
     */
    public static int taxingLocked = 1;
    /**
     * Index 0 to 2 into unlockedCounts, maxCounts and completed; each difficulty owns a block of
     * level numbers starting at 1 + 10 * difficulty.
     */
    public static int difficulty = 0;
    public static int steelCount = 0;
    /**
     * Steel rectangles of the current level as x, y, width, height, valid up to steelCount;
     * collisionAt reports 99 inside any of them, edges included.
     */
    public static int steelRects[][] = new int[128][4];
    /**
     * Rectangles (x, y, width, height) that collisionAt treats as unbreakable only on level id 11
     * and only when its direction argument is 1.
     */
    public static int oneWayLeftAreas[][] = {
        {207, 56, 48, 4},
        {199, 60, 64, 4},
        {191, 64, 80, 4},
        {183, 68, 96, 68}
    };
    /**
     * Single rectangle that collisionAt treats as unbreakable only on level id 24 and only when
     * its direction argument is 0.
     */
    public static int oneWayRightAreas[][] = {
        {192, 45, 31, 14}
    };
    /**
     * One sprite per trap type, loaded from the trapNames paths; the trap tables below share this
     * index, which placeObjects derives as object type minus 65.
     */
    public static Sprite trapSprites[] = new Sprite[5];
    /**
     * Frame width per trap type; together with objectHeights it gives both the trap's kill
     * rectangle and the size of one animation cell.
     */
    public static int objectWidths[] = {
        32, 
        64, 
        32, 
        16, 
        32
    };
    public static int objectHeights[] = {
        16, 
        16, 
        16, 
        40, 
        16
    };
    /**
     * Frames per trap animation; drawGame wraps or ends the trap's frame counter when it reaches
     * this value.
     */
    public static int objectFrameCounts[] = {
        8, 
        10, 
        8, 
        12, 
        13
    };
    /**
     * 1 marks a trap that kills any walker strictly inside its rectangle and loops its animation
     * all the time; 0 marks a trap that takes one walker standing at its centre and then plays its
     * animation before it can fire again.
     */
    public static int objectKind[] = {
        1, 
        1, 
        1, 
        0, 
        0
    };
    public static String trapNames[] = {
        "L2_65", 
        "L2_66", 
        "L4_67", 
        "L3_68", 
        "L4_69"
    };
    /**
     * Next music track; startLevel plays file musicIndex + 1 and wraps the index from 7 back to 0,
     * so tracks 1 to 7 rotate from level to level.
     */
    public int musicIndex = 0;
    /**
     * Terrain sheets, water sprites and exit sprites are indexed by levelBackground - 1, one entry
     * for each background 1 to 5.
     */
    public static Sprite terrainSheets[] = new Sprite[5];
    public static Sprite waterSprites[] = new Sprite[5];
    public static Sprite trapdoorSprite;
    public static Sprite exitSprites[] = new Sprite[5];
    public static Sprite tileSprite;
    public static Sprite splashSprite;
    public static Sprite bigTitleSprite;
    public static Sprite cameos[] = new Sprite[8];
    public static Sprite backgroundTile;
    public static Sprite walkSprite;
    public static Sprite fallSprite;
    public static Sprite exitSprite;
    public static Sprite diggerSprite;
    public static Sprite minerSprite;
    public static Sprite floaterSprite;
    public static Sprite splatSprite;
    public static Sprite shrugSprite;
    public static Sprite builderSprite;
    public static Sprite drownSprite;
    public static Sprite climberSprite;
    public static Sprite blockerSprite;
    public static Sprite bomberSprite;
    public static Sprite boomSprite;
    public static Sprite basherSprite;
    public static Sprite bannerSprite;
    public static Sprite flagSprite;
    public static Sprite panelSprite;
    public static Sprite cursorSprite;
    public static Sprite pointerSprite;
    /**
     * The whole level's terrain in one 528 by 160 image; it is drawn every play frame and also
     * read by the terrain probe, so painting into it changes collision.
     */
    public static Sprite levelImage;
    public static Sprite skillsSprite;
    public static Sprite fontSprite;
    public static Sprite font2Sprite;
    public static Sprite numbersSprite;
    public static Sprite numbersWhiteSprite;
    /**
     * Top-level mode read by paint: -4 language choice, -3 level-building progress, -2 asset
     * loading, -1 initial setup, 1 menus, 2 play, 3 handoff.
     */
    public static int gameState = -1;
    /**
     * Mode that advanceState installs next; set together with returnState just before gameState is
     * switched to 3.
     */
    public static int pendingState = -1;
    /**
     * Mode that resumeState puts back into gameState when the handoff state 3 is painted.
     */
    public static int returnState = 0;
    /**
     * Frames painted since the last advanceState or level reset; drives the release timing,
     * blinking text and most animations.
     */
    public static int frameTick = 0;
    /**
     * 0 silent, 1 sound effects only, 2 music only, as mapped onto canvas.soundEnabled and
     * canvas.musicEnabled in initGame and drawMainMenu.
     */
    public static int audioMode = 0;
    public static PixelProbe terrain;
    /**
     * The parallel arrays from here describe up to 20 walkers indexed by release order;
     * lemmingAlive is 1 while a slot is in play.
     */
    public static int lemmingAlive[] = new int[20];
    public static int deathX[] = new int[20];
    public static int deathY[] = new int[20];
    public static int lemmingX[] = new int[20];
    public static int climberFlag[] = new int[20];
    public static int floaterFlag[] = new int[20];
    public static int fallDistance[] = new int[20];
    public static int lemmingY[] = new int[20];
    public static int facing[] = new int[20];
    /**
     * Behaviour per walker, as shown by the sprite each value draws: 0 falling, 1 walking, 2
     * entering the exit, 3 digging, 4 bashing, 5 blocking, 6 exploding, 7 mining, 8 floating, 9
     * splatting, 10 building, 11 climbing, 12 drowning, 13 shrugging.
     */
    public static int lemmingState[] = new int[20];
    /**
     * State at the end of the previous frame; the walking step and the ground checks in drawGame
     * use it rather than lemmingState.
     */
    public static int prevState[] = new int[20];
    /**
     * Animation counter per walker; several states also use it as an action timer, and the 99 set
     * on some skill assignments makes the first action come at once.
     */
    public static int stateFrame[] = new int[20];
    /**
     * Remaining horizontal drift toward the centre of the water a walker is drowning in, applied
     * one pixel per frame.
     */
    public static int pullOffset[] = new int[20];
    public static int buildCount[] = new int[20];
    /**
     * Frames left before a walker explodes, or -1 when no countdown runs; skill assignment is
     * refused while it is not -1.
     */
    public static int bombTimer[] = new int[20];
    /**
     * Slots released so far; the next release fills slot releasedCount.
     */
    public static int releasedCount = 0;
    public static int scrollActive = 0;
    /**
     * Frames a direction key has been held during play; above 4 the cursor moves four times as
     * fast.
     */
    public static int scrollHold;
    public static int scrollStep;
    public static int timeUpFlag = 0;
    /**
     * Entrance and exit points in level coordinates, copied from entrancePos and exitPos for the
     * current level id.
     */
    public static int spawnX;
    public static int spawnY;
    public static int exitX;
    public static int exitY;
    /**
     * Level id used to index the per-level tables; updateMenu derives it from levelNumber through
     * levelOrder every menu frame.
     */
    public static int currentLevel = 0;
    /**
     * Player-facing level number; difficulty d covers 1 + 10d up to maxCounts[d] + 10d, so 1 to
     * 10, 11 to 20 and 21 to 28.
     */
    public static int levelNumber = 0;
    /**
     * levelNumber before the results screen advanced it, put back if the player backs out of the
     * next briefing.
     */
    public static int savedLevelNumber = 0;
    /**
     * Per difficulty, how many of its levels are playable; raised by endLevel and by the
     * hold-to-unlock counter, capped by maxCounts.
     */
    public static int unlockedCounts[] = {1, 1, 1};
    public static int maxCounts[] = {10, 10, 8};
    /**
     * Set only for the frame in which the on-screen pause button was hit, so the same press does
     * not also resume.
     */
    public static int pauseClicked = 0;
    /**
     * 0 running, 1 paused with movement and timers frozen, 2 showing the pause menu; each back
     * press or pause-button hit adds one.
     */
    public static int pauseState = 0;
    /**
     * Frames since the first nuke click; if it reaches canvas.frameRate before a second click, the
     * nuke is disarmed.
     */
    public static int nukeTimer = 0;
    /**
     * 0 idle, 1 armed by one click, 2 active: releases stop and one more bomb timer starts each
     * frame.
     */
    public static int nukeState = 0;
    /**
     * Maps levelNumber to level id; entry 0 is -1, and ids 21 and 22, whose table rows are -1,
     * never appear.
     */
    public static byte levelOrder[] = {
        -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 23, 24, 27, 17, 18, 19, 20, 14, 15, 25, 26, 16, 28, 29, 30
    };
    /**
     * Base release rate of the current level, shown on the left rate button; releaseRate can be
     * raised to 99 but not lowered below the table value.
     */
    public static int minReleaseRate;
    public static int releaseRate;
    /**
     * Per level id, the starting release rate; the frame gap between releases is (100 - rate) / 2
     * + 2.
     */
    public static int releaseRates[] = {
        -1, 50, 50, 50, 50, 50, 50, 50, 88, 99, 50, 50, 50, 20, 50, 50, 50, 50, 50, 50, 50, -1, -1, 50,
        50, 50, 50, 50, 50, 50, 50
    };
    /**
     * Per level id, the percentage of walkers that must be saved to pass.
     */
    public static int requiredPercents[] = {
        -1, 10, 10, 10, 100, 10, 20, 50, 80, 70, 10, 50, 40, 60, 50, 50, 50, 50, 50, 50, 50, -1, -1, 50,
        50, 50, 50, 50, 50, 50, 50
    };
    /**
     * Per level id, walkers released in total; no entry exceeds the 20 slots of the walker arrays.
     */
    public static int lemmingTotals[] = {
        -1, 10, 10, 20, 10, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, -1, -1, 20,
        20, 20, 20, 20, 20, 20, 20
    };
    /**
     * For each of five backgrounds, 48 entries naming which object type each brush draws, with -1
     * ending a list early; read from a file in initGame.
     */
    public static byte brushExists[] = new byte[240];
    /**
     * Six shorts per brush, the first four being source x, y, width and height in the terrain
     * sheet, so 288 per background, in the same order as brushExists.
     */
    public static short brushOffsets[] = new short[1440];
    public static short tpageOffsets[] = new short[816];
    public static int lemmingTotal = 0;
    public static int timeRemaining = 0;
    public static int savedPercent = 0;
    public static int savedCount = 0;
    public static int lemmingsAlive = 0;
    public static int loadPercent = 0;
    public static int cursorX = 64;
    public static int cursorY = 64;
    public static int cursorOnLemming = 0;
    public static int hoveredLemming = 0;
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;
    public static int requiredPercent = 50;
    public static int trapdoorFrame = 0;
    public static int selectedSkill = 0;
    /**
     * Per level id, trapdoor x and y; rows 0, 21 and 22 hold -1 and are never selected through
     * levelOrder.
     */
    public static int entrancePos[][] = {
        {-1, -1}, {226, 59}, {137, 32}, {226, 27}, {220, 36}, {60, 52}, {132, 43}, {96, 103},
        {107, 59}, {188, 104}, {279, 28}, {150, 95}, {124, 100}, {133, 35}, {71, 35}, {35, 60}, {199, 99},
        {307, 60}, {37, 25}, {96, 100}, {100, 59}, {-1, -1}, {-1, -1}, {375, 92}, {117, 28}, {65, 123},
        {99, 32}, {227, 60}, {396, 27}, {490, 84}, {272, 36}
    };
    public static int exitPos[][] = {
        {-1, -1}, {373, 132}, {377, 149}, {210, 152}, {380, 47}, {494, 130}, {370, 103}, {450, 95},
        {76, 100}, {333, 124}, {215, 144}, {393, 135}, {395, 120}, {499, 119}, {478, 103}, {500, 63}, {430, 67},
        {431, 135}, {498, 138}, {468, 85}, {439, 107}, {-1, -1}, {-1, -1}, {27, 144}, {394, 144}, {414, 155},
        {370, 96}, {357, 151}, {91, 63}, {24, 62}, {221, 147}
    };
    /**
     * Remaining uses of each skill on the current level; as drawGame applies them, index 0
     * climber, 1 floater, 2 bomber, 3 blocker, 4 builder, 5 basher, 6 miner, 7 digger.
     */
    public static int skillCounts[] = {
        10, 10, 10, 10, 10, 10, 10, 10
    };
    /**
     * Starting skill counts, one row per level id beginning with id 1, copied into skillCounts by
     * initLevelState.
     */
    public static int levelSkills[][] = {
        {0, 0, 0, 0, 0, 0, 0, 10}, {0, 10, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 10, 0, 0, 0, 0},
        {10, 0, 0, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 0, 50, 0, 0}, {0, 0, 5, 5, 0, 0, 0, 0},
        {0, 0, 0, 0, 20, 0, 0, 0}, {20, 20, 20, 20, 20, 20, 20, 20}, {20, 20, 20, 20, 20, 20, 20, 20},
        {20, 20, 20, 20, 20, 20, 20, 20}, {20, 20, 20, 20, 20, 20, 20, 20}, {20, 20, 20, 20, 20, 20, 20, 20},
        {0, 0, 0, 0, 0, 0, 0, 20}, {10, 10, 10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10, 10, 10},
        {10, 10, 10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10, 10, 10}, {0, 0, 20, 2, 0, 0, 0, 0},
        {20, 20, 20, 20, 20, 20, 20, 20}, {30, 30, 30, 30, 30, 30, 30, 30}, {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0}, {30, 30, 30, 30, 30, 30, 30, 30}, {30, 30, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30}, {30, 30, 30, 30, 30, 30, 30, 30}, {30, 0, 30, 30, 30, 30, 30, 30},
        {30, 30, 30, 30, 30, 30, 30, 30}, {30, 30, 30, 30, 30, 30, 30, 30}, {30, 30, 30, 30, 30, 30, 30, 30}
    };
    /**
     * Page counts for the cameo and credit screens; each cameo page uses 8 strings from 123, each
     * credit page 8 strings from 51.
     */
    public static int cameoPages = 8;
    public static int creditPages = 9;
    public static int subMenuIndex = 0;
    public static int prevMenuState = 0;
    public static int lastMenuState = 0;
    public static int menuState = 0;
    /**
     * Highlighted item within the current menu, clamped by updateMenu to 0 up to menuItemCount -
     * 1.
     */
    public static int menuSelection = 0;
    /**
     * Items on the current screen, set by each screen method before updateMenu clamps the
     * selection against it.
     */
    public static int menuItemCount = 4;
    /**
     * 0 while a level runs; once set to 1 it counts frames, and after two seconds' worth the
     * results screen is queued.
     */
    public static int levelEndTimer = 0;
    /**
     * 1 while the camera follows hoveredLemming; any direction key, or losing that walker, returns
     * to free cursor mode.
     */
    public static int followMode = 0;
    public static int savedExtra = 0;
    public static int language = 0;
    public static int languageChosen = 0;
    /**
     * Per language, the menu text file with 351 strings; loaded from /TA/ by loadTexts.
     */
    public static final String textFiles[] = {
                "T_EN", "T_FR", "T_IT", "T_DE", "T_ES"
            };
    /**
     * Per language, the six in-game strings: 0 clock prefix, 1 pause notice, 2 and 3 the out and
     * in labels, 4 and 5 the pause menu items.
     */
    public static final String gameTextFiles[] = {
                "T_GEN", "T_GFR", "T_GIT", "T_GDE", "T_GES"
            };
    /**
     * Raw bytes of the current level file: a count byte, a background byte, then 6 bytes per
     * object.
     */
    public static byte levelBuffer[] = new byte[1024];
    /**
     * Objects decoded from levelBuffer by loadLevelData, valid up to levelObjectCount and consumed
     * by placeObjects.
     */
    public int levelObjectCount = 0;
    public int objectX[] = new int[128];
    public int objectY[] = new int[128];
    public int objectType[] = new int[128];
    public int objectFlip[] = new int[128];
    /**
     * Background set 1 to 5 of the current level; minus one it indexes the terrain, water and exit
     * sprites and the brush tables.
     */
    public static int levelBackground = 0;
    /**
     * Water strips, at most 32, each drawn 24 by 16 from its x, y.
     */
    public static int waterCount = 0;
    public static int waterX[] = new int[32];
    public static int waterY[] = new int[32];
    /**
     * Traps, at most 8; trapFrame is the animation frame, where 0 means idle for triggered traps
     * and -1 means hidden for trap type 4.
     */
    public static int trapCount = 0;
    public static int trapX[] = new int[8];
    public static int trapY[] = new int[8];
    public static int trapFlip[] = new int[8];
    public static int trapType[] = new int[8];
    public static int trapFrame[] = new int[8];
    /**
     * Frames the key at index 13 has been held on the second about page; back to 0 as soon as it
     * is released.
     */
    public static int cheatHoldFrames = 0;

    /**
     * Stores the canvas and runs the first advanceState; since pendingState starts at -1, this
     * performs initGame.
     */
    public final void attach(GameScreen canvas1) {
        canvas = canvas1;
        advanceState();
    }

    /**
     * Parses a string table: each entry is a length byte followed by that many bytes, one
     * character each. Example: bytes 3, 'A', 'B', 'C' yield "ABC". Parsing stops after count
     * strings or at the end of the 10000-byte buffer.
     */
    public static final String[] loadText(String name, int count) {
        System.out.println("loadText");
        byte bytes[] = new byte[10000];
        // len is only logged; past the file's end the buffer is zero, so each remaining entry
        // comes out as an empty string until count or the buffer runs out.
        int len = canvas.readBytes(name, bytes);
        System.out.println((new StringBuffer()).append("end data load: ").append(len).toString());
        String strings[] = new String[count];
        System.out.println("Converting");
        int pos = 0;
        int index = 0;
        do {
            if(pos >= bytes.length || index >= count)
                break;
            byte length = bytes[pos];
            pos++;
            int charIndex = 0;
            String text = "";
            while(charIndex < length) 
                if(bytes[pos] < 0)
                {
                    // Adding 256 turns a negative signed byte into its unsigned value, so -23
                    // becomes character 233.
                    text = (new StringBuffer()).append(text).append((char)(bytes[pos] + 256)).toString();
                    charIndex++;
                    pos++;
                } else
                {
                    text = (new StringBuffer()).append(text).append((char)bytes[pos]).toString();
                    charIndex++;
                    pos++;
                }
            strings[index] = text;
            index++;
        } while(true);
        return strings;
    }

    /**
     * paint draws through the static canvas field, so the argument is not passed on.
     */
    public static final void renderFrame(GameScreen canvas1) {
        paint();
    }
    
    public static final void tick(GameScreen canvas1) {
        update();
    }
    
    /**
     * Installs pendingState as the mode and resets frameTick; only -1, 1 and 2 have setup work,
     * and 2 builds the level through startLevel before play begins.
     */
    public final void advanceState() {
        gameState = pendingState;
        frameTick = 0;
        if(gameState == -1)
            initGame();
        if(gameState == 1)
            displayMenu();
        if(gameState == 2)
            startLevel(0);
        
    }
    
    /**
     * Draws one frame for the current gameState, then advances frameTick. States other than -3,
     * -1, 1 and 2 start with a black clear; -3 draws only its progress bar over whatever was last
     * shown, and the menu and play branches paint their own backgrounds.
     */
    public static final void paint() {
        if(gameState != -3 && gameState != 2 && gameState != 1 && gameState != -1)
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xff000000);
        if(gameState == 1)
            updateMenu();
        if(gameState == 2)
            drawGame();
        if(gameState == 3)
            resumeState();
        if(gameState == -4)
        {
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xff000000);
            // The selected row ends up centred: row i sits at centre + 30i + 30 + offset, so with
            // offset -(language + 1) * 30 the chosen row lands exactly on the centre. Example:
            // language 2 gives -90, reached after 90 frames from 0.
            int targetScroll = -((language + 1) * 30);
            if(scrollOffset < targetScroll)
                scrollOffset++;
            if(scrollOffset > targetScroll)
                scrollOffset--;
            for(int i = 0; i < 5; i++)
            {
                // Grey backing 33 by 22, one pixel larger on each side than the 31 by 20 flag
                // cell; the flags lie side by side in flagSprite at x = 31 * i.
                canvas.fillRect((canvas.viewWidth - 31 >> 1) - 1, (canvas.viewHeight >> 1) + i * 30 + 30 + scrollOffset - 1, 33, 22, 0xff7f7f7f);
                canvas.drawSpriteFlipped(flagSprite, canvas.viewWidth - 31 >> 1, (canvas.viewHeight >> 1) + i * 30 + 30 + scrollOffset, 31, 20, i * 31, 0, 0);
                if(i == language)
                {
                    // Four one-pixel red lines frame the selected flag in a 42 by 30 box.
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) - 1, (canvas.viewHeight >> 1) + scrollOffset + i * 30 + 30 - 5, 42, 1, 0xffff0000);
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) - 1, (canvas.viewHeight >> 1) + scrollOffset + i * 30 + 30 + 24, 42, 1, 0xffff0000);
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) - 1, (canvas.viewHeight >> 1) + scrollOffset + i * 30 + 30 - 5, 1, 30, 0xffff0000);
                    canvas.fillRect((canvas.viewWidth - 40 >> 1) + 40, (canvas.viewHeight >> 1) + scrollOffset + i * 30 + 30 - 5, 1, 30, 0xffff0000);
                }
            }
        }
        if(gameState == -2)
        {
            // Below 25 percent the splash shows on white, after that the title on black.
            // Throughout this class a Sprite's height field serves as its horizontal extent and
            // width as its vertical one, which is why these expressions centre the image.
            if(loadPercent < 25)
            {
                canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xffffffff);
                canvas.drawSprite(splashSprite, canvas.viewWidth - splashSprite.height >> 1, canvas.viewHeight - splashSprite.width >> 1);
            } else
            {
                canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xff000000);
                canvas.drawSprite(bigTitleSprite, canvas.viewWidth - bigTitleSprite.height >> 1, canvas.viewHeight - bigTitleSprite.width >> 1);
            }
            // Bar width scales the view width by loadPercent; on a 240-pixel-wide view 50 percent
            // gives 120 pixels.
            canvas.fillRect(0, canvas.viewHeight - 8, loadPercent * canvas.viewWidth / 100, 8, 0xff00ff00);
        }
        if(gameState == -3)
            canvas.fillRect(0, canvas.viewHeight - 8, loadPercent * canvas.viewWidth / 100, 8, 0xff00ff00);
        frameTick++;
    }
    
    /**
     * Non-drawing callback: in the menus it only logs memory, and during play it runs endLevel,
     * which never raises the unlock count past one beyond the current level however often it is
     * called.
     */
    public static final void update() {
        if(gameState == 1)
            displayLevel();
        if(gameState == 2)
            endLevel();
    }

    /**
     * Loop that keeps the thread until a language is confirmed: index 19 and 20 presses move the
     * choice within 0 to 4 and index 18 confirms and loads the six in-game strings. Each pass
     * refreshes keys, flushes the canvas and yields, while gameState -4 makes paint show the
     * flags.
     */
    public static final void chooseLanguage() {
        gameState = -4;
        while(languageChosen == 0)
        {
            if(GameScreen.keyPressedEdge[19] != 0)
                language--;
            if(GameScreen.keyPressedEdge[20] != 0)
                language++;
            if(language < 0)
                language = 0;
            if(language > 4)
                language = 4;
            if(GameScreen.keyPressedEdge[18] != 0)
            {
                languageChosen++;
                loadGameTexts();
                frameTick = 0;
            }
            canvas.updateKeys();
            canvas.flushAndYield();
            canvas.yieldThread();
        }
    }

    public static final void loadTexts(){
        // Loads the 351 menu strings of the chosen language; called from loadAssets, so
        // chooseLanguage must have finished first.
        StringTables.texts = loadText((new StringBuffer()).append("/TA/").append(textFiles[language]).toString(), 351);
    }
    
    public static final void loadGameTexts(){
        StringTables.gameTexts = loadText((new StringBuffer()).append("/TA/").append(gameTextFiles[language]).toString(), 6);
    }
    
    /**
     * One-time setup: sounds, the flag sprite for the language loop, the language choice, saved
     * progress, audio flags, the terrain probe, brush tables and all assets. Progress is loaded
     * before the audio flags are set because it restores audioMode, and levelNumber starts at the
     * first difficulty's highest unlocked level. It ends by queueing the menu (pendingState 1)
     * behind handoff state 3 with returnState 0.
     */
    public static final void initGame() {
        canvas.loadSounds();
        flagSprite = canvas.loadSprite(flagSprite, "/HUD/flag");
        chooseLanguage();
        // The flag sprite is needed only by the language screen, so it is released as soon as the
        // choice is made.
        flagSprite = canvas.releaseSprite(flagSprite);
        canvas.resetOffset();
        loadProgress();
        levelNumber = unlockedCounts[0];
        // Saving right after loading writes the record back, which creates it with the current
        // defaults on a first run.
        saveProgress();
        if(audioMode == 0)
        {
            canvas.soundEnabled = 0;
            canvas.musicEnabled = 0;
        }
        if(audioMode == 1)
        {
            canvas.soundEnabled = 1;
            canvas.musicEnabled = 0;
        }
        if(audioMode == 2)
        {
            canvas.soundEnabled = 0;
            canvas.musicEnabled = 1;
        }
        // Created before loadAssets, which binds it to levelImage at its end.
        terrain = new PixelProbe();
        canvas.readBytes("/BG/brushexists.dat", brushExists);
        loadAssets();
        canvas.readShorts("/BG/brushoffsets.dat", brushOffsets);
        canvas.readShorts("/a/LemTpageOffset.dat", tpageOffsets);
        returnState = 0;
        pendingState = 1;
        gameState = 3;
    }
    
    /**
     * Only logs memory use; menu drawing and input happen in updateMenu during paint.
     */
    public static final void displayMenu() {
        GameScreen.printMemory(0);
    }
    
    public static final void displayLevel() {
        GameScreen.printMemory(0);
    }
    
    /**
     * Loads the walker animation sheets. Frames are stacked vertically: 21 pixels apart for most,
     * 15 for blocker, basher, splat and drown, 24 for floater and 32 for bomber; the exit sheet
     * runs horizontally, 24 apart.
     */
    public static final void loadSprites() {
        walkSprite = canvas.loadSprite(walkSprite, "/a/walk");
        basherSprite = canvas.loadSprite(basherSprite, "/a/newbasher");
        splatSprite = canvas.loadSprite(splatSprite, "/a/newsplat");
        shrugSprite = canvas.loadSprite(shrugSprite, "/a/newshrug");
        fallSprite = canvas.loadSprite(fallSprite, "/a/newfall");
        drownSprite = canvas.loadSprite(drownSprite, "/a/newdrown");
        climberSprite = canvas.loadSprite(climberSprite, "/a/update_climber");
        bomberSprite = canvas.loadSprite(bomberSprite, "/a/newbomber");
        blockerSprite = canvas.loadSprite(blockerSprite, "/a/update_blocker");
        floaterSprite = canvas.loadSprite(floaterSprite, "/a/update_floater");
        minerSprite = canvas.loadSprite(minerSprite, "/a/update_miner");
        builderSprite = canvas.loadSprite(builderSprite, "/a/newbuilder");
        diggerSprite = canvas.loadSprite(diggerSprite, "/a/newdigger");
        exitSprite = canvas.loadSprite(exitSprite, "/a/newexit");
        canvas.yieldThread();
    }
    
    /**
     * Loads every sprite while stepping loadPercent through 0, 25, 50 to 90 in tens, and 100,
     * flushing the canvas so the -2 screen shows progress. gameState becomes -2 only after the
     * splash, title, texts and fonts are loaded, since paint's -2 branch draws the splash and
     * title.
     */
    public static final void loadAssets() {
        canvas.yieldThread();
        splashSprite = canvas.loadSprite(splashSprite, "/HUD/ifone");
        bigTitleSprite = canvas.loadSprite(bigTitleSprite, "/HUD/bigtitle");
        loadTexts();
        fontSprite = canvas.loadSprite(fontSprite, "/HUD/font");
        font2Sprite = canvas.loadSprite(font2Sprite, "/HUD/font2");
        // The whole level canvas, 528 by 160, created once here and reused by every level.
        levelImage = canvas.createSprite(levelImage, 528, 160);
        loadPercent = 0;
        gameState = -2;
        canvas.flushAndYield();
        canvas.yieldThread();
        tileSprite = canvas.loadSprite(tileSprite, "/HUD/tile");
        bannerSprite = canvas.loadSprite(bannerSprite, "/HUD/banner");
        loadSprites();
        skillsSprite = canvas.loadSprite(skillsSprite, "/HUD/skills");
        // HUD area below the 160-pixel playfield, filled black.
        panelSprite = canvas.createSprite(panelSprite, canvas.viewWidth, canvas.viewHeight - 160);
        canvas.fillSpriteRect(panelSprite, 0, 0, canvas.viewWidth, 160, 0xff000000);
        loadPercent = 25;
        canvas.flushAndYield();
        for(int i = 0; i < 8; i++)
            cameos[i] = canvas.loadSprite(cameos[i], (new StringBuffer()).append("/HUD/cameos/cam").append(i + 1).toString());

        pointerSprite = canvas.loadSprite(pointerSprite, "/HUD/pointer_lock");
        cursorSprite = canvas.loadSprite(cursorSprite, "/HUD/cursors");
        numbersSprite = canvas.loadSprite(numbersSprite, "/HUD/numbers");
        numbersWhiteSprite = canvas.loadSprite(numbersWhiteSprite, "/HUD/numberswhite");
        boomSprite = canvas.loadSprite(boomSprite, "/BG/boom_shape");
        canvas.yieldThread();
        for(int i = 0; i < 5; i++)
        {
            loadPercent = 50 + 10 * i;
            canvas.flushAndYield();
            // For background i + 1: its exit sprite, its water animation (object type 64) and its
            // terrain brush sheet.
            exitSprites[i] = canvas.loadSprite(exitSprites[i],(new StringBuffer()).append("/BG/exit_").append(i+1).toString());
            waterSprites[i] = canvas.loadSprite(waterSprites[i],(new StringBuffer()).append("/BG/L").append(i+1).append("_").append(64).toString());
            terrainSheets[i] = canvas.loadSprite(terrainSheets[i],(new StringBuffer()).append("/BG/L").append(i+1).append("_all").toString());
            canvas.yieldThread();
        }

        // Trap sprites in trap-type order 0 to 4, matching objectWidths and the other trap tables.
        for(int k1 = 0; k1 < 5; k1++)
            trapSprites[k1] = canvas.loadSprite(trapSprites[k1], (new StringBuffer()).append("/BG/").append(trapNames[k1]).toString());

        trapdoorSprite = canvas.loadSprite(trapdoorSprite, "/BG/trapdoor");
        loadPercent = 100;
        canvas.flushAndYield();
        backgroundTile = canvas.loadSprite(backgroundTile, "/BG/64x64");
        // Binds the terrain probe to the level image, so whatever is drawn into or erased from
        // levelImage is what solidAt and collisionAt see.
        terrain.setImage(levelImage, 1);
    }
    
    /**
     * Handoff step for state 3: clears to black unless returning to the menu, puts returnState
     * back into gameState and sets canvas.stateDone; pendingState stays queued for the next
     * advanceState.
     */
    public static final void resumeState() {
        if(returnState != 1)
            canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xff000000);
        gameState = returnState;
        canvas.stateDone = 1;
    }
    
    /**
     * Reads /Levels/ followed by the level id into levelBuffer and decodes it into the object
     * arrays; the water, trap and steel counts are reset here because placeObjects appends to
     * them.
     */
    public final void loadLevelData() {
        waterCount = 0;
        trapCount = 0;
        steelCount = 0;
        canvas.readBytes((new StringBuffer()).append("/Levels/").append(currentLevel).toString(), levelBuffer);
        // The count byte is unsigned, so a raw -56 means 200.
        levelObjectCount = levelBuffer[0];
        if(levelObjectCount < 0)
            levelObjectCount += 256;
        levelBackground = levelBuffer[1];
        // Each object: type, x (little-endian 16 bit), y (little-endian 16 bit), flip
        for(int i2 = 0; i2 < levelObjectCount; i2++)
        {
            int type;
            if((type = levelBuffer[2 + (i2 * 6) + 0]) < 0)
                type += 256;
            objectType[i2] = type;
            int xLow;
            if((xLow = levelBuffer[2 + (i2 * 6) + 1]) < 0)
                xLow += 256;
            int xHigh;
            if((xHigh = levelBuffer[2 + (i2 * 6) + 2]) < 0)
                xHigh += 256;
            // Coordinates are signed 16-bit, letting objects start left of or above the level.
            // Example: low 0xF0 and high 0xFF give 240 + 65280 = 65520, which becomes -16.
            objectX[i2] = xLow + xHigh * 256;
            if(objectX[i2] > 32767)
                objectX[i2] -= 65536;
            int yLow;
            if((yLow = levelBuffer[2 + (i2 * 6) + 3]) < 0)
                yLow += 256;
            int yHigh;
            if((yHigh = levelBuffer[2 + (i2 * 6) + 4]) < 0)
                yHigh += 256;
            objectY[i2] = yLow + yHigh * 256;
            if(objectY[i2] > 32767)
                objectY[i2] -= 65536;
            int flip;
            if((flip = levelBuffer[2 + (i2 * 6) + 5]) < 0)
                flip += 256;
            objectFlip[i2] = flip;
        }
    }
    
    /**
     * Covers the level image in 64-pixel squares, 9 across (x 0 to 512) and 3 down (y 0, 64, 128).
     * Each square gets the background tile and is then filled with 0, the same value the digging
     * skills use to erase terrain, before placeObjects stamps the level.
     */
    public static final void drawBackground() {
        for(int x, y = 0; y < 160; y += 64)
        {
            for(x = 0; x < 528; x += 64)
            {
                canvas.drawRegion(backgroundTile,levelImage, 0, 0, 64, 64, x, y, 0);
                canvas.fillSpriteRect(levelImage, x, y, 64, 64, 0);
            }
        }
    }

    /**
     * Turns the decoded objects into level content while the -3 progress bar shows: type 64
     * becomes water, types above 64 become traps, and anything else is stamped from the terrain
     * sheet and may add steel rectangles.
     */
    public final void placeObjects() {
        gameState = -3;
        loadPercent = 0;
        for(int i = 0; i < levelObjectCount; i++)
        {
            if((i & 7) == 0)
            {
                // Progress is refreshed every 8 objects and stays below 70 percent; with 40
                // objects, object 32 sets 32 * 70 / 40 = 56.
                loadPercent = i * 70 / levelObjectCount;
                canvas.flushAndYield();
                canvas.yieldThread();
            }
            if(objectType[i] == 64)
            {
                if(waterCount < 32)
                {
                    waterX[waterCount] = objectX[i];
                    waterY[waterCount++] = objectY[i];
                }
            } else
            if(objectType[i] > 64)
            {
                if(trapCount < 8)
                {
                    trapX[trapCount] = objectX[i];
                    trapY[trapCount] = objectY[i];
                    trapFlip[trapCount] = objectFlip[i];
                    // Types 65 to 69 become trap types 0 to 4; type 4 starts at frame -1, hidden
                    // until a walker sets it off.
                    trapType[trapCount] = objectType[i] - 65;
                    trapFrame[trapCount] = 0;
                    if(trapType[trapCount] == 4)
                        trapFrame[trapCount] = -1;
                    trapCount++;
                }
            } else
            {
                // Every steelAreas row matching this background and object type adds a rectangle
                // at the object's position with that row's size, so one object can add several.
                for(int j = 0; j < 9; j++)
                {
                    if(steelAreas[j][0] != levelBackground || steelAreas[j][1] != objectType[i])
                        continue;
                    // Multiplying by 100 and dividing by 100 leaves these coordinates unchanged.
                    steelRects[steelCount][0] = objectX[i] * 100 / 100;
                    steelRects[steelCount][1] = objectY[i] * 100 / 100;
                    steelRects[steelCount][2] = (steelAreas[j][2] * 100) / 100;
                    steelRects[steelCount][3] = (steelAreas[j][3] * 100) / 100;
                    steelCount++;
                }

                if(objectType[i] != -1)
                {
                    // Searches this background's brush list for the first entry equal to the
                    // object type and stamps that brush; k = 99 ends the search on a match or at
                    // the -1 end marker. Example: background 2 matching at k 3 reads
                    // brushExists[51] and brushOffsets[306] to [309].
                    for(int k = 0; k < 99; k++)
                    {
                        if(brushExists[(levelBackground - 1) * 48 + k] == objectType[i])
                        {
                            canvas.drawRegion(terrainSheets[levelBackground - 1], levelImage,
                                    brushOffsets[((levelBackground - 1) * 48 * 6) + (k * 6) + 0],
                                            brushOffsets[((levelBackground - 1) * 48 * 6) + (k * 6) + 1],
                                                    brushOffsets[((levelBackground - 1) * 48 * 6) + (k * 6) + 2],
                                                            brushOffsets[((levelBackground - 1) * 48 * 6) + (k * 6) + 3],
                                                                    objectX[i] * 100 / 100, objectY[i] * 100 / 100, objectFlip[i]);
                            
                            canvas.yieldThread();
                            k = 99;
                        }else
                        if(brushExists[(levelBackground - 1) * 48 + k] == -1)
                            k = 99;
                    }

                }
            }
        }
    }
    
    /**
     * Builds and starts a level: decodes and stamps it into a cleared image, resets walkers,
     * skills and timers for currentLevel as set by the menu, starts the next music track and
     * finally sets gameState 2.
     */
    public final void startLevel(int restart) {
        pauseState = 0;
        GameScreen.printMemory(0);
        canvas.resetOffset();
        loadLevelData();
        restartFlag = 0;
        drawBackground();
        placeObjects();
        loadPercent = 90;
        canvas.flushAndYield();
        canvas.yieldThread();
        initLevelState();
        followMode = 0;
        canvas.playMusic((new StringBuffer()).append("/sound/").append(musicIndex + 1).toString());
        musicIndex++;
        if(musicIndex == 7)
            musicIndex = 0;
        loadPercent = 100;
        canvas.flushAndYield();
        canvas.yieldThread();
        // restartFlag was cleared before loading, so finding 1 here means it was set during one of
        // the yields; the level then waits until the canvas is shown, runs endLevel and rebuilds
        // through a recursive call.
        if(restartFlag == 1)
        {
            restartFlag = 0;
            while (!canvas.isShown()) {
                canvas.yieldThread();
            }
            endLevel();
            startLevel(0);
        }
        gameState = 2;
        GameScreen.printMemory(0);
    }
    
    /**
     * Resets per-level play state from the tables for currentLevel: the camera starts on the
     * trapdoor x, all 20 slots sit at the trapdoor facing right with no bomb timer, and the clock
     * gets 3 minutes below level number 10, 8 minutes above 17, otherwise 5.
     */
    public static final void initLevelState() {
        canvas.setClipBounds(0, 0, 528, 160);
        cameraTargetX = spawnX = entrancePos[currentLevel][0] * 100 / 100;
        cameraTargetY = 0;
        spawnY = entrancePos[currentLevel][1] * 100 / 100;
        exitX = exitPos[currentLevel][0] * 100 / 100;
        exitY = exitPos[currentLevel][1] * 100 / 100;
        canvas.updateCamera(cameraTargetX, cameraTargetY, 1);
        nukeTimer = 0;
        nukeState = 0;
        releasedCount = 0;
        for(int i = 0; i < 20; i++)
        {
            lemmingAlive[i] = 0;
            lemmingX[i] = spawnX;
            lemmingY[i] = spawnY;
            facing[i] = 1;
            lemmingState[i] = 0;
            prevState[i] = 0;
            bombTimer[i] = -1;
            floaterFlag[i] = 0;
            climberFlag[i] = 0;
            fallDistance[i] = 0;
            buildCount[i] = 0;
        }
        // levelSkills starts with level id 1, hence the row currentLevel - 1.
        for(int j = 0; j < 8; j++)
            skillCounts[j] = levelSkills[currentLevel - 1][j];

        trapdoorFrame = 0;
        frameTick = 0;
        levelEndTimer = 0;
        minReleaseRate = releaseRates[currentLevel];
        releaseRate = releaseRates[currentLevel];
        lemmingsAlive = 0;
        savedPercent = 0;
        savedCount = 0;
        lemmingTotal = lemmingTotals[currentLevel];
        // Time counts frames, and the -1 makes the clock open on a whole minute. Example: at 20
        // frames per second, 20 * 301 - 1 = 6019 frames, and 6019 / 20 = 300 seconds shows as
        // 5:00.
        timeRemaining = canvas.frameRate * 301 - 1;
        if(levelNumber < 10)
            timeRemaining = canvas.frameRate * 181 - 1;
        if(levelNumber > 17)
            timeRemaining = canvas.frameRate * 481 - 1;
        timeUpFlag = 0;
        hoveredLemming = 0;
    }
    
    /**
     * Stops music and, on a pass of the highest unlocked level of its difficulty, unlocks the next
     * one, capped by maxCounts, and saves. Example: difficulty 1, unlockedCounts[1] = 3 and
     * levelNumber 13 give 13 - 10 = 3, so the count becomes 4.
     */
    public static final void endLevel() {
        canvas.stopMusic();
        if(savedPercent >= requiredPercent)
        {
            if(levelNumber - 10 * difficulty == unlockedCounts[difficulty])
                unlockedCounts[difficulty]++;
            if(unlockedCounts[difficulty] >= maxCounts[difficulty])
                unlockedCounts[difficulty] = maxCounts[difficulty];
            saveProgress();
        }
        GameScreen.printMemory(0);
    }
    
    /**
     * Draws the current menu screen over a 64-pixel tiled background and applies up and down
     * navigation; currentLevel and requiredPercent are refreshed from levelNumber first, so every
     * screen shows the selected level.
     */
    public static final void updateMenu() {
        // gameState is always 1 here, so prevMenuState takes the previous frame's screen whenever
        // that screen was not 1. Example: results (2) switching to the briefing (1) sets
        // prevMenuState to 2 on the next frame, and it stays 2 while the briefing is open, so Back
        // returns to results.
        if(gameState != lastMenuState)
            prevMenuState = lastMenuState;
        lastMenuState = menuState;
        currentLevel = levelOrder[levelNumber];
        requiredPercent = requiredPercents[currentLevel];
        for(int y = 0; y < canvas.viewHeight; y += 64)
        {
            for(int x = 0; x < canvas.viewWidth; x += 64)
                canvas.drawSpriteSimple(tileSprite, x, y);

        }

        if(menuState == 0)
            drawMainMenu();
        else
        if(menuState == 1)
            drawMissionInfo();
        else
        if(menuState == 2)
            drawResults();
        else
        if(menuState == 3)
            drawExtras();
        else
        if(menuState == 4)
            drawPrompt();
        else
        if(menuState == 5)
            drawCameos();
        else
        if(menuState == 6)
            drawHelp();
        else
        if(menuState == 7)
            drawIntro();
        else
        if(menuState == 8)
            drawLevelSelect();
        else
        if(menuState == 9)
            drawDifficultyMenu();
        else
        if(menuState == 10)
            drawAbout();
        else
        if(menuState == 11)
            drawCredits();
        // Navigation runs after the screen method, so it uses the menuItemCount that screen has
        // just set.
        if(GameScreen.keyPressedEdge[19] != 0)
            menuSelection--;
        if(GameScreen.keyPressedEdge[20] != 0)
            menuSelection++;
        if(menuSelection < 0)
            menuSelection = 0;
        if(menuSelection == menuItemCount)
            menuSelection = menuItemCount - 1;
    }
    
    /**
     * Level picker for the current difficulty: the header shows the playable range, the body the
     * level's two name strings and item 0 the level number. Left and right change levelNumber only
     * while item 0 is highlighted, clamped to 1 + 10d up to unlockedCounts[d] + 10d; difficulty 1
     * with 4 unlocked allows 11 to 14.
     */
    public static final void drawLevelSelect() {
        menuItemCount = 2;
        canvas.fillRect(0, (canvas.viewHeight >> 1) - 16 - 2, canvas.viewWidth, 36, 0xff000000);
        drawCenteredText((new StringBuffer()).append("").append(1 + difficulty * 10).append("-").append(unlockedCounts[difficulty] + difficulty * 10).append(StringTables.getText(350)).toString(), 2, (canvas.viewHeight >> 1) - 48, 1, 1);
        // Level names are two strings per level id starting at 259, so id 5 uses 267 and 268.
        drawCenteredText(StringTables.getText(259 + (currentLevel - 1 << 1)), 2, (canvas.viewHeight >> 1) - 16, 1, 0);
        drawCenteredText(StringTables.getText(259 + (currentLevel - 1 << 1) + 1), 2, canvas.viewHeight >> 1, 1, 0);
        // Rewrites menu string 41 every frame as string 39 plus the level number, so drawMenuItems
        // shows the live value.
        StringTables.texts[41] = (new StringBuffer()).append("").append(StringTables.getText(39)).append(levelNumber).toString();
        drawMenuItems(41, (canvas.viewHeight >> 1) + 32);
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuSelection = 0;
            menuState = 9;
        }
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                menuState = 1;
                menuSelection = 0;
            }
            if(menuSelection == 1)
            {
                menuState = 9;
                menuSelection = 0;
            }
        }
        if(menuSelection == 0)
        {
            if(GameScreen.keyPressedEdge[21] != 0)
                levelNumber--;
            if(GameScreen.keyPressedEdge[22] != 0)
                levelNumber++;
        }
        if(levelNumber < 1 + difficulty * 10)
            levelNumber = 1 + difficulty * 10;
        if(levelNumber > unlockedCounts[difficulty] + difficulty * 10)
            levelNumber = unlockedCounts[difficulty] + difficulty * 10;
        // Arrow glyphs from font2 (cells at x 0 and 16, y 42) appear only on sides where the level
        // can still move.
        if(levelNumber != 1 + difficulty * 10)
            canvas.drawSpriteFlipped(font2Sprite, 4, (canvas.viewHeight >> 1) + 32, 16, 14, 0, 42, 0);
        if(levelNumber != unlockedCounts[difficulty] + difficulty * 10)
            canvas.drawSpriteFlipped(font2Sprite, canvas.viewWidth - 4 - 16, (canvas.viewHeight >> 1) + 32, 16, 14, 16, 42, 0);
    }

    /**
     * Main menu of four items: play (the difficulty menu), extras, the audio toggle and the exit
     * prompt; Back also opens the exit prompt. Text base 0, 4 or 8 picks a set of four strings per
     * audio mode, so the audio item can name the current setting.
     */
    public static final void drawMainMenu() {
        canvas.drawSpriteSimple(bannerSprite, canvas.viewWidth - bannerSprite.height >> 1, 8);
        menuItemCount = 4;
        if(audioMode == 0)
            drawMenuItems(0, canvas.viewHeight >> 1);
        if(audioMode == 1)
            drawMenuItems(4, canvas.viewHeight >> 1);
        if(audioMode == 2)
            drawMenuItems(8, canvas.viewHeight >> 1);
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuSelection = 0;
            menuState = 4;
        }
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                menuState = 9;
                menuSelection = 0;
            }
            if(menuSelection == 1)
            {
                menuState = 3;
                menuSelection = 0;
            }
            if(menuSelection == 2)
            {
                // The toggle alternates between 0 and 2: from 0 the increment lands on 1 and is
                // bumped to 2, from 2 it reaches 3 and wraps to 0. The chosen mode is saved at
                // once.
                audioMode++;
                if(audioMode == 1)
                    audioMode++;
                if(audioMode == 3)
                    audioMode = 0;
                if(audioMode == 0)
                {
                    canvas.soundEnabled = 0;
                    canvas.musicEnabled = 0;
                }
                if(audioMode == 1)
                {
                    canvas.soundEnabled = 1;
                    canvas.musicEnabled = 0;
                    canvas.setPendingSound(3);
                }
                if(audioMode == 2)
                {
                    canvas.soundEnabled = 0;
                    canvas.musicEnabled = 1;
                }
                saveProgress();
            }
            if(menuSelection == 3)
            {
                menuState = 4;
                menuSelection = 0;
            }
        }
    }
    
    /**
     * Difficulty chooser: picking one sets levelNumber to that difficulty's highest unlocked
     * level, so difficulty 2 with 1 unlocked gives 21. Item 2 is ignored while taxingLocked is 1;
     * item 3 and Back return to the main menu.
     */
    public static final void drawDifficultyMenu() {
        canvas.drawSpriteSimple(bannerSprite, canvas.viewWidth - bannerSprite.height >> 1, 8);
        menuItemCount = 4;
        if(taxingLocked == 1)
        {
            // While locked, the list alternates between string sets 12 and 16, eight frames each,
            // as frameTick & 15 runs from 0 to 15.
            if((frameTick & 0xf) <= 7)
                drawMenuItems(12, canvas.viewHeight >> 1);
            else
                drawMenuItems(16, canvas.viewHeight >> 1);
        } else
        {
            drawMenuItems(12, canvas.viewHeight >> 1);
        }

        if(GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                menuState = 8;
                menuSelection = 0;
                difficulty = 0;
                levelNumber = unlockedCounts[difficulty] + 10 * difficulty;
            }
            if(menuSelection == 1)
            {
                menuState = 8;
                menuSelection = 0;
                difficulty = 1;
                levelNumber = unlockedCounts[difficulty] + 10 * difficulty;
            }
            if(menuSelection == 2 && taxingLocked == 0)
            {
                menuState = 8;
                menuSelection = 0;
                difficulty = 2;
                levelNumber = unlockedCounts[difficulty] + 10 * difficulty;
            }
            if(menuSelection == 3)
            {
                menuState = 0;
                menuSelection = 0;
            }
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 0;
            menuSelection = 0;
        }
    }
    
    /**
     * Drawn for one frame: it shows its two lines and at once queues play (pendingState 2) behind
     * the handoff state, with returnState 1 so resumeState skips the black clear.
     */
    public static final void drawIntro() {
        canvas.drawSpriteSimple(bannerSprite, canvas.viewWidth - bannerSprite.height >> 1, 8);
        drawCenteredText(StringTables.getText(319), 0, canvas.viewHeight >> 1, 1, 1);
        drawCenteredText(StringTables.getText(320), 0, (canvas.viewHeight >> 1) + 16, 1, 1);
        returnState = 1;
        pendingState = 2;
        gameState = 3;
        menuSelection = 0;
    }

    /**
     * Mission briefing: the level name when the id is positive, the required percentage and a
     * fixed line. Item 0 goes to the intro; item 1 or Back returns to prevMenuState, and returning
     * to results puts back savedLevelNumber, undoing the advance made there.
     */
    public static final void drawMissionInfo() {
        canvas.fillRect(0, 14, canvas.viewWidth, 36,0xff000000);
        if(currentLevel > 0)
        {
            drawCenteredText(StringTables.getText(259 + (currentLevel - 1 << 1)), 2, 16, 1, 0);
            drawCenteredText(StringTables.getText(259 + (currentLevel - 1 << 1) + 1), 2, 32, 1, 0);
        }
        drawCenteredText((new StringBuffer()).append(StringTables.getText(321)).append(requiredPercent).append("%").toString(), 2, 64, 1, 1);
        drawCenteredText(StringTables.getText(322), 2, 80, 1, 1);
        menuItemCount = 2;
        drawMenuItems(37, canvas.viewHeight - 48);
        // Confirm is ignored when currentLevel is -1, the value levelOrder holds for level number
        // 0.
        if(currentLevel != -1 && GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                menuState = 7;
            } else
            {
                if(prevMenuState == 2)
                    levelNumber = savedLevelNumber;
                menuState = prevMenuState;
                menuSelection = 0;
            }
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            if(prevMenuState == 2)
                levelNumber = savedLevelNumber;
            menuState = prevMenuState;
            menuSelection = 0;
        }
    }
    
    /**
     * Results after a level. A pass on the last level of the difficulty (levelNumber at least
     * maxCounts[d] + 10d, so 10 on difficulty 0) shows completion text, marks the difficulty
     * completed once and, when the first two are both done, unlocks the third. Otherwise it shows
     * a message for 100 percent, a pass, nobody saved or a partial failure.
     */
    public static final void drawResults() {
        if(savedPercent >= requiredPercent && levelNumber >= maxCounts[difficulty] + difficulty * 10)
        {
            menuItemCount = 1;
            drawMenuItems(30, canvas.viewHeight - 32);
            if(completed[difficulty] == 0)
            {
                completed[difficulty] = 1;
                if(completed[0] == 1 && completed[1] == 1)
                    taxingLocked = 0;
                saveProgress();
            }
            if(difficulty == 0)
            {
                drawCenteredText(StringTables.getText(323), 2, 18, 1, 1);
                drawCenteredText(StringTables.getText(324), 2, 34, 1, 1);
                drawCenteredText(StringTables.getText(325), 2, 50, 1, 1);
            }
            if(difficulty == 1)
            {
                drawCenteredText(StringTables.getText(326), 2, 18, 1, 1);
                drawCenteredText(StringTables.getText(327), 2, 34, 1, 1);
                drawCenteredText(StringTables.getText(328), 2, 50, 1, 1);
            }
            if(difficulty == 2)
            {
                drawCenteredText(StringTables.getText(329), 2, 18, 1, 1);
                drawCenteredText(StringTables.getText(330), 2, 34, 1, 1);
                drawCenteredText(StringTables.getText(331), 2, 50, 1, 1);
                drawCenteredText(StringTables.getText(332), 2, 66, 1, 1);
                drawCenteredText(StringTables.getText(333), 2, 82, 1, 1);
                drawCenteredText(StringTables.getText(334), 2, 98, 1, 1);
            }
            if(GameScreen.keyPressedEdge[18] != 0)
            {
                menuState = 0;
                menuSelection = 0;
            }
            if(GameScreen.keyPressedEdge[17] != 0)
            {
                menuState = 0;
                menuSelection = 0;
            }
            return;
        }
        if(timeUpFlag != 0)
            drawCenteredText(StringTables.getText(335), 2, 2, 1, 1);
        menuItemCount = 2;
        if(savedPercent >= requiredPercent)
            drawMenuItems(33, canvas.viewHeight - 48);
        else
            drawMenuItems(35, canvas.viewHeight - 48);
        if(savedPercent == 100)
        {
            drawCenteredText(StringTables.getText(336), 2, 18, 1, 1);
            drawCenteredText(StringTables.getText(337), 2, 34, 1, 1);
            drawCenteredText(StringTables.getText(338), 2, 50, 1, 1);
        } else
        if(savedPercent >= requiredPercent)
        {
            drawCenteredText(StringTables.getText(339), 2, 18, 1, 1);
            drawCenteredText((new StringBuffer()).append(StringTables.getText(340)).append(savedPercent).append("%").toString(), 2, 34, 1, 1);
            drawCenteredText(StringTables.getText(341), 2, 50, 1, 1);
        } else
        if(savedPercent == 0)
        {
            drawCenteredText(StringTables.getText(342), 2, 18, 1, 1);
            drawCenteredText(StringTables.getText(343), 2, 34, 1, 1);
            drawCenteredText(StringTables.getText(344), 2, 50, 1, 1);
        } else
        if(language != 3)
        {
            drawCenteredText(StringTables.getText(345), 2, 18, 1, 1);
            drawCenteredText(StringTables.getText(346), 2, 34, 1, 1);
            drawCenteredText((new StringBuffer()).append(savedPercent).append(StringTables.getText(347)).toString(), 2, 50, 1, 1);
        } else
        {
            drawCenteredText(StringTables.getText(345), 2, 18, 1, 1);
            drawCenteredText((new StringBuffer()).append(StringTables.getText(346)).append(savedPercent).append("%").toString(), 2, 34, 1, 1);
            drawCenteredText(StringTables.getText(347), 2, 50, 1, 1);
        }
        // Item 0 leads to the briefing, for the next level after a pass or the same level after a
        // failure; item 1 returns to the main menu.
        if(currentLevel != -1 && GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                // Kept so the briefing can undo the advance. The level advances only on a pass and
                // only when the next level is already unlocked. Example: difficulty 0, level 3
                // passed with unlockedCounts[0] now 4: 3 < 4, so levelNumber becomes 4.
                savedLevelNumber = levelNumber;
                if(savedPercent >= requiredPercent && levelNumber - difficulty * 10 < unlockedCounts[difficulty])
                    levelNumber++;
                menuState = 1;
                menuSelection = 0;
            } else
            {
                menuState = 0;
                menuSelection = 0;
            }
        }
        if(GameScreen.keyPressedEdge[17] != 0)
            menuState = 0;
    }
    
    /**
     * Extras list of five items: cameos, credits, help, about and back; each page view opens at
     * page 0.
     */
    public static final void drawExtras() {
        canvas.drawSpriteSimple(bannerSprite, canvas.viewWidth - bannerSprite.height >> 1, 8);
        menuItemCount = 5;
        drawMenuItems(20, (canvas.viewHeight >> 1) + 0);
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                menuState = 5;
                menuSelection = 0;
                subMenuIndex = 0;
            }
            if(menuSelection == 1)
            {
                subMenuIndex = 0;
                menuState = 11;
                menuSelection = 0;
            }
            if(menuSelection == 2)
            {
                menuState = 6;
                subMenuIndex = 0;
                menuSelection = 0;
            }
            if(menuSelection == 3)
            {
                menuState = 10;
                subMenuIndex = 0;
                menuSelection = 0;
            }
            if(menuSelection == 4)
            {
                menuState = 0;
                menuSelection = 0;
            }
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 0;
            menuSelection = 0;
        }
    }
    
    /**
     * Exit confirmation: item 1 sets canvas.stateDone and canvas.exitFlag, any other confirm
     * returns to the main menu.
     */
    public static final void drawPrompt() {
        canvas.drawSpriteSimple(bannerSprite, canvas.viewWidth - bannerSprite.height >> 1, 8);
        drawCenteredText(StringTables.getText(348), 2, (canvas.viewHeight >> 1) - 16, 1, 1);
        menuItemCount = 2;
        drawMenuItems(31, (canvas.viewHeight >> 1) + 16);
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 1)
            {
                canvas.stateDone = 1;
                canvas.exitFlag = 1;
            } else
            {
                menuState = 0;
            }
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 0;
            menuSelection = 0;
        }
    }
    
    /**
     * Cameo pages 0 to 7: cameos[page] at the bottom centre, title string 123 + 8 * page and the
     * seven lines after it, so page 2 uses strings 139 to 146. The page changes before drawing, so
     * a new page shows in the same frame.
     */
    public static final void drawCameos() {
        if(GameScreen.keyPressedEdge[21] != 0)
            subMenuIndex--;
        if(GameScreen.keyPressedEdge[22] != 0)
            subMenuIndex++;
        if(subMenuIndex >= cameoPages)
            subMenuIndex = cameoPages - 1;
        if(subMenuIndex < 0)
            subMenuIndex = 0;
        canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xff000000);
        if(subMenuIndex != 0)
            canvas.drawSpriteFlipped(font2Sprite, 4, 12, 16, 14, 0, 42, 0);
        if(subMenuIndex != cameoPages - 1)
            canvas.drawSpriteFlipped(font2Sprite, canvas.viewWidth - 4 - 16, 12, 16, 14, 16, 42, 0);
        if(cameos[subMenuIndex] != null)
            canvas.drawSpriteSimple(cameos[subMenuIndex], canvas.viewWidth - cameos[subMenuIndex].height >> 1, canvas.viewHeight - cameos[subMenuIndex].width - 2);
        drawCenteredText(StringTables.getText(123 + subMenuIndex * 8), 2, 12, 1, 0);
        for(int i = 1; i < 8; i++)
            drawCenteredText(StringTables.getText(123 + subMenuIndex * 8 + i), 0, 16 * (2 + i) - 4, 1, 1);

        if(GameScreen.keyPressedEdge[18] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
    }
    
    /**
     * Nine credit pages of eight strings from 51, so page 8 uses 115 to 122, directly before the
     * cameo strings at 123. Here the page changes after drawing, so a new page appears one frame
     * later.
     */
    public static final void drawCredits() {
        canvas.fillRect(0, 14, canvas.viewWidth, 20, 0xff000000);
        drawCenteredText((new StringBuffer()).append(StringTables.getText(349)).append(subMenuIndex + 1).append(" / 9 -").toString(), 2, 16, 1, 0);
        for(int i = 0; i < 8; i++)
            drawCenteredText(StringTables.getText(51 + subMenuIndex * 8 + i), 0, 16 * (3 + i) + 0, 1, 1);

        if(GameScreen.keyPressedEdge[21] != 0)
            subMenuIndex--;
        if(GameScreen.keyPressedEdge[22] != 0)
            subMenuIndex++;
        if(subMenuIndex >= creditPages)
            subMenuIndex = creditPages - 1;
        if(subMenuIndex < 0)
            subMenuIndex = 0;
        if(subMenuIndex != 0)
            canvas.drawSpriteFlipped(font2Sprite, 4, 16, 16, 14, 0, 42, 0);
        if(subMenuIndex != creditPages - 1)
            canvas.drawSpriteFlipped(font2Sprite, canvas.viewWidth - 4 - 16, 16, 16, 14, 16, 42, 0);
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
    }
    
    /**
     * Two about pages: page 0 shows fixed lines and string 44, page 1 shows strings 45 to 50 and
     * counts how long the key at index 13 is held.
     */
    public static final void drawAbout() {
        if(GameScreen.keyPressedEdge[21] != 0)
            subMenuIndex--;
        if(GameScreen.keyPressedEdge[22] != 0)
            subMenuIndex++;
        if(subMenuIndex >= 2)
            subMenuIndex = 1;
        if(subMenuIndex < 0)
            subMenuIndex = 0;
        canvas.fillRect(0, 14, canvas.viewWidth, 20, 0xff000000);
        if(subMenuIndex != 0)
            canvas.drawSpriteFlipped(font2Sprite, 4, 16, 16, 14, 0, 42, 0);
        if(subMenuIndex != 1)
            canvas.drawSpriteFlipped(font2Sprite, canvas.viewWidth - 4 - 16, 16, 16, 14, 16, 42, 0);
        drawCenteredText((new StringBuffer()).append(StringTables.getText(43)).append(" ").append(subMenuIndex + 1).append(" / 2 -").toString(), 2, 16, 1, 0);
        if(subMenuIndex == 0)
        {
            drawCenteredText("- VERSION 0.2.0 -", 2, 48, 1, 1);
            drawCenteredText("SUPPORT@GAMES.EXAMPLE", 2, 80, 1, 1);
            drawCenteredText(StringTables.getText(44), 2, 112, 1, 1);
            
        }else{
            // Holding the key for ten seconds unlocks every level
            if(GameScreen.keyCurrent[13] != 0)
                cheatHoldFrames++;
            else
                cheatHoldFrames = 0;
            // With frameRate 20 this needs more than 200 consecutive frames; each further frame
            // sets the same values again. Nothing is saved here, so the unlock reaches storage at
            // the next saveProgress.
            if(cheatHoldFrames > canvas.frameRate * 10)
            {
                unlockedCounts[0] = 10;
                unlockedCounts[1] = 10;
                unlockedCounts[2] = 8;
                taxingLocked = 0;
            }
            for(int j = 2; j < 8; j++)
                drawCenteredText(StringTables.getText(43 + j), 2, 16 * (j + 2) + 0, 1, 1);
        }
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
    }
    
    /**
     * Eight help pages of nine strings from 187: title 187 + 9p and eight lines after it, so page
     * 7 uses 250 to 258 and the next string, 259, begins the level names.
     */
    public static final void drawHelp() {
        canvas.fillRect(0, 14, canvas.viewWidth, 20, 0xff000000);
        drawCenteredText(StringTables.getText(187 + subMenuIndex * 9), 2, 16, 1, 0);
        for(int i = 1; i < 9; i++)
            drawCenteredText(StringTables.getText(187 + subMenuIndex * 9 + i), 0, 16 * (2 + i) + 0, 1, 1);

        if(GameScreen.keyPressedEdge[21] != 0)
            subMenuIndex--;
        if(GameScreen.keyPressedEdge[22] != 0)
            subMenuIndex++;
        if(subMenuIndex >= 8)
            subMenuIndex = 7;
        if(subMenuIndex < 0)
            subMenuIndex = 0;
        if(subMenuIndex != 0)
            canvas.drawSpriteFlipped(font2Sprite, 4, 16, 16, 14, 0, 42, 0);
        if(subMenuIndex != 7)
            canvas.drawSpriteFlipped(font2Sprite, canvas.viewWidth - 4 - 16, 16, 16, 14, 16, 42, 0);
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuState = 3;
            menuSelection = 0;
        }
    }

    /**
     * Pause menu, shown once pauseState reaches 2. It uses in-game strings 4 and 5 because
     * drawMenuItems picks that table while gameState is 2, and it does its own navigation since
     * updateMenu does not run during play. Resume clears pauseState and restarts music in music
     * mode; the other item queues the results screen just like a finished level.
     */
    public static final void drawPauseMenu() {
        menuItemCount = 2;
        canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0xff000000);
        drawMenuItems(4, (canvas.viewHeight >> 1) - 16);
        if(GameScreen.keyPressedEdge[19] != 0)
            menuSelection--;
        if(GameScreen.keyPressedEdge[20] != 0)
            menuSelection++;
        if(menuSelection < 0)
            menuSelection = 0;
        if(menuSelection == menuItemCount)
            menuSelection = menuItemCount - 1;
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            if(menuSelection == 0)
            {
                pauseState = 0;
                if(audioMode == 2)
                    canvas.loopMusic();
            } else
            {
                returnState = 2;
                pendingState = 1;
                menuState = 2;
                gameState = 3;
            }
        }
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            pauseState = 0;
            if(audioMode == 2)
                canvas.loopMusic();
        }
    }

    /**
     * Draws menuItemCount strings from textBase, 16 pixels apart and centred; the highlighted one
     * is flanked by two copies of the blocker animation at frame frameTick % 12, placed from the
     * measured text width. During play the in-game table is used instead of the menu table.
     */
    public static final void drawMenuItems(int textBase, int startY) {
        for(int i = 0; i < menuItemCount; i++)
        {
            if(i == menuSelection)
            {
                int width;
                if(gameState == 2)
                    width = drawCenteredText(StringTables.getGameText(textBase + i), 8 + canvas.offsetX, i * 16 + startY, 1, 1);
                else
                    width = drawCenteredText(StringTables.getText(textBase + i), 8 + canvas.offsetX, i * 16 + startY, 1, 1);
                int frame = frameTick % 12;
                // Loaded here if missing so the highlight can always be drawn.
                if(blockerSprite == null)
                    blockerSprite = canvas.loadSprite(blockerSprite, "/a/update_blocker");
                canvas.drawSpriteFlipped(blockerSprite, (canvas.viewWidth - width >> 1) - 12 - 12, i * 16 + startY - 2, 24, 15, 0, frame * 15, 1);
                canvas.drawSpriteFlipped(blockerSprite, (canvas.viewWidth + width >> 1) + 14 - 12, i * 16 + startY - 2, 24, 15, 0, frame * 15, 1);
            } else
            if(gameState == 2)
                drawCenteredText(StringTables.getGameText(textBase + i), 8 + canvas.offsetX, i * 16 + startY, 1, 1);
            else
                drawCenteredText(StringTables.getText(textBase + i), 8 + canvas.offsetX, i * 16 + startY, 1, 1);
        }

    }
    
    /**
     * Tests one walker against every trap. A continuous trap (objectKind 1) switches a walker
     * strictly inside its rectangle to state 6 at frame 11. A triggered trap (objectKind 0) takes
     * a walker only at exactly the trap's centre x, within 2 pixels of its bottom (10 for type 3)
     * and only while idle; the walker vanishes and the trap starts animating.
     */
    public static final void checkTraps(int lemming) {
        for(int i = 0; i < trapCount; i++)
        {
            if(objectKind[trapType[i]] == 1)
            {
                if(lemmingX[lemming] > trapX[i] * 100 / 100 && lemmingX[lemming] < (trapX[i] + objectWidths[trapType[i]]) * 100 / 100 && lemmingY[lemming] > trapY[i] * 100 / 100 && lemmingY[lemming] < (trapY[i] + objectHeights[trapType[i]]) * 100 / 100 && lemmingState[lemming] != 6)
                {
                    lemmingState[lemming] = prevState[lemming] = 6;
                    stateFrame[lemming] = 11;
                    deathX[lemming] = lemmingX[lemming];
                    deathY[lemming] = lemmingY[lemming];
                }
            } else
            {
                int j = 2;
                if(trapType[i] == 3)
                    j = 10;
                if(lemmingX[lemming] == (trapX[i] + (objectWidths[trapType[i]] >> 1)) * 100 / 100 && abs(lemmingY[lemming] - (trapY[i] + objectHeights[trapType[i]]) * 100 / 100) < j && objectKind[trapType[i]] == 0 && trapFrame[i] <= 0)
                {
                    lemmingAlive[lemming] = 0;
                    lemmingsAlive--;
                    // Raising the frame from 0, or from -1 for type 4, starts the animation that
                    // drawGame advances; the trap can fire again only after returning to 0 or -1.
                    trapFrame[i]++;
                }
            }
        }

    }
    
    /**
     * Turns a walker about to run into a blocker (state 5) less than 6 pixels above or below it:
     * facing right it turns when the blocker is 1 to 9 pixels ahead, facing left when 1 to 7
     * pixels ahead. At most one turn happens per call.
     */
    public static final void checkLemmingCollision(int lemming) {
        for(int i = 0; i < 20; i++)
        {
            if(i == lemming || lemmingAlive[i] == 0 || lemmingState[i] != 5 || abs(lemmingY[i] - lemmingY[lemming]) >= 6)
                continue;
            if(lemmingX[i] - lemmingX[lemming] <= 9 && lemmingX[i] - lemmingX[lemming] > 0 && facing[lemming] == 1)
            {
                facing[lemming] = 0;
                break;
            }
            if(lemmingX[i] - lemmingX[lemming] >= -7 && lemmingX[i] - lemmingX[lemming] < 0 && facing[lemming] == 0)
            {
                facing[lemming] = 1;
                break;
            }
        }

    }
    
    /**
     * Starts drowning when the walker is inside a strip's lower band: x from its left edge to 24
     * pixels on, y strictly between 6 and 16 below its top. pullOffset then drifts it to the
     * strip's centre. Example: strip at x 100, walker at 105 gives 112 - 105 = 7, seven one-pixel
     * steps right.
     */
    public static final void checkWater(int lemming) {
        for(int i = 0; i < waterCount; i++)
        {
            if(lemmingX[lemming] >= waterX[i] * 100 / 100 && lemmingX[lemming] <= (waterX[i] + 24) * 100 / 100 && lemmingY[lemming] > (waterY[i] + 6) * 100 / 100 && lemmingY[lemming] < (waterY[i] + 16) * 100 / 100)
            {
                lemmingState[lemming] = 12;
                stateFrame[lemming] = 0;
                pullOffset[lemming] = (waterX[i] + 12) * 100 / 100 - lemmingX[lemming];
            }
        }

    }
    
    /**
     * One frame of play, simulation and drawing together: pause menu short cut, level image,
     * trapdoor, exit, water and traps, release and nuke, then each walker's physics, action and
     * sprite, then cursor and camera, skill assignment, HUD, buttons, pause and the end-of-level
     * checks. While pauseState is 1 movement and timers stand still, but drawing and trap
     * animation continue.
     */
    public static final void drawGame() {
        canvas.yieldThread();
        if(pauseState == 2)
        {
            drawPauseMenu();
            return;
        }
        // When frameTick is 2 the opening sound or the music loop starts, depending on audioMode.
        if(frameTick == 2 && pauseState == 0)
        {
            if(audioMode == 1)
                canvas.setPendingSound(2);
            if(audioMode == 2)
                canvas.loopMusic();
        }
        canvas.drawSprite(levelImage, 0, 0);
        // The trapdoor sheet holds 10 frames stacked vertically, each width / 10 tall; it starts
        // opening once frameTick passes 10 and stays on frame 9.
        canvas.drawWorldSprite(trapdoorSprite, spawnX - (trapdoorSprite.height >> 1), spawnY - trapdoorSprite.width / 10, trapdoorSprite.height, trapdoorSprite.width / 10, 0, trapdoorSprite.width / 10 * trapdoorFrame, 0);
        if(frameTick > 10)
            trapdoorFrame++;
        if(trapdoorFrame > 9)
            trapdoorFrame = 9;
        canvas.drawSprite(exitSprites[levelBackground - 1], exitX - (exitSprites[levelBackground - 1].height >> 1), exitY - exitSprites[levelBackground - 1].width);
        // Water cycles 8 frames, 16 pixels apart; adding the strip index puts neighbouring strips
        // one frame apart.
        for(int i = 0; i < waterCount; i++)
            canvas.drawWorldSprite(waterSprites[levelBackground - 1], waterX[i] * 100 / 100, waterY[i] * 100 / 100, 24, 16, 0, (frameTick + i & 7) * 16 * 100 / 100, 0);

        for(int i = 0; i < trapCount; i++)
        {
            if(trapFrame[i] != -1)
            {
                // Trap type 3 lays its frames out horizontally (source x), every other type
                // vertically (source y); the flip value becomes the last draw argument.
                if(trapType[i] == 3)
                {
                    if(trapFlip[i] == 0)
                        canvas.drawWorldSprite(trapSprites[trapType[i]], trapX[i] * 100 / 100, trapY[i] * 100 / 100, objectWidths[trapType[i]] * 100 / 100,
                                objectHeights[trapType[i]] * 100 / 100, trapFrame[i] % objectFrameCounts[trapType[i]] * objectWidths[trapType[i]] * 100 / 100, 0, 0);
                    else
                        canvas.drawWorldSprite(trapSprites[trapType[i]], trapX[i] * 100 / 100, trapY[i] * 100 / 100, objectWidths[trapType[i]] * 100 / 100,
                                objectHeights[trapType[i]] * 100 / 100, trapFrame[i] % objectFrameCounts[trapType[i]] * objectWidths[trapType[i]] * 100 / 100, 0, 1);
                } else
                if(trapFlip[i] == 0)
                    canvas.drawWorldSprite(trapSprites[trapType[i]], trapX[i] * 100 / 100, trapY[i] * 100 / 100, objectWidths[trapType[i]] * 100 / 100,
                            objectHeights[trapType[i]] * 100 / 100, 0, trapFrame[i] % objectFrameCounts[trapType[i]] * objectHeights[trapType[i]] * 100 / 100, 0);
                else
                    canvas.drawWorldSprite(trapSprites[trapType[i]], trapX[i] * 100 / 100, trapY[i] * 100 / 100, objectWidths[trapType[i]] * 100 / 100,
                            objectHeights[trapType[i]] * 100 / 100, 0, trapFrame[i] % objectFrameCounts[trapType[i]] * objectHeights[trapType[i]] * 100 / 100, 1);
            }
            // A triggered trap advances only while running (frame not 0, or not -1 for type 4) and
            // at objectFrameCounts stops: type 4 goes back to -1 and hides, the others to idle 0.
            // Continuous traps loop without end.
            if(objectKind[trapType[i]] == 0)
            {
                if(trapType[i] == 4)
                {
                    if(trapFrame[i] != -1)
                        trapFrame[i]++;
                } else
                if(trapFrame[i] != 0)
                    trapFrame[i]++;
                if(trapFrame[i] == objectFrameCounts[trapType[i]])
                {
                    if(trapType[i] == 4)
                        trapFrame[i] = -1;
                    else
                        trapFrame[i] = 0;
                }
            } else
            {
                trapFrame[i]++;
                if(trapFrame[i] == objectFrameCounts[trapType[i]])
                    trapFrame[i] = 0;
            }
        }

        // Release a new lemming at the current release rate
        if(pauseState == 0 && frameTick > 20 && nukeState != 2 && frameTick % ((100 - releaseRate >> 1) + 2) == 0 && releasedCount < lemmingTotal)
        {
            // The gap in frames is (100 - releaseRate) / 2 + 2: rate 50 gives 27, rate 99 gives 2,
            // rate 20 gives 42. Releases wait until frameTick passes 20 and stop at lemmingTotal
            // or during a nuke.
            lemmingAlive[releasedCount++] = 1;
            lemmingsAlive++;
        }
        // Nuke: start one more bomb timer per frame
        if(nukeState == 2)
        {
            for(int i = 0; i < 20; i++)
            {
                if(lemmingAlive[i] != 0 && bombTimer[i] == -1 && lemmingState[i] != 6)
                {
                    // Five seconds of frames minus one, so the countdown overhead opens at 5;
                    // setting i to 999 ends the loop after one walker.
                    bombTimer[i] = canvas.frameRate * 5 - 1;
                    i = 999;
                }
            }
        }
        // Recomputed for each walker near the cursor; the last such slot in the loop becomes
        // hoveredLemming.
        cursorOnLemming = 0;
        for(int i = 0; i < 20; i++)
        {
            if(lemmingAlive[i] == 0)
                continue;
            checkTraps(i);
            // Walking motion follows prevState: one pixel per frame in the facing direction.
            if(pauseState == 0 && prevState[i] == 1)
            {
                if(facing[i] == 0)
                    lemmingX[i]--;
                else
                    lemmingX[i]++;
            }
            // Ground handling skips drowning and climbing walkers. If the walker was neither
            // falling nor floating and solid terrain lies within the 8 pixels from its foot down,
            // a walker is pulled down onto it by up to 7 pixels as a walker, or splats after more
            // than 32 fall frames; other states with such ground stay put. Everything else falls.
            if(pauseState == 0 && prevState[i] != 12 && prevState[i] != 11)
            {
                if(prevState[i] != 0 && prevState[i] != 8 && (solidAt(lemmingX[i], lemmingY[i]) != 0 || solidAt(lemmingX[i], lemmingY[i] + 1) != 0
                        || solidAt(lemmingX[i], lemmingY[i] + 2) != 0 || solidAt(lemmingX[i], lemmingY[i] + 3) != 0
                        || solidAt(lemmingX[i], lemmingY[i] + 4) != 0 || solidAt(lemmingX[i], lemmingY[i] + 5) != 0
                        || solidAt(lemmingX[i], lemmingY[i] + 6) != 0 || solidAt(lemmingX[i], lemmingY[i] + 7) != 0))
                {
                    if(prevState[i] < 2 || prevState[i] == 8)
                    {
                        for(int j = 0; j < 7; j++)
                        {
                            if(fallDistance[i] > 32)
                            {
                                lemmingState[i] = 9;
                                canvas.setPendingSound(5);
                            } else
                            {
                                lemmingState[i] = 1;
                            }
                            if(solidAt(lemmingX[i], lemmingY[i]) == 0)
                                lemmingY[i]++;
                            else
                                j = 99;
                        }
                    }
                } else
                {
                    // Falls one pixel at a time for two steps. On landing, more than 32 fall
                    // frames means a splat, otherwise walking, which also ends the loop. A floater
                    // keeps floating, and its second pixel is taken back so it sinks one pixel per
                    // frame; anything else not exploding becomes a faller.
                    for(int j = 0; j < 2; j++)
                    {
                        lemmingY[i]++;
                        if(solidAt(lemmingX[i], lemmingY[i]) != 0)
                        {
                            if(fallDistance[i] > 32)
                            {
                                lemmingState[i] = 9;
                                canvas.setPendingSound(5);
                            } else
                            {
                                lemmingState[i] = 1;
                                j = 2;
                            }
                        } else
                        if(lemmingState[i] != 6)
                        {
                            if(prevState[i] == 8)
                            {
                                lemmingState[i] = 8;
                                if(j == 1)
                                    lemmingY[i]--;
                            } else
                            {
                                lemmingState[i] = 0;
                            }
                        }
                    }
                }
                // Step up small ledges, turn around at walls
                if(prevState[i] < 2 || prevState[i] == 8)
                {
                    for(int j = 0; j < 8; j++)
                    {
                        // Raises the walker while its foot pixel is solid, up to 7 pixels; if the
                        // eighth check is still solid, all 8 pixels are given back, it steps one
                        // pixel back and reverses. So a 7-pixel ledge is climbed in one frame and
                        // an 8-pixel one turns it.
                        if(solidAt(lemmingX[i], lemmingY[i]) != 0)
                            lemmingY[i]--;
                        else
                            j = 99;
                        if(j == 7)
                        {
                            lemmingY[i] += 8;
                            if(facing[i] == 1)
                                lemmingX[i]--;
                            else
                                lemmingX[i]++;
                            facing[i] ^= 1;
                        }
                    }
                }
            }
            // A walking climber takes to a wall only when all 10 pixels above its foot, one pixel
            // ahead, are solid; it is lifted 4 pixels onto the wall.
            if(lemmingState[i] == 1 && climberFlag[i] == 1)
            {
                if(facing[i] == 1)
                {
                    int wall = 1;
                    for(int j = 0; j < 10; j++)
                    {
                        if(solidAt(lemmingX[i] + 1, lemmingY[i] - 1 - j) == 0)
                            wall = 0;
                    }
                    if(wall == 1)
                    {
                        lemmingState[i] = 11;
                        lemmingY[i] -= 4;
                    }
                } else
                {
                    int wall = 1;
                    for(int j = 0; j < 10; j++)
                    {
                        if(solidAt(lemmingX[i] - 1, lemmingY[i] - 1 - j) == 0)
                            wall = 0;
                    }
                    if(wall == 1)
                    {
                        lemmingState[i] = 11;
                        lemmingY[i] -= 4;
                    }
                }
            }
            // Blockers drive their own frame counter below, so they are not advanced here.
            if(pauseState == 0 && lemmingState[i] != 5)
                stateFrame[i]++;
            if(lemmingState[i] == 0)
            {
                // Falling loops the fall animation, counts fall frames for the splat and floater
                // rules, and checks for water.
                if(stateFrame[i] >= LookupTables.fallFrameCounts[0])
                    stateFrame[i] = 0;
                canvas.drawWorldSprite(fallSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 1, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
                if(pauseState == 0)
                    fallDistance[i]++;
                // A floater switches to floating after more than 12 frames of falling.
                if(floaterFlag[i] != 0 && fallDistance[i] > 12)
                    lemmingState[i] = 8;
                checkWater(i);
            } else
            if(prevState[i] != 0)
                fallDistance[i] = 0;
            if(lemmingState[i] == 1)
            {
                // A walker turns at blockers before its sprite is drawn.
                checkLemmingCollision(i);
                if(stateFrame[i] >= LookupTables.walkFrameCounts[0])
                    stateFrame[i] = 0;
                canvas.drawWorldSprite(walkSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 1, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
            }
            if(lemmingState[i] == 2)
            {
                // Exit animation: arrival set stateFrame to -1, so it starts from 0; when it
                // reaches exitFrameCounts the slot is freed and counted as saved.
                if(stateFrame[i] >= LookupTables.exitFrameCounts[0])
                {
                    stateFrame[i] = 0;
                    lemmingAlive[i] = 0;
                    lemmingsAlive--;
                    savedCount++;
                } else
                {
                    canvas.drawWorldSprite(exitSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 1, 24, 21, stateFrame[i] * 24, 0, facing[i] ^ 1);
                }
            }
            if(lemmingState[i] == 3)
            {
                // A digger acts every 9 frames, and the 99 set on assignment makes the first act
                // immediate. It sinks one pixel and goes back to walking unless the pixel below is
                // terrain; direction 2 matches neither one-way area. Except at steel, a 13 by 1
                // row centred under it is cleared.
                if(pauseState == 0 && stateFrame[i] >= 9)
                {
                    stateFrame[i] = 0;
                    lemmingY[i]++;
                    int hit;
                    if((hit = collisionAt(lemmingX[i], lemmingY[i], 2)) != 1)
                        lemmingState[i] = 1;
                    if(hit != 99)
                        canvas.fillSpriteRect(levelImage, lemmingX[i] - 6, lemmingY[i] - 1, 13, 1, 0);
                }
                canvas.drawWorldSprite(diggerSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 2, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
            }
            if(lemmingState[i] == 4)
            {
                // A basher samples the 12 pixels ahead at foot level; steel returns 99, so any
                // steel makes the sum at least 99. With terrain and no steel it clears a 9 by 15
                // block ahead, otherwise it walks again; either way it moves one pixel. Example: 3
                // terrain pixels sum to 3 and clear the block.
                if(pauseState == 0)
                {
                    if(facing[i] == 1)
                    {
                        int hits = 0;
                        for(int j = 0; j < 12; j++)
                            hits += collisionAt(lemmingX[i] + j, lemmingY[i], facing[i]);
                        if(hits != 0 && hits < 99)
                            canvas.fillSpriteRect(levelImage, lemmingX[i], lemmingY[i] - 15 + 1, 9, 15, 0);
                        if(hits == 0 || hits >= 99)
                            lemmingState[i] = 1;
                    } else
                    {
                        int hits = 0;
                        for(int j = 0; j < 12; j++)
                            hits += collisionAt(lemmingX[i] - j, lemmingY[i], facing[i]);
                        if(hits != 0 && hits < 99)
                            canvas.fillSpriteRect(levelImage, lemmingX[i] - 8, lemmingY[i] - 15 + 1, 9, 15, 0);
                        if(hits == 0 || hits >= 99)
                            lemmingState[i] = 1;
                    }
                    if(facing[i] == 1)
                        lemmingX[i]++;
                    else
                        lemmingX[i]--;
                }
                if(stateFrame[i] >= 8)
                    stateFrame[i] = 0;
                canvas.drawWorldSprite(basherSprite, lemmingX[i] - 12, lemmingY[i] - 15 + 1, 24, 15, 0, stateFrame[i] * 15, facing[i] ^ 1);
            }
            if(lemmingState[i] == 5)
            {
                // With another walker within 14 pixels across and 8 down, the blocker animation
                // counts down from 16 to 0 and then repeats 12 down to 0. Otherwise it rises to 20
                // from at least 13 and loops 17 to 20. The 99 set on assignment is clamped to 16
                // or 17.
                if(lemmingNearby(i) == 1)
                {
                    if(stateFrame[i] > 16)
                        stateFrame[i] = 16;
                    if(stateFrame[i] < 0)
                        stateFrame[i] = 12;
                    canvas.drawWorldSprite(blockerSprite, lemmingX[i] - 12, lemmingY[i] - 15 + 1, 24, 15, 0, stateFrame[i] * 15, facing[i] ^ 1);
                    stateFrame[i]--;
                } else
                {
                    if(stateFrame[i] < 13)
                        stateFrame[i] = 13;
                    if(stateFrame[i] >= 21)
                        stateFrame[i] = 17;
                    canvas.drawWorldSprite(blockerSprite, lemmingX[i] - 12, lemmingY[i] - 15 + 1, 24, 15, 0, stateFrame[i] * 15, facing[i] ^ 1);
                    stateFrame[i]++;
                }
            }
            // Exploding: the position is followed until frame 9, when the explosion shape is
            // stamped into levelImage at the walker, then the animation plays at the remembered
            // spot and the slot is freed at frame 17. Trap victims start at 11 and so never stamp.
            if(lemmingState[i] == 6)
            {
                if(stateFrame[i] < 9)
                {
                    deathX[i] = lemmingX[i];
                    deathY[i] = lemmingY[i];
                }
                if(stateFrame[i] == 9)
                    canvas.drawRegion(boomSprite, levelImage, 0, 0, boomSprite.height, boomSprite.width, lemmingX[i] - 8, lemmingY[i] - 14, 0);
                if(stateFrame[i] >= 17)
                {
                    lemmingAlive[i] = 0;
                    lemmingsAlive--;
                } else
                {
                    canvas.drawWorldSprite(bomberSprite, deathX[i] - 15, deathY[i] - 28 + 1, 32, 32, 0, stateFrame[i] * 32, facing[i] ^ 1);
                }
            }
            if(lemmingState[i] == 7)
            {
                // The first cut comes when stateFrame reaches 34, 34 frames after assignment;
                // above 34 it wraps to 24, so cuts then come in pairs at 34 and 35 every 11
                // frames. Each cut moves one pixel down and forward, clears a 17 by 7 patch ahead
                // on terrain, and ends mining on air or steel. Facing is passed so the one-way
                // areas apply.
                if(pauseState == 0 && stateFrame[i] >= 34)
                {
                    lemmingY[i]++;
                    if(facing[i] == 1)
                    {
                        int hit;
                        if((hit = collisionAt(lemmingX[i], lemmingY[i], facing[i])) != 1)
                            lemmingState[i] = 1;
                        if(hit != 0 && hit < 99)
                            canvas.fillSpriteRect(levelImage, lemmingX[i] - 2 + 1, lemmingY[i] - 6, 17, 7, 0);
                        lemmingX[i]++;
                    } else
                    {
                        int hit;
                        if((hit = collisionAt(lemmingX[i], lemmingY[i], facing[i])) != 1)
                            lemmingState[i] = 1;
                        if(hit != 0 && hit < 99)
                            canvas.fillSpriteRect(levelImage, lemmingX[i] + 2 - 17, lemmingY[i] - 6, 17, 7, 0);
                        lemmingX[i]--;
                    }
                }
                if(stateFrame[i] > 34)
                    stateFrame[i] = 24;
                canvas.drawWorldSprite(minerSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 2, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
            }
            if(lemmingState[i] == 8)
            {
                // Floating loops frames 7 to 16 once the counter reaches 17.
                if(stateFrame[i] >= 17)
                    stateFrame[i] = 7;
                canvas.drawWorldSprite(floaterSprite, lemmingX[i] - 12, lemmingY[i] - 24 + 1, 24, 24, 0, stateFrame[i] * 24, facing[i] ^ 1);
            }
            if(lemmingState[i] == 9)
            {
                // Splat plays 10 frames, then the slot is freed.
                if(stateFrame[i] >= 10)
                {
                    lemmingAlive[i] = 0;
                    lemmingsAlive--;
                } else
                {
                    canvas.drawWorldSprite(splatSprite, lemmingX[i] - 12, lemmingY[i] - 15 + 1, 24, 15, 0, stateFrame[i] * 15, facing[i] ^ 1);
                }
            }
            if(lemmingState[i] == 10)
            {
                checkLemmingCollision(i);
                // Every 18 frames a builder lays a white one-pixel-high brick at foot level ahead
                // (7 pixels for the first, 6 after), then moves 3 across and 1 up. If blocked
                // ahead or overhead it undoes the move and walks; after 8 bricks it shrugs.
                // stateFrame starts at 1, so the first brick comes 17 frames after assignment.
                if(pauseState == 0 && stateFrame[i] >= 18)
                {
                    stateFrame[i] = 0;
                    int extra = 0;
                    if(buildCount[i] == 0)
                        extra = 1;
                    // Example: facing right at x 100, the first brick covers x 100 to 106 and the
                    // walker moves to 103.
                    if(facing[i] == 1)
                    {
                        canvas.fillSpriteRect(levelImage, lemmingX[i] + 1 - extra, lemmingY[i], 6 + extra, 1, 0xffffffff);
                        lemmingX[i] += 3;
                    } else
                    {
                        canvas.fillSpriteRect(levelImage, lemmingX[i] - 1 - 6 + extra, lemmingY[i], 6 + extra, 1, 0xffffffff);
                        lemmingX[i] -= 3;
                    }
                    lemmingY[i]--;
                    if(facing[i] == 1)
                    {
                        if(solidAt(lemmingX[i] + 4, lemmingY[i]) != 0 || solidAt(lemmingX[i] + 4, lemmingY[i] - 10) != 0
                                || solidAt(lemmingX[i], lemmingY[i] - 10) != 0)
                        {
                            lemmingState[i] = 1;
                            lemmingX[i] -= 3;
                            lemmingY[i]++;
                        }
                    } else
                    if(solidAt(lemmingX[i] - 4, lemmingY[i]) != 0 || solidAt(lemmingX[i] - 4, lemmingY[i] - 10) != 0
                            || solidAt(lemmingX[i], lemmingY[i] - 10) != 0)
                    {
                        lemmingState[i] = 1;
                        lemmingX[i] += 3;
                        lemmingY[i]++;
                    }
                    buildCount[i]++;
                    if(buildCount[i] == 8)
                        lemmingState[i] = 13;
                }
                canvas.drawWorldSprite(builderSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 1, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
            }
            if(lemmingState[i] == 11)
            {
                // Climbing goes up one pixel per frame with the sprite shifted onto the wall side.
                // Solid within 6 pixels overhead makes it drop off the wall as a faller facing
                // away; once the pixel beside its foot is clear it moves 2 pixels over the top and
                // becomes a faller.
                if(pauseState == 0)
                    lemmingY[i]--;
                if(stateFrame[i] >= 8)
                    stateFrame[i] = 0;
                if(facing[i] == 1)
                    canvas.drawWorldSprite(climberSprite, lemmingX[i] - 24, lemmingY[i] - 21 + 1 + 10, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
                else
                    canvas.drawWorldSprite(climberSprite, lemmingX[i], lemmingY[i] - 21 + 1 + 10, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
                if(pauseState == 0)
                {
                    if(solidAt(lemmingX[i], lemmingY[i] - 1) != 0 || solidAt(lemmingX[i], lemmingY[i] - 2) != 0
                            || solidAt(lemmingX[i], lemmingY[i] - 3) != 0 || solidAt(lemmingX[i], lemmingY[i] - 4) != 0
                            || solidAt(lemmingX[i], lemmingY[i] - 5) != 0 || solidAt(lemmingX[i], lemmingY[i] - 6) != 0)
                    {
                        if(facing[i] == 1)
                            lemmingX[i] -= 2;
                        else
                            lemmingX[i] += 2;
                        lemmingY[i] += 2;
                        facing[i] ^= 1;
                        lemmingState[i] = 0;
                    }
                    if(facing[i] == 1)
                    {
                        if(solidAt(lemmingX[i] + 1, lemmingY[i]) == 0)
                        {
                            lemmingState[i] = 0;
                            lemmingX[i] += 2;
                        }
                    } else
                    if(solidAt(lemmingX[i] - 1, lemmingY[i]) == 0)
                    {
                        lemmingState[i] = 0;
                        lemmingX[i] -= 2;
                    }
                }
            }
            if(lemmingState[i] == 12)
            {
                // Drowning drifts toward the water centre one pixel per frame; the slot is freed
                // after 33 frames.
                if(pullOffset[i] < 0)
                {
                    pullOffset[i]++;
                    lemmingX[i]--;
                }
                if(pullOffset[i] > 0)
                {
                    pullOffset[i]--;
                    lemmingX[i]++;
                }
                if(stateFrame[i] >= 33)
                {
                    lemmingAlive[i] = 0;
                    lemmingsAlive--;
                } else
                {
                    canvas.drawWorldSprite(drownSprite, lemmingX[i] - 12, lemmingY[i] - 15 + 1, 24, 15, 0, stateFrame[i] * 15, facing[i] ^ 1);
                }
            }
            if(lemmingState[i] == 13)
            {
                // Shrug lasts until frame 15, then the builder walks again.
                if(stateFrame[i] >= 15)
                    lemmingState[i] = 1;
                canvas.drawWorldSprite(shrugSprite, lemmingX[i] - 12, lemmingY[i] - 21 + 1, 24, 21, 0, stateFrame[i] * 21, facing[i] ^ 1);
            }
            // Countdown shown above the walker in whole seconds rounded up: with frameRate 20, a
            // timer of 99 shows 99 / 20 + 1 = 5. At 0 the walker starts exploding from frame 0.
            if(bombTimer[i] != -1)
            {
                drawText((new StringBuffer()).append("").append(bombTimer[i] / canvas.frameRate + 1).toString(), lemmingX[i] - canvas.cameraX - 1,
                        lemmingY[i] - canvas.cameraY - 18 - 6, 1, null);
                if(pauseState == 0)
                {
                    bombTimer[i]--;
                    if(bombTimer[i] == 0)
                    {
                        canvas.setPendingSound(4);
                        lemmingState[i] = 6;
                        stateFrame[i] = 0;
                        bombTimer[i] = -1;
                    }
                }
            }
            // Saved before the hover and exit tests, so next frame's movement uses the state
            // reached this frame.
            prevState[i] = lemmingState[i];
            // Hover compares screen coordinates: level position minus camera, with 7 taken off y
            // to aim at the body; both distances must be under 8.
            if(followMode == 0 && abs(lemmingX[i] - canvas.cameraX - cursorX) < 8 && abs(lemmingY[i] - canvas.cameraY - 7 - cursorY) < 8)
            {
                cursorOnLemming = 1;
                hoveredLemming = i;
            }
            // Only a walker can enter the exit, and only when its x equals exitX and its y is
            // within 3 pixels of exitY.
            if(lemmingState[i] == 1 && abs(lemmingX[i] - exitX) < 1 && abs(lemmingY[i] - exitY) < 4)
            {
                canvas.setPendingSound(3);
                lemmingState[i] = prevState[i] = 2;
                stateFrame[i] = -1;
            }
            // 174 is 14 below the 160-pixel level, so walkers that fall out of the bottom are
            // removed.
            if(lemmingY[i] > 174)
            {
                lemmingAlive[i] = 0;
                lemmingsAlive--;
            }
        }
        // Free cursor mode: direction keys move the cursor 4 or 16 pixels per frame, using the
        // step chosen on the previous frame, clamped to the screen. Pushing against a side edge
        // over the playfield scrolls the camera 16 pixels, against the top or bottom edge 4.
        if(followMode == 0)
        {
            scrollActive = 0;
            if(GameScreen.keyCurrent[21] != 0)
            {
                scrollHold++;
                scrollActive = 1;
                cursorX -= 4 * scrollStep;
            }
            if(GameScreen.keyCurrent[22] != 0)
            {
                scrollHold++;
                scrollActive = 1;
                cursorX += 4 * scrollStep;
            }
            if(GameScreen.keyCurrent[19] != 0)
            {
                scrollHold++;
                scrollActive = 1;
                cursorY -= 4 * scrollStep;
            }
            if(GameScreen.keyCurrent[20] != 0)
            {
                scrollHold++;
                scrollActive = 1;
                cursorY += 4 * scrollStep;
            }
            if(scrollActive == 0)
                scrollHold = 0;
            // Cursor speeds up after being held
            if(scrollHold > 4)
                scrollStep = 4;
            else
                scrollStep = 1;
            if(cursorX < 0)
                cursorX = 0;
            if(cursorY < 0)
                cursorY = 0;
            if(cursorX > canvas.viewWidth - 1)
                cursorX = canvas.viewWidth - 1;
            if(cursorY > canvas.viewHeight - 1)
                cursorY = canvas.viewHeight - 1;
            if(cursorY < 160)
            {
                if(cursorX <= 0 && GameScreen.keyCurrent[21] != 0)
                    cameraTargetX -= 16;
                if(cursorX >= canvas.viewWidth - 1 && GameScreen.keyCurrent[22] != 0)
                    cameraTargetX += 16;
            }
            // The camera target is kept so the view never leaves the 528 by 160 level: on a
            // 240-pixel-wide view x stays within 120 to 407.
            if(cameraTargetX < canvas.viewWidth >> 1)
                cameraTargetX = canvas.viewWidth >> 1;
            if(cameraTargetX > 528 - (canvas.viewWidth >> 1) - 1)
                cameraTargetX = 528 - (canvas.viewWidth >> 1) - 1;
            if(cursorY <= 0 && GameScreen.keyCurrent[19] != 0)
                cameraTargetY -= 4;
            if(cursorY >= canvas.viewHeight - 1 && GameScreen.keyCurrent[20] != 0)
                cameraTargetY += 4;
            if(cameraTargetY < canvas.viewHeight >> 1)
                cameraTargetY = canvas.viewHeight >> 1;
            if(cameraTargetY > 160 - (canvas.viewHeight >> 1) - 1)
                cameraTargetY = 160 - (canvas.viewHeight >> 1) - 1;
            canvas.updateCamera(cameraTargetX, cameraTargetY, 1);
        } else
        {
            // Follow mode: cursor and camera track hoveredLemming under the same clamps; any
            // direction key drops back to free mode.
            cursorX = lemmingX[hoveredLemming] - canvas.cameraX;
            cursorY = lemmingY[hoveredLemming] - canvas.cameraY - 6;
            cursorOnLemming = 1;
            cameraTargetX = lemmingX[hoveredLemming];
            cameraTargetY = lemmingY[hoveredLemming];
            if(cameraTargetX < canvas.viewWidth >> 1)
                cameraTargetX = canvas.viewWidth >> 1;
            if(cameraTargetX > 528 - (canvas.viewWidth >> 1) - 1)
                cameraTargetX = 528 - (canvas.viewWidth >> 1) - 1;
            if(cameraTargetY < canvas.viewHeight >> 1)
                cameraTargetY = canvas.viewHeight >> 1;
            if(cameraTargetY > 160 - (canvas.viewHeight >> 1) - 1)
                cameraTargetY = 160 - (canvas.viewHeight >> 1) - 1;
            canvas.updateCamera(cameraTargetX, cameraTargetY, 1);
            if(GameScreen.keyCurrent[21] != 0)
                followMode = 0;
            if(GameScreen.keyCurrent[22] != 0)
                followMode = 0;
            if(GameScreen.keyCurrent[19] != 0)
                followMode = 0;
            if(GameScreen.keyCurrent[20] != 0)
                followMode = 0;
        }
        // Assign the selected skill to the lemming under the cursor
        if(GameScreen.keyPressedEdge[18] != 0 && cursorOnLemming == 1 && skillCounts[selectedSkill] > 0 && bombTimer[hoveredLemming] == -1 && lemmingAlive[hoveredLemming] == 1)
        {
            // Each skill needs a suitable state: digger from walking, shrugging, mining or
            // bashing; basher from walking, shrugging, mining or digging; miner from walking,
            // shrugging, bashing or digging; blocker and builder only from walking or shrugging.
            // Climber and floater can be given once in any state, and bomber in any state. Each
            // success uses one.
            if((lemmingState[hoveredLemming] == 1 || lemmingState[hoveredLemming] == 13 || lemmingState[hoveredLemming] == 7 || lemmingState[hoveredLemming] == 4) && selectedSkill == 7)
            {
                canvas.setPendingSound(8);
                lemmingState[hoveredLemming] = prevState[hoveredLemming] = 3;
                stateFrame[hoveredLemming] = 99;
                skillCounts[selectedSkill]--;
            }
            if((lemmingState[hoveredLemming] == 1 || lemmingState[hoveredLemming] == 13 || lemmingState[hoveredLemming] == 7 || lemmingState[hoveredLemming] == 3) && selectedSkill == 5)
            {
                canvas.setPendingSound(6);
                lemmingState[hoveredLemming] = prevState[hoveredLemming] = 4;
                stateFrame[hoveredLemming] = 99;
                skillCounts[selectedSkill]--;
            }
            if((lemmingState[hoveredLemming] == 1 || lemmingState[hoveredLemming] == 13 || lemmingState[hoveredLemming] == 4 || lemmingState[hoveredLemming] == 3) && selectedSkill == 6)
            {
                canvas.setPendingSound(12);
                lemmingState[hoveredLemming] = prevState[hoveredLemming] = 7;
                stateFrame[hoveredLemming] = 0;
                skillCounts[selectedSkill]--;
            }
            if(lemmingState[hoveredLemming] == 1 || lemmingState[hoveredLemming] == 13)
            {
                if(selectedSkill == 3)
                {
                    canvas.setPendingSound(7);
                    lemmingState[hoveredLemming] = prevState[hoveredLemming] = 5;
                    stateFrame[hoveredLemming] = 99;
                    skillCounts[selectedSkill]--;
                }
                if(selectedSkill == 4)
                {
                    canvas.setPendingSound(11);
                    lemmingState[hoveredLemming] = prevState[hoveredLemming] = 10;
                    stateFrame[hoveredLemming] = 1;
                    buildCount[hoveredLemming] = 0;
                    skillCounts[selectedSkill]--;
                }
            }
            if(selectedSkill == 1 && floaterFlag[hoveredLemming] == 0)
            {
                canvas.setPendingSound(10);
                floaterFlag[hoveredLemming] = 1;
                skillCounts[selectedSkill]--;
            }
            if(selectedSkill == 0 && climberFlag[hoveredLemming] == 0)
            {
                canvas.setPendingSound(9);
                climberFlag[hoveredLemming] = 1;
                skillCounts[selectedSkill]--;
            }
            if(selectedSkill == 2)
            {
                bombTimer[hoveredLemming] = canvas.frameRate * 5 - 1;
                skillCounts[selectedSkill]--;
            }
        }
        // An exhausted skill is replaced by the next one that still has uses.
        if(skillCounts[selectedSkill] == 0)
            cycleSkill(1);
        // Example: 7 saved of 20 gives 7 * 100 / 20 = 35 percent.
        savedPercent = savedCount * 100 / lemmingTotal;
        if(pauseState == 0)
            timeRemaining--;
        if(timeRemaining < 0)
            timeRemaining = 0;
        drawHud();
        pauseClicked = 0;
        // Release rate buttons
        if(GameScreen.keyCurrent[18] != 0)
        {
            // The rate buttons repeat while the key is held: button 0 lowers the rate down to the
            // level's table value, button 1 raises it up to 99, one step per frame, inside a 20 by
            // 36 hit area.
            for(int i = 0; i < 2; i++)
            {
                if(cursorX > LookupTables.buttonX[i] && cursorX < LookupTables.buttonX[i] + 20 && cursorY > LookupTables.buttonY[i] && cursorY < LookupTables.buttonY[i] + 36)
                {
                    if(i == 0)
                    {
                        canvas.setPendingSound(0);
                        releaseRate--;
                        if(releaseRate < releaseRates[currentLevel])
                            releaseRate = releaseRates[currentLevel];
                    }
                    if(i == 1)
                    {
                        canvas.setPendingSound(0);
                        releaseRate++;
                        if(releaseRate > 99)
                            releaseRate = 99;
                    }
                }
            }
        }
        // Skill, pause and nuke buttons
        if(GameScreen.keyPressedEdge[18] != 0)
        {
            // Buttons 2 to 11 react to a single press within a 13 by 24 area from the button's
            // corner: 2 to 9 select skills 0 to 7 if uses remain, 10 pauses, 11 advances the nuke.
            for(int i = 2; i < 12; i++)
            {
                if(cursorX > LookupTables.buttonX[i] && cursorX < LookupTables.buttonX[i] + 13 && cursorY > LookupTables.buttonY[i] && cursorY < LookupTables.buttonY[i] + 24)
                {
                    if(i > 1 && i < 10)
                    {
                        if(skillCounts[i - 2] > 0)
                            selectedSkill = i - 2;
                        canvas.setPendingSound(0);
                    }
                    if(i == 10)
                    {
                        menuSelection = 0;
                        pauseState++;
                        pauseClicked = 1;
                        canvas.stopMusic();
                    }
                    if(i == 11 && nukeState < 2)
                        nukeState++;
                }
            }
        }
        // Arming lasts canvas.frameRate frames; a second click on button 11 within that time makes
        // the nuke active, otherwise it disarms.
        if(nukeState == 1)
        {
            nukeTimer++;
            if(nukeTimer == canvas.frameRate)
            {
                nukeState = 0;
                nukeTimer = 0;
            }
        }
        // Holding key index 16 starts the nuke directly.
        if(GameScreen.keyCurrent[16] != 0)
            nukeState = 2;
        // pauseClicked stops the press that just paused through the button from also resuming.
        if(pauseClicked == 0 && pauseState == 1 && GameScreen.keyPressedEdge[18] != 0)
        {
            pauseState = 0;
            if(audioMode == 2)
                canvas.loopMusic();
        }
        // Back adds one to pauseState: from running it pauses, from paused it opens the pause
        // menu.
        if(GameScreen.keyPressedEdge[17] != 0)
        {
            menuSelection = 0;
            pauseState++;
            canvas.stopMusic();
        }
        if(GameScreen.keyPressedEdge[13] != 0)
        {
            followMode = 1;
            findNearestLemming();
        }
        // Three ways to end: the clock running out (also flagged for the results screen), every
        // walker released and gone, or a nuke with nobody left. levelEndTimer then counts up, and
        // after two seconds of frames the handoff queues the results screen.
        if(timeRemaining == 0 && levelEndTimer == 0)
        {
            timeUpFlag = 1;
            levelEndTimer = 1;
        }
        if(lemmingsAlive == 0 && releasedCount >= lemmingTotal && levelEndTimer == 0)
            levelEndTimer = 1;
        if(lemmingsAlive == 0 && nukeState == 2 && levelEndTimer == 0)
            levelEndTimer = 1;
        if(levelEndTimer != 0)
            levelEndTimer++;
        if(levelEndTimer > canvas.frameRate * 2)
        {
            returnState = 2;
            pendingState = 1;
            menuState = 2;
            gameState = 3;
        }
        // Key indexes 14 and 15 step the selected skill back or forward, skipping exhausted ones.
        if(GameScreen.keyPressedEdge[14] != 0)
        {
            canvas.setPendingSound(0);
            cycleSkill(-1);
        }
        if(GameScreen.keyPressedEdge[15] != 0)
        {
            canvas.setPendingSound(0);
            cycleSkill(1);
        }
        // Following stops once the followed walker's slot is freed.
        if(followMode == 1 && lemmingAlive[hoveredLemming] == 0)
            followMode = 0;
    }
    
    /**
     * Steps the selection by p with wrap-around through 0 to 7 until a skill with uses is found;
     * after 8 steps with none, the selection is back where it started. Example: from 6 with only
     * skill 1 left, p = 1 visits 7, 0 and 1, then stops.
     */
    public static final void cycleSkill(int p) {
        for(int i = 0; i < 8; i++)
        {
            selectedSkill += p;
            selectedSkill &= 7;
            if(skillCounts[selectedSkill] > 0)
                return;
        }
    }

    /**
     * Draws the HUD below y 160: clock, twelve buttons with counts, the out and in figures, the
     * skill cameo, a yellow frame on the selected skill, the cursor and, in follow mode, a pointer
     * icon.
     */
    public static final void drawHud() {
        canvas.fillRect(0, 160,canvas.viewWidth ,canvas.viewHeight - 160 + 0, 0xff000000);
        if(lemmingsAlive < 0)
            lemmingsAlive = 0;
        
            if(pauseState == 0)
            {
                // Clock as minutes:seconds from frames, padding seconds under 10 with a zero.
                // Example: 1219 frames at 20 per second is 60 seconds, shown as 1:00. The text is
                // measured first so a black box of that width can go behind it.
                if(timeRemaining / canvas.frameRate % 60 < 10)
                {
                    String s;
                    int width;
                    width = drawFont(s = (new StringBuffer()).append(StringTables.getGameText(0)).append(timeRemaining / canvas.frameRate / 60).append(":0").append(timeRemaining / canvas.frameRate % 60).toString(), 0, 0, 1, null, 1);
                    canvas.fillRect(234, 163, width + 2, 16,0xff000000);
                    drawCenteredText(s, 235, 164, 0, 1);
                } else
                {
                    String s;
                    int width;
                    width = drawFont(s = (new StringBuffer()).append(StringTables.getGameText(0)).append(timeRemaining / canvas.frameRate / 60).append(":").append(timeRemaining / canvas.frameRate % 60).toString(), 0, 0, 1, null, 1);
                    canvas.fillRect(234, 163, width + 2, 16, 0xff000000);
                    drawCenteredText(s, 235, 164, 0, 1);
                }
            } else
            if((frameTick & 7) < 4)
            {
                // While paused, string 1 blinks, shown 4 frames out of every 8.
                String s;
                int width;
                width = drawFont(s = StringTables.getGameText(1), 0, 0, 1, null, 1);
                canvas.fillRect(234, 163, width + 2, 16, 0xff000000);
                drawCenteredText(s, 235, 164, 0, 1);
            }
            canvas.yieldThread();
            // Button art comes from a sheet of 6 columns by 2 rows of 20 by 36 cells: button i
            // uses column i % 6 and row i / 6.
            for(int i = 0; i < 12; i++)
                canvas.drawSpriteFlipped(skillsSprite, LookupTables.buttonX[i], LookupTables.buttonY[i], 20, 36, 20 * (i % 6), 36 * (i / 6),0);

            drawCenteredText((new StringBuffer()).append(StringTables.getGameText(2)).append(lemmingsAlive).toString(), 128, 164, 0, 1);
            if(savedPercent == 100)
                drawCenteredText("100%", 180, 164, 0, 1);
            else
                drawCenteredText((new StringBuffer()).append(StringTables.getGameText(3)).append(savedPercent).append("%").toString(), 180, 164, 0, 1);
            if(cameos[selectedSkill] != null)
                canvas.drawSpriteSimple(cameos[selectedSkill], canvas.viewWidth - cameos[selectedSkill].height, canvas.viewHeight - cameos[selectedSkill].width);
            // Numbers are zero-padded to two digits; a skill with no uses left shows no number.
            if(minReleaseRate < 10)
                drawText((new StringBuffer()).append("0").append(minReleaseRate).toString(), LookupTables.buttonX[0] + 5, LookupTables.buttonY[0] + 4, 0, null);
            else
                drawText((new StringBuffer()).append("").append(minReleaseRate).toString(), LookupTables.buttonX[0] + 5, LookupTables.buttonY[0] + 4, 0, null);
            if(releaseRate < 10)
                drawText((new StringBuffer()).append("0").append(releaseRate).toString(), LookupTables.buttonX[1] + 5, LookupTables.buttonY[1] + 4, 0, null);
            else
                drawText((new StringBuffer()).append("").append(releaseRate).toString(), LookupTables.buttonX[1] + 5, LookupTables.buttonY[1] + 4, 0, null);
            for(int j = 0; j < 8; j++)
            {
                if(skillCounts[j] == 0)
                    continue;
                if(skillCounts[j] < 10)
                    drawText((new StringBuffer()).append("0").append(skillCounts[j]).toString(), LookupTables.buttonX[j + 2] + 5, LookupTables.buttonY[j + 2] + 4, 0, null);
                else
                    drawText((new StringBuffer()).append("").append(skillCounts[j]).toString(), LookupTables.buttonX[j + 2] + 5, LookupTables.buttonY[j + 2] + 4, 0, null);
            }

            // Four one-pixel yellow lines outline the selected skill's button, which is button
            // selectedSkill + 2.
            canvas.fillRect(LookupTables.buttonX[selectedSkill + 2], LookupTables.buttonY[selectedSkill + 2], 20, 1, 0xffffff00);
            canvas.fillRect(LookupTables.buttonX[selectedSkill + 2], LookupTables.buttonY[selectedSkill + 2] + 36 - 1, 20, 1, 0xffffff00);
            canvas.fillRect(LookupTables.buttonX[selectedSkill + 2], LookupTables.buttonY[selectedSkill + 2], 1, 35, 0xffffff00);
            canvas.fillRect(LookupTables.buttonX[selectedSkill + 2] + 20, LookupTables.buttonY[selectedSkill + 2], 1, 36, 0xffffff00);
            // The cursor sheet holds a 13-pixel-tall plain cursor at y 0 and a 15-pixel-tall
            // variant at y 13, shown over a walker.
            if(cursorOnLemming == 0)
                canvas.drawSpriteFlipped(cursorSprite, cursorX - 7, cursorY - 7, 14, 13, 0, 0, 0);
            else
                canvas.drawSpriteFlipped(cursorSprite, cursorX - 7, cursorY - 7, 14, 15, 0, 13, 0);
            if(followMode == 0)
                return;
            else
                canvas.drawSpriteSimple(pointerSprite, canvas.viewWidth - 17, 1);

    }
    
    /**
     * Terrain test for movement: anything outside the 528 by 160 level counts as empty, so walkers
     * can fall out below or walk off the sides.
     */
    public static final int solidAt(int x, int y) {
        if(x < 0)
            return 0;
        if(y < 0)
            return 0;
        if(x >= 528)
            return 0;
        if(y >= 160)
            return 0;
        return terrain.isPixelSet(x, y);
    }        
    
    /**
     * Terrain test for the digging skills: 0 outside the level; 99 inside a steel rectangle, and
     * also inside the one-way areas on level id 11 with direction 1 or level id 24 with direction
     * 0; otherwise the probe's result. Edges are inclusive, so a 26-wide steel area at x 100
     * covers x 100 to 126.
     */
    public static final int collisionAt(int x, int y, int direction) {
        if(x < 0)
            return 0;
        if(y < 0)
            return 0;
        if(x >= 528)
            return 0;
        if(y >= 160)
            return 0;
        for(int i = 0; i < steelCount; i++)
            if(x >= steelRects[i][0] && x <= steelRects[i][0] + steelRects[i][2] && y >= steelRects[i][1] && y <= steelRects[i][1] + steelRects[i][3])
                return 99;

        if(direction == 1 && currentLevel == 11)
        {
            for(int j = 0; j < 4; j++)
                if(x >= oneWayLeftAreas[j][0] * 100 / 100 && x <= (oneWayLeftAreas[j][0] + oneWayLeftAreas[j][2]) * 100 / 100 && y >= oneWayLeftAreas[j][1] * 100 / 100 && y <= (oneWayLeftAreas[j][1] + oneWayLeftAreas[j][3]) * 100 / 100)
                    return 99;

        }
        if(direction == 0 && currentLevel == 24)
        {
            for(int k = 0; k < 1; k++)
                if(x >= oneWayRightAreas[k][0] * 100 / 100 && x <= (oneWayRightAreas[k][0] + oneWayRightAreas[k][2]) * 100 / 100 && y >= oneWayRightAreas[k][1] * 100 / 100 && y <= (oneWayRightAreas[k][1] + oneWayRightAreas[k][3]) * 100 / 100)
                    return 99;

        }
        return terrain.isPixelSet(x, y);
    }
    
    public static final int abs(int x) {
         return x >= 0 ? x : -x;
    }
    
    /**
     * Writes ten ints (40 bytes) in the order loadProgress reads them: three unlock counts, audio
     * mode, savedExtra, three completion flags, taxingLocked and difficulty. The store is deleted
     * first, so in the new empty store setRecord(1) fails and addRecord stores the data as record
     * 1. Any failure is swallowed and leaves nothing saved.
     */
    public static final void saveProgress() {
        
        try
        {
            RecordStore.deleteRecordStore("Lemmings");
        }
        catch(RecordStoreException recordstoreexception) { }
        try
        {
            byte b[];
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream;
                (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(unlockedCounts[0]);
                dataoutputstream.writeInt(unlockedCounts[1]);
                dataoutputstream.writeInt(unlockedCounts[2]);
                dataoutputstream.writeInt(audioMode);
                dataoutputstream.writeInt(savedExtra);
                dataoutputstream.writeInt(completed[0]);
                dataoutputstream.writeInt(completed[1]);
                dataoutputstream.writeInt(completed[2]);
                dataoutputstream.writeInt(taxingLocked);
                dataoutputstream.writeInt(difficulty);
                b = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
            }
            catch(IOException ioexception)
            {
                // A stream error becomes a RecordStoreException so the outer catch ends the save
                // quietly.
                throw new RecordStoreException();
            }
            try
            {
                recordStore = RecordStore.openRecordStore("Lemmings", true);
            }
            catch(RecordStoreException recordstoreexception1) { return; }

            try
            {
                recordStore.setRecord(1, b, 0, b.length);
            }
            catch(RecordStoreException recordstoreexception2)
            {
                try
                {
                    recordStore.addRecord(b, 0, b.length);
                }
                catch(RecordStoreException recordstoreexception4) { }
            }
            if(recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception3) { }
                recordStore = null;
            }
        }
        catch(RecordStoreException recordstoreexception5) { }

    }
    
    /**
     * Reads the record written by saveProgress, creating the store if missing. On a first run
     * record 1 does not exist and the defaults stay; a record shorter than 40 bytes updates only
     * the fields read before its end. The store is closed in every case.
     */
    public static final void loadProgress() {
        try
        {
            recordStore = RecordStore.openRecordStore("Lemmings", true);
            byte[] full;
            if((full = recordStore.getRecord(1)) != null) {
                try
                {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(full);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    unlockedCounts[0] = datainputstream.readInt();
                    unlockedCounts[1] = datainputstream.readInt();
                    unlockedCounts[2] = datainputstream.readInt();
                    audioMode = datainputstream.readInt();
                    savedExtra = datainputstream.readInt();
                    completed[0] = datainputstream.readInt();
                    completed[1] = datainputstream.readInt();
                    completed[2] = datainputstream.readInt();
                    taxingLocked = datainputstream.readInt();
                    difficulty = datainputstream.readInt();
                    datainputstream.close();
                }
                catch(IOException ioexception)
                {
                }
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
        }
        if(recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception1)
            {
            }
            recordStore = null;
        }
    }
    
    /**
     * Draws only the digits of text with the 5 by 7 number sheets (white picks the white one), to
     * the screen or into target; every other character just advances 4 pixels. Returns the x after
     * the last character: "12 3" from x 0 returns 19.
     */
    public static final int drawText(String text, int x, int y,int white, Sprite target) {
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int id = -1;
            if(c != ' ' && c >= '0' && c < ':')
                id = c - 48;
            if(id != -1)
            {
                if(target == null)
                {
                    if(white == 0)
                        canvas.drawSpriteFlipped(numbersSprite, x, y, 5, 7, id * 5, 0, 0);
                    else
                        canvas.drawSpriteFlipped(numbersWhiteSprite, x, y, 5, 7, id * 5, 0, 0);
                } else
                if(white == 0)
                    canvas.drawRegion(numbersSprite, target, id * 5, 0, 5, 7, x, y, 0);
                else
                    canvas.drawRegion(numbersWhiteSprite,target,id * 5, 0, 5, 7, x, y, 0);
                x += 5;
            } else
            {
                x += 4;
            }
        }

        return x;
    }
    
    /**
     * Draws text in 8 by 14 cells of a 16-column font sheet, or only measures it when measureOnly
     * is not 0, and returns the end x. Letters of either case map to ids 10 to 35, digits to 0 to
     * 9, listed punctuation and extended characters to fixed ids; unknown characters advance 4.
     * Falls back to font2 when the main font is not loaded. Example: 'C' is id 12, cell (96, 0).
     */
    public static final int drawFont(String text, int x, int y,int measureOnly, Sprite target, int useFont2) {
        if(fontSprite == null || fontSprite.image == null)
            useFont2 = 1;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int id = -1;
            int trim = 1;
            if(c > '@' && c <= 'Z')
                id = (c - 65) + 10;
            else
            if(c > '`' && c <= 'z')
                id = (c - 97) + 10;
            else
            if(c >= '0' && c < ':')
                id = c - 48;
            else
            {
                if(c == '-')
                    id = 0x24;
                if(c == '%')
                    id = 0x25;
                if(c == ':')
                    id = 0x26;
                if(c == ';')
                    id = 0x27;
                if(c == '@')
                    id = 0x28;
                if(c == '\243')
                    id = 0x29;
                if(c == '.')
                    id = 0x2a;
                if(c == ',')
                    id = 0x2b;
                if(c == '!')
                    id = 0x2c;
                if(c == '?')
                    id = 0x2d;
                if(c == '\'')
                    id = 0x2e;
                if(c == '&')
                    id = 0x2f;
                if(c == '+')
                    id = 0x34;
                if(c == '\\')
                    id = 0x35;
                if(c == '/')
                    id = 0x36;
                if(c == '"')
                    id = 0x37;
                if(c == '*')
                    id = 0x38;
                if(c == '(')
                    id = 0x39;
                if(c == ')')
                    id = 0x3a;
                if(c == '#')
                    id = 0x3b;
                if(c == '<')
                    id = 0x3c;
                if(c == '>')
                    id = 0x3d;
                if(c == '~')
                    id = 0x3e;
                if(c == '\307')
                    id = 0x40;
                if(c == '\311')
                    id = 0x41;
                if(c == '\310')
                    id = 0x42;
                if(c == '\312')
                    id = 0x43;
                if(c == '\300')
                    id = 0x44;
                if(c == '\302')
                    id = 0x45;
                if(c == '\316')
                    id = 0x46;
                if(c == '\324')
                    id = 0x47;
                if(c == '\331')
                    id = 0x48;
                if(c == '\326')
                    id = 0x49;
                if(c == '\334')
                    id = 0x4a;
                if(c == '\304')
                    id = 0x4b;
                if(c == '\337')
                    id = 0x4c;
                if(c == '\301')
                    id = 0x4d;
                if(c == '\321')
                    id = 0x4e;
                if(c == '\315' || c == '\355')
                    id = 0x4f;
                if(c == '\323')
                    id = 0x50;
                if(c == '\332')
                    id = 0x51;
                if(c == '\241')
                    id = 0x52;
                if(c == '\277')
                    id = 0x53;
            }
            if(id != -1)
            {
                // font2 trims one pixel off the left of each glyph and advances 7; ids 22 and 32,
                // the letters M and W, keep all 8.
                if(id == 22 || id == 32)
                    trim = 0;
                if(measureOnly == 0)
                {
                    if(useFont2 == 0)
                    {
                        if(target == null)
                            canvas.drawSpriteFlipped(fontSprite, x, y, 8, 14, (id & 0xf) * 8, (id / 16) * 14, 0);
                        else
                            canvas.drawRegion(fontSprite, target, (id & 0xf) * 8, (id / 16) * 14, 8, 14, x, y, 0);
                    } else
                    if(target == null)
                        canvas.drawSpriteFlipped(font2Sprite, x, y, 8 - trim, 14, (id & 0xf) * 8 + trim, (id / 16) * 14, 0);
                    else
                        canvas.drawRegion(font2Sprite, target, (id & 0xf) * 8 + trim, (id / 16) * 14, 8 - trim, 14, x, y, 0);
                }
                if(useFont2 == 0)
                    x += 8;
                else
                    x += 8 - trim;
            } else
            {
                x += 4;
            }
        }

        return x;
    }
    
    /**
     * Returns 1 if any other living walker is less than 14 pixels away across and less than 8
     * vertically; blockers use it to choose their animation.
     */
    public static final int lemmingNearby(int lemming) {
        for(int i = 0; i < 20; i++)
        {
            if(i != lemming && lemmingAlive[i] != 0 && abs(lemmingX[i] - lemmingX[lemming]) < 14 && abs(lemmingY[i] - lemmingY[lemming]) < 8)
                return 1;
        }
        return 0;
    }
    
    /**
     * When centered is not 0, the text is measured from x and drawn horizontally centred on the
     * screen, and its width is returned; x only serves as the measuring origin. Otherwise it is
     * drawn at x and 0 is returned, so callers needing a width must ask for centring.
     */
    public static final int drawCenteredText(String text, int x, int y, int centered, int useFont2) {
        int width = 0;
        if(centered != 0)
        {
            width = drawFont(text, x, y, 1, null, useFont2) - x;
            drawFont(text, canvas.viewWidth - width >> 1, y, 0, null, useFont2);
        } else
        {
            drawFont(text, x, y, 0, null, useFont2);
        }
        return width;
    }
    
    /**
     * Picks the living walker nearest the cursor's level position by squared distance among the
     * first lemmingTotal slots; if none is alive, hoveredLemming keeps its value.
     */
    public static final void findNearestLemming() {
        int best = -1;
        int bestDist = 99999;
        for(int i = 0; i < lemmingTotal; i++)
        {
            if(lemmingAlive[i] == 0)
                continue;
            int dx = lemmingX[i] - (cursorX + canvas.cameraX);
            int dy = lemmingY[i] - (cursorY + canvas.cameraY);
            int dist;
            if((dist = dx * dx + dy * dy) < bestDist)
            {
                best = i;
                bestDist = dist;
            }
        }

        if(best != -1)
            hoveredLemming = best;
    }
}
