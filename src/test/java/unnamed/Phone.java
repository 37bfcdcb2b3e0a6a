package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: boots the real MIDlet in MicroEmulator's headless host, presses
 * keys through its canvas and reads back the scene and the game's state.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameCanvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM and waits for the main menu. */
    public static synchronized GameCanvas boot() {
        // Booted once per JVM. Tests share one running game, so each must put up with the scene
        // and state left by earlier ones.
        if (canvas == null) {
            // The headless host uses a 240 by 320 screen and the system class loader, so tests see
            // the same classes as the game.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "ixlaria.ixlaria_2"});
            long end = System.currentTimeMillis() + 60000;
            // state[6] counts game frames, so a nonzero count shows that the game thread runs.
            while (GameCanvas.game == null || Display.getDisplay(GameCanvas.game).getCurrent() == null || GameCanvas.state[6] == 0) {
                sleep(20);
                if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            }
            canvas = (GameCanvas) Display.getDisplay(GameCanvas.game).getCurrent();
            waitScene(3, 60000);
        }
        return canvas;
    }

    public static int scene() {
        return GameCanvas.state[10];
    }

    /** Waits until the game is in the scene; fails after the game frames that the time given holds. */
    public static void waitScene(int scene, long millis) {
        until("scene " + scene, () -> scene() == scene, millis);
        // Three more frames let the new scene finish its first steps before keys arrive.
        frames(3);
    }

    /** Waits until the game thread has run the number of frames given. */
    public static void frames(int n) {
        int start = GameCanvas.state[6];
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.state[6] - start < n) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game thread stands still");
            sleep(5);
        }
    }

    /** One short press: down for a few frames, then up. */
    public static void press(int key) {
        canvas.keyPressed(key);
        // Two frames down and two up, so the game thread sees the press and the release in
        // separate frames.
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    /** Holds the key down for the number of game frames given. */
    public static void hold(int key, int frames) {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
        frames(2);
    }

    /** On the main menu: moves right to the entry given and chooses it with fire. */
    public static void choose(int entry) {
        // Six presses reach every entry. Missing entries fail instead of looping.
        for (int i = 0; i < 6 && GameCanvas.flags[0] != entry; i++) press(RIGHT);
        if (GameCanvas.flags[0] != entry) throw new AssertionError("no main menu entry " + entry);
        press(FIRE);
    }

    /** From the main menu: a new game with the hero's sex and element keys given, through the story to the world map. */
    public static void newGame(char sex, char element) {
        choose(0);
        waitScene(7, 3000);
        while (scene() == 7) press(FIRE);
        waitScene(8, 3000);
        press(sex);
        press(element);
        press('1');
        waitScene(9, 3000);
        while (scene() == 9) press(FIRE);
        waitScene(13, 3000);
    }

    /** Back to the world map of a running game, or of a new one. */
    public static void toWorldMap() {
        if (scene() == 15) holdUntil(LEFT, () -> scene() != 15, 20000);
        if (scene() == 13) return;
        if (scene() != 3) {
            press(SOFT_LEFT);
            pauseChoose(1);
            waitScene(3, 3000);
        }
        newGame('1', '1');
    }

    /** A new game from wherever the last one stood. */
    public static void freshGame() {
        if (scene() != 3) {
            press(SOFT_LEFT);
            pauseChoose(1);
            waitScene(3, 3000);
        }
        newGame('1', '1');
    }

    /** From the world map: walks the first field until a wild monster appears and its battle menu shows. */
    public static void wildBattle() {
        GameCanvas.flags[7] = 0;
        press(FIRE);
        waitScene(15, 3000);
        // Needed to let a wild monster appear on this walk.
        GameCanvas.flags[19] = 19;
        Sprite walker = player().saveHelper;
        until("a wild monster appears", () -> { // to and fro, never out
            // Turning at x 120 keeps the walker from leaving the field on either side.
            if (scene() == 15) hold(walker.x < 120 ? RIGHT : LEFT, 10);
            return scene() != 15;
        }, 60000);
        waitScene(29, 5000);
    }

    /** In a battle: turns to the menu page and the entry given and confirms it with fire. */
    public static void act(int page, int entry) {
        Hero player = player();
        // Keys are taken only when no action or animation is running on either side.
        until("the battle waits for the hero", () -> GameCanvas.flags[17] == 0 && idle(player) && idle(enemy()), 10000);
        while (player.menuPage != page) press(DOWN);
        while ((Short) field(player, "menuCursor") != entry) press(RIGHT);
        press(FIRE);
    }

    /** In a trainer battle: the hero strikes the trainer's monster (or the trainer) down, unless it heals first. */
    public static void strikeDown(boolean monster) {
        Hero player = player();
        Squad trainer = (Squad) enemy();
        Combatant target = monster ? trainer.current() : trainer;
        // Paralysis (flag 4) stops evasion and 1 hp makes one hit enough.
        target.statusFlags = 4;
        target.hp = 1;
        act(0, 0);
        // targetType 3 marks the monster. One right moves the cursor when it points at the other
        // target.
        if (monster != (player.targetType == 3)) press(RIGHT);
        press(FIRE);
        until("the hero struck", () -> GameCanvas.flags[17] == 0 || scene() != 29, 10000);
    }

    /** In a battle: the hero and its monster fall to the next blows; once the defeat banner is in, fire confirms it. */
    public static void loseTheBattle() {
        Hero player = player();
        player.hp = 1;
        player.speed = 0; // no evasion
        // With no monster out, only the hero needs to fall.
        if (player.hasCurrent()) { // the series is lost too when the only monster falls
            player.current().hp = 1;
            player.current().speed = 0;
        }
        waitWhileActing("the hero falls", () -> scene() == 31);
        frames(3);
        // The defeat banner has settled when flags[10] reaches 0. The win banner in waitBattleEnd
        // settles at 90.
        until("the defeat banner is in", () -> GameCanvas.flags[10] == 0, 3000);
        press(FIRE);
    }

    /** The monster acts only while the hero does: the hero gathers MP until the condition holds. */
    public static void waitWhileActing(String what, java.util.concurrent.Callable<Boolean> condition) {
        until(what, () -> {
            // Page 0 entry 2 is chosen only when the battle waits for the hero, so every check
            // passes a turn.
            if (!condition.call() && GameCanvas.flags[17] == 0 && scene() == 29 && idle(player()) && idle(enemy())) act(0, 2);
            return condition.call();
        }, 60000);
    }

    /** The battle is won: waits until its banner has come in and fire counts. */
    public static void waitBattleEnd() {
        waitScene(30, 10000);
        until("the battle end banner is in", () -> GameCanvas.flags[10] == 90, 3000);
    }

    /** No fall, escape, capture or entrance of a monster is being shown for this side. */
    public static boolean idle(Combatant side) {
        Squad squad = side instanceof Squad ? (Squad) side : null;
        return side.phase == 0 && (squad == null || !squad.hasCurrent() || squad.current().phase == 0);
    }

    public static Combatant enemy() {
        return (Combatant) field(canvas, "itemScene");
    }

    /**
     * Waits until the condition holds, checking it every game frame. It fails once the game has run the frames
     * that the time given holds at the game's 25 frames a second, or when the game thread stands still.
     */
    public static void until(String what, java.util.concurrent.Callable<Boolean> condition, long millis) {
        // Time is counted in game frames at 40 ms each, so 3000 ms allows 75 frames however slow
        // the host is.
        int end = GameCanvas.state[6] + (int) (millis / 40), seen = GameCanvas.state[6];
        long still = System.currentTimeMillis();
        try {
            while (!condition.call()) {
                if (GameCanvas.state[6] > end) throw new AssertionError("never: " + what + "; " + battleState());
                if (GameCanvas.state[6] != seen) {
                    seen = GameCanvas.state[6];
                    still = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - still > 10000) {
                    throw new AssertionError("the game thread stands still: " + what + "; " + battleState());
                }
                sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String battleState() {
        Hero p = player();
        Combatant e = (Combatant) field(canvas, "itemScene");
        return "scene " + scene() + ", hero " + GameCanvas.flags[17] + "/" + p.phase + "/" + p.hp + "/" + p.statusFlags + " action " + p.actionId
                + " page " + p.menuPage + " busy " + p.actionBusy + ", pet " + (p.hasCurrent() ? p.current().phase + "/" + p.current().hp : "none")
                + ", enemy " + GameCanvas.flags[18] + (e == null ? "" : "/" + e.phase + "/" + e.hp + "/" + e.statusFlags + " action " + e.actionId);
    }

    /** In the pause menu: moves to the entry given and chooses it with fire. */
    public static void pauseChoose(int entry) {
        while ((Integer) field(canvas, "menuIndex") != entry) press(DOWN);
        press(FIRE);
    }

    /** Holds the key down until the condition holds. */
    public static void holdUntil(int key, java.util.concurrent.Callable<Boolean> condition, long millis) {
        canvas.keyPressed(key);
        try {
            until("held", condition, millis);
        } finally {
            canvas.keyReleased(key);
            frames(2);
        }
    }

    /** Reads a private field of the canvas or of any object. */
    public static Object field(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    // Walks up the superclasses so inherited fields are found as well.
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Hero player() {
        return (Hero) field(canvas, "player");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
