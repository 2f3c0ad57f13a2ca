/*
 * Builds a recognisable position on the map with level 2, saves it from the turn popup and
 * continues it from the main menu. It checks that the continued board matches: owned and upgraded
 * cell 3, the player's diamonds, position and cards, unit 2's pose, luckPickup and unitCount. A
 * second save in the same run and a fresh boot from the files then show that the latest save is
 * the one continued.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import org.junit.Test;

/** Save and continue (G18): in the same run and after a restart, on the map it was saved on. */
public class SaveTest {
    private GameDriver game;

    private byte[] owners() throws Exception {
        return (byte[]) GameDriver.get(game.map(), "owners");
    }

    /** 保存 in the turn popup, then left soft to the main menu and 继续. */
    private Object saveAndContinue() throws Exception {
        Object board = game.scene();
        // FIRE opens the popup, LEFT reaches 保存 and FIRE saves it, which shows as subState 5.
        game.press(GameDriver.FIRE, GameDriver.LEFT, GameDriver.FIRE);
        assertEquals("saved", 5, GameDriver.num(board, "subState"));
        game.paint();
        // 11 frames close the notice and bring the board back to state 0.
        game.frames(11);
        assertEquals(0, GameDriver.num(board, "state"));
        game.press(GameDriver.LEFT_SOFT);
        // With a game in progress, the main menu's first item becomes 返回游戏.
        assertEquals("返回游戏", ((String[]) GameDriver.get(game.scene(), "items"))[0]);
        game.pick("继续");
        // 继续 builds a new board object from the save rather than reusing the live one.
        assertNotSame(board, game.scene());
        return game.scene();
    }

    private void assertSaved(Object board, int type, int[] luck) throws Exception {
        assertEquals("the map it was saved on", 2, GameDriver.num(game.map(), "level"));
        assertEquals(2, GameDriver.num(board, "screen"));
        assertEquals(type, owners()[3]);
        assertEquals(3, ((byte[]) GameDriver.get(game.map(), "levels"))[3]);
        Object player = game.unit(0);
        assertEquals(type, GameDriver.num(player, "type"));
        assertEquals(4321, GameDriver.num(player, "diamonds"));
        assertEquals(3, GameDriver.num(player, "index"));
        assertEquals(Arrays.asList("0", "7"), GameDriver.get(player, "cards"));
        assertEquals(1, GameDriver.pose(game.unit(2)));
        assertArrayEquals(luck, (int[]) GameDriver.get(game.map(), "luckPickup"));
        assertEquals("those still in play", 3, GameDriver.get(board.getClass(), "unitCount"));
    }

    @Test
    public void aSavedGameContinuesInTheSameRunAndAfterARestart() throws Exception {
        game = GameDriver.bootWithFiles();
        game.toMainMenu();
        // With stageLevel 3, the RIGHT, FIRE, FIRE sequence after 新游戏 starts the map with level 2.
        GameDriver.set(game.get("menu"), "stageLevel", 3);
        game.seed(37);
        game.pick("新游戏");
        Object board = game.scene();
        game.press(GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE);
        game.frames(21);
        assertEquals(2, GameDriver.num(game.map(), "level"));

        int type = GameDriver.num(game.unit(0), "type");
        game.parkPickups();
        // The clone keeps the pickup layout as it was before the save, so later changes to the
        // map's array can't mask a difference.
        int[] luck = ((int[]) GameDriver.get(game.map(), "luckPickup")).clone();
        owners()[3] = (byte) type;
        ((byte[]) GameDriver.get(game.map(), "levels"))[3] = 3;
        game.placeAt(0, 3);
        GameDriver.set(game.unit(0), "diamonds", 4321);
        ((java.util.Vector<Object>) GameDriver.get(game.unit(0), "cards")).addElement("0");
        ((java.util.Vector<Object>) GameDriver.get(game.unit(0), "cards")).addElement("7");
        GameDriver.call(game.unit(2), "setPose", (byte) 1);
        // unitCount is static on the board class. Setting it to 3, with unit 2 in pose 1, gives a
        // game with one unit out.
        GameDriver.set(board.getClass(), "unitCount", 3);

        board = saveAndContinue();
        assertSaved(board, type, luck);
        game.press(GameDriver.FIRE);
        game.paint();
        game.press('0');

        // Cell 7 is marked only after the first continue, so finding it later proves the second
        // save replaced the first.
        owners()[7] = (byte) type;
        board = saveAndContinue();
        assertEquals("the second save of the run", type, owners()[7]);

        // A new boot from the files restores the second save, cell 7 included.
        game = GameDriver.bootWithFiles();
        game.toMainMenu();
        game.pick("继续");
        board = game.scene();
        assertSaved(board, type, luck);
        assertEquals(type, owners()[7]);
        int others = GameDriver.num(game.unit(1), "diamonds") + GameDriver.num(game.unit(3), "diamonds");
        game.press(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE);
        // The card adds a third of units 1 and 3's combined diamonds, since three units are still
        // in play.
        assertEquals("the wealth card shares among those still in play", 4321 + others / 3, GameDriver.num(game.unit(0), "diamonds"));
        game.paint();
    }
}
