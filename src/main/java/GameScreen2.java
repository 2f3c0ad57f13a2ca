import javax.microedition.midlet.MIDlet;

public final class GameScreen2 extends GameScreen3 {

    private SaveData menu;

    private byte mode = 0;

    public GameScreen2(MIDlet midlet, byte initialState, short imageCount, short musicId) {
        super(midlet, imageCount, musicId);

        MusicPlayer.setEnabled(true);

        menu = new SaveData();
        // One slot per state, so states run from 0 to 12.
        super.scenes = new GameScreen[13];
        setState(initialState);
    }

    public final synchronized void setState(byte state) {
        // mode 1 keeps the current scene, any other mode drops it
        if (mode != 1) {
            super.scenes[super.currentIndex] = null;
        }

        super.currentIndex = state;

        // mode 2 reuses the scene already stored for the state
        if (mode != 2) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    super.scenes[state] = new MenuScreen(this, menu);
                    break;
                case 11:
                    super.scenes[state] = new GraveyardScreen(this, menu);
                    break;
                default:
                    break;
            }
        }

        super.scenes[state].enter();
    }

    /**
     * Sets the navigation mode used by the next {@link #setState} call.
     *
     * @param navigationMode navigation mode
     * @see #getMode()
     */
    public final void setMode(byte navigationMode) {
        // Kept until changed; setState never resets it.
        this.mode = navigationMode;
    }

    /**
     * Returns the current navigation mode.
     *
     * @return navigation mode
     * @see #setMode(byte)
     */
    public final int getMode() {
        return mode;
    }
}
