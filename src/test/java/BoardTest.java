/*
 * Plays the board scene through GameDriver by pressing keys, running frames and painting by hand,
 * then reads the scene's fields by name to check each step. Each test boots a fresh game and fixes
 * the dice with a seed, and most start on the player's first turn through newGame. Scene indices
 * come from the canvas: 3 is the main menu, 5 settings, 6 the in-game menu and 11 the board. The
 * board's fields screen, state and subState mark where the board is. A paint follows most steps so
 * the drawing code runs on every screen reached, and a few pixels are sampled to check what is
 * drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** New game, looking around, the turn popup, dice, the overview map, in-game menu and pause (G1-G4, G12, G19, G20). */
public class BoardTest {

    @Test
    public void newGameGoesThroughStoryMapChoiceAndCharacterChoice() throws Exception {
        GameDriver game = GameDriver.boot();
        // Seed 3 fixes the opponents drawn at the end of the test.
        game.seed(3);
        game.toMainMenu();
        game.pick("新游戏");
        // Scene 11 is the board, and it opens on screen 4, the story.
        assertEquals(11, game.state());
        Object board = game.scene();
        assertEquals("the story comes first", 4, GameDriver.num(board, "screen"));
        game.paint();
        game.press(GameDriver.DOWN);
        assertEquals("a story that fits does not scroll", 0, GameDriver.num(board, "helpScroll"));
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("left soft skips it", 1, GameDriver.num(board, "screen"));
        game.paint();
        // With stageLevel untouched, only map 0 is open, so neither arrow moves off it.
        game.press(GameDriver.LEFT, GameDriver.RIGHT);
        assertEquals("only the first map is open", 0, GameDriver.num(board, "mapIndex"));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals("right soft goes back to the menu", 3, game.state());

        Object settings = game.get("menu");
        // stageLevel 2 opens the second map, so from here the arrows move only between maps 0 and
        // 1.
        GameDriver.set(settings, "stageLevel", 2);
        game.pick("新游戏");
        board = game.scene();
        game.press(GameDriver.LEFT_SOFT, GameDriver.LEFT);
        assertEquals(1, GameDriver.num(board, "mapIndex"));
        game.paint();
        game.press(GameDriver.LEFT);
        assertEquals("the locked third map is skipped", 0, GameDriver.num(board, "mapIndex"));
        game.press(GameDriver.RIGHT);
        // Right then fire takes map 1 into the character screen (0), and the map loaded there has
        // level 1.
        game.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.num(board, "screen"));
        assertEquals(1, GameDriver.num(GameDriver.get(board, "map"), "level"));

