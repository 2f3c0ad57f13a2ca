/*
 * Runs a fixed-rate game loop on its own thread that drives an array of scenes, with only the
 * scene at currentIndex receiving updates, key events and paint calls. start launches the loop and
 * shows the canvas. Each frame runs updateDelay + 1 updates, repaints, and then waits out the rest
 * of the 100 ms frame budget. hideNotify pauses the loop and the scene, and showNotify schedules a
 * resume that the loop thread performs before its next update; stop ends the loop, after which the
 * MIDlet is destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen3 extends GameCanvas implements Runnable {

	public GameScreen3(MIDlet parent, short imageCount,
			short musicId) {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		sleepTime = 100;
		fullScreenMode = true;
		this.parent = parent;
		view = new SpriteRenderer(imageCount);
		new MusicPlayer(musicId);
	}

	public final void start() {
		(new Thread(this)).start();
		Display.getDisplay(parent).setCurrent(this);
	}

	/**
	 * Scene calls are synchronized on this canvas, so update, paint and key handling do not
	 * overlap on a scene.
	 */
	protected final synchronized void pauseCurrentScene() {
		scenes[currentIndex].pause();
	}

	protected final synchronized void resumeCurrentScene() {
		scenes[currentIndex].resume();
	}

	// The 176x208 game area is centered; the borders around it are filled with borderColor.
	public final synchronized void paint(Graphics g) {
		g.setFont(GameScreen3.font);
		view.setGraphics(g);
		view.translate(coordX, coordY);
		scenes[currentIndex].paint(view);
		// Translating back first makes the border fills below use screen coordinates. The bottom
		// and right fills are one pixel larger to cover an odd leftover pixel.
		if (coordY > 0 || coordX > 0) {
			view.translate(-coordX, -coordY);
			view.setClip(0, 0, getWidth(), getHeight());
			view.setColor(borderColor);
		}
		if (coordY > 0) {
			view.fillRect(0, 0, getWidth(), coordY);
			view.fillRect(0, 208 + coordY, getWidth(), coordY + 1);
		}
		if (coordX > 0) {
			view.fillRect(0, coordY, coordX, 208);
			view.fillRect(coordX + 176, coordY, coordX + 1, 208);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		this.scenes[this.currentIndex].keyReleased(keyCode);
	}

	protected final synchronized void keyPressed(int keyCode) {
		this.scenes[this.currentIndex].keyPressed(keyCode);
	}

	protected final synchronized void updateCurrentScene() {
		scenes[currentIndex].update();
	}

	public final void run() {
		while (!stopped) {
			long startTime = System.currentTimeMillis();
			if (!paused) {
				if (needResume) {
					resumeCurrentScene();
					needResume = false;
				}
				for (int i = 0; i <= updateDelay; i++) {
					updateCurrentScene();
				}
				repaint();
				serviceRepaints();
			}
			long renderTime = System.currentTimeMillis() - startTime;
			// A frame that took 100 ms or more starts the next one without sleeping.
			if (renderTime < sleepTime) {
				try {
					Thread.sleep(sleepTime - renderTime);
				} catch (Exception e) {
				}
			}
		}
		parent.notifyDestroyed();
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	// Returns a random value in [0, max).
	public static final int randomInt(int max) {
		if (randomGenerator == null) {
			randomGenerator = new Random(System.currentTimeMillis());
		}
		// A remainder of 0 is drawn again, so for max 3 the remainders 1 to 3 map to 0 to 2.
		int testInt = 0;
		while ((testInt = Math.abs(randomGenerator.nextInt())
				% (max + 1)) == 0) {
		}
		return testInt - 1;
	}

	public final void stop() {
		stopped = true;
	}

	protected final void hideNotify() {
		MusicPlayer.stop();
		paused = true;
		pauseCurrentScene();
	}

	protected final void showNotify() {
		if (paused) {
			paused = false;
			needResume = true;
		} else {
			// When not resuming from a pause, the offsets are recomputed for the current size with
			// a 0xFFFFFF border.
			setScreenMode(fullScreenMode, 16777215);
		}
	}

	public final void setScreenMode(boolean fullScreen, int borderColor) {
		fullScreenMode = fullScreen;
		if (fullScreenMode) {
			// On a 240x320 screen this gives coordX 32 and coordY 56. On a screen smaller than the
			// area they go negative, and paint draws no border.
			coordX = (getWidth() - 176) / 2;
			coordY = (getHeight() - 208) / 2;
			this.borderColor = borderColor;
		} else {
			coordY = 0;
			coordX = 0;
		}
	}

	protected byte currentIndex;
	protected GameScreen[] scenes;
	private SpriteRenderer view;
	private static Random randomGenerator;
	private int sleepTime;
	private MIDlet parent;
	protected boolean stopped;
	protected boolean paused;
	protected boolean needResume;
	private boolean fullScreenMode;
	private int updateDelay;
	protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int coordX;
	private int coordY;
	private int borderColor;
}
