/*
 * Covers the computer players' turns, card play, selling, bankruptcy and cleared levels, each on a
 * fresh game from newGame(29) after parkPickups. Tests write board and unit fields through
 * GameDriver, for example activeUnit and state, to jump straight into a phase. They then step
 * frames and read back state, subState, owners, levels and diamonds. The owners array holds each
 * cell's owner type, with -1 for a free lot; computers are units 1 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The computer players, bankruptcy and cleared levels (G14-G16). */
public class PlayersTest {
    private GameDriver game;
    private Object board;

    @Before
    public void play() throws Exception {
        game = GameDriver.boot();
        board = game.newGame(29);
        game.parkPickups();
    }

    private byte[] owners() throws Exception {
        return (byte[]) GameDriver.get(game.map(), "owners");
    }

    /** Unit 1 ends its move with the given diamonds; the end of the move takes it from there. */
    private void endMoveOfUnitOne(int diamonds) throws Exception {
        GameDriver.set(game.unit(1), "diamonds", diamonds);
        GameDriver.set(board, "activeUnit", 1);
        // State 14 is where a move ends, the state TradeTest also sees right after a purchase.
        GameDriver.set(board, "state", 14);
        game.frames(3);
    }

    @Test
    public void computerPlayersTakeTheirTurnsAndBuy() throws Exception {
        game.placeAt(0, 8);
        // Rolling 1 and 2 from cell 8 ends the player's move; within three frames the turn passes
        // to unit 1.
        game.roll(1, 2);
        game.frames(3);
        assertEquals(1, GameDriver.num(board, "activeUnit"));
        // Runs the three computer turns until the player's turn comes back, capped at 5000.
        game.playUntilPlayerTurn(5000);
        int bought = 0;
        for (int unit = 1; unit < 4; unit++) {
            assertNotEquals("unit " + unit + " moved", 0, GameDriver.num(game.unit(unit), "index"));
            bought += GameDriver.num(game.unit(unit), "graveCount");
        }
        assertTrue("free lots were bought", bought > 0);
        int owned = 0;
        // Every lot owned by a type other than the player's must be a grave some computer counted,
        // so bought equals owned.
        for (byte owner : owners()) {
            owned += owner != -1 && owner != GameDriver.num(game.unit(0), "type") ? 1 : 0;
        }
        assertEquals(bought, owned);
    }

    @Test
    public void aComputerPlaysACardAndSellsWhenShort() throws Exception {
        Object computer = game.unit(1);
        ((java.util.Vector<Object>) GameDriver.get(computer, "cards")).addElement("0");
        GameDriver.set(computer, "diamonds", 500);
        GameDriver.set(board, "activeUnit", 1);
        // Setting state 9 with unit 1 active starts its turn. Within three frames it plays the
        // card it was given, shown as subState 1.
        GameDriver.set(board, "state", 9);
        game.frames(3);
        assertEquals("the wealth card, short of diamonds", 1, GameDriver.num(board, "subState"));
        game.frames(5);
        game.paint();
        assertEquals(3, GameDriver.num(board, "state"));
        // The gain is (3 * 5000) / 4 = 3750, so the computer ends with 4250.
        assertEquals(500 + (3 * 5000) / 4, GameDriver.num(computer, "diamonds"));
        game.frames(6);
        assertEquals(9, GameDriver.num(board, "state"));
        assertEquals(0, ((java.util.Vector<?>) GameDriver.get(computer, "cards")).size());

        byte type = (byte) GameDriver.num(computer, "type");
        // Unit 1 owns cells 1 and 3 with only 100 diamonds, so putting it on cell 3 sends it into
        // selling, subState 4.
        owners()[1] = owners()[3] = type;
        GameDriver.set(computer, "graveCount", 2);
        GameDriver.set(computer, "diamonds", 100);
        game.placeAt(1, 3);
        game.frames(3);
        assertEquals("selling", 4, GameDriver.num(board, "subState"));
        for (int i = 0; i < 12 && GameDriver.num(board, "state") == 1; i++) {
            game.frames(1);
            game.paint();
        }
        assertEquals("the cheapest, first grave", -1, owners()[1]);
        // 64 is the rent of cell 1 while cells 1 and 3 are both owned, (80 + 80) * 40 / 100. At
        // 180% that gives 115, so 100 becomes 215.
        assertEquals(100 + 64 * 180 / 100, GameDriver.num(computer, "diamonds"));
        for (int i = 0; i < 20 && owners()[3] != -1; i++) {
            game.frames(1);
        }
        assertEquals(-1, owners()[3]);
        // Cell 3 alone rents for 32, and 32 * 180 / 100 = 57, so 215 becomes 272.
        assertEquals(215 + 32 * 180 / 100, GameDriver.num(computer, "diamonds"));
        game.frames(3);
        assertEquals("then the dice", 0, GameDriver.num(board, "subState"));
    }

