package game;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class FrameMenu {
	private static byte focusState;
	private static boolean showMessage;
	public static byte cursorRow;
	private static Panel panel;
	public static byte[] buffer;
	private static Item pendingItem;
	public static byte menuMode;
	private static String[] actionNames;
	private static short[] pieceTiles;
	public static byte currentIndex;
	public static int pageCount2;
	private static String titleText;
	public static byte subState2;
	private static byte lastAction;
	private static byte cardType;
	private static int frame;
	private static byte subState;
	private static byte flashTimer;
	private static byte choice;
	private static byte itemPhase;
	private static byte action;
	private static byte animStep;
	public static int[] buyCosts = { 5, 7, 9, 11, 13, 15 };
	public static byte mode;
	private static int focusIndex;
	public static boolean hasPrize;
	public static boolean[] optionEnabled;
	private static short[] iconBounds;
	private static int activeTab;
	private static int dragIndex;
	private static int anchorIndex;
	private static int[][] categoryItemCounts;
	private static boolean canBuy;
	private static boolean canSell;
	private static boolean canEquip;
	private static boolean dirty;
	private static String messageText;
	private static byte menuIndex;
	// a negative entry marks a menu row that the cursor skips
	private static byte[] menuEntries;
	public static int scrollCursor;
	public static int scrollOffset;
	private static int visibleLines;

	private static void buildIdGroups() {
		// Nothing is rebuilt while buying or selling is active, so the category lists stay as they
		// were during a trade.
		if ((canBuy) || (canSell)) {
			return;
		}
		if (!canEquip) {
			itemPhase = 0;
		}
		activeTab = -1;
		dragIndex = -1;
		anchorIndex = -1;
		dirty = false;
		int[] colors = { 60159, 8604854, 3248705, 16696880 };

		Enumeration keys = CGame.actors[0].items.keys();

		int[] ids = new int[CGame.actors[0].items.size()];
		int count = 0;
		String key;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.actors[0].items.get(key)).getType()) == 0) {
				// Item keys are decimal id strings, and a non-numeric key would throw here.
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		// Each category array is cut to the exact number of matches. Categories 0, 2, 3 and 4 hold
		// item ids of types 0, 4, 1 and 2; category 1 holds every skill id.
		categoryItemCounts[0] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[0], 0, count);
		keys = CGame.actors[0].skills.keys();
		ids = new int[CGame.actors[0].skills.size()];
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			ids[count] = Integer.parseInt(key);
			count++;
		}
		categoryItemCounts[1] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[1], 0, count);
		keys = CGame.actors[0].items.keys();
		ids = new int[CGame.actors[0].items.size()];
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.actors[0].items.get(key)).getType()) == 4) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[2] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[2], 0, count);
		keys = CGame.actors[0].items.keys();
		ids = new int[CGame.actors[0].items.size()];
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.actors[0].items.get(key)).getType()) == 1) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[3] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[3], 0, count);
		keys = CGame.actors[0].items.keys();
		// ids still has items.size() slots from the allocation above, which is enough for every
		// item.
		count = 0;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if ((((Item) CGame.actors[0].items.get(key)).getType()) == 2) {
				ids[count] = Integer.parseInt(key);
				count++;
			}
		}
		categoryItemCounts[4] = new int[count];
		System.arraycopy(ids, 0, categoryItemCounts[4], 0, count);
	}

	private static void drawBuyPage(Graphics paramGraphics) {
		paintPage(paramGraphics, 35);
		UiManager.drawText(paramGraphics, actionNames[mode], 35, 8, 17, 16777215, 0, -1);
		UiManager.drawCounter(paramGraphics, 35, choice + 4);
		for (int i = 0; i < 4; i++) {
			// The page lists four consecutive item ids starting at buffer[mode]. choice picks one
			// of them, 0 to 3.
			ButtonArea.drawSlotIcon(paramGraphics, 35, i + 4, GameData.itemInfo[buffer[mode] + i][0]);
			UiManager.drawText(paramGraphics, GameData.itemTexts[buffer[mode] + i][0], 35, i + 9, 17, 60159, -1, -1);
		}
		UiManager.drawText(paramGraphics, GameData.itemInfo[buffer[mode]][2] + "", 35, 15, 17, 60159, -1, -1);
		short[] rect = UiManager.getRectRelative(35, 14);
		CGame.actors[0].getAnimation().draw(paramGraphics, 32, iconBounds[0], rect[0] + 40, rect[1] + 60, false,
				CGame.actors[0].mirrored, false);
		// The animation advances one frame on every paint.
		CGame.actors[0].getAnimation().nextFrame((short) 32, iconBounds);
		ButtonArea.drawCursor(paramGraphics, 35, choice + 9);
		if (pendingItem == null) {
			// The item is built once and reused on later frames until pendingItem is set back to
			// null.
			pendingItem = Item.create((short) 1, (short) (buffer[mode] + choice), new int[] { 0, 0, 0 });
		}
		UiManager.drawText(paramGraphics, pendingItem.getDescription(true), 35, 13, 20, 8604854, -1, 0);
		if (showMessage) {
			ButtonArea.drawMessage(paramGraphics, messageText);
		}
		// A finished purchase is checked before a lack of funds, so only one result panel is
		// drawn.
		if (Shop.purchaseDone) {
			paintPage(paramGraphics, 38);
			UiManager.drawText(paramGraphics, " Function to buy\uff1a", 38, 3, 20, 16777215, -1, 0);
			UiManager.drawText(paramGraphics, "Function had buy consumption " + buyCosts[mode], 38, 4, 20, 16777215, -1, 0);
			paramGraphics.drawImage(MainMenu.coinImage, 160, 116, 0);
		} else if (Shop.shortOfFunds) {
			paintPage(paramGraphics, 39);
			UiManager.drawText(paramGraphics, " Function to buy\uff1a", 39, 4, 20, 16777215, -1, 0);
			UiManager.drawText(paramGraphics, "Function to buy need " + buyCosts[mode], 39, 5, 20, 16777215, -1, 0);
			paramGraphics.drawImage(MainMenu.coinImage, 270, 92, 0);
		} else {
			UiManager.drawText(paramGraphics, "Function to buy need " + buyCosts[mode], 35, 16, 20, 8604854, -1, 0);
			paramGraphics.drawImage(MainMenu.coinImage, 207, 140, 0);
		}
	}

	private static void resetPhases() {
		itemPhase = 0;
		action = 0;
		animStep = 0;
	}

	private static void drawStatusPanel(Graphics paramGraphics) {
		short[] rect = null;

		paintPage(paramGraphics, 1);

		// Stats are refreshed before any of them are read for this page.
		CGame.hero.refreshStats();
		int[] elementStats = new int[20];
		elementStats[0] = CGame.actors[0].stats[34];
		elementStats[1] = CGame.actors[0].stats[35];
		elementStats[2] = CGame.actors[0].stats[36];
		elementStats[3] = CGame.actors[0].stats[37];
		elementStats[4] = 0;
		elementStats[5] = 0;
		elementStats[6] = 0;
		elementStats[7] = 0;
		elementStats[8] = pieceTiles[34];
		elementStats[9] = pieceTiles[35];
		elementStats[10] = pieceTiles[36];
		elementStats[11] = pieceTiles[37];
		elementStats[12] = 0;
		elementStats[13] = 0;
		elementStats[14] = 0;
		elementStats[15] = 0;
		elementStats[16] = 0;
		elementStats[17] = 0;
		elementStats[18] = 0;
		elementStats[19] = 0;
		for (int i = 0; i < 4; i++) {
			// Each change is current minus base; for example a current 12 against a base of 10
			// gives +2, which draws the up icon below.
			elementStats[(i + 4)] = (elementStats[i] - elementStats[(i + 8)]);
		}
		int row = 25;
		int index = 0;
		int trend = 0;
		// 20 / 5 gives 4 element rows. Slots 0-3 hold current values, 4-7 the changes and 8-11 the
		// base values taken from pieceTiles.
		int count = elementStats.length / 5;
		for (int i = 0; i < count; i++) {
			if (elementStats[(4 + i)] > 0) {
				index = i;
				trend = 2;
				drawItemIcon(paramGraphics, 1, row, 1);
			} else if (elementStats[(4 + i)] < 0) {
				index = i;
				trend = 1;
				drawItemIcon(paramGraphics, 1, row, 2);
			} else {
				index = i;
				trend = 0;
			}
			ButtonArea.drawValue(paramGraphics, elementStats[index], 1, row, true, trend);
			row++;
		}
		// Bar width is value * image width / maximum; for example 30 of 60 HP on an 80-pixel image
		// gives 40 pixels. stats[3], stats[5] and expMax must be nonzero here.
		int hpWidth = CGame.hero.stats[2] * MainMenu.hpImage.getWidth() / CGame.hero.stats[3];
		int mpWidth = CGame.hero.stats[4] * MainMenu.mpImage.getWidth() / CGame.hero.stats[5];
		int expWidth = CGame.hero.exp * MainMenu.expImage.getWidth() / CGame.hero.expMax;
		paramGraphics.drawRegion(MainMenu.hpImage, 0, 0, hpWidth, 4, 0, 108, 80, 20);

		paramGraphics.drawRegion(MainMenu.mpImage, 0, 0, mpWidth, 4, 0, 107, 100, 20);

		paramGraphics.drawRegion(MainMenu.expImage, 0, 0, expWidth, 4, 0, 107, 120, 20);

		ButtonArea.drawString(paramGraphics, ("       " + CGame.hero.exp + "/" + CGame.hero.expMax), 1, 17, 3);

		rect = UiManager.getRect(1, 44);
		RandomUtil.drawNumber(paramGraphics, MainMenu.levelNumImage, String.valueOf(CGame.hero.stats[0]), new short[] { rect[0], (short) (rect[1] + 40), (short) (rect[2] - 5), rect[3], (short) MainMenu.levelNumImage.getHeight() });

		ButtonArea.drawValue(paramGraphics, CGame.actors[0].stats[21], 1, 24, true, 0);

		int[] mainStats = new int[18];
		mainStats[0] = CGame.actors[0].stats[3];
		mainStats[1] = CGame.actors[0].stats[5];
		mainStats[2] = CGame.actors[0].stats[6];
		mainStats[3] = CGame.actors[0].stats[7];
		mainStats[4] = CGame.actors[0].stats[39];
		mainStats[5] = CGame.actors[0].stats[8];
		mainStats[6] = 0;
		mainStats[7] = 0;
		mainStats[8] = 0;
		mainStats[9] = 0;
		mainStats[10] = 0;
		mainStats[11] = 0;
		mainStats[12] = pieceTiles[3];
		mainStats[13] = pieceTiles[5];
		mainStats[14] = pieceTiles[6];
		mainStats[15] = pieceTiles[7];
		mainStats[16] = pieceTiles[39];
		mainStats[17] = pieceTiles[8];
		for (int i = 0; i < 6; i++) {
			// Same layout with six stats: slots 0-5 current, 6-11 change, 12-17 base from
			// pieceTiles.
			mainStats[(6 + i)] = (mainStats[i] - mainStats[(12 + i)]);
		}
		drawStatRows(paramGraphics, mainStats);

		ButtonArea.drawValue(paramGraphics, CGame.actors[0].stats[38], 1, 29, true, 0);

		int[] extraStats = new int[15];
		extraStats[0] = CGame.actors[0].stats[42];
		extraStats[1] = CGame.actors[0].stats[43];
		extraStats[2] = CGame.actors[0].stats[44];
		extraStats[3] = CGame.actors[0].stats[41];
		extraStats[4] = CGame.actors[0].stats[40];
		extraStats[5] = 0;
		extraStats[6] = 0;
		extraStats[7] = 0;
		extraStats[8] = 0;
		extraStats[9] = 0;
		extraStats[10] = pieceTiles[42];
		extraStats[11] = pieceTiles[43];
		extraStats[12] = pieceTiles[44];
		extraStats[13] = pieceTiles[41];
		extraStats[14] = pieceTiles[40];
		for (int i = 0; i < 5; i++) {
			// Same layout with five stats: slots 0-4 current, 5-9 change, 10-14 base.
			extraStats[(5 + i)] = (extraStats[i] - extraStats[(10 + i)]);
		}
		paintButtons(paramGraphics, extraStats);

		ButtonArea.drawValue(paramGraphics, CGame.coins, 1, 35, true, 0);

		// focusIndex is set to a valid index before it is used with optionEnabled.
		if (focusIndex == -1) {
			focusIndex = 0;
		}
		if (optionEnabled[(focusIndex)]) {
			UiManager.drawCounter(paramGraphics, 1, focusIndex + 36);
		}
		if (hasPrize) {
			UiManager.drawCounter(paramGraphics, 1, 43);
		}
		paintPage(paramGraphics, 0);

		UiManager.drawCounter(paramGraphics, 0, 2);
		if ((!canBuy) && (!canSell)) {
			// Stats 38 being nonzero enables the four option icons and the preview values shown
			// for the focused option.
			if (CGame.actors[0].stats[38] != 0) {
				for (int i = 0; i < 4; i++) {
					rect = UiManager.getRectRelative(1, i + 36);
					drawIcon(paramGraphics, rect[0] - 4, rect[1] - 2, 0);
				}
			}
			if (focusIndex == -1) {
				ButtonArea.drawCursor(paramGraphics, 0, 2);
			} else {
				ButtonArea.drawCursor(paramGraphics, 1, focusIndex + 36);

				if (CGame.actors[0].stats[38] != 0) {
					switch (focusIndex) {
					case 0:
						ButtonArea.drawValue(paramGraphics, CGame.actors[0].stats[6], 1, 20, true, 2);

						drawItemIcon(paramGraphics, 1, 20, 1);
						break;
					case 1:
						ButtonArea.drawValue(paramGraphics, CGame.actors[0].stats[7], 1, 21, true, 2);

						drawItemIcon(paramGraphics, 1, 21, 1);

						ButtonArea.drawValue(paramGraphics, CGame.actors[0].stats[39], 1, 22, true, 2);

						drawItemIcon(paramGraphics, 1, 22, 1);
						break;
					case 2:
						ButtonArea.drawString(paramGraphics, " " + CGame.actors[0].stats[2] + "/" + CGame.actors[0].stats[3], 1, 18, 3);

						drawItemIcon(paramGraphics, 1, 18, 1);

						ButtonArea.drawString(paramGraphics, " " + CGame.actors[0].stats[4] + "/" + CGame.actors[0].stats[5], 1, 19, 3);

						drawItemIcon(paramGraphics, 1, 19, 1);
						break;
					case 3:
						ButtonArea.drawValue(paramGraphics, CGame.actors[0].stats[8], 1, 23, true, 2);

						drawItemIcon(paramGraphics, 1, 23, 1);
						break;
					default:
						break;
					}
				}
			}
		}
		if (showMessage) {
			ButtonArea.drawMessage(paramGraphics, messageText);
		}
	}

	private static void updateInput() {
		if (checkDismiss()) {
			return;
		}
		switch (focusState) {
		case 0:
			if (Input.isPressed(327680) || Input.isPressed(2)) {
				// enter the option menu
				focusState = 1;
				subState2 = 0;
				menuIndex = 0;
			} else if (Input.isPressed(131072)) {
				// Coming from state 19 goes to state 4 instead of back to the previous state.
				if (CGame.previousState == 19) {
					CGame.setState((byte) 4);
				} else {
					CGame.setState(CGame.previousState);
				}
			} else if (Input.isPressed(4) || Input.isPressed(32)) {
				openPage(6);
			} else if (Input.isPressed(8) || Input.isPressed(128)) {
				openPage(1);
			}
			break;
		case 1:
			switch (subState2) {
			case 0:
				if (Input.isPressed(32)) {
					openPage(6);
				} else if (Input.isPressed(128)) {
					openPage(1);
				} else if (Input.isPressed(1)) {
					if (--menuIndex == -1) {
						focusState = 0;
					}
					// Moving up skips negative (unselectable) entries. Running past row 0 leaves
					// menuIndex at -1 and hands focus back to state 0.
					while (menuIndex != -1 && menuEntries[menuIndex] < 0) {
						if (--menuIndex == -1) {
							focusState = 0;
						}
					}
				} else if (Input.isPressed(2)) {
					if (menuIndex < menuEntries.length - 1) {
						menuIndex++;
					}
					// Moving down also skips negative entries, but never moves past the last
					// index.
					while (menuEntries[menuIndex] < 0) {
						if (menuIndex < menuEntries.length - 1) {
							menuIndex++;
						}
					}
				} else if (Input.isPressed(8)) {
					// Rows 4/5 and 6/7 are left/right pairs on one line, so left and right only
					// move within a pair. This matches substates 5 (vibrate) and 1 (music), which
					// read the chosen half from menuIndex.
					if (menuIndex == 4 || menuIndex == 6) {
						menuIndex++;
					}
				} else if (Input.isPressed(4)) {
					if (menuIndex == 5 || menuIndex == 7) {
						menuIndex--;
					}
				} else if (Input.isPressed(327680)) {
					// The input is cleared so the same press is not read again by the substate
					// entered below.
					Input.clear();
					switch (menuIndex) {
					// Rows 0-3 act at once. Rows 4-8 open a substate that waits for confirm or
					// back.
					case 0:
						openPage(33);
						break;
					case 1:
						subState2 = 4;
						openInfoText();
						break;
					case 2:
						subState2 = 3;
						openScrollText();
						break;
					case 3:
						// Upload needs levelReached of at least 3 and a nonzero score; otherwise
						// only a message is shown.
						if (CGame.levelReached < 3) {
							messageText = "\u6682\u65f6\u65e0\u6cd5\u4e0a\u4f20\u79ef\u5206!";
							showMessage = true;
							break;
						}
						if (CGame.score == 0) {
							messageText = "\u79ef\u5206\u4e3a0\u65e0\u6cd5\u4e0a\u4f20";
							showMessage = true;
							break;
						}
						CGame.uploadRequested = true;
						ScoreUploader.upload(CGame.score, "", 0, 0, "", "");
						CGame.uploading = true;
						try {
							// This blocks the calling thread for two seconds while the upload
							// runs.
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					case 4:
					case 5:
						subState2 = 5;
						break;
					case 6:
					case 7:
						subState2 = 1;
						break;
					case 8:
						subState2 = 2;
						break;
					default:
						break;
					}
				} else if (Input.isPressed(131072)) {
					// Back leaves the option menu with no row selected.
					focusState = 0;
					menuIndex = -1;
				}
				break;
			case 1:
				// music on / off
				if (Input.isPressed(327680)) {
					Input.clear();
					if (menuIndex == 6) {
						CGame.musicOn = true;
						SoundPlayer.playSceneMusic(CGame.hero.stats[20], SoundPlayer.bgMusicId, -1);
						subState2 = 0;
					} else if (menuIndex == 7) {
						CGame.musicOn = false;
						SoundPlayer.stop();
						subState2 = 0;
					}
				} else if (Input.isPressed(131072)) {
					Input.clear();
					subState2 = 0;
				}
				break;
			case 2:
				// back to the main menu
				if (Input.isPressed(327680)) {
					Input.clear();
					// The engine is stopped before the player and scene are released and the data
					// is cleared, and only then does the state switch to 2.
					Engine.running = false;
					if (CGame.hero != null) {
						Player.release();
					}
					if (CGame.scene != null) {
						Scene.release();
					}
					CGame.clearScene();
					CGame.clearData();
					MainMenu.gameStarted = false;
					CGame.setState((byte) 2);
				} else if (Input.isPressed(131072)) {
					Input.clear();
					subState2 = 0;
				}
				break;
			case 3:
				// scrolling text
				if (Input.isPressed(131072)) {
					Input.clear();
					subState2 = 0;
					titleText = null;
					// Leaving the scroll text resets the cursor and offset, so the next visit
					// starts at the top.
					scrollCursor = 0;
					scrollOffset = 0;
				}
				if (Input.isPressed(1)) {
					// The cursor moves inside the visible window first, and the text scrolls only
					// when the cursor is at an edge.
					if (scrollCursor <= 0) {
						if (--scrollOffset < 0) {
							scrollOffset = 0;
						}
					} else {
						scrollCursor--;
					}
				} else if (Input.isPressed(2)) {
					if (scrollCursor >= visibleLines - 1) {
						// The offset is clamped so offset plus visible lines never passes 26; with
						// 10 visible lines the largest offset is 16.
						if (++scrollOffset + visibleLines > 26) {
							scrollOffset = 26 - visibleLines;
						}
					} else {
						scrollCursor++;
					}
				}
				break;
			case 4:
				if (Input.isPressed(131072) || Input.isPressed(327680)) {
					subState2 = 0;
					titleText = null;
				}
				break;
			case 5:
				if (Input.isPressed(327680)) {
					Input.clear();
					if (menuIndex == 4) {
						Player.vibrate = true;
						subState2 = 0;
					} else if (menuIndex == 5) {
						Player.vibrate = false;
						subState2 = 0;
					}
				} else if (Input.isPressed(131072)) {
					Input.clear();
					subState2 = 0;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

}