        // The five presses end on character 5, and getting there takes a wrap inside a row and a
        // change of row.
        game.press(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals("arrows wrap inside a row and swap rows", 5, GameDriver.num(board, "selectedLevel"));
        game.paint();
        game.press(GameDriver.FIRE);
        // The player, unit 0, has the chosen type 5, and the four types form a set of four, so the
        // three opponents differ from the player and from each other.
        Set<Integer> types = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            types.add(GameDriver.num(game.unit(i), "type"));
        }
        assertEquals(5, GameDriver.num(game.unit(0), "type"));
        assertEquals("three distinct opponents", 4, types.size());
        game.paint();
        // 21 frames run the board's start-up until screen 2 waits in state 0, the same count
        // newGame uses.
        game.frames(21);
        assertEquals("the board", 2, GameDriver.num(board, "screen"));
        assertEquals(0, GameDriver.num(board, "state"));
        game.paint();
    }

    @Test
    public void cursorMovesScrollsTheViewAndKeyOneStepsThroughThePlayers() throws Exception {
        GameDriver game = GameDriver.boot();
        Object board = game.newGame(5);
        game.parkPickups();
        assertEquals(44, GameDriver.num(board, "cursorX"));
        // One press moves the cursor a whole 22-px cell, from 44 to 66.
        game.press(GameDriver.RIGHT);
        assertEquals("a cell a key", 66, GameDriver.num(board, "cursorX"));

        // The key is pressed and never released. The press itself moves one cell to 88, and
        // holding past the four-frame delay adds 12 px more within the six frames.
        GameDriver.call(game.canvas, "keyPressed", GameDriver.RIGHT);
        game.frames(6);
        assertEquals("a held key goes on after four frames", 88 + 12, GameDriver.num(board, "cursorX"));
        // Releasing rounds 100 up to the next cell edge, 110 = 5 x 22.
        GameDriver.call(game.canvas, "keyReleased", GameDriver.RIGHT);
        assertEquals("release snaps to the grid", 110, GameDriver.num(board, "cursorX"));
        // The cursor goes no further right than x 110 in the view, so each further right scrolls
        // the view one column and two presses give viewCol 2.
        game.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals("at the edge the view scrolls", 2, GameDriver.num(board, "viewCol"));
        assertEquals(110, GameDriver.num(board, "cursorX"));
        // Eight downs bring the cursor to the bottom, and the presses after that scroll the view
        // three rows.
        game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN,
                GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(3, GameDriver.num(board, "viewRow"));

        // the info bar: drawn over a grave lot, not over a plain path cell
        GameDriver.set(board, "viewCol", 0);
        GameDriver.set(board, "viewRow", 0);
        GameDriver.set(board, "cursorX", 66);
        GameDriver.set(board, "cursorY", 44);
        // With the view at 0,0 the cursor's pixel is the tile column or row x 22, so (66, 44) is
        // column 3, row 2. The pixel (53, 206) lies where the bar is drawn.
        assertEquals("lot A1 shows its bar", 0x3050A0, GameDriver.pixel(game.paint(), 53, 206));
        GameDriver.set(board, "cursorX", 44);
        GameDriver.set(board, "cursorY", 66);
        assertNotEquals("the free cell 43 shows none", 0x3050A0, GameDriver.pixel(game.paint(), 53, 206));
        // These cells are only painted, so the bar's drawing runs for each of them; nothing is
        // asserted.
        for (int cell : new int[] {0, 4, 5, 22, 7}) {
            GameDriver.set(board, "cursorX", game.tile(cell) % 16 * 22);
            GameDriver.set(board, "cursorY", game.tile(cell) / 16 * 22);
            game.paint();
        }

        // Unit 2 stands on cell 22 and unit 1 is put out with pose 1, so key 1 passes over unit 1.
        game.placeAt(2, 22);
        GameDriver.call(game.unit(1), "setPose", (byte) 1);
        game.press('1');
        assertEquals("an opponent that is out is skipped", 2, GameDriver.num(board, "selectTimer"));
        assertEquals(8, GameDriver.num(board, "viewCol"));
        assertEquals(7, GameDriver.num(board, "viewRow"));
        // Cell 22's tile column is 286 / 22 = 13, and with viewCol 8 the cursor sits 5 cells in:
        // 286 - 176 = 110.
        assertEquals(286 - 8 * 22, GameDriver.num(board, "cursorX"));
        game.paint();
        // Two more presses go on to unit 3 and wrap back to the player, whose view starts at
        // column 0.
        game.press('1', '1');
        assertEquals(0, GameDriver.num(board, "selectTimer"));
        assertEquals(0, GameDriver.num(board, "viewCol"));
    }

    @Test
    public void turnPopupSkipsCrossedOutActionsAndCloses() throws Exception {
        GameDriver game = GameDriver.boot();
        Object board = game.newGame(7);
        // Fire on state 0 opens the turn popup as state 1, subState 6, with action 0 selected.
        game.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.num(board, "state"));
        assertEquals(6, GameDriver.num(board, "subState"));
        game.paint();
        // The player holds no cards and stands on no grave of its own, so actions 1 and 3 are
        // crossed out and right goes from 0 to 2 to 4.
        game.press(GameDriver.RIGHT);
        assertEquals("no cards: skipped", 2, GameDriver.num(board, "actionIndex"));
        game.press(GameDriver.RIGHT);
        assertEquals("not on an own grave: sell skipped", 4, GameDriver.num(board, "actionIndex"));
        // Whatever right does from 4, the two lefts end on 2, and one more left passes over the
        // crossed-out 1 to reach 0.
        game.press(GameDriver.RIGHT, GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(2, GameDriver.num(board, "actionIndex"));
        game.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.num(board, "actionIndex"));

        // Key 0 closes the popup, back to state 0, before the hand and the grave are set up.
        game.press('0');
        assertEquals(0, GameDriver.num(board, "state"));
        ((java.util.Vector) GameDriver.get(game.unit(0), "cards")).addElement("1");
        game.placeAt(0, 1);
        ((byte[]) GameDriver.get(game.map(), "owners"))[1] = (byte) GameDriver.num(game.unit(0), "type");
        game.press(GameDriver.FIRE, GameDriver.RIGHT);
        assertEquals(1, GameDriver.num(board, "actionIndex"));
        game.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(3, GameDriver.num(board, "actionIndex"));
        game.paint();
        // Right soft inside the popup leaves the board for the in-game menu. Its first item
        // returns to scene 11 with the popup still open, which key 0 then closes.
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals("right soft opens the in-game menu", 6, game.state());
        game.pick("返回游戏");
        assertEquals(11, game.state());
        game.press('0');
        assertEquals("key 0 closes the popup", 0, GameDriver.num(board, "state"));
    }

    @Test
    public void diceWalkThePiecePayAtTheStartAndADoubleGivesAnotherTurn() throws Exception {
        GameDriver game = GameDriver.boot();
        Object board = game.newGame(11);
        game.parkPickups();
        // Five steps from cell 42 end on cell 3, so the walk passes the start.
        game.placeAt(0, 42);
        game.press(GameDriver.FIRE, GameDriver.FIRE);
        // stepA and stepB are written after the second fire has started the roll but before the
        // dice stop, and six frames later the dice read 2 and 3.
        GameDriver.set(board, "stepA", 2);
        GameDriver.set(board, "stepB", 3);
        game.frames(6);
        assertEquals(2, GameDriver.num(board, "diceA"));
        assertEquals(3, GameDriver.num(board, "diceB"));
        game.paint();
        game.frames(5);
        assertEquals("walking", 7, GameDriver.num(board, "state"));
        boolean passed = false;
        // While the piece walks (state 7), each frame is run and painted, 40 at most. The loop
        // keeps whether passedStart was ever true, since it is set only for part of the walk.
        for (int i = 0; i < 40 && GameDriver.num(board, "state") == 7; i++) {
            game.frames(1);
            game.paint();
            passed |= (Boolean) GameDriver.get(board, "passedStart");
        }
        assertTrue("+200 is shown on the way", passed);
        assertEquals(3, GameDriver.num(game.unit(0), "index"));
        assertEquals(game.tile(3) % 16 * 22, GameDriver.num(game.unit(0), "x"));
        // 5200 is the 200 paid for passing the start on top of 5000.
        assertEquals(5200, GameDriver.num(game.unit(0), "diamonds"));
        assertEquals("lot A3 offers itself", 2, GameDriver.num(board, "state"));

        // Right then fire answers the lot's offer. The roll was no double, so three frames later
        // unit 1 has the turn.
        game.press(GameDriver.RIGHT, GameDriver.FIRE);
        game.frames(3);
        assertEquals("no double: the turn passes", 1, GameDriver.num(board, "activeUnit"));

        game.playUntilPlayerTurn(3000);
        game.parkPickups();
        game.placeAt(0, 10);
        // 1 + 1 is a double: the piece goes from cell 10 to 12, and the board returns to state 0
        // for the same player.
        game.roll(1, 1);
        game.frames(3);
        assertEquals("a double: the player again", 0, GameDriver.num(board, "activeUnit"));
        assertEquals(0, GameDriver.num(board, "state"));
        // From 12, 1 + 2 lands on 15. That roll is no double, so after the offer the turn goes to
        // unit 1.
        game.roll(1, 2);
        assertEquals(15, GameDriver.num(game.unit(0), "index"));
        game.press(GameDriver.RIGHT, GameDriver.FIRE);
        game.frames(3);
        assertEquals("no third turn", 1, GameDriver.num(board, "activeUnit"));
    }

    @Test
    public void overviewMapShowsOwnedGravesInTheirOwnersColour() throws Exception {
        GameDriver game = GameDriver.boot();
        Object board = game.newGame(13);
        Object player = game.unit(0);
        ((byte[]) GameDriver.get(game.map(), "owners"))[1] = (byte) GameDriver.num(player, "type");
        GameDriver.set(player, "graveCount", 1);
        // Right skips the crossed-out card action, since the hand is empty, so fire picks action
        // 2, the overview map, subState 3.
        game.press(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(3, GameDriver.num(board, "subState"));
        // lot 1 is tile (3, 2); its grave stands above it, drawn at 57 + 3 * 6, 53 + 1 * 6
        assertEquals(GameDriver.num(player, "color"), GameDriver.pixel(game.paint(), 57 + 18 + 3, 53 + 6 + 3));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals("back to the popup", 6, GameDriver.num(board, "subState"));
        assertEquals(11, game.state());
    }

    @Test
    public void inGameMenuAndItsSettingsGoBackIntoTheSameGame() throws Exception {
        GameDriver game = GameDriver.boot();
        Object board = game.newGame(19);
        Object player = game.unit(0);
        // MusicPlayer's static player. 400 and 300 are the MMAPI Player states STARTED and
        // PREFETCHED.
        Object music = GameDriver.get(game.gameClass("MusicPlayer"), "player");
        game.paint();
        assertEquals("the board plays the tune", 400, GameDriver.call(music, "getState"));
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(6, game.state());
        assertEquals(java.util.Arrays.asList("返回游戏", "设置", "返回菜单"),
                java.util.Arrays.asList((String[]) GameDriver.get(game.scene(), "items")));
        game.paint();
        game.pick("设置");
        assertEquals(5, game.state());
        game.paint();
        // In settings, fire toggles the first entry, the sound, and right soft returns to the
        // in-game menu.
        game.press(GameDriver.FIRE, GameDriver.RIGHT_SOFT);
        assertEquals(6, game.state());
        game.pick("返回游戏");
        // The same board and unit objects come back, so the game was not rebuilt.
        assertEquals(board, game.scene());
        assertEquals(player, game.unit(0));
        game.paint();
        assertEquals("sound off: the tune is not started", 300, GameDriver.call(music, "getState"));

        game.press(GameDriver.RIGHT_SOFT);
        // 返回菜单 leads to the main menu, where 返回游戏 goes back into the running board.
        game.pick("返回菜单");
        assertEquals(3, game.state());
        game.pick("返回游戏");
        assertEquals(board, game.scene());
        // Left soft on the board opens the main menu as well.
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("left soft: the main menu", 3, game.state());
        game.pick("返回游戏");
        assertEquals(board, game.scene());
        assertEquals(2, GameDriver.num(board, "screen"));
        assertEquals(0, GameDriver.num(board, "state"));
        // From the start cell, 1 + 2 lands on cell 3.
        game.roll(1, 2);
        assertEquals("play goes on", 3, GameDriver.num(player, "index"));
    }

    @Test
    public void hidingTheGameStopsTheTuneAndOpensTheInGameMenu() throws Exception {
        GameDriver game = GameDriver.boot();
        Object board = game.newGame(41);
        Object music = GameDriver.get(game.gameClass("MusicPlayer"), "player");
        game.paint();
        // hideNotify stops the tune, pauses the frames and switches to the in-game menu.
        GameDriver.call(game.canvas, "hideNotify");
        assertEquals(300, GameDriver.call(music, "getState"));
        assertEquals(true, game.get("paused"));
        assertEquals(6, game.state());
        // showNotify clears paused and sets needResume. The test sets paused again and waits 300
        // ms for any frame under way, as boot does, then goes on driving frames by hand.
        GameDriver.call(game.canvas, "showNotify");
        assertEquals("the frames go on", false, game.get("paused"));
        assertEquals(true, game.get("needResume"));
        game.set("paused", true);
        Thread.sleep(300);
        game.pick("返回游戏");
        assertEquals(board, game.scene());
        // Painting the board after 返回游戏 starts the tune again.
        game.paint();
        assertEquals(400, GameDriver.call(music, "getState"));
    }
}
