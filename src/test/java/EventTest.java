/*
 * Checks chance cards, jail, the luck and misfortune pickups and magic cards by calling the
 * board's event handler and pressing through the card list with GameDriver. Before each test a
 * game starts with seed 23, the pickups are parked on cells 31 and 32, and the map and the player
 * are kept in fields. The helpers land the player on a cell with a fixed roll, read or fill a
 * unit's hand, and read its fortune. Several tests write the board fields state, subState and
 * turnPending directly, which reopens the card list without waiting for the next turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Chance boxes, jail, the luck pickups and the magic cards (G8-G11), and the card rules. */
public class EventTest {
    private GameDriver game;
    private Object board;
    private Object map;
    private Object player;

    @Before
    public void play() throws Exception {
        game = GameDriver.boot();
        board = game.newGame(23);
        game.parkPickups();
        map = game.map();
        player = game.unit(0);
    }

    /**
     * Starts three cells back and rolls 1 + 2, so the cell must be 3 or more; landOn(22) starts
     * from 19.
     */
    private void landOn(int cell) throws Exception {
        game.placeAt(0, cell - 3);
        game.roll(1, 2);
        assertEquals(cell, GameDriver.num(player, "index"));
    }

    /**
     * Returns the unit's own Vector, so tests can clear it or compare it in place.
     */
    private Vector<?> heldCards(Object unit) throws Exception {
        return (Vector<?>) GameDriver.get(unit, "cards");
    }

    /**
     * Appends to the unit's hand in the order given, and that order decides which duplicate a card
     * rule uses up.
     */
    private void give(Object unit, String... cards) throws Exception {
        Vector<Object> held = (Vector<Object>) GameDriver.get(unit, "cards");
        for (String card : cards) {
            held.addElement(card);
        }
    }

    private int fortune(Object unit) throws Exception {
        // getFortune is reached by reflection, and its number is widened to an int whatever its
        // type.
        return ((Number) GameDriver.call(unit, "getFortune")).intValue();
    }

    @Test
    public void aChanceBoxDrawsACardAndAKeyLeavesIt() throws Exception {
        // Cell 1 plus 3 is cell 4, a chance box. State 4 holds the drawn card, from 1 to 29.
        game.placeAt(0, 1);
        game.roll(1, 2);
        assertEquals(4, GameDriver.num(board, "state"));
        Object cards = GameDriver.get(board, "eventHandler");
        int card = GameDriver.num(cards, "chanceCard");
        assertTrue(card >= 1 && card <= 29);
        game.paint();
        // Fire is ignored while the box opens. After 11 frames it is open, and fire moves the
        // board on to state 14.
        game.press(GameDriver.FIRE);
        assertEquals("the box stays while it opens", 4, GameDriver.num(board, "state"));
        game.frames(11);
        game.paint();
        game.press(GameDriver.FIRE);
        assertEquals(14, GameDriver.num(board, "state"));
    }

