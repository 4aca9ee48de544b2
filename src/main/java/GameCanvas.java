/*
 * Runs the whole game front end as one frame-driven state machine on a single canvas. The run loop
 * repaints and waits for each paint, so one frame takes at least 62 ms. Each paint first does the
 * frame's update (input, exit hook, entry hook, per-state tick) and then draws whatever state is
 * current. Handlers never switch screens directly. They set nextState, and the switch happens in
 * the next frame's leaveState/enterState pass. Many static fields (image ids, fonts, formatter,
 * sound, save file, scroll values) are shared with the other screens and helpers that read them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
        implements Runnable
{
    /**
     * Owning MIDlet. It is passed to the dialog and the more-games helper, and destroyApp is
     * called on it once the run loop ends.
     */
    private Main midlet;
    Display display;
    public static Random random;
    public boolean running;
    /**
     * Written by hideNotify/showNotify on the platform's event thread and read by the run loop on
     * its own thread, hence volatile.
     */
    public volatile boolean paused;
    /**
     * Frame counter of the current state. tick wraps it from 2520 back to 0, and enterState resets
     * it on every state change, so modulo tests (%2, %10, %50) count from the state's entry.
     */
    public static int tickCount;
    /**
     * Shared screen timer with several meanings. Positive values count down a fade-out that ends
     * in a switch to returnState. Negative values count up a fade-in. In the logo state it counts
     * frames upward to pick the logo image.
     */
    public static int animTimer;
    /**
     * Image ids in ImageCache.images. A value of -1 means no image is currently acquired for that
     * slot.
     */
    public static int cmdImageId = -1;
    public static int cmdIconId = -1;
    public static int attributeImageId = -1;
    public static int playTimeImageId = -1;
    public static int listTitleImageId = -1;
    public static int n2ImageId = -1;
    public static int logoImageId = -1;
    public static int itemImageId = -1;
    public static int ui0ImageId = -1;
    public static int ui1ImageId = -1;
    public static int questLabelImageId = -1;
    /**
     * Requested state. Any handler may set it, and it takes effect in the next frame's
     * leaveState/enterState pass.
     */
    public static int nextState;
    public static int currentState;
    /**
     * State that was current before the last switch. The pause screen returns to it.
     */
    public int previousState;
    /**
     * Target state that the fade counters switch to when animTimer counts down to 1.
     */
    public int returnState;
    public static ImageCache imageLoader;
    public static GameScreen gameScene;
    public static Formatter formatter;
    public static MidiPlayer sound;
    public static SaveFile saveFile;
    public boolean loadSaved;
    /**
     * Contents of record 3. Byte 0 holds the saved volume (0 to 11).
     */
    public static byte[] volumeSave;
    public static RecordList recordList;
    public int menuCursor;
    /**
     * Sub-screen of the records state: 0 slot list, 1 option box, 2 scrolling message box.
     */
    public byte subState;
    public static Font mainFont;
    public static Font loadingFont;
    public static int textYOffset;
    public static int fontHeight;
    /**
     * Row pitch used by every list and box. It is at least 20 px even with a small font.
     */
    public static byte lineHeight;
    /**
     * Read position in keyQueue during handleInput. Only the scene and story states advance it.
     */
    private int keyIndex;
    private int keyCount;
    /**
     * Key releases gathered between frames. keyCount is its fill level and is capped at 5.
     */
    private int[] keyQueue;
    /**
     * Mapped code of the last key pressed since the previous frame. -1 means no press.
     */
    private int pressedKey;
    public static boolean soundOn;
    /**
     * Music state used by playSoundEvent. 1 means a loop was started and not stopped since. Any
     * other value lets the next event 1 start the loop again.
     */
    public static byte soundState;
    public static byte volume;
    /**
     * Track number passed to sound.play when the title music is started.
     */
    public static byte musicPriority;
    /**
     * True while a game scene has been started and not yet discarded. It decides whether startGame
     * builds a fresh scene or resumes the existing one.
     */
    public static boolean sceneActive;
    /**
     * Time read at the top of the current run-loop iteration.
     */
    private static long nowMillis;
    /**
     * Start of the play-time span now running. Spans are added into playMillis when the canvas is
     * hidden or a save is made.
     */
    private static long playStartMillis;
    /**
     * Play time banked so far, in milliseconds. Saves store it in bytes 1 to 8 of a slot, and
     * loading a slot restores it.
     */
    public static long playMillis;
    /**
     * Set to 1 by checkNoRecords when none of the five save slots is in use, and cleared when a
     * game starts.
     */
    public byte noRecords;
    /**
     * Pixel offset into the formatter's text. The help, credits, story and records message boxes
     * subtract it from their draw y.
     */
    public static int scrollOffset;
    public static int pageIndex;
    /**
     * Per-tick scroll step for help and credits. It takes the values -4, -2, 0, 2 or 4, and
     * negative values scroll toward the top.
     */
    public static byte scrollSpeed;
    /**
     * Total number of images to load, for the progress display. loadIndex is the next image index
     * loadAssets will load.
     */
    public int loadTotal;
    public int loadIndex;
    /**
     * True while key 5 is held on the story screen. The story then scrolls 2 px per tick instead
     * of 1 px every second tick.
     */
    public boolean fastScroll;
    public int spare;
    /**
     * Timestamp of the current frame. Play-time spans are measured from this value rather than
     * from a fresh clock read.
     */
    public static long frameStartMillis;
    public byte saveLoadMode;
    /**
     * Contents of record 4: five save slots of 10 bytes each. A slot is used when its first byte
     * is positive.
     */
    public byte[] records;
    /**
     * Highlighted row in the records option box. It indexes dialogItems.
     */
    public static int itemCursor;
    /**
     * Scratch pair [location name, play time] used to build slot rows. columnWidths holds the
     * pixel widths those two texts are fitted to.
     */
    private String[] rowTexts;
    private int[] columnWidths;
    /**
     * Entries of the records option box for the current slot and mode. The box's height and cursor
     * range both come from its length.
     */
    private String[] dialogItems;
    /**
     * Half of lineHeight. It is used as the size of the scroll and page arrows.
     */
    public static int halfLine;
    public Runtime runtime;
    public static int panelWidth = 176;
    public static int panelHeight = 208;
    /**
     * Minus binds tighter than >>, so this is (176 - panelWidth) >> 1, which gives 0 for the full
     * 176 px width. panelY works the same way for the 208 px height.
     */
    public static int panelX = 176 - panelWidth >> 1;
    public static int panelY = 208 - panelHeight >> 1;
    public static int padding = 4;
    public static DialogBox dialog;
    /**
     * Network sending flag checked by paint. While it is not -1, the frame update is replaced by
     * the send countdown.
     */
    public static int netState;
    public static int netStatePrev;
    public static byte[] settingsBytes;
    public static WapMoreGames moreGames;
    /**
     * Number of valid entries at the front of menuActions. Each entry is a main-menu action code
     * that also indexes GameText.mainMenuItems.
     */
    public int menuCount;
    public int[] menuActions;
    /**
     * Image id of the current more-games page picture, and id of the stored hint text. Each is -1
     * when absent.
     */
    public int bestImageId = -1;
    public int hintId = -1;
    public static int hotImageId = -1;
    /**
     * Sum and count of frame intervals since the last average. Every 10 ticks run folds them into
     * avgFrameTime, in milliseconds.
     */
    public long frameTimeSum;
    public byte frameCount;
    public long avgFrameTime;

    /**
     * currentState -1 and nextState -2 differ, so the first paint enters the logo state (-2)
     * through enterState.
     */
    public GameCanvas(final Main midlet, final Display display) {
        // The state fields are set before anything else so that the first paint finds a pending
        // switch from -1 to -2.
        super();
        this.display = display;
        this.midlet = midlet;
        GameCanvas.currentState = -1;
        GameCanvas.nextState = -2;
        this.previousState = GameCanvas.currentState;
        this.keyCount = 0;
        // Five slots, matching the cap in keyReleased. Releases beyond five in one frame are
        // dropped.
        this.keyQueue = new int[5];
        // In MIDP, 64 is FACE_PROPORTIONAL, 0 STYLE_PLAIN, 8 SIZE_SMALL and 0 SIZE_MEDIUM, so
        // mainFont uses the small size and loadingFont the medium size.
        GameCanvas.mainFont = Font.getFont(64, 0, 8);
        GameCanvas.loadingFont = Font.getFont(64, 0, 0);
        GameCanvas.fontHeight = GameCanvas.mainFont.getHeight();
        // Example: a 14 px font gives max(20, 16) = 20, while a 22 px font gives 24.
        GameCanvas.lineHeight = (byte) Math.max(20, GameCanvas.fontHeight + 2);
        // Subtracting -2 adds 2, so text sits 2 px below vertical centre. With lineHeight 20 and a
        // 14 px font: ((20 - 14) >> 1) + 2 = 5.
        GameCanvas.textYOffset = (GameCanvas.lineHeight - GameCanvas.mainFont.getHeight() >> 1) - -2;
        GameCanvas.halfLine = GameCanvas.lineHeight >> 1;
        GameCanvas.imageLoader = new ImageCache();
        GameCanvas.sceneActive = false;
        (GameCanvas.formatter = new Formatter()).setFont(GameCanvas.mainFont);
        GameCanvas.recordList = new RecordList();
        GameCanvas.soundState = 0;
        GameCanvas.musicPriority = 1;
        GameCanvas.sound = new MidiPlayer();
        // soundState becomes 2 only when play reports success, so the first playSoundEvent(1) can
        // start the loop.
        if (GameCanvas.sound.play(GameCanvas.musicPriority, 0)) {
            GameCanvas.soundState = 2;
        }
        this.noRecords = 0;
        this.setFullScreenMode(true);
        // The command-bar strip and its icon sheet are loaded at once, because paintCorners draws
        // them on almost every screen without checking for a missing image.
        GameCanvas.cmdImageId = ImageCache.acquireImage("cmd");
        GameCanvas.cmdIconId = ImageCache.acquireImage("cmdIcon");
        GameCanvas.imageLoader.loadImageNow(GameCanvas.cmdImageId);
        GameCanvas.imageLoader.loadImageNow(GameCanvas.cmdIconId);
        // The dialog must exist before the first paint, because paint reads dialog.sendTicks on
        // every frame.
        GameCanvas.dialog = new DialogBox(midlet, "MonkeyKingPlus", 1, GameText.shopItemDescriptions.length);
        GameCanvas.netState = GameCanvas.netStatePrev = -1;
        GameCanvas.moreGames = new WapMoreGames(midlet);
        GameCanvas.random = new Random();
        this.runtime = Runtime.getRuntime();
        // Sets running and clears paused, so run will iterate once it is executing.
        this.resume();
    }

    /**
     * Expects gameScene to be set, and leaves it null. It is used on the exit paths just before
     * stop, and also frees every cached image.
     */
    public void releaseScene() {
        GameCanvas.gameScene.release();
        GameCanvas.gameScene = null;
        GameCanvas.imageLoader.release();
    }

    public void resume() {
        this.running = true;
        this.paused = false;
    }

    public void stop() {
        this.running = false;
    }

    /**
     * Called when the canvas leaves the screen. Sound stops, the four-entry scene input buffer is
     * cleared so no key stays held, and the time since playStartMillis is added to playMillis. In
     * scene mode 41 the pause screen (-10) is requested.
     */
    protected void hideNotify() {
        this.paused = true;
        if (GameCanvas.soundOn) {
            // Event 2 stops the music without rewinding it.
            this.playSoundEvent((byte) 2);
        }
        if (GameCanvas.sceneActive) {
            for (int idx = 3; idx >= 0; --idx) {
                GameCanvas.gameScene.heldDirections[idx] = 0;
            }
            GameScreen.actionPending = false;
            // frameStartMillis is the start of the last frame drawn, so the span counted ends at
            // that frame, not at the exact moment of hiding.
            GameCanvas.playMillis += GameCanvas.frameStartMillis - GameCanvas.playStartMillis;
            // Only scene mode 41 is sent to the pause screen. Other modes keep their state and
            // just stop receiving frames while paused.
            if (GameCanvas.gameScene.mode == 41) {
                GameCanvas.nextState = -10;
            }
        }
    }

    protected void showNotify() {
        this.paused = false;
        if (GameCanvas.sceneActive) {
            // A new span starts on return, so the time spent hidden (already banked by hideNotify)
            // is not counted as play.
            GameCanvas.playStartMillis = GameCanvas.frameStartMillis;
        }
    }

    /**
     * Runs until stop clears running, then destroys the MIDlet. While paused the loop does no
     * frame work.
     */
    public void run() {
        while (this.running) {
            if (!this.paused) {
                nowMillis = System.currentTimeMillis();
                // The average is refreshed on ticks divisible by 10. The frameCount check avoids
                // dividing by zero right after a reset.
                if (tickCount % 10 == 0 && frameCount > 0) {
                    avgFrameTime = frameTimeSum / frameCount;
                    frameTimeSum = 0L;
                    frameCount = 0;
                }

                // Only positive intervals are summed, so a clock that has not advanced does not
                // pull the average down.
                if (nowMillis - GameCanvas.frameStartMillis > 0L) {
                    frameTimeSum += nowMillis - GameCanvas.frameStartMillis;
                    frameCount++;
                }

                GameCanvas.frameStartMillis = nowMillis;
                // serviceRepaints blocks until paint has run, so the whole update for this frame
                // happens before the frame delay below is measured.
                this.repaint();
                this.serviceRepaints();

                // hold each frame for at least 52 ms
                while (System.currentTimeMillis() - nowMillis < 52L) {
                    Thread.yield();
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
        }
        this.midlet.destroyApp(true);
    }

    /**
     * Entry hooks. They run while currentState still holds the old state, which is why several of
     * them test currentState == -10 to skip their setup when returning from the pause screen.
     * After the hook the old state is kept in previousState, which onPauseScreenKey returns to.
     */
    public void enterState() {
        // This check sits before the same-state return, so applyState runs on every frame spent in
        // the scene, not only on entry.
        if (GameCanvas.nextState == -7 && GameCanvas.sceneActive) {
            GameCanvas.gameScene.applyState();
        }
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        // Leaving the scene clears its held directions and pending action, so a key still down at
        // the switch does not act on return.
        if (GameCanvas.currentState == -7) {
            for (int idx = 3; idx >= 0; --idx) {
                GameCanvas.gameScene.heldDirections[idx] = 0;
            }
            GameScreen.actionPending = false;
        }

        // Each state starts counting its frames from zero. States -10, -9, 2 and any other
        // unlisted value have no entry hook and only get this reset.
        GameCanvas.tickCount = 0;
        switch (GameCanvas.nextState) {
            case -13: {
                this.enterBest();
                break;
            }
            case -12: {
                this.enterExitPrompt();
                break;
            }
            case -11: {
                this.enterRecords();
                break;
            }
            case -8: {
                this.showQuit();
                break;
            }
            case -7: {
                this.startGame();
                break;
            }
            case -6: {
                this.prepareMainMenu();
                break;
            }
            case -5: {
                this.enterTitle();
                break;
            }
            case -4: {
                this.loadGameImages();
                break;
            }
            case -3: {
                this.enableSound();
                break;
            }
            case -2: {
                this.clearTimer();
                break;
            }
            case 1: {
                this.enterHelp();
                break;
            }
            case 3: {
                this.enterStory();
                break;
            }
            case 4: {
                this.enterCredits();
                break;
            }
        }
        // previousState is set after the hook, so the hooks can still read the old state in
        // currentState.
        this.previousState = GameCanvas.currentState;
        GameCanvas.currentState = GameCanvas.nextState;
    }

    public void tick() {
        // Example: at 2520 the next tick sets 0 rather than 2521.
        if (GameCanvas.tickCount < 2520) {
            ++GameCanvas.tickCount;
        } else {
            GameCanvas.tickCount = 0;
        }

        // State -1 (before the logo) and any unlisted state do nothing here.
        switch (GameCanvas.currentState) {
            case -13: {
                this.tickBest();
                break;
            }
            case -12: {
                this.idle();
                break;
            }
            case -11: {
                this.tickRecords();
                break;
            }
            case -10: {
                this.tickPause();
                break;
            }
            case -9: {
                this.quitGame();
                break;
            }
            case -8: {
                this.tickQuit();
                break;
            }
            case -7: {
                this.tickScene();
                break;
            }
            case -6: {
                this.fadeOut();
                break;
            }
            case -5: {
                this.fadeIn();
                break;
            }
            case -4: {
                this.loadAssets();
                break;
            }
            case -3: {
                this.decreaseTimer();
                break;
            }
            case -2: {
                this.showLogo();
                break;
            }
            case 1: {
                this.tickHelp();
                break;
            }
            case 2: {
                this.tickVolume();
                break;
            }
            case 3: {
                this.tickStory();
                break;
            }
            case 4: {
                this.tickCredits();
                break;
            }
        }
    }

    /**
     * Each frame runs the whole update before drawing: input, the exit hook of the old state
     * (leaveState), the entry hook of the new one (enterState), then the per-state tick. While
     * netState is not -1 all of that is skipped and only the send countdown runs, so keys and
     * state changes wait until the scene resolves.
     */
    protected void paint(final Graphics g) {
        if (GameCanvas.netState != -1) {
            // One countdown step per frame. The update below is skipped entirely, so pressedKey
            // and the release queue keep whatever arrived meanwhile.
            --GameCanvas.dialog.sendTicks;
            // The scene is asked to resolve when the countdown reaches zero, or when the dialog
            // reports done or is no longer open, whichever comes first.
            if (GameCanvas.dialog.sendTicks == 0 || GameCanvas.dialog.done || !GameCanvas.dialog.isOpen()) {
                GameCanvas.gameScene.resolveState();
            }
        } else {
            this.handleInput();
            this.leaveState();
            this.enterState();
            this.tick();
        }

        // Drawing always follows the update, so a state switched to in this frame is drawn in this
        // same frame.
        switch (GameCanvas.currentState) {
            case -13: {
                this.paintBest(g);
                break;
            }
            case -12: {
                this.paintExitPrompt(g);
                break;
            }
            case -11: {
                this.paintRecords(g);
                break;
            }
            case -10: {
                this.paintPause(g);
                break;
            }
            case -9: {
                break;
            }
            case -8: {
                this.paintMenuOverlay(g);
                break;
            }
            case -7: {
                this.paintScene(g);
                break;
            }
            case -6: {
                this.paintMenu(g);
                break;
            }
            case -5: {
                this.paintSplash(g);
                break;
            }
            case -4: {
                this.paintLoading(g);
                break;
            }
            case -3: {
                this.paintSoundPrompt(g);
                break;
            }
            case -2: {
                this.paintLogo(g);
                break;
            }
            case -1: {
                break;
            }
            case 1: {
                this.paintHelp(g);
                break;
            }
            case 2: {
                this.paintVolume(g);
                break;
            }
            case 3: {
                this.paintStory(g);
                break;
            }
            case 4: {
                this.paintCredits(g);
                break;
            }
        }
        // The sending box is drawn on top of any state while sendTicks is positive. With
        // lineHeight 20 and padding 4 it is 68 px tall, at x = (176 - 114) >> 1 = 31.
        if (GameCanvas.dialog.sendTicks > 0) {
            final int boxWidth = 114;
            final int boxHeight = 20 + (GameCanvas.lineHeight << 1) + (GameCanvas.padding << 1);
            final int boxX = GameCanvas.panelX + (GameCanvas.panelWidth - boxWidth >> 1);
            final int boxY = GameCanvas.panelY + (GameCanvas.panelHeight - boxHeight >> 1);
            g.setClip(0, 0, 176, 208);
            UiDraw.drawSideHeader(g, boxX, boxY, boxHeight);
            g.setFont(GameCanvas.mainFont);
            g.setColor(0);
            // The number shown is sendTicks / 16, truncated. Example: 40 ticks left shows 2.
            // Anchor 0x11 is TOP | HCENTER.
            g.drawString("发送中：" + GameCanvas.dialog.sendTicks / 16, boxX + (boxWidth >> 1), boxY + 20 + ((GameCanvas.lineHeight << 1) - GameCanvas.fontHeight >> 1) + GameCanvas.textYOffset, 0x11);
        }
    }

    /**
     * Exit hooks. They run before enterState, while currentState still names the state being left
     * and nextState the one being entered.
     */
    public void leaveState() {
        // Without a pending change no exit hook runs, so a state that re-requests itself keeps its
        // resources.
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        switch (GameCanvas.currentState) {
            case -13: {
                this.leaveBest();
                break;
            }
            case -12: {
                break;
            }
            case -11: {
                break;
            }
            case -10: {
                break;
            }
            case -9: {
                break;
            }
            case -8: {
                break;
            }
            case -7: {
                this.resetInactiveScene();
                break;
            }
            case -6: {
                break;
            }
            case -5: {
                // Leaving the title records whether any save slot is used.
                this.checkNoRecords();
                break;
            }
            case -4: {
                break;
            }
            case -3: {
                // Leaving the sound prompt opens the save file, so records and volume are ready
                // before loading and the menu need them.
                this.loadRecords();
                break;
            }
            case -2: {
                this.releaseLogo();
                break;
            }
            case -1: {
                break;
            }
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                // Leaving the story starts the play clock for the new game.
                this.startPlayClock();
                break;
            }
            case 4: {
                break;
            }
        }
    }

    public void keyPressed(int code) {
        // Only the latest press is kept. Two presses within one frame leave only the second to be
        // handled.
        this.pressedKey = KeyMapper.map(code);
    }

    public void keyReleased(int code) {
        // Releases are queued, up to five per frame, because the scene and story need both press
        // and release.
        if (this.keyCount < 5) {
            this.keyQueue[this.keyCount++] = KeyMapper.map(code);
        }
    }

    public void handleInput() {
        // keyIndex starts at 0 each frame. States that do not read keyQueue simply have it
        // discarded at the end.
        this.keyIndex = 0;

        switch (GameCanvas.currentState) {
            case -13: {
                if (this.pressedKey > -1) {
                    this.onBestKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -12: {
                if (this.pressedKey > -1) {
                    this.onExitPromptKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -11: {
                if (this.pressedKey > -1) {
                    this.onRecordsKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -10: {
                if (this.pressedKey > -1) {
                    this.onPauseScreenKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -9: {
                break;
            }
            case -8: {
                if (this.pressedKey > -1) {
                    this.onOverlayKey(this.pressedKey);
                    break;
                }
                break;
            }
            // The scene is the only state besides the story that also gets key releases, in the
            // order they arrived.
            case -7: {
                if (this.pressedKey > -1) {
                    this.sceneKey(this.pressedKey);
                }
                while (this.keyIndex < this.keyCount) {
                    this.sceneKeyRelease(this.keyQueue[this.keyIndex++]);
                }
                break;
            }
            case -6: {
                if (this.pressedKey > -1) {
                    this.onMenuKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -5: {
                if (this.pressedKey > -1) {
                    this.onTitleKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -4: {
                break;
            }
            case -3: {
                if (this.pressedKey > -1) {
                    this.onSoundKey(this.pressedKey);
                    break;
                }
                break;
            }
            case -2: {
                break;
            }
            case -1: {
                break;
            }
            case 1: {
                if (this.pressedKey > -1) {
                    this.onHelpKey(this.pressedKey);
                    break;
                }
                break;
            }
            case 2: {
                if (this.pressedKey > -1) {
                    this.onVolumeKey(this.pressedKey);
                    break;
                }
                break;
            }
            case 3: {
                if (this.pressedKey > -1) {
                    this.onStoryKey(this.pressedKey);
                }
                while (this.keyIndex < this.keyCount) {
                    this.onStoryRelease(this.keyQueue[this.keyIndex++]);
                }
                break;
            }
            case 4: {
                if (this.pressedKey > -1) {
                    this.onCreditsKey(this.pressedKey);
                    break;
                }
                break;
            }
        }
        // Both inputs are cleared whatever the state, so a key pressed during loading or the logo
        // is not replayed later.
        this.keyCount = 0;
        this.pressedKey = -1;
    }

    /**
     * Entry hook of the logo state. The timer keeps its value when coming back from pause, so the
     * logo sequence continues where it stopped.
     */
    private void clearTimer() {
        if (GameCanvas.currentState != -10) {
            GameCanvas.animTimer = 0;
        }
        // Clearing the id stops showLogo from releasing an image it never acquired.
        GameCanvas.logoImageId = -1;
    }

    /**
     * Every 30 frames the previous logo image is released and the next numbered one is loaded.
     * Example: animTimer 0 loads Logo1, 30 loads Logo2. When loading leaves no image, the sequence
     * ends and the sound prompt (-3) is requested.
     */
    private void showLogo() {
        if (GameCanvas.animTimer % 30 == 0) {
            if (GameCanvas.logoImageId > -1) {
                ImageCache.releaseImageAt(GameCanvas.logoImageId);
                ImageCache.freeAll();
                GameCanvas.logoImageId = -1;
            }
            GameCanvas.logoImageId = ImageCache.acquireImage("Logo" + (GameCanvas.animTimer / 30 + 1));
            GameCanvas.imageLoader.loadImageNow(GameCanvas.logoImageId);
            if (ImageCache.images[GameCanvas.logoImageId] == null) {
                GameCanvas.nextState = -3;
            }
        }
        ++GameCanvas.animTimer;
    }

    private void paintLogo(final Graphics g) {
        // A missing image draws nothing, which covers the frame in which the sequence ends.
        if (ImageCache.images[GameCanvas.logoImageId] == null) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        // The logo is centred on a white screen. Example: a 120 px wide image lands at x = (176 -
        // 120) >> 1 = 28.
        g.drawImage(ImageCache.images[GameCanvas.logoImageId], 176 - ImageCache.images[GameCanvas.logoImageId].getWidth() >> 1, 208 - ImageCache.images[GameCanvas.logoImageId].getHeight() >> 1, 20);
    }

    /**
     * Exit hook of the logo state. It frees the last logo image before the sound prompt.
     */
    private void releaseLogo() {
        ImageCache.releaseImageAt(GameCanvas.logoImageId);
        ImageCache.freeAll();
        GameCanvas.logoImageId = -1;
    }

    /**
     * Entry hook of the loading state. It only registers the game images; loadAssets loads them
     * one per tick. loadTotal is the total for the progress display: indices 0 to loadCount
     * inclusive.
     */
    private void loadGameImages() {
        // When returning from pause the ids are already acquired and loading is not restarted.
        if (GameCanvas.currentState == -10) {
            return;
        }
        GameCanvas.itemImageId = ImageCache.acquireImage("item");
        GameCanvas.ui0ImageId = ImageCache.acquireImage("ui0");
        GameCanvas.ui1ImageId = ImageCache.acquireImage("ui1");
        GameCanvas.n2ImageId = ImageCache.acquireImage("n2");
        GameCanvas.attributeImageId = ImageCache.acquireImage("attribute");
        GameCanvas.playTimeImageId = ImageCache.acquireImage("playTime");
        GameCanvas.questLabelImageId = ImageCache.acquireImage("questlabel");
        GameCanvas.listTitleImageId = ImageCache.acquireImage("listTitle");
        // Example: if loadCount is 9, indices 0 to 9 are loaded and the progress shows ten steps.
        this.loadTotal = ImageCache.loadCount + 1;
        this.loadIndex = 0;
    }

    /**
     * One image per tick lets the loading screen repaint between loads. Once all are loaded, the
     * game screen object is built and the title is requested.
     */
    private void loadAssets() {
        if (this.loadIndex <= ImageCache.loadCount) {
            GameCanvas.imageLoader.loadImage(this.loadIndex);
            ++this.loadIndex;
        } else {
            GameCanvas.gameScene = new GameScreen(this);
            GameCanvas.nextState = -5;
        }
    }

    private void paintLoading(final Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(GameCanvas.mainFont);
        // The max keeps the numerator from exceeding the denominator on the last step.
        UiDraw.drawLoadingText(g, this.loadIndex, Math.max(this.loadIndex, this.loadTotal));
    }

    /**
     * Entry hook of the sound prompt. The prompt opens with yes selected and no fade, unless it is
     * resumed from pause.
     */
    private void enableSound() {
        if (GameCanvas.currentState == -10) {
            return;
        }
        GameCanvas.animTimer = 0;
        GameCanvas.soundOn = true;
    }

    /**
     * Counts a positive animTimer down to 0. Keys and the prompt text wait until it reaches 0.
     */
    private void decreaseTimer() {
        if (GameCanvas.animTimer > 0) {
            --GameCanvas.animTimer;
        }
    }

    private void paintSoundPrompt(final Graphics g) {
        g.setFont(GameCanvas.mainFont);
        if (GameCanvas.animTimer > 0) {
            // While the timer is positive, only a tinted full-screen rectangle is drawn, with the
            // timer passed as the tint level.
            UiDraw.fillTintedRect(g, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("是否打开声音？", 88, 96, 0x21);
            // The chosen answer is drawn in white and the other in grey (0x444444). Yes is on the
            // left at x 44, no on the right at x 132. Anchor 0x21 is BOTTOM | HCENTER.
            if (GameCanvas.soundOn) {
                g.drawString("是", 44, 112, 0x11);
                g.setColor(4473924);
                g.drawString("否", 132, 112, 0x11);
            } else {
                g.drawString("否", 132, 112, 0x11);
                g.setColor(4473924);
                g.drawString("是", 44, 112, 0x11);
            }
        }
    }

    /**
     * Opens the save file and makes sure records 2, 3 and 4 exist with the sizes the rest of the
     * class indexes into, then applies the volume.
     */
    private void loadRecords() {
        GameCanvas.saveFile = new SaveFile("MonkeyKingPlus");
        // Settings must be exactly 5 bytes. A missing or differently sized record is replaced with
        // 5 zero bytes.
        if ((GameCanvas.settingsBytes = GameCanvas.saveFile.loadRecord(2)) == null || GameCanvas.settingsBytes.length != 5) {
            GameCanvas.saveFile.saveRecord(2, GameCanvas.settingsBytes = new byte[5]);
        }
        // A first run stores volume 6 when sound was chosen, or 0 when it was not.
        if ((GameCanvas.volumeSave = GameCanvas.saveFile.loadRecord(3)) == null) {
            GameCanvas.volumeSave = new byte[2];
            GameCanvas.volume = (byte) (GameCanvas.soundOn ? 6 : 0);
            GameCanvas.volumeSave[0] = GameCanvas.volume;
            GameCanvas.saveFile.saveRecord(3, GameCanvas.volumeSave);
        } else if (GameCanvas.soundOn) {
            GameCanvas.volume = GameCanvas.volumeSave[0];
            // Choosing sound with a saved volume of 0 would stay silent, so the volume is raised
            // to 6.
            if (GameCanvas.volume == 0) {
                GameCanvas.volume = 6;
            }
        } else {
            // Refusing sound forces volume 0 and writes it back, so a later run starts silent too.
            GameCanvas.volume = 0;
            GameCanvas.volumeSave[0] = GameCanvas.volume;
            GameCanvas.saveFile.saveRecord(3, GameCanvas.volumeSave);
        }
        // When the slot table is missing, 50 zero bytes mark all five slots unused. Records 5 to
        // 9, which hold each slot's scene state, get the same bytes so they exist before any load.
        if ((this.records = GameCanvas.saveFile.loadRecord(4)) == null) {
            GameCanvas.saveFile.saveRecord(4, this.records = new byte[50]);
            for (int idx = 5; idx < 10; ++idx) {
                GameCanvas.saveFile.saveRecord(idx, this.records);
            }
        }
        GameCanvas.sound.setVolume(GameCanvas.volume);
    }

    private void noop(int key) {
    }

    /**
     * Ignored while the fade timer runs. Key 4 selects yes (left), key 6 selects no (right), and
     * key 5 or 10 confirms and moves to loading.
     */
    private void onSoundKey(int key) {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 4: {
                if (!GameCanvas.soundOn) {
                    GameCanvas.soundOn = true;
                    break;
                }
                break;
            }
            case 5:
            case 10: {
                GameCanvas.nextState = -4;
                break;
            }
            case 6: {
                if (GameCanvas.soundOn) {
                    GameCanvas.soundOn = false;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Entry hook of the title. It swaps whatever image logoImageId still holds for the title
     * background, which the menu screens also draw via logoImageId.
     */
    private void enterTitle() {
        if (GameCanvas.logoImageId > -1) {
            ImageCache.releaseImageAt(GameCanvas.logoImageId);
            ImageCache.freeAll();
        }
        GameCanvas.logoImageId = ImageCache.acquireImage("title_bg");
        GameCanvas.imageLoader.loadImageNow(GameCanvas.logoImageId);
        GameCanvas.musicPriority = 1;
        // The title track restarts on each entry to the title, including returns from a game.
        if (GameCanvas.sound.play(GameCanvas.musicPriority, 0)) {
            GameCanvas.soundState = 2;
        }
        if (GameCanvas.currentState != -10) {
            // After loading the title fades in from -8. From other states it starts unfaded, and
            // from pause the timer is left alone.
            if (GameCanvas.currentState == -4) {
                GameCanvas.animTimer = -8;
            } else {
                GameCanvas.animTimer = 0;
            }
        }
        // Returning from an active game discards that scene and builds a fresh one, so a new game
        // or load starts from clean scene state.
        if (GameCanvas.sceneActive) {
            if (GameCanvas.gameScene != null) {
                GameCanvas.gameScene.release();
            }
            GameCanvas.gameScene = null;
            GameCanvas.gameScene = new GameScreen(this);
            GameCanvas.sceneActive = false;
        }
    }

    /**
     * Event 1 starts the looping music if it is not already looping. The negative timer then steps
     * toward 0 for the fade-in.
     */
    private void fadeIn() {
        this.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer < 0) {
            ++GameCanvas.animTimer;
        }
    }

    private void paintSplash(final Graphics g) {
        // Anchor 0 is treated by MIDP as TOP | LEFT, so the background fills from the top-left
        // corner.
        g.drawImage(ImageCache.images[GameCanvas.logoImageId], 0, 0, 0);
    }

    /**
     * Slots are checked from last to first, and the loop stops at the first used slot. noRecords
     * ends at 1 only if all five first bytes are 0 or less.
     */
    private void checkNoRecords() {
        this.noRecords = 1;
        for (int idx = 4; idx >= 0; --idx) {
            if (this.records[idx * 10] > 0) {
                this.noRecords = 0;
                break;
            }
        }
    }

    /**
     * Any key on the title opens the main menu.
     */
    private void onTitleKey(int key) {
        GameCanvas.nextState = -6;
    }

    /**
     * Entry hook of the main menu. It builds menuActions from the current conditions each time the
     * menu is entered.
     */
    private void prepareMainMenu() {
        if (GameCanvas.hotImageId == -1) {
            GameCanvas.hotImageId = ImageCache.acquireImage("hot");
            GameCanvas.imageLoader.loadImageNow(GameCanvas.hotImageId);
        }
        this.menuActions = new int[GameText.mainMenuItems.length];
        this.menuCount = 0;
        for (int idx = 4; idx >= 0; --idx) {
            // Action 0 (load) is offered only when at least one slot is used. The break keeps it
            // to a single entry however many slots are used.
            if (this.records[idx * 10] > 0) {
                this.menuActions[this.menuCount++] = 0;
                break;
            }
        }
        for (int idx = 1; idx <= 4; ++idx) {
            this.menuActions[this.menuCount++] = idx;
        }
        // Example: with one used slot and a site address the actions are 0,1,2,3,4,5,7 (count 7).
        // Without either they are 1,2,3,4,7 (count 5). Action 6 is not listed here and is reached
        // through key 11.
        if (GameCanvas.moreGames.hasWapUrl()) {
            this.menuActions[this.menuCount++] = 5;
        }
        this.menuActions[this.menuCount++] = 7;
        GameCanvas.animTimer = 0;
        // The cursor returns to the top only when coming from the title. From sub-screens the
        // previous position is kept.
        if (GameCanvas.currentState == -5) {
            this.menuCursor = 0;
        }
    }

    /**
     * Counts a positive animTimer down and requests returnState when it reaches 1. Example: New
     * Game sets 7, so the story is requested after six ticks.
     */
    private void fadeOut() {
        this.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer > 0) {
            --GameCanvas.animTimer;
            if (GameCanvas.animTimer == 1) {
                GameCanvas.nextState = this.returnState;
            }
        }
    }

    private void paintMenu(final Graphics g) {
        // Rows are lineHeight + 8 apart, and the last gap of 4 px is dropped before centring.
        // Example: lineHeight 20 with 7 entries gives (208 - (28 * 7 - 4)) >> 1 = 8.
        final int top = 208 - ((GameCanvas.lineHeight + 8) * this.menuCount - 4) >> 1;
        final int left = 28;
        g.setFont(GameCanvas.mainFont);
        g.drawImage(ImageCache.images[GameCanvas.logoImageId], 0, 0, 20);
        for (int idx = this.menuCount - 1; idx >= 0; --idx) {
            if (this.menuCursor == idx) {
                UiDraw.drawTab(g, left, top + (GameCanvas.lineHeight + 8) * idx, 120, GameCanvas.lineHeight + 4, true);
            } else {
                UiDraw.drawTab(g, left, top + (GameCanvas.lineHeight + 8) * idx, 120, GameCanvas.lineHeight + 4, false);
            }
            g.setColor(16777215);
            // Each label is centred on the 120 px tab (left + 60) and is looked up through the
            // action code, not the row index.
            g.drawString(GameText.mainMenuItems[this.menuActions[idx]], left + 60, top + (GameCanvas.lineHeight + 8) * idx + 2 + GameCanvas.textYOffset, 0x11);
        }
        // With site addresses, the animated hot icon takes the bottom-right corner. Otherwise a
        // plain command strip is drawn there.
        if (GameCanvas.moreGames.getUrlCount() > 0) {
            paintCorners(g, (byte) 10);
        } else {
            paintCorners(g, (byte) 7);
        }
        paintCorners(g, (byte) 1);
        // The tint overlays the menu while a fade runs.
        if (GameCanvas.animTimer != 0) {
            UiDraw.fillTintedRect(g, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }
    }

    /**
     * Keys are ignored during a fade. Key 2 moves up, key 8 moves down, and both stop at the ends.
     * Key 5 or 10 runs the action under the cursor, and key 11 opens the more-games pages when any
     * address exists.
     */
    private void onMenuKey(int key) {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                if (this.menuCursor > 0) {
                    --this.menuCursor;
                    break;
                }

                break;
            }
            case 5:
            case 10: {
                switch (this.menuActions[this.menuCursor]) {
                    case 0: {
                        this.loadSaved = true;
                        GameCanvas.nextState = -11;
                        this.saveLoadMode = 1;
                        break;
                    }
                    // New Game does not switch state directly. It resets the play clock and starts
                    // a 7-tick fade whose end switches to the story (3).
                    case 1: {
                        this.loadSaved = false;
                        this.returnState = 3;
                        GameCanvas.animTimer = 7;
                        GameCanvas.playMillis = 0L;
                        GameCanvas.playStartMillis = GameCanvas.frameStartMillis;
                        break;
                    }
                    case 2: {
                        GameCanvas.nextState = 1;
                        break;
                    }
                    case 3: {
                        GameCanvas.nextState = 2;
                        break;
                    }
                    case 4: {
                        GameCanvas.nextState = 4;
                        break;
                    }
                    case 5: {
                        GameCanvas.nextState = -12;
                        break;
                    }
                    case 6: {
                        GameCanvas.nextState = -13;
                        break;
                    }
                    case 7: {
                        GameCanvas.nextState = -8;
                        break;
                    }
                }

                break;
            }
            case 8: {
                // The unary plus has no effect. The bound is menuCount - 1, so the cursor stays on
                // a valid entry.
                if (this.menuCursor < +this.menuCount - 1) {
                    ++this.menuCursor;
                    break;
                }

                break;
            }
            case 11: {
                if (GameCanvas.moreGames.getUrlCount() > 0) {
                    GameCanvas.nextState = -13;
                    break;
                }
                break;
            }
        }
    }

    private void enterRecords() {
        GameCanvas.animTimer = 0;
        // The message box is 114 px wide with padding on both sides and shows two lines: 106 x 40
        // px with lineHeight 20 and padding 4.
        GameCanvas.formatter.setBounds(114 - (GameCanvas.padding << 1), GameCanvas.lineHeight << 1);
        GameCanvas.formatter.setColor(0);
        this.subState = 0;
        // The list is sized to the panel minus its two 20 px header bands and padding, with rows
        // two lines tall.
        GameCanvas.recordList.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 2), GameCanvas.panelHeight - 20 - 20 - (GameCanvas.padding << 2), GameCanvas.mainFont, GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.lineHeight << 1, GameCanvas.padding, 2);
        this.rowTexts = new String[2];
        (this.columnWidths = new int[2])[0] = GameCanvas.panelWidth - GameCanvas.padding * 7 - GameCanvas.lineHeight - GameCanvas.mainFont.stringWidth(GameText.statNames[0] + "88");
        this.columnWidths[1] = GameCanvas.mainFont.stringWidth("88:88:88");
        // All five slots are added as rows, whether used or not, so the list always has five rows.
        for (int idx = 0; idx < 5; ++idx) {
            this.formatRecord(this.rowTexts, idx);
            GameCanvas.recordList.addRow(0, this.rowTexts, this.columnWidths);
        }
    }

    private void tickRecords() {
        this.playSoundEvent((byte) 1);
        // Only the message box scrolls. The list and option box stay still.
        if (this.subState == 2) {
            this.updateScroll();
        }
    }

    private void paintRecords(final Graphics g) {
        // Behind the panel is the running scene when saving or loading from inside a game,
        // otherwise the main menu.
        if (GameCanvas.sceneActive) {
            GameCanvas.gameScene.paintState(g);
        } else {
            this.paintMenu(g);
        }
        g.setClip(0, 0, 176, 208);
        g.setFont(GameCanvas.mainFont);
        UiDraw.drawTitledPanel(g, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        g.setColor(16514043);
        // The panel title is the option text chosen by saveLoadMode.
        g.drawString(GameText.saveLoadOptions[this.saveLoadMode], GameCanvas.panelX + (GameCanvas.panelWidth >> 1), GameCanvas.panelY + (20 - GameCanvas.fontHeight >> 1) - 2, 0x11);
        final int headerY = GameCanvas.panelY + 20;
        // cursor + 1 is summed as numbers before the string join, so slot 0 shows "1/5". Anchor
        // 0x18 is TOP | RIGHT.
        g.drawString(GameCanvas.recordList.cursor + 1 + "/" + 5, GameCanvas.panelX + GameCanvas.panelWidth - (GameCanvas.padding << 1), headerY + (20 - GameCanvas.fontHeight >> 1) - 2, 0x18);
        // Rows start one header band plus padding below the title band, and are 2 * lineHeight +
        // padding apart (44 px with lineHeight 20).
        final int listY = headerY + (20 + GameCanvas.padding);
        // Only the visible page is drawn, starting at the list's firstRow. The clip is reset
        // before each row because paintSlotRow and drawText may narrow it.
        for (int idx = Math.min(GameCanvas.recordList.pageSize, GameCanvas.recordList.rowCount) - 1; idx >= 0; --idx) {
            int row = idx + GameCanvas.recordList.firstRow;
            boolean selected;
            if (row == GameCanvas.recordList.cursor) {
                selected = true;
            } else {
                selected = false;
            }
            g.setClip(0, 0, 176, 208);
            paintSlotRow(g, GameCanvas.panelX + (GameCanvas.padding << 1), listY + idx * ((GameCanvas.lineHeight << 1) + GameCanvas.padding), row, selected);
        }
        if (this.subState == 1) {
            final int boxWidth = 114;
            // The option box grows with its entries, one lineHeight per entry below a 20 px
            // header, and the highlight bar is inset by 2 px.
            final int boxHeight = 20 + GameCanvas.lineHeight * this.dialogItems.length;
            final int boxX = GameCanvas.panelX + (GameCanvas.panelWidth - boxWidth >> 1);
            final int boxY = GameCanvas.panelY + (GameCanvas.panelHeight - boxHeight >> 1);
            g.setClip(0, 0, 176, 208);
            UiDraw.drawSideHeader(g, boxX, boxY, boxHeight);
            g.setColor(8308732);
            g.fillRect(boxX + 2, boxY + 20 + GameCanvas.itemCursor * GameCanvas.lineHeight + 2, boxWidth - 4, GameCanvas.lineHeight - 4);
            g.setColor(0);
            for (int idx = this.dialogItems.length - 1; idx >= 0; --idx) {
                g.drawString(this.dialogItems[idx], boxX + (boxWidth >> 1), boxY + 20 + idx * GameCanvas.lineHeight + GameCanvas.textYOffset, 0x11);
            }
        } else if (this.subState == 2) {
            final int boxWidth = 114;
            final int boxHeight = 20 + (GameCanvas.lineHeight << 1) + (GameCanvas.padding << 1);
            final int boxX = GameCanvas.panelX + (GameCanvas.panelWidth - boxWidth >> 1);
            final int boxY = GameCanvas.panelY + (GameCanvas.panelHeight - boxHeight >> 1);
            g.setClip(0, 0, 176, 208);
            UiDraw.drawSideHeader(g, boxX, boxY, boxHeight);
            // The clip limits the message to its two-line window while scrollOffset shifts the
            // text upward.
            g.setClip(boxX + GameCanvas.padding, boxY + 20 + GameCanvas.padding, boxWidth - (GameCanvas.padding << 1), GameCanvas.lineHeight << 1);
            GameCanvas.formatter.draw(g, boxX + GameCanvas.padding, boxY + 20 + GameCanvas.padding - GameCanvas.scrollOffset);
        }
        paintCorners(g, (byte) 2);
        // The left corner shows the icon only while the message box is open. Otherwise it is a
        // plain strip.
        if (this.subState == 2) {
            paintCorners(g, (byte) 1);
        } else {
            paintCorners(g, (byte) 6);
        }
    }

    /**
     * Slot layout, 10 bytes from cursor * 10: byte 0 from GameState.level[0] (a positive
     * value marks the slot used), bytes 1 to 8 playMillis low byte first, byte 9 an index into
     * GameText.locationNames. The scene state itself goes to record 5 + slot.
     */
    private void saveRecord() {
        // Example: slot 2 occupies bytes 20 to 29 of records.
        int offset = GameCanvas.recordList.cursor * 10;
        this.records[offset] = GameState.level[0];
        for (int i = 7; i >= 0; --i) {
            // Byte offset + 1 + i takes bits i*8 to i*8+7. Example: playMillis 0x0102 stores 0x02
            // at offset + 1 and 0x01 at offset + 2.
            this.records[offset + 1 + i] = (byte) (GameCanvas.playMillis >>> (i << 3) & 0xFF);
        }
        this.records[offset + 9] = UnitData.getTerrainType(GameScreen.currentStage);
        saveFile.saveRecord(4, this.records);
        // Unlocks bought during play live only in settingsBytes, so saving also writes record 2.
        saveFile.saveRecord(2, GameCanvas.settingsBytes);
        // The visible row is rebuilt so the list shows the new level, place and time without
        // re-entering the screen.
        this.refreshRecord(GameCanvas.recordList.cursor);
    }

    /**
     * Rebuilds a slot's two texts and replaces the row's stored texts, fitted to the same column
     * widths used when the row was added.
     */
    private void refreshRecord(final int slot) {
        String[] texts = new String[2];
        this.formatRecord(texts, slot);
        GameCanvas.recordList.rows[slot].texts[0] = GameCanvas.recordList.storeText(texts[0], this.columnWidths[0]);
        GameCanvas.recordList.rows[slot].texts[1] = GameCanvas.recordList.storeText(texts[1], this.columnWidths[1]);
    }

    /**
     * Fills texts[0] with the place name and texts[1] with the play time as H:MM:SS. An unused
     * slot (first byte 0) gets a blank name and "0:00:00".
     */
    private void formatRecord(String[] texts, int slot) {
        int offset = slot * 10;
        long millis = 0L;
        if (this.records[offset] == 0) {
            texts[1] = "0:00:00";
            texts[0] = " ";
        } else {
            for (int idx = 7; idx >= 0; --idx) {
                // Bytes are read from offset + 8 down to offset + 1, so the high byte is shifted
                // in first. Adding 256 and masking turns a signed byte into 0 to 255. Example: -1
                // becomes 255.
                millis = (millis << 8) + (this.records[offset + 1 + idx] + 256 & 0xFF);
            }

            // Hours are taken modulo 60. Example: 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3725
            // % 60 = 5 s, shown as "1:02:05".
            texts[1] = millis / 3600000L % 60L + ":";
            long part;
            if ((part = millis / 60000L % 60L) >= 10L) {
                texts[1] = texts[1] + part + ":";
            } else {
                texts[1] = texts[1] + "0" + part + ":";
            }

            if ((part = millis / 1000L % 60L) >= 10L) {
                texts[1] = texts[1] + part;
            } else {
                texts[1] = texts[1] + "0" + part;
            }

            // Byte 9 is used directly as an index into GameText.locationNames.
            texts[0] = GameText.locationNames[this.records[offset + 9]];
        }
    }

    /**
     * saveLoadMode 0 is save mode, 1 load mode. The option box always opens with the cursor on its
     * last entry, saveLoadOptions[3], which only returns to the slot list.
     */
    private void onRecordsKey(int key) {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                // In the list, keys 2 and 8 are passed to the list's own scroll. In the option box
                // they move itemCursor within its entries.
                if (this.subState == 0) {
                    GameCanvas.recordList.scroll(key);
                    break;
                }
                if (this.subState == 1 && GameCanvas.itemCursor > 0) {
                    --GameCanvas.itemCursor;
                }
                break;
            }
            case 5: {
                if (this.subState == 0) {
                    this.dialogItems = null;
                    if (this.saveLoadMode == 0) {
                        // Saving to an empty slot offers options 0 and 3. Saving over a used slot
                        // offers 0, 2 and 3. Loading offers 1 and 3 for a used slot, and only 3
                        // for an empty one.
                        if (this.records[GameCanvas.recordList.cursor * 10] == 0) {
                            GameCanvas.itemCursor = 1;
                            this.dialogItems = new String[2];
                            this.dialogItems[0] = GameText.saveLoadOptions[0];
                            this.dialogItems[1] = GameText.saveLoadOptions[3];
                        } else {
                            GameCanvas.itemCursor = 2;
                            this.dialogItems = new String[3];
                            this.dialogItems[0] = GameText.saveLoadOptions[0];
                            this.dialogItems[1] = GameText.saveLoadOptions[2];
                            this.dialogItems[2] = GameText.saveLoadOptions[3];
                        }
                    } else if (this.saveLoadMode == 1) {
                        if (this.records[GameCanvas.recordList.cursor * 10] == 0) {
                            GameCanvas.itemCursor = 0;
                            this.dialogItems = new String[1];
                            this.dialogItems[0] = GameText.saveLoadOptions[3];
                        } else {
                            GameCanvas.itemCursor = 1;
                            this.dialogItems = new String[2];
                            this.dialogItems[0] = GameText.saveLoadOptions[1];
                            this.dialogItems[1] = GameText.saveLoadOptions[3];
                        }
                    }
                    this.subState = 1;
                    break;
                }
                if (this.subState == 1) {
                    // The chosen entry is matched by its text. Options 0, 1 and 2 open messages 4,
                    // 5 and 6 in the scrolling box, and any other entry closes the box.
                    if (this.dialogItems[GameCanvas.itemCursor].equals(GameText.saveLoadOptions[0])) {
                        GameCanvas.scrollOffset = 0;
                        GameCanvas.formatter.setText(GameText.saveLoadOptions[4]);
                        this.subState = 2;
                        break;
                    }
                    if (this.dialogItems[GameCanvas.itemCursor].equals(GameText.saveLoadOptions[1])) {
                        GameCanvas.scrollOffset = 0;
                        GameCanvas.formatter.setText(GameText.saveLoadOptions[5]);
                        this.subState = 2;
                        break;
                    }
                    if (this.dialogItems[GameCanvas.itemCursor].equals(GameText.saveLoadOptions[2])) {
                        GameCanvas.scrollOffset = 0;
                        GameCanvas.formatter.setText(GameText.saveLoadOptions[6]);
                        this.subState = 2;
                        break;
                    }
                    this.subState = 0;
                    break;
                }
                if (this.subState == 2) {
                    // With no option list, confirming the message goes to the title instead of
                    // performing an action.
                    if (this.dialogItems == null) {
                        GameCanvas.nextState = -5;
                        break;
                    }
                    if (this.dialogItems[GameCanvas.itemCursor].equals(GameText.saveLoadOptions[0])) {
                        // Play time is banked up to this frame and a new span starts, so the slot
                        // stores the time at the moment of saving.
                        GameCanvas.playMillis += GameCanvas.frameStartMillis - GameCanvas.playStartMillis;
                        GameCanvas.playStartMillis = GameCanvas.frameStartMillis;
                        // Scene state is written to record 5 + slot before the slot table, so the
                        // table never marks a slot whose scene record was not yet written.
                        GameScreen.saveState(5 + GameCanvas.recordList.cursor);
                        this.saveRecord();
                        this.subState = 0;
                        break;
                    }
                    if (this.dialogItems[GameCanvas.itemCursor].equals(GameText.saveLoadOptions[1])) {
                        // A running game is reset and marked inactive, so startGame takes its
                        // fresh-entry path and, with loadSaved set, reads the chosen slot.
                        if (GameCanvas.sceneActive) {
                            GameState.reset();
                        }
                        GameCanvas.sceneActive = false;
                        this.loadSaved = true;
                        GameCanvas.nextState = -7;
                        GameCanvas.gameScene.nextState = 40;
                        break;
                    }
                    if (this.dialogItems[GameCanvas.itemCursor].equals(GameText.saveLoadOptions[2])) {
                        // Deleting only zeroes the slot's first byte. The other bytes stay, but
                        // every reader treats first byte 0 as empty.
                        this.records[GameCanvas.recordList.cursor * 10] = 0;
                        this.refreshRecord(GameCanvas.recordList.cursor);
                        GameCanvas.saveFile.saveRecord(4, this.records);
                        this.subState = 0;
                    }
                }
                break;
            }
            case 8: {
                if (this.subState == 0) {
                    GameCanvas.recordList.scroll(key);
                    break;
                }
                if (this.subState == 1 && GameCanvas.itemCursor < this.dialogItems.length - 1) {
                    ++GameCanvas.itemCursor;
                }
                break;
            }
            case 10: {
                if (this.subState == 2) {
                    // Key 10 confirms like key 5, but only on the message box.
                    this.onRecordsKey(5);
                }
                break;
            }
            // From the slot list, save mode returns to the scene with nextState 41, and load
            // mode returns to a running scene or else to the main menu; from the option box or
            // message it steps back one level.
            case 11: {
                if (this.subState == 0) {
                    if (this.saveLoadMode == 0) {
                        GameCanvas.nextState = -7;
                        GameCanvas.gameScene.nextState = 41;
                        break;
                    }
                    if (this.saveLoadMode == 1) {
                        if (GameCanvas.sceneActive) {
                            GameCanvas.nextState = -7;
                            // Scene mode 42 continues through scene state 44. In mode 50 the
                            // scene's menu view switches to the state it had requested.
                            if (GameCanvas.gameScene.mode == 42) {
                                GameCanvas.gameScene.nextState = 44;
                                break;
                            }
                            if (GameCanvas.gameScene.mode == 50) {
                                GameCanvas.gameScene.menuView.switchToRequestedState();
                            }
                            break;
                        }
                        // With no running game, load mode goes back to the main menu and presets
                        // the scene's next state to 41.
                        this.returnState = -6;
                        GameCanvas.nextState = this.returnState;
                        GameCanvas.gameScene.nextState = 41;
                    }
                    break;
                }
                if (this.subState == 1) {
                    this.subState = 0;
                    break;
                }
                if (this.subState == 2) {
                    if (this.dialogItems == null) {
                        this.subState = 0;
                        break;
                    }
                    this.subState = 1;
                }
                break;
            }
        }
    }

    /**
     * Same fade handling as help and credits. A positive timer counts down and switches to
     * returnState at 1, and a negative one counts up to 0.
     */
    private void tickVolume() {
        this.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer > 0) {
            --GameCanvas.animTimer;
            if (GameCanvas.animTimer == 1) {
                GameCanvas.nextState = this.returnState;
            }
        } else if (GameCanvas.animTimer < 0) {
            ++GameCanvas.animTimer;
        }
    }

    private void paintVolume(final Graphics g) {
        this.paintMenu(g);
        final int width = 176;
        final int height = 208;
        final int x = 176 - width >> 1;
        final int y = 208 - height >> 1;
        UiDraw.drawTitledPanel(g, x, y, width, height);
        g.setFont(GameCanvas.mainFont);
        g.setColor(16514043);
        g.drawString(GameText.mainMenuItems[3], x + (width >> 1), y + (20 - GameCanvas.fontHeight >> 1), 0x11);
        g.setColor(3098456);
        // Eleven volume cells share the width minus 16 px margins: (176 - 32) / 11 = 13 px each.
        // Cells below volume are filled, so volume 6 fills six.
        final int barWidth = (width - 32) / 11;
        for (int idx = 0; idx < 11; ++idx) {
            if (idx < GameCanvas.volume) {
                // Cells are inset 1 px on each side and drawn at y (208 - 35) >> 1 = 86.
                g.fillRect(x + 16 + barWidth * idx + 1, y + (height - 35 >> 1), barWidth - 2, 16);
            } else {
                g.drawRect(x + 16 + barWidth * idx + 1, y + (height - 35 >> 1), barWidth - 2, 16);
            }
        }
        paintCorners(g, (byte) 6);
        paintCorners(g, (byte) 2);
        if (GameCanvas.animTimer != 0) {
            UiDraw.fillTintedRect(g, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }
    }

    /**
     * A black screen with a centred word and only the bottom-left command icon.
     */
    private void paintPause(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(GameCanvas.mainFont);
        g.setColor(16777215);
        g.drawString("暂停", 88, 104, 0x21);
        paintCorners(g, (byte) 1);
    }

    private void onPauseScreenKey(int key) {
        // Only key 10 leaves the pause screen. Because the entry hooks skip their setup when
        // currentState is -10, the screen that was paused resumes with its old values.
        if (key == 10) {
            GameCanvas.nextState = this.previousState;
        }
    }

    /**
     * Setup is skipped when returning from pause, so the help text keeps its scroll position.
     */
    private void enterHelp() {
        if (GameCanvas.currentState != -10) {
            GameCanvas.scrollOffset = 0;
            GameCanvas.scrollSpeed = 0;
            // Text area: 168 - 16 = 152 px wide and 208 - 40 - 12 = 156 px tall with padding 4.
            GameCanvas.formatter.setBounds(168 - (GameCanvas.padding << 2), GameCanvas.panelHeight - 20 - 20 - GameCanvas.padding * 3);
            GameCanvas.formatter.setText("操作%n%左功能键-菜单%n%右功能键-取消%n%方向键-移动%n%5键-攻击/选择%n%1/3/7/9键-使用道具%n%2/4/6/8键-移动");
            GameCanvas.formatter.setFont(GameCanvas.mainFont);
            GameCanvas.formatter.setColor(3098456);
        }
    }

    private void tickHelp() {
        this.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer > 0) {
            --GameCanvas.animTimer;
            if (GameCanvas.animTimer == 1) {
                GameCanvas.nextState = this.returnState;
            }
        } else if (GameCanvas.animTimer < 0) {
            ++GameCanvas.animTimer;
        }
        // The help text keeps moving at scrollSpeed until a limit is reached (see updateScroll).
        this.updateScroll();
    }

    private void paintHelp(Graphics g) {
        this.paintMenu(g);
        final int width = GameCanvas.panelWidth;
        final int height = GameCanvas.panelHeight;
        final int x = GameCanvas.panelX;
        final int y = GameCanvas.panelY;
        UiDraw.drawTitledPanel(g, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        g.setFont(GameCanvas.mainFont);
        g.setColor(16514043);
        g.drawString(GameText.mainMenuItems[2], x + (width >> 1), y + (20 - GameCanvas.fontHeight >> 1), 0x11);
        // Arrows appear only when the text is taller than its view. Each is drawn bright
        // (0xFFFF00) when that direction can still scroll, and with colour value 1 when it cannot.
        if (formatter.totalHeight() > formatter.viewHeight) {
            if (scrollOffset > 0) {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - halfLine, panelY + 20 + (20 - halfLine >> 1), halfLine, halfLine, 1, 0xFFFF00, 0);
            } else {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1) - halfLine, panelY + 20 + (20 - halfLine >> 1), halfLine, halfLine, 1, 1, 0);
            }

            if (scrollOffset + formatter.viewHeight < formatter.totalHeight()) {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1), panelY + 20 + (20 - halfLine >> 1), halfLine, halfLine, 4, 0xFFFF00, 0);
            } else {
                UiDraw.drawArrow(g, panelX + (panelWidth >> 1), panelY + 20 + (20 - halfLine >> 1), halfLine, halfLine, 4, 1, 0);
            }
        }

        // The clip keeps the scrolled text inside the panel below the two 20 px header bands.
        g.setClip(x + (GameCanvas.padding << 1), y + 20 + 20, width - (GameCanvas.padding << 2), GameCanvas.panelHeight - 20 - 20 - GameCanvas.padding * 3);
        GameCanvas.formatter.draw(g, x + (GameCanvas.padding << 1), y + 20 + 20 + GameCanvas.padding - GameCanvas.scrollOffset);
        paintCorners(g, (byte) 6);
        paintCorners(g, (byte) 2);
        if (animTimer != 0) {
            UiDraw.fillTintedRect(g, 0, 0, 176, 208, 0, animTimer);
        }
    }

    /**
     * Keys are ignored during a fade. Key 2 changes scrollSpeed toward scrolling up, key 8 toward
     * scrolling down, and key 11 returns to the main menu.
     */
    private void onHelpKey(int key) {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                changeScrollSpeed(true);
                break;
            }
            case 8: {
                changeScrollSpeed(false);
                break;
            }
            case 11: {
                this.returnState = -6;
                GameCanvas.nextState = this.returnState;
                break;
            }
        }
    }

    /**
     * Same setup as help: skipped after pause, and the same text area size.
     */
    private void enterCredits() {
        if (GameCanvas.currentState != -10) {
            GameCanvas.scrollOffset = 0;
            GameCanvas.scrollSpeed = 0;
            GameCanvas.formatter.setBounds(168 - (GameCanvas.padding << 2), GameCanvas.panelHeight - 20 - 20 - GameCanvas.padding * 3);
            GameCanvas.formatter.setText("真大圣幻魔录%n%示例发行%n%版本 1.0%n%%n%示例游戏工作室%n%邮箱：%n%support@studio.example%n%电话：%n%000-00000000");
            GameCanvas.formatter.setFont(GameCanvas.mainFont);
            GameCanvas.formatter.setColor(3098456);
        }
    }

    private void tickCredits() {
        this.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer > 0) {
            --GameCanvas.animTimer;
            if (GameCanvas.animTimer == 1) {
                GameCanvas.nextState = this.returnState;
            }
        } else if (GameCanvas.animTimer < 0) {
            ++GameCanvas.animTimer;
        }
        // Credits scroll the same way as help but draw no arrows.
        this.updateScroll();
    }

    private void paintCredits(Graphics g) {
        this.paintMenu(g);
        final int width = GameCanvas.panelWidth;
        final int height = GameCanvas.panelHeight;
        final int x = 176 - width >> 1;
        final int y = 208 - height >> 1;
        UiDraw.drawTitledPanel(g, x, y, width, height);
        g.setFont(GameCanvas.mainFont);
        g.setColor(16514043);
        g.drawString(GameText.mainMenuItems[4], x + (width >> 1), y + (20 - GameCanvas.fontHeight >> 1), 0x11);
        g.setClip(x + (GameCanvas.padding << 1), y + 20 + 20, width - (GameCanvas.padding << 2), GameCanvas.panelHeight - 20 - 20 - GameCanvas.padding * 3);
        GameCanvas.formatter.draw(g, x + (GameCanvas.padding << 1), y + 20 + 20 + GameCanvas.padding - GameCanvas.scrollOffset);
        paintCorners(g, (byte) 6);
        paintCorners(g, (byte) 2);
        if (GameCanvas.animTimer != 0) {
            UiDraw.fillTintedRect(g, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }
    }

    private void onCreditsKey(int key) {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 2: {
                changeScrollSpeed(true);
                break;
            }
            case 8: {
                changeScrollSpeed(false);
                break;
            }
            case 11: {
                this.returnState = -6;
                GameCanvas.nextState = this.returnState;
                break;
            }
        }
    }

    /**
     * Keys are ignored during a fade. Keys 4 and 6 change the volume within 0 to 11 and apply it
     * at once so it can be heard. Key 5 or 11 commits it.
     */
    private void onVolumeKey(final int key) {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 4: {
                if (GameCanvas.volume > 0) {
                    --GameCanvas.volume;
                    GameCanvas.sound.setVolume(GameCanvas.volume);
                    break;
                }
                break;
            }
            case 6: {
                if (GameCanvas.volume < 11) {
                    ++GameCanvas.volume;
                    GameCanvas.sound.setVolume(GameCanvas.volume);
                    break;
                }
                break;
            }
            case 5:
            case 11: {
                // Sound counts as on exactly when the volume is above 0.
                if (GameCanvas.volume == 0) {
                    GameCanvas.soundOn = false;
                } else {
                    GameCanvas.soundOn = true;
                }
                // soundState 2 means the next playSoundEvent(1) starts the loop again at the
                // committed volume.
                GameCanvas.soundState = 2;
                GameCanvas.sound.setVolume(GameCanvas.volume);
                // The volume is written to record 3 so it survives restarts.
                GameCanvas.volumeSave[0] = GameCanvas.volume;
                GameCanvas.saveFile.saveRecord(3, GameCanvas.volumeSave);
                this.returnState = -6;
                GameCanvas.nextState = this.returnState;
                break;
            }
        }
    }

    /**
     * Entry hook of the story. The title background held in logoImageId is released here, since
     * the story draws on black.
     */
    private void enterStory() {
        GameCanvas.animTimer = -8;
        ImageCache.releaseImageAt(GameCanvas.logoImageId);
        ImageCache.freeAll();
        GameCanvas.logoImageId = -1;
        GameCanvas.scrollOffset = 0;
        // The text is laid out in a 144 x 186 px column in white.
        GameCanvas.formatter.setBounds(144, 186);
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setColor(16777215);
        GameCanvas.formatter.setText("传说在上古之日，天地一片混沌。善与恶掺杂在一起，直至一位旷世英雄的诞生，他将混沌划成神，魔，凡三界，神者喜善居于仙界，魔者好战居于魔界，凡者乐勤居与天地凡尘间。%p%他的名字叫齐天大圣。%n%然而魔族之混沌与神族之秩序的强烈反差，令两者间的矛盾日愈加俱，最终战火再起，在之后长达数百年间，战事不断祸及天下，造成位于两界之间的凡间生灵涂炭。");
        fastScroll = false;
    }

    /**
     * The clock starts at the current frame. playMillis was already cleared when New Game was
     * chosen.
     */
    private void startPlayClock() {
        playStartMillis = frameStartMillis;
    }

    private void tickStory() {
        playSoundEvent((byte) 1);
        // Normal speed moves 1 px every second tick. Holding key 5 moves 2 px every tick.
        if (!fastScroll) {
            if (tickCount % 2 == 0) ++scrollOffset;
        } else {
            scrollOffset += 2;
        }
        // The text starts just below the view and ends when it has scrolled its full height plus
        // the 186 px view. Example: a 300 px text needs 486 px, about 972 ticks at normal speed.
        if (scrollOffset >= formatter.totalHeight() + 186) {
            nextState = -7;
        }
    }

    private void paintStory(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setClip(16, 0, 144, 186);
        // Drawing starts at y 188, just below the 186 px clip, so the text rises into view from
        // the bottom.
        GameCanvas.formatter.draw(g, 16, 188 - GameCanvas.scrollOffset);
        paintCorners(g, (byte) 6);
        paintCorners(g, (byte) 2);
    }

    /**
     * Key 11 skips straight to the game. Pressing key 5 speeds the scroll until that key's release
     * arrives through the queue.
     */
    private void onStoryKey(final int key) {
        if (key == 11) {
            GameCanvas.nextState = -7;
        } else if (key == 5) {
            this.fastScroll = true;
        }
    }

    private void onStoryRelease(final int key) {
        if (key == 5) {
            this.fastScroll = false;
        }
    }

    /**
     * Entry hook of the scene. A fresh start frees the title background and hot icon, which the
     * game does not draw.
     */
    private void startGame() {
        if (!GameCanvas.sceneActive) {
            ImageCache.releaseImageAt(GameCanvas.logoImageId);
            GameCanvas.logoImageId = -1;
            ImageCache.releaseImageAt(GameCanvas.hotImageId);
            GameCanvas.hotImageId = -1;
        }
        this.noRecords = 0;
        // A running game is resumed as it is (for example after pause or the records screen), with
        // only its held directions cleared.
        if (GameCanvas.sceneActive) {
            for (int idx = 3; idx >= 0; --idx) {
                GameCanvas.gameScene.heldDirections[idx] = 0;
            }
            return;
        }
        GameCanvas.gameScene.resetState();
        // A new game applies the reset state. A loaded game reads record 5 + slot and restores its
        // play time.
        if (!this.loadSaved) {
            GameCanvas.gameScene.applyState();
        } else {
            GameScreen.loadState(5 + GameCanvas.recordList.cursor);
            GameCanvas.playMillis = 0L;
            // Same high-byte-first decoding as formatRecord, applied to the slot under the list
            // cursor.
            for (int idx = 7; idx >= 0; --idx) {
                GameCanvas.playMillis <<= 8;
                GameCanvas.playMillis += (this.records[GameCanvas.recordList.cursor * 10 + 1 + idx] + 256 & 0xFF);
            }
            GameCanvas.playStartMillis = GameCanvas.frameStartMillis;
        }
        // From here on, re-entering the scene resumes rather than restarts it.
        GameCanvas.sceneActive = true;
    }

    private void tickScene() {
        GameCanvas.gameScene.updateState();
    }

    private void paintScene(final Graphics g) {
        GameCanvas.gameScene.paintState(g);
    }

    /**
     * Exit hook of the scene. It resets the scene only when no game is marked active, for example
     * after a load has cleared sceneActive.
     */
    private void resetInactiveScene() {
        if (GameCanvas.sceneActive) {
            return;
        }
        GameCanvas.gameScene.resetState();
    }

    private void sceneKey(final int key) {
        GameCanvas.gameScene.handleKey(key);
    }

    private void sceneKeyRelease(final int key) {
        GameCanvas.gameScene.recordKey(key);
    }

    /**
     * Entry hook of the exit prompt. The question is laid out in the panel with room left for one
     * extra line.
     */
    private void enterExitPrompt() {
        GameCanvas.pageIndex = 0;
        GameCanvas.formatter.reset();
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setColor(0);
        GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 2), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - (GameCanvas.padding << 1));
        GameCanvas.formatter.setText("是否关闭游戏软件进入更多游戏的Wap网站？");
    }

    private void idle() {
    }

    private void paintExitPrompt(Graphics g) {
        // Nothing is drawn while the image table is null.
        if (ImageCache.images == null) {
            return;
        }
        this.paintMenu(g);
        UiDraw.drawTitledPanel(g, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        g.setFont(GameCanvas.mainFont);
        g.setColor(16514043);
        g.drawString(GameText.mainMenuItems[5], GameCanvas.panelX + (GameCanvas.panelWidth >> 1), GameCanvas.panelY + (20 - GameCanvas.fontHeight >> 1) + 2, 0x11);
        GameCanvas.formatter.drawPageAligned(g, GameCanvas.panelX + (GameCanvas.padding << 1), GameCanvas.panelY + 20 + 20 + GameCanvas.padding, 3, GameCanvas.pageIndex, true);
        paintCorners(g, (byte) 1);
        paintCorners(g, (byte) 2);
    }

    /**
     * Key 11 returns to the menu. Key 5 or 10 opens the site, frees the scene and images, and
     * stops the run loop, which then destroys the MIDlet.
     */
    private void onExitPromptKey(final int key) {
        switch (key) {
            case 11: {
                GameCanvas.nextState = -6;
                break;
            }
            case 5:
            case 10: {
                GameCanvas.moreGames.openWapSite();
                this.releaseScene();
                this.stop();
                break;
            }
        }
    }

    private void ignoreKey(final int key) {
    }

    private void enterBest() {
        GameCanvas.tickCount = 0;
        GameCanvas.pageIndex = 0;
        // The hint is stored in the record list's text store at panel width minus padding and must
        // be freed in leaveBest.
        this.hintId = GameCanvas.recordList.storeText("温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", GameCanvas.panelWidth - (GameCanvas.padding << 2));
        this.bestImageId = ImageCache.acquireImage("best_" + GameCanvas.pageIndex);
        GameCanvas.imageLoader.loadImageNow(this.bestImageId);
        GameCanvas.formatter.reset();
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setColor(0);
        // Without a page picture the text area is the panel minus the headers, the hint line and
        // padding: 208 - 40 - 20 - 8 = 140 px with lineHeight 20. With a picture, its height and
        // one more padding are also subtracted.
        if (ImageCache.images[this.bestImageId] == null) {
            this.bestImageId = -1;
            GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - (GameCanvas.padding << 1));
        } else {
            GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - GameCanvas.padding * 3 - ImageCache.images[this.bestImageId].getHeight());
        }
        GameCanvas.formatter.setText(GameCanvas.moreGames.getLabel(GameCanvas.pageIndex));
    }

    private void tickBest() {
        // With one address or none, the page never changes on its own.
        if (GameCanvas.moreGames.getUrlCount() <= 1) {
            return;
        }
        // tick increments tickCount before this runs and enterState reset it, so the first
        // automatic page change comes 50 ticks after entry. Pages wrap back to 0 after the last.
        if (GameCanvas.tickCount % 50 == 0) {
            ++GameCanvas.pageIndex;
            if (GameCanvas.pageIndex == GameCanvas.moreGames.getUrlCount()) {
                GameCanvas.pageIndex = 0;
            }
            // The old page picture is released before the next is loaded. When the next one is
            // missing, the text gets the whole area.
            if (this.bestImageId != -1) {
                ImageCache.releaseImageAt(this.bestImageId);
                ImageCache.freeAll();
                this.bestImageId = -1;
            }
            this.bestImageId = ImageCache.acquireImage("best_" + GameCanvas.pageIndex);
            GameCanvas.imageLoader.loadImageNow(this.bestImageId);
            if (ImageCache.images[this.bestImageId] == null) {
                this.bestImageId = -1;
                GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - GameCanvas.padding * 3);
            } else {
                GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - (GameCanvas.padding << 2) - ImageCache.images[this.bestImageId].getHeight());
            }
            GameCanvas.formatter.setText(GameCanvas.moreGames.getLabel(GameCanvas.pageIndex));
        }
    }

    private void paintBest(Graphics g) {
        if (ImageCache.images == null) {
            return;
        }
        this.paintMenu(g);
        UiDraw.drawTitledPanel(g, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        g.setFont(GameCanvas.mainFont);
        g.setColor(16514043);
        g.drawString(GameText.mainMenuItems[6], GameCanvas.panelX + (GameCanvas.panelWidth >> 1), GameCanvas.panelY + (20 - GameCanvas.fontHeight >> 1) + 2, 0x11);
        final int headerY = GameCanvas.panelY + 20;
        g.drawString(GameCanvas.moreGames.getTitle(GameCanvas.pageIndex), GameCanvas.panelX + (GameCanvas.panelWidth >> 1), GameCanvas.panelY + 20 + GameCanvas.textYOffset, 0x11);
        // Left and right arrows are shown only when there is more than one page to move between.
        if (GameCanvas.moreGames.getUrlCount() > 1) {
            UiDraw.drawArrow(g, GameCanvas.panelX + GameCanvas.panelWidth - GameCanvas.padding - GameCanvas.halfLine, headerY + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16777215, 16777215);
            UiDraw.drawArrow(g, GameCanvas.panelX + GameCanvas.padding, headerY + (20 - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16777215, 16777215);
        }
        int textY = headerY + (20 + GameCanvas.padding);
        // Without a picture the page text starts right under the title line. Otherwise it starts
        // below the centred picture plus padding.
        if (this.bestImageId == -1) {
            GameCanvas.formatter.drawPageAligned(g, GameCanvas.panelX + GameCanvas.padding, textY, 3, 0, true);
        } else {
            g.drawImage(ImageCache.images[this.bestImageId], GameCanvas.panelX + (GameCanvas.panelWidth >> 1), textY, 0x11);
            textY += ImageCache.images[this.bestImageId].getHeight() + GameCanvas.padding;
            GameCanvas.formatter.drawPageAligned(g, GameCanvas.panelX + GameCanvas.padding, textY, 3, 0, true);
        }
        // The stored hint is drawn on the bottom line of the panel.
        GameCanvas.recordList.drawText(g, this.hintId, GameCanvas.panelX + GameCanvas.padding, GameCanvas.panelY + GameCanvas.panelHeight - GameCanvas.lineHeight - GameCanvas.padding + GameCanvas.textYOffset, GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.lineHeight, 20, true);
        paintCorners(g, (byte) 11);
        paintCorners(g, (byte) 2);
    }

    /**
     * Exit hook of the more-games pages. It frees the hint text and any page picture so neither
     * outlives the screen.
     */
    private void leaveBest() {
        GameCanvas.recordList.freeText(this.hintId);
        this.hintId = -1;
        GameCanvas.formatter.reset();
        if (this.bestImageId != -1) {
            ImageCache.releaseImageAt(this.bestImageId);
            ImageCache.freeAll();
            this.bestImageId = -1;
        }
    }

    /**
     * Key 11 returns to the menu. Key 5 or 10 opens the current page's address and then shuts down
     * as the exit prompt does.
     */
    private void onBestKey(final int key) {
        switch (key) {
            case 11: {
                GameCanvas.nextState = -6;
                break;
            }
            case 5:
            case 10: {
                GameCanvas.moreGames.openUrl(GameCanvas.pageIndex);
                this.releaseScene();
                this.stop();
                break;
            }
            // Key 6 moves to the next page and key 4 to the previous one, both wrapping. Example:
            // with 3 pages, key 4 on page 0 shows page 2. Both restart the 50-tick automatic
            // timer.
            case 6: {
                if (GameCanvas.moreGames.getUrlCount() <= 1) {
                    break;
                }
                ++GameCanvas.pageIndex;
                if (GameCanvas.pageIndex == GameCanvas.moreGames.getUrlCount()) {
                    GameCanvas.pageIndex = 0;
                }
                GameCanvas.tickCount = 0;
                if (this.bestImageId != -1) {
                    ImageCache.releaseImageAt(this.bestImageId);
                    ImageCache.freeAll();
                    this.bestImageId = -1;
                }
                this.bestImageId = ImageCache.acquireImage("best_" + GameCanvas.pageIndex);
                GameCanvas.imageLoader.loadImageNow(this.bestImageId);
                if (ImageCache.images[this.bestImageId] == null) {
                    this.bestImageId = -1;
                    GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - (GameCanvas.padding << 1));
                } else {
                    GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - GameCanvas.padding * 3 - ImageCache.images[this.bestImageId].getHeight());
                }
                GameCanvas.formatter.setText(GameCanvas.moreGames.getLabel(GameCanvas.pageIndex));
                break;
            }
            case 4: {
                if (GameCanvas.moreGames.getUrlCount() <= 1) {
                    break;
                }
                --GameCanvas.pageIndex;
                if (GameCanvas.pageIndex < 0) {
                    GameCanvas.pageIndex = GameCanvas.moreGames.getUrlCount() - 1;
                }
                GameCanvas.tickCount = 0;
                if (this.bestImageId != -1) {
                    ImageCache.releaseImageAt(this.bestImageId);
                    ImageCache.freeAll();
                    this.bestImageId = -1;
                }
                this.bestImageId = ImageCache.acquireImage("best_" + GameCanvas.pageIndex);
                GameCanvas.imageLoader.loadImageNow(this.bestImageId);
                if (ImageCache.images[this.bestImageId] == null) {
                    this.bestImageId = -1;
                    GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - (GameCanvas.padding << 1));
                } else {
                    GameCanvas.formatter.setBounds(GameCanvas.panelWidth - (GameCanvas.padding << 1), GameCanvas.panelHeight - 20 - 20 - GameCanvas.lineHeight - GameCanvas.padding * 3 - ImageCache.images[this.bestImageId].getHeight());
                }
                GameCanvas.formatter.setText(GameCanvas.moreGames.getLabel(GameCanvas.pageIndex));
                break;
            }
        }
    }

    /**
     * The pause screen keeps the music stopped without rewinding it.
     */
    private void tickPause() {
        this.playSoundEvent((byte) 2);
    }

    /**
     * Entry hook of the quit confirmation. It lays out the question for a 114 px box two lines
     * tall.
     */
    public void showQuit() {
        GameCanvas.formatter.setBounds(114 - (GameCanvas.padding << 1), GameCanvas.lineHeight << 1);
        GameCanvas.formatter.setText("退出游戏？");
        GameCanvas.formatter.setColor(0);
    }

    public void tickQuit() {
        this.playSoundEvent((byte) 1);
    }

    public void paintMenuOverlay(Graphics g) {
        this.paintMenu(g);
        final int boxWidth = 114;
        final int boxHeight = 20 + (GameCanvas.lineHeight << 1);
        // The box is centred on screen: x = (176 - 114) >> 1 = 31.
        final int boxX = 176 - boxWidth >> 1;
        final int boxY = 208 - boxHeight >> 1;
        g.setFont(GameCanvas.mainFont);
        g.setClip(0, 0, 176, 208);
        UiDraw.drawSideHeader(g, boxX, boxY, boxHeight);
        g.setColor(0);
        GameCanvas.formatter.drawPageAligned(g, boxX + GameCanvas.padding, boxY + 20, 3, 0, true);
        paintCorners(g, (byte) 1);
        paintCorners(g, (byte) 2);
    }

    /**
     * Key 5 or 10 confirms quitting through state -9. Key 11 returns to the menu.
     */
    public void onOverlayKey(int key) {
        switch (key) {
            case 5:
            case 10: {
                GameCanvas.nextState = -9;
                break;
            }
            case 11: {
                GameCanvas.nextState = -6;
                break;
            }
        }
    }

    /**
     * Tick of state -9. It frees everything and clears running, so the run loop ends after this
     * frame and destroys the MIDlet.
     */
    private void quitGame() {
        this.releaseScene();
        this.stop();
    }

    /**
     * Event 0 stops the music and rewinds it, event 2 stops it in place, and event 1 starts an
     * endless loop (-1) at the current volume unless one is already playing. Nothing happens while
     * sound is off.
     */
    public void playSoundEvent(final byte event) {
        if (!GameCanvas.soundOn) {
            return;
        }
        if (event == 0) {
            if (GameCanvas.soundState == 1) {
                GameCanvas.soundState = 2;
                GameCanvas.sound.stop();
                GameCanvas.sound.seek(0L);
            }
        } else if (event == 2) {
            if (GameCanvas.soundState == 1) {
                GameCanvas.soundState = 2;
                GameCanvas.sound.stop();
            }
        } else if (event == 1 && GameCanvas.soundState != 1) {
            GameCanvas.sound.setVolume(GameCanvas.volume);
            GameCanvas.sound.startLoop(-1);
            GameCanvas.soundState = 1;
        }
    }

    public static void resetScroll() {
        GameCanvas.scrollOffset = 0;
        GameCanvas.scrollSpeed = 0;
    }

    /**
     * A positive speed scrolls down until the offset reaches totalHeight - viewHeight and then
     * stops. Example: total 300, view 156, offset 140, speed 4 gives 144, and the next call sets
     * the speed to 0.
     */
    public static void updateScroll() {
        if (GameCanvas.scrollSpeed > 0) {
            if (GameCanvas.scrollOffset < GameCanvas.formatter.totalHeight() - GameCanvas.formatter.viewHeight) {
                GameCanvas.scrollOffset = Math.min(GameCanvas.scrollOffset + GameCanvas.scrollSpeed, GameCanvas.formatter.totalHeight() - GameCanvas.formatter.viewHeight);
            } else {
                GameCanvas.scrollSpeed = 0;
            }
        } else if (GameCanvas.scrollSpeed < 0) {
            // A negative speed scrolls up. When the next step would pass the top, the offset is
            // set to 0 and scrolling stops.
            if (GameCanvas.scrollOffset >= -GameCanvas.scrollSpeed) {
                GameCanvas.scrollOffset += GameCanvas.scrollSpeed;
            } else {
                GameCanvas.scrollOffset = 0;
                GameCanvas.scrollSpeed = 0;
            }
        }
    }

    /**
     * The speed moves in steps of 2 within -4 to 4. Example: from 4, "up" gives 2, so an opposite
     * key first slows the scroll and only then reverses it.
     */
    public static void changeScrollSpeed(final boolean up) {
        if (up) {
            if (GameCanvas.scrollSpeed > -4) {
                GameCanvas.scrollSpeed -= 2;
            }
        } else if (GameCanvas.scrollSpeed < 4) {
            GameCanvas.scrollSpeed += 2;
        }
    }

    /**
     * Draws one slot as a two-line block. The top line has a selection-coloured band and the
     * level, and the bottom line shows the play time, with a decorative bar whose width is derived
     * below.
     */
    private void paintSlotRow(final Graphics g, final int x, final int y, final int slot, final boolean selected) {
        final int rowWidth = GameCanvas.panelWidth - (GameCanvas.padding << 2);
        // The bar fills what the time column, icon cells, padding and its triangular end leave.
        // Example: lineHeight 20, padding 4 and a 50 px time column give 176 - 16 - 50 - 20 - 8 -
        // 10 = 72.
        final int barWidth = rowWidth - this.columnWidths[1] - GameCanvas.lineHeight - (GameCanvas.padding << 1) - (GameCanvas.lineHeight >> 1);
        g.setFont(GameCanvas.mainFont);
        if (selected) {
            g.setColor(3695746);
        } else {
            g.setColor(8543288);
        }
        g.fillRect(x, y, rowWidth, GameCanvas.lineHeight);
        g.setColor(16183003);
        g.fillRect(x, y + GameCanvas.lineHeight, rowWidth, GameCanvas.lineHeight);
        g.setColor(14933186);
        g.fillRect(x, y + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1), barWidth, GameCanvas.lineHeight >> 1);
        // The triangle gives the bar a sloped right end of half a line.
        g.fillTriangle(x + barWidth, y + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1), x + barWidth, y + (GameCanvas.lineHeight << 1), x + barWidth + (GameCanvas.lineHeight >> 1), y + (GameCanvas.lineHeight << 1));
        g.setColor(4796180);
        g.drawRect(x, y, rowWidth - 1, (GameCanvas.lineHeight << 1) - 1);
        g.setColor(11189147);
        g.fillRect(x + 1, y + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1), barWidth - 1, 1);
        g.drawLine(x + barWidth, y + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1), x + barWidth + (GameCanvas.lineHeight >> 1), y + (GameCanvas.lineHeight << 1));
        g.fillRect(x + 1, y + (GameCanvas.lineHeight << 1) - 1, rowWidth - 2, 1);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, GameCanvas.lineHeight - 2, GameCanvas.lineHeight - 2);
        if (selected) {
            g.setColor(3695746);
        } else {
            g.setColor(8543288);
        }
        // These rectangles draw a small 16 px icon centred in the white square cell at the row's
        // left, in the selection colour.
        g.drawRect(x + (GameCanvas.lineHeight - 16 >> 1), y + (GameCanvas.lineHeight - 16 >> 1), 15, 15);
        g.drawRect(x + (GameCanvas.lineHeight - 16 >> 1) + 2, y + (GameCanvas.lineHeight - 16 >> 1) + 2, 11, 11);
        g.drawRect(x + (GameCanvas.lineHeight - 16 >> 1) + 5, y + (GameCanvas.lineHeight - 16 >> 1) + 2, 5, 3);
        g.fillRect(x + (GameCanvas.lineHeight - 16 >> 1) + 4, y + (GameCanvas.lineHeight - 16 >> 1) + 8, 8, 5);
        g.fillRect(x + (GameCanvas.lineHeight - 16 >> 1) + 7, y + (GameCanvas.lineHeight - 16 >> 1) + 3, 3, 2);
        // The play-time image is centred in a one-line cell just right of the bar's sloped end.
        g.drawImage(ImageCache.images[GameCanvas.playTimeImageId], x + barWidth + (GameCanvas.lineHeight >> 1) + GameCanvas.padding + (GameCanvas.lineHeight - ImageCache.images[GameCanvas.playTimeImageId].getWidth() >> 1), y + GameCanvas.lineHeight + (GameCanvas.lineHeight - ImageCache.images[GameCanvas.playTimeImageId].getHeight() >> 1), 20);
        g.setColor(16777215);
        // An empty slot shows a centred label instead of the level and place. Anchor 17 is TOP |
        // HCENTER.
        if (this.records[slot * 10] == 0) {
            g.drawString("- 新记录 -", x + GameCanvas.lineHeight + (rowWidth - GameCanvas.lineHeight >> 1), y + GameCanvas.textYOffset, 17);
        } else {
            // The level is the slot's first byte appended to the stat label. The place text is
            // right-aligned in its column (anchor 24, TOP | RIGHT).
            g.drawString(GameText.statNames[0] + this.records[slot * 10], x + GameCanvas.lineHeight + GameCanvas.padding, y + GameCanvas.textYOffset, 20);
            GameCanvas.recordList.drawText(g, GameCanvas.recordList.rows[slot].texts[0], x + rowWidth - GameCanvas.padding - this.columnWidths[0], y + GameCanvas.textYOffset, this.columnWidths[0], GameCanvas.lineHeight, 24, selected);
        }
        g.setColor(0);
        GameCanvas.recordList.drawText(g, GameCanvas.recordList.rows[slot].texts[1], x + rowWidth - GameCanvas.padding - this.columnWidths[1], y + GameCanvas.lineHeight + GameCanvas.textYOffset, this.columnWidths[1], GameCanvas.lineHeight, 24, selected);
    }

    /**
     * Draws a command-bar strip in a screen corner. For kinds 1, 2, 3 and 5 it also shows one 16
     * px cell of the icon sheet, picked by offsetting the sheet under a 16 x 16 clip. Kinds 10 and
     * 11 draw the animated hot icon instead. Other values draw nothing.
     */
    public static void paintCorners(final Graphics g, final byte corner) {
        final int width = ImageCache.images[GameCanvas.cmdImageId].getWidth();
        final int height = ImageCache.images[GameCanvas.cmdImageId].getHeight();
        if (corner == 1) {
            int y = 208 - height;
            int x = 0;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
            // The sheet is placed at the clip's left edge, so its first cell (columns 0 to 15)
            // shows.
            g.setClip(x + 3, y + height - 19, 16, 16);
            g.drawImage(ImageCache.images[GameCanvas.cmdIconId], x + 3, y + height - 19, 20);
        } else if (corner == 2) {
            int y = 208 - height;
            int x = 176 - width;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
            g.setClip(x + width - 19, y + height - 19, 16, 16);
            // The sheet starts 16 px left of the clip, so its second cell (columns 16 to 31)
            // shows.
            g.drawImage(ImageCache.images[GameCanvas.cmdIconId], x + width - 35, y + height - 19, 20);
        } else if (corner == 3) {
            int y = 0;
            int x = 0;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
            g.setClip(x + 3, y + 3, 16, 16);
            // The clip is at x + 3 and the sheet at x - 45, so its fourth cell (columns 48 to 63)
            // shows.
            g.drawImage(ImageCache.images[GameCanvas.cmdIconId], x - 45, y + 3, 20);
        } else if (corner == 5) {
            int y = 208 - height;
            int x = 0;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
            g.setClip(x + 3, y + height - 19, 16, 16);
            // The sheet at x - 29 under a clip at x + 3 shows its third cell (columns 32 to 47).
            g.drawImage(ImageCache.images[GameCanvas.cmdIconId], x - 29, y + height - 19, 20);
        } else if (corner == 6) {
            int y = 208 - height;
            int x = 0;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
        } else if (corner == 7) {
            int y = 208 - height;
            int x = 176 - width;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
        } else if (corner == 8) {
            int y = 0;
            int x = 176 - width;
            g.setClip(x, y, width, height);
            g.drawImage(ImageCache.images[GameCanvas.cmdImageId], x, y, 20);
        } else if (corner == 10) {
            // The hot image is split into 2 x 2 frames. (tickCount >> 1) & 1 switches between the
            // two columns every two ticks. Example: ticks 2 and 3 show the right-hand frame.
            int frameWidth = ImageCache.images[GameCanvas.hotImageId].getWidth() >> 1;
            int frameHeight = ImageCache.images[GameCanvas.hotImageId].getHeight() >> 1;
            int y = 208 - frameHeight;
            int x = 176 - frameWidth;
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(ImageCache.images[GameCanvas.hotImageId], x - (GameCanvas.tickCount >> 1 & 0x1) * frameWidth, y, 20);
        } else if (corner == 11) {
            int frameWidth = ImageCache.images[GameCanvas.hotImageId].getWidth() >> 1;
            int frameHeight = ImageCache.images[GameCanvas.hotImageId].getHeight() >> 1;
            int y = 208 - frameHeight;
            int x = 0;
            g.setClip(x, y, frameWidth, frameHeight);
            // Corner 11 uses the lower row of frames by shifting the image up one frame height,
            // and sits at the bottom-left.
            g.drawImage(ImageCache.images[GameCanvas.hotImageId], x - (GameCanvas.tickCount >> 1 & 0x1) * frameWidth, y - frameHeight, 20);
        }
    }
}
