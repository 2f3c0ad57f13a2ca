/*
 * Walks each main-menu job on a game booted through GameDriver, stepping frames and pressing keys.
 * It checks the game's state number and the scene's items and selected fields. It also checks
 * effects outside the scene: the MusicPlayer flag, the HighScore record store and the MIDlet
 * context. The state numbers the assertions use are 0 and 1 for the splashes, 2 for the key
 * prompt, 3 for the main menu, 4 for settings, 7 for high scores, 8 for help and 9 for about.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs M1-M5, each on a game started as the host starts it. */
public class MenuTest {

    @Test
    public void startShowsTwoSplashesThenWaitsForAnyKey() throws Exception {
        GameDriver game = GameDriver.boot();
        assertEquals(0, game.state());
        game.paint();
        // The first splash is waited out for at most 25 frames, and the loop stops as soon as the
        // state moves on.
        for (int i = 0; i < 25 && game.state() == 0; i++) {
            game.frames(1);
        }
        assertEquals(1, game.state());
        game.paint();
        // 21 frames carry the second splash through to the prompt.
        game.frames(21);
        assertEquals(2, game.state());
        // 40 idle frames show that the prompt has no timeout.
        game.frames(40);
        game.paint();
        assertEquals("the prompt waits for a key", 2, game.state());
        // '7' is no menu key, so this shows that any key leaves the prompt.
        game.press('7');
        assertEquals(3, game.state());
        game.paint();
    }

