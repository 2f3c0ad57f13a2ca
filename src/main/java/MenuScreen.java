/**
 * Runs the game's front-end screens: centered start images, a blinking continue prompt, the main
 * and in-game menus, a sound setting, the high-score table and scrolling help and info text. The
 * owner's current index picks the screen, and enter, update, paint and keyPressed each switch on
 * it, so enter must run for a screen before its items are painted or keyed. enter builds the fonts
 * and the items array. The key handlers move selected within items and ask the owner to change
 * state or mode. update runs timed screen changes and repeats a held key on the list screens.
 */
public final class MenuScreen implements GameScreen {
	private GameScreen2 owner;

	private SaveData res;

	/**
	 * Menus are matched by their exact label text in the key handlers, so a label changed here
	 * must also be changed there.
	 */
	private final static String[] MAIN_MENU = { "返回游戏", "新游戏", "高分榜", "设置",
			"帮助", "关于" },
			MAIN_MENU2 = { "返回游戏", "新游戏", "继续", "高分榜", "设置", "帮助", "关于" },
			OPTIONS_MENU = { "返回游戏", "设置", "返回菜单" };

	/**
	 * Tick counter shared by the timed screens: 0 and 1 count up to a change of state, and 2
	 * cycles it to blink the prompt.
	 */
	private int idleTicks = 0;

	private TextRenderer dialogFont, menuFont, textFont;

	private String[] items;

	/**
	 * Index into items: the shown entry on the one-line menus, and the first visible line on the
	 * scrolling lists.
	 */
	private int selected;

	private final static int FRAME_WIDTH = 176, FRAME_HEIGHT = 175;

	/**
	 * FRAME_X works out to 0, so the help and info frame starts at the left screen edge.
	 */
	private final static int FRAME_X = (FRAME_WIDTH - FRAME_WIDTH) / 2,
			FRAME_Y = 20;

	/**
	 * Upper limit used by handleListKey when scrolling down; set in enter from the text font's row
	 * pitch.
	 */
	private int scrollStep;

	/**
	 * Key to repeat while it is held, or -9999 once it has been released.
	 */
	private int pendingKey;

	/**
	 * Ticks left before update repeats pendingKey.
	 */
	private int keyDelay;

	public MenuScreen(GameScreen2 owner, SaveData res) {
		this.owner = owner;
		this.res = res;
	}

