import javax.microedition.lcdui.Graphics;

/**
 * Menu and dialog screens: main, pause, level select, options, help, credits,
 * shop, confirm, text, game-over, info and hint screens.
 *
 * <p>Each screen is a singleton held by {@link Engine}; input and drawing are
 * dispatched on which of those screens this instance is.
 */
public final class MenuScreen {

	public static Engine engine;

	private static boolean altBgFlag;
	private static int shopSlot;
	private static boolean noCabinFlag;
	private static boolean lowCashFlag;

	/** Price of each of the five shop slots. */
	private final int[] slotPrices = new int[] { 80, 60, 30, 100, 100 };

	/** Display names for each shop slot, shown once the slot is owned. */
	public static String[] slotNames = new String[5];

	/** Flavour text for each shop slot. */
	public static String[] slotDescriptions = new String[5];

	private static int lastTick;
	private static int scrollY;
	private static int lineCount;
	public static boolean needsLayout;

	public int selectedIndex;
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

	public final void handleInput() {
		if (this == Engine.mainMenu) {
			// In god mode the main menu jumps straight to level 8 and saves that progress. The
			// pause menu is made current only while restartLevel runs, and then the main menu is
			// restored.
			if (Engine.godMode && Level.levelIndex != 8) {
				Level.levelIndex = 8;
				Level.maxLevelReached = 8;
				Engine.saveData[0] = (byte) Level.maxLevelReached;
				Engine.saveRecords(false, 0);
				Engine.currentScreen = Engine.pauseMenu;
				Engine.restartLevel();
				Engine.currentScreen = Engine.mainMenu;
			}

			if (!SoundPlayer.isPlaying(true)) {
				SoundPlayer.play(131075);
			}
		} else if (this == Engine.shopMenu && noCabinFlag) {
			// The message shown after a failed purchase stays up for at most 20 ticks, counted
			// from the tick stored when the purchase failed.
			if (Engine.tick - lastTick > 20) {
				noCabinFlag = false;
			}
		}

		// Up and down wrap the cursor at both ends. With three items, up from 0 lands on 2 and
		// down from 2 lands on 0.
		if (Engine.isKeyPressed(1)) {
			--selectedIndex;
			if (selectedIndex < 0) {
				selectedIndex = itemCount() - 1;
			}
		} else if (Engine.isKeyPressed(2)) {
			int totalItems = itemCount();
			++selectedIndex;
			if (selectedIndex > totalItems - 1) {
				selectedIndex = 0;
			}
		} else if (Engine.isKeyPressed(128)) {
			// Back resets the title-overlay background and any pending text layout, so the screen
			// returned to is drawn with its normal background.
			altBgFlag = false;
			needsLayout = false;
			// Backing out of the shop while the prompt is open only closes the prompt, and the
			// shop stays on screen. The shop mode is left first in either case.
			if (this == Engine.shopMenu) {
				Engine.leaveMode(2);
				if (lowCashFlag) {
					lowCashFlag = false;
					return;
				}
			}

			if (this == Engine.nextLevelMenu) {
				Engine.setScreen(Engine.mainMenu);
				return;
			}

			if (this.parent != null) {
				Engine.setScreen(this.parent);
				return;
			}
		} else if (!Engine.isKeyPressed(16) && !Engine.isKeyPressed(64)) {
			if (Engine.isKeyPressed(4)) {
				// Slot browsing wraps around the five slots (0..4) and is blocked while the
				// confirm prompt is open, so the price charged is always that of the slot shown in
				// the prompt.
				if (this == Engine.shopMenu && !lowCashFlag) {
					--shopSlot;
					if (shopSlot < 0) {
						shopSlot = 4;
					}

					if (noCabinFlag) {
						noCabinFlag = false;
						return;
					}
				}
			} else if (Engine.isKeyPressed(8) && this == Engine.shopMenu && !lowCashFlag) {
				++shopSlot;
				if (shopSlot > 4) {
					shopSlot = 0;
				}

				if (noCabinFlag) {
					noCabinFlag = false;
				}
			}
		} else if (this == Engine.mainMenu) {
			// Main menu entries are matched by their text, not their position, so every item
			// string must equal the Engine.getText entry it is tested against.
			if (items[selectedIndex].equals(Engine.getText(3))) {
				Engine.setScreen(Engine.levelMenu);
				// Set after setScreen so the level list opens with the current level highlighted.
				Engine.levelMenu.selectedIndex = Level.levelIndex;
			} else if (items[selectedIndex].equals(Engine.getText(4))) {
				// With no level reached yet, the game starts from level 0 at once. Otherwise the
				// pause menu asks first, with its cursor on item 1.
				if (Level.maxLevelReached == 0) {
					Level.levelIndex = 0;
					Level.maxLevelReached = 0;
					Engine.saveData[0] = 0;
					this.parent = null;
					Engine.resumeGame();
				} else {
					Engine.setScreen(Engine.pauseMenu);
					Engine.pauseMenu.selectedIndex = 1;
				}
			} else if (items[selectedIndex].equals(Engine.getText(9))) {
				shopSlot = 0;
				lowCashFlag = false;
				noCabinFlag = false;
				Engine.resetGame();
				Engine.setMode(2);
				Engine.setScreen(Engine.shopMenu);
			} else if (items[selectedIndex].equals(Engine.getText(6))) {
				Engine.setScreen(Engine.optionsMenu);
				Engine.optionsMenu.selectedIndex = 0;
			} else if (items[selectedIndex].equals(Engine.getText(7))) {
				Engine.setScreen(Engine.helpMenu);
				needsLayout = true;
			} else if (items[selectedIndex].equals(Engine.getText(8))) {
				// The credits scroll is timed from this tick, and needsLayout forces the text to
				// be wrapped again on the first paint.
				lastTick = Engine.tick;
				needsLayout = true;
				Engine.setScreen(Engine.creditsMenu);
			} else if (items[selectedIndex].equals(Engine.getText(10))) {
				Engine.infoMenu.selectedIndex = 1;
				Engine.setScreen(Engine.infoMenu);
			} else if (items[selectedIndex].equals(Engine.getText(92))) {
				if (Engine.gameMode == 1) {
					Engine.setScreen(Engine.hintMenu);
					needsLayout = true;
				} else {
					ResourceLoader.dispatchAudio(1);
					Engine.enterScreen(Engine.levelScreen);
				}
			} else if (items[selectedIndex].equals(Engine.getText(86))) {
				Engine.setScreen(Engine.endMenu);
			} else if (items[selectedIndex].equals(Engine.getText(93))) {
				if (Engine.extraMode == 1) {
					Engine.setScreen(Engine.extraMenu);
					needsLayout = true;
				} else {
					ResourceLoader.dispatchAudio(1);
					Engine.enterScreen(Engine.bonusScreen);
				}
			}
		} else if (this == Engine.pauseMenu) {
			if (selectedIndex == 0) {
				Level.levelIndex = 0;
				Level.maxLevelReached = 0;
				Engine.saveData[0] = 0;
				this.parent = null;
				Engine.resumeGame();
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.setScreen(this.parent);
			}
		} else if (this == Engine.levelMenu) {
			Level.levelIndex = selectedIndex;
			Engine.resumeGame();
		} else if (this == Engine.shopMenu) {
			// Slots already owned (slotState not 0) ignore select, so a slot can never be bought
			// twice.
			if (Engine.slotState[shopSlot] == 0) {
				if (noCabinFlag) {
					noCabinFlag = false;
					return;
				}

				// Buying takes two presses. The first opens the confirm prompt (lowCashFlag) with
				// the cursor on item 1. The second press buys only if item 0 is chosen; any other
				// choice just closes the prompt.
				if (lowCashFlag) {
					if (selectedIndex == 0) {
						if (Engine.godMode) {
							Engine.saveData[1] = 99;
						}

						// Money is kept as two save bytes, hundreds in saveData[2] and units in
						// saveData[1]. With 2 and 30 the balance is 230, so a price of 80 leaves
						// 150 and the purchase goes ahead.
						if (Engine.saveData[2] * 100 + Engine.saveData[1] - slotPrices[shopSlot] < 0) {
							lowCashFlag = false;
							// When the balance is too low, the prompt is swapped for the label 37
							// message. handleInput clears it after 20 ticks, or on the next left,
							// right or select press.
							noCabinFlag = true;
							lastTick = Engine.tick;
							return;
						}

						// When the units byte is short, it borrows one hundred. With units 30 and
						// price 80, units become 100 - (80 - 30) = 50 and hundreds drop by one, so
						// 230 becomes 150.
						if (Engine.saveData[1] >= slotPrices[shopSlot]) {
							Engine.saveData[1] -= slotPrices[shopSlot];
						} else {
							Engine.saveData[1] = (byte) (100 - (slotPrices[shopSlot] - Engine.saveData[1]));
							Engine.saveData[2]--;
						}

						Engine.slotState[shopSlot] = 1;
						lowCashFlag = false;
					} else {
						lowCashFlag = false;
					}

					return;
				} else {
					Engine.shopMenu.selectedIndex = 1;
					lowCashFlag = true;
					return;
				}
			}
		} else if (this == Engine.optionsMenu) {
			if (selectedIndex == 0) {
				if (Engine.soundOn) {
					Engine.soundOn = false;
					items[selectedIndex] = Engine.getText(22);
					SoundPlayer.stopPlayer(true);
				} else {
					Engine.soundOn = true;
					items[selectedIndex] = Engine.getText(21);
					SoundPlayer.play(131085);
				}
			} else if (selectedIndex == 1) {
				if (Engine.hapticsOn) {
					Engine.hapticsOn = false;
					items[selectedIndex] = Engine.getText(24);
				} else {
					Engine.hapticsOn = true;
					items[selectedIndex] = Engine.getText(23);
					ResourceLoader.vibrate(300);
				}
			}
		} else if (this == Engine.helpMenu) {
			return;
		} else if (this == Engine.creditsMenu) {
			return;
		} else if (this == Engine.infoMenu) {
			if (selectedIndex == 0) {
				this.parent = null;
				Engine.returnToTitle();
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.setScreen(this.parent);
			}
		} else if (this == Engine.titleMenu) {
			if (items[selectedIndex].equals(Engine.getText(12))) {
				Engine.resetGame();
				Engine.playerHealth = 100;
				Level.needsRedraw = true;
				Level.levelComplete = false;
				Engine.level.cameraFrozen = false;
				// Moves the timer start so that the remaining time, timeLeft, is kept when play
				// resumes.
				Level.timeStart = Engine.tick + Level.timeLeft - Level.timeLimit;
			} else if (items[selectedIndex].equals(Engine.getText(13))) {
				Level.failCount++;
				Engine.setScreen(Engine.gameOverMenu);
				Engine.gameOverMenu.selectedIndex = 1;
			} else if (items[selectedIndex].equals(Engine.getText(6))) {
				altBgFlag = true;
				Engine.setScreen(Engine.optionsMenu);
				Engine.optionsMenu.selectedIndex = 0;
			} else if (items[selectedIndex].equals(Engine.getText(7))) {
				Engine.setScreen(Engine.helpMenu);
				needsLayout = true;
				altBgFlag = true;
			} else if (items[selectedIndex].equals(Engine.getText(2))) {
				Engine.setScreen(Engine.levelCompleteMenu);
				Engine.levelCompleteMenu.selectedIndex = 1;
			}
		} else if (this == Engine.gameOverMenu) {
			if (selectedIndex == 0) {
				this.parent = null;
				Engine.clearState();
				Engine.resumeGame();
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.setScreen(this.parent);
			}
		} else if (this == Engine.levelCompleteMenu) {
			if (selectedIndex == 0) {
				this.parent = null;
				Level.levelComplete = false;
				Engine.clearState();
				Engine.restartLevel();
				Engine.reloadSprites();
				if (Engine.gameMode == 0) {
					Engine.setScreen(Engine.mainMenu);
					Engine.currentScreen.selectedIndex = 0;
				} else {
					needsLayout = true;
					Engine.setScreen(Engine.nextLevelMenu);
				}

				// Saved after the screen change, whichever of the two screens was chosen.
				Engine.saveRecords(false, 0);
			} else if (selectedIndex == 1 && this.parent != null) {
				Engine.setScreen(this.parent);
			}
		} else if (this == Engine.confirmMenu) {
			if (selectedIndex == 0) {
				Engine.soundOn = true;
				Engine.optionsMenu.items[0] = Engine.getText(21);
			}
			// Item 0 turns sound on and updates the options label to match before the confirmation
			// is finished.
			engine.confirmText();
		} else if (this == engine.textMenu) {
			engine.submitText(engine.textOptions[selectedIndex]);
			Engine.refreshUi();
			Engine.confirmMenu.parent = null;
		} else if (this == Engine.endMenu) {
			Level.levelIndex = 0;
			Level.maxLevelReached = 0;
			Engine.saveData[0] = 0;
			Engine.resumeGame();
		} else if (this == Engine.nextLevelMenu) {
			if (Engine.gameMode == 2) {
				Engine.enterScreen(Engine.levelScreen);
			}
		} else if (this == Engine.extraMenu) {
			return;
		}
	}