    @Test
    public void mainMenuStepsPicksAndRightSoftEndsTheGame() throws Exception {
        GameDriver game = GameDriver.boot();
        game.toMainMenu();
        Object menu = game.scene();
        assertArrayEquals(new String[] {"新游戏", "高分榜", "设置", "帮助", "关于"}, (String[]) GameDriver.get(menu, "items"));
        // LEFT at the first item keeps the selection at 0 rather than wrapping to the end.
        game.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.get(menu, "selected"));
        // Five steps right from 0 would pass the end; the selection clamps at 4.
        game.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals("the last item stops the selection", 4, GameDriver.get(menu, "selected"));
        game.paint();
        // items are drawn aligned on their centre (1), as drawCentered draws them
        Object font = GameDriver.get(menu, "menuFont");
        Object view = game.get("view");
        int[][] drawn = new int[2][176 * 208];
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(176, 208);
            // Each pass draws into a fresh blank 176x208 image, so each array holds the pixels of
            // that one draw.
            GameDriver.call(view, "setGraphics", image.getGraphics());
            if (i == 0) {
                GameDriver.call(font, "drawAligned", view, 88, 50, "Ab 12", (byte) 1);
            } else {
                GameDriver.call(font, "drawCentered", view, 88, 50, "Ab 12");
            }
            // With a scan length of 176, the whole image is copied row by row into that pass's
            // array.
            image.getRGB(drawn[i], 0, 176, 0, 0, 176, 208);
        }
        assertArrayEquals("centre alignment draws where drawCentered draws", drawn[1], drawn[0]);
        // Three LEFT presses from 4 land on index 1, 高分榜.
        game.press(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT);
        game.press(GameDriver.LEFT_SOFT);
        assertEquals("left soft picks 高分榜", 7, game.state());
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.state());

        // Right soft on the main menu sets stopped. The context is then polled for up to 40 x 50
        // ms, two seconds, until the game thread destroys the MIDlet.
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(true, game.get("stopped"));
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(game.midlet) != null; i++) {
            Thread.sleep(50);
        }
        assertEquals("the game thread ends and destroys the MIDlet", null, MIDletBridge.getMIDletContext(game.midlet));
    }

    @Test
    public void settingsToggleSoundAndApplyItOnTheWayBack() throws Exception {
        GameDriver game = GameDriver.boot();
        Class<?> music = game.gameClass("MusicPlayer");
        game.toMainMenu();
        game.pick("设置");
        assertEquals(4, game.state());
        String[] items = (String[]) GameDriver.get(game.scene(), "items");
        assertEquals("声音 开", items[0]);
        // FIRE changes the label at once, but MusicPlayer.enabled follows it when right soft
        // leaves the page.
        game.press(GameDriver.FIRE);
        assertEquals("声音 关", items[0]);
        assertEquals("fire only changes the label", true, GameDriver.get(music, "enabled"));
        game.paint();
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(false, GameDriver.get(music, "enabled"));
        assertEquals(3, game.state());

        game.pick("设置");
        assertEquals("声音 关", ((String[]) GameDriver.get(game.scene(), "items"))[0]);
        // '5' toggles the label like FIRE, back to on, and right soft then applies it.
        game.press('5', GameDriver.RIGHT_SOFT);
        assertEquals(true, GameDriver.get(music, "enabled"));
    }

    @Test
    public void highScoresShowTheSeededStore() throws Exception {
        GameDriver game = GameDriver.boot();
        game.toMainMenu();
        game.pick("高分榜");
        assertEquals(7, game.state());
        assertArrayEquals(new String[] {"小明", "小红", "小刚", "小丽", "小华"}, (String[]) GameDriver.get(game.scene(), "items"));
        Class<?> stores = game.gameClass("RecordStores");
        // The seeded store holds five records, each a UTF name then a short score of 1200 - 200 *
        // record. That runs from 1000 for record 1 down to 200 for record 5, in the order the page
        // lists them.
        for (int record = 1; record <= 5; record++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    (byte[]) GameDriver.call(stores, "readRecord", "HighScore", record)));
            assertEquals(((String[]) GameDriver.get(game.scene(), "items"))[record - 1], in.readUTF());
            assertEquals(1200 - 200 * record, in.readShort());
        }
        game.paint();
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.state());
    }

    @Test
    public void helpAndAboutScrollWithARepeatingHeldKey() throws Exception {
        GameDriver game = GameDriver.boot();
        game.toMainMenu();
        game.pick("帮助");
        assertEquals(8, game.state());
        Object help = game.scene();
        assertEquals("游戏玩法 ", ((String[]) GameDriver.get(help, "items"))[0]);
        // UP at the top line stays at 0.
        game.press(GameDriver.UP);
        assertEquals(0, GameDriver.get(help, "selected"));
        // DOWN and '8' each step one line down; '2' below steps one back up.
        game.press(GameDriver.DOWN, '8');
        assertEquals(2, GameDriver.get(help, "selected"));
        game.press('2');
        assertEquals(1, GameDriver.get(help, "selected"));
        game.paint();

        // keyPressed without keyReleased holds DOWN. Over 10 frames the selection goes from 1 to
        // 4: the press steps once, and a repeat every five frames adds two more.
        GameDriver.call(game.canvas, "keyPressed", GameDriver.DOWN);
        game.frames(10);
        assertEquals("a held key repeats every five frames", 4, GameDriver.get(help, "selected"));
        // After the release, ten more frames leave the selection where it was.
        GameDriver.call(game.canvas, "keyReleased", GameDriver.DOWN);
        game.frames(10);
        assertEquals(4, GameDriver.get(help, "selected"));
        // 100 presses run past the end, so the selection rests on the last scroll position: the
        // item count minus the 8 lines drawn at once.
        for (int i = 0; i < 100; i++) {
            game.press(GameDriver.DOWN);
        }
        int last = GameDriver.num(help, "selected");
        assertEquals("the last line is the last of the 8 drawn", ((String[]) GameDriver.get(help, "items")).length - 8, last);
        game.press(GameDriver.DOWN);
        assertEquals(last, GameDriver.num(help, "selected"));
        // Width 3 fits neither glyph of "AB" together, so each glyph goes on a line of its own.
        assertArrayEquals("a glyph wider than the line stands alone", new String[] {"A", "B"},
                (String[]) GameDriver.call(GameDriver.get(help, "textFont"), "wrapText", "AB".toCharArray(), 3));
        game.paint();
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.state());

        game.pick("关于");
        assertEquals(9, game.state());
        String[] about = (String[]) GameDriver.get(game.scene(), "items");
        assertEquals("support@studio.example ", about[3]);
        game.press(GameDriver.DOWN);
        // The about page fits on screen, so DOWN leaves selected at 0.
        assertEquals("a page that fits does not scroll", 0, GameDriver.get(game.scene(), "selected"));
        game.paint();
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.state());
        // Leaving a sub-page with right soft returns to the menu without setting stopped.
        assertFalse((Boolean) game.get("stopped"));
    }
}
