/**
 * Contract each game screen implements for state, level, drawing target and per-frame update and
 * render.
 */
public interface GameScreen {
    void update();

    void render();

    void init();

    void dispose();

    void setState(int state);

    void setLevel(int level);

    void setCanvas(SpriteRenderer gfx);

}