	public final void enter() {
		dialogFont = new TextRenderer((short) 21, SaveData.widthsB, (byte) 5,
				SaveData.upperChars);
		menuFont = new TextRenderer((short) 20, SaveData.widthsA, (byte) 11,
				SaveData.alphaNumChars);
		menuFont.setKerning(1);
		new TextRenderer((short) 25, SaveData.widthsD,
				(byte) 7, SaveData.digitChars);
		textFont = new TextRenderer((short) 24, SaveData.widthsC, (byte) 9,
				SaveData.fullChars);
		// Row pitch is spacing + 12, the same pitch paintList uses; with a spacing of 12 this is
		// 175 / 24 = 7.
		this.scrollStep = FRAME_HEIGHT
				/ (this.textFont.getSpacing() + 1 + 5 + 6);
		// Indexes 0 to 2 need no items, because their screens draw only images and the prompt.
		switch (this.owner.getCurrentIndex()) {
		case 0:
		default:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			// Mode 1 is set by the in-game menu's return-to-menu choice, so only then does the
			// list start with the return-to-game entry; the continue entry appears only when the
			// "Characters" store exists.
			if (this.owner.getMode() == 1) {
				if (RecordStores.exists("Characters")) {
					this.items = MAIN_MENU2;
				} else {
					this.items = MAIN_MENU;
				}
			} else if (RecordStores.exists("Characters")) {
				this.items = new String[] { "新游戏", "继续", "高分榜", "设置",
						"帮助", "关于" };
			} else {
				this.items = new String[] { "新游戏", "高分榜", "设置", "帮助", "关于" };
			}
			break;
		case 4:
		case 5:
			// A single entry whose suffix shows the current sound setting; handleSoundToggle
			// changes only this text until the exit key applies it.
			this.items = new String[1];
			this.items[0] = "声音";
			if (MusicPlayer.isEnabled()) {
				this.items[0] = this.items[0] + " 开";
			} else {
				this.items[0] = this.items[0] + " 关";
			}
			break;
		case 6:
			this.items = OPTIONS_MENU;
			break;
		case 7:
			// Names for the high-score table; paintHighScores pairs each with the score at the
			// same index.
			this.items = this.res.getHighScoreNames();
			break;
		case 8:
			this.items = this.textFont
					.wrapText(
							("游戏玩法\n"
									+ "　　根据2个骰子\n"
									+ "的点数和前进。如\n"
									+ "果2个骰子的掷点\n"
									+ "数相同，你将可以\n"
									+ "再掷一次。\n"
									+ "　　在你到达之处\n"
									+ "，你可以获得特权\n"
									+ "（买道具，修建墓\n"
									+ "地，幸运事件）或\n"
									+ "罚款（上缴祭品、\n"
									+ "倒霉事件、叛入监\n"
									+ "禁）。如果你结束\n"
									+ "了一圈游戏，你将\n"
									+ "从亡灵处得到额外\n" + "的奖金。\n" + "　　想成为墓地的\n"
									+ "主人，你应该投资\n"
									+ "钻石在墓地上或者\n"
									+ "寄希望于魔法卡片\n"
									+ "。如果所有的对手\n"
									+ "都承认破产，那么\n"
									+ "你将主宰整个墓场\n"
									+ "。如果你的资本用\n"
									+ "完了，那么游戏也\n"
									+ "就结束了。\n"
									+ "　　建设墓地：例\n"
									+ "如雕像、庙宇来向\n"
									+ "亡灵祈祷或升级你\n"
									+ "现有的墓地。\n"
									+ "你可以根据现值卖\n"
									+ "掉你所有的墓地。\n"
									+ "高一层次的墓地可\n"
									+ "以以更好的价格出\n" + "售。\n" + "　　如果别人踏上\n"
									+ "你的墓地，他要根\n"
									+ "据当前标准上缴祭\n"
									+ "品，反之亦然。如\n"
									+ "果你在同一条街上\n"
									+ "有2处以上的墓地，\n"
									+ "则对手将上缴更多\n"
									+ "的祭品。机遇盒。当\n"
									+ "你得到机遇盒，可\n"
									+ "能获得幸运事件或\n"
									+ "倒霉事件。\n" + "　　魔法卡片是对\n"
									+ "付对手和保护自己\n" + "的诀窍。卡片应该\n"
									+ "保存到有需要的时\n" + "候使用。\n" + "键盘：\n"
									+ "左软键－游戏菜单\n" + "右软键－暂停\n"
									+ "1键－查看对手\n" + "方向键－移动光标\n"
									+ "2，4，6，8－移动光标\n"
									+ "确定键-确定\n" + "5键－确定\n")
									.toCharArray(),
							20);
			break;
		case 9:
			// Wrapped to FRAME_WIDTH - 15, which is 161.
			this.items = this.textFont.wrapText(("示例游戏\n"
					+ "工作室\n" + "客服邮箱：\n" + "support@studio.example\n"
					+ "客服电话:\n" + "000-00000000\n").toCharArray(),
					FRAME_WIDTH - 15);
		}

	}

	public final void pause() {
	}

	public final void resume() {
	}

	public final void update() {
		switch (this.owner.getCurrentIndex()) {
		case 0:
			// Moves to state 1 on the 21st tick and clears the counter for the next screen.
			if (++this.idleTicks > 20) {
				this.idleTicks = 0;
				this.owner.setState((byte) 1);
			}
			break;
		case 1:
			if (++this.idleTicks > 20) {
				this.owner.setState((byte) 2);
			}
			break;
		case 2:
			// Cycles 0 to 9; paintContinuePrompt draws the text for values 0 to 6, so it shows for
			// 7 of every 10 ticks.
			++this.idleTicks;
			this.idleTicks %= 10;
			break;
		case 3:
		default:
			break;
		case 4:
		case 5:
			break;
		case 6:
			break;
		case 7:
		case 8:
		// keyPressed rearms keyDelay to 5 each time it runs, so a held key repeats every 5 ticks
		// until keyReleased stores -9999.
		case 9:
			// repeat the held key once the delay has run out
			if (this.pendingKey != -9999
					&& this.keyDelay > 0
					&& --this.keyDelay == 0)
				this.keyPressed(this.pendingKey);
		}

	}

