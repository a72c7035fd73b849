/*
 * Runs every menu and dialog screen of the game in one class. Each screen is a MenuScreen instance
 * held by Engine, and handleInput and paint choose their behaviour by comparing this against those
 * instances. handleInput moves the cursor with repeated keys and goes back to parent on key 128.
 * On key 16 or 64 it acts on the chosen item, usually through Engine.pushMenu or by starting the
 * game. paint draws the matching background, text and items through the static drawing helpers.
 * Shop, scroll and layout state are static, so all screens share them, and needsLayout must be set
 * before a text screen is shown so its wrapping is built on the next paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu and dialog screens: main, pause, level select, options, help, credits,
 * shop, confirm, text, game-over, info and hint screens.
 *
 * <p>Each screen is a singleton held by {@link Engine}; input and drawing are
 * dispatched on which of those screens this instance is.
 */
public final class MenuScreen {

	/**
	 * Used for the language list, the sound prompt's brand image and config loading. paint and
	 * handleInput dereference it once their checks reach the sound prompt, so it must be set
	 * before then.
	 */
	public static Engine engine;

	/**
	 * True while options or help were opened from the pause menu. Those screens then draw the
	 * small panel and soft keys instead of the full background. Key 128 clears it.
	 */
	private static boolean altBgFlag;
	/**
	 * Shop slot on view, kept from 0 to 4 by wrapping at both ends. It indexes ownedSlots,
	 * slotPrices and both thumbnail arrays.
	 */
	private static int shopSlot;
	/**
	 * Set when a purchase fails for lack of money. The shop then shows its low-cash text until 20
	 * frames pass or a key clears it.
	 */
	private static boolean lowCashShown;
	/**
	 * True between the first and second press of a buy. While it is set, left and right leave the
	 * slot alone and key 128 only closes the prompt.
	 */
	private static boolean buyPromptOpen;

	/** Price of each of the five shop slots. */
	private final int[] slotPrices = new int[] { 80, 60, 30, 100, 100 };

	/** Display names for each shop slot, shown once the slot is owned. */
	public static String[] slotNames = new String[5];

	/** Flavour text for each shop slot. */
	public static String[] slotDescriptions = new String[5];

	/**
	 * Frame count at a reference moment. The low-cash timeout and the credits scroll both measure
	 * frames elapsed since it.
	 */
	private static int lastTick;
	/**
	 * Manual scroll offset of a text screen in pixels, zero or negative. It is added to the top of
	 * the text area.
	 */
	private static int scrollY;
	/**
	 * Number of wrapped lines from the last layout. A value of 0 makes drawScrollingText draw
	 * nothing.
	 */
	private static int lineCount;
	/**
	 * Asks the next drawScrollingText call to rewrap its text and reset the scroll. It is set when
	 * a text screen is entered and cleared by that call and by key 128.
	 */
	public static boolean needsLayout;

	/**
	 * Cursor position in items. handleInput keeps it between 0 and items.length - 1 by wrapping.
	 */
	public int selectedIndex;
	/**
	 * Screen that key 128 and the confirm dialogs' second choice return to. When it is null, key
	 * 128 does nothing on most screens.
	 */
	public MenuScreen parent;
	public int kind;
	public String title;
	public String[] items;

	public MenuScreen(String titleText, String[] items, int type) {
		this.title = titleText;
		this.items = items;
		this.kind = type;
	}

	private int itemCount() {
		return items.length;
	}

