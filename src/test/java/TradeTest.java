/*
 * Checks buying, upgrading, rent and selling on a fresh game from newGame(17) after parkPickups.
 * landOn places the player three cells before a target and rolls 1 and 2 so it lands exactly
 * there. nextTurn resets the board to the player's turn with a chosen fortune, without running the
 * computer turns; the assertions read 1 as misfortune and 2 as good luck. owners and levels are
 * the map's live arrays, so tests write to them to set up the board. The final test checks the
 * cost formulas behind the prices used elsewhere.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Buying, upgrading, rent and selling (G5, G6, G7, G13), and the cost rules they rest on. */
public class TradeTest {
    private GameDriver game;
    private Object board;
    private Object map;
    private byte[] owners;
    private byte[] levels;

    @Before
    public void play() throws Exception {
        game = GameDriver.boot();
        board = game.newGame(17);
        game.parkPickups();
        map = game.map();
        owners = (byte[]) GameDriver.get(map, "owners");
        levels = (byte[]) GameDriver.get(map, "levels");
    }

    private int type(int unit) throws Exception {
        return GameDriver.num(game.unit(unit), "type");
    }

    private int diamonds(int unit) throws Exception {
        return GameDriver.num(game.unit(unit), "diamonds");
    }

    /** The player's next turn without the computer players' turns between. */
    private void nextTurn(int fortune) throws Exception {
        GameDriver.set(board, "state", 0);
        GameDriver.set(board, "activeUnit", 0);
        GameDriver.call(game.unit(0), "setFortune", (byte) fortune);
    }

    private void landOn(int cell) throws Exception {
        // The start is cell - 3, so a target below 3 would need a negative start.
        game.placeAt(0, cell - 3);
        game.roll(1, 2);
        assertEquals(cell, GameDriver.num(game.unit(0), "index"));
    }

    @Test
    public void aFreeLotIsBoughtAtItsPriceOrFreeWithLuckAndNotWithMisfortune() throws Exception {
        landOn(3);
        // State 2 asks whether to buy; cannotAfford follows the answer, 1 after RIGHT and 0 after
        // LEFT.
        assertEquals("买?", 2, GameDriver.num(board, "state"));
        assertEquals(0, GameDriver.num(board, "cannotAfford"));
        game.paint();
        game.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num(board, "cannotAfford"));
        game.press(GameDriver.LEFT, GameDriver.FIRE);
        assertEquals(type(0), owners[3]);
        assertEquals(1, GameDriver.num(game.unit(0), "graveCount"));
        // Cell 3 costs 80, the first group's base price.
        assertEquals(5000 - 80, diamonds(0));
        assertEquals(14, GameDriver.num(board, "state"));

        nextTurn(0);
        GameDriver.set(game.unit(0), "diamonds", 89);
        landOn(7);
        // Cell 7 costs 90 (80 + 10 for the second group), one more than 89, so no is forced and
        // RIGHT can't change it.
        assertEquals("90 can't be paid", 1, GameDriver.num(board, "cannotAfford"));
        game.press(GameDriver.RIGHT);
        assertEquals("no stays forced", 1, GameDriver.num(board, "cannotAfford"));
        game.press(GameDriver.FIRE);
        assertEquals(-1, owners[7]);
        assertEquals(89, diamonds(0));

        nextTurn(2);
        landOn(8);
        assertEquals("good luck takes it free", type(0), owners[8]);
        assertEquals(89, diamonds(0));
        // Good luck takes cell 8 free and shows a notice, state 15.
        assertEquals(15, GameDriver.num(board, "state"));
        game.paint();