	public final void paint(SpriteRenderer graphics) {
		switch (this.owner.getCurrentIndex()) {
		case 0:
			this.paintSplash(graphics, 30);
			break;
		case 1:
			this.paintSplash(graphics, 0);
			break;
		case 2:
			this.paintContinuePrompt(graphics);
			break;
		case 3:
			this.paintOptions(graphics);
			break;
		case 4:
		case 5:
			this.paintSwitchList(graphics);
			break;
		case 6:
			this.paintCharacterSelect(graphics);
			break;
		case 7:
			this.paintHighScores(graphics);
			break;
		case 8:
			this.paintAbout(graphics);
			break;
		case 9:
			this.paintInfo(graphics);
		}

	}

	/**
	 * Draws a full-screen yes/no question. The title's y is (208 - spacing) >> 1, because
	 * subtraction binds tighter than the shift; the two answers sit at the bottom corners.
	 */
	private void paintSoundPrompt(SpriteRenderer graphics) {
		TextRenderer promptFont;
		(promptFont = new TextRenderer((short) 26, SaveData.widthsE,
				(byte) 8, SaveData.textChars)).setKerning(-1);
		graphics.setColor(10409443);
		graphics.fillRect(0, 0, 176, 208);
		promptFont
				.drawAligned(graphics, 88, 208 - this.textFont.getSpacing()
						>> 1, "开启声音?", (byte) 1);
		promptFont.drawAligned(
				graphics,
				176 - this.textFont.measureString("否") / 2,
				208 - this.textFont.getSpacing() - 2, "否", (byte) 2);
		promptFont
				.drawCentered(
						graphics,
						4,
						208 - this.textFont.getSpacing() - 2,
						"是");
	}

