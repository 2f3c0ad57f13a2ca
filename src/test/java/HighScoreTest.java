/*
 * Checks the high-score table through GameDriver, which boots the game, presses keys and reads,
 * sets or calls the game's members by name. The first test clears a level with 700 diamonds and
 * enters a name on screen 3 with the direction keys. It confirms with left soft, then boots again
 * from the files to find that name ranked third. The second test drives the table object directly
 * with setScore and addHighScore, then reads the top record back from the HighScore store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** High scores (G17): the name entry after a cleared level, and where a score lands. */
public class HighScoreTest {

    @Test
    public void aClearedLevelsScoreTakesANameThatStaysInTheTableAfterARestart() throws Exception {
        GameDriver game = GameDriver.bootWithFiles();
        Object board = game.newGame(31);
        // 700 falls between the stored 800 and 600, so after the restart the new name must sit
        // third.
        GameDriver.set(game.unit(0), "diamonds", 700);
        game.clearLevel();
        // State 5 is the cleared-level state, the same one PlayersTest expects after clearLevel.
        assertEquals(5, GameDriver.num(board, "state"));
        game.press(GameDriver.FIRE);
        assertEquals("the name entry", 3, GameDriver.num(board, "screen"));
        game.paint();
        // Six direction presses compose the name that the table below shows as BZC.
        game.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN);
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("then the next map", 1, GameDriver.num(game.map(), "level"));
        assertEquals(2, GameDriver.num(board, "screen"));

        // A second boot from the files shows the entry was written to storage, not just held by
        // the running game.
        game = GameDriver.bootWithFiles();
        game.toMainMenu();
        game.pick("高分榜");
        assertArrayEquals(new String[] {"小明", "小红", "BZC", "小刚", "小丽"}, (String[]) GameDriver.get(game.scene(), "items"));
        // The seeded lowest score, 200, is pushed out by the new 700, so five entries remain.
        assertArrayEquals(new short[] {1000, 800, 700, 600, 400}, (short[]) GameDriver.call(game.get("menu"), "getHighScores"));
        game.paint();
    }

    @Test
    public void aScoreLandsAboveTheFirstItReachesAndTheLowestDropsOut() throws Exception {
        // A plain boot starts from the seeded table 1000, 800, 600, 400, 200.
        GameDriver game = GameDriver.boot();
        Object table = game.get("menu");
        GameDriver.call(table, "setScore", 400);
        // 400 equals the fourth score; the new entry goes above the existing 400, so 小丽 moves to
        // fifth and 200 drops out.
        assertTrue("a tie with the lowest counts", (Boolean) GameDriver.call(table, "addHighScore", "TIE"));
        assertArrayEquals(new short[] {1000, 800, 600, 400, 400}, (short[]) GameDriver.call(table, "getHighScores"));
        assertArrayEquals(new String[] {"小明", "小红", "小刚", "TIE", "小丽"}, (String[]) GameDriver.call(table, "getHighScoreNames"));

        // 399 is below the new lowest, 400, so it neither qualifies nor changes the table.
        GameDriver.call(table, "setScore", 399);
        assertFalse((Boolean) GameDriver.call(table, "isHighScore"));
        assertFalse((Boolean) GameDriver.call(table, "addHighScore", "LOW"));

        GameDriver.call(table, "setScore", 5000);
        // 5000 beats every entry, so it takes first place and the last row, 小丽's 400, drops out.
        GameDriver.call(table, "addHighScore", "TOP");
        assertArrayEquals(new short[] {5000, 1000, 800, 600, 400}, (short[]) GameDriver.call(table, "getHighScores"));
        assertArrayEquals(new String[] {"TOP", "小明", "小红", "小刚", "TIE"}, (String[]) GameDriver.call(table, "getHighScoreNames"));
        // Record 1 starts with the top name as a UTF string, so the store keeps the table in rank
        // order.
        byte[] first = (byte[]) GameDriver.call(game.gameClass("RecordStores"), "readRecord", "HighScore", 1);
        assertEquals("TOP", new java.io.DataInputStream(new java.io.ByteArrayInputStream(first)).readUTF());
    }
}
