/*
 * Runs a full-screen card-drawing game on one MIDP canvas. The constructor loads fonts, menu art
 * and menu text. startGame launches a thread whose run loop calls the update method for the
 * current screenState about every 62 ms and then repaints, and paint hands each frame to the
 * matching draw method. Key events only set boolean flags, which the update methods read and then
 * reset with clearInput. During play, order holds a permutation of 78 card values that is shuffled
 * while subState is 201, and the player picks positions into order that are stored in
 * chosenIndices. Screens 21, 22 and 23 share substates 201 to 206 and differ only in how many
 * cards are picked (3, 5 or 7) and where they are drawn.
 */
package unnamed;

import Container.GameMidlet;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also the Runnable for its own game thread. Its public fields are shared by two
 * threads: the game thread writes them in the update methods, and the UI thread reads them in
 * paint and sets the key flags in keyPressed and keyReleased.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Wall-clock time taken at the start of each pass of the run loop. A frame runs only once this
     * reaches nextFrameTime.
     */
    public long now;

    public long nextFrameTime;
    /**
     * Target frame period in milliseconds, 62 by default, or about 16 frames a second. Every
     * threshold on frameCounter and stateTimer in this class counts these frames, so changing this
     * value changes all those timings.
     */
    public long frameInterval;
    public GameMidlet midlet;
    public Thread gameThread;
    public static final TextRenderer textRenderer = new TextRenderer();
    public Image fontImage;
    /**
     * Shared reader for the .pak archives. Each user opens an archive, reads its entries in
     * sequence with nextEntry, and closes it before leaving, so entry positions depend on the
     * exact order of those calls.
     */
    public static final PakReader pakReader = new PakReader();
    /**
     * Holds the bytes of the archive entry just read, long enough to decode an Image from them.
     * The constructor and card selection set it back to null afterwards so the bytes can be
     * collected.
     */
    public byte[] buffer;
    /**
     * Asks for one redraw on the screens that otherwise keep their last frame on the display: the
     * help dialog and the card detail substate 206 draw only while this is true, and then reset it
     * to false.
     */
    public boolean needsRepaint;
    /**
     * Number of sprites decoded so far in screen 12. paint reads it to size the progress bar.
     */
    public int loadedCount;
    /**
     * Set by stopGame or by the quit menu item. run checks it at the top of each pass and before
     * repainting, so the thread ends within one pass after it is set.
     */
    public boolean stopped;

    /**
     * Becomes true once substate 205 has run about 13 frames. Until then the spread is drawn face
     * down, and up, down and fire are ignored in 205.
     */
    public boolean inputEnabled;
    /**
     * True while the text panel of substate 206 is showing rather than the enlarged card.
     * Scrolling with up and down works only while it is set.
     */
    public boolean dialogShown;
    /**
     * Maps a position (0..77) to a card value. It starts as the identity, and shuffleOrder
     * permutes positions 0..21 and 22..77 separately. Because of this, values 0..21 always stay in
     * the first 22 positions and values 22..77 stay in the rest, and the drawing code depends on
     * that split.
     */
    public int order[];
    /**
     * Positions into order picked for each slot of the spread, one entry per slot. Each entry
     * starts as 100, which can never match a cursor position: 100 - 22 = 78 is past the last
     * position 55 used in substate 203.
     */
    public int chosenIndices[];
    /**
     * Its meaning depends on subState: a position 0..21 in 202, a position 0..55 (plus 22 gives
     * the index into order) in 203, and a slot of the spread in 205 and 206.
     */
    public int cursor;
    /**
     * Number of slots filled so far. When a mode finishes picking it is lowered by one, so from
     * 204 on it holds the last slot index (2, 4 or 6), and the drawing loops use index <=
     * chosenCount.
     */
    public int chosenCount;
    /**
     * Vertical scroll offset passed to drawText for the description in 206. It is zero or a
     * negative even number, changed in steps of 2.
     */
    public int scrollOffset;
    /**
     * Menu arrow animation step, 0..11. The draw methods use animFrame / 2, so each of the six
     * arrow frames stays on screen for two game frames.
     */
    public int animFrame;
    /**
     * Source for randomBelow. It is seeded from the clock here and seeded again in the
     * constructor.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public Image backgroundImage;
    public Image menuBackground;
    public Image cardImage;
    public Image arrowImage;
    public Image majorImage;
    public Image majorImageAlt;
    /**
     * Four entries. Entry 0 frames the large card and entry 1 frames the small card. Entries 2 and
     * 3 are the splash and credits pictures, released when loading starts in screen 12.
     */
    public Image overlayImages[];
    /**
     * Twelve sprites used to build the large faces of card values 22..77 whose (value - 22) % 14
     * is below 10. Each group of values uses its own three (groups 0 and 2) or two (groups 1 and
     * 3) entries.
     */
    public Image cardSprites[];
    public Image cardSpritesAlt[];
    /**
     * Four sprites for the large faces of values whose (value - 22) % 14 is 10..13, chosen by that
     * remainder minus 10. faceSpritesAlt does the same for small cards.
     */
    public Image faceSprites[];
    public Image faceSpritesAlt[];

    /**
     * Text shown during the shuffle in substate 201. Like every string field here, it is filled by
     * loadText from /res/text.txt.
     */
    public String title;
    /**
     * One title per slot for each spread size: 3, 5 and 7 titles. Substate 206 picks the array by
     * screenState and the entry by cursor.
     */
    public String titles21[];
    public String titles22[];
    public String titles23[];
    /**
     * Names and descriptions of the picked cards, one per slot. They are allocated when a mode is
     * chosen and filled in substate 204 by loadNames and loadDescriptions.
     */
    public String names[];
    public String descriptions[];
    public String footer;

    /**
     * Frames since the current game step began. Mode selection and most substate changes reset it
     * to 0. Thresholds such as frameCounter * 10 > 127 mean 13 frames (130 > 127, while 12 gives
     * 120).
     */
    public int frameCounter;
    /**
     * Time left until the next frame, worked out after the repaint. The thread sleeps one
     * millisecond less than this.
     */
    public long sleepMillis;
    /**
     * Frames spent on the splash or credits screen. Both screens use it for the fade and move on
     * at 80 frames, about 5 seconds.
     */
    public long stateTimer;
    /**
     * Key flags. keyPressed sets them, and keyReleased or clearInput clears them. The update
     * methods read them once per frame, so a press lasts until the frame that handles it.
     */
    public boolean backPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean rightPressed;
    public boolean leftPressed;
    public boolean firePressed;

    /**
     * Current screen: 1 main menu, 2 mode menu, 3 help, 4 quit, 10 splash, 11 credits, 12 sprite
     * loading, and 21, 22, 23 the game with 3, 5 or 7 cards. run and paint both switch on it.
     */
    public int screenState;
    /**
     * Step within a game: 201 shuffle, 202 pick from the 22 low positions, 203 pick from the 56
     * high positions, 204 load texts, 205 browse the spread, 206 show one card.
     */
    public int subState;
    /**
     * Selected item on the main or mode menu. It wraps in both directions and is reset to 0 when
     * moving between menus.
     */
    public int menuIndex;

    public String menuItems[];
    public final String modeItems[];
    public final String helpLines[];

    public DataInputStream resourceStream;
    public byte textBytes[];
    public int lineIndex;
    public int textLength;

    /**
     * One row of 112 translucent black pixels (alpha 0xC0 of 0xFF). drawHelpDialog repeats it for
     * each of the 156 rows to shade the help box.
     */
    public int dialogPixels[];
    /**
     * Byte position in /res/opisanie.txt where the description of each card value starts, indexed
     * by value (78 ascending entries). loadDescriptions copies from there up to the next CR. For
     * example, value 0 starts at byte 1.
     */
    public short descOffsets[] = {
            1,    174,  349,  524,  699,  874,  985,  1087, 1202,
            1396, 1508, 1585, 1777, 1866, 2022, 2189, 2303, 2489,
            2668, 2770, 2949, 3103, 3218, 3378, 3546, 3727, 3838,
            3999, 4144, 4296, 4438, 4610, 4794, 4964, 5043, 5132,
            5287, 5467, 5623, 5811, 6002, 6184, 6318, 6448, 6541,
            6717, 6835, 6916, 7064, 7256, 7377, 7470, 7629, 7810,
            7926, 8077, 8212, 8401, 8593, 8785, 8922, 9002, 9156,
            9275, 9455, 9590, 9763, 9828, 10027, 10206, 10387,
            10512, 10694, 10774, 10973, 11105, 11191, 11379
    };
    /**
     * Byte position in /res/name.txt where the name of each card value starts, indexed by value
     * (78 ascending entries). loadNames reads from there up to the next CR.
     */
    public short nameOffsets[] = {
            1, 10, 15, 32, 45, 56, 72, 84, 103, 115, 126, 141, 147, 159,
            167, 180, 188, 200, 208, 214, 222, 227, 232, 245, 261, 277,
            295, 312, 330, 347, 366, 383, 400, 413, 429, 447, 463, 472,
            484, 496, 510, 523, 537, 550, 565, 578, 591, 600, 612, 626,
            638, 649, 663, 677, 693, 708, 724, 739, 756, 771, 786, 797,
            811, 827, 841, 856, 874, 892, 912, 931, 951, 970, 991, 1010,
            1029,1044,1062,1082 };
    /**
     * Alpha mask laid over the splash picture: 6480 = 120 x 54 pixels. splashAlpha is its current
     * opacity, 255 at the start.
     */
    public int splashPixels[];
    public int splashAlpha;
    /**
     * Alpha mask for the credits picture: 11312 = 112 x 101 pixels. creditsAlpha is its opacity.
     */
    public int creditsPixels[];
    public int creditsAlpha;

    /**
     * Sets the defaults, loads fonts, the first eight entries of /res/res.pak and all menu text.
     * Card sprites wait for screen 12. Any exception while loading is printed, and construction
     * ends with whatever had loaded by then.
     */
    public GameCanvas(GameMidlet midlet)
    {
        gameThread = null;
        fontImage = null;
        loadedCount = 0;
        inputEnabled = false;
        dialogShown = false;
        cursor = 0;
        chosenCount = 0;
        scrollOffset = 0;
        animFrame = 0;
        backgroundImage = null;
        menuBackground = null;
        cardImage = null;
        arrowImage = null;
        majorImage = null;
        majorImageAlt = null;
        overlayImages = new Image[4];
        cardSprites = new Image[12];
        cardSpritesAlt = new Image[12];
        faceSprites = new Image[4];
        faceSpritesAlt = new Image[4];
        title = "";
        titles21 = new String[3];
        titles22 = new String[5];
        titles23 = new String[7];
        names = null;
        descriptions = null;
        footer = "";
        frameCounter = 0;
        sleepMillis = 0L;
        stateTimer = 0L;
        backPressed = false;
        upPressed = false;
        downPressed = false;
        rightPressed = false;
        leftPressed = false;
        firePressed = false;
        // Starts on main-menu codes, but startGame sets screenState to 10 before the thread runs,
        // so the splash comes first.
        screenState = 1;
        subState = 201;
        menuIndex = 0;
        menuItems = new String[3];
        modeItems = new String[3];
        helpLines = new String[9];
        textBytes = null;
        dialogPixels = new int[112];
        splashPixels = new int[6480];
        splashAlpha = 255;
        creditsPixels = new int[11312];
        creditsAlpha = 255;
        buffer = null;
        now = 0L;
        nextFrameTime = 0L;
        frameInterval = 62L;
        needsRepaint = false;
        stopped = false;
        this.midlet = midlet;
        // Seeds the shared generator again so each canvas gets a clock-based shuffle sequence.
        random.setSeed(System.currentTimeMillis());
        setFullScreenMode(true);
        // Identity permutation: position i holds value i until the first shuffle.
        order = new int[78];

        for(int index = 0; index < 78; index++)
            order[index] = index;

        try
        {
            // Entries are read in fixed order: arrow, menu background, game background, card back,
            // then four overlays. Screen 12 skips exactly these eight when it reopens the archive
            // for the card sprites.
            pakReader.open("/res/res.pak", (byte)26, getClass());

            fontImage = Image.createImage("/res/font0.png");
            // Font slot 0 and slot 1 are filled from separate image and layout files. fontImage is
            // reused for both and dropped afterwards, since the renderer gets the image when it
            // loads.
            TextRenderer.load("/res/font0.ini", fontImage, 0, getClass());
            fontImage = Image.createImage("/res/font1.png");
            TextRenderer.load("/res/font1.ini", fontImage, 1, getClass());

            buffer = pakReader.nextEntry();
            arrowImage = Image.createImage(buffer, 0, buffer.length);
            buffer = pakReader.nextEntry();
            menuBackground = Image.createImage(buffer, 0, buffer.length);
            buffer = pakReader.nextEntry();
            backgroundImage = Image.createImage(buffer, 0, buffer.length);
            buffer = pakReader.nextEntry();
            cardImage = Image.createImage(buffer, 0, buffer.length);

            for(int index = 0; index < 4; index++)
            {
                buffer = pakReader.nextEntry();
                overlayImages[index] = Image.createImage(buffer, 0, buffer.length);
            }

            // The archive is closed here and reopened in screen 12, so the splash can start before
            // the card sprites are decoded.
            pakReader.close();
            fontImage = null;
            buffer = null;

            // 0xC0000000 is black at alpha 192 of 255, which darkens the background behind the
            // help text without hiding it.
            for(int index = 0; index < 112; index++)
                dialogPixels[index] = 0xc0000000;

            System.gc();
            TextRenderer.setColor(0xFFFFFFFF);
            // Loads all 32 menu, title, footer and help lines now, so the menus have text before
            // the thread starts.
            loadText();
        }
        catch(Exception ex)
        {
            System.out.println("Images: " + ex);
        }
    }

    /**
     * Game loop on the thread made by startGame. Each due frame runs one update for screenState,
     * then repaints synchronously with serviceRepaints, so update and draw never overlap. The loop
     * leaves only through the stopped check.
     */
    public final void run()
    {
        do
        {
            if(stopped)
                break;
            now = System.currentTimeMillis();
            // When the frame is not yet due, the loop comes straight back here. The sleep below
            // normally keeps that wait short.
            if(now >= nextFrameTime)
            {
                nextFrameTime = now + frameInterval;
                // Keeps frameCounter between 0 and 129. All its thresholds are 17 frames or fewer,
                // so they are reached before it wraps.
                if(frameCounter > 128)
                    frameCounter = 0;
                switch(screenState)
                {
                    // Splash lasts 80 frames or until fire. Its pixel mask is then dropped and
                    // fire is cleared, so the same press does not also skip the credits.
                    case 10:
                    {
                        stateTimer++;
                        if(stateTimer >= 80L || firePressed)
                        {
                            stateTimer = 0L;
                            screenState = 11;
                            splashPixels = null;
                            System.gc();
                            firePressed = false;
                        }
                        break;
                    }
                    case 11:
                    {
                        stateTimer++;
                        if(stateTimer >= 80L || firePressed)
                        {
                            stateTimer = 0L;
                            screenState = 12;
                            creditsPixels = null;
                            System.gc();
                            firePressed = false;
                        }
                        break;
                    }
                    // Decodes the 32 card sprites in one frame. Before that it releases the splash
                    // and credits pictures, which are no longer shown.
                    case 12:
                    {
                        overlayImages[2] = null;
                        overlayImages[3] = null;

                        pakReader.open("/res/res.pak", (byte)26, getClass());
                        // Steps over the eight entries the constructor already decoded, so the
                        // first nextEntry returns the first card sprite.
                        pakReader.skip(8);

                        for(int index = 0; index < cardSprites.length; index++)
                        {
                            buffer = pakReader.nextEntry();
                            cardSprites[index] = Image.createImage(buffer, 0, buffer.length);
                            loadedCount++;
                            // Repaints after each sprite so the progress bar in paint grows while
                            // the blocking loads run on this thread.
                            repaint();
                            serviceRepaints();
                        }
                        for(int index = 0; index < cardSpritesAlt.length; index++)
                        {
                            buffer = pakReader.nextEntry();
                            cardSpritesAlt[index] = Image.createImage(buffer, 0, buffer.length);
                            loadedCount++;
                            repaint();
                            serviceRepaints();
                        }
                        for(int index = 0; index < faceSprites.length; index++)
                        {
                            buffer = pakReader.nextEntry();
                            faceSprites[index] = Image.createImage(buffer, 0, buffer.length);
                            loadedCount++;
                            repaint();
                            serviceRepaints();
                        }
                        for(int index = 0; index < faceSpritesAlt.length; index++)
                        {
                            buffer = pakReader.nextEntry();
                            faceSpritesAlt[index] = Image.createImage(buffer, 0, buffer.length);
                            loadedCount++;
                            repaint();
                            serviceRepaints();
                        }

                        pakReader.close();
                        // Goes to the main menu once all sprites are in memory.
                        screenState = 1;
                        break;
                    }
                    case 21:
                    case 22:
                    case 23:
                    {
                        updateGame();
                        break;
                    }
                    // Both menus animate their arrows by stepping animFrame through 0..11 and
                    // wrapping.
                    case 2:
                    {
                        updateModeMenu();
                        animFrame++;
                        if(animFrame == 12)
                            animFrame = 0;
                        break;
                    }
                    case 1:
                    {
                        updateMainMenu();
                        animFrame++;
                        if(animFrame == 12)
                            animFrame = 0;
                        break;
                    }
                    case 3:
                    {
                        updateHelp();
                        break;
                    }
                    case 4:
                    {
                        midlet.quit();
                        break;
                    }
                }
                // When quit was chosen in this frame, the repaint and sleep are skipped and the
                // loop ends at its next check.
                if(!stopped)
                {
                    repaint();
                    serviceRepaints();
                    // Sleeps what is left of the frame minus one millisecond. For example, if a
                    // frame is due at T+62 and the update and draw finish at T+20, it sleeps 41
                    // ms. If 2 ms or less remain, it does not sleep.
                    sleepMillis = nextFrameTime - System.currentTimeMillis();
                    try
                    {
                        if(sleepMillis > 2L)
                            Thread.sleep(sleepMillis - 1L);
                    }
                    catch(Exception ex)
                    {
                        System.out.println("Try to sleep: " + ex);
                    }
                    frameCounter++;
                }
            }
        } while(true);
    }

    /**
     * Draws the current screen. It is called by repaint and serviceRepaints from the run loop.
     * Screen 4 and unknown codes draw nothing.
     */
    public final void paint(Graphics graphics)
    {
        switch(screenState)
        {
            case 1:
                drawMainMenu(graphics);
                return;

            case 2:
                drawModeMenu(graphics);
                return;

            case 3:
                drawHelpDialog(graphics);
                return;

            case 10:
                drawSplash(graphics);
                return;

            case 11:
                drawCredits(graphics);
                return;

            case 21:
            case 22:
            case 23:
                drawGame(graphics);
                return;

            case 12:
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(0, 250, 250);
                // Progress bar width is 112 x loaded / 32, the total of the four sprite arrays (12
                // + 12 + 4 + 4). After 8 sprites it is 112 x 8 / 32 = 28 pixels, and it fills the
                // 112-pixel frame once all 32 are loaded.
                graphics.fillRect(10, 63, (112 * loadedCount) / (cardSprites.length + cardSpritesAlt.length + faceSprites.length + faceSpritesAlt.length), 5);
                graphics.setColor(250, 250, 0);
                graphics.drawRect(10, 63, 112, 5);
                return;
        }
    }

    /**
     * Creates and starts the game thread on the splash screen. The thread runs this canvas's run
     * method.
     */
    public final void startGame()
    {
        gameThread = new Thread(this);
        screenState = 10;
        menuIndex = 0;
        gameThread.start();
    }

    /**
     * Stops the loop through the stopped flag. Dropping the reference does not stop the thread;
     * run returns at its next check.
     */
    public final void stopGame()
    {
        stopped = true;
        gameThread = null;
    }

    /**
     * Main menu step: up and down move through the three items with wrap-around, and fire acts on
     * the current one. For example, up on item 0 gives -1, which wraps to 2.
     */
    public final void updateMainMenu()
    {
        if(upPressed)
            menuIndex--;
        if(downPressed)
            menuIndex++;
        if(menuIndex > menuItems.length - 1)
            menuIndex = 0;
        if(menuIndex < 0)
            menuIndex = menuItems.length - 1;
        if(firePressed)
            switch(menuIndex)
            {
                case 0:
                    screenState = 2;
                    menuIndex = 0;
                    break;

                case 1:
                    // The help screen draws only while needsRepaint is true, so it must be set
                    // before switching to screen 3.
                    needsRepaint = true;
                    screenState = 3;
                    break;

                case 2:
                    // Sets stopped before quitting so the run loop does no more frames.
                    stopped = true;
                    midlet.quit();
                    break;
            }
        // Clearing every flag each frame turns a held key into one step: the next step needs a new
        // keyPressed.
        clearInput();
    }

    /**
     * Draws the main menu: a box with the current item's text, plus two animated arrows above and
     * below it.
     */
    public final void drawMainMenu(Graphics graphics)
    {
        TextRenderer.setFont(1);
        TextRenderer.bindGraphics(graphics);

        graphics.drawImage(menuBackground, 0, 0, 20);
        TextRenderer.fillArea(10, 58, 112, 30);
        TextRenderer.drawText(menuItems[menuIndex], 0, 3, true);
        // Each arrow is a 7 x 4 clip window. With step f = animFrame / 2, the top arrow shows the
        // strip's slice f (image x = 7f under the clip), and the bottom arrow, drawn from x = 21 -
        // 7f, shows slice 6 + f. The arrow image therefore holds twelve 7-pixel slices side by
        // side.
        graphics.setClip(63, 56, 7, 4);
        graphics.drawImage(arrowImage, 63 - (animFrame / 2) * 7, 56, 0);
        graphics.setClip(63, 90, 7, 4);
        graphics.drawImage(arrowImage, 21 - (animFrame / 2) * 7, 90, 0);
    }

    /**
     * Mode menu step. Back returns to the main menu. Fire starts a game of 3, 5 or 7 cards, sizes
     * the per-slot arrays, and fills chosenIndices with the empty marker 100. Each game starts in
     * substate 201, the value set on leaving a game or at construction.
     */
    public final void updateModeMenu()
    {
        if(backPressed)
        {
            screenState = 1;
            menuIndex = 0;
            return;
        }
        if(upPressed)
            menuIndex--;
        if(downPressed)
            menuIndex++;
        if(menuIndex > modeItems.length - 1)
            menuIndex = 0;
        if(menuIndex < 0)
            menuIndex = modeItems.length - 1;
        
        if(firePressed)
        {
           switch(menuIndex)
            {
                case 0:
                    frameCounter = 0;
                    screenState = 21;
                    cursor = 0;

                    // Arrays are made new for each game, so the slot count always matches
                    // screenState; the drawing and loading code index them up to that length.
                    chosenIndices = new int[3];
                    names         = new String[3];
                    descriptions  = new String[3];
                    
                    for(int i = 0; i < 3; i++)
                        chosenIndices[i] = 100;
                    break;

                case 1:
                    frameCounter = 0;
                    screenState = 22;
                    cursor = 0;

                    names         = new String[5];
                    descriptions  = new String[5];
                    chosenIndices = new int[5];
                    
                    for(int i = 0; i < 5; i++)
                        chosenIndices[i] = 100;
                    break;

                case 2:
                    frameCounter = 0;
                    cursor = 0;
                    screenState = 23;
                    
                    names         = new String[7];
                    descriptions  = new String[7];
                    chosenIndices = new int[7];
                    for(int i = 0; i < 7; i++) chosenIndices[i] = 100;
                    break;
            }
        }
        
        clearInput();
    }

    /**
     * Draws the mode menu like the main menu. Item 1 gets a narrower box (76 instead of 116 pixels
     * wide), centered by starting it 20 pixels further right.
     */
    public final void drawModeMenu(Graphics graphics)
    {
        TextRenderer.setFont(1);
        TextRenderer.bindGraphics(graphics);
        
        graphics.drawImage(menuBackground, 0, 0, 20);
        
        if(menuIndex == 1)
            TextRenderer.fillArea(28, 55, 76, 30);
        else
            TextRenderer.fillArea(8, 55, 116, 30);
        
        TextRenderer.drawText(modeItems[menuIndex], 0, 3, true);
        graphics.setClip(63, 52, 7, 4);
        graphics.drawImage(arrowImage, 63 - (animFrame / 2) * 7, 52, 0);
        graphics.setClip(63, 87, 7, 4);
        graphics.drawImage(arrowImage, 21 - (animFrame / 2) * 7, 87, 0);
    }

    /**
     * The help screen waits only for fire and then returns to the main menu.
     */
    public final void updateHelp()
    {
        if(firePressed)
            screenState = 1;
        clearInput();
    }

    /**
     * Draws the help box once per request. Later frames with needsRepaint false draw nothing and
     * leave the previous picture on screen.
     */
    public final void drawHelpDialog(Graphics graphics)
    {
        if(needsRepaint)
        {
            graphics.drawImage(menuBackground, 0, 0, 20);
            graphics.setClip(10, 10, 112, 156);

            // Blends the one-row translucent strip 156 times, one screen row each, instead of
            // keeping a 112 x 156 pixel buffer.
            for(int index = 0; index < 156; index++)
                graphics.drawRGB(dialogPixels, 0, 10, 10, 10 + index, 112, 1, true);

            graphics.setColor(0xFFFFFF);
            graphics.drawRect(10, 10, 111, 155);
            TextRenderer.setFont(1);
            TextRenderer.bindGraphics(graphics);
            TextRenderer.setColor(0xFFFFFFFF);

            // Help lines are 12 pixels apart starting at y = 20, so the nine lines fit in the box
            // of height 156 that starts at y = 10.
            for(int index = 0; index < helpLines.length; index++)
                TextRenderer.drawLabel(helpLines[index], 15, 20 + index * 12, 20);
            
            needsRepaint = false;
        }
    }

    /**
     * Game step for screens 21 to 23, driven by subState. Any exception is caught and printed so
     * one bad frame does not end the loop.
     */
    public final void updateGame()
    {
        try
        {
            // Back leaves the game at any step and resets the per-game counters and flags, so the
            // next mode choice starts again from the shuffle.
            if(backPressed)
            {
                inputEnabled = false;
                dialogShown = false;
                scrollOffset = 0;
                screenState = 2;
                subState = 201;
                chosenCount = 0;
                frameCounter = 0;
                clearInput();
                return;
            }
            
            switch(subState)
            {
                // Reshuffles on every frame while the title shows. After 13 frames it goes to
                // picking: the 5- and 3-card games start in the 56 high positions, and the 7-card
                // game first takes one card from the 22 low positions.
                case 201:
                    shuffleOrder();
                    if(frameCounter * 10 > 127)
                        switch(screenState)
                        {
                            case 21:
                            case 22:
                                subState = 203;
                                break;

                            case 23:
                                subState = 202;
                                break;
                        }
                    break;

                // Picking one card from positions 0..21, which always hold values 0..21. Left and
                // right wrap the cursor at both ends.
                case 202:
                    if(leftPressed) cursor--;
                    if(rightPressed) cursor++;
                    if(cursor > 21) cursor = 0;
                    if(cursor < 0) cursor = 21;
                    if(firePressed)
                    {
                        clearInput();
                        // Stores the position, not the value. The value is looked up as
                        // order[position] whenever the card is drawn or its texts are loaded.
                        chosenIndices[chosenCount] = cursor;
                        // Each archive /res/N.pak holds six cards of two images each. For example,
                        // value 13 opens /res/2.pak (13 / 6) and skips 2 entries (13 % 6 = 1,
                        // times 2), reading the third and fourth entries. Only one such card is
                        // ever picked, so majorImage and majorImageAlt serve every drawing of it.
                        pakReader.open("/res/" + (order[cursor] / 6) + ".pak", (byte)26, getClass());
                        pakReader.skip((order[cursor] % 6) * 2);
                        buffer = pakReader.nextEntry();
                        majorImage = Image.createImage(buffer, 0, buffer.length);
                        buffer = pakReader.nextEntry();
                        majorImageAlt = Image.createImage(buffer, 0, buffer.length);

                        pakReader.close();

                        buffer = null;
                        chosenCount++;
                        cursor++;

                        // In the 7-card game this pick fills slot 0 and picking goes on in 203. In
                        // the 5-card game it is the fifth and last pick (slot 4), so chosenCount
                        // is lowered back to the last slot index 4 and texts are loaded next.
                        switch(screenState)
                        {
                            case 23:
                                frameCounter = 0;
                                cursor = 0;
                                subState = 203;
                                break;

                            case 22:
                                cursor = 0;
                                subState = 204;
                                frameCounter = 0;
                                chosenCount--;
                                break;
                        }
                    }
                    break;

                case 203:
                    // Move the cursor past cards that have already been chosen
                    if(leftPressed) cursor--;
                    // A match moves the cursor one more step and resets index to -1, so after the
                    // loop's increment the scan starts again at slot 0. A run of neighbouring
                    // picked positions is stepped over as a whole. For example, with positions 10
                    // and 11 taken, left from 12 gives 11, then 10, then 9. The extra slot
                    // chosenIndices[chosenCount] holds the marker 100 and never matches.
                    for(int index = 0; index < chosenCount + 1; index++)
                        if(chosenIndices[index] - 22 == cursor)
                        {
                            cursor--;
                            index = -1;
                        }

                    if(rightPressed) cursor++;
                    // The right move wraps past 55 to 0 and then skips taken positions to the
                    // right. The left move can leave -1, which the next check wraps to 55 before
                    // skipping taken positions to the left.
                    if(cursor > 55) cursor = 0;

                    for(int index = 0; index < chosenCount + 1; index++)
                        if(chosenIndices[index] - 22 == cursor)
                        {
                            cursor++;
                            index = -1;
                        }
                    
                    if(cursor < 0) cursor = 55;
                    for(int index = 0; index < chosenCount + 1; index++)
                        if(chosenIndices[index] - 22 == cursor)
                        {
                            cursor--;
                            index = -1;
                        }
                    
                    if(firePressed)
                    {
                        clearInput();
                        // Stores position cursor + 22 so the index covers the 56 high positions of
                        // order.
                        chosenIndices[chosenCount] = cursor + 22;
                        chosenCount++;
                        cursor++;
                        
                        // Picking ends at 3 cards for screen 21 and 7 for screen 23, with
                        // chosenCount then lowered to the last slot index. Screen 22 stops after 4
                        // cards here and takes its fifth from the low positions in 202, which is
                        // why it neither lowers chosenCount nor resets frameCounter.
                        switch(screenState)
                        {
                            case 21:
                                if(chosenCount > 2)
                                {
                                    frameCounter = 0;
                                    cursor = 0;
                                    chosenCount--;
                                    subState = 204;
                                }
                                break;

                            case 23:
                                if(chosenCount > 6)
                                {
                                    cursor = 0;
                                    chosenCount--;
                                    subState = 204;
                                    frameCounter = 0;
                                    return;
                                }
                                break;

                            case 22:
                                if(chosenCount > 3)
                                {
                                    cursor = 0;
                                    subState = 202;
                                    return;
                                }
                                break;
                        }
                    }
                    // After a pick the cursor sits on the position just taken, so this pass moves
                    // it right to the next free one.
                    for(int index = 0; index < chosenCount + 1; index++)
                        if(chosenIndices[index] - 22 == cursor)
                        {
                            cursor++;
                            index = -1;
                        }
                    break;

                // Draws the footer first with a synchronous repaint, because the two text loads
                // below block this thread. Then it moves straight on to browsing.
                case 204:
                    repaint();
                    serviceRepaints();
                    loadNames();
                    loadDescriptions();
                    subState = 205;
                    break;

                // Browsing the finished spread. After 13 frames (frameCounter * 10 > 128) the
                // cards turn face up and input is accepted. Fire opens the detail view of the slot
                // under the cursor.
                case 205:
                    if(frameCounter * 10 > 128)
                        inputEnabled = true;
                    if(downPressed && inputEnabled)
                        cursor++;
                    if(upPressed && inputEnabled)
                        cursor--;
                    if(firePressed && inputEnabled)
                    {
                        needsRepaint = true;
                        subState = 206;
                        frameCounter = 0;
                    }
                    // Wraps the cursor within the slots of each spread: 0..2, 0..4 or 0..6. In
                    // screens 21 and 22, when no wrap to 0 happens, the checks of the larger sizes
                    // that follow change nothing, because the cursor is already in range.
                    switch(screenState)
                    {
                        case 21:
                            if(cursor < 0)
                                cursor = 2;
                            if(cursor > 2)
                            {
                                cursor = 0;
                                break;
                            }

                        case 22:
                            if(cursor < 0)
                                cursor = 4;
                            if(cursor > 4)
                            {
                                cursor = 0;
                                break;
                            }

                        case 23:
                            if(cursor < 0)
                                cursor = 6;
                            if(cursor > 6)
                                cursor = 0;
                            break;
                    }
                    clearInput();
                    break;

                // Detail view. About 17 frames after entry (frameCounter * 8 > 128, since 16 x 8 =
                // 128 does not pass) the enlarged card gives way to the text panel, which is
                // redrawn every frame from then on.
                case 206:
                    if(frameCounter * 8 > 128)
                    {
                        needsRepaint = true;
                        dialogShown = true;
                    }
                    // Fire moves to the next slot and returns to browsing with the scroll reset,
                    // so the following fire in 205 opens that next card.
                    if(firePressed)
                    {
                        needsRepaint = true;
                        cursor++;
                        
                        switch(screenState)
                        {
                            case 21:
                                if(cursor > 3) cursor = 0;
                                break;

                            case 22:
                                if(cursor > 5) cursor = 0;
                                break;

                            case 23:
                                if(cursor > 7) cursor = 0;
                                break;
                        }

                        scrollOffset = 0;
                        dialogShown = false;
                        clearInput();
                        subState = 205;
                    }
                    if(dialogShown && downPressed)
                    {
                        needsRepaint = true;
                        // Limits scrolling to about one step of 7 per 15 characters beyond six
                        // lines. For a 150-character description the bound is -(10 - 6) = -4.
                        // scrollOffset goes 0, -2, ..., -28 and stops there, because -28 / 7 = -4
                        // is not above -4, while -26 / 7 truncates to -3. A text under 90
                        // characters gets a positive bound and does not scroll.
                        if(scrollOffset / 7 > -(descriptions[cursor].length() / 15 - 6))
                            scrollOffset -= 2;
                    }
                    if(dialogShown && upPressed)
                    {
                        needsRepaint = true;
                        
                        // Up scrolls back by 2 until the offset returns to 0.
                        if(scrollOffset < 0)
                            scrollOffset += 2;
                    }
                    break;
            }
        }
        catch(Exception ex)
        {
            System.out.println("Run game:" + ex);
        }
    }

    /**
     * Draws the game screen for the current subState. Most steps redraw the background each frame.
     * The detail view redraws only when needsRepaint asks for it and otherwise leaves the screen
     * as it is.
     */
    public final void drawGame(Graphics graphics)
    {
        try
        {
            if(!(subState == 206 && !needsRepaint))
                graphics.drawImage(backgroundImage, 0, 0, 20);

            boolean isFree = true;
            switch(subState)
            {
                // The first detail frame shows the card enlarged at the screen center (66, 88)
                // with drawFaceCard. Once dialogShown is set, each redraw shows the slot title,
                // the card name, a small copy of the card and the scrollable description.
                case 206:
                    if(needsRepaint)
                    {
                        needsRepaint = false;
                        if(dialogShown)
                        {
                            TextRenderer.setFont(0);
                            TextRenderer.bindGraphics(graphics);
                            TextRenderer.fillArea(35, 20, 92, 48);
                            // Spacing is set to -2 for the title and put back to -1 before the
                            // name is drawn. The renderer's spacing stays as last set, so it must
                            // be set again whenever a later text depends on it.
                            TextRenderer.setSpacing(-2);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(33, 20, 96, 50);
                            switch(screenState)
                            {
                                case 21:
                                    TextRenderer.drawText(titles21[cursor], 0, 3, true);
                                    break;

                                case 22:
                                    TextRenderer.drawText(titles22[cursor], 0, 3, true);
                                    break;

                                case 23:
                                    TextRenderer.drawText(titles23[cursor], 0, 3, true);
                                    break;

                                default:
                                    break;
                            }
                            TextRenderer.setSpacing(-1);
                            TextRenderer.setFont(1);
                            TextRenderer.drawLabel(names[cursor], 66, 3, 17);
                            graphics.setColor(0xFFFFFF);
                            drawSmallCard(15, 45, order[chosenIndices[cursor]], graphics);
                            drawDescription(graphics, cursor);
                        }
                        else
                            drawFaceCard(66, 88, order[chosenIndices[cursor]], graphics);
                    }
                    break;

                case 204:
                    TextRenderer.setFont(0);
                    TextRenderer.bindGraphics(graphics);
                    TextRenderer.setColor(0xFFFFFFFF);
                    TextRenderer.drawLabel(footer, 66, 88, 3);
                    break;

                case 205:
                    // Browsing view. Face-up spreads highlight the slot under the cursor with a
                    // yellow rectangle drawn before the card.
                    switch(screenState)
                    {
                        case 22:
                            if(inputEnabled)
                            {
                                switch(cursor)
                                {
                                    case 0:
                                        graphics.setColor(0xffff00);
                                        // Each highlight is 33 x 49, which frames the 29 x 45
                                        // small card with a 2-pixel border. The card at (31, 85)
                                        // fills 17..45 by 63..107, inside the highlight at 15..47
                                        // by 61..109.
                                        graphics.fillRect(15, 61, 33, 49);
                                        break;

                                    case 1:
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(85, 61, 33, 49);
                                        break;

                                    case 2:
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(50, 7, 33, 49);
                                        break;

                                    case 3:
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(50, 115, 33, 49);
                                        break;

                                    case 4:
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(50, 61, 33, 49);
                                        break;
                                }
                                // The 5-card layout is a cross: slots 0 and 1 at left and right, 2
                                // at the top, 3 at the bottom, and 4, the card taken from the low
                                // positions, in the center.
                                drawSmallCard(31, 85, order[chosenIndices[0]], graphics);
                                drawSmallCard(101, 85, order[chosenIndices[1]], graphics);
                                drawSmallCard(66, 31, order[chosenIndices[2]], graphics);
                                drawSmallCard(66, 139, order[chosenIndices[3]], graphics);
                                drawSmallCard(66, 85, order[chosenIndices[4]], graphics);
                            }
                            else
                            {
                                // Face down, the spread shows card backs, plus a row of backs for
                                // the positions 0..21 that no slot holds, spaced 4 pixels apart
                                // from x = 13.
                                graphics.drawImage(cardImage, 41, 46, 17);
                                graphics.drawImage(cardImage, 91, 46, 17);
                                graphics.drawImage(cardImage, 66, 12, 17);
                                graphics.drawImage(cardImage, 66, 80, 17);
                                graphics.drawImage(cardImage, 66, 46, 17);

                                for(int index = 0; index < 22; index++)
                                {
                                    for(int j = 0; j < chosenCount + 1; j++)
                                        if(chosenIndices[j] == index)
                                            isFree = false;
                                    if(isFree) graphics.drawImage(cardImage, 13 + 4 * index, 133, 20);
                                    isFree = true;
                                }
                            }
                            break;

                        case 21:
                            if(inputEnabled)
                            {
                                // The 3-card spread is a column at x = 66 with card centers 54
                                // pixels apart: y = 31, 85 and 139.
                                for(int index = 0; index <= chosenCount; index++)
                                {
                                    if(index == cursor)
                                    {
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(50, 7 + index * 54, 33, 49);
                                    }
                                    drawSmallCard(66, 9 + index * 54 + 22, order[chosenIndices[index]], graphics);
                                }
                            }
                            else
                            {
                                for(int index = 0; index <= chosenCount; index++)
                                    graphics.drawImage(cardImage, 66, 12 + index * 34, 17);
                                // The row below the spread shows one back for each of the 56 high
                                // positions not picked, 2 pixels apart from x = 1, so the backs
                                // overlap.
                                for(int index = 0; index < 56; index++)
                                {
                                    for(int j = 0; j < chosenCount + 1; j++)
                                        if(chosenIndices[j] - 22 == index)
                                            isFree = false;
                                    if(isFree) graphics.drawImage(cardImage, 1 + 2 * index, 133, 20);
                                    isFree = true;
                                }
                            }
                            break;

                        case 23:
                            if(inputEnabled)
                            {
                                if(cursor == 0)
                                {
                                    graphics.setColor(0xffff00);
                                    graphics.fillRect(50, 61, 33, 49);
                                }
                                // The 7-card layout puts slot 0 in the center, slots 1 to 3 down
                                // the right column (y = 31, 85, 139), and slots 4 to 6 up the left
                                // column (y = 139, 85, 31).
                                drawSmallCard(66, 85, order[chosenIndices[0]], graphics);
                                for(int index = 1; index < 4; index++)
                                {
                                    if(index == cursor)
                                    {
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(85, 7 + (index - 1) * 54, 33, 49);
                                    }
                                    drawSmallCard(101, 9 + (index - 1) * 54 + 22, order[chosenIndices[index]], graphics);
                                }
                                for(int index = 4; index < 7; index++)
                                {
                                    if(index == cursor)
                                    {
                                        graphics.setColor(0xffff00);
                                        graphics.fillRect(15, 115 - (index - 4) * 54, 33, 49);
                                    }
                                    drawSmallCard(31, 117 - (index - 4) * 54 + 22, order[chosenIndices[index]], graphics);
                                }
                            }
                            else
                            {
                                graphics.drawImage(cardImage, 66, 46, 17);
                                for(int index = 1; index < 4; index++)
                                    graphics.drawImage(cardImage, 91, 12 + (index - 1) * 34, 17);
                                for(int index = 4; index < 7; index++)
                                    graphics.drawImage(cardImage, 41, 80 - (index - 4) * 34, 17);
                                for(int index = 0; index < 56; index++)
                                {
                                    for(int j = 0; j < chosenCount + 1; j++)
                                        if(chosenIndices[j] - 22 == index)
                                            isFree = false;
                                    if(isFree) graphics.drawImage(cardImage, 1 + 2 * index, 133, 20);
                                    isFree = true;
                                }
                            }
                            break;
                    }
                    break;

                // Picking from the low positions. In the 5-card game the four cards already placed
                // are shown as backs at their cross positions.
                case 202:
                    switch(screenState)
                    {
                        case 22:
                            if(chosenCount > 4)
                                graphics.drawImage(cardImage, 66, 55, 17);
                            for(int index = 0; index <= chosenCount - 1; index++)
                                switch(index)
                                {
                                    case 0:
                                        graphics.drawImage(cardImage, 41, 46, 17);
                                        break;

                                    case 1:
                                        graphics.drawImage(cardImage, 91, 46, 17);
                                        break;

                                    case 2:
                                        graphics.drawImage(cardImage, 66, 12, 17);
                                        break;

                                    case 3:
                                        graphics.drawImage(cardImage, 66, 80, 17);
                                        break;
                                }
                            break;
                    }
                    for(int index = 0; index < 22; index++)
                    {
                        for(int j = 0; j < chosenCount + 1; j++)
                            if(chosenIndices[j] == index) isFree = false;
                        // The card under the cursor is drawn at y = 128 instead of 133, 5 pixels
                        // higher. Positions already held by a slot are left out of the row.
                        if(isFree) if(index == cursor) graphics.drawImage(cardImage, 13 + 4 * index, 128, 20); else graphics.drawImage(cardImage, 13 + 4 * index, 133, 20);
                        isFree = true;
                    }
                    break;

                // Picking from the high positions. Each spread shows backs for the slots filled so
                // far, in the same places the face-up layout uses in 205.
                case 203:
                    switch(screenState)
                    {
                        case 22:
                            for(int index = 0; index <= chosenCount - 1; index++)
                                switch(index)
                                {
                                    case 0:
                                        graphics.drawImage(cardImage, 41, 46, 17);
                                        break;

                                    case 1:
                                        graphics.drawImage(cardImage, 91, 46, 17);
                                        break;

                                    case 2:
                                        graphics.drawImage(cardImage, 66, 12, 17);
                                        break;

                                    case 3:
                                        graphics.drawImage(cardImage, 66, 80, 17);
                                        break;
                                }
                            break;

                        case 21:
                            for(int index = 0; index <= chosenCount - 1; index++)
                                graphics.drawImage(cardImage, 66, 12 + index * 34, 17);
                            break;

                        case 23:
                            // In the 7-card game slot 0 is always filled before this step, so its
                            // center back is drawn unconditionally.
                            graphics.drawImage(cardImage, 66, 46, 17);
                            for(int index = 1; index <= chosenCount - 1; index++)
                            {
                                if(index < 4)
                                    graphics.drawImage(cardImage, 91, 12 + (index - 1) * 34, 17);
                                if(index >= 4)
                                    graphics.drawImage(cardImage, 41, 80 - (index - 4) * 34, 17);
                            }
                            break;
                    }
                    for(int index = 0; index < 56; index++)
                    {
                        for(int j = 0; j < chosenCount + 1; j++)
                            if(chosenIndices[j] - 22 == index) isFree = false;
                        if(isFree) if(index == cursor) graphics.drawImage(cardImage, 1 + 2 * index, 128, 20); else graphics.drawImage(cardImage, 1 + 2 * index, 133, 20);
                        isFree = true;
                    }
                    break;

                // Shuffle step: the game title is shown in a box over the background.
                case 201:
                    TextRenderer.setFont(1);
                    TextRenderer.bindGraphics(graphics);
                    TextRenderer.fillArea(6, 68, 120, 40);
                    TextRenderer.drawText(title, 0, 3, true);
                    break;
            }
        }
        catch(Exception ex)
        {
            System.out.println("Draw game:" + ex);
        }
    }

    /**
     * Draws the description panel for one slot under the card name. scrollOffset is passed to
     * drawText, so the text moves as the player scrolls in 206.
     */
    public final void drawDescription(Graphics graphics, int cursor)
    {
        TextRenderer.setFont(0);
        TextRenderer.bindGraphics(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(1, 75, 128, 96);
        TextRenderer.fillArea(3, 77, 124, 92);
        TextRenderer.drawText(descriptions[cursor], scrollOffset, 17, true);
    }

    /**
     * Reads /res/text.txt in two passes and splits it into lines. The sections come in fixed
     * order: 3 main menu lines, 3 mode lines, title, 3, 5 and 7 slot titles, footer, and 9 help
     * lines, 32 lines in all. Moving or adding a line shifts every later field.
     */
    public final void loadText()
    {
        try
        {
            textLength = 0;
            resourceStream = new DataInputStream(getClass().getResourceAsStream("/res/text.txt"));

            try
            {
                // First pass counts the bytes by reading until readByte throws at end of stream.
                // The exception closes the stream and ends the count.
                do
                {
                    resourceStream.readByte();
                    textLength++;
                } while(true);
            }
            catch(Exception ex)
            {
                resourceStream.close();
            }
            textBytes = new byte[textLength];
            try
            {
                // Second pass opens a new stream, because the first one is used up and closed, and
                // fills the buffer of the counted size.
                resourceStream = new DataInputStream(getClass().getResourceAsStream("/res/text.txt"));
                resourceStream.readFully(textBytes);
                resourceStream.close();
            }
            catch(Exception ex)
            {
                System.out.println("Opening res.txt: " + ex);
            }

            // The first byte of the file is skipped; each CR is followed by a byte that is skipped too
            int location = 0;

            // Load main menu
            for(lineIndex = 0, menuItems[lineIndex] = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    // With a CR at position p, location becomes p + 1 here and p + 2 at the loop's
                    // next test, the first byte of the next line. Stopping after the last line
                    // leaves location at p + 1, so the next section begins the same way.
                    lineIndex++;
                    location++;
                    if(lineIndex >= menuItems.length)
                        break;
                    menuItems[lineIndex] = "";
                } else {
                    menuItems[lineIndex] = menuItems[lineIndex] + TextRenderer.decodeByte(textBytes[location]);
                }

            // Load mode menu
            for(lineIndex = 0, modeItems[lineIndex] = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    lineIndex++;
                    location++;
                    if(lineIndex >= modeItems.length)
                        break;
                    modeItems[lineIndex] = "";
                } else {
                    modeItems[lineIndex] = modeItems[lineIndex] + TextRenderer.decodeByte(textBytes[location]);
                }

            // Load game title
            for(title = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    // Single-line sections stop at their first CR and leave location where a
                    // multi-line section does, so the following section still starts two bytes
                    // after the CR.
                    location++;
                    break;
                }
                else
                    title += TextRenderer.decodeByte(textBytes[location]);

            // Load position titles for mode 21
            for(lineIndex = 0, titles21[lineIndex] = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    lineIndex++;
                    location++;
                    if(lineIndex >= titles21.length)
                        break;
                    titles21[lineIndex] = "";
                } else {
                    titles21[lineIndex] = titles21[lineIndex] + TextRenderer.decodeByte(textBytes[location]);
                }

            // Load position titles for mode 22
            for(lineIndex = 0, titles22[lineIndex] = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    lineIndex++;
                    location++;
                    if(lineIndex >= titles22.length)
                        break;
                    titles22[lineIndex] = "";
                } else {
                    titles22[lineIndex] = titles22[lineIndex] + TextRenderer.decodeByte(textBytes[location]);
                }

            // Load position titles for mode 23
            for(lineIndex = 0, titles23[lineIndex] = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    lineIndex++;
                    location++;
                    if(lineIndex >= titles23.length)
                        break;
                    titles23[lineIndex] = "";
                } else {
                    titles23[lineIndex] = titles23[lineIndex] + TextRenderer.decodeByte(textBytes[location]);
                }

            // Load footer
            for(footer = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    location++;
                    break;
                }
                else
                    footer += TextRenderer.decodeByte(textBytes[location]);

            // Load help texts
            for(lineIndex = 0, helpLines[lineIndex] = ""; ++location < textBytes.length;)
                if(textBytes[location] == 13)
                {
                    lineIndex++;
                    location++;
                    if(lineIndex >= helpLines.length)
                        break;
                    helpLines[lineIndex] = "";
                } else {
                    helpLines[lineIndex] = helpLines[lineIndex] + TextRenderer.decodeByte(textBytes[location]);
                }

            // Drops the raw bytes once every string has been built.
            textBytes = null;
        }
        catch(Exception ex)
        {
            System.out.println("Open text " + ex);
        }
    }

    /**
     * Reads /res/opisanie.txt with the same two-pass read as loadText. For each slot it copies the
     * text that starts at the offset of the slot's card value, up to the next CR or the end of the
     * file. It needs chosenIndices filled and descriptions allocated.
     */
    public final void loadDescriptions()
    {
        try
        {
            textLength = 0;

            resourceStream = new DataInputStream(getClass().getResourceAsStream("/res/opisanie.txt"));
            try
            {
                do
                {
                    resourceStream.readByte();
                    textLength++;
                } while(true);
            }
            catch(Exception ex)
            {
                resourceStream.close();
            }
            textBytes = new byte[textLength];
            try
            {
                resourceStream = new DataInputStream(getClass().getResourceAsStream("/res/opisanie.txt"));
                resourceStream.readFully(textBytes);
                resourceStream.close();
            }
            catch(Exception ex)
            {
                System.out.println("Opening res.txt: " + ex);
            }
            for(int index = 0; index < descriptions.length; index++)
            {
                // Slot to card value to start byte: if slot 0 holds position 30 and order[30] is
                // 5, copying starts at descOffsets[5] = 874.
                int placement = descOffsets[order[chosenIndices[index]]];

                for(descriptions[index] = ""; placement < textBytes.length && textBytes[placement] != 13; placement++)
                    descriptions[index] += TextRenderer.decodeByte(textBytes[placement]);
            }
        }
        catch(Exception ex)
        {
            System.out.println("openOpisanie" + ex);
        }
    }

    /**
     * Builds names the same way from /res/name.txt and nameOffsets. Each call reads the whole file
     * again.
     */
    public final void loadNames()
    {
        try
        {
            textLength = 0;
            resourceStream = new DataInputStream(getClass().getResourceAsStream("/res/name.txt"));
            try
            {
                do
                {
                    resourceStream.readByte();
                    textLength++;
                } while(true);
            }
            catch(Exception ex)
            {
                resourceStream.close();
            }
            textBytes = new byte[textLength];
            try
            {
                resourceStream = new DataInputStream(getClass().getResourceAsStream("/res/name.txt"));
                resourceStream.readFully(textBytes);
                resourceStream.close();
            }
            catch(Exception ex)
            {
                System.out.println("Opening res.txt: " + ex);
            }
            for(int index = 0; index < names.length; index++)
            {
                int placement = nameOffsets[order[chosenIndices[index]]];

                for(names[index] = ""; placement < textBytes.length && textBytes[placement] != 13; placement++)
                    names[index] += TextRenderer.decodeByte(textBytes[placement]);
            }
        }
        catch(Exception ex)
        {
            System.out.println("openname" + ex);
        }
    }

    /**
     * Draws a large card of 92 x 144 pixels centered on (x, y). Values below 22 use the one loaded
     * majorImage. Values 22..77 form four groups of 14, each with its own background color:
     * remainders 0..9 are built from sprites, and 10..13 use faceSprites. Overlay 0 is drawn last
     * as the frame.
     */
    public final void drawFaceCard(int x, int y, int index, Graphics graphics)
    {
        if(index < 22)
        {
            graphics.drawImage(majorImage, x, y, 3);
            graphics.drawImage(overlayImages[0], x, y, 3);
            return;
        }
        // For values 22..77, group = (value - 22) / 14 and rank = (value - 22) % 14. For example,
        // value 61 gives group 2 and rank 11, so it takes the face branch.
        if((index - 22) % 14 < 10)
        {
            switch((index - 22) / 14)
            {
                case 0:
                    graphics.setColor(126, 21, 88);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    // Rank 0 draws one sprite centered. The y term is zero for this rank, since it
                    // multiplies by the rank.
                    if((index - 22) % 14 == 0)
                    {
                        graphics.drawImage(cardSprites[3], x, y - 14 * ((index - 22) % 14) / 2 / 4, 3);
                        break;
                    }
                    // Even ranks add a middle sprite. For rank 4 its y is y + 3 - (14 x 4 / 2 / 5)
                    // = y + 3 - 5 = y - 2.
                    if((index - 22) % 14 % 2 == 0)
                        graphics.drawImage(cardSprites[2], x, y + 3 - 14 * ((index - 22) % 14) / 2 / 5, 3);
                    // Draws (rank + 1) / 2 mirrored pairs, each 2 pixels wider and 7 pixels higher
                    // than the last, with a base offset of 13 x rank / 2 / 4. For rank 5 that is
                    // three pairs with offset 65 / 2 = 32, then 32 / 4 = 8, at y + 8, y + 1 and y
                    // - 6.
                    for(int index2 = 0; index2 < (index - 22 + 1) % 14 / 2; index2++)
                    {
                        graphics.drawImage(cardSprites[0], x + 3 + 2 * index2, (y - 7 * index2) + 13 * ((index - 22) % 14) / 2 / 4, 3);
                        graphics.drawImage(cardSprites[1], (x - 3) - 2 * index2, (y - 7 * index2) + 13 * ((index - 22) % 14) / 2 / 4, 3);
                    }

                    break;

                case 1:
                    graphics.setColor(0, 106, 95);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    // Groups 1 and 3 use fixed layouts per rank: rank 0 is a single special
                    // sprite, and ranks 1 to 9 place two to ten copies of one sprite on a grid
                    // about 25 pixels apart horizontally and 34 vertically.
                    switch((index - 22) % 14)
                    {
                        case 0:
                            graphics.drawImage(cardSprites[5], x, y, 3);
                            break;

                        case 1:
                            graphics.drawImage(cardSprites[4], x, y + 25, 3);
                            graphics.drawImage(cardSprites[4], x, y - 25, 3);
                            break;

                        case 2:
                            graphics.drawImage(cardSprites[4], x, y, 3);
                            graphics.drawImage(cardSprites[4], x, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x, (y - 34) + 3, 3);
                            break;

                        case 3:
                            graphics.drawImage(cardSprites[4], x, y + 34, 3);
                            graphics.drawImage(cardSprites[4], x, y - 34, 3);
                            graphics.drawImage(cardSprites[4], (x - 19) - 3, y, 3);
                            graphics.drawImage(cardSprites[4], x + 19 + 3, y, 3);
                            break;

                        case 4:
                            graphics.drawImage(cardSprites[4], x, y, 3);
                            graphics.drawImage(cardSprites[4], (x - 19) - 3, y + 34, 3);
                            graphics.drawImage(cardSprites[4], x + 19 + 3, y - 34, 3);
                            graphics.drawImage(cardSprites[4], x + 19 + 3, y + 34, 3);
                            graphics.drawImage(cardSprites[4], (x - 19) - 3, y - 34, 3);
                            break;

                        case 5:
                            graphics.drawImage(cardSprites[4], x - 19, y + 34, 3);
                            graphics.drawImage(cardSprites[4], x - 19, y - 34, 3);
                            graphics.drawImage(cardSprites[4], x + 19, y + 34, 3);
                            graphics.drawImage(cardSprites[4], x + 19, y - 34, 3);
                            graphics.drawImage(cardSprites[4], x - 19, y, 3);
                            graphics.drawImage(cardSprites[4], x + 19, y, 3);
                            break;

                        case 6:
                            graphics.drawImage(cardSprites[4], x, y, 3);
                            graphics.drawImage(cardSprites[4], (x - 15) + 1, y + 34, 3);
                            graphics.drawImage(cardSprites[4], (x - 15) + 1, y - 34, 3);
                            graphics.drawImage(cardSprites[4], (x + 15) - 1, y + 34, 3);
                            graphics.drawImage(cardSprites[4], (x + 15) - 1, y - 34, 3);
                            graphics.drawImage(cardSprites[4], x - 25, y, 3);
                            graphics.drawImage(cardSprites[4], x + 25, y, 3);
                            break;

                        case 7:
                            graphics.drawImage(cardSprites[4], x, y + 25, 3);
                            graphics.drawImage(cardSprites[4], x, y - 25, 3);
                            graphics.drawImage(cardSprites[4], x - 25, y + 34, 3);
                            graphics.drawImage(cardSprites[4], x - 25, y - 34, 3);
                            graphics.drawImage(cardSprites[4], x + 25, y + 34, 3);
                            graphics.drawImage(cardSprites[4], x + 25, y - 34, 3);
                            graphics.drawImage(cardSprites[4], x - 25, y, 3);
                            graphics.drawImage(cardSprites[4], x + 25, y, 3);
                            break;

                        case 8:
                            graphics.drawImage(cardSprites[4], x, y, 3);
                            graphics.drawImage(cardSprites[4], x, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[4], x + 25, y, 3);
                            graphics.drawImage(cardSprites[4], x + 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x + 25, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[4], x - 25, y, 3);
                            graphics.drawImage(cardSprites[4], x - 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x - 25, (y - 34) + 3, 3);
                            break;

                        case 9:
                            graphics.drawImage(cardSprites[4], (x - 7) - 3, y, 3);
                            graphics.drawImage(cardSprites[4], x + 7 + 3, y, 3);
                            graphics.drawImage(cardSprites[4], x, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[4], x + 30, y, 3);
                            graphics.drawImage(cardSprites[4], x + 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x + 25, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[4], x - 30, y, 3);
                            graphics.drawImage(cardSprites[4], x - 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[4], x - 25, (y - 34) + 3, 3);
                            break;
                    }
                    break;

                case 2:
                    graphics.setColor(250, 175, 2);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    if((index - 22) % 14 == 0)
                    {
                        graphics.drawImage(cardSprites[9], x, y - 14 * ((index - 22) % 14) / 2 / 4, 3);
                        break;
                    }
                    if((index - 22) % 14 % 2 == 0)
                        graphics.drawImage(cardSprites[8], x - 1, (y - 5) + 5 * ((index - 22) % 14) / 2 / 5, 3);
                    for(int index2 = 0; index2 < (index - 22 + 1) % 14 / 2; index2++)
                    {
                        graphics.drawImage(cardSprites[6], x + 8 + 2 * index2, (y - 4 * index2) + 5 * ((index - 22) % 14) / 2 / 4, 3);
                        graphics.drawImage(cardSprites[7], (x - 8) - 2 * index2, (y - 4 * index2) + 5 * ((index - 22) % 14) / 2 / 4, 3);
                    }

                    break;

                case 3:
                    graphics.setColor(0, 125, 182);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    switch((index - 22) % 14)
                    {
                        case 0:
                            graphics.drawImage(cardSprites[11], x, y, 3);
                            break;

                        case 1:
                            graphics.drawImage(cardSprites[10], x, y + 25, 3);
                            graphics.drawImage(cardSprites[10], x, y - 25, 3);
                            break;

                        case 2:
                            graphics.drawImage(cardSprites[10], x, y, 3);
                            graphics.drawImage(cardSprites[10], x, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x, (y - 34) + 3, 3);
                            break;

                        case 3:
                            graphics.drawImage(cardSprites[10], x, y + 34, 3);
                            graphics.drawImage(cardSprites[10], x, y - 34, 3);
                            graphics.drawImage(cardSprites[10], (x - 19) - 3, y, 3);
                            graphics.drawImage(cardSprites[10], x + 19 + 3, y, 3);
                            break;

                        case 4:
                            graphics.drawImage(cardSprites[10], x, y, 3);
                            graphics.drawImage(cardSprites[10], (x - 19) - 3, y + 34, 3);
                            graphics.drawImage(cardSprites[10], x + 19 + 3, y - 34, 3);
                            graphics.drawImage(cardSprites[10], x + 19 + 3, y + 34, 3);
                            graphics.drawImage(cardSprites[10], (x - 19) - 3, y - 34, 3);
                            break;

                        case 5:
                            graphics.drawImage(cardSprites[10], x - 19, y + 34, 3);
                            graphics.drawImage(cardSprites[10], x - 19, y - 34, 3);
                            graphics.drawImage(cardSprites[10], x + 19, y + 34, 3);
                            graphics.drawImage(cardSprites[10], x + 19, y - 34, 3);
                            graphics.drawImage(cardSprites[10], x - 19, y, 3);
                            graphics.drawImage(cardSprites[10], x + 19, y, 3);
                            break;

                        case 6:
                            graphics.drawImage(cardSprites[10], x, y, 3);
                            graphics.drawImage(cardSprites[10], (x - 15) + 1, y + 34, 3);
                            graphics.drawImage(cardSprites[10], (x - 15) + 1, y - 34, 3);
                            graphics.drawImage(cardSprites[10], (x + 15) - 1, y + 34, 3);
                            graphics.drawImage(cardSprites[10], (x + 15) - 1, y - 34, 3);
                            graphics.drawImage(cardSprites[10], x - 25, y, 3);
                            graphics.drawImage(cardSprites[10], x + 25, y, 3);
                            break;

                        case 7:
                            graphics.drawImage(cardSprites[10], x, y + 20, 3);
                            graphics.drawImage(cardSprites[10], x, y - 20, 3);
                            graphics.drawImage(cardSprites[10], x - 25, y + 34, 3);
                            graphics.drawImage(cardSprites[10], x - 25, y - 34, 3);
                            graphics.drawImage(cardSprites[10], x + 25, y + 34, 3);
                            graphics.drawImage(cardSprites[10], x + 25, y - 34, 3);
                            graphics.drawImage(cardSprites[10], x - 25, y, 3);
                            graphics.drawImage(cardSprites[10], x + 25, y, 3);
                            break;

                        case 8:
                            graphics.drawImage(cardSprites[10], x, y, 3);
                            graphics.drawImage(cardSprites[10], x, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[10], x + 25, y, 3);
                            graphics.drawImage(cardSprites[10], x + 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x + 25, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[10], x - 25, y, 3);
                            graphics.drawImage(cardSprites[10], x - 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x - 25, (y - 34) + 3, 3);
                            break;

                        case 9:
                            graphics.drawImage(cardSprites[10], (x - 7) - 3, y, 3);
                            graphics.drawImage(cardSprites[10], x + 7 + 3, y, 3);
                            graphics.drawImage(cardSprites[10], x, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[10], x + 30, y, 3);
                            graphics.drawImage(cardSprites[10], x + 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x + 25, (y - 34) + 3, 3);
                            graphics.drawImage(cardSprites[10], x - 30, y, 3);
                            graphics.drawImage(cardSprites[10], x - 25, (y + 34) - 3, 3);
                            graphics.drawImage(cardSprites[10], x - 25, (y - 34) + 3, 3);
                            break;
                    }
                    break;
            }
        } else {
            switch((index - 22) / 14)
            {
                case 0:
                    graphics.setColor(126, 21, 88);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    break;

                case 1:
                    graphics.setColor(0, 106, 95);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    break;

                case 2:
                    graphics.setColor(250, 175, 2);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    break;

                case 3:
                    graphics.setColor(0, 125, 182);
                    graphics.fillRect(x - 46, y - 72, 92, 144);
                    break;
            }
            // Ranks 10..13 map to face sprites 0..3. For example, value 61 (rank 11) uses
            // faceSprites[1] over the group 2 background.
            graphics.drawImage(faceSprites[(index - 22) % 14 - 10], x, y, 3);
        }
        graphics.drawImage(overlayImages[0], x, y, 3);
    }

    /**
     * Small version of drawFaceCard: a 29 x 45 card centered on (x, y), built from the Alt sprite
     * arrays with tighter offsets and framed by overlay 1. Values below 22 use majorImageAlt.
     */
    public final void drawSmallCard(int x, int y, int index, Graphics graphics)
    {
        if(index < 22)
        {
            graphics.drawImage(majorImageAlt, x, y, 3);
            graphics.drawImage(overlayImages[1], x, y, 3);
            return;
        }
        if((index - 22) % 14 < 10)
        {
            switch((index - 22) / 14)
            {
                case 0:
                    graphics.setColor(126, 21, 88);
                    // The fill covers x - 14..x + 14 and y - 22..y + 22, the area the yellow
                    // highlight in drawGame frames with a 2-pixel border.
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    if((index - 22) % 14 == 0)
                    {
                        graphics.drawImage(cardSpritesAlt[3], x, y, 3);
                        break;
                    }
                    if((index - 22) % 14 % 2 == 0)
                        graphics.drawImage(cardSpritesAlt[2], x, y - 4 * ((index - 22) % 14) / 2 / 5, 3);
                    for(int index2 = 0; index2 < (index - 22 + 1) % 14 / 2; index2++)
                    {
                        graphics.drawImage(cardSpritesAlt[0], x + index2, (y - 2 * index2) + 4 * ((index - 22) % 14) / 2 / 4, 3);
                        graphics.drawImage(cardSpritesAlt[1], x - index2, (y - 2 * index2) + 4 * ((index - 22) % 14) / 2 / 4, 3);
                    }

                    break;

                case 1:
                    graphics.setColor(0, 106, 95);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    switch((index - 22) % 14)
                    {
                        case 0:
                            graphics.drawImage(cardSpritesAlt[5], x, y, 3);
                            break;

                        case 1:
                            graphics.drawImage(cardSpritesAlt[4], x, y + 6, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, y - 6, 3);
                            break;

                        case 2:
                            graphics.drawImage(cardSpritesAlt[4], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, (y + 11) - 1, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, (y - 11) + 1, 3);
                            break;

                        case 3:
                            graphics.drawImage(cardSpritesAlt[4], x, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 6) - 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6 + 1, y, 3);
                            break;

                        case 4:
                            graphics.drawImage(cardSpritesAlt[4], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 6) - 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6 + 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6 + 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 6) - 1, y - 8, 3);
                            break;

                        case 5:
                            graphics.drawImage(cardSpritesAlt[4], x - 5, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 5, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 5, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 5, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 5, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 5, y, 3);
                            break;

                        case 6:
                            graphics.drawImage(cardSpritesAlt[4], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 5) + 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 5) + 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x + 5) - 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x + 5) - 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 8, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 8, y, 3);
                            break;

                        case 7:
                            graphics.drawImage(cardSpritesAlt[4], x, y + 6, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, y - 6, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 6, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 6, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 6, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6, y, 3);
                            break;

                        case 8:
                            graphics.drawImage(cardSpritesAlt[4], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 6, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 6, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 6, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x - 6, (y - 11) + 3, 3);
                            break;

                        case 9:
                            graphics.drawImage(cardSpritesAlt[4], (x - 1) - 2, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 1 + 2, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], x + 8 + 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x + 8) - 1, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x + 8) - 1, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 8) - 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 8) + 1, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[4], (x - 8) + 1, (y - 11) + 3, 3);
                            break;
                    }
                    break;

                case 2:
                    graphics.setColor(250, 175, 2);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    if((index - 22) % 14 == 0)
                    {
                        graphics.drawImage(cardSpritesAlt[9], x, y - 14 * ((index - 22) % 14) / 2 / 4, 3);
                        break;
                    }
                    if((index - 22) % 14 % 2 == 0)
                        graphics.drawImage(cardSpritesAlt[8], x, (y - 2) + 3 * ((index - 22) % 14) / 2 / 5, 3);
                    for(int index2 = 0; index2 < (index - 22 + 1) % 14 / 2; index2++)
                    {
                        graphics.drawImage(cardSpritesAlt[6], (x + index2) + 1, (y - 2 * index2) + 3 * ((index - 22) % 14) / 2 / 4, 3);
                        graphics.drawImage(cardSpritesAlt[7], (x - index2) - 1, (y - 2 * index2) + 3 * ((index - 22) % 14) / 2 / 4, 3);
                    }

                    break;

                case 3:
                    graphics.setColor(0, 125, 182);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    switch((index - 22) % 14)
                    {
                        case 0:
                            graphics.drawImage(cardSpritesAlt[11], x, y, 3);
                            break;

                        case 1:
                            graphics.drawImage(cardSpritesAlt[10], x, y + 6, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, y - 6, 3);
                            break;

                        case 2:
                            graphics.drawImage(cardSpritesAlt[10], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, (y + 11) - 1, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, (y - 11) + 1, 3);
                            break;

                        case 3:
                            graphics.drawImage(cardSpritesAlt[10], x, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 6) - 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 6 + 1, y, 3);
                            break;

                        case 4:
                            graphics.drawImage(cardSpritesAlt[10], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 6) - 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 6 + 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 6 + 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 6) - 1, y - 8, 3);
                            break;

                        case 5:
                            graphics.drawImage(cardSpritesAlt[10], x - 5, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x - 5, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 5, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 5, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x - 5, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 5, y, 3);
                            break;

                        case 6:
                            graphics.drawImage(cardSpritesAlt[10], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 5) + 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 5) + 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x + 5) - 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x + 5) - 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x - 8, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, y, 3);
                            break;

                        case 7:
                            graphics.drawImage(cardSpritesAlt[10], x, y + 6, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, y - 6, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 8) + 1, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 8) + 1, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, y + 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, y - 8, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 8) + 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, y, 3);
                            break;

                        case 8:
                            graphics.drawImage(cardSpritesAlt[10], x, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x - 8, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x - 8, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x - 8, (y - 11) + 3, 3);
                            break;

                        case 9:
                            graphics.drawImage(cardSpritesAlt[10], (x - 1) - 2, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 1 + 2, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], x + 8 + 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x + 8) - 1, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x + 8) - 1, (y - 11) + 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 8) - 1, y, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 8) + 1, (y + 11) - 3, 3);
                            graphics.drawImage(cardSpritesAlt[10], (x - 8) + 1, (y - 11) + 3, 3);
                            break;
                    }
                    break;
            }
        } else {
            switch((index - 22) / 14)
            {
                case 0:
                    graphics.setColor(126, 21, 88);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    break;

                case 1:
                    graphics.setColor(0, 106, 95);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    break;

                case 2:
                    graphics.setColor(250, 175, 2);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    break;

                case 3:
                    graphics.setColor(0, 125, 182);
                    graphics.fillRect(x - 14, y - 22, 29, 45);
                    break;
            }
            // Face sprites on small cards are drawn one pixel lower than the card center.
            graphics.drawImage(faceSpritesAlt[(index - 22) % 14 - 10], x, y + 1, 3);
        }
        graphics.drawImage(overlayImages[1], x, y, 3);
    }

    /**
     * Runs on the UI thread and only sets flags for the next game frame. Raw codes -1 and -4 set
     * back, and game actions set the direction and fire flags. These checks are independent, so
     * one key can set more than one flag.
     */
    public final void keyPressed(int keyCode)
    {
        if(keyCode == -1)
            backPressed = true;
        
        if(keyCode == -4)
            backPressed = true;
        
        if(getGameAction(keyCode) == UP)
            upPressed = true;
        
        if(getGameAction(keyCode) == DOWN)
            downPressed = true;
        
        if(getGameAction(keyCode) == RIGHT)
            rightPressed = true;
        
        if(getGameAction(keyCode) == LEFT)
            leftPressed = true;
        
        if(getGameAction(keyCode) == FIRE)
            firePressed = true;
    }

    /**
     * Clears the flag the released key had set. A press and release that both happen between two
     * frames leaves no trace, because the frame never sees the flag.
     */
    public final void keyReleased(int keyCode)
    {
        if(keyCode == -1)
            backPressed = false;
        
        if(keyCode == -4)
            backPressed = false;
        
        if(getGameAction(keyCode) == UP)
            upPressed = false;
        
        if(getGameAction(keyCode) == DOWN)
            downPressed = false;
        
        if(getGameAction(keyCode) == RIGHT)
            rightPressed = false;
        
        if(getGameAction(keyCode) == LEFT)
            leftPressed = false;
        
        if(getGameAction(keyCode) == FIRE)
            firePressed = false;
    }

    /**
     * Called by update steps after reading input, so each press acts once and no flag carries over
     * into the next screen or substate.
     */
    public final void clearInput()
    {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        backPressed = false;
    }

    /**
     * Draws the splash picture centered on a 132 x 176 black screen, under a black mask whose
     * alpha fades it in and out. The alpha worked out at the end is used on the next frame.
     */
    public final void drawSplash(Graphics graphics)
    {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 132, 176);
        graphics.drawImage(overlayImages[2], 66, 88, 3);
        // Puts the opacity in the top byte and leaves the color black. For example, 255 << 24 is
        // 0xFF000000, which fully covers the picture.
        for(int k = 0; k < 6480; k++)
            splashPixels[k] = splashAlpha << 24;
        // Places the 120 x 54 mask on the same top-left corner the centered picture occupies:
        // ((132 - width) / 2, (176 - height) / 2).
        graphics.drawRGB(splashPixels, 0, 0, (132 - overlayImages[2].getWidth()) / 2, (176 - overlayImages[2].getHeight()) / 2, 120, 54, true);
        // Fade in during the first 16 ticks, fade out after tick 64
        if(stateTimer < 16L)
            splashAlpha = ((16 - (int)stateTimer) * 255) / 16;
        else
            if(stateTimer > 64L)
                splashAlpha = (((int)stateTimer - 64) * 255) / 16;
            else
                splashAlpha = 0;
    }

    /**
     * Same fade as drawSplash, for the credits picture with its 112 x 101 mask drawn one pixel
     * lower.
     */
    public final void drawCredits(Graphics graphics)
    {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 132, 176);
        graphics.drawImage(overlayImages[3], 66, 88, 3);

        for(int k = 0; k < 11312; k++)
            creditsPixels[k] = creditsAlpha << 24;

        graphics.drawRGB(creditsPixels, 0, 0, (132 - overlayImages[3].getWidth()) / 2, (176 - overlayImages[3].getHeight()) / 2 + 1, 112, 101, true);
        // At frame 4 the mask alpha is 12 x 255 / 16 = 191, and from 16 to 64 it is 0. At frame 72
        // it is 8 x 255 / 16 = 127, and by frame 79 it reaches 239 before the screen changes.
        if(stateTimer < 16L)
            creditsAlpha = ((16 - (int)stateTimer) * 255) / 16;
        else
            if(stateTimer > 64L)
                creditsAlpha = (((int)stateTimer - 64) * 255) / 16;
            else
                creditsAlpha = 0;
    }

    /**
     * Returns 0..bound - 1. The remainder of a negative nextInt lies between -bound and 0, and abs
     * folds it back. For example, -7 % 22 = -7 becomes 7. With bound 1 the result is always 0.
     */
    public static final int randomBelow(int bound)
    {
        return Math.abs(random.nextInt() % bound);
    }

    // Shuffles the first 22 entries and the remaining 56 entries separately
    public final void shuffleOrder()
    {
        for(int index1 = 0, index2, temp; index1 < 22; index1++)
        {
            // Swaps slot index1 with a random slot from index1 to 21, so every ordering of the 22
            // low positions can come out and no value leaves that range.
            index2 = index1 + randomBelow(22 - index1);
            temp = order[index2];
            order[index2] = order[index1];
            order[index1] = temp;
        }

        // The same swap over positions 22..77, choosing among the 78 - index1 slots that remain,
        // so the high values stay in the high positions.
        for(int index1 = 22, index2, temp; index1 < 78; index1++)
        {
            index2 = index1 + randomBelow(78 - index1);
            temp = order[index2];
            order[index2] = order[index1];
            order[index1] = temp;
        }
    }
}