    @Test
    public void bankruptcyPutsAPlayerOutAndFreesItsGraves() throws Exception {
        byte[] levels = (byte[]) GameDriver.get(game.map(), "levels");
        owners()[1] = owners()[2] = (byte) GameDriver.num(game.unit(1), "type");
        // Level 3 on cell 1 shows that freeing the grave resets it to level 1.
        levels[1] = 3;
        // Ending a move at -10 diamonds bankrupts unit 1. The results are state 6, pose 1, a
        // static unitCount down to 3 and its graves freed.
        endMoveOfUnitOne(-10);
        assertEquals(14, GameDriver.num(board, "state"));
        game.frames(3);
        assertEquals("破产", 6, GameDriver.num(board, "state"));
        assertEquals(1, GameDriver.pose(game.unit(1)));
        assertEquals(3, GameDriver.get(board.getClass(), "unitCount"));
        assertEquals(-1, owners()[1]);
        assertEquals(1, levels[1]);
        game.paint();
        // After 11 frames the turn passes to unit 2, skipping the bankrupt unit.
        game.frames(11);
        assertEquals("the turn goes on without it", 2, GameDriver.num(board, "activeUnit"));

        game.playUntilPlayerTurn(5000);
        // Cell 3, owned by unit 2 at level 4, charges more rent than the player's 10 diamonds when
        // it lands there from 0 with 1 + 2.
        owners()[3] = (byte) GameDriver.num(game.unit(2), "type");
        levels[3] = 4;
        GameDriver.set(game.unit(0), "diamonds", 10);
        game.placeAt(0, 0);
        game.roll(1, 2);
        game.frames(11 + 3);
        assertEquals(6, GameDriver.num(board, "state"));
        assertEquals(1, GameDriver.pose(game.unit(0)));
        game.paint();
        game.frames(20);
        // Unlike a computer's, the player's bankruptcy screen stays through 20 frames until a key.
        // FIRE then returns to the main menu, state 3.
        assertEquals("the player's bankruptcy waits for a key", 6, GameDriver.num(board, "state"));
        game.press(GameDriver.FIRE);
        assertEquals(3, game.state());
    }

    @Test
    public void aClearedLevelUnlocksAndStartsTheNextMapThenTheMenu() throws Exception {
        Object settings = game.get("menu");
        Class<?> stores = game.gameClass("RecordStores");
        int[] types = new int[4];
        // Three maps are cleared in turn. After each of the first two, FIRE sets stageLevel and
        // the first byte of Stage record 2 to map + 2. It then loads map + 1 with the same four
        // characters at 5000 diamonds each.
        for (int map = 0; map < 3; map++) {
            for (int i = 0; i < 4; i++) {
                types[i] = GameDriver.num(game.unit(i), "type");
            }
            GameDriver.set(game.unit(0), "diamonds", 100);
            game.clearLevel();
            assertEquals("cleared", 5, GameDriver.num(board, "state"));
            game.paint();
            game.press(GameDriver.FIRE);
            // The third clear leads to the menu, so there is no next map to check.
            if (map == 2) {
                break;
            }
            assertEquals(map + 2, GameDriver.num(settings, "stageLevel"));
            assertEquals(map + 2, ((byte[]) GameDriver.call(stores, "readRecord", "Stage", 2))[0]);
            assertEquals("the next map", map + 1, GameDriver.num(game.map(), "level"));
            assertEquals(4, GameDriver.get(board.getClass(), "unitCount"));
            for (int i = 0; i < 4; i++) {
                assertEquals("the same characters", types[i], GameDriver.num(game.unit(i), "type"));
                assertEquals(5000, GameDriver.num(game.unit(i), "diamonds"));
            }
            assertEquals(0, GameDriver.num(board, "state"));
            game.paint();
        }
        assertEquals("after the third map, the menu", 3, game.state());
    }
}
