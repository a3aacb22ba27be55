/*
 * Runs the game's main canvas: a fixed-rate loop that latches key and pointer input once per
 * frame, swaps screen objects behind animated cover-and-reveal transitions, and paints a
 * 176-pixel-wide view centred on the display. Screen changes go through requestScreen or
 * requestTransition, which only set pending flags; updateScreen acts on them once paint has
 * finished the cover animation and cleared transitioning. Eight shorts are kept in a record
 * through loadStats and saveStats, and they decide which menu items appear. The static menu code
 * (setupMenu, updateState, renderScreen) places items on a rotating ellipse whose radii and
 * rotation are eased across modes 0, 3 and 4, while modes 1 and 2 show a framed text panel. A
 * second thread started by startLoading animates a progress bar until paint sees it reach 100
 * percent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Screen, Runnable {
    private static int[] emptyInts = new int[0];
    /**
     * Persisted slots: resetStats sets slot 2 to 1 and slot 7 to 5, initOnce counts runs in slot
     * 0, slots 2 and 3 hold the two menu toggles, slot 4 gates unlocked items, and slot 5 is the
     * stage that action 9 resumes.
     */
    public static short[] stats = new short[8];
    private static byte[] emptyBytes = new byte[0];
    public static String[] labels = new String[0];
    /**
     * Event callbacks update this mask at once, while the two pending masks below collect edges
     * until the next updateKeys.
     */
    private static int keysHeld = 0;
    private static int keysPressedPending = 0;
    private static int keysReleasedPending = 0;
    private static boolean kDragging = false;
    private static int pointerX;
    private static int pointerY;
    /**
     * Per-frame snapshots that isPressed, wasHeld and isActive read, so input stays stable for a
     * whole update.
     */
    private static int keysHeldFrame = 0;
    private static int keysPressedFrame = 0;
    public static MainCanvas instance;
    private static Screen currentScreen = null;

    private static int getFrameCount() {
        return frameCount;
    }

    /**
     * Incremented once per loop pass; drawBlinkingCursor derives its blink from it.
     */
    private static int frameCount = 0;
    private static boolean firstRun = true;
    /**
     * The current screen is painted only while this is set; updateScreen sets it on every swap and
     * the cover phase clears it.
     */
    public static boolean dirty = true;
    /**
     * Number of timer steps for each transition id 0 to 6; for example id 5 runs 16 steps at the
     * default speed of 1.
     */
    private static final byte[] _transitionLengths = {8, 10, 10, 8, 8, 16, 16};
    private static boolean _screenPending = false;
    private static boolean _transitionPending = false;
    private static int _nextScreen = 0;
    private static int pendingStage = 0;
    /**
     * While true, beginTransition picks a fresh id for every transition; setTransitionType(-2)
     * turns it back on.
     */
    private static boolean randomTransition = true;
    public static boolean transitioning = false;
    /**
     * An id of -1 has no animation: paint's default branch jumps the timer to the end so the
     * transition finishes on its first frame.
     */
    private static int transitionID = -2;
    /**
     * 1 while the outgoing screen is being covered, 0 while the new one is revealed.
     */
    private static int transitionPhase;
    private static int transitionLength = 16;
    private static int transitionSpeed = 1;
    private static int transitionColor = -16777216;
    private static int transitionTimer;
    private static boolean loading = false;
    private static int loadPercent = 0;
    private static int cursorX;
    private static int cursorY;
    private static int ringX;
    private static int ringY;
    // Action id that opens each menu page
    private static byte[] pageLinks = {-1, 0, 3, 1, 10, -1};
    /**
     * One row per page; each entry is an item id that serves as sprite frame, action id and the
     * key matched against pageLinks.
     */
    public static byte[][] menuPages;
    /**
     * Page a menu session starts on (0 or 5 in setupMenuPages); pressing back on it makes
     * updateState return -2.
     */
    private static byte currentNodeID;

    public static short getStat(int i) {
        return stats[i];
    }

    public static void setStat(int i, int value) {
        stats[i] = (short) value;
    }

    private static ImageBank menuSprites;
    private static Image backBuffer;
    private static ImageBank hudSprites;
    private static MenuWidget menuWidget = null;
    private static byte currentPage;
    private static byte currentItem;
    private static byte targetPage;
    private static byte targetItem;
    /**
     * 0 browses the ring, 1 and 2 show the text panel, 3 expands the ring outwards and 4 collapses
     * it before a page change.
     */
    public static byte mode = 0;
    /**
     * Ring angle in 1/32 degree units, kept in 0 to 11519; 11520 is a full turn and 5760 half a
     * turn.
     */
    private static int rotation = 0;
    /**
     * Eased between 0 and -1600 by modes 3 and 4, while radiusY moves between 0 and 1600.
     */
    private static int radiusX = 0;
    private static int radiusY = 0;
    /**
     * Frames spent at zero radius in mode 4 before the page switch.
     */
    private static byte settleTicks;
    /**
     * Set when a toggle changes slot 2 or 3, so the record is written only once, when the page is
     * left.
     */
    private static boolean statsUnsaved = false;
    public static StringBuffer codeBuffer = new StringBuffer("");
    /**
     * Cycles 0 to 17 and sets the vertical bob of the panel sprite in renderScreen.
     */
    private static int bobCounter;

    private static void resetStats() {
        int i = 0;
        for (; i < 8; i++) {
            stats[i] = 0;
        }

        setStat(2, 1);
        setStat(7, 5);
    }

    /**
     * Reads one big-endian short per slot. A missing record returns false, and so does a record
     * shorter than 16 bytes, since the EOFException this raises is an IOException; in that case
     * the slots already read keep their new values.
     */
    private static boolean loadStats() {
        byte[] data;
        if ((data = Platform.loadRecord()) == null) {
            return false;
        }
        try {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            int i = 0;
            for (; i < stats.length; i++) {
                stats[i] = dataStream.readShort();
            }
            dataStream.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Writes 16 bytes, two per slot, in the order loadStats reads them; an IOException leaves the
     * previous record in place.
     */
    public static void saveStats() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            int i = 0;
            for (; i < stats.length; ++i) {
                dataStream.writeShort(stats[i]);
            }
            dataStream.close();
            byte[] data = byteStream.toByteArray();
            byteStream.close();
            Platform.saveRecord(data);
        } catch (IOException ie) {
        }
    }

    /**
     * Creates a default record the first time, or whenever the stored one cannot be read.
     */
    private static void ensureStats() {
        if (!loadStats()) {
            resetStats();
            saveStats();
        }
    }

    // Maps a key code to its bit in the key masks
    private static final int mapKey(final int keyCode) {
        // Every known key gets its own bit: digits 0 to 9 use bits 0 to 9, pound 1024, star 2048,
        // and the negative codes bits 12 to 22. The pointer uses bit 0x800000, which is outside
        // this table. Unknown codes return 0, so OR-ing them changes nothing.
        switch (keyCode) {
            case -50:
                return 4194304;
            case -11:
                return 1048576;
            case -10:
                return 524288;
            case -8:
                return 2097152;
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 262144;
            case -4:
                return 32768;
            case -3:
                return 16384;
            case -2:
                return 8192;
            case -1:
                return 4096;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The bit is OR-ed into the pending mask, so a press and release that both happen between two
     * frames still count as pressed for one frame.
     */
    public final void keyPressed(final int keyCode) {
        final int bit = mapKey(keyCode);
        keysPressedPending |= bit;
        keysHeld |= bit;
    }

    /**
     * The held bit is cleared at once, so wasHeld turns false from the next frame's snapshot.
     */
    public final void keyReleased(final int keyCode) {
        final int bit = mapKey(keyCode);
        keysReleasedPending |= bit;
        keysHeld &= ~bit;
    }

    /**
     * A touch is handled as one more key with bit 0x800000, and the coordinates are stored for the
     * screens to read.
     */
    public final void pointerPressed(final int x, final int y) {
        keysPressedPending |= 0x800000;
        keysHeld |= 0x800000;
        kDragging = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(final int x, final int y) {
        keysReleasedPending |= 0x800000;
        keysHeld &= ~0x800000;
        kDragging = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(final int x, final int y) {
        kDragging = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Called once per loop pass before the screen update; it clears the pending edges after
     * copying them, so each press is seen for exactly one frame.
     */
    private static final void updateKeys() {
        keysPressedFrame = keysPressedPending;
        keysHeldFrame = keysHeld;
        keysPressedPending = 0;
        keysReleasedPending = 0;
    }

    /**
     * Clears both live and frame state; the loop calls it on every transitioning frame and
     * showNotify calls it on resume, so keys held across either are dropped.
     */
    public static final void resetKeys() {
        keysPressedPending = 0;
        keysHeld = 0;
        keysReleasedPending = 0;
        kDragging = false;
        keysPressedFrame = 0;
        keysHeldFrame = 0;
    }

    /**
     * True if any bit of the mask was pressed this frame; a mask of -1 has every bit set, so it
     * matches any key.
     */
    public static final boolean isPressed(final int mask) {
        return (keysPressedFrame & mask) != 0x0;
    }

    public static final boolean wasHeld(final int mask) {
        return (keysHeldFrame & mask) != 0x0;
    }

    /**
     * True on the press frame and on every frame the key stays down.
     */
    public static final boolean isActive(final int mask) {
        if (((keysPressedFrame | keysHeldFrame) & mask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Fills only the 176-pixel arena, leaving the letterbox margins to paint.
     */
    public static final void fillBackground(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(Platform.viewX, Platform.viewY, 176, Platform.viewHeight);
    }

    private static void setClipToArena(final Graphics graphics) {
        graphics.setClip(Platform.viewX, Platform.viewY, 176, Platform.viewHeight);
    }

    public MainCanvas() {
        prepare();
    }

    /**
     * Runs once, on the first swap to a screen other than the logo; it loads or creates the
     * record, then adds one to slot 0 and saves.
     */
    private static void initOnce() {
        if (firstRun) {
            ensureStats();
            setStat(0, getStat(0) + 1);
            saveStats();

            firstRun = false;
        }
    }

    /**
     * Screen sizes only ever grow. The arena is centred horizontally: a width of 240 gives viewX =
     * (240 - 176) >> 1 = 32. viewY comes out 0 because viewHeight is set equal to screenHeight.
     */
    public final synchronized void sizeChanged(int width, int height) {
        Platform.screenWidth = Math.max(Platform.screenWidth, width);
        Platform.screenHeight = Math.max(Platform.screenHeight, height);
        Platform.viewHeight = Platform.screenHeight;
        Platform.viewX = Platform.screenWidth - 176 >> 1;
        Platform.viewY = Platform.screenHeight - Platform.viewHeight >> 1;
    }

    public final void setStage(int n) {
    }

    public final void prepare() {
        // currentScreen is still null here, so requestScreen starts no cover; the loop's first
        // updateScreen builds the logo screen and starts its reveal.
        instance = this;
        requestScreen(1);
    }

    /**
     * Shows the canvas full screen, then runs the loop on the calling thread until Platform.quit;
     * any exception ends the loop.
     */
    public final void update() {
        Display.getDisplay(Platform.midlet)
                .setCurrent(this);
        this.setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());

        try {
            while (!Platform.quit) {
                final long frameStart = System.currentTimeMillis();
                // The pending swap runs first, so input and updates in this pass go to the new
                // screen.
                updateScreen();
                if (!transitioning) {
                    updateKeys();
                } else {
                    resetKeys();
                }
                // While the outgoing cover is drawn (transitionPhase 1), the current screen is
                // frozen. It runs again during the reveal.
                if (!transitioning || transitionPhase != 1) {
                    currentScreen.update();
                }
                // serviceRepaints blocks until paint returns, so the transition timer has already
                // advanced before the next pass checks transitioning.
                if (dirty || transitioning) {
                    this.repaint();
                    this.serviceRepaints();
                }
                ++frameCount;
                final long elapsed;
                // Pads each pass to frameTime: at 66 ms, a pass that took 20 ms sleeps 46 ms; a
                // pass that overruns only yields.
                if ((elapsed = System.currentTimeMillis() - frameStart) < Platform.frameTime) {
                    Thread.sleep(Platform.frameTime - elapsed);
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ids 0 to 6 pick a fixed animation, -1 selects none and -2 restores random choice.
     */
    public static final void setTransitionType(int id) {
        randomTransition = id == -2;
        transitionID = id;
    }

    /**
     * Runs only once no transition is active, which means after the cover finished. A swap
     * releases menu assets, resets the frame time and builds the new screen; a stage change reuses
     * the current screen. Both paths then start the reveal.
     */
    private static final void updateScreen() {
        if (!transitioning) {
            if (_screenPending) {
                releaseMenu();
                _screenPending = false;
                currentScreen = null;
                Platform.frameTime = 66;
                dirty = true;
                // The logo screen is built before the record is touched; every other screen first
                // makes sure initOnce has run.
                if (_nextScreen != 1) {
                    initOnce();
                }

                switch (_nextScreen) {
                    case 1: {
                        currentScreen = new LogoScreen();
                        break;
                    }

                    case 2: {
                        currentScreen = new GameScreen();
                        break;
                    }

                    case 4: {
                        break;
                    }

                    case 6: {
                        currentScreen = new GameStage();
                        break;
                    }

                    // Any other id, including 0, ends the app: quit stops the loop, and
                    // transitioning stays true so updateScreen does nothing more.
                    default: {
                        Platform.quit = true;
                        transitioning = true;
                        return;
                    }
                }
            } else {
                if (!_transitionPending) {
                    return;
                }
                _transitionPending = false;
                Platform.frameTime = 66;
                dirty = true;
                // requestTransition leads here, so a screen must already be current; it receives
                // the new stage and prepares again without being rebuilt.
                currentScreen.setStage(pendingStage);
                currentScreen.prepare();
            }
            beginTransition(0);
        }
    }

    /**
     * With no current screen there is nothing to cover, and the swap happens on the next
     * updateScreen.
     */
    public static final void requestScreen(final int screenId) {
        _screenPending = true;
        _nextScreen = screenId;
        if (currentScreen != null) {
            beginTransition(1);
        }
    }

    /**
     * Covers the current screen now; after the cover, updateScreen passes the stage to it.
     */
    public static final void requestTransition(final int stage) {
        _transitionPending = true;
        pendingStage = stage;
        beginTransition(1);
    }

    /**
     * Resets the timer so paint starts the animation from step 0. For id -1 the length is not
     * looked up and keeps its previous value.
     */
    private static final void beginTransition(final int transitionPhase) {
        MainCanvas.transitionPhase = transitionPhase;
        transitioning = true;
        transitionTimer = 0;
        if (randomTransition) {
            transitionID = Platform.random(0, 6);
        }
        if (transitionID != -1) {
            transitionLength = MainCanvas._transitionLengths[transitionID];
        }
    }

    /**
     * run polls loading on a new thread while this repaint shows the bar at 0 percent right away.
     */
    public static void startLoading() {
        Platform.loadTarget = 0;
        loadPercent = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * The bar eases toward this value and never passes it, so loading ends only once the target
     * reaches 100.
     */
    public static void setLoadTarget(final int i) {
        Platform.loadTarget = i;
    }

    /**
     * The inner fill is 164 pixels at 100 percent; at 50 percent it is 164 * 50 / 100 = 82 pixels
     * inside the 166-pixel frame.
     */
    private static void drawLoadingScreen(final Graphics graphics) {
        fillBackground(graphics, -16777216);
        Platform.drawText(graphics, "加载中...", -29396, -16777216, Platform.viewX, Platform.viewY + (Platform.viewHeight >> 1) - 10, 176, 1, 0, Graphics.HCENTER | Graphics.BOTTOM);
        Platform.fillRect(graphics, Platform.viewX + 5, Platform.viewY + (Platform.viewHeight >> 1) + 5, 166, 8, -22213);
        Platform.fillRect(graphics, Platform.viewX + 6, Platform.viewY + (Platform.viewHeight >> 1) + 6, 164 * loadPercent / 100, 6, -2792960);
    }

    /**
     * Repaints once per frameTime until paint clears loading at 100 percent.
     */
    public final void run() {
        long time;
        time = System.currentTimeMillis();
        while (loading) {
            // Each step closes a quarter of the remaining gap, at least 1: with target 100 it goes
            // 0, 25, 43 (75 >> 2 = 18), 57, and so on.
            loadPercent += Math.max(1, (Platform.loadTarget - loadPercent) >> 2);
            if (loadPercent > Platform.loadTarget) {
                loadPercent = Platform.loadTarget;
            }
            this.repaint();
            this.serviceRepaints();
            try {
                final long elapsed = System.currentTimeMillis() - time;
                Thread.sleep(Math.max(1, Platform.frameTime - elapsed));
            } catch (InterruptedException ex) {
            }
            time = System.currentTimeMillis();
        }
    }

    public final void paint(final Graphics graphics) {
        // When the arena is shorter or narrower than the display, the bands around it are filled
        // black before the arena is clipped.
        if (Platform.viewHeight < Platform.screenHeight) {
            graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
            graphics.setColor(-16777216);
            final int marginY = Platform.screenHeight - Platform.viewHeight >> 1;
            graphics.fillRect(0, 0, Platform.screenWidth, marginY);
            graphics.fillRect(0, Platform.viewHeight + marginY, Platform.screenWidth, marginY);
            if (176 < Platform.screenWidth) {
                final int marginX = Platform.screenWidth - 176 >> 1;
                graphics.fillRect(0, marginY, marginX, Platform.viewHeight);
                graphics.fillRect(marginX + 176, marginY, marginX, Platform.viewHeight);
            }
        }
        setClipToArena(graphics);
        if (loading) {
            drawLoadingScreen(graphics);
            // Clearing the flag here ends the loader thread's loop and returns painting to the
            // current screen.
            if (loadPercent >= 100) {
                loading = false;
            }
        } else {
            if (currentScreen != null && dirty) {
                currentScreen.paint(graphics);
            }
            if (!transitioning) {
                return;
            }
            if (transitionPhase == 1) {
                dirty = false;
            }

            // Each id turns the timer into a covered fraction: in phase 1 coverage grows with
            // transitionTimer, in phase 0 it shrinks with the steps left.
            switch (transitionID) {
                case 0: {
                    int number;
                    if (transitionPhase == 0) {
                        // With length 8 and timer 2 in phase 0, n = 16 * 6 / 8 = 12, giving
                        // 12-pixel squares inset by (16 - 12) / 2 = 2 in each 16-pixel cell.
                        number = 16 * (transitionLength - transitionTimer);
                    } else {
                        number = 16 * transitionTimer;
                    }
                    final int n = number / transitionLength;
                    for (int i = Platform.screenHeight / 16; i >= 0; --i) {
                        for (int j = Platform.screenWidth / 16; j >= 0; --j) {
                            Platform.fillRect(graphics, j * 16 + (16 - n) / 2, i * 16 + (16 - n) / 2, n, n, transitionColor);
                        }
                    }
                    break;
                }
                case 1: {
                    int number;
                    if (transitionPhase == 0) {
                        number = Platform.screenHeight * (transitionLength - transitionTimer);
                    } else {
                        number = Platform.screenHeight * transitionTimer;
                    }
                    // Top and bottom bars each reach half the height when the timer ends, n =
                    // height * timer / (2 * length).
                    final int n = number / (transitionLength << 1);
                    Platform.fillRect(graphics, 0, 0, Platform.screenWidth, n, transitionColor);
                    Platform.fillRect(graphics, 0, Platform.screenHeight - n, Platform.screenWidth, n, transitionColor);
                    break;
                }
                case 2: {
                    int number;
                    if (transitionPhase == 0) {
                        number = Platform.screenWidth * (transitionLength - transitionTimer);
                    } else {
                        number = Platform.screenWidth * transitionTimer;
                    }
                    // Same as the bars above, but from the left and right edges.
                    final int n = number / (transitionLength << 1);
                    Platform.fillRect(graphics, 0, 0, n, Platform.screenHeight, transitionColor);
                    Platform.fillRect(graphics, Platform.screenWidth - n, 0, n, Platform.screenHeight, transitionColor);
                    break;
                }
                case 3: {
                    int number;
                    if (transitionPhase == 0) {
                        number = 255 * (transitionLength - transitionTimer);
                    } else {
                        number = 255 * transitionTimer;
                    }
                    // The fraction becomes a 0 to 255 value placed in the top byte of the color;
                    // for example timer 4 of 8 in phase 1 gives 127.
                    final int n = number / transitionLength;
                    Platform.fillRect(graphics, 0, 0, Platform.screenWidth, Platform.screenHeight, n << 24 | (transitionColor & 0xFFFFFF));
                    break;
                }
                case 4: {
                    int arcWidth;
                    int arcHeight;
                    if (transitionPhase == 0) {
                        // The ellipse ends at 1.5 times the screen size, width * 3 * L / (2 * L),
                        // so it reaches past the corners.
                        arcWidth = Platform.screenWidth * 3 * (transitionLength - transitionTimer) / (transitionLength << 1);
                        arcHeight = Platform.screenHeight * 3 * (transitionLength - transitionTimer) / (transitionLength << 1);
                    } else {
                        arcWidth = Platform.screenWidth * 3 * transitionTimer / (transitionLength << 1);
                        arcHeight = Platform.screenHeight * 3 * transitionTimer / (transitionLength << 1);
                    }
                    graphics.setColor(transitionColor);
                    graphics.fillArc(Platform.screenWidth - arcWidth >> 1, Platform.screenHeight - arcHeight >> 1, arcWidth, arcHeight, 0, 360);
                    break;
                }
                case 5: {
                    int stripeCount = 10;
                    final int stripeHeight;
                    // A height of 208 gives 20-pixel stripes; 10 * 20 = 200 is less than 208, so
                    // an eleventh stripe covers the rest.
                    if ((stripeHeight = Platform.screenHeight / 10) * 10 < Platform.screenHeight) {
                        ++stripeCount;
                    }
                    for (int index = 0; index <= stripeCount; ++index) {
                        // Stripe index starts index steps later than stripe 0. With length 16 and
                        // 11 stripes the divisor is 5, so each stripe grows by 20 / 5 = 4 pixels
                        // per step.
                        final int stripeFill = stripeHeight * (transitionTimer - index) / (transitionLength - stripeCount);
                        if (transitionPhase == 0) {
                            Platform.fillRect(graphics, 0, index * stripeHeight + stripeFill, Platform.screenWidth, stripeHeight - stripeFill, transitionColor);
                        } else {
                            Platform.fillRect(graphics, 0, index * stripeHeight, Platform.screenWidth, stripeFill, transitionColor);
                        }
                    }
                    break;
                }
                case 6: {
                    // Same staggered stripes as id 5, turned into vertical columns.
                    int stripeCount = 10;
                    final int stripeWidth;
                    if ((stripeWidth = Platform.screenWidth / 10) * 10 < Platform.screenWidth) {
                        ++stripeCount;
                    }
                    for (int index = 0; index <= stripeCount; ++index) {
                        final int stripeFill = stripeWidth * (transitionTimer - index) / (transitionLength - stripeCount);
                        if (transitionPhase == 0) {
                            Platform.fillRect(graphics, index * stripeWidth + stripeFill, 0, stripeWidth - stripeFill, Platform.screenHeight, transitionColor);
                        } else {
                            Platform.fillRect(graphics, index * stripeWidth, 0, stripeFill, Platform.screenHeight, transitionColor);
                        }
                    }
                    break;
                }
                default: {
                    transitionTimer = transitionLength;
                    break;
                }
            }
            // The check comes before the increment, so the frame drawn at the full length is the
            // last one.
            if (transitionTimer >= transitionLength) {
                transitioning = false;
            } else {
                transitionTimer += transitionSpeed;
            }
        }
    }

    public final void hideNotify() {
        // The current screen is told of the pause as well.
        Platform.paused = true;
        if (currentScreen != null) {
            currentScreen.hideNotify();
        }
    }

    public final void showNotify() {
        resetKeys();
        if (currentScreen != null) {
            currentScreen.showNotify();
        }
    }

    /**
     * Order matters: the pack must be open for every loadImage and is closed afterwards, menuPages
     * must be allocated before setupMenuPages fills it, and hudSprites must exist before
     * buildMenuWidget measures it.
     */
    public static void setupMenu(final boolean withBackground, final int currentNodeID) {
        // 88 is half of the 176-pixel arena, so the cursor sits 10 pixels left of centre, just
        // below the vertical middle.
        cursorX = Platform.viewX + 88 - 10;
        cursorY = Platform.viewY + (Platform.viewHeight >> 1) + 16;
        ringX = Platform.viewX + 88;
        ringY = Platform.viewY + (Platform.viewHeight >> 1) + 15;
        // The root page 0 starts browsing directly; any other node opens with the ring expanding.
        mode = (byte) ((currentNodeID == 0) ? 0 : 3);
        MainCanvas.currentNodeID = (byte) currentNodeID;
        currentPage = MainCanvas.currentNodeID;
        currentItem = 0;
        targetPage = MainCanvas.currentNodeID;
        targetItem = 0;
        Platform.loadPak("/menu.pak");
        menuSprites = new ImageBank();
        int i = 0;
        for (; i < 26; ++i) {
            menuSprites.addImage(Platform.loadImage(0 + i));
        }
        hudSprites = new ImageBank();
        for (i = 0; i < 6; ++i) {
            hudSprites.addImage(Platform.loadImage(26 + i));
        }
        // The two background images are composed once into backBuffer, which renderScreen draws
        // only for node 0.
        if (withBackground) {
            Image image = Platform.loadImage(32);
            final Image source = Platform.loadImage(33);
            backBuffer = Image.createImage(176, Platform.viewHeight);
            final Graphics graphics = backBuffer.getGraphics();
            Platform.drawAnchored(graphics, image, 0, 0, 176, Platform.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
            Platform.drawAnchored(graphics, source, 0, 0, 176, Platform.viewHeight, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
        Platform.closePack();
        menuPages = new byte[pageLinks.length][];
        setupMenuPages();
        buildMenuWidget();
    }

    /**
     * Called on every screen swap, which lets the menu images be collected.
     */
    public static void releaseMenu() {
        backBuffer = null;
        menuSprites = null;
        menuPages = null;
    }

    /**
     * Rebuilds page rows from the current stats and is called again after each toggle or code
     * entry. Slot 4 thresholds of 5, 10 and 15 add item 10 to page 3 and two, three or four stage
     * items to page 4. Rows whose conditions are not met are left as they were.
     */
    private static void setupMenuPages() {
        if (currentNodeID == 0) {
            menuPages[0] = new byte[1];
            // Item 8 (a new game from stage 0 with GameStage.cheatMode set) shows while slot 4 is
            // 0; otherwise item 1, which opens page 3 because pageLinks[3] is 1.
            menuPages[1] = new byte[]{(byte) ((getStat(4) == 0) ? 8 : 1), 3, 4, 5, 6};
            // 15 + slot 2 shows item 15 or 16; handleAction turns item 15 into slot 2 = 1 and item
            // 16 into 0, so choosing it flips to the other item.
            menuPages[2] = new byte[]{(byte) (15 + getStat(2)), (byte) (17 + getStat(3)), 7};
            if (getStat(4) > 5) {
                menuPages[3] = new byte[]{9, 8, 2, 10, 7};
            } else {
                menuPages[3] = new byte[]{9, 8, 2, 7};
            }
            if (getStat(4) > 15) {
                menuPages[4] = new byte[]{19, 20, 21, 22, 7};
                return;
            }
            if (getStat(4) > 10) {
                menuPages[4] = new byte[]{19, 20, 21, 7};
                return;
            }
            if (getStat(4) > 5) {
                menuPages[4] = new byte[]{19, 20, 7};
            }
        } else if (currentNodeID == 5) {
            menuPages[5] = new byte[]{7, 23, 2, 3, 4, 5, 6};
            menuPages[2] = new byte[]{(byte) (15 + getStat(2)), (byte) (17 + getStat(3)), 7};
        }
    }

    /**
     * Runs items that open no page; ids without a case, including 7, do nothing.
     */
    private static void handleAction(final int actionId) {
        int extra = 0;
        switch (actionId) {
            case 1: {
                return;
            }

            case 2: {
                GameStage.savedStage = 0;
                requestScreen(6);
                GameStage.cheatMode = false;
                return;
            }

            case 3: {
                return;
            }

            case 4: {
                requestTransition(1);
                return;
            }

            case 5: {
                requestTransition(2);
                return;
            }

            // From node 0 this requests screen 0, which updateScreen treats as quit; from node 5
            // it requests screen 2.
            case 6: {
                if (currentNodeID == 5) {
                    extra = 2;
                }
                requestScreen(extra);
                return;
            }

            case 8: {
                GameStage.savedStage = 0;
                GameStage.cheatMode = true;
                requestScreen(6);
                return;
            }

            case 9: {
                // Resumes at the stage kept in slot 5; unlike action 2 it leaves cheatMode as it
                // is.
                GameStage.savedStage = (byte) getStat(5);
                requestScreen(6);
                return;
            }

            case 10: {
                return;
            }

            case 15:
            case 16: {
                setStat(2, 16 - actionId);
                statsUnsaved = true;
                setupMenuPages();
                return;
            }

            case 17:
            case 18: {
                setStat(3, 18 - actionId);
                statsUnsaved = true;
                setupMenuPages();
                return;
            }

            case 19:
            case 20:
            case 21:
            case 22: {
                // Maps items 19, 20, 21 and 22 to stages 1, 6, 11 and 16.
                GameStage.savedStage = (byte) (1 + (actionId - 19) * 5);
                requestScreen(6);
                return;
            }

            case 23: {
                requestScreen(6);
                return;
            }

            case 7:
            default: {
                return;
            }
        }
    }

    private static void drawBlinkingCursor(final Graphics graphics, final int x, final int y) {
        // Drawn on 7 of every 10 frames.
        if (getFrameCount() % 10 < 7) {
            menuSprites.drawImageAnchored(graphics, 0, x, y, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawNodeMarker(final Graphics graphics, final int itemId, final int x, final int y) {
        // The compare is by item id, so every entry sharing the selected id gets the highlight
        // frame 25; the others get frame 24.
        if (itemId == menuPages[currentPage][currentItem]) {
            menuSprites.drawImageAnchored(graphics, 25, x - 1, y - 1, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            menuSprites.drawImageAnchored(graphics, 24, x - 2, y - 4, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        menuSprites.drawImageAnchored(graphics, itemId, x, y, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Modes 1 and 2 build a text panel 176 - 2 * frame width - 1 pixels wide to fit inside the hud
     * border; mode 3 resets the radii so the ring expands from its centre.
     */
    public static final void buildMenuWidget() {
        menuWidget = null;
        switch (mode) {
            case 0: {
                break;
            }

            case 1: {
                Platform.setFontSize(8);
                MainCanvas.menuWidget = new MenuWidget(0, 176 - (hudSprites.getWidth(1) << 1) - 1, Platform.viewHeight - hudSprites.getHeight(0) - hudSprites.getHeight(2) - hudSprites.getHeight(3) + 14, -1, -16777216, 0, 0);
                MainCanvas.menuWidget.setText(Platform.decodeText(Platform.readPackEntry("/menu.pak", 35)));
                break;
            }

            case 2: {
                Platform.setFontSize(8);
                MainCanvas.menuWidget = new MenuWidget(2, 176 - (hudSprites.getWidth(1) << 1) - 1, Platform.viewHeight - hudSprites.getHeight(0) - hudSprites.getHeight(2) - hudSprites.getHeight(3) + 14, -1, -16777216, 0, 0);
                MainCanvas.menuWidget.setText(Platform.decodeText(Platform.readPackEntry("/menu.pak", 34)));
                MainCanvas.menuWidget.style = Graphics.HCENTER | Graphics.VCENTER;
                break;
            }

            case 3: {
                radiusX = 0;
                radiusY = 0;
                break;
            }

            case 4: {
                break;
            }
        }
    }

    /**
     * Returns -1 normally, the item id when an action ran, and -2 when back is pressed on the
     * node's own page.
     */
    public static int updateState() {
        short result;
        // Star clears the typed digits. Any other press appends the decimal value of the whole
        // frame mask, and once the buffer reaches the code's length nothing more is added until
        // star clears it.
        if (isPressed(2048)) {
            codeBuffer.setLength(0);
        } else if (isPressed(-1) && codeBuffer.length() < "164881283288".length()) {
            // The typed key masks form a code that toggles the unlock stats
            codeBuffer.append(keysPressedFrame);
            if (codeBuffer.toString().equals("164881283288")) {
                codeBuffer.setLength(0);
                // Flips slots 4 and 5 between 0 and 21, then clamps the selection in case the
                // rebuilt row got shorter.
                if (getStat(4) == 21) {
                    setStat(4, 0);
                    setStat(5, 0);
                } else {
                    setStat(4, 21);
                    setStat(5, 21);
                }
                saveStats();
                setupMenuPages();
                if (currentItem >= menuPages[currentPage].length) {
                    currentItem = (byte) (menuPages[currentPage].length - 1);
                }
            }
        }
        result = -1;
        switch (mode) {
            case 0: {
                // Back is the -7 or -11 key, or a select key (-5, -6 or 5) on an item 7; page 0
                // has neither.
                if (currentPage != 0 && (isPressed(1179648) || menuPages[currentPage][currentItem] == 7 && isPressed(327712))) {
                    if (statsUnsaved) {
                        statsUnsaved = false;
                        saveStats();
                    }
                    // The parent is found by searching all rows for the item whose id opens the
                    // current page, so the ring reopens with that item selected.
                    if (currentPage != currentNodeID) {
                        boolean found = false;
                        for (byte page = 0; page < menuPages.length; page++) {
                            if (menuPages[page] != null) {
                                for (byte item = 0; item < menuPages[page].length; item++) {
                                    if (menuPages[page][item] == pageLinks[currentPage]) {
                                        targetPage = page;
                                        targetItem = item;
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                        }
                        settleTicks = 0;
                        mode = 4;
                    } else {
                        result = -2;
                    }
                } else if (isPressed(327712) || (currentPage == 0 && isPressed(-1))) {
                    boolean found = false;
                    byte k = 0;
                    while (k < pageLinks.length) {
                        if (menuPages[currentPage][currentItem] == pageLinks[k] && menuPages[k] != null) {
                            targetPage = k;
                            targetItem = 0;
                            found = true;
                            break;
                        }
                        ++k;
                    }
                    if (found) {
                        // Leaving page 0 expands straight away; other pages collapse first through
                        // mode 4.
                        if (currentPage != 0) {
                            settleTicks = 0;
                            mode = 4;
                        } else {
                            radiusX = 0;
                            radiusY = 0;
                            currentItem = targetItem;
                            currentPage = targetPage;
                            mode = 3;
                        }
                    } else {
                        // result is returned so the caller sees which action ran.
                        handleAction(result = menuPages[currentPage][currentItem]);
                    }
                } else if (isPressed(32832)) {
                    currentItem--;
                    if (currentItem < 0) {
                        currentItem = (byte) (menuPages[currentPage].length - 1);
                    }
                } else if (isPressed(16400)) {
                    currentItem++;
                    if (currentItem >= menuPages[currentPage].length) {
                        currentItem = 0;
                    }
                }
                final int targetAngle;
                int delta;
                // Each item sits at item * 11520 / count. With 5 items, item 2 is at 4608; from
                // rotation 11000 the raw delta is -6392, which wraps to 5128, so the ring turns
                // the short way forward by 480.
                if ((delta = (targetAngle = (currentItem * 360 << 5) / menuPages[currentPage].length) - rotation) > 5760) {
                    delta -= 11520;
                } else if (-delta > 5760) {
                    delta += 11520;
                }
                // Within 128 units (4 degrees) the ring snaps to the target. Otherwise it moves a
                // quarter of the gap per frame (delta * 8 / 32), but at least 128 and at most 480.
                if (Math.abs(delta) <= 128) {
                    rotation = targetAngle;
                    break;
                }
                if (delta >= 0) {
                    rotation += Math.min(Math.max(delta * 8 / 32, 128), 480);
                    if (rotation >= 11520) {
                        rotation -= 11520;
                    }
                    break;
                }
                rotation += Math.max(Math.min(delta * 8 / 32, -128), -480);
                if (rotation < 0) {
                    rotation += 11520;
                }
                break;
            }

            case 1:
            case 2: {
                menuWidget.update();
                if (isPressed(1179648)) {
                    requestTransition(3);
                    break;
                }
                break;
            }

            case 3: {
                // Mode 3 spins 480 per frame while each radius closes 10/32 of its gap, at least
                // 32 and at most 160: from 0 the first step is 160, and at -1550 the step is 32,
                // giving -1582 and then a clamp to -1600.
                if ((rotation += 480) >= 11520) {
                    rotation -= 11520;
                }
                int lead;
                if ((lead = (currentItem * 360 << 5) / menuPages[currentPage].length - rotation) < 0) {
                    lead += 11520;
                }
                // Browsing takes over only when both radii are fully out and the selected item is
                // less than half a turn ahead, leaving mode 0 a short ease.
                if (radiusX == -1600 && radiusY == 1600 && lead < 5760) {
                    mode = 0;
                    break;
                }
                radiusX -= Math.min(Math.max((radiusX - -1600) * 10 / 32, 32), 160);
                if (radiusX < -1600) {
                    radiusX = -1600;
                }
                radiusY += Math.min(Math.max((1600 - radiusY) * 10 / 32, 32), 160);
                if (radiusY > 1600) {
                    radiusY = 1600;
                    break;
                }
                break;
            }

            case 4: {
                if ((rotation += 480) >= 11520) {
                    rotation -= 11520;
                }
                // Once both radii reach zero, ticks 0 to 2 pass before the fourth frame switches
                // page, then the ring expands again unless the target is page 0.
                if (radiusX == 0 && radiusY == 0) {
                    if (settleTicks >= 3) {
                        currentItem = targetItem;
                        currentPage = targetPage;
                        mode = (byte) ((currentPage != 0) ? 3 : 0);
                    }
                    ++settleTicks;
                    break;
                }
                radiusX += Math.min(Math.max((0 - radiusX) * 10 / 32, 32), 160);
                if (radiusX > 0) {
                    radiusX = 0;
                }
                radiusY -= Math.min(Math.max((radiusY - 0) * 10 / 32, 32), 160);
                if (radiusY < 0) {
                    radiusY = 0;
                    break;
                }
                break;
            }
        }
        return result;
    }

    public static void renderScreen(final Graphics graphics) {
        switch (mode) {
            case 0:
            case 3:
            case 4: {
                // The composed background shows only in a node-0 session, behind both the ring and
                // the page-0 cursor.
                if (currentNodeID == 0 && backBuffer != null) {
                    graphics.drawImage(backBuffer, Platform.viewX, Platform.viewY, Graphics.TOP | Graphics.LEFT);
                }
                // Page 0 draws only the blinking cursor; every other page draws its ring.
                if (currentPage != 0) {
                    final byte[] order = new byte[menuPages[currentPage].length];
                    final int[] angles = new int[order.length];
                    final int[] depths = new int[order.length];
                    for (byte i = 0; i < order.length; ++i) {
                        order[i] = i;
                        // Adding 8640 (270 degrees) here and subtracting it for depth makes depth
                        // the sine of the item's angle relative to the rotation.
                        angles[i] = (i * 360 << 5) / order.length - rotation + 8640;
                        depths[i] = TileMath.sin(angles[i] - 8640);
                    }
                    // Sort back to front so nearer items are drawn last
                    for (int j = 1; j < order.length; ++j) {
                        for (int k = 0; k < order.length - j; ++k) {
                            if (depths[k] > depths[k + 1]) {
                                final byte b = order[k];
                                order[k] = order[k + 1];
                                order[k + 1] = b;
                                final int n = depths[k];
                                depths[k] = depths[k + 1];
                                depths[k + 1] = n;
                            }
                        }
                    }
                    for (int l = 0; l < order.length; ++l) {
                        // Each item id is also the sprite frame drawn for it. The radii scale the
                        // sine and cosine offsets around (ringX, ringY).
                        drawNodeMarker(graphics, menuPages[currentPage][order[l]], ringX + (radiusX * TileMath.sin(angles[order[l]]) >> 10), ringY + (radiusY * TileMath.cos(angles[order[l]]) >> 10));
                    }
                    break;
                }
                drawBlinkingCursor(graphics, cursorX, cursorY);
                break;
            }

            case 1:
            case 2: {
                Platform.fillRect(graphics, Platform.viewX, Platform.viewY, 176, Platform.viewHeight, -16777216);
                // The text is drawn first, then the border pieces over its edges, then the title
                // frame 4 or 5 chosen by mode.
                menuWidget.paint(graphics, Platform.viewX + hudSprites.getWidth(1), Platform.viewY + hudSprites.getHeight(0) - 14);
                hudSprites.drawImageAt(graphics, 0, Platform.viewX, Platform.viewY);
                hudSprites.drawImageTransformed(graphics, 0, Platform.viewX + hudSprites.getWidth(0), Platform.viewY, 2);
                hudSprites.drawImageTiled(graphics, 1, Platform.viewX, Platform.viewY + hudSprites.getHeight(0), hudSprites.getWidth(1), Platform.viewHeight - hudSprites.getHeight(0) - hudSprites.getHeight(2), 0);
                hudSprites.drawImageTiled(graphics, 1, Platform.viewX + 176 - hudSprites.getWidth(1), Platform.viewY + hudSprites.getHeight(0), hudSprites.getWidth(1), Platform.viewHeight - hudSprites.getHeight(0) - hudSprites.getHeight(2), 2);
                hudSprites.drawImageAt(graphics, 2, Platform.viewX, Platform.viewY + Platform.viewHeight - hudSprites.getHeight(2));
                hudSprites.drawImageTransformed(graphics, 2, Platform.viewX + hudSprites.getWidth(0), Platform.viewY + Platform.viewHeight - hudSprites.getHeight(2), 2);
                hudSprites.drawImageAnchored(graphics, (mode == 1) ? 4 : 5, Platform.viewX + 88, Platform.viewY + 25, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                // The bob follows bobCounter: values 0 to 2 and 9 to 11 give 0, 3 to 8 give +1 and
                // 12 to 17 give -1; for example 4 gives +1 and 13 gives -1.
                hudSprites.drawImageAnchored(graphics, 3, Platform.viewX + hudSprites.getWidth(1) + 5, Platform.viewY, 176 - (hudSprites.getWidth(1) + 5 << 1), Platform.viewHeight - hudSprites.getHeight(2) + ((bobCounter % 9 < 3) ? 0 : ((bobCounter % 18 < 9) ? 1 : -1)), 0, Graphics.BOTTOM | Graphics.RIGHT);
                bobCounter = ((bobCounter < 17) ? (bobCounter + 1) : 0);
                break;
            }
        }
    }
}