    @Test
    public void cardsChangeDiamondsPlacesLevelsLuckAndHands() throws Exception {
        Object cards = GameDriver.get(board, "eventHandler");
        // Each pair is a card and its change to a balance reset to 1000 before it; card 7 changes
        // nothing and card 18 costs 50.
        int[][] diamonds = {{1, 100}, {2, -100}, {3, 200}, {4, -200}, {5, 300}, {6, -300}, {20, -100},
            {22, -200}, {24, -400}, {28, -300}, {7, 0}, {18, -50}};
        for (int[] change : diamonds) {
            GameDriver.set(player, "diamonds", 1000);
            GameDriver.call(cards, "applyChanceCard", change[0], player, 0, map);
            assertEquals("card " + change[0], 1000 + change[1], GameDriver.num(player, "diamonds"));
        }
        // From cell 20, card 27 sends the piece to cell 0. The balance is the 950 left by card 18
        // plus 200 for the start.
        game.placeAt(0, 20);
        GameDriver.call(cards, "applyChanceCard", 27, player, 0, map);
        assertEquals("back to the start", 0, GameDriver.num(player, "index"));
        assertEquals(game.tile(0) % 16 * 22, GameDriver.num(player, "x"));
        assertEquals(950 + 200, GameDriver.num(player, "diamonds"));

        // Card 8 jails the piece: pose 2, three turns, and x set 12 px right of the map's jailX.
        GameDriver.call(cards, "applyChanceCard", 8, player, 0, map);
        assertEquals("jailed", 2, GameDriver.pose(player));
        assertEquals(3, GameDriver.num(player, "jailTurns"));
        assertEquals(GameDriver.num(map, "jailX") + 12, GameDriver.num(player, "x"));

        byte[] owners = (byte[]) GameDriver.get(map, "owners");
        byte[] levels = (byte[]) GameDriver.get(map, "levels");
        owners[7] = (byte) GameDriver.num(player, "type");
        GameDriver.set(player, "graveCount", 1);
        // Cell 7 is the player's, at level 2, and each pair is a card and the level after it. Card
        // 9 raises it to 4 and no further, card 12 lowers it one step, card 14 sets 1, and card 12
        // stops at 1.
        int[][] grave = {{9, 3}, {9, 4}, {9, 4}, {12, 3}, {14, 1}, {12, 1}};
        levels[7] = 2;
        for (int[] change : grave) {
            GameDriver.call(cards, "applyChanceCard", change[0], player, 0, map);
            assertEquals("card " + change[0], change[1], levels[7]);
        }
        assertEquals("B1", GameDriver.get(cards, "buildingName"));

        // Odd cards 11 to 23, and 29, each add one magic card, in the order of hand. Card 26 then
        // takes one away.
        String[] hand = {"0", "1", "2", "3", "5", "6", "7", "4"};
        int[] handCards = {11, 13, 15, 17, 19, 21, 23, 29};
        for (int i = 0; i < hand.length; i++) {
            GameDriver.call(cards, "applyChanceCard", handCards[i], player, 0, map);
        }
        assertEquals(java.util.Arrays.asList((Object[]) hand), heldCards(player));
        GameDriver.call(cards, "applyChanceCard", 26, player, 0, map);
        assertEquals("a card blown away", 7, heldCards(player).size());
        // Card 16 sets fortune 1 and card 25 fortune 2; the draws below take these same values.
        GameDriver.call(cards, "applyChanceCard", 16, player, 0, map);
        assertEquals(1, fortune(player));
        GameDriver.call(cards, "applyChanceCard", 25, player, 0, map);
        assertEquals(2, fortune(player));

        for (int i = 0; i < 40; i++) {
            // drawChanceCard takes the fortune as a byte, hence the casts; forty draws each way
            // test the parity rule.
            assertEquals("misfortune draws the bad, even cards", 0, ((Integer) GameDriver.call(cards, "drawChanceCard", (byte) 1)) % 2);
            assertEquals("luck draws the good, odd cards", 1, ((Integer) GameDriver.call(cards, "drawChanceCard", (byte) 2)) % 2);
        }
    }