	private void paintSplash(SpriteRenderer graphics, int imageIndex) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, 176, 208);
		// Centers the image. With a width of 100 the x is (176 - 100) >> 1 = 38.
		graphics.drawImage(imageIndex, 176
				- graphics.imageWidth(imageIndex) >> 1, 208
				- graphics.imageHeight(imageIndex) >> 1);
	}

	private void paintContinuePrompt(SpriteRenderer graphics) {
		graphics.drawImage(1, 0, 0);
		if (this.idleTicks <= 6) {
			this.menuFont.drawAligned(graphics, 88, 156, "按任意键继续",
					(byte) 1);
		}
	}

	/**
	 * The 101 by 22 clip shows only one band of image 16 as the selection bar. The arrows beside
	 * it appear only when there is an earlier or a later entry.
	 */
	private void paintOptions(SpriteRenderer graphics) {
		MusicPlayer.stop();
		graphics.drawImage(1, 0, 0);
		graphics.setClip(37, 119, 101, 22);
		graphics.drawImage(16, 37, 101);
		this.menuFont.drawAligned(graphics, 88, 123, this.items[this.selected],
				(byte) 1);
		if (this.selected != 0) {
			graphics.setClip(46, 124, 6, 7);
			graphics.drawImage(15, 13, 96);
		}

		if (this.selected != this.items.length - 1) {
			graphics.drawFrame(15, 123, 124, 6, 7, -33, -28, 1);
		}

		// Both soft-key plates come from image 18: the left one drawn directly, the right one as a
		// 45 by 15 frame at x 131.
		graphics.setClip(0, 193, 45, 15);
		graphics.drawImage(18, 0, 193);
		graphics.drawFrame(18, 176 - 45, 193,
				45, 15, 0, 0, 1);
		this.paintSoftKeys(graphics, "选择", "退出");
	}

	/**
	 * Index 5 skips the background image and draws over whatever is already on screen.
	 */
	private void paintSwitchList(SpriteRenderer graphics) {
		if (this.owner.getCurrentIndex() == 4) {
			graphics.drawImage(1, 0, 0);
		}

		graphics
				.setClip(37, 119, 101, 22);
		graphics.drawImage(16, 37, 101);
		this.menuFont.drawAligned(graphics, 88, 122, this.items[this.selected],
				(byte) 1);
		if (this.selected != 0) {
			graphics.setClip(46, 124, 6, 7);
			graphics.drawImage(15, 13, 96);
		}

		if (this.selected != this.items.length - 1) {
			graphics.drawFrame(15, 123, 124, 6, 7, -33, -28, 1);
		}

		graphics.setClip(0, 193, 45, 15);
		graphics.drawImage(18, 0, 193);
		graphics.drawFrame(18, 176 - 45, 193,
				45, 15, 0, 0, 1);
		this.paintSoftKeys(graphics, "切换", "确定");
	}

	/**
	 * Tiles image 19 in 32-pixel steps over the whole screen: x runs 0 to 160 and y runs 0 to 192.
	 */
	private void paintCharacterSelect(SpriteRenderer graphics) {
		MusicPlayer.stop();

		for (int x = 0; x < 176; x += 32) {
			for (int y = 0; y < 208; y += 32) {
				graphics.drawImage(19, x, y);
			}
		}

		graphics.setClip(0, 193, 45, 15);
		graphics.drawImage(18, 0, 193);
		graphics.setClip(37, 119, 101, 22);
		graphics.drawImage(16, 37, 101);
		graphics.setClip(0, 0, 176, 208);
		this.paintButtons(graphics, null, "选择");
		this.menuFont.drawAligned(graphics, 88, 122, this.items[this.selected],
				(byte) 1);
		if (this.selected != 0) {
			graphics.setClip(46, 124, 6, 7);
			graphics.drawImage(15, 13, 96);
		}

		if (this.selected != this.items.length - 1) {
			graphics.drawFrame(15, 123, 124, 6, 7, -33, -28, 1);
		}

	}

	/**
	 * Expects getHighScores to return at least as many entries as items holds. Row i is drawn at y
	 * = 105 + 17 * i, so row 2 lands at 139.
	 */
	private void paintHighScores(SpriteRenderer graphics) {
		graphics.drawImage(1, 0, 0);
		short[] scores = this.res.getHighScores();
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(55, 82, 127);
		graphics.fillRoundRect(15, 84, 139, 110, 2, 2);
		graphics.setColor(255, 255, 199);
		graphics.fillRoundRect(16, 85, 137, 108, 2, 2);
		graphics.setColor(255, 225, 40);
		graphics.fillRoundRect(17, 86, 135, 106, 2, 2);
		graphics.setColor(77, 182, 168);
		graphics.drawRect(18, 87, 132, 103);
		this.menuFont.drawCentered(graphics,
				(176 - this.menuFont.measureString("高分榜")) / 2,
				(208 - this.menuFont.getSpacing()) / 2 - 10, "高分榜");

		for (int i = 0; i < this.items.length; ++i) {
			this.textFont.drawCentered(graphics, 48, 110 + i * 17 - 5,
					this.items[i]);
			this.textFont.drawCentered(graphics, 112, 110 + i * 17 - 5,
					scores[i] + "");
		}

		this.paintButtons(graphics, "返回", null);
	}

	/**
	 * The labels are passed to paintSoftKeys as (left, right). A null label skips both its plate
	 * and its text.
	 */
	public void paintButtons(SpriteRenderer graphics, String rightLabel,
			String leftLabel) {
		graphics.setClip(0, 193, 45, 15);
		if (leftLabel != null) {
			graphics.drawImage(18, 0, 193);
		}

		if (rightLabel != null) {
			graphics.drawFrame(18, 176 - 45, 193,
					45, 15, 0, 0, 1);
		}

		this.paintSoftKeys(graphics, leftLabel, rightLabel);
	}

	private void paintAbout(SpriteRenderer graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 19);
		graphics.drawImage(16, 0, -40);
		if (this.owner.currentIndex == 8) {
			this.menuFont.drawAligned(graphics, 88, 2, "帮助", (byte) 1);
		} else {
			this.menuFont.drawAligned(graphics, 88, 2, "关于", (byte) 1);
		}

		this.paintFrame(graphics, this.FRAME_X, this.FRAME_Y, FRAME_WIDTH,
				FRAME_HEIGHT);
		this.paintList(graphics, this.FRAME_X, this.FRAME_Y, FRAME_WIDTH,
				FRAME_HEIGHT);
		this.paintButtons(graphics, "返回", null);
	}

	private void paintInfo(SpriteRenderer graphics) {
		this.paintAbout(graphics);
	}

	private void paintList(SpriteRenderer graphics, int x, int y, int width,
			int height) {
		int line = this.selected;

		// at most 8 lines are visible starting at the selected one
		while (line < this.selected + 8
				&& line < this.items.length) {
			this.textFont.drawCentered(graphics, x + 4 + 83, y + 4
					+ (line - this.selected)
					* (this.textFont.getSpacing() + 1 + 5 + 6), this.items[line]);
			++line;
		}

		if (this.selected < this.items.length - 8) {
			graphics.drawFrame(15, x + width - 10,
					y + height - 10, 5, 3, 0, -30, 2);
		}

		if (this.selected != 0) {
			graphics.setClip(x + width - 10, y + 5, 5, 3);
			graphics.drawImage(15, x + width - 10, y + 5 - 30);
		}

	}

	/**
	 * Outer fill in the border color, then an inset fill that leaves a one-pixel border.
	 */
	private void paintFrame(SpriteRenderer graphics, int x, int y, int w, int h) {
		graphics.setColor(55, 82, 127);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(255, 225, 40);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * Both labels share one baseline, 15 pixels above the font's bottom row. The left label's x is
	 * 22 minus the width of "选择", not of the label itself, and the right label is aligned at x
	 * 154.
	 */
	private void paintSoftKeys(SpriteRenderer graphics, String score,
			String button) {
		if (button != null) {
			this.dialogFont.drawAligned(graphics, 154, 208
					- this.dialogFont.getSpacing() - 2 - 5 - 8, button,
					(byte) 1);
		}

		if (score != null) {
			this.dialogFont.drawCentered(graphics, 22
					- this.dialogFont.measureString("选择"), 208
					- this.dialogFont.getSpacing() - 2 - 5 - 8, score);
		}

	}

	public final void keyReleased(int key) {
		// Only the sentinel changes; keyDelay keeps counting down, but update ignores it while
		// pendingKey is -9999.
		this.pendingKey = -9999;
	}

	public final void keyPressed(int key) {
		// Recorded before dispatch, so the repeat in update replays this same call.
		this.pendingKey = key;
		this.keyDelay = 5;
		switch (this.owner.getCurrentIndex()) {
		case 0:
			this.handleSoundPrompt(key);
			break;
		case 1:
			break;
		case 2:
			this.owner.setState((byte) 3);
			break;
		case 3:
			this.handleMainMenuKey(key);
			break;
		case 4:
		case 5:
			this.handleSoundToggle(key);
			break;
		case 6:
			this.handleOptionsKey(key);
			break;
		case 7:
		case 8:
		case 9:
			this.handleListKey(key);
		}

	}

	/**
	 * -7 turns sound off and -6 turns it on, and both move to state 1; any other key is ignored.
	 */
	private void handleSoundPrompt(int key) {
		switch (key) {
		case -7:
			MusicPlayer.setEnabled(false);
			this.owner.setState((byte) 1);
			break;
		case -6:
			MusicPlayer.setEnabled(true);
			this.owner.setState((byte) 1);
		}

	}

	/**
	 * -7 stops the owner. The select keys (-6, -5, 53) dispatch on the label text of the shown
	 * entry. The three game entries set modes 2, 0 or 3 before moving to state 11.
	 */
	private void handleMainMenuKey(int key) {
		String choice;
		switch (key) {
		case -7:
			this.owner.stop();
			return;
		case -6:
		case -5:
		case 53:
			if ((choice = this.items[this.selected]).equals("返回游戏")) {
				this.owner.setMode((byte) 2);
				this.owner.setState((byte) 11);
			} else if (choice.equals("新游戏")) {
				this.owner.setMode((byte) 0);
				this.owner.setState((byte) 11);
			} else if (choice.equals("继续")) {
				this.owner.setMode((byte) 3);
				this.owner.setState((byte) 11);
			} else if (choice.equals("高分榜")) {
				this.owner.setState((byte) 7);
			} else if (choice.equals("设置")) {
				this.owner.setState((byte) 4);
			} else if (choice.equals("帮助")) {
				this.owner.setState((byte) 8);
			} else if (choice.equals("关于")) {
				this.owner.setState((byte) 9);
			}
			break;
		default:
			break;
		case -4:
		case 54:
			// Moving stops at the ends rather than wrapping.
			if (this.selected < this.items.length - 1) {
				++this.selected;
			}
			break;
		case -3:
		case 52:
			if (this.selected > 0) {
				--this.selected;
			}
		}

	}

	/**
	 * Only the -7 key writes the edited label to MusicPlayer and leaves. It returns to state 3
	 * from index 4, or to state 6 from index 5.
	 */
	private void handleSoundToggle(int key) {
		switch (key) {
		case -7:
			boolean enabled = MusicPlayer.isEnabled();
			// The setting changes only when the label and the current setting differ.
			if (!enabled && this.items[0].endsWith(" 开")) {
				MusicPlayer.setEnabled(true);
			} else if (enabled && this.items[0].endsWith(" 关")) {
				MusicPlayer.setEnabled(false);
			}

			switch (this.owner.getCurrentIndex()) {
			case 4:
				this.owner.setState((byte) 3);
				break;
			case 5:
				this.owner.setState((byte) 6);
			}
			break;
		case -6:
		case -5:
		case 53:
			if (this.selected == 0) {
				if (this.items[0].endsWith(" 关")) {
					this.items[0] = "声音 开";
				} else {
					this.items[0] = "声音 关";
				}
			}
			break;
		case -3:
		case 52:
			if (this.selected > 0) {
				--this.selected;
			}
			break;
		case -4:
		case 54:
			if (this.selected < this.items.length - 1) {
				++this.selected;
			}
		}

	}

	/**
	 * The return-to-menu choice sets mode 1 before state 3, so the main menu's enter adds the
	 * return-to-game entry.
	 */
	private void handleOptionsKey(int key) {
		String choice;
		switch (key) {
		case -6:
		case -5:
		case 53:
			if ((choice = this.items[this.selected]).equals("返回游戏")) {
				this.owner.setMode((byte) 2);
				this.owner.setState((byte) 11);
			} else if (choice.equals("设置")) {
				this.owner.setState((byte) 5);
			} else if (choice.equals("返回菜单")) {
				this.owner.setMode((byte) 1);
				this.owner.setState((byte) 3);
			}
			break;
		default:
			break;
		case -4:
		case 54:
			if (this.selected < this.items.length - 1) {
				++this.selected;
			}
			break;
		case -3:
		case 52:
			if (this.selected > 0) {
				--this.selected;
			}
		}

	}

	private void handleListKey(int key) {
		switch (key) {
		case -7:
			this.owner.setState((byte) 3);
			break;
		default:
			break;
		case -2:
		case 56:
			// Scrolling stops at items.length - scrollStep. With 20 lines and a scrollStep of 7,
			// selected stops at 13.
			if (this.selected < this.items.length - this.scrollStep) {
				++this.selected;
			}
			break;
		case -1:
		case 50:
			if (this.selected > 0) {
				--this.selected;
			}
		}

	}
}