	/**
	 * Handles one frame of input for whichever screen this is. Per-screen upkeep runs first. Then
	 * at most one key is acted on, tested in this order: up, down, back, left or right, and key 16
	 * or 64.
	 */
	public final void handleInput() {
		if (this == Engine.mainMenu) {
			// In god mode the main menu jumps straight to level 8, which the next level load
			// saves. The new-game confirm is made current only while buildMainMenu runs, and then
			// the main menu is restored.
			if (Engine.cheatActive && Level.levelIndex != 8) {
				Level.levelIndex = 8;
				Level.maxLevelReached = 8;
				Engine.savedFlags[0] = (byte) Level.maxLevelReached;
				Engine.beginTransition(false, 0);
				Engine.currentMenu = Engine.newGameMenu;
				Engine.buildMainMenu();
				Engine.currentMenu = Engine.mainMenu;
			}

			// Restarts the menu music whenever it has stopped, so it keeps playing while the main
			// menu is open.
			if (!SoundPlayer.isPlaying(true)) {
				SoundPlayer.play(131075);
			}
		} else if (this == Engine.shopMenu && lowCashShown) {
			// The low-cash message times out 20 frames after the failed purchase stored lastTick.
			if (Engine.frameCount - lastTick > 20) {
				lowCashShown = false;
			}
		}

		// Up wraps from the first item to the last: with three items, index 0 becomes 2.
		if (Engine.tryKeyRepeat(1)) {
			--selectedIndex;
			if (selectedIndex < 0) {
				selectedIndex = itemCount() - 1;
			}
		} else if (Engine.tryKeyRepeat(2)) {
			int totalItems = itemCount();
			++selectedIndex;
			if (selectedIndex > totalItems - 1) {
				selectedIndex = 0;
			}
		} else if (Engine.tryKeyRepeat(128)) {
			// Back clears the panel look and any pending layout before the screen is left.
			altBgFlag = false;
			needsLayout = false;
			if (this == Engine.shopMenu) {
				// Leaving the shop, or only closing its prompt, writes records 2 and 1 first, so a
				// purchase is stored either way.
				Engine.saveRecord(2);
				Engine.saveRecord(1);
				if (buyPromptOpen) {
					buyPromptOpen = false;
					return;
				}
			}

			// The demo buy screen always goes back to the main menu, whatever its parent is.
			if (this == Engine.demoBuyMenu) {
				Engine.pushMenu(Engine.mainMenu);
				return;
			}

			if (this.parent != null) {
				Engine.pushMenu(this.parent);
				return;
			}
		} else if (!Engine.tryKeyRepeat(16) && !Engine.tryKeyRepeat(64)) {
			if (Engine.tryKeyRepeat(4)) {
				// Left and right page through the five shop slots only while no buy prompt is
				// open. Either key also dismisses the low-cash text.
				if (this == Engine.shopMenu && !buyPromptOpen) {
					--shopSlot;
					if (shopSlot < 0) {
						shopSlot = 4;
					}

					if (lowCashShown) {
						lowCashShown = false;
						return;
					}
				}
			} else if (Engine.tryKeyRepeat(8) && this == Engine.shopMenu && !buyPromptOpen) {
				++shopSlot;
				if (shopSlot > 4) {
					shopSlot = 0;
				}

				if (lowCashShown) {
					lowCashShown = false;
				}
			}
		} else if (this == Engine.mainMenu) {
			// Main menu entries are matched by their text, not their position, so every item
			// string must equal the Engine.getString entry it is tested against.
			if (items[selectedIndex].equals(Engine.getString(3))) {
				Engine.pushMenu(Engine.levelMenu);
				// The level list opens with its cursor on the current level.
				Engine.levelMenu.selectedIndex = Level.levelIndex;
			} else if (items[selectedIndex].equals(Engine.getString(4))) {
				// With no level reached yet, the game starts from level 0 at once. Otherwise the
				// new-game menu asks first, with its cursor on item 1.
				if (Level.maxLevelReached == 0) {
					Level.levelIndex = 0;
					Level.maxLevelReached = 0;
					Engine.savedFlags[0] = 0;
					this.parent = null;
					Engine.resetGame();
				} else {
					Engine.pushMenu(Engine.newGameMenu);
					Engine.newGameMenu.selectedIndex = 1;
				}
			} else if (items[selectedIndex].equals(Engine.getString(9))) {
				// Entering the shop starts at slot 0 with no prompt or message, drops pending
				// input and loads record 2 before the shop is shown.
				shopSlot = 0;
				buyPromptOpen = false;
				lowCashShown = false;
				Engine.clearInput();
				Engine.loadRecord(2);
				Engine.pushMenu(Engine.shopMenu);
			} else if (items[selectedIndex].equals(Engine.getString(6))) {
				Engine.pushMenu(Engine.optionsMenu);
				Engine.optionsMenu.selectedIndex = 0;
			} else if (items[selectedIndex].equals(Engine.getString(7))) {
				Engine.pushMenu(Engine.helpMenu);
				needsLayout = true;
			} else if (items[selectedIndex].equals(Engine.getString(8))) {
				// Credits scroll by the frames elapsed since lastTick, so setting it here starts
				// the text at the bottom of its area.
				lastTick = Engine.frameCount;
				needsLayout = true;
				Engine.pushMenu(Engine.creditsMenu);
			} else if (items[selectedIndex].equals(Engine.getString(10))) {
				// The exit confirm opens on item 1, so an immediate press returns to the parent
				// instead of stopping the loop.
				Engine.exitMenu.selectedIndex = 1;
				Engine.pushMenu(Engine.exitMenu);
			} else if (items[selectedIndex].equals(Engine.getString(92))) {
				// demoMode 1 shows the link text on its own screen. Any other value plays
				// dispatchAudio(1) and passes Engine.demoUrl to showMessage.
				if (Engine.demoMode == 1) {
					Engine.pushMenu(Engine.demoUrlMenu);
					needsLayout = true;
				} else {
					GameScreen.dispatchAudio(1);
					Engine.showMessage(Engine.demoUrl);
				}
			} else if (items[selectedIndex].equals(Engine.getString(86))) {
				Engine.pushMenu(Engine.demoExitMenu);
			} else if (items[selectedIndex].equals(Engine.getString(93))) {
				if (Engine.upSellMode == 1) {
					Engine.pushMenu(Engine.upSellMenu);
					needsLayout = true;
				} else {
					GameScreen.dispatchAudio(1);
					Engine.showMessage(Engine.upSellUrl);
				}
			}
		} else if (this == Engine.newGameMenu) {
			// Item 0 wipes progress back to level 0 and starts the game. Item 1 goes back.
			if (selectedIndex == 0) {
				Level.levelIndex = 0;
				Level.maxLevelReached = 0;
				Engine.savedFlags[0] = 0;
				this.parent = null;
				Engine.resetGame();
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.pushMenu(this.parent);
			}
		} else if (this == Engine.levelMenu) {
			// The cursor index is used directly as the level index, so the level list must have
			// one item per level in order.
			Level.levelIndex = selectedIndex;
			Engine.resetGame();
		} else if (this == Engine.shopMenu) {
			// Slots already owned (ownedSlots not 0) ignore select, so a slot can never be bought
			// twice.
			if (Engine.ownedSlots[shopSlot] == 0) {
				if (lowCashShown) {
					lowCashShown = false;
					return;
				}

				// Buying takes two presses. The first opens the confirm prompt (buyPromptOpen) with
				// the cursor on item 1. The second press buys only if item 0 is chosen; any other
				// choice just closes the prompt.
				if (buyPromptOpen) {
					if (selectedIndex == 0) {
						if (Engine.cheatActive) {
							Engine.savedFlags[1] = 99;
						}

						// Money is kept as two save bytes, hundreds in savedFlags[2] and units in
						// savedFlags[1]. With 2 and 30 the balance is 230, so a price of 80 leaves
						// 150 and the purchase goes ahead.
						if (Engine.savedFlags[2] * 100 + Engine.savedFlags[1] - slotPrices[shopSlot] < 0) {
							buyPromptOpen = false;
							lowCashShown = true;
							lastTick = Engine.frameCount;
							return;
						}

						// When the units cover the price they are reduced directly; otherwise a
						// hundred is borrowed. With hundreds 2, units 30 and price 80, the units
						// become 100 - (80 - 30) = 50 and the hundreds 1.
						if (Engine.savedFlags[1] >= slotPrices[shopSlot]) {
							Engine.savedFlags[1] -= slotPrices[shopSlot];
						} else {
							Engine.savedFlags[1] = (byte) (100 - (slotPrices[shopSlot] - Engine.savedFlags[1]));
							Engine.savedFlags[2]--;
						}

						// Marking the slot owned switches drawSlot to its name and description and
						// removes the highlight bar.
						Engine.ownedSlots[shopSlot] = 1;
						buyPromptOpen = false;
					} else {
						buyPromptOpen = false;
					}

					return;
				} else {
					Engine.shopMenu.selectedIndex = 1;
					buyPromptOpen = true;
					return;
				}
			}
		} else if (this == Engine.optionsMenu) {
			if (selectedIndex == 0) {
				// Each toggle swaps the item text between strings 21 and 22 for sound, or 23 and
				// 24 for vibration, so the label shows the new state.
				if (Engine.soundOn) {
					Engine.soundOn = false;
					items[selectedIndex] = Engine.getString(22);
					SoundPlayer.stopPlayer(true);
				} else {
					Engine.soundOn = true;
					items[selectedIndex] = Engine.getString(21);
					SoundPlayer.play(131085);
				}
			} else if (selectedIndex == 1) {
				if (Engine.vibrationOn) {
					Engine.vibrationOn = false;
					items[selectedIndex] = Engine.getString(24);
				} else {
					Engine.vibrationOn = true;
					items[selectedIndex] = Engine.getString(23);
					GameScreen.vibrate(300);
				}
				Engine.saveRecord(0);
			}
		} else if (this == Engine.helpMenu) {
			return;
		} else if (this == Engine.creditsMenu) {
			return;
		} else if (this == Engine.exitMenu) {
			if (selectedIndex == 0) {
				this.parent = null;
				Engine.stopLoop();
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.pushMenu(this.parent);
			}
		} else if (this == Engine.pauseMenu) {
			// Resume hands control back to the game and sets timeStart so that frameCount -
			// timeStart equals timeLimit - timeLeft. With a limit of 1000, 400 left and frame
			// 5000, timeStart becomes 4400 and 600 frames count as elapsed.
			if (items[selectedIndex].equals(Engine.getString(12))) {
				Engine.clearInput();
				GameScreen.dispatchAudio(2);
				Engine.gameMode = 100;
				Level.needsRedraw = true;
				Level.pauseMenuOpen = false;
				Engine.gameState.cameraFrozen = false;
				Level.timeStart = Engine.frameCount + Level.timeLeft - Level.timeLimit;
			} else if (items[selectedIndex].equals(Engine.getString(13))) {
				// failCount rises as soon as restart is picked, before the confirm, so it also
				// counts when the player then backs out.
				Level.failCount++;
				Engine.pushMenu(Engine.confirmRestartMenu);
				Engine.confirmRestartMenu.selectedIndex = 1;
			} else if (items[selectedIndex].equals(Engine.getString(6))) {
				// Options and help opened from here use the panel look.
				altBgFlag = true;
				Engine.pushMenu(Engine.optionsMenu);
				Engine.optionsMenu.selectedIndex = 0;
			} else if (items[selectedIndex].equals(Engine.getString(7))) {
				Engine.pushMenu(Engine.helpMenu);
				needsLayout = true;
				altBgFlag = true;
			} else if (items[selectedIndex].equals(Engine.getString(2))) {
				Engine.pushMenu(Engine.confirmQuitMenu);
				Engine.confirmQuitMenu.selectedIndex = 1;
			}
		} else if (this == Engine.confirmRestartMenu) {
			if (selectedIndex == 0) {
				// Restart frees the current game before resetting it.
				this.parent = null;
				Engine.releaseGame();
				Engine.resetGame();
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.pushMenu(this.parent);
			}
		} else if (this == Engine.confirmQuitMenu) {
			if (selectedIndex == 0) {
				// Quitting frees the game, rebuilds the main menu and reloads images before
				// choosing which screen to show.
				this.parent = null;
				Level.pauseMenuOpen = false;
				Engine.releaseGame();
				Engine.buildMainMenu();
				Engine.loadImages();
				if (Engine.demoMode == 0) {
					Engine.pushMenu(Engine.mainMenu);
					Engine.currentMenu.selectedIndex = 0;
				} else {
					needsLayout = true;
					Engine.pushMenu(Engine.demoBuyMenu);
				}

				// The fade runs after the screen change, whichever of the two screens was chosen.
				Engine.beginTransition(false, 0);
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.pushMenu(this.parent);
			}
		} else if (this == Engine.soundPromptMenu) {
			if (selectedIndex == 0) {
				// Choice 0 turns sound on and updates the options label to match. Either choice
				// then loads the brand image.
				Engine.soundOn = true;
				Engine.optionsMenu.items[0] = Engine.getString(21);
			}
			engine.loadBrandImage();
		} else if (this == engine.languageMenu) {
			// The chosen index picks the language name whose config is loaded before the main menu
			// appears.
			engine.loadConfig(engine.langNames[selectedIndex]);
			Engine.showMainMenu();
			Engine.soundPromptMenu.parent = null;
		} else if (this == Engine.demoExitMenu) {
			// Leaving the demo resets progress to level 0 and starts the game.
			Level.levelIndex = 0;
			Level.maxLevelReached = 0;
			Engine.savedFlags[0] = 0;
			Engine.resetGame();
		} else if (this == Engine.demoBuyMenu) {
			// Only demoMode 2 opens the link from here.
			if (Engine.demoMode == 2) {
				Engine.showMessage(Engine.demoUrl);
			}
		} else if (this == Engine.upSellMenu) {
			return;
		}
	}

