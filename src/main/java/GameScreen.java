/**
 * Contract each game screen implements: entering its state, pause and resume, the per-frame
 * update, painting, and key presses and releases.
 */
public interface GameScreen {
    void enter();

    void pause();

    void resume();

    void update();

    void keyReleased(int key);

    void keyPressed(int key);

    void paint(SpriteRenderer renderer);

}