    @Test
    public void jailHoldsThreeTurnsThenFreesOntoTheExitUnlessABailCardIsHeld() throws Exception {
        // Cell 22 jails the piece with state 10. Sixteen frames finish that scene and give the
        // turn to unit 1.
        landOn(22);
        assertEquals("关入监狱", 10, GameDriver.num(board, "state"));
        assertEquals(2, GameDriver.pose(player));
        assertEquals(GameDriver.num(map, "jailX") + 12, GameDriver.num(player, "x"));
        game.paint();
        game.frames(16);
        assertEquals(1, GameDriver.num(board, "activeUnit"));
        // On each of the three jailed turns the board shows state 16, and jailTurns has dropped to
        // left - 1, that is 2, 1, 0.
        for (int left = 3; left >= 1; left--) {
            game.playUntilPlayerTurn(5000);
            game.frames(3);
            assertEquals("关押中", 16, GameDriver.num(board, "state"));
            assertEquals("剩余天数", left, GameDriver.num(player, "jailTurns") + 1);
            game.paint();
            game.frames(16);
        }
        // The fourth turn frees the piece onto the map's exit point, which counts as cell 5, so 1
        // + 2 then reaches 8.
        game.playUntilPlayerTurn(5000);
        assertEquals("free", 0, GameDriver.pose(player));
        assertEquals(GameDriver.num(map, "exitX"), GameDriver.num(player, "x"));
        assertEquals(GameDriver.num(map, "exitY"), GameDriver.num(player, "y"));
        assertEquals(5, GameDriver.num(player, "index"));
        game.roll(1, 2);
        assertEquals("it plays on from the exit", 8, GameDriver.num(player, "index"));

        // The board is put back on the player's turn by hand before the second landing.
        GameDriver.set(board, "state", 0);
        GameDriver.set(board, "activeUnit", 0);
        // Of the cards 7, 0, 7 only the first 7 is spent. The piece stays free and the board shows
        // state 3.
        give(player, "7", "0", "7");
        landOn(22);
        assertEquals("the bail card is used", 3, GameDriver.num(board, "state"));
        assertEquals("one bail card only", java.util.Arrays.asList("0", "7"), heldCards(player));
        assertEquals(0, GameDriver.pose(player));
        game.paint();
        game.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.num(board, "activeUnit"));
    }

    @Test
    public void pickupsGiveLuckOrMisfortuneAndMoveOnWhenItEnds() throws Exception {
        // Each pickup array holds the tile it lies on at 0 and a taken flag at 1.
        int[] luck = (int[]) GameDriver.get(map, "luckPickup");
        int[] misfortune = (int[]) GameDriver.get(map, "misfortunePickup");
        luck[0] = game.tile(6);
        // Landing on the luck pickup gives state 12 and fortune 3, and sets the flag.
        landOn(6);
        assertEquals(12, GameDriver.num(board, "state"));
        assertEquals(3, fortune(player));
        assertEquals("taken", 1, luck[1]);
        game.paint();
        game.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.num(board, "activeUnit"));
        // fortuneTurns 0 makes the luck run out at the player's next turn. The pickup is then put
        // back, on a tile other than the misfortune pickup's.
        GameDriver.set(player, "fortuneTurns", 0);
        game.playUntilPlayerTurn(5000);
        assertEquals("luck is over", 0, fortune(player));
        assertEquals("the pickup is back", 0, luck[1]);
        assertNotEquals(misfortune[0], luck[0]);

        // The luck pickup is moved to cell 31, so the second landing meets only the misfortune
        // one: state 13 and fortune 4.
        misfortune[0] = game.tile(10);
        luck[0] = game.tile(31);
        landOn(10);
        assertEquals(13, GameDriver.num(board, "state"));
        assertEquals(4, fortune(player));
        assertEquals(1, misfortune[1]);
    }

    @Test
    public void magicCardsAreListedWithCountsAndOneIsPlayedATurn() throws Exception {
        // Nine cards with 1 given twice, so the list shows eight kinds.
        give(player, "2", "1", "0", "3", "4", "5", "6", "7", "1");
        for (int i = 1; i < 4; i++) {
            // Units 1, 2 and 3 get 300, 200 and 200; entry 0 of the array is never read.
            GameDriver.set(game.unit(i), "diamonds", new int[] {0, 300, 200, 200}[i]);
        }
        GameDriver.set(player, "diamonds", 1000);
        // The card action is open because the hand is not empty, so fire, right, fire reaches the
        // list, subState 1.
        game.press(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(1, GameDriver.num(board, "subState"));
        assertEquals("eight kinds", 8, GameDriver.num(board, "listCount"));
        game.paint();
        // Nine downs stop at the last row, 7, without wrapping, and seven ups bring the list back
        // to row 0.
        for (int i = 0; i < 9; i++) {
            game.press(GameDriver.DOWN);
        }
        assertEquals(7, GameDriver.num(board, "listIndex"));
        game.press(GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.UP,
                GameDriver.UP);
        game.press(GameDriver.FIRE);
        // The opponents' 300 + 200 + 200 = 700 is split four ways: 175 to each opponent and 175
        // added to the player's 1000.
        assertEquals("share wealth", 1000 + 700 / 4, GameDriver.num(player, "diamonds"));
        assertEquals(700 / 4, GameDriver.num(game.unit(2), "diamonds"));
        assertEquals(3, GameDriver.num(board, "state"));
        game.paint();
        // Once a card is played turnPending is set, so the next popup passes over the card action
        // and right goes from 0 to 2.
        game.press(GameDriver.FIRE);
        assertEquals(true, GameDriver.get(board, "turnPending"));
        game.press(GameDriver.FIRE, GameDriver.RIGHT);
        assertEquals("one card a turn", 2, GameDriver.num(board, "actionIndex"));

        // the nightmare card picks an opponent among those still in play
        GameDriver.set(board, "turnPending", false);
        // Unit 1 is out and unitCount is 3. The card in row 1 asks for a target (subState 2), and
        // the three rights and fire pick unit 3.
        GameDriver.call(game.unit(1), "setPose", (byte) 1);
        GameDriver.set(board.getClass(), "unitCount", 3);
        GameDriver.set(board, "state", 1);
        GameDriver.set(board, "subState", 1);
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(2, GameDriver.num(board, "subState"));
        game.press(GameDriver.RIGHT);
        game.paint();
        game.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(1, fortune(game.unit(3)));
        assertEquals(0, fortune(game.unit(2)));

        // luck, then plunder, upgrade and devalue on the grave underfoot
        byte[] owners = (byte[]) GameDriver.get(map, "owners");
        byte[] levels = (byte[]) GameDriver.get(map, "levels");
        game.placeAt(0, 3);
        // Cell 3, under the player, belongs to unit 2 at level 3.
        owners[3] = (byte) GameDriver.num(game.unit(2), "type");
        GameDriver.set(game.unit(2), "graveCount", 1);
        levels[3] = 3;
        String[] expected = {"1", "3", "4", "5"};
        for (String card : expected) {
            GameDriver.set(board, "turnPending", false);
            GameDriver.set(board, "state", 1);
            GameDriver.set(board, "subState", 1);
            // Each pass reopens the list and steps down until findCard at that row names the
            // wanted card. It then plays the card and closes the result with fire.
            for (int row = 0; !String.valueOf(GameDriver.call(player, "findCard", row)).equals(card); row++) {
                game.press(GameDriver.DOWN);
            }
            game.press(GameDriver.FIRE);
            game.paint();
            game.press(GameDriver.FIRE);
        }
        // Card 1 gave fortune 2 and card 3 took the grave, emptying unit 2's count. Cards 4 and 5
        // raised the level to 4 and lowered it back to 3.
        assertEquals(2, fortune(player));
        assertEquals("plundered", GameDriver.num(player, "type"), owners[3]);
        assertEquals(0, GameDriver.num(game.unit(2), "graveCount"));
        assertEquals("upgraded, then devalued", 3, levels[3]);
        assertEquals(java.util.Arrays.asList("6", "7", "1"), heldCards(player));

        // pause: the piece stays and the turn ends where it stands
        GameDriver.set(board, "turnPending", false);
        GameDriver.set(board, "state", 1);
        GameDriver.set(board, "subState", 1);
        // The card in row 1 ends the turn on the spot. The piece stays on cell 3, now its own
        // grave, which luck raises free from 3 to 4, and the board shows state 15.
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        game.frames(1);
        assertEquals(3, GameDriver.num(player, "index"));
        assertEquals("its own grave, upgraded free under luck", 4, levels[3]);
        assertEquals(15, GameDriver.num(board, "state"));

        // pause right after a jail release: the piece stays on the exit
        GameDriver.set(board, "state", 0);
        // Fortune is reset and the hand emptied, so neither luck nor a bail card changes the jail
        // landing.
        GameDriver.set(board, "actionIndex", 0);
        GameDriver.call(player, "setFortune", (byte) 0);
        heldCards(player).clear();
        landOn(22);
        // jailTurns 0 lets the player's next turn free the piece onto the exit, cell 5.
        GameDriver.set(player, "jailTurns", 0);
        game.frames(16);
        game.playUntilPlayerTurn(5000);
        assertEquals(5, GameDriver.num(player, "index"));
        give(player, "6");
        game.press(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE);
        for (int row = 0; !String.valueOf(GameDriver.call(player, "findCard", row)).equals("6"); row++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        // Runs up to 200 frames while the piece walks (state 7); afterwards it must still be on
        // the exit and free.
        for (int i = 0; i < 200 && GameDriver.num(board, "state") == 7; i++) {
            game.frames(1);
        }
        assertEquals(5, GameDriver.num(player, "index"));
        assertEquals("not jailed again", 0, GameDriver.pose(player));
    }
}