	/**
	 * Draws this screen back to front: background first, then text and items, then soft keys or
	 * the frame on top.
	 */
	public final void paint(Graphics g) {
		if (this == Engine.pauseMenu) {
			drawPanel(g);
			drawItems(g, 100);
			Engine.paintSoftKeys(g, 2, 0, 2);
		} else if (this == Engine.mainMenu) {
			drawGradientBackground(g);
			drawItems(g, 70);
			Engine.paintFrame(g, 2);
			if (Engine.cheatActive) {
				// God mode is marked in the corner of the main menu.
				g.setColor(16711680);
				g.drawString("GOD", 5, 5, 0);
			}
		} else if (this == Engine.newGameMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, Engine.strings[19], GameScreen.screenWidth / 2, 50, 25, 17);
			drawItems(g, GameScreen.newGameItemsY);
			Engine.paintFrame(g, 3);
		} else if (this == Engine.levelMenu) {
			drawGradientBackground(g);
			drawItems(g, 50);
			Engine.paintFrame(g, 3);
		} else if (this == Engine.optionsMenu) {
			// From the pause menu the options are drawn on the panel with soft keys. Otherwise
			// they use the full background and the frame.
			if (altBgFlag) {
				drawPanel(g);
			} else {
				drawGradientBackground(g);
			}

			drawItems(g, 130);
			if (altBgFlag) {
				Engine.paintSoftKeys(g, 3, 0, 2);
			} else {
				Engine.paintFrame(g, 3);
			}
		} else if (this == Engine.helpMenu) {
			if (altBgFlag) {
				drawPanel(g);
			} else {
				drawGradientBackground(g);
			}

			if (altBgFlag) {
				// The panel gives the help text an area 150 pixels wide and 100 high at y 110. The
				// full screen gives it 200 pixels at y 50.
				drawScrollingText(g, 1, 16, items[0], 150, 110, 100, false);
			} else {
				drawScrollingText(g, 1, 16, items[0], GameScreen.fullWidth, 50, 200, false);
			}

			if (altBgFlag) {
				Engine.paintSoftKeys(g, 1, 0, 2);
			} else {
				Engine.paintFrame(g, 1);
			}
		} else if (this == Engine.creditsMenu) {
			drawGradientBackground(g);
			// Credits are the only text passed doScroll true, so they scroll by themselves.
			drawScrollingText(g, 1, 16, items[0], GameScreen.barWidth, 50, 200, true);
			Engine.paintFrame(g, 1);
		} else if (this == Engine.exitMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, Engine.strings[20], GameScreen.screenWidth / 2, 100, 17);
			drawItems(g, 150);
			Engine.paintFrame(g, 3);
		} else if (this == Engine.shopMenu) {
			// The shop background draws its highlight bar at y 130, 50 pixels high, and only under
			// a slot not yet owned.
			drawScreenFrame(g, 130, 50);
			// The arrows blink, showing for 15 frames out of every 30.
			if (Engine.frameCount % 30 < 15) {
				Engine.iconImage.draw(g, 35, GameScreen.screenHeight / 4);
				Engine.iconAltImage.draw(g, GameScreen.rightArrowX, GameScreen.screenHeight / 4);
			}

			Engine.bootImage.draw(g, GameScreen.coinIconX, 10);
			// The balance is rebuilt from the two save bytes in the same way as the purchase
			// check.
			TextRenderer.drawText(2, g, ":" + (Engine.savedFlags[2] * 100 + Engine.savedFlags[1]), GameScreen.balanceX, 5, 20);
			// Each slot's thumbnail has its own position and height offset.
			switch (shopSlot) {
			case 0:
				drawSlot(g, GameScreen.slot0X, 30);
				break;
			case 1:
				drawSlot(g, GameScreen.slot1X, 43);
				break;
			case 2:
				drawSlot(g, GameScreen.slot2X, 43);
				break;
			case 3:
				drawSlot(g, GameScreen.slot3X, 61);
				break;
			case 4:
				drawSlot(g, GameScreen.slot4X, 54);
			}

			// Only one message shows at a time: the buy prompt first, then low cash, then the
			// price hint for an unowned slot.
			if (buyPromptOpen) {
				TextRenderer.drawText(2, g, Engine.strings[36], GameScreen.screenWidth / 2, 200, 17);
			} else if (lowCashShown) {
				TextRenderer.drawText(2, g, Engine.strings[37], GameScreen.screenWidth / 2, 200, GameScreen.messageWidth, 25, 17);
			} else if (Engine.ownedSlots[shopSlot] == 0) {
				TextRenderer.drawText(2, g, Engine.strings[34], GameScreen.screenWidth / 2, 200, GameScreen.messageWidth, 25, 17);
			}

			// The confirm choices appear only while the prompt is open.
			if (buyPromptOpen) {
				drawItems(g, 230);
			}

			Engine.paintFrame(g, 1);
		} else if (this == Engine.soundPromptMenu) {
			Engine.fillScreen(g, 1133966);
			TextRenderer.drawText(2, g, title, GameScreen.screenWidth / 2, 80, 17);
			drawItems(g, 140);
			Engine.paintFrame(g, 2);
		} else if (this == Engine.confirmRestartMenu) {
			drawPanel(g);
			TextRenderer.drawText(2, g, title, GameScreen.screenWidth / 2, 95, 150, 25, 17);
			drawItems(g, 170);
			Engine.paintSoftKeys(g, 3, 0, 2);
		} else if (this == Engine.confirmQuitMenu) {
			drawPanel(g);
			TextRenderer.drawText(2, g, title, GameScreen.screenWidth / 2, 95, 150, 25, 17);
			drawItems(g, 170);
			Engine.paintSoftKeys(g, 3, 0, 2);
		} else if (this == engine.languageMenu) {
			Engine.fillScreen(g, 1133966);
			drawItems(g, 80);
			Engine.paintFrame(g, 2);
		} else if (this == Engine.demoUrlMenu) {
			drawGradientBackground(g);
			// screenWidth >> 1 centres the title, and the text wraps to nine tenths of the width,
			// 216 pixels on a 240-pixel screen.
			TextRenderer.drawText(2, g, title, GameScreen.screenWidth >> 1, GameScreen.sixthHeight, GameScreen.screenWidth * 9 / 10, 25, 17);
			if (Engine.demoMode == 1) {
				drawScrollingText(g, 1, 16, Engine.strings[91], GameScreen.screenWidth * 9 / 10, GameScreen.thirdHeightAlt, GameScreen.screenHeight / 3, false);
			}

			if (Engine.demoMode == 1) {
				Engine.drawSoftKeyLabels(g, 1, Engine.strings[2], Engine.strings[89]);
			}
		} else if (this == Engine.demoExitMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, title, GameScreen.screenWidth >> 1, GameScreen.thirdHeight, GameScreen.screenWidth * 9 / 10, 25, 17);
			TextRenderer.drawText(2, g, items[0], GameScreen.screenWidth >> 1, GameScreen.halfHeight, GameScreen.screenWidth * 9 / 10, 25, 17);
			Engine.paintFrame(g, 3);
		} else if (this == Engine.demoBuyMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, title, GameScreen.screenWidth >> 1, GameScreen.sixthHeight, GameScreen.screenWidth * 9 / 10, 25, 17);
			if (Engine.demoMode == 1) {
				drawScrollingText(g, 1, 16, Engine.strings[91], GameScreen.screenWidth * 9 / 10, GameScreen.thirdHeightAlt, GameScreen.screenHeight / 3, false);
			} else {
				TextRenderer.drawText(2, g, items[0], GameScreen.screenWidth >> 1, GameScreen.thirdHeightAlt, GameScreen.screenWidth * 9 / 10, 25, 17);
			}

			if (Engine.demoMode == 1) {
				Engine.drawSoftKeyLabels(g, 1, Engine.strings[2], Engine.strings[89]);
			} else {
				Engine.drawSoftKeyLabels(g, 3, Engine.strings[2], Engine.strings[89]);
			}
		} else if (this == Engine.upSellMenu) {
			drawGradientBackground(g);
			// Title, text and soft keys are drawn only in upSellMode 1; in any other mode just the
			// background shows.
			if (Engine.upSellMode == 1) {
				TextRenderer.drawText(2, g, title, GameScreen.screenWidth >> 1, GameScreen.thirdHeightBtm, GameScreen.screenWidth * 9 / 10, 25, 17);
				drawScrollingText(g, 1, 16, items[0], GameScreen.screenWidth * 9 / 10, GameScreen.thirdHeightEnd, GameScreen.extraTextHeight, false);
			}

			if (Engine.upSellMode == 1) {
				Engine.drawSoftKeyLabels(g, 1, Engine.strings[2], Engine.strings[89]);
			}
		}
	}

	/**
	 * Locked slots show their price and owned slots show their name and description.
	 */
	private void drawSlot(Graphics g, int x, int y) {
		// Any ownedSlots value other than 0 or 1 draws nothing for the slot.
		if (Engine.ownedSlots[shopSlot] == 0) {
			Engine.thumbnailsB[shopSlot].draw(g, x, y);
			TextRenderer.drawText(2, g, Engine.strings[35] + slotPrices[shopSlot], GameScreen.priceX, 140, 17);
		} else if (Engine.ownedSlots[shopSlot] == 1) {
			Engine.thumbnailsA[shopSlot].draw(g, x, y);
			TextRenderer.drawText(2, g, slotNames[shopSlot], GameScreen.nameX, 110, 17);
			TextRenderer.drawText(1, g, slotDescriptions[shopSlot], GameScreen.descriptionX, 140, 220, 16, 17);
		}
	}

	public static void drawScreenFrame(Graphics g, int y, int height) {
		int row;
		// Fills the screen in 4-pixel stripes. With each stripe the blue byte rises by one and the
		// green byte by one every second stripe. A 320-pixel screen takes 80 stripes.
		for (row = 0; row << 2 < GameScreen.screenHeight; ++row) {
			g.setColor(3692666 + 1 * row + (row >> 1) * 256);
			g.fillRect(0, row << 2, GameScreen.screenWidth, 4);
		}

		// The title image goes top-left, the background image at the right edge below the title,
		// and the frame image bottom-left.
		Engine.titleImage.draw(g, 0, 0);
		Engine.backgroundImage.draw(g, GameScreen.screenWidth - Engine.backgroundImage.width, Engine.titleImage.height);
		Engine.frameImage.draw(g, 0, GameScreen.screenHeight - Engine.frameImage.height);
		if (Engine.ownedSlots[shopSlot] == 0) {
			drawHighlightBar(g, y, height);
		}
	}

	public static void drawHighlightBar(Graphics g, int y, int height) {
		drawBorderLines(g, 9679808, y, height);
	}

	public static void drawBorderLines(Graphics g, int firstColor, int startY, int gradientHeight) {
		// Each line lowers firstColor's red byte by i and its green byte by i / 2. Six border
		// colours are then drawn as line pairs, one pixel lower each time, at the top and bottom
		// edges of the band.
		for (int i = 0; i < gradientHeight; ++i) {
			g.setColor(firstColor - 65536 * i - (i >> 1) * 256);
			g.drawLine(0, startY + i, GameScreen.screenWidth, startY + i);
		}

		g.setColor(6859727);
		g.drawLine(0, startY, GameScreen.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, GameScreen.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(13172717);
		g.drawLine(0, startY, GameScreen.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, GameScreen.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(6863587);
		g.drawLine(0, startY, GameScreen.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, GameScreen.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(614884);
		g.drawLine(0, startY, GameScreen.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, GameScreen.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(8038);
		g.drawLine(0, startY, GameScreen.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, GameScreen.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(0);
		g.drawLine(0, startY, GameScreen.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, GameScreen.screenWidth, startY + gradientHeight);
	}

	private static void drawGradientBackground(Graphics g) {
		// Uses 2-pixel bands, with red rising by one per band and green every second band. Unlike
		// drawScreenFrame, it also places bottomImage in the lower right corner.
		for (int i = 0; i << 1 < GameScreen.screenHeight; ++i) {
			g.setColor(235491 + 65536 * i + (i >> 1) * 256);
			g.fillRect(0, i << 1, GameScreen.screenWidth, 2);
		}

		Engine.titleImage.draw(g, 0, 0);
		Engine.backgroundImage.draw(g, GameScreen.screenWidth - Engine.backgroundImage.width, Engine.titleImage.height);
		Engine.frameImage.draw(g, 0, GameScreen.screenHeight - Engine.frameImage.height);
		Engine.bottomImage.draw(g, GameScreen.screenWidth - Engine.bottomImage.width, GameScreen.screenHeight - Engine.bottomImage.height);
	}

	private static void drawPanel(Graphics g) {
		// Precedence makes this (screenWidth - 210) >> 1, which centres the 210 by 160 panel; a
		// 240-pixel-wide screen gives x 15.
		int x = GameScreen.screenWidth - 210 >> 1;
		int y = GameScreen.screenHeight - 160 >> 1;

		for (int i = 0; i * 2 < 160; ++i) {
			g.setColor(9878988 - 65536 * i - (i / 3) * 256);
			g.fillRect(x, y + i * 2, 210, 2);
		}

		// Sequence 6, frame 0 of the menu actor's animation is drawn 6 pixels up and left of the
		// panel.
		Level.menuActor.animation.setSequence(6, 0);
		Level.menuActor.animation.draw(g, x - 6, y - 6);

		// The bottom bar is 29 pixels high and ends 3 pixels above the screen bottom.
		int barY = GameScreen.screenHeight - 29 - 3;

		for (int i = 0; i < 29; ++i) {
			g.setColor(9878988 - 65536 * (i << 2) - (i >> 1) * 256);
			g.drawLine(0, barY + i, GameScreen.screenWidth, barY + i);
		}

		g.setColor(4235749);
		g.drawLine(0, barY, GameScreen.screenWidth, barY);
		g.drawLine(0, barY + 29, GameScreen.screenWidth, barY + 29);
		++barY;

		g.setColor(19917);
		g.drawLine(0, barY, GameScreen.screenWidth, barY);
		g.drawLine(0, barY + 29, GameScreen.screenWidth, barY + 29);
		++barY;

		g.setColor(256);
		g.drawLine(0, barY, GameScreen.screenWidth, barY);
		g.drawLine(0, barY + 29, GameScreen.screenWidth, barY + 29);
	}

	/**
	 * The text shows between top and top + height. Line wrapping is recomputed only when
	 * needsLayout is set, which also resets the manual scroll to the top.
	 */
	private static void drawScrollingText(Graphics g, int font, int lineHeight, String text, int clipWidth, int top, int height, boolean doScroll) {
		String[] lines;
		// Layout runs once for each setting of needsLayout; later calls reuse lineCount and
		// scrollY.
		if (needsLayout) {
			scrollY = 0;
			lines = Engine.wrapText(text, clipWidth, font);
			lineCount = lines.length;
			needsLayout = false;
		}

		if (lineCount != 0) {
			int visibleLines = 0;
			int startY;
			if (doScroll) {
				// Auto-scroll moves the text up one pixel per frame from the bottom of the area:
				// 30 frames after lastTick it starts 30 pixels above top + height.
				startY = top + height - (Engine.frameCount - lastTick) * 1;
				g.setClip(0, top, GameScreen.screenWidth, height);
				TextRenderer.drawText(font, g, text, GameScreen.screenWidth / 2, startY, clipWidth, lineHeight, 17);
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				// Once the last line passes above the area, lastTick restarts so the text rolls in
				// from the bottom again.
				if (startY + lineCount * lineHeight < top) {
					lastTick = Engine.frameCount;
				}
			} else {
				int previousScrollY = scrollY;
				// Holding key 2 moves the text up one line; holding key 1 moves it down one line.
				if (Engine.isKeyHeld(2)) {
					scrollY -= lineHeight;
				} else if (Engine.isKeyHeld(1)) {
					scrollY += lineHeight;
				}

				startY = top + scrollY;
				// A step that would push the first line below top, or scroll past the end of the
				// text, is undone by restoring the previous offset.
				if (startY > top) {
					startY = top;
					scrollY = previousScrollY;
				} else if (startY + (lineCount + 1) * lineHeight <= top + height) {
					scrollY = previousScrollY;
					startY = top + scrollY;
				}

				// The arrows show whether there is text above or further below the visible area.
				if (startY < top) {
					Engine.scrollUp.draw(g, GameScreen.screenWidth - 14 >> 1, top - 15);
				}

				if (startY + (lineCount + 1) * lineHeight > top + height + lineHeight) {
					Engine.scrollDown.draw(g, GameScreen.screenWidth - 14 >> 1, top + height + 15 - 10);
				}

				// Manual mode wraps the text again on every frame, because layout keeps only the
				// line count.
				lines = Engine.wrapText(text, clipWidth, font);
				// Lines above the area are skipped. With top 50, startY 18 and a line height of
				// 16, two lines are skipped. A 200-pixel area shows 200 / 16 = 12 lines, or fewer
				// if the text runs out.
				visibleLines = (top - startY) / lineHeight;
				int displayCount = height / lineHeight;
				if (displayCount > lineCount - visibleLines) {
					displayCount = lineCount - visibleLines;
				}

				for (int i = 0; i < displayCount; ++i) {
					TextRenderer.drawText(font, g, lines[visibleLines + i], GameScreen.screenWidth / 2, top + i * lineHeight, 17);
				}
			}

		}
	}

	private void drawItems(Graphics g, int offsetY) {
		// Items are centred and drawn 25 pixels apart. The selected one gets the marker image at
		// (screenWidth - textWidth - 40) >> 1. With a 240-pixel screen and a 100-pixel text that
		// is x 50, 20 pixels before the text's left edge at 70.
		for (int i = 0; i < itemCount(); ++i) {
			if (selectedIndex != i) {
				TextRenderer.drawText(2, g, items[i], GameScreen.screenWidth / 2, offsetY, 17);
			} else {
				TextRenderer.drawText(2, g, items[i], GameScreen.screenWidth / 2, offsetY, 17);
				Engine.bootImage.draw(g, (GameScreen.screenWidth - TextRenderer.stringWidth(2, items[i]) - 40 >> 1), offsetY + 5);
			}

			offsetY += 25;
		}

	}
}
