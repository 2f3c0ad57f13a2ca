/*
 * MIDlet entry point whose constructor starts a single GameScreen2 on first construction; the
 * lifecycle callbacks do nothing, and the class also holds named key code constants.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static boolean started;
    public static final int KEY_GAME_A = -6;
    public static final int KEY_GAME_B = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_LEFT = -3;
    public static final int KEY_DOWN = -2;
    public static final int KEY_RIGHT = -4;

    public GameMidlet() {
        // The static flag stops a second construction in the same VM from starting another screen.
        if (!started) {
            new GameScreen2(this, (byte) 0, (short) 50, (short) 6).start();
            started = true;
        }
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void startApp() {
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void pauseApp() {
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void destroyApp(boolean unconditional) {
    }
}
