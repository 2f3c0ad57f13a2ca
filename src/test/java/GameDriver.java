/*
 * Drives the game inside MicroEmulator without its own frame loop. boot starts the MIDlet
 * headless, waits for the game canvas and sets its paused flag; after that every frame, key and
 * paint comes from the calls here. The game's fields and methods are reached by name through
 * reflection. get, set, num and call accept an object or a Class, where a Class means static
 * members, and they search up the superclasses. The shown scene is the entry of the canvas's
 * scenes array at getCurrentIndex. The helpers newGame, roll, placeAt and playUntilPlayerTurn
 * combine these calls into game steps.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator as the host does (../shared/HOST.md), stops the game thread's
 * frames and drives the canvas by hand: frames, keys and paints. The game's classes come from
 * MicroEmulator's class loader, so their members are reached by reflection.
 */
public final class GameDriver {
    /**
     * Key codes handed to the canvas for the soft keys, fire and the arrows.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;

    public final Object canvas;
    public final MIDlet midlet;

    private GameDriver(Object canvas) {
        this.canvas = canvas;
        this.midlet = MIDletBridge.getMIDletAccess().midlet;
    }

    /** Starts the MIDlet with record stores of the given kind ("memory" or "file"). */
    public static GameDriver boot(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "GameMidlet"});
        Object current = null;
        // Polls up to 100 times, 50 ms apart, until the display shows the GameScreen2 canvas; if
        // it never does, the driver keeps whatever was seen last.
        for (int i = 0; i < 100 && (current == null || !current.getClass().getName().equals("GameScreen2")); i++) {
            Thread.sleep(50);
            current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        GameDriver driver = new GameDriver(current);
        // paused stops the game's own frames, so only frames() moves the game on.
        driver.set("paused", true);
        // let a frame already under way finish
        Thread.sleep(300);
        return driver;
    }

    public static GameDriver boot() throws Exception {
        return boot("memory");
    }

    /** Record stores kept on disk, under a new home folder for this JVM: a restart finds them. */
    public static GameDriver bootWithFiles() throws Exception {
        // game.home marks that a home folder was already made, so every boot in one JVM uses the
        // same folder and finds the earlier record stores.
        if (System.getProperty("game.home") == null) {
            System.setProperty("game.home", "set");
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        }
        return boot("file");
    }

    /** Fixes the game's dice and draws. */
    public void seed(long seed) throws Exception {
        // randomGenerator is a static field of the canvas's superclass, so it is set with a null
        // target.
        Field field = canvas.getClass().getSuperclass().getDeclaredField("randomGenerator");
        field.setAccessible(true);
        field.set(null, new Random(seed));
    }

    /** Lets the splash pages pass and presses a key on "按任意键继续": the main menu (3). */
    public void toMainMenu() throws Exception {
        // Runs at most 100 frames to reach scene 2, and the fire press is made either way.
        for (int i = 0; i < 100 && state() != 2; i++) {
            frames(1);
        }
        press(FIRE);
    }

    /** Steps the current menu to the item and picks it with fire. */
    public void pick(String item) throws Exception {
        Object menu = scene();
        String[] items = (String[]) get(menu, "items");
        // Goes left down to item 0 first, then right at most once per item, so a missing item ends
        // in the error below instead of an endless loop.
        while (((Number) get(menu, "selected")).intValue() > 0) {
            press(LEFT);
        }
        for (int i = 0; i < items.length && !items[((Number) get(menu, "selected")).intValue()].equals(item); i++) {
            press(RIGHT);
        }
        if (!items[((Number) get(menu, "selected")).intValue()].equals(item)) {
            throw new AssertionError(item + " is not in the menu");
        }
        press(FIRE);
    }

    /**
     * From the main menu: 新游戏, the story skipped, the first map and the first character picked;
     * returns the board on the player's first turn.
     */
    public Object newGame(long seed) throws Exception {
        seed(seed);
        toMainMenu();
        pick("新游戏");
        Object board = scene();
        // The story screen, 4, comes only on some starts, and left soft skips it when it is shown.
        if (((Number) get(board, "screen")).intValue() == 4) {
            press(LEFT_SOFT);
        }
        // Fire picks the first map and fire again the first character. Then 21 frames run the
        // board to the player's first turn.
        press(FIRE, FIRE);
        frames(21);
        return board;
    }

    /** The board's unit (0 the player, 1..3 the computer players). */
    public Object unit(int index) throws Exception {
        return ((Object[]) get(scene(), "units"))[index];
    }

    public Object map() throws Exception {
        return get(scene(), "map");
    }

    /** The tile of the path cell: column + row x 16. */
    public int tile(int cell) throws Exception {
        // Tile t is drawn at pixel (t % 16 x 22, t / 16 x 22), which is how placeAt turns it into
        // x and y.
        return ((int[]) get(map(), "cells"))[cell];
    }

    /** Puts a unit on a path cell, as walking there would. */
    public void placeAt(int unit, int cell) throws Exception {
        // destination is set along with index, so the piece has nowhere to walk and stays put.
        Object u = unit(unit);
        set(u, "index", cell);
        set(u, "destination", cell);
        set(u, "x", tile(cell) % 16 * 22);
        set(u, "y", tile(cell) / 16 * 22);
    }

    /** Moves the luck and misfortune pickups onto the free cells 31 and 32, out of the way. */
    public void parkPickups() throws Exception {
        ((int[]) get(map(), "luckPickup"))[0] = tile(31);
        ((int[]) get(map(), "misfortunePickup"))[0] = tile(32);
    }

    /**
     * The player's turn: fire opens the popup, fire again rolls; the dice are then set to a and b
     * before they stop, and frames run, each painted, until the piece has landed.
     */
    public void roll(int a, int b) throws Exception {
        // Fire opens the popup and fire again takes action 0, the roll. The steps are written
        // before the next frame, so the dice stop on them.
        press(FIRE, FIRE);
        Object board = scene();
        set(board, "stepA", a);
        set(board, "stepB", b);
        // Runs frames while the board is in the popup (1) or walking (7), up to 600, and stops in
        // whatever state the landing leaves.
        for (int i = 0; i < 600 && (num(board, "state") == 1 || num(board, "state") == 7); i++) {
            frames(1);
            paint();
        }
    }

    /** The opponents but unit 1 are out, and unit 1 goes bankrupt: the level is cleared (5). */
    public void clearLevel() throws Exception {
        // Leaves two units in play with unit 1 below zero diamonds, then runs state 14 on unit 1
        // for 20 frames, 3 + 3 + 11 + 3.
        Object board = scene();
        call(unit(2), "setPose", (byte) 1);
        call(unit(3), "setPose", (byte) 1);
        set(board.getClass(), "unitCount", 2);
        set(unit(1), "diamonds", -1);
        set(board, "activeUnit", 1);
        set(board, "state", 14);
        frames(3 + 3 + 11 + 3);
    }

    public int state() throws Exception {
        return ((Number) call(canvas, "getCurrentIndex")).intValue();
    }

    /** The scene that the host shows now. */
    public Object scene() throws Exception {
        return ((Object[]) get("scenes"))[state()];
    }

    public void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // One call is one frame of the current scene, and the paused flag keeps the game
            // thread from adding its own.
            call(canvas, "updateCurrentScene");
        }
    }

    public void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is pressed and released at once; a held key needs keyPressed called alone.
            call(canvas, "keyPressed", key);
            call(canvas, "keyReleased", key);
        }
    }

    /** Paints the canvas on an image of the screen's size, as the host does on each frame. */
    public Image paint() throws Exception {
        // 176 x 220 is the screen; pixel() reads the 208-px game area inside it.
        Image image = Image.createImage(176, 220);
        call(canvas, "paint", image.getGraphics());
        return image;
    }

    /** The colour at (x, y) of the 176 x 208 game area, which the screen centres 6 px down. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y + 6, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Runs frames, each painted, until the board waits for the player (state 0 on unit 0). */
    public void playUntilPlayerTurn(int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            Object board = scene();
            if (((Number) get(board, "state")).intValue() == 0 && ((Number) get(board, "activeUnit")).intValue() == 0) {
                return;
            }
            frames(1);
            paint();
        }
        throw new AssertionError("the player's turn did not come back");
    }

    public Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                .get(target instanceof Class ? null : target);
    }

    /** Sets a field; a number is narrowed to the field's type (byte, short). */
    public static void set(Object target, String name, Object value) throws Exception {
        Field field = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        // Field.set does not narrow an Integer to a byte or a short, so the value is narrowed here
        // first.
        if (field.getType() == byte.class) {
            value = ((Number) value).byteValue();
        } else if (field.getType() == short.class) {
            value = ((Number) value).shortValue();
        }
        field.set(target instanceof Class ? null : target, value);
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** A unit's pose: 0 on the board, 1 out, 2 jailed. */
    public static int pose(Object unit) throws Exception {
        return ((Number) call(unit, "getPose")).intValue();
    }

    /** A class of the game, as MicroEmulator loaded it. */
    public Class<?> gameClass(String name) throws Exception {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    /** Calls a method of the game by name, the first whose parameter count matches. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first method whose name and argument count match, searching the class before
        // its superclasses, so same-count overloads are not told apart. invoke only unboxes and
        // widens, so a byte parameter needs a Byte argument.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Tries each class from the object's own upwards, private fields included, and makes the
        // field accessible once found.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
