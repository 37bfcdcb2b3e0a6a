/*
 * Runs the whole game on one full-screen canvas. A worker thread in run loads assets in fifty
 * steps, prepares the record store and then loops frame by frame, while paint draws only when that
 * loop asks it to. Each frame calls advanceLoad, updateKeys, updateScene (which calls
 * dispatchScene with phase 1) and playPending, then does a repaint handshake through state[7] and
 * sleeps toward state[5] frames per second. Scenes are integer ids: the current one is in
 * state[10] and the previous one in state[11]. setScene runs the old scene's leave phase and the
 * new scene's enter phase, and paint runs the draw phase. Key events from the system thread are
 * queued in keyCounts and keysLatch and applied once per frame, and the static state and flags
 * arrays carry screen geometry, timers and per-scene counters that every scene method shares.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ixlaria.ixlaria_2;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Paged byte stream that the save and load code writes to and reads from; saveBuffer stores
     * its pages in the record store and loadBuffer refills it from there.
     */
    public PagedBuffer buffer = new PagedBuffer();
    /**
     * Per-scene scratch values indexed by number. For example, 0 is the main menu cursor, 7 the
     * chosen place, 8 the hall, 10 a frame or slide counter, 16 the hall round, 17 and 18 the hero
     * and opponent battle states, 30 the running record id and 32 a full-redraw request.
     */
    public static int[] flags;
    /**
     * Track id and mode that are playing now. Mode 0 means nothing plays, mode 2 plays through
     * midi.request and mode 1 through requestLoop with a count of 1 (see playPending).
     */
    private int activeId;
    private int activeMode;
    /**
     * Track and mode asked for by requestMusic; playPending copies them into activeId and
     * activeMode once playback has started.
     */
    private int requestedId;
    private int requestedMode;
    /**
     * True means music may play: playPending starts nothing while it is false, settingsMenu shows
     * true as sound on, and togglePause flips it. It is also written into the save.
     */
    private boolean paused;
    /**
     * Set when the requested track should be started or restarted on the next playPending call.
     */
    private boolean needsUpdate;
    /**
     * While true, playPending starts no track; resumeMusic clears it and asks for a replay.
     */
    private boolean resumed;
    private MidiPlayer midi;
    /**
     * Raised by stopMusic just before it stops the player; stopMusic then waits up to 500 ms for
     * it to drop.
     */
    private boolean stopping;
    private long lastStopTime;
    /**
     * Created on the frame that leaves the handoff scene 2 for the main menu, so scene code may
     * draw from it only after that point.
     */
    public static Random random;
    /**
     * Drawing stage. pauseGame sets 0 and restart sets 1, and paint draws nothing in either;
     * advanceLoad moves 1 to 2 (borders are drawn once) and 2 to 3 (normal drawing).
     */
    public static int gameMode;
    public static ixlaria_2 game;
    /**
     * Global values: 0 and 1 hold the canvas size, 2 and 3 the play-area offset, 4 gates repaints,
     * 5 is the target frames per second, 6 the frame count, 7 the paint handshake, 8 the
     * redraw-needed flag, 9 the load percent, 10 the current scene and 11 the previous scene.
     */
    public static int[] state;
    /**
     * Compared against fixed names to choose text offsets, a fixed frame sleep and a one-row clip
     * adjustment.
     */
    private static String platform;
    /**
     * Graphics of the paint in progress. The helpers without a Graphics parameter draw through it,
     * so they work only after paint has set it.
     */
    public static Graphics screen = null;
    /**
     * Plain system font in small size (face 0, style 0, size 8 is Font.SIZE_SMALL); it is set on
     * every paint and on the offscreen graphics.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Image slots filled by loadImage. Slot 36 is the 240 by 320 offscreen backdrop, 37 the map
     * tile sheet, 47 to 49 are scratch slots, 53 holds the loading picture and 55 the soft-key
     * arrow strip.
     */
    public static Image[] images;
    /**
     * Whether record 1 marks a saved game; refreshed each time the main menu is entered.
     */
    private boolean hasSave;
    /**
     * Set by petSelect and cleared on loading and on entering the world map. While it is set, the
     * main menu skips its continue entry and character setup may start the hero through begin
     * instead of startTurn.
     */
    private boolean war;
    private CsvReader expTable;
    private CsvReader messageTable;
    public GameData world;
    private Hero player;
    private Squad battle;
    private Pet wildMonster;
    /**
     * Paged selection list shared by the library, guild and shop menus; it is also given to the
     * hero as inventoryMenu during loading.
     */
    private SelectionList bagPanel;
    /**
     * Opponent of the current battle, either the wild monster or the hall squad; the enter phase
     * of the battle intro scene chooses it.
     */
    private Combatant itemScene;
    /**
     * Set by retreatMenu after a hall battle and cleared on entering the world map or the hall; it
     * changes which dialog stageSelect and skillLearnMenu open and where they lead.
     */
    private boolean bossFlag;
    /**
     * True once the save page has stored the game, until the next confirm key; the save page shows
     * a done message while it is set.
     */
    private boolean saveDone;
    /**
     * False until the first town visit restores the party; it is cleared again when the town is
     * left for the world map, when the main menu is entered and when loading finishes.
     */
    private boolean introShown;
    /**
     * Set by isWalkable when a probed point lands on tile 0 or 36; mapScene then uses it to snap
     * the walker onto the tile grid.
     */
    private boolean blocked;
    /**
     * Offscreen sprite canvases composed during loading. A and B carry the normal sprite frames, C
     * and D variants that battleLoop swaps in for the targeted side, E the frame used on the save
     * and guild screens, and F a 122 by 80 menu buffer.
     */
    public ImageCanvas canvasA;
    public ImageCanvas canvasB;
    public ImageCanvas canvasC;
    public ImageCanvas canvasD;
    public ImageCanvas canvasE;
    public ImageCanvas canvasF;
    public SpeechBox menuBox;
    /**
     * Four shop item ids (1-based, 0 for none) chosen by shuffleSlots on every town entry.
     */
    public byte[] slots;
    /**
     * Current map indexed [column][row]: 45 by 39 tiles of 16 pixels, which makes 720 by 624
     * pixels.
     */
    public byte[][] tiles;
    public BattleScene effects;
    /**
     * Per key, how many press or release transitions are queued and not yet applied by updateKeys;
     * at most 6.
     */
    private static byte[] keyCounts = new byte[64];
    /**
     * Keys down as of this frame's updateKeys.
     */
    private static long keysHeld = 0L;
    /**
     * keysHeld as it stood before this frame's updateKeys, so keyState can tell new presses and
     * releases from held keys.
     */
    private static long keysPrev = 0L;
    /**
     * Per key, the next state to apply: a set bit means the next queued transition makes the key
     * down, a clear bit means up.
     */
    private static long keysLatch = 0L;
    /**
     * Rows of soft-key codes. Only row 0 is read, and its two codes become the virtual keys 60 and
     * 61.
     */
    public int[][] keyCodes;
    /**
     * Vertical shift added to the main menu's lower panel and to its highlighted entry picture.
     */
    public int topOffset;
    /**
     * Pages of text lines for the about scene; aboutPage picks the page.
     */
    private String[][] aboutText;
    public int aboutPage;
    /**
     * Track id restored from a save by loadGame and chosen by continueGame before calling
     * requestMusic.
     */
    public int pendingScene;
    /**
     * Which arrow pair battleLoop set last, so it rewrites leftArrow and rightArrow only when the
     * battle state changes.
     */
    public int arrowMode;
    /**
     * Pause menu cursor into menuItems; it wraps at both ends.
     */
    private int menuIndex;
    private String[] menuItems;
    /**
     * Scene interrupted by the pause menu; it is drawn under the menu and resumed from there.
     */
    public int savedScene;
    /**
     * Frame index in the arrow strip images[55] for the left soft-key label, or -1 for none;
     * setScene sets both arrows for each scene.
     */
    public int leftArrow;
    public int rightArrow;
    /**
     * 256-entry CRC-32 lookup table, built once and shared by all instances.
     */
    public static long[] crcTable = null;
    /**
     * Scratch array for the four big-endian CRC bytes that appendCrc adds.
     */
    public byte[] crcBuffer;

    /**
     * Clears all music state and creates a fresh MidiPlayer; the track argument is not used.
     * Setting paused to true leaves sound enabled (see the field).
     */
    private void resetMusic(int track) {
        activeMode = 0;
        requestedMode = 0;
        activeId = -1;
        requestedId = -1;
        paused = true;
        this.midi = new MidiPlayer();
    }

    /**
     * Asking for the track that is already requested does nothing, so a scene entered again with
     * the same music keeps playing. Otherwise the current track stops and playPending starts the
     * new one on this frame. Setting requestedId to -1 first, as mainMenu does, forces a restart.
     */
    private void requestMusic(int track, int mode) {
        if (requestedId != track) {
            this.stopMusic();
            requestedId = track;
            requestedMode = mode;
            needsUpdate = true;
        }
    }

    /**
     * Acts only when something is playing. After stopping the player it waits in 10 ms sleeps
     * until stopping drops or 500 ms have passed, so this call can hold the game thread for up to
     * half a second.
     */
    private void stopMusic() {
        if (activeMode != 0) {
            stopping = true;
            activeMode = 0;
            this.midi.stop();
            lastStopTime = System.currentTimeMillis();
            while (stopping && System.currentTimeMillis() - lastStopTime < 500L) {
                try {
                    Thread.sleep(10L);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Flips sound. Turning it off stops the track at once; turning it on queues the requested
     * track for playPending, unless that track is a mode 1 track, which is not replayed.
     */
    private void togglePause() {
        if (paused) {
            paused = false;
            this.stopMusic();
        } else {
            paused = true;
            if (requestedMode != 1) {
                needsUpdate = true;
            }
        }
    }

    /**
     * Consumes the resumed flag once and, when nothing plays and the requested track is not mode
     * 1, queues a replay.
     */
    private void resumeMusic() {
        if (resumed) {
            resumed = false;
            if (activeMode == 0 && requestedMode != 1) {
                needsUpdate = true;
            }
        }
    }

    /**
     * Runs once per frame after the scene update. A pending request is consumed even while sound
     * is off and is then dropped, but togglePause queues it again when sound comes back. If
     * starting the track throws, activeId and activeMode keep their old values and nothing retries
     * until another request.
     */
    private void playPending() {
        if (needsUpdate) {
            needsUpdate = false;
            if (!paused) {
                return;
            }

            if (requestedMode != 0 && !resumed) {
                try {
                    // Mode 2 goes through request; any other non-zero mode goes through
                    // requestLoop with a count of 1.
                    if (requestedMode == 2) {
                        midi.request(requestedId);
                    } else {
                        midi.requestLoop(requestedId, 1);
                    }

                    activeId = requestedId;
                    activeMode = requestedMode;
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Builds a throwaway BlankCanvas and reads its size before constructing the game canvas; the
     * values read are discarded.
     */
    public static GameCanvas create(ixlaria_2 midlet) {
        Displayable displayable = new BlankCanvas();
        displayable.getWidth();
        displayable.getHeight();
        return new GameCanvas(midlet);
    }

    /**
     * Sets fixed texts and menu items and allocates the shared state, flags, map and shop arrays.
     * It records the full-screen size in state[0] and state[1], targets 25 frames per second,
     * starts in scene 1 (loading) and makes sure the CRC table exists.
     */
    private GameCanvas(ixlaria_2 midlet) {
        this.keyCodes = new int[][]{{-6, -7}, {-6, -7, -11}, {-21, -22}, {-1006, -1007}};
        this.topOffset = 20;
        this.aboutText = new String[][]{{"公司:示例工作室", "示例游戏工作组", "网址:www.studio.example", "客服邮箱:",
                "service@studio.example", "客服电话:", "000-00000000", "版本号:1.0"}};
        this.aboutPage = 0;
        this.pendingScene = 0;
        this.arrowMode = 0;
        this.menuIndex = 0;
        this.menuItems = new String[]{"继续游戏", "主菜单", "设置", "帮助"};
        this.savedScene = 0;
        this.leftArrow = -1;
        this.rightArrow = -1;
        // Full-screen mode is switched on before the size is stored, so state[0] and state[1]
        // describe the full-screen area.
        this.setFullScreenMode(true);
        game = midlet;
        state = new int[12];
        flags = new int[33];
        tiles = new byte[45][39];
        slots = new byte[4];
        state[11] = 0;
        state[10] = 0;
        gameMode = 1;
        state[0] = this.getWidth();
        state[1] = this.getHeight();
        state[2] = 0;
        state[3] = 0;
        state[4] = 0;
        state[5] = 25;
        state[6] = 0;
        state[7] = 0;
        state[8] = 1;
        state[9] = 0;
        state[10] = 1;
        state[11] = 1;
        this.initChecksum();
        platform = System.getProperty("Platform");
        platform = "沙比";
    }

    public final void run() {
        try {
            state[10] = 1;

            // Loading is retried from the start if any step throws: the images array is dropped,
            // the collector runs and all fifty steps repeat.
            while (true) {
                // Each attempt gets a new slot array, and the soft-key arrow strip in slot 55 is
                // loaded before anything else.
                images = new Image[56];
                loadImage(55, 206);

                try {
                    // Each step does one piece of work through loadStep, sets state[9] to
                    // 100*step/49 (step 24 gives 48, step 49 gives 100) and repaints so the
                    // loading picture stays on screen.
                    for (int step = 0; step < 50; ++step) {
                        // Slot 53 holds the loading picture: one file for steps 0 to 31 and
                        // another from step 32 on; it is released after the last step.
                        if (step == 0) {
                            loadImage(53, 204);
                        } else if (step == 32) {
                            images[53] = null;
                            loadImage(53, 205);
                        }

                        this.loadStep(step);
                        state[9] = 100 * step / 49;
                        Thread.sleep(10L);
                        // advanceLoad also runs here, so the first step's paint draws the borders
                        // and later steps draw normally.
                        this.advanceLoad();
                        // Repaint handshake: state[7] = 1 asks paint to draw, paint sets 2 while
                        // drawing and 0 when it is done, and this thread waits in 1 ms sleeps
                        // until then so game state never changes in the middle of a paint.
                        if (state[4] == 0) {
                            state[7] = 1;
                            this.repaint();

                            while (state[7] != 0) {
                                Thread.sleep(1L);
                            }
                        }

                        System.gc();
                        Thread.sleep(10L);
                    }

                    images[53] = null;
                } catch (Throwable e) {
                    images = null;
                    System.gc();
                    continue;
                }

                try {
                    // If the sound player cannot be made, the thread stops with an alert instead
                    // of running without music state.
                    this.resetMusic(6);
                } catch (Throwable e) {
                    throw new Exception("不能读取声音,程序终止");
                }

                // Opening with true creates the store if it is missing. A new store gets 501
                // records holding "0": record 1 is the save marker read by hasSaveData, and the
                // others give setRecord in saveGame and saveBuffer ids that already exist to
                // overwrite.
                RecordStore store = RecordStore.openRecordStore("RS_MONSBATTLERzcg16", true);
                if (store.getNumRecords() == 0) {
                    addNumberRecord(store, 0);

                    for (int i = 0; i < 500; ++i) {
                        addNumberRecord(store, 0);
                    }
                }

                store.closeRecordStore();
                // Keys pressed during loading are discarded before play begins.
                clearKeys();
                // Scene 2 is a handoff: the first updateScene creates random and switches to the
                // main menu.
                state[10] = 2;

                while (true) {
                    long frameStart = System.currentTimeMillis();
                    // Frame counter, raised once per game frame.
                    ++state[6];
                    this.advanceLoad();
                    updateKeys();
                    this.updateScene();
                    // Scene 37 is the exit request set by the main menu. Music is stopped before
                    // the MIDlet quits and the thread ends.
                    if (state[10] == 37) {
                        this.stopMusic();
                        game.quit();
                        return;
                    }

                    // Music is handled after the scene update, so a track requested by this
                    // frame's setScene starts on the same frame.
                    this.playPending();
                    if (state[4] == 0) {
                        state[7] = 1;
                        this.repaint();

                        while (state[7] != 0) {
                            try {
                                Thread.sleep(1L);
                            } catch (Exception e) {
                            }
                        }

                        // Once the frame is painted the redraw request is cleared; input or a
                        // scene change raises it again.
                        state[8] = 0;
                        System.gc();
                    }

                    long now;
                    // Frame pacing: at 25 frames per second the budget is 1000/25 = 40 ms, so a
                    // frame that took 15 ms sleeps 25 ms; on the two platforms named here the
                    // sleep is a fixed 25 ms. A frame over budget does not sleep at all and leaves
                    // state[4] as it was.
                    if ((now = System.currentTimeMillis()) - frameStart < 1000 / state[5]) {
                        Thread.sleep(!platform.equals("HI23") && !platform.equals("CA22") ? 1000 / state[5] - (now - frameStart) : 25L);
                        state[4] = 0;
                    }
                }
            }
        } catch (Throwable e) {
            // Any error ends the game thread and shows a blocking alert with the exception and the
            // used and total memory.
            showAlert("发生错误", "例外" + e.toString() + "记录" + memoryInfo());
        }
    }

    /**
     * Advances gameMode one stage per call. Going from 1 to 2 also requests full redraws and a
     * music resume; going from 2 to 3 enables normal drawing; modes 0 and 3 stay as they are. It
     * is called from both the loading loop and the frame loop.
     */
    private void advanceLoad() {
        if (gameMode == 1) {
            gameMode = 2;
            state[8] = 1;
            flags[32] = 1;
            this.resumeMusic();
        } else if (gameMode == 2) {
            gameMode = 3;
        }
    }

    /**
     * Nothing runs during loading (scene 1). The 0 key (Canvas.KEY_NUM0, code 48) toggles sound
     * and uses up that frame's update.
     */
    private void updateScene() throws Exception {
        if (state[10] != 1) {
            if (keyState(48) == 1) {
                this.togglePause();
                return;
            }

            if (state[10] == 2) {
                // random is created before setScene(3) runs the main menu's enter phase, which
                // already draws from it.
                random = new Random();
                this.setScene(3);
            } else {
                this.dispatchScene(state[10], 1);
            }
        }
    }

    /**
     * Draws only when the game thread has asked through state[7] == 1; repaints the system issues
     * on its own just store the Graphics and set the font. Setting state[8] first makes every
     * requested paint draw the scene in full.
     */
    public final void paint(Graphics g) {
        screen = g;
        state[8] = 1;
        screen.setFont(font);
        if (state[7] == 1) {
            state[7] = 2;
            // The first paint after gameMode becomes 2 also clears the margins. While gameMode is
            // 0 or 1 nothing is drawn, but state[7] is released so the waiting game thread can go
            // on.
            if (gameMode == 2) {
                try {
                    Thread.sleep(10L);
                } catch (Throwable e) {
                }

                drawBorders();
            } else if (gameMode != 3) {
                state[7] = 0;
                return;
            }

            // Moves the origin to the 240 by 320 play area at (state[2], state[3]); subtracting
            // the current translation makes the result absolute.
            screen.translate(-screen.getTranslateX() + state[2], -screen.getTranslateY() + state[3]);
            if (state[10] == 1) {
                screen.setColor(255, 255, 255);
                screen.fillRect(0, 0, this.getWidth(), this.getHeight());
                screen.drawImage(images[53], (this.getWidth() - images[53].getWidth()) / 2, (this.getHeight() - images[53].getHeight()) / 2, 0);
            } else {
                // Runs the current scene's draw phase and then the soft-key arrows on top.
                // Clearing state[8] and flags[32] lets the next draw of the map scene repaint only
                // around the walker.
                this.dispatchScene(state[10], 0);
                this.drawArrows();
                state[8] = 0;
                flags[32] = 0;
            }

            drawBorders();
            screen.translate(-screen.getTranslateX() + state[2], -screen.getTranslateY() + state[3]);
            state[7] = 0;
        }
    }

    /**
     * Each soft-key label is a 54 by 36 frame cut from the strip in images[55]: frame n starts at
     * source x 54*n, so leftArrow 2 uses x 108. Labels are drawn 40 pixels above the bottom edge,
     * at the left and right sides.
     */
    private void drawArrows() {
        if (this.leftArrow >= 0) {
            drawClippedImage(images[55], 1, this.getHeight() - 40, 54, 36, 54 * this.leftArrow, 0);
        }

        if (this.rightArrow >= 0) {
            drawClippedImage(images[55], this.getWidth() - 55, this.getHeight() - 40, 54, 36, 54 * this.rightArrow, 0);
        }
    }

    /**
     * Paints the margins around the 240 by 320 play area black: bands of height state[3] above and
     * below it and bands of width state[2] left and right. It works in absolute coordinates and
     * leaves the origin on the play area.
     */
    private static final void drawBorders() {
        screen.translate(-screen.getTranslateX() + 0, -screen.getTranslateY() + 0);
        screen.setColor(0);
        if (state[3] != 0) {
            screen.fillRect(0, 0, state[0], state[3]);
            screen.fillRect(0, state[3] + 320, state[0], state[3]);
        }

        if (state[2] != 0) {
            screen.fillRect(0, state[3], state[2], 320);
            screen.fillRect(state[2] + 240, state[3], state[2], 320);
        }

        screen.translate(-screen.getTranslateX() + state[2], -screen.getTranslateY() + state[3]);
    }

    /**
     * Draws baseline-centred text (anchor 65 is BASELINE|HCENTER) one pixel right and 5 pixels
     * down, or 9 pixels down on the three named platforms.
     */
    private static void drawText(String text, int x, int y, Graphics g) {
        if (!platform.equals("V601T") && !platform.equals("V602T") && !platform.equals("V603T")) {
            g.drawString(text, x + 1, y + 5, 65);
        } else {
            g.drawString(text, x + 1, y + 9, 65);
        }
    }

    /**
     * Adds 2 more pixels downward, so y 206 ends on baseline 213 on most platforms.
     */
    public static final void drawTextAt(String text, int x, int y) {
        drawText(text, x, y + 2, screen);
    }

    /**
     * Anchor 68 is BASELINE|LEFT; the same one-pixel and five-pixel shift as drawText applies.
     */
    public static final void drawTextLeft(String text, int x, int y) {
        screen.drawString(text, x + 1, y + 5, 68);
    }

    /**
     * Anchor 72 is BASELINE|RIGHT, so x is the right edge of the text.
     */
    private static void drawTextRight(String text, int x, int y) {
        screen.drawString(text, x + 1, y + 5, 72);
    }

    /**
     * Anchor 20 is TOP|LEFT, so (x, y) is the image's top-left corner.
     */
    private static void drawImage(Image image, int x, int y, Graphics g) {
        g.drawImage(image, x, y, 20);
    }

    public static final void drawImageAt(Image image, int x, int y) {
        screen.drawImage(image, x, y, 20);
    }

    private static void drawSprite(int index, int x, int y, Graphics g) {
        drawImage(images[index], x, y, g);
    }

    public static final void drawSpriteAt(int index, int x, int y) {
        drawImage(images[index], x, y, screen);
    }

    public static final void drawFullImage(Graphics g, Image image, int x, int y) {
        drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, so the region is drawn flipped left to right;
     * drawFullImage therefore draws a whole image mirrored.
     */
    public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
    }

    /**
     * Draws the source rectangle (srcX, srcY, width, height) of image at (x, y) by clipping and
     * offsetting the whole image. The rectangle is first trimmed to the 240 by 320 screen, with
     * the source start moved along, and then to the image bounds. A rectangle left with no area
     * draws nothing. For example, x -10, width 54 and srcX 108 become x 0, width 44 and srcX 118.
     */
    private static void drawClipped(Image image, int x, int y, int width, int height, int srcX, int srcY, Graphics g) {
        if (x < 0) {
            srcX -= x;
            width += x;
            x = 0;
        }

        if (y < 0) {
            srcY -= y;
            height += y;
            y = 0;
        }

        if (x + width > 240) {
            width -= x + width - 240;
        }

        if (y + height > 320) {
            height -= y + height - 320;
        }

        // A negative source start moves the destination instead, so the part outside the image is
        // skipped without shifting the picture.
        if (srcX < 0) {
            x -= srcX;
            width += srcX;
            srcX = 0;
        }

        if (srcY < 0) {
            y -= srcY;
            height += srcY;
            srcY = 0;
        }

        if (srcX + width > image.getWidth()) {
            width -= srcX + width - image.getWidth();
        }

        if (srcY + height > image.getHeight()) {
            height -= srcY + height - image.getHeight();
        }

        if (width > 0 && height > 0) {
            // On the SA21 platform one row fewer is drawn whenever image rows remain below the
            // rectangle.
            if (platform.equals("SA21") && srcY + height < image.getHeight()) {
                --height;
            }

            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 20);
            // The clip is reset to the whole 240 by 320 screen, not to whatever the caller had set
            // before.
            g.setClip(0, 0, 240, 320);
        }
    }

    private static void drawClippedImage(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        drawClipped(image, x, y, width, height, srcX, srcY, screen);
    }

    public static final void drawClippedSprite(int index, int x, int y, int width, int height, int srcX, int srcY) {
        drawClipped(images[index], x, y, width, height, srcX, srcY, screen);
    }

    /**
     * Reports a key from the last two updateKeys snapshots: 0 up, 1 pressed this frame, 2 held, 3
     * released this frame; codes outside 0 to 63 give 0. Digit keys are their codes 48 to 57,
     * arrows and fire are game actions 1, 2, 5, 6 and 8, and the soft keys are 60 and 61. A
     * pressed or held key also sets state[8] so the scene redraws.
     */
    public static int keyState(int key) {
        if (key >= 0 && 64 > key) {
            if ((1L << key & keysPrev) != 0L) {
                if ((1L << key & keysHeld) != 0L) {
                    state[8] = 1;
                    return 2;
                }
                return 3;
            }
            if ((1L << key & keysHeld) != 0L) {
                state[8] = 1;
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Runs on the system's event thread and only queues the press; updateKeys applies it on the
     * game thread.
     */
    public final void keyPressed(int keyCode) {
        int i;
        // Looks the code up among the soft-key codes; i ends at the row length when it is not one
        // of them.
        for (i = 0; i < this.keyCodes[0].length && keyCode != this.keyCodes[0][i]; ++i) {
        }

        int gameAction;
        // Any other key whose game action is UP, DOWN, LEFT, RIGHT or FIRE becomes that action
        // number (1, 6, 2, 5 or 8). The digit keys 2, 4, 5, 6 and 8 are excepted and keep their
        // codes 50 to 56, so the numbered menus still see them.
        if (i >= this.keyCodes[0].length
                && ((gameAction = this.getGameAction(keyCode)) == 8 || gameAction == 2 || gameAction == 5 || gameAction == 1 || gameAction == 6)
                && keyCode != 50 && keyCode != 52 && keyCode != 53 && keyCode != 54 && keyCode != 56) {
            keyCode = gameAction;
        }

        // The first two soft keys map to the virtual keys 60 and 61
        if (this.keyCodes[0][0] == keyCode) {
            keyCode = 60;
        }

        if (this.keyCodes[0][1] == keyCode) {
            keyCode = 61;
        }

        // The press is queued under the class lock that keyReleased, updateKeys and clearKeys also
        // take.
        if (keyCode >= 0 && 64 > keyCode) synchronized (GameCanvas.class) {
            // A press is ignored when the last queued transition for this key is already a press.
            // With n pending transitions starting from the state in keysLatch, the last one is a
            // press when n is odd and the latch is set, or when n is even and the latch is clear.
            if (keyCounts[keyCode] > 0 && (keyCounts[keyCode] % 2 == 1) == ((1L << keyCode & keysLatch) != 0L)) {
                return;
            }

            // The first queued transition sets the latch to down. Beyond 6 pending transitions a
            // press and release pair is dropped, which bounds the count and keeps its parity, so
            // the last transition is still this press.
            if (++keyCounts[keyCode] <= 6) {
                if (keyCounts[keyCode] == 1) {
                    keysLatch |= 1L << keyCode;
                }
            } else {
                keyCounts[keyCode] -= 2;
            }
        }
    }

    /**
     * Mirrors keyPressed: the same code mapping, then a release is queued unless the last queued
     * transition is already a release; when it is the first queued transition, the latch is set to
     * up.
     */
    public final void keyReleased(int keyCode) {
        int i;
        for (i = 0; i < this.keyCodes[0].length && keyCode != this.keyCodes[0][i]; ++i) {
        }

        int gameAction;
        if (i >= this.keyCodes[0].length
                && ((gameAction = this.getGameAction(keyCode)) == 8 || gameAction == 2 || gameAction == 5 || gameAction == 1 || gameAction == 6)
                && keyCode != 50 && keyCode != 52 && keyCode != 53 && keyCode != 54 && keyCode != 56) {
            keyCode = gameAction;
        }

        if (this.keyCodes[0][0] == keyCode) {
            keyCode = 60;
        }

        if (this.keyCodes[0][1] == keyCode) {
            keyCode = 61;
        }

        if (keyCode >= 0 && 64 > keyCode) synchronized (GameCanvas.class) {
            if (keyCounts[keyCode] > 0 && (keyCounts[keyCode] % 2 == 0) == ((1L << keyCode & keysLatch) != 0L)) {
                return;
            }

            if (++keyCounts[keyCode] <= 6) {
                if (keyCounts[keyCode] == 1) {
                    keysLatch &= ~(1L << keyCode);
                }
            } else {
                keyCounts[keyCode] -= 2;
            }
        }
    }

    /**
     * Applies at most one queued transition per key per frame, so a press and a release that both
     * arrive within one frame are seen over two frames, first as pressed and then as released.
     * Each applied transition flips the latch so the next pending one goes the other way.
     */
    private static synchronized void updateKeys() {
        // The virtual soft keys 60 and 61 are cleared before the snapshot (the masks are ~(1L <<
        // 60) and ~(1L << 61)), so they never read as held or released: a soft-key press reads as
        // 1 for exactly one frame.
        keysHeld &= -1152921504606846977L;
        keysHeld &= -2305843009213693953L;
        keysPrev = keysHeld;

        for (int i = 0; i < 64; ++i) {
            if (keyCounts[i] > 0) {
                if ((1L << i & keysLatch) != 0L) {
                    keysHeld |= 1L << i;
                    keysLatch &= ~(1L << i);
                } else {
                    keysHeld &= ~(1L << i);
                    keysLatch |= 1L << i;
                }

                --keyCounts[i];
            }
        }
    }

    /**
     * Drops all key state and pending transitions. Scenes call it after a key opens another
     * screen, so the new screen does not read the same press again.
     */
    private static synchronized void clearKeys() {
        keysPrev = 0L;
        keysHeld = 0L;
        keysLatch = 0L;

        for (int i = 0; i < 64; ++i) {
            keyCounts[i] = 0;
        }
    }

    /**
     * Numbers are stored as decimal text records; a failed add is ignored.
     */
    private static void addNumberRecord(RecordStore store, int value) {
        try {
            byte[] bytes = Integer.toString(value).getBytes();
            store.addRecord(bytes, 0, bytes.length);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Overwrites an existing record with the decimal text of value. The record id must already
     * exist, which the 501 records made in run provide.
     */
    private static void setNumberRecord(RecordStore store, int recordId, int value) throws RecordStoreException {
        byte[] bytes = Integer.toString(value).getBytes();
        store.setRecord(recordId, bytes, 0, bytes.length);
    }

    /**
     * Appends the first count values to buffer in order. Reads must use the matching read method
     * with the same count.
     */
    public final void writeInts(int[] values, int count) {
        for (int i = 0; i < count; ++i) {
            this.buffer.writeInt(values[i]);
        }
    }

    public final void writeBytes(byte[] values, int count) {
        for (int i = 0; i < count; ++i) {
            this.buffer.writeByte(values[i]);
        }
    }

    public final void writeShorts(short[] values, int count) {
        for (int i = 0; i < count; ++i) {
            this.buffer.writeShort(values[i]);
        }
    }

    public final void writeChars(char[] values, int count) {
        for (int i = 0; i < count; ++i) {
            this.buffer.writeChar(values[i]);
        }
    }

    /**
     * Marks record 1 as holding a save. It then writes into buffer the sound flag, the current and
     * previous scene, the place, hall and area indices and the playing track, lets the hero write
     * its own records, and stores buffer's pages starting at the record id in flags[30]. loadGame
     * reads these fields back in this same order. On any error saveDone is cleared and an alert is
     * shown.
     */
    private void saveGame() {
        flags[30] = 1;

        try {
            RecordStore store = RecordStore.openRecordStore("RS_MONSBATTLERzcg16", false);
            // flags[30] starts at 1, so this sets record 1 to 1 and leaves 2 as the next record
            // id.
            setNumberRecord(store, flags[30]++, 1);
            this.buffer.reset();
            this.buffer.writeBoolean(paused);
            // The two scene ids come back in loadGame as flags[5] and flags[6], which continueGame
            // uses to resume.
            this.buffer.writeInt(state[10]);
            this.buffer.writeInt(state[11]);
            this.buffer.writeInt(flags[7]);
            this.buffer.writeInt(flags[8]);
            this.buffer.writeInt(flags[9]);
            // The playing track id comes back as pendingScene.
            this.buffer.writeInt(activeId);
            this.player.save(store);
            this.saveBuffer(store, flags[30]);
            store.closeRecordStore();
        } catch (Throwable e) {
            this.saveDone = false;
            showAlert("发生错误", "例外" + e.toString() + "记录" + memoryInfo());
        }
    }

    /**
     * Opens the store, parses one record as a decimal int and closes the store. A record store
     * error gives -1; text that is not a number throws instead.
     */
    private static int readNumberRecord(int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore("RS_MONSBATTLERzcg16", false);
            byte[] record = store.getRecord(recordId);
            int value = Integer.parseInt(new String(record));
            store.closeRecordStore();
            return value;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Same as readNumberRecord, but on a store that is already open.
     */
    private static int parseRecord(RecordStore store, int recordId) {
        try {
            byte[] record = store.getRecord(recordId);
            return Integer.parseInt(new String(record));
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Fills the first count elements from buffer in order; each read method must match the write
     * method used when saving.
     */
    public final void readInts(int[] values, int count) {
        for (int i = 0; i < count; ++i) {
            values[i] = this.buffer.readInt();
        }
    }

    public final void readBytes(byte[] values, int count) {
        for (int i = 0; i < count; ++i) {
            values[i] = this.buffer.readByte();
        }
    }

    public final void readShorts(short[] values, int count) {
        for (int i = 0; i < count; ++i) {
            values[i] = this.buffer.readShort();
        }
    }

    public final void readChars(char[] values, int count) {
        for (int i = 0; i < count; ++i) {
            values[i] = this.buffer.readChar();
        }
    }

    /**
     * Reverses saveGame: record 1 is only read past, the page count in record 2 and the pages
     * after it refill buffer, and the fields are read back in write order. The saved current and
     * previous scenes go into flags[5] and flags[6] rather than state, so the game moves there
     * only when continueGame runs.
     */
    private void loadGame() {
        flags[30] = 1;

        try {
            RecordStore store = RecordStore.openRecordStore("RS_MONSBATTLERzcg16", false);
            parseRecord(store, flags[30]++);
            this.loadBuffer(store, flags[30]);
            this.buffer.reset();
            paused = this.buffer.readBoolean();
            flags[5] = this.buffer.readInt();
            flags[6] = this.buffer.readInt();
            flags[7] = this.buffer.readInt();
            flags[8] = this.buffer.readInt();
            flags[9] = this.buffer.readInt();
            this.pendingScene = this.buffer.readInt();
            this.player.load(store);
            store.closeRecordStore();
        } catch (Throwable e) {
            showAlert("发生错误", "例外" + e.toString() + "记录" + memoryInfo());
        }
    }

    /**
     * Shows a modal information alert. Timeout -2 is Alert.FOREVER, so it stays until dismissed,
     * and it replaces the canvas on the display.
     */
    private static void showAlert(String title, String message) {
        Alert alert = new Alert(title, message, (Image) null, AlertType.INFO);
        alert.setTimeout(-2);
        Display.getDisplay(game).setCurrent(alert);
    }

    /**
     * Used and total heap in bytes, formatted as "used/ total".
     */
    private static String memoryInfo() {
        long total = Runtime.getRuntime().totalMemory();
        long used = total - Runtime.getRuntime().freeMemory();
        return used + "/ " + total;
    }

    /**
     * Prepares a return to the screen: it resets the translation, sets gameMode 1 so the next
     * frames draw the borders and then draw normally, queues the music again and forgets keys from
     * before.
     */
    public final void restart() {
        if (screen != null) {
            screen.translate(-screen.getTranslateX() + state[2], -screen.getTranslateY() + state[3]);
        }

        gameMode = 1;
        state[8] = 1;
        needsUpdate = true;
        clearKeys();
    }

    /**
     * gameMode 0 makes paint draw nothing and advanceLoad leave the mode alone until restart sets
     * 1; the player is stopped directly.
     */
    public final void pauseGame() {
        gameMode = 0;
        this.midi.stop();
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }

    /**
     * Mode 0 centres the formatted text on x.
     */
    private static void drawTextCenter(String text, int x, int y) {
        drawFormatted(text, x, y, 0);
    }

    // Draws text where a "%c{...}" part is shown in the colour given by c
    private static void drawFormatted(String text, int x, int y, int mode) {
        // Mode 0 centres each piece on x (anchor 17 is TOP|HCENTER); mode 1 places the pieces left
        // to right from x (anchor 20 is TOP|LEFT).
        int anchor = 17;
        if (mode == 1) {
            anchor = 20;
        }

        // Codes 37, 123 and 125 are '%', '{' and '}', and all three must appear; otherwise the
        // whole text is drawn in white. The colour letter is the character after '%' and the
        // highlighted part starts three characters after '%', so '{' must follow the letter
        // directly.
        int markerStart = text.indexOf(37);
        int braceOpen = text.indexOf(123);
        int braceClose = text.indexOf(125);
        if (markerStart != -1 && braceOpen != -1 && braceClose != -1) {
            String prefix = "";
            String suffix = "";
            int prefixWidth = 0;
            int suffixWidth = 0;
            if (markerStart != 0) {
                prefix = text.substring(0, markerStart);
                // Each piece's width gets 20 pixels of padding, which spaces the pieces apart.
                prefixWidth = font.stringWidth(prefix) + 20;
            }

            String highlight = text.substring(markerStart + 3, braceClose);
            int highlightWidth = font.stringWidth(highlight) + 20;
            if (braceClose != text.length() - 1) {
                suffix = text.substring(braceClose + 1, text.length());
                suffixWidth = font.stringWidth(suffix) + 20;
            }

            if (prefixWidth != 0) {
                screen.setColor(16777215);
                if (mode == 0) {
                    // Centred layout example with x 120, a prefix 40 wide, a highlight 60 wide and
                    // no suffix: the prefix is centred at (240-60-0)/2 = 90 and the highlight at
                    // (240+40-0)/2 = 140.
                    screen.drawString(prefix, (x * 2 - highlightWidth - suffixWidth) / 2, y, anchor);
                } else {
                    screen.drawString(prefix, x, y, anchor);
                }
            }

            // Letters r, g, b and y give red, green, blue and yellow; any other letter gives
            // white.
            char colorCode = text.charAt(markerStart + 1);
            if (colorCode == 'r') {
                screen.setColor(16711680);
            } else if (colorCode == 'g') {
                screen.setColor(65280);
            } else if (colorCode == 'b') {
                screen.setColor(255);
            } else if (colorCode == 'y') {
                screen.setColor(16776960);
            } else {
                screen.setColor(16777215);
            }

            if (mode == 0) {
                screen.drawString(highlight, (x * 2 + prefixWidth - suffixWidth) / 2, y, anchor);
            } else {
                screen.drawString(highlight, x + prefixWidth, y, anchor);
            }

            if (suffixWidth != 0) {
                // A suffix that holds another '%' is drawn by a recursive call, so several
                // coloured parts can follow one another; in mode 0 the suffix is centred at (2x +
                // prefix + highlight)/2.
                if (suffix.indexOf(37) != -1) {
                    if (mode == 0) {
                        drawFormatted(suffix, (x * 2 + prefixWidth + highlightWidth) / 2, y, mode);
                        return;
                    }
                    drawFormatted(suffix, x + prefixWidth + highlightWidth, y, mode);
                    return;
                }

                screen.setColor(16777215);
                if (mode == 0) {
                    screen.drawString(suffix, (x * 2 + prefixWidth + highlightWidth) / 2, y, anchor);
                } else {
                    screen.drawString(suffix, x + prefixWidth + highlightWidth, y, anchor);
                }
            }
            return;
        }

        screen.setColor(16777215);
        screen.drawString(text, x, y, anchor);
    }

    /**
     * Draws five text rows from messageTable row flags[11], columns 2 to 6, centred at x 120 with
     * tops at 135, 153 and so on up to 207. Column 1 holds the row's control value, which the
     * message scenes read.
     */
    private void drawMessageRows() {
        for (int i = 0; i < 5; ++i) {
            drawFormatted(this.messageTable.getCell(flags[11], i + 2), 120, 145 + i * 18 - 10, 0);
        }
    }

    /**
     * Draws action rank 1 to 5 as one of images 23 to 27 at (105, 9); other values draw nothing.
     * The battle scene loads those slots when it is entered.
     */
    private static void drawRank(int rank) {
        int index;
        if (rank == 1) {
            index = 23;
        } else if (rank == 2) {
            index = 24;
        } else if (rank == 3) {
            index = 25;
        } else if (rank == 4) {
            index = 26;
        } else if (rank == 5) {
            index = 27;
        } else {
            return;
        }

        drawSpriteAt(index, 105, 9);
    }

    /**
     * Paints a scene's static backdrop into the offscreen image in slot 36, which the scene draw
     * phases copy to the screen first. Slot 47 is reused for each extra picture and released at
     * the end. Scenes 4 and 39 draw nothing here, and unhandled ids return after releasing slot
     * 47, so the previous backdrop stays in place.
     */
    private final void buildBackground(int scene) {
        Graphics g = images[36].getGraphics();
        g.setFont(font);
        if (scene == 3) {
            // Tiles the 60 by 60 picture in slot 0 over 4 columns and 6 rows: i from 0 to 23 gives
            // (i%4*60, i/4*60), and the last row runs past 320.
            for (int i = 0; i < 24; ++i) {
                drawSprite(0, i % 4 * 60, i / 4 * 60, g);
            }

            loadImage(47, 100);
            for (int i = 0; i < 5; ++i) {
                drawSprite(47, i * 50 - 4, 30, g);
            }

            loadImage(47, 40);
            drawSprite(47, 20, 38, g);
            this.drawPlainPanel(g, 0, 160 + this.topOffset, 240, 32);
            loadImage(47, 114);
            drawSprite(47, 80, 5, g);
        } else if (scene != 4 && scene != 39) {
            if (scene != 7 && scene != 8 && scene != 11) {
                if (scene == 13) {
                    for (int i = 0; i < 24; ++i) {
                        drawSprite(0, i % 4 * 60, i / 4 * 60, g);
                    }

                    loadImage(47, 42);
                    drawSprite(47, 82, 34, g);
                    this.drawPlainPanel(g, 0, 0, 240, 28);
                } else if (scene == 16) {
                    for (int i = 0; i < 24; ++i) {
                        drawSprite(0, i % 4 * 60, i / 4 * 60, g);
                    }
                } else if (scene == 17) {
                    for (int i = 0; i < 24; ++i) {
                        drawSprite(0, i % 4 * 60, i / 4 * 60, g);
                    }

                    loadImage(47, 102);
                    for (int i = 0; i < 5; ++i) {
                        drawSprite(47, i * 50 - 4, 38, g);
                    }

                    this.drawPlainPanel(g, 0, 0, 240, 28);
                } else {
                    if (scene != 28 && scene != 27) {
                        images[47] = null;
                        return;
                    }

                    for (int i = 0; i < 24; ++i) {
                        drawSprite(0, i % 4 * 60, i / 4 * 60, g);
                    }

                    if (scene == 27) {
                        loadImage(47, 112);
                        g.setClip(0, 38, 240, 104);
                        // The floor tile depends on the place's map type: types 1, 2 and 3 pick
                        // tiles 19, 24 and 2, and anything else picks 32.
                        short type = this.world.places[flags[7]].map;
                        int tile = 32;
                        if (type == 1) {
                            tile = 19;
                        } else if (type == 2) {
                            tile = 24;
                        } else if (type == 3) {
                            tile = 2;
                        }

                        for (int row = 0; row < 7; ++row) {
                            for (int col = 0; col < 15; ++col) {
                                // Tile t is cut from a sheet of 16 tiles per row at (t%16*16,
                                // t/16*16), so tile 19 comes from (48, 16); 15 by 7 tiles fill the
                                // band that starts at y 38.
                                drawClipped(images[47], col << 4, (row << 4) + 38, 16, 16, tile % 16 << 4, tile >> 4 << 4, g);
                            }
                        }

                        g.setClip(0, 0, 240, 240);
                    } else {
                        // The backdrop picture changes once the hero has finished (isFinished).
                        if (!this.player.isFinished()) {
                            loadImage(47, 103);
                        } else {
                            loadImage(47, 104);
                        }

                        for (int i = 0; i < 5; ++i) {
                            drawSprite(47, i * 50 - 4, 38, g);
                        }
                    }

                    loadImage(47, 46);
                    for (int i = 0; i < 12; ++i) {
                        drawSprite(47, i * 20, 0, g);
                    }
                }

                // Scenes 13, 16, 17, 27 and 28 all get the lower panel.
                this.drawPlainPanel(g, 0, 190, 240, 50);
            } else {
                // Scenes 7, 8 and 11 start from black with a row of pictures that has a different
                // picture in its middle slot; scenes 8 and 11 add panels.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                loadImage(47, 100);

                for (int i = 0; i < 5; ++i) {
                    if (i != 2) {
                        drawSprite(47, i * 50 - 4, 30, g);
                    }
                }

                loadImage(47, 101);
                drawSprite(47, 96, 30, g);
                if (scene == 8) {
                    this.drawPlainPanel(g, 0, 0, 240, 28);
                    this.drawPlainPanel(g, 0, 190, 240, 50);
                }

                if (scene == 11) {
                    this.drawPlainPanel(g, 114, 0, 126, 191);
                }
            }
        }

        images[47] = null;
    }

    private final void drawPlainPanel(Graphics g, int x, int y, int width, int height) {
        drawPanel(g, x, y, width, height, 0);
    }

    /**
     * Draws a framed box. Width and height are raised to at least 12 and the interior is filled
     * with the style colour (styles 0 and 1; other styles keep the current colour). Then 6 by 6
     * border pieces from row style*6 of images[1] are laid along each edge, and the four corners
     * are drawn last, over them.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
        if (width < 12) {
            width = 12;
        }

        if (height < 12) {
            height = 12;
        }

        if (style == 0) {
            g.setColor(11245422);
        } else if (style == 1) {
            g.setColor(16751360);
        }

        g.fillRect(x, y, width, height);

        // Source x picks the piece: 0, 12, 24 and 36 are the corners clockwise from the top left,
        // 6 is the top edge, 18 the right, 30 the bottom and 42 the left. A 126-wide panel lays 21
        // pieces along each horizontal edge.
        for (int i = 0; i < width / 6; ++i) {
            drawClipped(images[1], x + i * 6, y, 6, 6, 6, style * 6, g);
            drawClipped(images[1], x + i * 6, y + height - 6, 6, 6, 30, style * 6, g);
        }

        for (int i = 0; i < height / 6; ++i) {
            drawClipped(images[1], x, y + i * 6, 6, 6, 42, style * 6, g);
            drawClipped(images[1], x + width - 6, y + i * 6, 6, 6, 18, style * 6, g);
        }

        drawClipped(images[1], x, y, 6, 6, 0, style * 6, g);
        drawClipped(images[1], x + width - 6, y, 6, 6, 12, style * 6, g);
        drawClipped(images[1], x + width - 6, y + height - 6, 6, 6, 24, style * 6, g);
        drawClipped(images[1], x, y + height - 6, 6, 6, 36, style * 6, g);
    }

    /**
     * Up and down scroll markers, cut from sprite 4 at source x 12 and 0, appear when bagPanel has
     * pages above or below the current one.
     */
    private final void drawBagArrows() {
        if (this.bagPanel.hasPageAbove()) {
            drawClippedSprite(4, 170, 108, 12, 6, 12, 0);
        }

        if (this.bagPanel.hasPageBelow()) {
            drawClippedSprite(4, 170, 186, 12, 6, 0, 0);
        }
    }

    private final void drawLibrary() {
        this.drawLibraryMenu(0);
    }

    /**
     * selected 1 or 2 highlights the left or right option box; 0 highlights neither.
     */
    private final void drawLibraryMenu(int selected) {
        screen.setColor(16777215);
        drawTitle("图书馆");
        screen.setColor(57311);
        if (selected == 1) {
            screen.fillRect(6, 196, 114, 20);
        } else if (selected == 2) {
            screen.fillRect(120, 196, 114, 20);
        }

        screen.setColor(0);
        drawTextLeft("1:保管幻兽", 8, 206);
        drawTextLeft("2:提取幻兽", 122, 206);
        drawTextLeft("3:离开图书馆", 8, 226);
    }

    private final void drawGuild() {
        this.drawGuildMenu(0);
    }

    private final void drawGuildMenu(int selected) {
        screen.setColor(16777215);
        drawTitle("罗达协会");
        screen.setColor(57311);
        if (selected == 1) {
            screen.fillRect(6, 196, 114, 20);
        } else if (selected == 2) {
            screen.fillRect(120, 196, 114, 20);
        }

        screen.setColor(0);
        drawTextLeft("1:购买道具", 8, 206);
        drawTextLeft("2:卖出道具", 122, 206);
        drawTextLeft("3:离开罗达协会", 8, 226);
    }

    private final void drawBattleMenu(int selected) {
        screen.setColor(16777215);
        drawTitle("大会");
        screen.setColor(57311);
        if (selected == 1) {
            screen.fillRect(6, 196, 114, 20);
        }

        screen.setColor(0);
        drawTextLeft("1:对战开始", 8, 206);
        drawTextLeft("2:从会场出来", 122, 206);
    }

    /**
     * Draws a title centred on x 120 with a one-pixel dark drop shadow: first the current colour
     * masked with 0x1f1f1f, then the colour itself, which is left set for the caller.
     */
    private static void drawTitle(String title) {
        int color = screen.getColor();
        screen.setColor(color & 0x1f1f1f);
        drawTextAt(title, 121, 14);
        screen.setColor(color);
        drawTextAt(title, 120, 13);
    }

    /**
     * Loads "/NNN.png" into a slot, with the number zero-padded to three digits (5 gives 005, 45
     * gives 045, 206 stays 206). Slots below 38 act as a cache and load only when empty, while
     * slots 38 and up always reload. The old image is dropped before loading so the two never sit
     * in memory together, and any failure leaves the slot null.
     */
    public static void loadImage(int slot, int fileNumber) {
        String padding = "";
        if (fileNumber < 100) {
            padding = padding + "0";
        }

        if (fileNumber < 10) {
            padding = padding + "0";
        }

        try {
            if (images[slot] == null || slot >= 38) {
                images[slot] = null;
                // read through the class: MicroEmulator finds a named image only once the MIDlet is constructed
                InputStream in = GameCanvas.class.getResourceAsStream("/" + padding + fileNumber + ".png");
                images[slot] = Image.createImage(in);
                in.close();
            }
        } catch (Throwable e) {
            images[slot] = null;
        }
    }

    public static void clearImage(int slot) {
        images[slot] = null;
    }

    /**
     * Does one piece of start-up work per step, in an order the later steps rely on. Canvases are
     * made in steps 8 to 13, given an owner in 14 to 19 and composed from scratch slots 47 to 49
     * in 21 to 30, and those slots are released at 31. The hero (33) and the game data (34 to 40)
     * exist before the list, squad, wild monster, dialog box and effects that refer to them. Step
     * 20 does nothing.
     */
    private void loadStep(int step) {
        if (step == 0) {
            // Slot 36 is the mutable 240 by 320 backdrop that buildBackground and drawMap paint
            // into.
            images[36] = Image.createImage(240, 320);
        } else if (step == 1) {
            loadImage(0, 45);
        } else if (step == 2) {
            loadImage(1, 60);
        } else if (step == 3) {
            loadImage(2, 59);
        } else if (step == 4) {
            loadImage(3, 97);
        } else if (step == 5) {
            loadImage(4, 44);
        } else if (step == 6) {
            loadImage(5, 47);
        } else if (step == 7) {
            // Slot 37 keeps the map tile sheet that drawMap cuts tiles from.
            loadImage(37, 112);
        } else if (step == 8) {
            this.canvasA = new ImageCanvas();
        } else if (step == 9) {
            this.canvasB = new ImageCanvas();
        } else if (step == 10) {
            this.canvasC = new ImageCanvas();
        } else if (step == 11) {
            this.canvasD = new ImageCanvas();
        } else if (step == 12) {
            this.canvasE = new ImageCanvas();
        } else if (step == 13) {
            this.canvasF = new ImageCanvas();
        } else if (step == 14) {
            this.canvasA.owner = this;
        } else if (step == 15) {
            this.canvasB.owner = this;
        } else if (step == 16) {
            this.canvasC.owner = this;
        } else if (step == 17) {
            this.canvasD.owner = this;
        } else if (step == 18) {
            this.canvasE.owner = this;
        } else if (step == 19) {
            this.canvasF.owner = this;
        } else if (step == 21) {
            loadImage(47, 74);
        } else if (step == 22) {
            loadImage(48, 73);
        } else if (step == 23) {
            this.canvasB.drawTwo(images[48], images[47], 0);
        } else if (step == 24) {
            this.canvasD.drawTwo(images[48], images[47], 1);
        } else if (step == 25) {
            loadImage(48, 72);
        } else if (step == 26) {
            loadImage(49, 75);
        } else if (step == 27) {
            this.canvasA.drawThree(images[48], images[47], images[49], 0);
        } else if (step == 28) {
            this.canvasC.drawThree(images[48], images[47], images[49], 1);
        } else if (step == 29) {
            loadImage(47, 61);
        } else if (step == 30) {
            this.canvasE.drawOne(images[47], 0);
        } else if (step == 31) {
            images[47] = null;
            images[48] = null;
            images[49] = null;
        } else if (step == 32) {
            // canvasF gets a 122 by 80 buffer, which the list menus draw at (118, 110).
            this.canvasF.createBuffer(122, 80, 1);
            this.war = false;
        } else if (step == 33) {
            this.player = new Hero(this);
        } else if (step == 34) {
            this.world = new GameData();
        } else if (step == 35) {
            this.world.loadTrainers();
        } else if (step == 36) {
            this.world.loadMonsters();
        } else if (step == 37) {
            this.world.loadSpeeches();
        } else if (step == 38) {
            this.world.loadCommands();
        } else if (step == 39) {
            this.world.loadItems();
        } else if (step == 40) {
            this.world.loadPlaces();
        } else if (step == 41) {
            this.bagPanel = new SelectionList();
        } else if (step == 42) {
            this.player.inventoryMenu = this.bagPanel;
        } else if (step == 43) {
            this.battle = new Squad(this);
        } else if (step == 44) {
            this.wildMonster = new Pet(this);
        } else if (step == 45) {
            this.menuBox = new SpeechBox();
        } else if (step == 46) {
            this.menuBox.bind(this, this.world);
        } else if (step == 47) {
            this.effects = new BattleScene();
        } else if (step == 48) {
            this.effects.game = this;
        } else if (step == 49) {
            this.introShown = false;
        }
    }

    /**
     * Scene 3, the main menu. Phase 0 draws the backdrop and the picture of the highlighted entry.
     * Phase 1 moves the cursor flags[0] over six entries that lead to scenes 5, 6, 39, 4 and 40
     * and to exit, and acts on FIRE or the right soft key. Phase 2 loads the pictures and any
     * saved game, and phase 3 frees the pictures.
     */
    private final void mainMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                int image = 0;
                // Entries 0 to 5 show images 6, 7, 50, 51, 52 and 54.
                switch (flags[0]) {
                    case 0:
                        image = 6;
                        break;
                    case 1:
                        image = 7;
                        break;
                    case 2:
                        image = 50;
                        break;
                    case 3:
                        image = 51;
                        break;
                    case 4:
                        image = 52;
                        break;
                    case 5:
                        image = 54;
                        break;
                    default:
                        break;
                }

                drawSpriteAt(image, (this.getWidth() - images[image].getWidth()) / 2, 166 + this.topOffset);
            }
        } else if (phase == 1) {
            // The left soft key (virtual key 60) exits at once; the pause interception in
            // dispatchScene leaves scene 3 alone.
            if (keyState(60) != 1) {
                if (keyState(2) == 1) {
                    // LEFT and RIGHT wrap between 0 and 5. Entry 1 is skipped when there is no
                    // save or war is set, so moving left from 2 lands on 0.
                    --flags[0];
                    if (flags[0] < 0) {
                        flags[0] = 5;
                    } else if ((!this.hasSave || this.war) && flags[0] == 1) {
                        flags[0] = 0;
                    }
                } else if (keyState(5) == 1) {
                    ++flags[0];
                    if (flags[0] > 5) {
                        flags[0] = 0;
                    } else if ((!this.hasSave || this.war) && flags[0] == 1) {
                        flags[0] = 2;
                    }
                } else if (keyState(8) == 1 || keyState(61) == 1) {
                    switch (flags[0]) {
                        case 0:
                            this.setScene(5);
                            break;
                        case 1:
                            // Stopping the music and forgetting the requested track makes
                            // continueGame's requestMusic start again even for the same track id.
                            this.stopMusic();
                            requestedId = -1;
                            this.setScene(6);
                            break;
                        case 2:
                            this.setScene(39);
                            break;
                        case 3:
                            this.setScene(4);
                            break;
                        case 4:
                            this.setScene(40);
                            break;
                        case 5:
                            state[10] = 37;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                state[10] = 37;
            }

            if (keyState(1) == 1) {
                return;
            }
        } else if (phase == 2) {
            this.introShown = false;
            this.messageTable = null;
            flags[0] = 0;
            flags[1] = 0;
            loadImage(6, 62);
            loadImage(7, 63);
            loadImage(29, 58);
            loadImage(50, 201);
            loadImage(51, 203);
            loadImage(52, 200);
            loadImage(54, 202);
            this.buildBackground(3);
            this.hasSave = this.hasSaveData();
            // With a save, the hero is reset, the save is loaded and entry 1 is preselected.
            // flags[1] becomes a random index below the pet count; with three pets, 200 % 3 gives
            // 2.
            if (this.hasSave && !this.war) {
                this.player.startTurn(false, 0);
                this.loadGame();
                if (((Squad) this.player).childCount != 0) {
                    flags[1] = (random.nextInt() & 255) % ((Squad) this.player).childCount;
                }

                flags[0] = 1;
            }

            // Track 0 in mode 2; requestMusic keeps it playing if it is already the requested
            // track.
            this.requestMusic(0, 2);
        } else if (phase == 3) {
            clearImage(6);
            clearImage(7);
            clearImage(29);
        }
    }

    /**
     * Scene 39, the sound setting. UP or DOWN toggles sound and the left soft key returns to the
     * previous scene; its enter phase builds no backdrop, so the draw phase tiles its own.
     */
    private final void settingsMenu(int phase) {
        switch (phase) {
            case 0:
                if (state[8] == 1) {
                    for (int i = 0; i < 24; ++i) {
                        drawSprite(0, i % 4 * 60, i / 4 * 60, screen);
                    }

                    this.drawShadowText(screen, "声音设置", 60, 20);
                    int soundOn = 0;
                    if (paused) {
                        soundOn = 1;
                    }

                    if (soundOn == 1) {
                        drawOutlineText(screen, "声音开", 60, 50, 0, 267386880, 0);
                        drawOutlineText(screen, "声音关", 60, 75, 0, 267452415, 0);
                    } else {
                        drawOutlineText(screen, "声音开", 60, 50, 0, 267452415, 0);
                        drawOutlineText(screen, "声音关", 60, 75, 0, 267386880, 0);
                    }
                    return;
                }
                break;
            case 1:
                if (keyState(1) != 1 && keyState(6) != 1) {
                    if (keyState(60) == 1) {
                        this.setScene(state[11]);
                        return;
                    }
                    break;
                }

                this.togglePause();
                return;
            case 2:
                this.buildBackground(39);
                break;
            default:
                break;
        }
    }

    /**
     * Scene 4 pages through the "exp" CSV table. Cell (0,0) gives the page count in flags[4], and
     * flags[3] is the page, kept between 1 and flags[4]-1; page p shows row p+1, columns 1 to 9.
     */
    private final void statsMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                for (int i = 0; i < 24; ++i) {
                    drawSprite(0, i % 4 * 60, i / 4 * 60, screen);
                }

                for (int i = 0; i < 9; ++i) {
                    String line = this.expTable.getCell(flags[3] + 1, i + 1);
                    int marker = line.indexOf(37);
                    // A line holding "%i" draws a 30 by 30 frame (source x 30 of slot 30) and an
                    // icon whose index is the digit five characters after '%'; digit 2 gives
                    // source x 60+2*30 = 120.
                    if (marker != -1 && line.charAt(marker + 1) == 'i') {
                        int icon = line.charAt(marker + 5) - 48;
                        drawClipped(images[30], 45, 88, 30, 30, 30, 0, screen);
                        drawClipped(images[30], 45, 88, 30, 30, 60 + icon * 30, 0, screen);
                    } else {
                        // Other lines are laid out left to right from x 0, with tops at 30, 55 and
                        // so on.
                        drawFormatted(line, 0, 40 + i * 25 - 10, 1);
                    }
                }
            }
        } else if (phase == 1) {
            if (keyState(60) == 1) {
                // The table is dropped on leaving and loaded again on the next entry.
                this.expTable = null;
                this.setScene(state[11]);
                return;
            }

            if (keyState(1) == 1) {
                if (flags[3] > 1) {
                    --flags[3];
                }
            } else if (keyState(6) == 1 && flags[3] < flags[4] - 1) {
                ++flags[3];
            }
        } else if (phase == 2) {
            System.out.println("shabishiabi");
            loadImage(30, 99);
            this.buildBackground(4);
            this.expTable = new CsvReader();
            this.expTable.load("exp");
            flags[3] = 1;
            flags[4] = Integer.parseInt(this.expTable.getCell(0, 0));
        } else if (phase == 3) {
            clearImage(30);
        }
    }

    /**
     * Scene 40 shows the lines of the current about page over a tiled backdrop. UP and DOWN wrap
     * through the pages and the left soft key returns to the previous scene.
     */
    private final void aboutMenu(int phase) {
        switch (phase) {
            case 0:
                if (state[8] == 1) {
                    for (int i = 0; i < 24; ++i) {
                        drawSprite(0, i % 4 * 60, i / 4 * 60, screen);
                    }

                    drawOutlineText(screen, "关于", 70, 10, 0, 267386880, 0);

                    for (int i = 0; i < this.aboutText[this.aboutPage].length; ++i) {
                        this.drawShadowText(screen, this.aboutText[this.aboutPage][i], 10, 40 + 25 * i);
                    }
                    return;
                }
                break;
            case 1:
                if (keyState(1) == 1) {
                    --this.aboutPage;
                    if (this.aboutPage < 0) {
                        this.aboutPage = this.aboutText.length - 1;
                        return;
                    }
                    break;
                }

                if (keyState(6) == 1) {
                    ++this.aboutPage;
                    if (this.aboutPage >= this.aboutText.length) {
                        this.aboutPage = 0;
                        return;
                    }
                    break;
                }

                if (keyState(60) == 1) {
                    this.setScene(state[11]);
                    return;
                }
                break;
            case 2:
                this.buildBackground(39);
                break;
            default:
                break;
        }
    }

    /**
     * Scene 5 starts a new game: entering sets the resume scene and the previous scene to 7 and
     * zeroes the place, hall and area, and the first update moves on to scene 7.
     */
    private final void introScreen(int phase) {
        if (phase == 0) {
            return;
        }

        if (phase == 1) {
            this.setScene(7);
            return;
        }

        if (phase == 2) {
            flags[5] = 7;
            flags[6] = 7;
            flags[7] = 0;
            flags[8] = 0;
            flags[9] = 0;
        }
    }

    /**
     * Scene 6 resumes a loaded game. Entering loads the hero's images. The first update jumps to
     * the saved scene in flags[5], then replaces state[11] with the saved previous scene from
     * flags[6] so going back matches the save. Track 2 is chosen when that previous scene was the
     * map (15), otherwise track 1.
     */
    private final void continueGame(int phase) {
        if (phase == 0) {
            return;
        }

        if (phase == 1) {
            this.setScene(flags[5]);
            state[10] = flags[5];
            state[11] = flags[6];
            if (flags[6] == 15) {
                this.pendingScene = 2;
            } else {
                this.pendingScene = 1;
            }

            this.requestMusic(this.pendingScene, 2);
            return;
        }

        if (phase == 2) {
            this.player.loadImages();
        }
    }

    /**
     * Scene 7 shows the story text from the "message" table starting at row 2, five rows at a
     * time. FIRE advances one row and leaves for scene 8 when the current row's column 1 is -1;
     * the right soft key returns to the main menu.
     */
    private final void messageMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                if (flags[11] != -1) {
                    this.drawMessageRows();
                }
            }

            // Blink: bit 2 of the frame count flips every 4 frames, so the marker shows for frames
            // 0 to 3, hides for 4 to 7, and so on.
            if ((flags[10] >> 2 & 1) == 0) {
                drawClippedImage(images[4], 114, 230, 12, 6, 0, 0);
                return;
            }

            screen.setColor(0);
            screen.fillRect(114, 230, 12, 6);
        } else if (phase == 1) {
            if (keyState(61) == 1) {
                this.setScene(3);
            } else if (keyState(60) == 1) {
                this.setScene(8);
            } else if (keyState(8) == 1) {
                if (Integer.parseInt(this.messageTable.getCell(flags[11], 1)) == -1) {
                    this.setScene(8);
                }

                ++flags[11];
            }

            flags[10] = flags[10] + 1;
        } else if (phase == 2) {
            this.buildBackground(7);
            this.messageTable = new CsvReader();
            this.messageTable.load("message");
            flags[11] = 2;
            flags[10] = 0;
        }
    }

    /**
     * Scene 8 has three steps in flags[12]: step 0 picks the gender into flags[13] with keys 1 and
     * 2, step 1 picks element 1 to 5 into flags[14] with keys 1 to 5, and step 2 confirms. A value
     * of -1 in flags[13] or flags[14] means no choice yet, so each step advances only after a
     * choice.
     */
    private final void characterSetup(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                screen.setColor(16777215);
                if (flags[12] == 0) {
                    drawTextAt("请选择主人公的性别", 120, 160);
                    screen.setColor(0);
                    drawTextAt("1:男  2:女", 120, 206);
                } else if (flags[12] == 1) {
                    drawTextAt("请选择你的怪兽的属性", 120, 160);

                    for (int i = 0; i < 5; ++i) {
                        screen.setColor(0);
                        // Elements already learned are drawn red while war is set.
                        if (this.player.isLearned(i + 1) && this.war) {
                            screen.setColor(16711680);
                        }

                        if (i == 0) {
                            drawTextAt("1:地", 30, 206);
                        } else if (i == 1) {
                            drawTextAt("2:水", 90, 206);
                        } else if (i == 2) {
                            drawTextAt("3:火", 150, 206);
                        } else if (i == 3) {
                            drawTextAt("4:风", 210, 206);
                        }

                        // Entry 5 is drawn only when atLeastThree is true, and key 5 is accepted
                        // only under the same test.
                        if (i == 4 && this.player.atLeastThree()) {
                            drawTextAt("5:？", 120, 226);
                        }
                    }
                } else if (flags[12] == 2) {
                    drawTextAt("这样可以吗?", 120, 160);
                    screen.setColor(0);
                    drawTextAt("1:是  2:不是", 120, 206);
                }

                screen.setColor(16777215);
                drawTitle("完成登场人物设置");
            }
        } else if (phase == 1) {
            if (keyState(61) == 1) {
                this.setScene(3);
            }

            if (flags[12] == 0) {
                if (keyState(49) == 1) {
                    flags[13] = 0;
                } else if (keyState(50) == 1) {
                    flags[13] = 1;
                }

                if (flags[13] != -1) {
                    flags[12] = 1;
                }
            } else if (flags[12] == 1) {
                if (keyState(49) == 1) {
                    flags[14] = 1;
                } else if (keyState(50) == 1) {
                    flags[14] = 2;
                } else if (keyState(51) == 1) {
                    flags[14] = 3;
                } else if (keyState(52) == 1) {
                    flags[14] = 4;
                } else if (keyState(53) == 1 && this.player.atLeastThree()) {
                    flags[14] = 5;
                }

                if (flags[14] != -1) {
                    flags[12] = 2;
                }
            } else if (flags[12] == 2) {
                if (keyState(49) == 1) {
                    // With war set and something learned, begin starts the hero. Otherwise
                    // startTurn runs and a level 3 starting pet is added, species 1, 11, 21 or 31
                    // for elements 1 to 4; element 5 adds none.
                    if (this.player.hasLearned() && this.war) {
                        if (flags[13] == 0) {
                            this.player.begin(true, flags[14]);
                        } else {
                            this.player.begin(false, flags[14]);
                        }
                    } else {
                        if (flags[13] == 0) {
                            this.player.startTurn(true, flags[14]);
                        } else {
                            this.player.startTurn(false, flags[14]);
                        }

                        if (flags[14] == 1) {
                            this.player.addChild((byte) 1, 3);
                        } else if (flags[14] == 2) {
                            this.player.addChild((byte) 11, 3);
                        } else if (flags[14] == 3) {
                            this.player.addChild((byte) 21, 3);
                        } else if (flags[14] == 4) {
                            this.player.addChild((byte) 31, 3);
                        }

                        this.player.setCurrent(0);
                    }

                    this.player.facing = 0;
                    this.player.loadImages();

                    // All 18 item counts start at zero.
                    for (int i = 0; i < 18; ++i) {
                        this.player.itemCounts[i] = 0;
                    }

                    this.setScene(9);
                    return;
                }

                // Key 2 throws away both choices and goes back to the gender step.
                if (keyState(50) == 1) {
                    flags[12] = 0;
                    flags[13] = -1;
                    flags[14] = -1;
                }
            }
        } else if (phase == 2) {
            flags[12] = 0;
            flags[13] = -1;
            flags[14] = -1;
            this.buildBackground(8);
        }
    }

    /**
     * Scene 9 pages the same message table as scene 7, starting at row 15, with the picture in
     * slot 46, and ends in scene 13.
     */
    private final void dialogMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                if (flags[11] != -1) {
                    this.drawMessageRows();
                }
            }

            if ((flags[10] >> 2 & 1) == 0) {
                drawClippedImage(images[4], 114, 230, 12, 6, 0, 0);
            } else {
                screen.setColor(0);
                screen.fillRect(114, 230, 12, 6);
            }

            drawSpriteAt(46, 90, 50);
        } else if (phase == 1) {
            if (keyState(61) == 1) {
                this.setScene(3);
            } else if (keyState(60) == 1) {
                this.setScene(13);
            } else if (keyState(8) == 1) {
                if (Integer.parseInt(this.messageTable.getCell(flags[11], 1)) == -1) {
                    this.setScene(13);
                }

                ++flags[11];
            }

            ++flags[10];
        } else if (phase == 2) {
            flags[11] = 15;
            flags[10] = 0;
            this.buildBackground(7);
            loadImage(46, 105);
        } else if (phase == 3) {
            clearImage(46);
        }
    }

    /**
     * Scene 10 shows message rows from row 31, or from row 34 when isFifthSlot. FIRE jumps to
     * column 1 plus one, so 32 shows row 33 next, and -1 gives 0, which ends in scene 11. The
     * picture in slot 46 shows from row 37 on.
     */
    private final void messageDialog(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            if (flags[11] != -1) {
                this.drawMessageRows();
            }

            if ((flags[10] >> 2 & 1) == 0) {
                drawClippedSprite(4, 114, 230, 12, 6, 0, 0);
            }

            if (flags[11] >= 37) {
                drawSpriteAt(46, 90, 50);
            }
        } else if (phase == 1) {
            if (keyState(8) == 1) {
                flags[11] = Integer.parseInt(this.messageTable.getCell(flags[11], 1)) + 1;
                if (flags[11] == 0) {
                    this.setScene(11);
                    return;
                }
            }

            ++flags[10];
        } else if (phase == 2) {
            this.messageTable = new CsvReader();
            this.messageTable.load("message");
            flags[10] = 0;
            flags[11] = 31;
            if (this.player.isFifthSlot()) {
                flags[11] = 34;
            }

            this.buildBackground(7);
            loadImage(46, 107);
            this.requestMusic(0, 2);
        } else if (phase == 3) {
            clearImage(46);
        }
    }

    /**
     * Scene 11 shows the pets one by one: flags[29] is the pet and flags[10] its position, which
     * grows 2 per frame. The picture slides in from the left until flags[10] passes 100, then
     * stays while the pet's info shows. After 300 (150 frames) the next pet loads. After the last
     * pet, on FIRE, or when there are no pets, the scene goes to 12; flags[10] = -1 hides
     * everything.
     */
    private final void monsterList(int phase) {
        if (phase == 0) {
            if (flags[10] == -1) {
                return;
            }

            drawSpriteAt(36, 0, 0);
            drawSpriteAt(14, 45, 200);
            if (flags[29] != ((Squad) this.player).childCount) {
                int offset = flags[10];
                if (offset > 100) {
                    this.player.childAt(flags[29]).drawInfo();
                    offset = 100;
                }

                // x = offset - 40 - width/2, so at offset 100 the picture is centred at x 60.
                drawSpriteAt(41, offset - 40 - images[41].getWidth() / 2, 135 - images[41].getHeight() / 2);
            }
        } else if (phase == 1) {
            if (((Squad) this.player).childCount == 0 || keyState(8) == 1) {
                flags[10] = -1;
                this.setScene(12);
                return;
            }

            flags[10] += 2;
            if (flags[10] <= 300) {
                return;
            }

            flags[10] = 0;
            ++flags[29];
            if (flags[29] == ((Squad) this.player).childCount) {
                this.setScene(12);
                return;
            }

            loadImage(41, this.player.childAt(flags[29]).image);
        } else if (phase == 2) {
            flags[10] = 0;
            flags[29] = 0;
            if (((Squad) this.player).childCount > 0) {
                loadImage(41, this.player.childAt(flags[29]).image);
            } else {
                flags[10] = -1;
            }

            this.buildBackground(11);
            loadImage(14, 68);
        }
    }

    /**
     * Scene 12: entering calls learnCurrent and sets war; the extra pictures show only when
     * allLearned is true. FIRE returns to the main menu, and leaving frees the message table and
     * the pictures.
     */
    private final void petSelect(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            if (!this.player.allLearned()) {
                drawSpriteAt(15, 45, 140);
                return;
            }

            drawSpriteAt(16, 40, 36);
            drawSpriteAt(15, 45, 140);
            drawSpriteAt(14, 45, 200);
        } else if (phase == 1) {
            if (keyState(8) == 1) {
                this.setScene(3);
            }
        } else if (phase == 2) {
            this.player.learnCurrent();
            this.war = true;
            this.buildBackground(7);
            loadImage(15, 71);
            loadImage(16, 95);
        } else if (phase == 3) {
            this.messageTable = null;
            clearImage(14);
            clearImage(15);
            clearImage(16);
        }
    }

    /**
     * Scene 13, the world map: dots for each place (squares for kind 2), a marker over flags[7]
     * and that place's name. UP or RIGHT and LEFT or DOWN cycle through the places. FIRE enters by
     * kind: 0 goes to the field (14), 1 to the town (17), 2 to scene 18 with flags[8] = 4.
     */
    private final void partyStatus(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                screen.setColor(16777215);
                drawTitle("杂梦透大陆");
                // The last place is hidden until flags[15] is 1, which entering sets when
                // isFinished: with 8 places and flags[15] at 0, 8 - 1 = 7 places show.
                int count = this.world.placeCount - (flags[15] ^ 1);

                for (int i = 0; i < count; ++i) {
                    int x = this.world.places[i].x;
                    int y = this.world.places[i].y;
                    screen.setColor(0);
                    if (this.world.places[i].kind != 2) {
                        screen.fillArc(x + 82, y + 32, 12, 12, 0, 360);
                        screen.setColor(this.world.places[i].color);
                        screen.fillArc(x + 84, y + 34, 8, 8, 0, 360);
                    } else {
                        screen.fillRect(x + 82, y + 32, 12, 12);
                        screen.setColor(this.world.places[i].color);
                        screen.fillRect(x + 84, y + 34, 8, 8);
                    }
                }

                drawSpriteAt(17, this.world.places[flags[7]].x + 84, this.world.places[flags[7]].y - 22 + 34);
                this.player.onTick();
                this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                screen.setColor(0);
                String label;
                int labelY;
                if (this.world.places[flags[7]].kind != 2) {
                    label = "<" + this.world.places[flags[7]].name + ">";
                    labelY = 214;
                } else {
                    drawTextAt("世界大战会场", 120, 206);
                    label = this.world.places[flags[7]].name;
                    labelY = 226;
                }

                drawTextAt(label, 120, labelY);
            }
        } else if (phase == 1) {
            // Both soft keys leave here before any other key is read.
            if (this.handleCancel()) {
                return;
            }

            byte kind = this.world.places[flags[7]].kind;
            if (keyState(1) != 1 && keyState(5) != 1) {
                if (keyState(2) != 1 && keyState(6) != 1) {
                    if (keyState(8) == 1) {
                        if (kind == 0) {
                            this.setScene(14);
                        } else if (kind == 1) {
                            this.setScene(17);
                        } else if (kind == 2) {
                            flags[8] = 4;
                            this.setScene(18);
                        }
                    }
                } else {
                    --flags[7];
                    if (flags[7] < 0) {
                        flags[7] = this.world.placeCount - (flags[15] ^ 1) - 1;
                    }
                }
                return;
            }

            flags[7] = (flags[7] + 1) % (this.world.placeCount - (flags[15] ^ 1));
        } else if (phase == 2) {
            this.messageTable = null;
            flags[15] = 0;
            flags[16] = 0;
            this.bossFlag = false;
            this.war = false;
            loadImage(17, 43);
            this.buildBackground(13);
            if (this.player.isFinished()) {
                flags[15] = 1;
            }

            this.requestMusic(1, 2);
        } else if (phase == 3) {
            clearImage(17);
        }
    }

    /**
     * Scene 14 places the walker at position (0, n) on the place's map, where n depends on the map
     * type, moves it once in direction 3 and then hands over to the map scene.
     */
    private final void stageSetup(int phase) {
        if (phase == 0) {
            return;
        }

        if (phase == 1) {
            this.setScene(15);
            return;
        }

        if (phase == 2) {
            short type = this.world.places[flags[7]].map;
            if (type == 0) {
                this.player.saveHelper.setPosition(0, 32);
            } else if (type == 1) {
                this.player.saveHelper.setPosition(0, 32);
            } else if (type == 2) {
                this.player.saveHelper.setPosition(0, 34);
            } else if (type == 3) {
                this.player.saveHelper.setPosition(0, 36);
            }

            this.player.saveHelper.move(3);
        }
    }

    /**
     * Scene 15, walking on the map. The view is a 240 by 208 window picked by the screen-sized
     * cell the walker is in (x/240, y/208), and drawMap renders that window into slot 36 only when
     * the cell changes. Reaching the left edge returns to the world map, and each real step can
     * start a wild battle.
     */
    private final void mapScene(int phase) {
        if (phase == 0) {
            // After a full-redraw request the whole backdrop is copied; otherwise the clip limits
            // the copy to the 48 by 48 square around the walker. The walker is then drawn clipped
            // to the view.
            if (flags[32] == 1) {
                drawSpriteAt(36, 0, 0);
            } else {
                screen.setClip(this.player.saveHelper.x % 240 - 16, this.player.saveHelper.y % 208 - 28, 48, 48);
            }

            drawSpriteAt(36, 0, 0);
            screen.setClip(0, 0, 240, 208);
            this.player.saveHelper.draw(240, 208);
            screen.setClip(0, 0, 240, 240);
        } else if (phase == 1) {
            if (this.handleCancel()) {
                return;
            }

            this.blocked = false;
            int moved = 0;
            Sprite walker = this.player.saveHelper;
            // Pixels moved per step; every walkability probe looks this far ahead.
            byte step = walker.step;
            int oldScreenX = walker.x / 240 * 240;
            int oldScreenY = walker.y / 208 * 208;
            if (keyState(1) == 2) {
                walker.nextFrame();
                walker.direction = 2;
                // Moving up tests both top corners one step ahead, and both must be walkable.
                boolean leftFree = this.isWalkable(walker.x, walker.y - step);
                boolean rightFree = this.isWalkable(walker.getRight(), walker.y - step);
                if (leftFree && rightFree) {
                    walker.move(2);
                    moved = 1;
                } else if (this.blocked) {
                    if (leftFree && walker.x % 16 < 12) {
                        walker.x = walker.x >> 4 << 4;
                    }

                    if (rightFree && walker.getRight() % 16 > 4) {
                        walker.x = (walker.x >> 4) + 1 << 4;
                    }
                }

                flags[10] = 0;
            } else if (keyState(6) == 2) {
                walker.nextFrame();
                walker.direction = 0;
                boolean leftFree = this.isWalkable(walker.x, walker.getBottom() + step);
                boolean rightFree = this.isWalkable(walker.getRight(), walker.getBottom() + step);
                if (leftFree && rightFree) {
                    walker.move(0);
                    moved = 1;
                } else if (this.blocked) {
                    if (leftFree && walker.x % 16 < 12) {
                        walker.x = walker.x >> 4 << 4;
                    }

                    if (rightFree && walker.getRight() % 16 > 4) {
                        walker.x = (walker.x >> 4) + 1 << 4;
                    }
                }

                flags[10] = 0;
            } else if (keyState(2) == 2) {
                walker.nextFrame();
                walker.direction = 1;
                if (this.isWalkable(walker.x - step, walker.y) && this.isWalkable(walker.x - step, walker.getBottom())) {
                    walker.move(1);
                    moved = 1;
                }

                flags[10] = 0;
            } else if (keyState(5) == 2) {
                walker.nextFrame();
                walker.direction = 3;
                if (this.isWalkable(walker.getRight() + step, walker.y) && this.isWalkable(walker.getRight() + step, walker.getBottom())) {
                    walker.move(3);
                    moved = 1;
                }

                flags[10] = 0;
            } else if (++flags[10] > 2) {
                walker.resetFrame();
            }

            if (walker.x <= 0) {
                this.setScene(13);
                return;
            }

            // Encounters are rolled only after a step that actually moved.
            if (moved != 0 && this.encounterRoll()) {
                this.setScene(27);
                return;
            }

            int newScreenX = walker.x / 240 * 240;
            int newScreenY = walker.y / 208 * 208;
            // Crossing into another screen cell redraws the backdrop for the new cell: x 250 gives
            // cell x 240, which is tile column 15.
            if (oldScreenX != newScreenX || oldScreenY != newScreenY) {
                flags[32] = 1;
                this.drawMap(newScreenX / 16, newScreenY / 16);
            }
        } else if (phase == 2) {
            flags[19] = 0;
            flags[20] = 0;
            flags[21] = 0;
            flags[10] = 0;
            this.loadMap(this.world.places[flags[7]].map);
            // Entering loads the place's map and draws the cell that holds the walker.
            this.drawMap(this.player.saveHelper.x / 240 * 240 / 16, this.player.saveHelper.y / 208 * 208 / 16);
            this.requestMusic(2, 2);
        }
    }

    /**
     * Scene 16, the party menu opened with the right soft key; player.menuPage chooses the page,
     * and 4 is the save page. An action picked here plays through effects with flags[17] = 4 until
     * effects.update returns false, and only then is it applied. The left soft key returns to the
     * previous scene, because dispatchScene does not intercept it in this scene.
     */
    private final void saveScreen(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                if (this.player.actionBusy) {
                    System.out.println("zheli  1");
                    this.leftArrow = 2;
                    this.rightArrow = 6;
                } else {
                    if (this.player.menuPage == 4 && this.saveDone || this.effects.finished) {
                        System.out.println("zheli   2");
                        this.leftArrow = -1;
                    } else {
                        System.out.println("zheli   3");
                        this.leftArrow = 2;
                    }

                    this.rightArrow = -1;
                }

                short kind = this.player.menuPage;
                if (kind != 2) {
                    this.player.updateSlots();
                }

                drawSpriteAt(36, 0, 0);
                this.effects.drawFlash(screen);
                this.player.onTick();
                this.effects.draw(screen);
                this.player.drawMenu(this.canvasF.buffer);
                if (kind == 4) {
                    this.player.drawFrame(this.canvasE.buffer);
                    if (this.saveDone) {
                        screen.setColor(16777215);
                        drawTextAt("存储完毕！", 150, 215);
                    } else {
                        screen.setColor(0);
                        drawTextAt("保存现有数据", 150, 215);
                    }
                } else {
                    this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                    if (kind != 0) {
                        if (kind == 1 && this.player.hasCurrent()) {
                            this.drawPlainPanel(screen, 114, 0, 126, 191);
                            this.player.current().drawInfo();
                        }
                        return;
                    }

                    this.drawPlainPanel(screen, 114, 0, 126, 191);
                    this.player.drawStatus();
                }
            }
        } else if (phase == 1) {
            boolean confirm = keyState(8) == 1 || keyState(53) == 1;
            if (this.saveDone) {
                if (confirm) {
                    this.saveDone = false;
                }
                return;
            }

            this.player.tickTimers();
            if (flags[17] == 0) {
                // On the save page FIRE or key 5 saves; saveDone keeps the done message up until
                // the next confirm key.
                if (this.player.menuPage == 4 && confirm) {
                    this.saveDone = true;
                    this.saveGame();
                }

                if (keyState(60) == 1) {
                    this.setScene(state[11]);
                } else if (this.player.updateInput()) {
                    this.player.updateSelection();
                    this.player.attack(this.effects);
                    flags[17] = 4;
                }
            }

            // The chosen action is applied once its effect has finished, which also returns to
            // choosing.
            if (flags[17] == 4 && !this.effects.update() && flags[17] == 4) {
                this.player.useAction();
                this.player.refreshMenu();
                flags[17] = 0;
            }

            short kind = this.player.menuPage;
            // Pages other than 0 and 1 redraw fully every frame.
            if (kind != 0 && kind != 1) {
                state[8] = 1;
            }
        } else if (phase == 2) {
            flags[17] = 0;
            this.saveDone = false;
            this.buildBackground(16);
            loadImage(18, 113);
            loadImage(19, 78);
            loadImage(32, 53);
            loadImage(33, 54);
            loadImage(34, 55);
            loadImage(35, 56);
            this.effects.showAll();
            this.player.setMenuKind(0);
            this.player.opponent = this.battle;
        } else if (phase == 3) {
            clearImage(18);
            clearImage(19);
            clearImage(32);
            clearImage(33);
            clearImage(34);
            clearImage(35);
            this.effects.hideAll();
        }
    }

    /**
     * Scene 17, a town. Keys 1 to 4 open the library (19), the guild (22) or the hall (25), or
     * return to the world map (13). On the first visit since leaving, entering restores the party
     * and shows a message that blinks until FIRE is pressed; the shop stock and the hall index
     * flags[8] are set on every entry.
     */
    private final void optionMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                this.player.onTick();
                this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                screen.setColor(16777215);
                drawTitle("<" + this.world.places[flags[7]].name + ">");
                screen.setColor(0);
                drawTextAt("1:图书馆 ", 64, 205);
                drawTextAt("2:罗达协会", 188, 205);
                drawTextAt("3:大会", 64, 225);
                drawTextAt("4:离开街道", 188, 225);
            }

            if (flags[10] == -1) {
                return;
            }

            drawSpriteAt(18, 97, 65);
            screen.setColor(0);
            drawTextLeft("罗达和幻兽", 102, 80);
            drawTextLeft("进行修养", 102, 100);
            if ((flags[10] >> 2 & 1) == 0) {
                drawClippedSprite(4, 155, 113, 12, 6, 0, 0);
                return;
            }

            screen.setClip(155, 113, 12, 6);
            drawSpriteAt(36, 0, 0);
            drawSpriteAt(18, 97, 65);
            screen.setClip(0, 0, 240, 320);
        } else if (phase == 1) {
            if (this.handleCancel()) {
                return;
            }

            if (keyState(49) == 1) {
                this.setScene(19);
                return;
            }

            if (keyState(50) == 1) {
                this.setScene(22);
                return;
            }

            if (keyState(51) == 1) {
                this.setScene(25);
                return;
            }

            if (keyState(52) == 1) {
                // Clearing introShown makes the next town visit restore the party again.
                this.introShown = false;
                this.setScene(13);
                return;
            }

            if (keyState(8) == 1) {
                flags[10] = -1;
            }

            if (flags[10] != -1) {
                ++flags[10];
            }
        } else if (phase == 2) {
            this.buildBackground(17);
            loadImage(18, 113);
            this.shuffleSlots();
            flags[8] = this.world.places[flags[7]].hall;
            flags[10] = -1;
            if (!this.introShown) {
                this.introShown = true;
                this.player.fullRestore();
                flags[10] = 0;
            }

            this.requestMusic(1, 2);
        } else if (phase == 3) {
            clearImage(18);
        }
    }

    /**
     * Scene 18, the talk before a hall battle. Entering picks the opening dialog from the round
     * flags[16], bossFlag and isFifthSlot; round 2 with neither set gives 60, and a round without
     * an entry opens none. FIRE steps the dialog and, once it has finished, goes to scene 33 after
     * a boss, to the ending text (10) after round 4 (or round 5 with the fifth slot), and
     * otherwise to the next battle (28).
     */
    private final void stageSelect(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            this.menuBox.show();
            drawSpriteAt(5, 96, 0);
        } else if (phase == 1) {
            if (keyState(8) == 1) {
                if (this.menuBox.isFinished()) {
                    if (this.bossFlag) {
                        this.setScene(33);
                        return;
                    }

                    if (!this.player.isFifthSlot() && flags[16] == 4) {
                        this.setScene(10);
                        return;
                    }

                    if (this.player.isFifthSlot() && flags[16] == 5) {
                        this.setScene(10);
                        return;
                    }

                    this.setScene(28);
                    return;
                }

                this.menuBox.currentFrame();
            }
        } else if (phase == 2) {
            this.buildBackground(28);
            this.requestMusic(3, 2);
            select: {
                int dialog;
                if (!this.player.isFifthSlot()) {
                    if (!this.bossFlag) {
                        if (flags[16] == 0) {
                            dialog = 47;
                        } else if (flags[16] == 1) {
                            dialog = 56;
                        } else if (flags[16] == 2) {
                            dialog = 60;
                        } else if (flags[16] == 3) {
                            dialog = 63;
                        } else {
                            if (flags[16] != 4) {
                                break select;
                            }
                            dialog = 71;
                        }
                    } else if (flags[16] < 2) {
                        dialog = 68;
                    } else {
                        dialog = 70;
                    }
                } else if (!this.bossFlag) {
                    if (flags[16] == 0) {
                        dialog = 47;
                    } else if (flags[16] == 1) {
                        dialog = 56;
                    } else if (flags[16] == 2) {
                        dialog = 60;
                    } else if (flags[16] == 3) {
                        dialog = 85;
                    } else if (flags[16] == 4) {
                        dialog = 93;
                    } else {
                        if (flags[16] != 5) {
                            break select;
                        }
                        dialog = 100;
                    }
                } else if (flags[16] < 2) {
                    dialog = 68;
                } else if (flags[16] == 2) {
                    dialog = 70;
                } else if (flags[16] == 3) {
                    dialog = 92;
                } else {
                    if (flags[16] != 4) {
                        break select;
                    }
                    dialog = 99;
                }

                this.menuBox.select(dialog);
            }

            this.player.fullRestore();
        }
    }

    /**
     * Scene 19, the library: keys 1, 2 and 3 open the deposit list (20), the withdraw list (21) or
     * return to town.
     */
    private final void battleMode(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                this.menuBox.show();
                this.drawLibrary();
            }
        } else if (phase == 1) {
            if (keyState(49) == 1) {
                this.setScene(20);
            }

            if (keyState(50) == 1) {
                this.setScene(21);
            }

            if (keyState(51) == 1) {
                this.setScene(17);
            }
        } else if (phase == 2) {
            this.menuBox.selectStage(1, false);
        } else if (phase == 3) {
            this.menuBox.hide();
        }
    }

    /**
     * Scene 20 lists the hero's pets four to a page. The page starts at cursor/4*4, so cursor 6
     * shows pets 4 to 7 in rows i%4. FIRE passes the current and cursor positions to copySlot,
     * rebuilds the list and shows message 2, or message 4 when the list has become empty.
     */
    private final void petMenu(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            this.menuBox.show();
            this.drawLibraryMenu(1);
            drawImageAt(this.canvasF.buffer, 118, 110);
            if (!this.bagPanel.isEmpty()) {
                screen.setColor(57311);
                screen.fillRect(122, 115 + this.bagPanel.column() * 18, 112, 18);
                screen.setColor(0);
                Pet[] pets = this.player.children;

                for (int i = this.bagPanel.cursor / 4 * 4; i < ((Squad) this.player).childCount && i < 4 + this.bagPanel.cursor / 4 * 4; ++i) {
                    drawTextLeft(pets[i].status, 124, 124 + i % 4 * 18);
                    drawTextAt("Lv" + pets[i].level, 214, 124 + i % 4 * 18);
                }
            } else {
                screen.setColor(0);
                drawTextAt("没有", 180, 150);
            }

            this.drawBagArrows();
        } else if (phase == 1) {
            if (keyState(51) == 1) {
                this.setScene(17);
                return;
            }

            if (keyState(50) == 1) {
                this.setScene(21);
                return;
            }

            if (keyState(1) == 1) {
                this.bagPanel.moveBack();
                return;
            }

            if (keyState(6) == 1) {
                this.bagPanel.moveForward();
                return;
            }

            if (keyState(8) == 1 && !this.bagPanel.isEmpty()) {
                int cursor = this.bagPanel.cursor;
                int current = this.bagPanel.current();
                this.player.copySlot(current, cursor);
                this.bagPanel.setCells(this.player.children, ((Squad) this.player).childCount);
                if (!this.bagPanel.isEmpty()) {
                    this.menuBox.selectStage(2, false);
                } else {
                    this.menuBox.selectStage(4, false);
                }
            }
        } else if (phase == 2) {
            this.bagPanel.setCells(this.player.children, ((Squad) this.player).childCount);
            this.bagPanel.reset();
            if (!this.bagPanel.isEmpty()) {
                this.menuBox.selectStage(2, false);
            } else {
                this.menuBox.selectStage(4, false);
            }
        }
    }

    /**
     * Scene 21 lists stored monsters by id from bagPanel.bytes; the ids are 1-based into
     * world.monsters and player.slotIds, and the list stops at an id of 0. FIRE shows message 5
     * when isFull; otherwise it calls restoreSlot and rebuilds the list from the 40 slotIds.
     */
    private final void equipMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                this.menuBox.show();
                this.drawLibraryMenu(2);
                drawImageAt(this.canvasF.buffer, 118, 110);
                if (!this.bagPanel.isEmpty()) {
                    screen.setColor(57311);
                    screen.fillRect(122, 115 + this.bagPanel.column() * 18, 112, 18);
                    screen.setColor(0);
                    byte[] ids = this.bagPanel.bytes;

                    for (int i = this.bagPanel.cursor / 4 * 4; i < this.bagPanel.cursor / 4 * 4 + 4 && ids[i] != 0; ++i) {
                        Monster monster = this.world.monsters[-1 + ids[i]];
                        drawTextLeft(monster.name, 124, 124 + i % 4 * 18);
                        drawTextAt("Lv" + this.player.slotIds[-1 + ids[i]], 214, 124 + i % 4 * 18);
                    }
                } else {
                    screen.setColor(0);
                    drawTextAt("没有", 180, 150);
                }

                this.drawBagArrows();
            }
        } else if (phase == 1) {
            if (keyState(51) == 1) {
                this.setScene(17);
                return;
            }

            if (keyState(49) == 1) {
                this.setScene(20);
                return;
            }

            if (keyState(1) == 1) {
                this.bagPanel.moveBack();
                return;
            }

            if (keyState(6) == 1) {
                this.bagPanel.moveForward();
                return;
            }

            if (keyState(8) != 1 || this.bagPanel.isEmpty()) {
                return;
            }

            if (this.player.isFull()) {
                this.menuBox.selectStage(5, false);
            } else {
                this.player.restoreSlot(this.bagPanel.current());
                this.bagPanel.setFlags(this.player.slotIds, 40);
                if (!this.bagPanel.isEmpty()) {
                    this.menuBox.selectStage(3, false);
                } else {
                    this.menuBox.selectStage(6, false);
                }
            }
        } else if (phase == 2) {
            this.bagPanel.setFlags(this.player.slotIds, 40);
            this.bagPanel.reset();
            if (!this.bagPanel.isEmpty()) {
                this.menuBox.selectStage(3, false);
            } else {
                this.menuBox.selectStage(6, false);
            }
        }
    }

    /**
     * Scene 22, the guild: keys 1, 2 and 3 open buying (23), selling (24) or return to town.
     */
    private final void fightMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                this.menuBox.show();
                this.player.drawFrame(this.canvasE.buffer);
                this.drawGuild();
            }
        } else if (phase == 1) {
            if (keyState(49) == 1) {
                this.setScene(23);
            }

            if (keyState(50) == 1) {
                this.setScene(24);
            }

            if (keyState(51) == 1) {
                this.setScene(17);
            }
        } else if (phase == 2) {
            this.menuBox.selectStage(7, false);
        } else if (phase == 3) {
            this.menuBox.hide();
        }
    }

    /**
     * Scene 23 buys from the four shop slots. FIRE while a result message (10, 11 or 12) is up
     * returns to message 8. Otherwise it buys: with gold at least the price and fewer than 9
     * owned, one is added and paid for (message 12); with 9 owned it shows 11; with too little
     * gold it shows 10. For example, a price of 30 with 25 gold gives message 10.
     */
    private final void itemMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                this.menuBox.show();
                this.player.drawFrame(this.canvasE.buffer);
                this.drawGuildMenu(1);
                drawImageAt(this.canvasF.buffer, 118, 110);
                screen.setColor(57311);
                screen.fillRect(122, 115 + this.bagPanel.column() * 18, 112, 18);
                screen.setColor(0);
                byte[] ids = this.bagPanel.bytes;

                for (int i = 0; i < 4; ++i) {
                    ItemData item = this.world.items[ids[i] - 1];
                    drawTextLeft(item.name, 124, 124 + i * 18);
                    String price = "" + item.price;
                    drawTextRight(price + "G", 234, 124 + i * 18);
                }

                // While message 8 is up, the highlighted item's two description lines show.
                if (this.menuBox.index == 8) {
                    screen.setColor(0);
                    ItemData item = this.world.items[this.bagPanel.current() - 1];
                    drawTextLeft(item.descriptions[0], 95, 58);
                    drawTextLeft(item.descriptions[1], 95, 76);
                }

                this.drawBagArrows();
            }
        } else if (phase == 1) {
            if (keyState(51) == 1) {
                this.setScene(17);
                return;
            }

            if (keyState(50) == 1) {
                this.setScene(24);
                return;
            }

            if (keyState(1) == 1) {
                this.menuBox.selectStage(8, false);
                this.bagPanel.moveBack();
                return;
            }

            if (keyState(6) == 1) {
                this.menuBox.selectStage(8, false);
                this.bagPanel.moveForward();
                return;
            }

            if (keyState(8) == 1) {
                int stage;
                int index = this.menuBox.index;
                if (index != 10 && index != 11 && index != 12) {
                    int itemId = this.bagPanel.current();
                    ItemData item = this.world.items[itemId - 1];
                    if (this.player.gold >= item.price) {
                        if (this.player.itemCounts[-1 + itemId] != 9) {
                            this.player.itemCounts[-1 + itemId]++;
                            this.player.gold -= item.price;
                            stage = 12;
                        } else {
                            stage = 11;
                        }
                    } else {
                        stage = 10;
                    }
                } else {
                    stage = 8;
                }

                this.menuBox.selectStage(stage, false);
            }
        } else if (phase == 2) {
            this.menuBox.selectStage(8, false);
            this.bagPanel.reset();
            this.bagPanel.setBytes(this.slots, 4);
        }
    }

    /**
     * Scene 24 sells owned items for half price rounded down, so a price of 35 pays 17; the list
     * is rebuilt from the item counts after each sale.
     */
    private final void itemUseMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                drawSpriteAt(36, 0, 0);
                this.menuBox.show();
                this.player.drawFrame(this.canvasE.buffer);
                this.drawGuildMenu(2);
                drawImageAt(this.canvasF.buffer, 118, 110);
                if (!this.bagPanel.isEmpty()) {
                    screen.setColor(57311);
                    screen.fillRect(122, 115 + this.bagPanel.column() * 18, 112, 18);
                    screen.setColor(0);
                    byte[] ids = this.bagPanel.bytes;

                    for (int i = 0; i < 4 && ids[i + this.bagPanel.cursor / 4 * 4] != 0; ++i) {
                        ItemData item = this.world.items[ids[i + this.bagPanel.cursor / 4 * 4] - 1];
                        drawTextLeft(item.name, 124, 124 + i * 18);
                        String price = "" + item.price / 2;
                        drawTextRight(price + "G", 214, 124 + i * 18);
                        drawTextAt("" + this.player.itemCounts[ids[i + this.bagPanel.cursor / 4 * 4] - 1], 224, 124 + i * 18);
                    }
                } else {
                    screen.setColor(0);
                    drawTextAt("没有", 180, 150);
                }

                this.drawBagArrows();
            }
        } else if (phase == 1) {
            if (keyState(51) == 1) {
                this.setScene(17);
                return;
            }

            if (keyState(49) == 1) {
                this.setScene(23);
                return;
            }

            if (keyState(1) == 1) {
                this.menuBox.selectStage(9, false);
                this.bagPanel.moveBack();
                return;
            }

            if (keyState(6) == 1) {
                this.menuBox.selectStage(9, false);
                this.bagPanel.moveForward();
                return;
            }

            if (keyState(8) == 1) {
                if (this.menuBox.index == 12) {
                    this.menuBox.selectStage(9, false);
                    return;
                }

                if (this.bagPanel.isEmpty()) {
                    return;
                }

                int itemId = this.bagPanel.current();
                this.player.itemCounts[-1 + itemId]--;
                this.player.addGold(this.world.items[-1 + itemId].price / 2);
                this.bagPanel.setFlags(this.player.itemCounts, this.world.itemCount);
                this.menuBox.selectStage(12, false);
            }
        } else if (phase == 2) {
            this.menuBox.selectStage(9, false);
            this.bagPanel.reset();
            this.bagPanel.setFlags(this.player.itemCounts, this.world.itemCount);
        }
    }

    /**
     * Scene 25, the hall. Entering resets the round and the boss flag. Key 1 goes straight to
     * scene 26 when the hero lacks the badge for hall flags[8], otherwise it shows message 14; key
     * 2 leaves for the town.
     */
    private final void skillMenu(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            this.menuBox.show();
            this.drawBattleMenu(flags[28]);
        } else if (phase == 1) {
            if (keyState(49) != 1) {
                if (keyState(50) == 1) {
                    this.setScene(17);
                }
                return;
            }

            if (!this.player.hasBadge(flags[8])) {
                this.setScene(26);
                return;
            }

            this.menuBox.selectStage(14, false);
        } else if (phase == 2) {
            flags[16] = 0;
            this.bossFlag = false;
            this.menuBox.selectStage(13, false);
        }
    }

    /**
     * Scene 26, the talk after a hall battle. flags[26] stays -1 while the dialog runs. After
     * round 4 it holds the result of awardBadge, and then the badge picture (32 to 35 for values 1
     * to 4) and the element name show instead, until FIRE returns to town. Dialog 29 branches to
     * 30 plus the hall, to 77 or to 82, depending on the fifth slot and on holding 3 badges.
     */
    private final void skillLearnMenu(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            if (flags[26] == -1) {
                this.menuBox.show();
            } else {
                drawSpriteAt(18, 55, 60);
                if (flags[26] == 1) {
                    drawSpriteAt(32, 70, 76);
                } else if (flags[26] == 2) {
                    drawSpriteAt(33, 70, 76);
                } else if (flags[26] == 3) {
                    drawSpriteAt(34, 70, 76);
                } else if (flags[26] == 4) {
                    drawSpriteAt(35, 70, 76);
                }

                String element = this.world.elements[flags[26] - 1];
                String badge = element + "的纹章盾牌";
                screen.setColor(0);
                drawTextLeft(badge, 102, 86);
                drawTextLeft("被取得", 102, 106);
            }

            drawSpriteAt(5, 96, 0);
        } else if (phase == 1) {
            if (keyState(8) == 1) {
                if (flags[26] != -1) {
                    this.player.awardBadge(flags[8]);
                    this.setScene(17);
                    return;
                }

                if (this.menuBox.isFinished()) {
                    if (this.bossFlag) {
                        this.setScene(17);
                        return;
                    }

                    if (this.menuBox.index == 29) {
                        if (!this.player.isFifthSlot()) {
                            this.menuBox.select(30 + flags[8]);
                            return;
                        }

                        if (this.player.countBadges() != 3) {
                            this.menuBox.select(77);
                            return;
                        }

                        this.menuBox.select(82);
                        return;
                    }

                    if (flags[16] == 4) {
                        flags[26] = this.player.awardBadge(flags[8]);
                        return;
                    }

                    this.setScene(28);
                    return;
                }

                this.menuBox.currentFrame();
            }
        } else if (phase == 2) {
            flags[26] = -1;
            this.buildBackground(28);
            this.requestMusic(3, 2);
            // Three badges switch the round-4 dialog to its second variant.
            boolean allEquipped = this.player.countBadges() == 3;
            select: {
                int dialog;
                if (!this.player.isFifthSlot()) {
                    if (!this.bossFlag) {
                        if (flags[16] == 0) {
                            dialog = 15;
                        } else if (flags[16] == 1) {
                            dialog = 19;
                        } else if (flags[16] == 2) {
                            dialog = 22;
                        } else if (flags[16] == 3) {
                            dialog = 25;
                        } else {
                            if (flags[16] != 4) {
                                break select;
                            }

                            if (!allEquipped) {
                                dialog = 35;
                            } else {
                                dialog = 42;
                            }
                        }
                    } else if (flags[16] < 2) {
                        dialog = 40;
                    } else {
                        dialog = 41;
                    }
                } else if (!this.bossFlag) {
                    if (flags[16] == 0) {
                        dialog = 15;
                    } else if (flags[16] == 1) {
                        dialog = 19;
                    } else if (flags[16] == 2) {
                        dialog = 22;
                    } else if (flags[16] == 3) {
                        dialog = 25;
                    } else {
                        if (flags[16] != 4) {
                            break select;
                        }

                        if (!allEquipped) {
                            dialog = 81;
                        } else {
                            dialog = 84;
                        }
                    }
                } else if (flags[16] < 2) {
                    dialog = 40;
                } else if (flags[16] == 2) {
                    dialog = 41;
                } else {
                    if (flags[16] != 3) {
                        break select;
                    }

                    if (!allEquipped) {
                        dialog = 80;
                    } else {
                        dialog = 83;
                    }
                }

                this.menuBox.select(dialog);
            }

            loadImage(18, 113);
            loadImage(32, 53);
            loadImage(33, 54);
            loadImage(34, 55);
            loadImage(35, 56);
            this.player.fullRestore();
        }
    }

    /**
     * Scene 27, the wild-battle intro. For 20 frames the previous scene is drawn with the wipe
     * over it; then the battle backdrop is built, and after frame 30 the battle loop (29) starts.
     * Entering makes the wild monster from species flags[20] and level flags[21], as picked by
     * encounterRoll, and flags[22] = 0 marks a wild battle.
     */
    private final void battleStart(int phase) {
        if (phase == 0) {
            if (flags[10] < 20) {
                this.dispatchScene(state[11], 0);

                // Striped wipe into the battle screen
                for (int row = 0; row < 60; ++row) {
                    // Sixty 4-pixel rows close in alternately from the left and the right, and d
                    // is the row's distance from the middle row. An even row ends at x = f*18 -
                    // d*4, so at frame 10 row 0 reaches 180 and row 30 reaches 60. By frame 20
                    // every row covers 0 to 240.
                    int x;
                    if (row % 2 == 0) {
                        int distance = row < 30 ? row : 60 - row;
                        if ((x = flags[10] * 18 - distance * 4 - 240) > 0) {
                            x = 0;
                        }
                    } else {
                        int distance = row < 30 ? row : 60 - row;
                        if ((x = 240 - flags[10] * 18 + distance * 4) < 0) {
                            x = 0;
                        }
                    }

                    screen.fillRect(x, row * 4, 240, 4);
                }
                return;
            }

            drawSpriteAt(36, 0, 0);
            this.player.onTick();
            this.itemScene.onTick();
            this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            drawSpriteAt(5, 96, 0);
            drawSpriteAt(10, 45, 80);
        } else if (phase == 1) {
            ++flags[10];
            // At frame 20 the screen is fully covered, so the backdrop is swapped here without a
            // visible jump.
            if (flags[10] == 20) {
                this.buildBackground(27);
            }

            if (flags[10] > 30) {
                this.setScene(29);
            }
        } else if (phase == 2) {
            this.requestMusic(3, 2);
            flags[22] = 0;
            flags[10] = 0;
            loadImage(10, 67);
            this.player.facing = 1;
            this.player.setMenuKind(2);
            this.wildMonster.startBattle((byte) flags[20], flags[21]);
            this.wildMonster.loadImages();
            this.itemScene = this.wildMonster;
        } else if (phase == 3) {
            clearImage(10);
        }
    }

    /**
     * Scene 28, the hall-battle intro: the same wipe for 20 frames, then both sides with a picture
     * that changes at frame 40, and the battle loop after frame 50. The opponent id is 1 + round +
     * hall*4 (hall 2, round 3 gives 12), or 21 + round + hall*4 with the fifth slot, or 42 in
     * round 3 once 3 badges are held. flags[22] = 1 marks a hall battle.
     */
    private final void battleStartAlt(int phase) {
        if (phase == 0) {
            if (flags[10] < 20) {
                this.dispatchScene(state[11], 0);

                for (int row = 0; row < 60; ++row) {
                    int x;
                    if (row % 2 == 0) {
                        int distance = row < 30 ? row : 60 - row;
                        if ((x = flags[10] * 18 - distance * 4 - 240) > 0) {
                            x = 0;
                        }
                    } else {
                        int distance = row < 30 ? row : 60 - row;
                        if ((x = 240 - flags[10] * 18 + distance * 4) < 0) {
                            x = 0;
                        }
                    }

                    screen.fillRect(x, row * 4, 240, 4);
                }
                return;
            }

            drawSpriteAt(36, 0, 0);
            this.player.onTick();
            this.itemScene.onTick();
            this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            this.player.drawGauges();
            this.itemScene.drawGauges();
            // the opening lines that updateMessage set; the battle clears them
            this.player.drawBanner();
            this.itemScene.drawBanner();
            drawSpriteAt(5, 96, 0);
            if (flags[10] < 40) {
                drawSpriteAt(11, 80, 80);
            } else {
                drawSpriteAt(12, 80, 80);
            }
        } else if (phase == 1) {
            ++flags[10];
            if (flags[10] > 50) {
                this.setScene(29);
            }
        } else if (phase == 2) {
            this.requestMusic(3, 2);
            flags[22] = 1;
            flags[10] = 0;
            this.buildBackground(28);
            loadImage(11, 69);
            loadImage(12, 70);
            this.player.facing = 1;
            this.player.setMenuKind(1);
            this.player.updateMessage();
            int enemy;
            if (!this.player.isFifthSlot()) {
                enemy = 1 + flags[16] + flags[8] * 4;
            } else if (this.player.countBadges() == 3 && flags[16] == 3) {
                enemy = 42;
            } else {
                enemy = 21 + flags[16] + flags[8] * 4;
            }

            this.battle.enterStage((byte) enemy);
            this.battle.loadImages();
            this.battle.updateMessage();
            this.itemScene = this.battle;
        } else if (phase == 3) {
            this.menuBox.hide();
            clearImage(18);
            clearImage(32);
            clearImage(33);
            clearImage(34);
            clearImage(35);
            clearImage(11);
            clearImage(12);
        }
    }

    /**
     * Scene 29, the battle. flags[17] tracks the hero: 0 choosing a command, 1 choosing a target,
     * 2 filling the gauge, 3 ready, 4 acting, 6 showing the target list. flags[18] tracks the
     * opponent: 0 choosing, 2 filling, 3 ready, 4 acting. Each update lets running effects finish,
     * applies finished actions and handles ending animations before either state machine moves on.
     */
    private final void battleLoop(int phase) {
        if (phase == 0) {
            // arrowMode remembers the arrow pair already set, so the arrows are rewritten only on
            // a change.
            if (!this.player.actionBusy && flags[17] != 1) {
                if (this.arrowMode != 2) {
                    this.leftArrow = 0;
                    this.rightArrow = -1;
                    this.arrowMode = 2;
                }
            } else if (this.arrowMode != 1) {
                this.leftArrow = 0;
                this.rightArrow = 6;
                this.arrowMode = 1;
            }

            drawSpriteAt(36, 0, 0);
            this.effects.drawFlash(screen);
            this.player.onTick();
            this.itemScene.onTick();
            this.effects.draw(screen);
            this.player.drawBanner();
            this.itemScene.drawBanner();
            this.player.drawGauges();
            this.itemScene.drawGauges();
            if (flags[17] == 0) {
                this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                if (!this.itemScene.isAnimating()) {
                    this.player.drawMenu(this.canvasF.buffer);
                } else if ((flags[10] >> 2 & 1) == 0) {
                    screen.setColor(16711680);
                    drawTextAt("！等待！", 120, 214);
                }
            } else if (flags[17] == 1) {
                this.player.drawCursor();
                ImageCanvas playerFront = this.canvasA;
                ImageCanvas playerBack = this.canvasB;
                ImageCanvas enemyFront = this.canvasA;
                ImageCanvas enemyBack = this.canvasB;
                // The targeted side's front or back sprite set is swapped for canvasC or canvasD.
                short target = this.player.targetType;
                if (target == 0) {
                    playerFront = this.canvasC;
                } else if (target == 1) {
                    playerBack = this.canvasD;
                } else if (target == 2) {
                    enemyFront = this.canvasC;
                } else if (target == 3) {
                    enemyBack = this.canvasD;
                }

                this.player.drawSprites(playerFront.buffer, playerBack.buffer);
                this.itemScene.drawSprites(enemyFront.buffer, enemyBack.buffer);
                this.player.drawMenu(this.canvasF.buffer);
            } else if (flags[17] == 6) {
                this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                this.player.drawTargetList(this.canvasF.buffer);
            } else {
                this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
                if ((flags[10] >> 2 & 1) == 0) {
                    screen.setColor(16711680);
                    drawTextAt("！等待！", 120, 214);
                }
            }

            drawSpriteAt(5, 96, 0);
            if (flags[17] == 4) {
                drawRank(this.player.getActionType());
            }

            if (flags[18] == 4) {
                drawRank(this.itemScene.getActionType());
            }
        } else if (phase == 1) {
            // The frame counter is kept to 16 bits.
            flags[10] = flags[10] + 1 & 0xffff;
            this.player.tickTimers();
            this.itemScene.tickTimers();
            // While an effect is playing nothing else advances.
            if (this.effects.update()) {
                return;
            }

            if (flags[17] == 4) {
                this.player.useAction();
                this.player.refreshMenu();
                flags[17] = 0;
                this.player.checkCapture(this.itemScene);
                // After the hero acts, an opponent that was ready goes back to filling its gauge.
                if (flags[18] == 3) {
                    flags[18] = 2;
                }
            }

            if (flags[18] == 4) {
                this.itemScene.useAction();
                flags[18] = 0;
                if (flags[17] == 3) {
                    flags[17] = 2;
                }
            }

            if (this.player.isAnimating()) {
                if (!this.player.updatePhase()) {
                    // Hero phase 1 goes to scene 31, phase 2 to the map and phase 3 to the capture
                    // scene 32. Phase 5 opens the target list; when checkAnyAlive is false it
                    // closes the list again and, in a hall battle, goes to 31.
                    switch (this.player.phase) {
                        case 1:
                            this.setScene(31);
                            return;
                        case 2:
                            this.setScene(15);
                            return;
                        case 3:
                            this.setScene(32);
                            return;
                        case 5:
                            if (flags[17] != 6) {
                                flags[17] = 6;
                                if (!this.player.checkAnyAlive()) {
                                    this.player.refreshMenu();
                                    flags[17] = 0;
                                    if (flags[22] == 1) {
                                        this.setScene(31);
                                        return;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    this.player.clearPhase();
                }

                if (flags[17] == 6 && this.player.confirmAction()) {
                    this.player.resetMenu();
                    flags[17] = 0;
                }
                return;
            }

            if (this.itemScene.isAnimating()) {
                if (!this.itemScene.updatePhase()) {
                    // Opponent phase 1 goes to the map when finishing is set and otherwise to the
                    // results scene 30; phase 5 brings on the squad's next member or ends in scene
                    // 30.
                    switch (this.itemScene.phase) {
                        case 1:
                            if (this.itemScene.finishing) {
                                this.setScene(15);
                            } else {
                                this.setScene(30);
                            }
                            return;
                        case 2:
                            this.setScene(15);
                            break;
                        case 5:
                            if (!this.battle.nextChild()) {
                                this.setScene(30);
                                return;
                            }

                            flags[18] = 0;
                            break;
                        default:
                            break;
                    }

                    this.itemScene.clearPhase();
                }
                return;
            }

            if (this.player.marked) {
                this.player.clearBanner();
                this.player.refreshMenu();
                this.player.clearMark();
                flags[17] = 0;
            }

            if (flags[17] == 0) {
                // A stunned hero skips choosing and only fills its gauge.
                if (this.player.isStunned()) {
                    this.player.advanceGauge();
                } else {
                    if (!this.player.updateInput()) {
                        return;
                    }

                    flags[17] = 1;
                    // Keys are cleared so the FIRE that chose the command does not also pick the
                    // target.
                    clearKeys();
                }
            }

            if (flags[17] == 1) {
                // The right soft key cancels the target choice and reopens the command menu.
                if (keyState(61) == 1) {
                    this.player.refreshMenu();
                    flags[17] = 0;
                    return;
                }

                if (!this.player.updateSelection()) {
                    return;
                }

                flags[10] = 0;
                flags[17] = 2;
                clearKeys();
            }

            if (this.itemScene.marked) {
                this.itemScene.clearBanner();
                this.itemScene.clearMark();
                flags[18] = 0;
            }

            if (flags[18] == 0) {
                this.itemScene.chooseAction();
                this.itemScene.chooseTarget();
                flags[18] = 2;
            }

            if (flags[17] == 2 && this.player.advanceGauge()) {
                flags[17] = 3;
            }

            if (flags[18] == 2 && this.itemScene.advanceGauge()) {
                flags[18] = 3;
            }

            boolean playerReady = flags[17] == 3;
            boolean enemyReady = flags[18] == 3;
            // When both sides are ready, a coin flip decides who acts this frame
            if ((random.nextInt() & 1) == 0) {
                // A side that is ready alone acts whatever the flip gives; on a tie the loser
                // stays at 3 and acts on a later frame.
                if (playerReady) {
                    this.player.attack(this.effects);
                    flags[17] = 4;
                    enemyReady = false;
                }

                if (!enemyReady) {
                    return;
                }

                this.itemScene.attack(this.effects);
                flags[18] = 4;
            } else {
                if (enemyReady) {
                    this.itemScene.attack(this.effects);
                    flags[18] = 4;
                    playerReady = false;
                }

                if (!playerReady) {
                    return;
                }

                this.player.attack(this.effects);
                flags[17] = 4;
            }
        } else if (phase == 2) {
            // Entering links the two sides as each other's opponent, loads the battle pictures
            // including ranks 23 to 27, and resets both state machines.
            flags[10] = 0;
            this.player.clearBattleState();
            this.itemScene.clearBattleState();
            this.player.opponent = this.itemScene;
            this.itemScene.opponent = this.player;
            this.player.checkCapture(this.itemScene);
            loadImage(30, 99);
            loadImage(28, 57);
            loadImage(29, 58);
            loadImage(23, 48);
            loadImage(24, 49);
            loadImage(25, 50);
            loadImage(26, 51);
            loadImage(27, 52);
            loadImage(18, 113);
            loadImage(19, 78);
            this.effects.showAll();
            flags[17] = 0;
            flags[18] = 0;
        } else if (phase == 3) {
            clearImage(30);
            clearImage(28);
            clearImage(29);
            clearImage(23);
            clearImage(24);
            clearImage(25);
            clearImage(26);
            clearImage(27);
            clearImage(18);
            clearImage(19);
            // Leaving frees the battle pictures, clears both sides' battle state and removes dead
            // pets.
            this.player.clearBattleState();
            this.itemScene.clearBattleState();
            this.player.clearDead();
            this.player.facing = 0;
            this.effects.hideAll();
        }
    }

    /**
     * Scene 30, the results. The banner in slot 8 slides in from x -150 to 90 at 10 pixels per
     * frame. The text step in flags[27] is 0 for gold and experience, 1 for level-ups and 2 for
     * the item won. FIRE moves on to the level-ups if there are any, then to the item if one was
     * won, then back to the map after a wild battle; after a hall battle it counts the round and
     * goes to scene 26, or to 18 once isFinished.
     */
    private final void battleEnd(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            this.player.onTick();
            this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            drawSpriteAt(5, 96, 0);
            drawSpriteAt(8, flags[10], 80);
            screen.setColor(16777215);
            if (flags[10] != 90) {
                return;
            }

            String text;
            if (flags[27] == 0) {
                text = "%r{得到} " + flags[23];
                text = text + "金钱 ";
                text = text + flags[24];
                text = text + "经验";
            } else if (flags[27] == 1) {
                // With both level-ups the lines sit at 198 and 218; otherwise a single line sits
                // at 214.
                int y = 198;
                boolean heroLeveled = this.player.leveledUp;
                boolean petLeveled = this.player.childLeveledUp;
                if (!heroLeveled || !petLeveled) {
                    y = 214;
                }

                if (heroLeveled) {
                    drawTextCenter("罗达 %r{升级!}", 120, y);
                }

                if (petLeveled) {
                    drawTextCenter("幻兽 %r{升级!}", 120, heroLeveled ? y + 20 : y);
                }
                return;
            } else if (flags[27] == 2) {
                text = "%r{" + this.world.items[flags[25] - 1].name;
                text = text + "}取得";
            } else {
                return;
            }

            drawTextCenter(text, 120, 214);
        } else if (phase == 1) {
            if (flags[10] < 90) {
                flags[10] += 10;
                return;
            }

            flags[10] = 90;
            if (keyState(8) == 1 || keyState(53) == 1) {
                if (!this.player.leveledUp && !this.player.childLeveledUp || flags[27] >= 1) {
                    if (flags[25] != -1 && flags[27] < 2) {
                        flags[27] = 2;
                        return;
                    }

                    if (flags[22] == 0) {
                        this.setScene(15);
                        return;
                    }

                    ++flags[16];
                    if (!this.player.isFinished()) {
                        this.setScene(26);
                        return;
                    }

                    this.setScene(18);
                    return;
                }

                flags[27] = 1;
            }
        } else if (phase == 2) {
            // Rewards are granted on entry. The value addItem returns replaces flags[25], and -1
            // there means there is no item to show.
            flags[10] = -150;
            loadImage(8, 65);
            flags[27] = 0;
            flags[23] = this.itemScene.getRewardGold();
            flags[24] = this.itemScene.getRewardExp();
            flags[25] = this.itemScene.getRewardItem();
            this.player.addGold(flags[23]);
            this.player.gainExp(flags[24]);
            flags[25] = this.player.addItem(flags[25]);
            // Mode 1 plays track 4 once; togglePause and resumeMusic do not replay it.
            this.requestMusic(4, 1);
        } else if (phase == 3) {
            this.battle.clearBattleState();
            this.wildMonster.clearBattleState();
            clearImage(8);
        }
    }

    /**
     * Scene 31: the picture in slot 9 slides in from x 240 to 0 at 10 pixels per frame. FIRE then
     * ends a wild battle at scene 33; after a hall battle it sets bossFlag and goes to 26, or to
     * 18 once isFinished.
     */
    private final void retreatMenu(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            if (this.itemScene.showing) {
                this.itemScene.onTick();
            }

            this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            drawSpriteAt(5, 96, 0);
            drawSpriteAt(9, flags[10], 80);
        } else if (phase == 1) {
            if (flags[10] > 0) {
                flags[10] -= 10;
                return;
            }

            flags[10] = 0;
            if (keyState(8) == 1 || keyState(53) == 1) {
                if (flags[22] == 0) {
                    this.setScene(33);
                    return;
                }

                this.bossFlag = true;
                if (!this.player.isFinished()) {
                    this.setScene(26);
                    return;
                }

                this.setScene(18);
            }
        } else if (phase == 2) {
            flags[10] = 240;
            loadImage(9, 66);
            this.requestMusic(5, 1);
        } else if (phase == 3) {
            this.battle.clearBattleState();
            this.wildMonster.clearBattleState();
            clearImage(9);
        }
    }

    /**
     * Scene 32: the captured monster joins the party at its level on entry, and FIRE continues to
     * the results scene 30.
     */
    private final void captureScene(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            this.player.onTick();
            this.player.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            this.itemScene.drawSprites(this.canvasA.buffer, this.canvasB.buffer);
            drawSpriteAt(5, 96, 0);
            drawSpriteAt(18, 97, 65);
            String name = this.itemScene.status;
            String line = name + " ";
            screen.setColor(0);
            drawTextLeft(line, 102, 80);
            drawTextLeft("捕获", 102, 100);
            if ((flags[10] >> 2 & 1) == 0) {
                drawClippedSprite(4, 155, 113, 12, 6, 0, 0);
            }
        } else if (phase == 1) {
            if (keyState(8) != 1 && keyState(53) != 1) {
                ++flags[10];
                return;
            }

            this.setScene(30);
        } else if (phase == 2) {
            loadImage(18, 113);
            this.player.addChild((byte) this.itemScene.id, this.itemScene.level);
            flags[10] = 0;
        } else if (phase == 3) {
            this.battle.clearBattleState();
            this.wildMonster.clearBattleState();
            clearImage(18);
        }
    }

    /**
     * Scene 33 shows a picture until FIRE returns to the main menu.
     */
    private final void confirmMenu(int phase) {
        if (phase == 0) {
            drawSpriteAt(36, 0, 0);
            drawSpriteAt(13, 45, 180);
        } else if (phase == 1) {
            if (keyState(8) == 1 || keyState(53) == 1) {
                this.setScene(3);
            }
        } else if (phase == 2) {
            this.buildBackground(7);
            loadImage(13, 64);
        } else if (phase == 3) {
            clearImage(13);
        }
    }

    /**
     * Scene 35, the pause menu, drawn over the paused scene savedScene. The left soft key resumes
     * it. FIRE or the right soft key picks one of the four menuItems, leading to savedScene, the
     * main menu (3), the sound setting (39) or scene 4. UP and DOWN wrap the cursor.
     */
    private final void pauseMenu(int phase) {
        if (phase == 0) {
            if (state[8] == 1) {
                // The paused scene's draw phase runs but its update does not, so its state stays
                // frozen.
                this.dispatchScene(this.savedScene, 0);
                int x = (this.getWidth() - 80) / 2;
                int y = (this.getHeight() - 112) / 2;
                drawPanel(screen, x, y, 100, 103, 1);
                screen.setColor(0);

                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (i == this.menuIndex) {
                        drawOutlineText(screen, this.menuItems[this.menuIndex], x + 7, y + 5 + i * 25, 267452415, 267386880, 0);
                    } else {
                        drawOutlineText(screen, this.menuItems[i], x + 7, y + 5 + i * 25, 267452415, 0, 0);
                    }
                }
            }
        } else if (phase == 1) {
            if (keyState(60) == 1) {
                this.setScene(this.savedScene);
                return;
            }

            if (keyState(61) == 1 || keyState(8) == 1) {
                int scene;
                switch (this.menuIndex) {
                    case 0:
                        scene = this.savedScene;
                        break;
                    case 1:
                        scene = 3;
                        break;
                    case 2:
                        scene = 39;
                        break;
                    case 3:
                        scene = 4;
                        break;
                    default:
                        return;
                }

                this.setScene(scene);
                return;
            }

            if (keyState(6) == 1) {
                ++this.menuIndex;
                if (this.menuIndex < this.menuItems.length) {
                    return;
                }

                this.menuIndex = 0;
            } else {
                if (keyState(1) != 1) {
                    return;
                }

                --this.menuIndex;
                if (this.menuIndex >= 0) {
                    return;
                }

                this.menuIndex = this.menuItems.length - 1;
            }
        }
    }

    // phase: 0 draw, 1 update, 2 enter, 3 leave
    private final void dispatchScene(int scene, int phase) {
        // On update, the left soft key opens the pause menu for every scene except the main menu,
        // scene 4, the party menu, the two battle intros, the pause menu itself, the sound setting
        // and the about pages. Keys are cleared so the pause menu does not read the same press.
        if (phase == 1) {
            switch (scene) {
                case 3:
                case 4:
                case 16:
                case 27:
                case 28:
                case 35:
                case 39:
                case 40:
                    break;
                default:
                    if (keyState(60) == 1) {
                        clearKeys();
                        this.savedScene = state[10];
                        this.setScene(35);
                        return;
                    }
                    break;
            }
        }

        // Unknown ids, including 1, 2 and 37, do nothing.
        switch (scene) {
            case 3:
                this.mainMenu(phase);
                break;
            case 4:
                this.statsMenu(phase);
                break;
            case 5:
                this.introScreen(phase);
                break;
            case 6:
                this.continueGame(phase);
                break;
            case 7:
                this.messageMenu(phase);
                break;
            case 8:
                this.characterSetup(phase);
                break;
            case 9:
                this.dialogMenu(phase);
                break;
            case 10:
                this.messageDialog(phase);
                break;
            case 11:
                this.monsterList(phase);
                break;
            case 12:
                this.petSelect(phase);
                break;
            case 13:
                this.partyStatus(phase);
                break;
            case 14:
                this.stageSetup(phase);
                break;
            case 15:
                this.mapScene(phase);
                break;
            case 16:
                this.saveScreen(phase);
                break;
            case 17:
                this.optionMenu(phase);
                break;
            case 18:
                this.stageSelect(phase);
                break;
            case 19:
                this.battleMode(phase);
                break;
            case 20:
                this.petMenu(phase);
                break;
            case 21:
                this.equipMenu(phase);
                break;
            case 22:
                this.fightMenu(phase);
                break;
            case 23:
                this.itemMenu(phase);
                break;
            case 24:
                this.itemUseMenu(phase);
                break;
            case 25:
                this.skillMenu(phase);
                break;
            case 26:
                this.skillLearnMenu(phase);
                break;
            case 27:
                this.battleStart(phase);
                break;
            case 28:
                this.battleStartAlt(phase);
                break;
            case 29:
                this.battleLoop(phase);
                break;
            case 30:
                this.battleEnd(phase);
                break;
            case 31:
                this.retreatMenu(phase);
                break;
            case 32:
                this.captureScene(phase);
                break;
            case 33:
                this.confirmMenu(phase);
                break;
            case 35:
                this.pauseMenu(phase);
                break;
            case 39:
                this.settingsMenu(phase);
                break;
            case 40:
                this.aboutMenu(phase);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the current scene (phase 3), records it as the previous one, enters the new scene
     * (phase 2) and requests a full redraw with that scene's soft-key arrows. Entering the pause
     * menu skips the current scene's leave, and coming back from the pause menu skips the enter
     * except for scenes 3 and 4, so the paused scene keeps its state; going from the pause menu to
     * the main menu runs the paused scene's leave instead.
     */
    private void setScene(int scene) {
        if (scene == 3 && state[10] == 35) {
            this.dispatchScene(state[11], 3);
        } else if (scene != 35) {
            this.dispatchScene(state[10], 3);
        }

        state[11] = state[10];
        state[10] = scene;
        if (state[11] != 35 || state[10] == 3 || state[10] == 4) {
            this.dispatchScene(state[10], 2);
        }

        flags[31] = 1;
        flags[32] = 1;
        state[8] = 1;
        this.leftArrow = -1;
        this.rightArrow = -1;
        // Arrow values index 54-pixel frames in images[55], and -1 hides an arrow.
        switch (scene) {
            case 3:
                this.leftArrow = 3;
                this.rightArrow = 1;
                return;
            case 4:
            case 39:
            case 40:
                this.leftArrow = 2;
                return;
            case 5:
                this.leftArrow = 0;
                return;
            case 6:
                this.leftArrow = 0;
                return;
            case 7:
            case 8:
            case 9:
                this.leftArrow = 0;
                this.rightArrow = 4;
                return;
            case 10:
                this.leftArrow = 0;
                return;
            case 11:
                this.leftArrow = 0;
                return;
            case 12:
                this.leftArrow = 0;
                return;
            case 13:
                this.leftArrow = 0;
                this.rightArrow = 5;
                return;
            case 14:
                this.leftArrow = 0;
                return;
            case 15:
                this.leftArrow = 0;
                this.rightArrow = 5;
                return;
            case 16:
                this.leftArrow = 2;
                return;
            case 17:
                this.leftArrow = 0;
                this.rightArrow = 5;
                return;
            case 18:
                this.leftArrow = 0;
                return;
            case 19:
                this.leftArrow = 0;
                return;
            case 20:
                this.leftArrow = 0;
                return;
            case 21:
                this.leftArrow = 0;
                return;
            case 22:
                this.leftArrow = 0;
                return;
            case 23:
                this.leftArrow = 0;
                return;
            case 24:
                this.leftArrow = 0;
                return;
            case 25:
                this.leftArrow = 0;
                return;
            case 26:
                this.leftArrow = 0;
                return;
            case 27:
                return;
            case 28:
                return;
            case 29:
                this.leftArrow = 0;
                return;
            case 30:
                this.leftArrow = 0;
                return;
            case 31:
                this.leftArrow = 0;
                return;
            case 32:
                this.leftArrow = 0;
                return;
            case 33:
                this.leftArrow = 0;
                return;
            case 35:
                System.out.println("没有近来吗？");
                this.leftArrow = 2;
                this.rightArrow = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Record 1 holds 0 in a fresh store and is set to 1 by saveGame.
     */
    private boolean hasSaveData() {
        return readNumberRecord(1) != 0;
    }

    /**
     * Used on the map, the world map and in town. The left soft key stores the scene in savedScene
     * and opens the pause menu; the right soft key opens the party menu (16). A true result tells
     * the caller to skip the rest of its update.
     */
    private boolean handleCancel() {
        if (keyState(60) == 1) {
            clearKeys();
            this.savedScene = state[10];
            this.setScene(35);
            return true;
        }

        if (keyState(61) == 1) {
            clearKeys();
            this.setScene(16);
            return true;
        }

        return false;
    }

    /**
     * Collects the 1-based ids of the 18 items marked sold, mixes them with 10 random swaps and
     * keeps the first four as the shop stock. For example, if items 2 and 5 are sold the
     * candidates are 3 and 6; with fewer than four, the remaining slots stay 0.
     */
    private void shuffleSlots() {
        byte[] candidates = new byte[18];
        int count = 0;

        for (int i = 0; i < 18; ++i) {
            candidates[i] = 0;
            if (this.world.items[i].sold == 1) {
                candidates[count] = (byte) (i + 1);
                ++count;
            }
        }

        for (int i = 0; i < 10; ++i) {
            int first = (random.nextInt() & 255) % count;
            int second = (random.nextInt() & 255) % count;
            byte swap = candidates[first];
            candidates[first] = candidates[second];
            candidates[second] = swap;
        }

        for (int i = 0; i < 4; ++i) {
            this.slots[i] = candidates[i];
        }
    }

    /**
     * Reads "/<id>.m": two header bytes, then 39 rows of 45 tile bytes, each row followed by one
     * extra byte. Tiles are stored as [column][row]. Any read error is swallowed, and tiles not
     * yet read keep their old values.
     */
    private void loadMap(int mapId) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + mapId + ".m");
            in.read();
            in.read();

            for (int row = 0; row < 39; ++row) {
                for (int col = 0; col < 45; ++col) {
                    this.tiles[col][row] = (byte) in.read();
                }

                in.read();
            }

            in.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Renders the 15 by 13 tiles whose top-left tile is (tileX, tileY) into the backdrop in slot
     * 36, using the tile sheet in slot 37 with the same cutting rule as buildBackground, then
     * draws the bottom bar with the place name.
     */
    private void drawMap(int tileX, int tileY) {
        Graphics g = images[36].getGraphics();
        g.setFont(font);

        for (int col = 0; col < 15; ++col) {
            for (int row = 0; row < 13; ++row) {
                drawClipped(images[37], col * 16, row * 16, 16, 16, this.tiles[tileX + col][tileY + row] % 16 * 16, this.tiles[tileX + col][tileY + row] / 16 * 16, g);
            }
        }

        int color = this.world.places[flags[7]].color;

        for (int i = 0; i < 8; ++i) {
            short mask = (short) (0xff ^ 1 << 8 - i);
            g.setColor(color & (mask << 16 | mask << 8 | mask));
            g.fillRect(0, 208 + (i << 1), 240, 2);
            g.fillRect(0, 238 - (i << 1), 240, 2);
        }

        // The name is outlined: three black copies offset by a pixel, then a white copy on top.
        String name = this.world.places[flags[7]].name;
        g.setColor(0);
        drawText(name, 121, 228, g);
        drawText(name, 120, 229, g);
        drawText(name, 121, 229, g);
        g.setColor(16777215);
        drawText(name, 120, 228, g);
    }

    /**
     * Tests one pixel against the map. Points outside 0 to 704 by 0 to 616 are closed, which keeps
     * tile indices within 44 and 38. Tiles 0, 1, 8, 9, 19, 24 and 36 are open ground, and tiles 0
     * and 36 also set blocked for snapping in mapScene. The other tiles listed are open only in
     * part of their 16 by 16 cell, measured from the cell's top-left corner, and any remaining
     * tile is closed.
     */
    private boolean isWalkable(int x, int y) {
        if (x >= 0 && 704 >= x) {
            if (y >= 0 && 616 >= y) {
                byte tile = this.tiles[x / 16][y / 16];
                if (tile != 0 && tile != 1 && tile != 36 && tile != 8 && tile != 19 && tile != 24 && tile != 9) {
                    int cellX = x % 16;
                    int cellY = y % 16;
                    // Tile 16 is open only left of cell x 8 and below cell y 4: the point (37, 21)
                    // has cell position (5, 5) and passes.
                    if (tile == 16) {
                        if (cellX < 8 && cellY > 4) {
                            return true;
                        }
                    } else if (tile == 17) {
                        if (cellY > 4) {
                            return true;
                        }
                    } else if (tile == 18) {
                        if (cellX > 8 && cellY > 4) {
                            return true;
                        }
                    } else if (tile == 20) {
                        if (cellX > 8) {
                            return true;
                        }
                    } else if (tile == 52) {
                        if (cellX > 8 && cellY < 12) {
                            return true;
                        }
                    } else if (tile == 53) {
                        if (cellY < 12) {
                            return true;
                        }
                    } else if (tile == 54) {
                        if (cellX < 8 && cellY < 12) {
                            return true;
                        }
                    } else if (tile == 55) {
                        if (cellX < 8) {
                            return true;
                        }
                    } else if (tile == 48) {
                        if (cellX < 8 || cellY > 4) {
                            return true;
                        }
                    } else if (tile == 49) {
                        if (cellX > 8 || cellY > 4) {
                            return true;
                        }
                    } else if (tile == 50) {
                        if (cellX > 8 || cellY < 12) {
                            return true;
                        }
                    } else if (tile == 51 && (cellX < 8 || cellY < 12)) {
                        return true;
                    }

                    // Tile 10 is open unless the tile above it is 24.
                    if (tile == 10) {
                        int aboveX = x / 16;
                        int aboveY = (y - 16) / 16;
                        if (this.tiles[aboveX][aboveY] != 24) {
                            return true;
                        }
                    }

                    return false;
                }

                if (tile == 0 || tile == 36) {
                    this.blocked = true;
                }

                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Called after each step. No encounter can happen for the first 19 steps after the last one;
     * after that each step hits with chance 5 in 256, since (r & 255) % 60 is 0 only for 0, 60,
     * 120, 180 and 240. On a hit it chooses the area flags[9] from the walker's screen cell and
     * draws a monster from that map's block of ten.
     */
    private boolean encounterRoll() {
        ++flags[19];
        if (flags[19] < 20) {
            return false;
        }

        if ((random.nextInt() & 255) % 60 != 0) {
            return false;
        }

        Sprite walker = this.player.saveHelper;
        int screenCol = walker.x / 240;
        int screenRow = walker.y / 208;
        // Screen row 2 gives area 0 and row 1 gives area 1; row 0 gives area 2 except in column 2,
        // which falls to area 3 along with everything else.
        if (screenRow == 2) {
            flags[9] = 0;
        } else if (screenRow == 1) {
            flags[9] = 1;
        } else if (screenRow == 0 && screenCol != 2) {
            flags[9] = 2;
        } else {
            flags[9] = 3;
        }

        // Map types 0, 1 and 2 pick blocks 2, 1 and 3, and any other type picks block 4; block b
        // starts at monster (b-1)*10, so type 0 uses monsters 10 to 19.
        int zone = 4;
        short type = this.world.places[flags[7]].map;
        if (type == 0) {
            zone = 2;
        }

        if (type == 1) {
            zone = 1;
        }

        if (type == 2) {
            zone = 3;
        }

        int base = (zone - 1) * 10;
        // The roll of 1 to 100 falls into cumulative ranges made from each monster's rate for this
        // area. Rates 30 and 50 cover rolls 1 to 30 and 31 to 80; a roll of 90 finds nobody and
        // returns false without resetting the step count. A rate of -1 skips that monster.
        int roll = (random.nextInt() & 255) % 100 + 1;
        int threshold = 1;

        for (int i = 0; i < 10; ++i) {
            short rate = this.world.monsters[base + i].encounters[1 + flags[9] * 2];
            if (rate != -1) {
                if (threshold <= roll && roll < threshold + rate) {
                    // flags[20] gets the 1-based monster id and flags[21] its level, taken from
                    // the area's first value.
                    flags[20] = base + i + 1;
                    flags[21] = this.world.monsters[base + i].encounters[0 + flags[9] * 2];
                    flags[19] = 0;
                    return true;
                }

                threshold += rate;
            }
        }

        return false;
    }

    /**
     * Makes the CRC scratch array and builds the shared table the first time any instance needs
     * it.
     */
    private void initChecksum() {
        this.crcBuffer = new byte[4];
        if (crcTable == null) {
            buildCrcTable();
        }
    }

    // Loads a PNG and replaces its PLTE chunk with the chosen palette from the matching .pal file
    public final Image loadPng(int fileNumber, int paletteIndex) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2048);
        String padding = "";
        if (fileNumber < 100) {
            padding = padding + "0";
        }

        if (fileNumber < 10) {
            padding = padding + "0";
        }

        try {
            InputStream in = this.getClass().getResourceAsStream("/" + padding + fileNumber + ".png");
            int read;
            while ((read = in.read()) != -1) {
                stream.write(read);
            }

            in.close();
        } catch (Exception e) {
        }

        byte[] png = stream.toByteArray();
        stream.reset();
        byte[] palette = null;
        // The .pal file starts with one ignored byte and a colour count n, followed by palettes of
        // n RGB triples. Palette k, counted from 1, starts (k-1)*n*3 bytes in, so k 3 with n 4
        // skips 24 bytes.
        if (fileNumber > 0) {
            try {
                stream.write("PLTE".getBytes());
                InputStream in = this.getClass().getResourceAsStream("/" + padding + fileNumber + ".png.pal");
                in.read();
                int colorCount = in.read();

                for (int skip = (paletteIndex - 1) * colorCount * 3; skip > 0; --skip) {
                    in.read();
                }

                // The new chunk is "PLTE" plus 48 data bytes (16 colours) padded with zeros, and
                // appendCrc adds the CRC over those 52 bytes.
                for (int i = 0; i < 48; ++i) {
                    stream.write(i < colorCount * 3 ? in.read() : 0);
                }

                palette = this.appendCrc(stream.toByteArray(), 52);
                in.close();
            } catch (Exception e) {
            }

            // Chunks are walked from byte 8, after the PNG signature. Each chunk is 4 length
            // bytes, 4 type bytes, the data and a 4-byte CRC, hence length + 12. The matching
            // PLTE's type, data and CRC, length + 8 bytes in all, are overwritten, so the file's
            // PLTE must carry 48 data bytes to match the 56 bytes built here.
            int offset = 8;
            while (true) {
                if (new String(png, offset + 4, 4).equals("PLTE")) {
                    int length = readInt32(png, offset) + 8;
                    System.arraycopy(palette, 0, png, offset + 4, length);
                    stream.reset();
                    break;
                }

                offset += readInt32(png, offset) + 12;
            }
        }

        System.gc();
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Reads a big-endian unsigned 32-bit value, the byte order PNG uses for chunk lengths.
     */
    private static int readInt32(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    /**
     * Returns the first length bytes of data followed by their CRC-32 in big-endian order, as a
     * PNG chunk ends.
     */
    private byte[] appendCrc(byte[] data, int length) {
        byte[] result = new byte[length + 4];
        System.arraycopy(data, 0, result, 0, length);
        long crc = crc32(data, length);
        this.crcBuffer[0] = (byte) ((int) (crc >>> 24 & 255L));
        this.crcBuffer[1] = (byte) ((int) (crc >>> 16 & 255L));
        this.crcBuffer[2] = (byte) ((int) (crc >>> 8 & 255L));
        this.crcBuffer[3] = (byte) ((int) (crc & 255L));
        System.arraycopy(this.crcBuffer, 0, result, length, this.crcBuffer.length);
        return result;
    }

    /**
     * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, the CRC that PNG uses
     * for its chunks.
     */
    private static void buildCrcTable() {
        crcTable = new long[256];

        for (int i = 0; i < 256; ++i) {
            long value = (long) i;

            for (int bit = 0; bit < 8; ++bit) {
                value = (value & 1L) != 0L ? 0xedb88320L ^ value >> 1 : value >> 1;
            }

            crcTable[i] = value;
        }
    }

    /**
     * Starts from all ones, folds each byte through the table and inverts the result at the end;
     * the value stays in the low 32 bits of the long.
     */
    private static long crc32(byte[] data, int length) {
        long crc = 4294967295L;

        for (int i = 0; i < length; ++i) {
            crc = crcTable[(int) (crc ^ data[i] & 255L) & 255] ^ crc >> 8;
        }

        return crc ^ 0xffffffffL;
    }

    /**
     * Writes buffer's page count into recordId and each page into the records after it. Every
     * record written must already exist, and the result is always true.
     */
    private boolean saveBuffer(RecordStore store, int recordId) throws RecordStoreException {
        setNumberRecord(store, recordId++, this.buffer.getPageCount());

        for (int i = 0; i < this.buffer.getPageCount(); ++i) {
            store.setRecord(recordId++, this.buffer.pages[i], 0, this.buffer.pages[i].length);
        }

        return true;
    }

    /**
     * Reads the page count, then reads each page into one 1024-byte array that is appended to
     * buffer. A page that fails to read is skipped, and the result is always true.
     */
    private boolean loadBuffer(RecordStore store, int recordId) {
        int pageCount = parseRecord(store, recordId++);
        byte[] page = new byte[1024];

        for (int i = 0; i < pageCount; ++i) {
            try {
                store.getRecord(recordId++, page, 0);
                this.buffer.writeBytes(page);
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Text with a black outline and anchor 20 (TOP|LEFT).
     */
    private void drawShadowText(Graphics g, String text, int x, int y) {
        drawOutlineText(g, text, x, y, 0, 267452415, 20);
    }

    /**
     * Draws the text four times in the outline colour, one pixel left, right, up and down, then
     * once in the main colour on top.
     */
    private static void drawOutlineText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