	public final void paint(Graphics g) {
		if (this == Engine.titleMenu) {
			drawPanel(g);
			drawItems(g, 100);
			Engine.drawButtons(g, 2, 0, 2);
		} else if (this == Engine.mainMenu) {
			drawGradientBackground(g);
			drawItems(g, 70);
			Engine.drawFooter(g, 2);
			if (Engine.godMode) {
				g.setColor(16711680);
				g.drawString("GOD", 5, 5, 0);
			}
		} else if (this == Engine.pauseMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, Engine.labels[19], ResourceLoader.screenWidth / 2, 50, 25, 17);
			drawItems(g, ResourceLoader.dialogWidth);
			Engine.drawFooter(g, 3);
		} else if (this == Engine.levelMenu) {
			drawGradientBackground(g);
			drawItems(g, 50);
			Engine.drawFooter(g, 3);
		} else if (this == Engine.optionsMenu) {
			if (altBgFlag) {
				drawPanel(g);
			} else {
				drawGradientBackground(g);
			}

			drawItems(g, 130);
			if (altBgFlag) {
				Engine.drawButtons(g, 3, 0, 2);
			} else {
				Engine.drawFooter(g, 3);
			}
		} else if (this == Engine.helpMenu) {
			if (altBgFlag) {
				drawPanel(g);
			} else {
				drawGradientBackground(g);
			}

			if (altBgFlag) {
				drawScrollingText(g, 1, 16, items[0], 150, 110, 100, false);
			} else {
				drawScrollingText(g, 1, 16, items[0], ResourceLoader.fullWidth, 50, 200, false);
			}

			if (altBgFlag) {
				Engine.drawButtons(g, 1, 0, 2);
			} else {
				Engine.drawFooter(g, 1);
			}
		} else if (this == Engine.creditsMenu) {
			drawGradientBackground(g);
			drawScrollingText(g, 1, 16, items[0], ResourceLoader.barWidth, 50, 200, true);
			Engine.drawFooter(g, 1);
		} else if (this == Engine.infoMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, Engine.labels[20], ResourceLoader.screenWidth / 2, 100, 17);
			drawItems(g, 150);
			Engine.drawFooter(g, 3);
		} else if (this == Engine.shopMenu) {
			drawScreenFrame(g, 130, 50);
			// The arrows blink, shown for 15 of every 30 ticks.
			if (Engine.tick % 30 < 15) {
				Engine.leftArrow.render(g, 35, ResourceLoader.screenHeight / 4);
				Engine.rightArrow.render(g, ResourceLoader.bottomBarY, ResourceLoader.screenHeight / 4);
			}

			Engine.cursorSprite.render(g, ResourceLoader.footerY, 10);
			// Shows the combined balance, hundreds * 100 + units.
			TextRenderer.drawText(2, g, ":" + (Engine.saveData[2] * 100 + Engine.saveData[1]), ResourceLoader.footerTextY, 5, 20);
			switch (shopSlot) {
			case 0:
				drawSlot(g, ResourceLoader.titleY, 30);
				break;
			case 1:
				drawSlot(g, ResourceLoader.labelY, 43);
				break;
			case 2:
				drawSlot(g, ResourceLoader.optionY, 43);
				break;
			case 3:
				drawSlot(g, ResourceLoader.hintY, 61);
				break;
			case 4:
				drawSlot(g, ResourceLoader.valueY, 54);
			}

			if (lowCashFlag) {
				TextRenderer.drawText(2, g, Engine.labels[36], ResourceLoader.screenWidth / 2, 200, 17);
			} else if (noCabinFlag) {
				TextRenderer.drawText(2, g, Engine.labels[37], ResourceLoader.screenWidth / 2, 200, ResourceLoader.bottomY, 25, 17);
			} else if (Engine.slotState[shopSlot] == 0) {
				TextRenderer.drawText(2, g, Engine.labels[34], ResourceLoader.screenWidth / 2, 200, ResourceLoader.bottomY, 25, 17);
			}

			if (lowCashFlag) {
				drawItems(g, 230);
			}

			Engine.drawFooter(g, 1);
		} else if (this == Engine.confirmMenu) {
			Engine.drawBackdrop(g, 1133966);
			TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth / 2, 80, 17);
			drawItems(g, 140);
			Engine.drawFooter(g, 2);
		} else if (this == Engine.gameOverMenu) {
			drawPanel(g);
			TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth / 2, 95, 150, 25, 17);
			drawItems(g, 170);
			Engine.drawButtons(g, 3, 0, 2);
		} else if (this == Engine.levelCompleteMenu) {
			drawPanel(g);
			TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth / 2, 95, 150, 25, 17);
			drawItems(g, 170);
			Engine.drawButtons(g, 3, 0, 2);
		} else if (this == engine.textMenu) {
			Engine.drawBackdrop(g, 1133966);
			drawItems(g, 80);
			Engine.drawFooter(g, 2);
		} else if (this == Engine.hintMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth >> 1, ResourceLoader.sixthHeight, ResourceLoader.screenWidth * 9 / 10, 25, 17);
			if (Engine.gameMode == 1) {
				drawScrollingText(g, 1, 16, Engine.labels[91], ResourceLoader.screenWidth * 9 / 10, ResourceLoader.thirdHeightAlt, ResourceLoader.screenHeight / 3, false);
			}

			if (Engine.gameMode == 1) {
				Engine.drawNavBar(g, 1, Engine.labels[2], Engine.labels[89]);
			}
		} else if (this == Engine.endMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth >> 1, ResourceLoader.thirdHeight, ResourceLoader.screenWidth * 9 / 10, 25, 17);
			TextRenderer.drawText(2, g, items[0], ResourceLoader.screenWidth >> 1, ResourceLoader.halfHeight, ResourceLoader.screenWidth * 9 / 10, 25, 17);
			Engine.drawFooter(g, 3);
		} else if (this == Engine.nextLevelMenu) {
			drawGradientBackground(g);
			TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth >> 1, ResourceLoader.sixthHeight, ResourceLoader.screenWidth * 9 / 10, 25, 17);
			if (Engine.gameMode == 1) {
				drawScrollingText(g, 1, 16, Engine.labels[91], ResourceLoader.screenWidth * 9 / 10, ResourceLoader.thirdHeightAlt, ResourceLoader.screenHeight / 3, false);
			} else {
				TextRenderer.drawText(2, g, items[0], ResourceLoader.screenWidth >> 1, ResourceLoader.thirdHeightAlt, ResourceLoader.screenWidth * 9 / 10, 25, 17);
			}

			if (Engine.gameMode == 1) {
				Engine.drawNavBar(g, 1, Engine.labels[2], Engine.labels[89]);
			} else {
				Engine.drawNavBar(g, 3, Engine.labels[2], Engine.labels[89]);
			}
		} else if (this == Engine.extraMenu) {
			drawGradientBackground(g);
			if (Engine.extraMode == 1) {
				TextRenderer.drawText(2, g, title, ResourceLoader.screenWidth >> 1, ResourceLoader.thirdHeightBtm, ResourceLoader.screenWidth * 9 / 10, 25, 17);
				drawScrollingText(g, 1, 16, items[0], ResourceLoader.screenWidth * 9 / 10, ResourceLoader.thirdHeightEnd, ResourceLoader.extraTextHeight, false);
			}

			if (Engine.extraMode == 1) {
				Engine.drawNavBar(g, 1, Engine.labels[2], Engine.labels[89]);
			}
		}
	}

	/**
	 * halfSize is passed as the render call's second coordinate, and y as its first. Locked slots
	 * show their price and owned slots show their name and description.
	 */
	private void drawSlot(Graphics g, int y, int halfSize) {
		if (Engine.slotState[shopSlot] == 0) {
			Engine.lockedSprites[shopSlot].render(g, y, halfSize);
			TextRenderer.drawText(2, g, Engine.labels[35] + slotPrices[shopSlot], ResourceLoader.centerY, 140, 17);
		} else if (Engine.slotState[shopSlot] == 1) {
			Engine.ownedSprites[shopSlot].render(g, y, halfSize);
			TextRenderer.drawText(2, g, slotNames[shopSlot], ResourceLoader.rowY, 110, 17);
			TextRenderer.drawText(1, g, slotDescriptions[shopSlot], ResourceLoader.midY, 140, 220, 16, 17);
		}
	}

	public static void drawScreenFrame(Graphics g, int y, int x) {
		int row;
		// Fills the screen in 4-pixel bands. The colour shifts slightly with each band, so the
		// loop runs ceil(screenHeight / 4) times.
		for (row = 0; row << 2 < ResourceLoader.screenHeight; ++row) {
			g.setColor(3692666 + 1 * row + (row >> 1) * 256);
			g.fillRect(0, row << 2, ResourceLoader.screenWidth, 4);
		}

		Engine.topLeft.render(g, 0, 0);
		Engine.topRight.render(g, ResourceLoader.screenWidth - Engine.topRight.owner, Engine.topLeft.partner);
		Engine.bottomLeft.render(g, 0, ResourceLoader.screenHeight - Engine.bottomLeft.partner);
		if (Engine.slotState[shopSlot] == 0) {
			drawHighlightBar(g, y, x);
		}
	}

	public static void drawHighlightBar(Graphics g, int y, int x) {
		drawBorderLines(g, 9679808, y, x);
	}

	/**
	 * Draws gradientHeight gradient lines from startY. It then draws six edge lines, one pixel
	 * apart, at the top and at the bottom of the bar; the bottom ones start gradientHeight below
	 * the top ones.
	 */
	public static void drawBorderLines(Graphics g, int firstColor, int startY, int gradientHeight) {
		for (int i = 0; i < gradientHeight; ++i) {
			g.setColor(firstColor - 65536 * i - (i >> 1) * 256);
			g.drawLine(0, startY + i, ResourceLoader.screenWidth, startY + i);
		}

		g.setColor(6859727);
		g.drawLine(0, startY, ResourceLoader.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, ResourceLoader.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(13172717);
		g.drawLine(0, startY, ResourceLoader.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, ResourceLoader.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(6863587);
		g.drawLine(0, startY, ResourceLoader.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, ResourceLoader.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(614884);
		g.drawLine(0, startY, ResourceLoader.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, ResourceLoader.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(8038);
		g.drawLine(0, startY, ResourceLoader.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, ResourceLoader.screenWidth, startY + gradientHeight);
		++startY;

		g.setColor(0);
		g.drawLine(0, startY, ResourceLoader.screenWidth, startY);
		g.drawLine(0, startY + gradientHeight, ResourceLoader.screenWidth, startY + gradientHeight);
	}

	private static void drawGradientBackground(Graphics g) {
		// 2-pixel bands; the colour term grows with i, so taller screens reach brighter reds.
		for (int i = 0; i << 1 < ResourceLoader.screenHeight; ++i) {
			g.setColor(235491 + 65536 * i + (i >> 1) * 256);
			g.fillRect(0, i << 1, ResourceLoader.screenWidth, 2);
		}

		Engine.topLeft.render(g, 0, 0);
		Engine.topRight.render(g, ResourceLoader.screenWidth - Engine.topRight.owner, Engine.topLeft.partner);
		Engine.bottomLeft.render(g, 0, ResourceLoader.screenHeight - Engine.bottomLeft.partner);
		Engine.bottomRight.render(g, 0, ResourceLoader.screenHeight - Engine.bottomRight.partner);
	}

	private static void drawPanel(Graphics g) {
		// Centres the 210 x 160 panel. With a screen 240 wide, x is (240 - 210) / 2 = 15.
		int x = ResourceLoader.screenWidth - 210 >> 1;
		int y = ResourceLoader.screenHeight - 160 >> 1;

		for (int i = 0; i * 2 < 160; ++i) {
			g.setColor(9878988 - 65536 * i - (i / 3) * 256);
			g.fillRect(x, y + i * 2, 210, 2);
		}

		Level.menuActor.animation.setFrame(6, 0);
		Level.menuActor.animation.render(g, x - 6, y - 6);

		// The bottom bar is 29 pixels high and sits 3 pixels above the bottom edge of the screen.
		int barY = ResourceLoader.screenHeight - 29 - 3;

		for (int i = 0; i < 29; ++i) {
			g.setColor(9878988 - 65536 * (i << 2) - (i >> 1) * 256);
			g.drawLine(0, barY + i, ResourceLoader.screenWidth, barY + i);
		}

		g.setColor(4235749);
		g.drawLine(0, barY, ResourceLoader.screenWidth, barY);
		g.drawLine(0, barY + 29, ResourceLoader.screenWidth, barY + 29);
		++barY;

		g.setColor(19917);
		g.drawLine(0, barY, ResourceLoader.screenWidth, barY);
		g.drawLine(0, barY + 29, ResourceLoader.screenWidth, barY + 29);
		++barY;

		g.setColor(256);
		g.drawLine(0, barY, ResourceLoader.screenWidth, barY);
		g.drawLine(0, barY + 29, ResourceLoader.screenWidth, barY + 29);
	}

	/**
	 * clipX is used as the top y and clipY as the visible height. Line wrapping is recomputed only
	 * when needsLayout is set, which also resets the manual scroll to the top.
	 */
	private static void drawScrollingText(Graphics g, int textBuffer, int textSpeed, String text, int clipWidth, int clipX, int clipY, boolean doScroll) {
		String[] lines;
		if (needsLayout) {
			scrollY = 0;
			lines = Engine.wrapText(text, clipWidth, textBuffer);
			lineCount = lines.length;
			needsLayout = false;
		}

		// Empty text (no wrapped lines) draws nothing.
		if (lineCount != 0) {
			int visibleLines = 0;
			int startY;
			if (doScroll) {
				// Auto-scroll moves one pixel per tick, upward from the bottom of the area. Once
				// the last line passes above the top, the timer resets and the text starts again
				// from the bottom.
				startY = clipX + clipY - (Engine.tick - lastTick) * 1;
				g.setClip(0, clipX, ResourceLoader.screenWidth, clipY);
				TextRenderer.drawText(textBuffer, g, text, ResourceLoader.screenWidth / 2, startY, clipWidth, textSpeed, 17);
				g.setClip(0, 0, ResourceLoader.screenWidth, ResourceLoader.screenHeight);
				if (startY + lineCount * textSpeed < clipX) {
					lastTick = Engine.tick;
				}
			} else {
				int previousScrollY = scrollY;
				if (Engine.isHeld(2)) {
					scrollY -= textSpeed;
				} else if (Engine.isHeld(1)) {
					scrollY += textSpeed;
				}

				startY = clipX + scrollY;
				// Scrolling stops at the top edge and again once the last line is inside the area,
				// by undoing this frame's step.
				if (startY > clipX) {
					startY = clipX;
					scrollY = previousScrollY;
				} else if (startY + (lineCount + 1) * textSpeed <= clipX + clipY) {
					scrollY = previousScrollY;
					startY = clipX + scrollY;
				}

				if (startY < clipX) {
					Engine.scrollUp.render(g, ResourceLoader.screenWidth - 14 >> 1, clipX - 15);
				}

				if (startY + (lineCount + 1) * textSpeed > clipX + clipY + textSpeed) {
					Engine.scrollDown.render(g, ResourceLoader.screenWidth - 14 >> 1, clipX + clipY + 15 - 10);
				}

				lines = Engine.wrapText(text, clipWidth, textBuffer);
				// Lines above the area are skipped. With clipX 50, startY 18 and a line height of
				// 16, two lines are skipped. A 200-pixel area shows 200 / 16 = 12 lines, or fewer
				// if the text runs out.
				visibleLines = (clipX - startY) / textSpeed;
				int displayCount = clipY / textSpeed;
				if (displayCount > lineCount - visibleLines) {
					displayCount = lineCount - visibleLines;
				}

				for (int i = 0; i < displayCount; ++i) {
					TextRenderer.drawText(textBuffer, g, lines[visibleLines + i], ResourceLoader.screenWidth / 2, clipX + i * textSpeed, 17);
				}
			}

		}
	}

	/**
	 * Items are drawn 25 pixels apart, starting at offsetY. The selected item also gets the cursor
	 * sprite.
	 */
	private void drawItems(Graphics g, int offsetY) {
		for (int i = 0; i < itemCount(); ++i) {
			if (selectedIndex != i) {
				TextRenderer.drawText(2, g, items[i], ResourceLoader.screenWidth / 2, offsetY, 17);
			} else {
				TextRenderer.drawText(2, g, items[i], ResourceLoader.screenWidth / 2, offsetY, 17);
				// The shift binds last, so the whole difference is halved. With a width of 240 and
				// text 100 wide, the cursor goes at (240 - 100 - 40) / 2 = 50.
				Engine.cursorSprite.render(g, (ResourceLoader.screenWidth - TextRenderer.width(2, items[i]) - 40 >> 1), offsetY + 5);
			}

			offsetY += 25;
		}

	}
}