        nextTurn(1);
        landOn(9);
        assertEquals("misfortune forbids buying", 15, GameDriver.num(board, "state"));
        assertEquals(-1, owners[9]);
        // 16 frames let the notice run out and pass the turn to unit 1.
        game.frames(16);
        assertEquals("the notice passes the turn", 1, GameDriver.num(board, "activeUnit"));
    }

    @Test
    public void anOwnGraveIsUpgradedUpToLevelFour() throws Exception {
        owners[3] = (byte) type(0);
        // The upgrade from level L costs 80 x 1.5^L: 120, 180 and 270 for levels 1, 2 and 3.
        int[] costs = {120, 180, 270};
        int diamonds = 5000;
        for (int level = 1; level < 4; level++) {
            nextTurn(0);
            landOn(3);
            assertEquals("升级?", 11, GameDriver.num(board, "state"));
            game.paint();
            game.press(GameDriver.FIRE);
            diamonds -= costs[level - 1];
            assertEquals(level + 1, levels[3]);
            assertEquals(diamonds, diamonds(0));
        }
        nextTurn(0);
        landOn(3);
        // At level 4 no upgrade is offered and the move just ends.
        assertEquals("level 4 asks nothing", 14, GameDriver.num(board, "state"));

        // Dropping back to level 1 lets the good-luck and misfortune cases try an upgrade again.
        levels[3] = 1;
        nextTurn(2);
        landOn(3);
        assertEquals("good luck upgrades free", 2, levels[3]);
        assertEquals(diamonds, diamonds(0));
        nextTurn(1);
        landOn(3);
        assertEquals("misfortune forbids it", 15, GameDriver.num(board, "state"));
        assertEquals(2, levels[3]);
    }

    @Test
    public void rentGoesToTheOwnerDoubledWithMisfortuneAndNoneWhileTheOwnerIsJailed() throws Exception {
        owners[1] = owners[2] = owners[3] = owners[7] = (byte) type(1);
        levels[3] = 2;
        landOn(3);
        assertEquals(8, GameDriver.num(board, "state"));
        game.frames(5);
        game.paint();
        game.frames(6);
        // Cell 3's group counts cells 1, 2 and 3 at 80 + 80 + 120 = 280, and 280 * 40 / 100 = 112.
        // Cell 7 lies in another group and adds nothing.
        int rent = (80 + 80 + 120) * 40 / 100;
        assertEquals("40% of the owner's graves of the group", 5000 - rent, diamonds(0));
        assertEquals(5000 + rent, diamonds(1));
        assertEquals(1, GameDriver.num(board, "activeUnit"));

        nextTurn(1);
        landOn(3);
        game.frames(11);
        // Misfortune doubles the rent, so after two visits the totals have moved by 3 * rent.
        assertEquals(5000 - 3 * rent, diamonds(0));
        assertEquals(5000 + 3 * rent, diamonds(1));

        nextTurn(0);
        // The owner in pose 2 collects nothing, so the player keeps 5000 - 3 * rent.
        GameDriver.call(game.unit(1), "setPose", (byte) 2);
        landOn(3);
        game.paint();
        game.frames(11);
        assertEquals(5000 - 3 * rent, diamonds(0));
    }

    @Test
    public void sellingAnOwnGravePaysItsPriceAndFreesIt() throws Exception {
        owners[1] = owners[3] = (byte) type(0);
        levels[3] = 3;
        GameDriver.set(game.unit(0), "graveCount", 2);
        game.placeAt(0, 3);
        // FIRE opens the action popup and two RIGHT presses reach action 3, selling.
        game.press(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(3, GameDriver.num(board, "actionIndex"));
        game.press(GameDriver.FIRE);
        assertEquals(4, GameDriver.num(board, "subState"));
        game.paint();
        game.press(GameDriver.DOWN, GameDriver.DOWN);
        // Two DOWN presses stop at row 1 because the player has two graves.
        assertEquals("two graves, two rows", 1, GameDriver.num(board, "listIndex"));
        game.press(GameDriver.LEFT_SOFT);
        // Cell 3 at level 3 counts 180 beside cell 1's 80: 260 * 40 / 100 = 104, and 104 * 180 /
        // 100 = 187.
        assertEquals("180% of its value", 5000 + (80 + 180) * 40 / 100 * 180 / 100, diamonds(0));
        assertEquals(-1, owners[3]);
        assertEquals(1, levels[3]);
        assertEquals(1, GameDriver.num(game.unit(0), "graveCount"));
        assertEquals(6, GameDriver.num(board, "subState"));
    }

    @Test
    public void groupsCostMoreAlongThePathAndRentCountsOnlyTheOwnersGroup() throws Exception {
        int[] firstLots = {1, 7, 13, 17, 24, 28, 35, 39};
        for (int group = 0; group < firstLots.length; group++) {
            int cell = firstLots[group];
            // Groups are lettered from 'A' along the path, and the first lot of group g costs 80 +
            // 10 * g, so group H at cell 39 costs 150.
            assertEquals('A' + group, ((byte[]) GameDriver.get(map, "groups"))[cell]);
            assertEquals(80 + 10 * group, GameDriver.call(map, "baseCostOf", cell));
        }
        // Level 1 of cell 7 costs 90 x 1.5 = 135.
        assertEquals(135, GameDriver.call(map, "levelCostOf", 7));
        levels[7] = 3;
        // Level 3 costs 303, which is 90 x 1.5 x 1.5 x 1.5 rounded down.
        assertEquals(303, GameDriver.call(map, "levelCostOf", 7));
        levels[7] = 4;
        // Level 4 is the cap, so levelCostOf returns 0.
        assertEquals("no level past 4", 0, GameDriver.call(map, "levelCostOf", 7));

        owners[1] = owners[3] = owners[7] = (byte) type(2);
        owners[2] = (byte) type(3);
        // Cell 1's rent counts cells 1 and 3 of its owner's group but not cell 2, owned by another
        // type: 160 * 40 / 100 = 64.
        assertEquals((80 + 80) * 40 / 100, GameDriver.call(map, "rentOf", 1));
        assertEquals(2, GameDriver.call(map, "countOwnedInGroup", 3));
        // Cell 2's owner has only that grave in the group, so the rent is 80 * 40 / 100 = 32.
        assertEquals(80 * 40 / 100, GameDriver.call(map, "rentOf", 2));

        Object third = game.unit(2);
        GameDriver.set(third, "graveCount", 3);
        // sellGrave picks among the owner's graves by index, here 1, cell 3. It is paid 64 * 180 /
        // 100 = 115 and the cell is freed.
        assertEquals("the second grave of its owner", 64 * 180 / 100, GameDriver.call(map, "sellGrave", third, 1));
        assertEquals(-1, owners[3]);
        assertEquals(2, GameDriver.num(third, "graveCount"));
        // Index 5 is past the two remaining graves, so nothing is sold and 0 comes back.
        assertEquals("no such grave", 0, GameDriver.call(map, "sellGrave", third, 5));
    }
}
