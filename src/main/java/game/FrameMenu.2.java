package game;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class FrameMenu {
	private static byte animStep;
	private static boolean showMessage;
	public static byte menuMode;
	private static ListItem inputState;
	public static byte[] buffer;
	private static Item[] itemSlots;
	private static String[] labels;
	private static Item pendingItem;
	private static Image background;
	private static short[] savedStats;
	private static String[] actionNames;
	private static short[] pieceTiles;
	private static Item selectedItem;
	private static Item heldItem;
	public static byte subState;
	private static short counter;
	private static byte flashTimer;
	private static byte choice;
	private static byte companionMode;
	private static boolean confirmOpen;
	private static byte hotkeyIndex;
	private static byte lastAction;
	private static byte colIndex;
	private static byte dropIndex;
	private static byte brightness;
	private static byte frameZ;
	private static boolean autoPlay;
	private static boolean refreshPending = false;
	private static boolean animating2 = false;
	private static boolean animLoaded = false;
	private static String dialogText = null;
	private static boolean buyPending;
	private static boolean exchangeConfirm;
	public static byte currentIndex;
	private static boolean armed;
	public static Image coinImage;
	private static boolean canBuy;
	private static boolean canSell;
	private static Image cursorImage;
	private static Image frameImage;
	private static byte cursorA;
	private static byte cursorB;
	private static byte cursorC;
	private static String messageText;
	private static byte cancelFlag;
	private static Vector allFiles;
	public static Vector cartItems;
	public static Vector equipItems;
	private static byte allFilesPages;
	private static byte exchangeCount;
	private static byte exchangeStep;
	private static byte allPageIndex;
	public static byte cursorIndex;
	private static byte detailView;
	public static int coinTotal;
	public static int extraOffset;
	private static byte[] freeSlots;
	private static boolean bonusClaimed;
	private static boolean bonusFailed;

	// Handles key input on the save slot screen (menuMode 0: new game, otherwise: load).
	public static void handleSaveSlotInput() {
		if (!checkDismiss()) {
			// currentSlot is 1-based, so every array lookup below subtracts one.
			GameSaveStore.currentSlot = (byte) (choice + 1);
			switch (flashTimer) {
				case 0:
					break;
				case 1:
					if (KeyInput.matchesPressed(1)) {
						// Adding 2 modulo 3 steps back with wrap-around: 0 becomes 2, 2 becomes 1.
						choice = (byte) ((choice + 2) % 3);
					} else if (KeyInput.matchesPressed(2)) {
						// Steps forward with wrap-around: 2 becomes 0.
						choice = (byte) ((++choice) % 3);
					} else if (KeyInput.matchesPressed(16)) {
						// Deleting is offered only in new-game mode and only for a slot that
						// already holds a save; otherwise the key does nothing.
						if (menuMode == 0
								&& GameSaveStore.saveSlots[GameSaveStore.currentSlot - 1] != null) {
							dialogText = "Are you sure you want to delete this file?";
							confirmOpen = true;
						}
						break;
					} else if (KeyInput.matchesPressed(327680)) {
						if (menuMode == 0) {
							// A second confirm while the delete dialog is open wipes all three
							// records and this slot's 26 progress flags. It then writes the public
							// record back so the cleared values persist.
							if (confirmOpen) {
								GameSaveStore.clearRecord("RMS_SJL_ROL_HD22",	GameSaveStore.currentSlot);
								GameSaveStore.clearRecord("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
								GameSaveStore.clearRecord("RMS_SJL_SEN_HD22", GameSaveStore.currentSlot);
								CGame.slotFlags[GameSaveStore.currentSlot - 1] = new boolean[26];
								CGame.slotProgress = 0;
								GameSaveStore.slotValues[GameSaveStore.currentSlot - 1] = 0;
								CGame.slotOccupied[GameSaveStore.currentSlot - 1] = false;
								dialogText = null;
								confirmOpen = false;
								GameSaveStore.saveToStore("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
							} else {
								// A false result means the slot has no role record, so a fresh
								// game starts at stage 0. If a record exists, the player is told
								// the slot is taken and nothing is overwritten.
								if (!GameSaveStore.loadRecord(
										"RMS_SJL_ROL_HD22", GameSaveStore.currentSlot)) {
									MainMenu.restoreIndex();
									CGame.stageId = 0;
									CGame.slotProgress = 0;
									CGame.slotFlags[GameSaveStore.currentSlot - 1] = new boolean[26];
									GameSaveStore.loadRecord("RMS_SJL_PUB_HD22", GameSaveStore.currentSlot);
									CGame.stateDelay = 50L;
									CGame.setState((byte) 17);
									setFrame(32);
								} else {
									messageText = "This slot has been used.";
									showMessage = true;
								}
							}
						} else {
							// Loading is refused only when there is neither a cached save nor an
							// occupied flag for the slot.
							if ((GameSaveStore.saveSlots[GameSaveStore.currentSlot - 1] == null) && !CGame.slotOccupied[GameSaveStore.currentSlot - 1]) {
								messageText = "Current slot is empty.";
								showMessage = true;
							} else {
								MainMenu.restoreIndex();
								// All three records are read before startStage, because
								// CGame.stageId comes from the loaded data.
								GameSaveStore.loadRecord("RMS_SJL_SEN_HD22",
										GameSaveStore.currentSlot);
								GameSaveStore.loadRecord("RMS_SJL_ROL_HD22",
										GameSaveStore.currentSlot);
								GameSaveStore.loadRecord("RMS_SJL_PUB_HD22",
										GameSaveStore.currentSlot);
								CGame.startStage(CGame.stageId);
								break;
							}
						}
					} else if (KeyInput.matchesPressed(131072)) {
						// The cancel key is consumed here so it does not also act on the screen
						// that comes next.
						KeyInput.reset();
						if (menuMode == 0) {
							// Cancel first closes an open delete dialog; only a second cancel
							// leaves the screen.
							if (confirmOpen) {
								dialogText = null;
								confirmOpen = false;
							} else {
								MainMenu.paused = false;
								MainMenu.restoreIndex();
								CGame.setState((byte) 2);
							}

						} else {
							MainMenu.restoreIndex();
							MainMenu.paused = false;
							CGame.setState((byte) 2);
						}
					}
					break;
			}
		}
	}
	/**
	 * Writes into the first entry still marked -1. When no entry is free, the value is dropped
	 * without notice.
	 */
	public static void assignFreeSlot(byte value) {
		for (int idx = 0; idx < freeSlots.length; idx++) {
			if (freeSlots[idx] == -1) {
				freeSlots[idx] = value;
				break;
			}
		}
	}
	// Prepares the fields and resources used by the given frame.
	private static void initState(int state) {
		int pos = 0;
		switch (state) {
			case 0 :
				// Every button area starts at the same fixed position.
				while (pos < ButtonArea.slots.length) {
					ButtonArea.xs[pos] = 69;
					ButtonArea.ys[pos] = 78;
					pos++;
				}
				break;
			case 1 :
				// Subtracting the scroll offset keeps the first button at the same screen spot
				// however far the view has scrolled.
				ButtonArea.xs[0] = 69 - UiManager.scrollX;
				ButtonArea.ys[0] = 78 - UiManager.scrollY;
				// The array is sized on first use only and then reused. A later motion array of a
				// different length is copied only up to this length.
				if (pieceTiles == null) {
					pieceTiles = new short[CGame.actors[0].motion.length];
				}
				for (int index = 0; index < pieceTiles.length; index++) {
					pieceTiles[index] = CGame.actors[0].motion[index];
				}
				coinImage = RandomUtil.loadImage("dian");
				if (canBuy) {
					if (selectedItem != null) {
						messageText = Enemy.statLabels[CGame.actors[0]
								.equipItem(selectedItem)];
					}
				} else if (canSell) {
					CGame.actors[0].unequipItem(heldItem);
				}
				break;
			case 2 :
				initPanel();
				break;
			case 4 :
				dropIndex = 0;
				brightness = 0;
				frameZ = 0;
				cursorA = -1;
				cursorB = -1;
				cursorC = -1;
				cursorImage = RandomUtil.loadImage("lv");
				frameImage = RandomUtil.loadImage("skill_shuzi");
				break;
			case 6 :
				companionMode = 1;
				break;
			case 7 :
				animStep = 1;
				animStep = 0;
				subState = 4;
				cancelFlag = -1;
				
				break;
			case 15 :
				loadGiftLists();
				break;
			case 17 :
				itemSlots = null;
				// Each entry into this frame replaces the previous contents with a fresh set of
				// chest items.
				itemSlots = Item.createChestContents((byte) 8);
				coinTotal = 0;
				extraOffset = 0;
				break;
			case 18 :
				colIndex = 0;
				counter = 0;
				break;
			case 23 :
				hotkeyIndex = 0;
				break;
		
			case 26 :
				reset();
				break;
			case 29 :
				background = RandomUtil.loadImage("shopjiantou");
				break;
			case 32 :
				int[] offsets = new int[2];
				offsets[0] = 0;
				offsets[1] = 1;
				CGame.loadAnimations("animation.bin", offsets, CGame.animationImages, CGame.animationData);
				Animator.load(CGame.animationData);
				animLoaded = false;
				break;
			case 31 :
				background = RandomUtil.loadImage("shopjiantou");
				bonusClaimed = false;
				bonusFailed = false;
				break;
			case 34 :
				// The two leading empty strings shift the stage names, so stage n is at labels[n +
				// 2].
				labels = new String[]{"",	"",	GameTexts.stageNames[0],	GameTexts.stageNames[1],	GameTexts.stageNames[2],	GameTexts.stageNames[3],
						GameTexts.stageNames[4],	GameTexts.stageNames[5],	GameTexts.stageNames[6],	GameTexts.stageNames[7],
						GameTexts.stageNames[8],	GameTexts.stageNames[9],	GameTexts.stageNames[10],	GameTexts.stageNames[11],
						GameTexts.stageNames[12],	GameTexts.stageNames[13],	GameTexts.stageNames[14],	GameTexts.stageNames[15],
						GameTexts.stageNames[16],	GameTexts.stageNames[17],	GameTexts.stageNames[18],	GameTexts.stageNames[19],
						GameTexts.stageNames[20],	GameTexts.stageNames[21],	GameTexts.stageNames[22],	GameTexts.stageNames[23],
						GameTexts.stageNames[24],	GameTexts.stageNames[25],	GameTexts.stageNames[26],	GameTexts.stageNames[27]
				};
				refreshPending = false;
				animating2 = false;
				break;
			case 35 :
				// Column 2 of the selected animation-text row holds the numeric id applied to
				// frame offsets 2 and 3. A non-numeric value there throws NumberFormatException.
				int wpId = Integer.parseInt(GameData.animTexts[buffer[currentIndex]][2]);
				CGame.actors[0].setFrameOffset(2, wpId, 0);
				CGame.actors[0].setFrameOffset(3, wpId, 0);
				lastAction = 0;
				break;
			case 36 :
				autoPlay = false;
				armed = false;
				buyPending = false;
				exchangeConfirm = false;
				// The stats snapshot is taken only on the first entry. Later entries keep the
				// original values, so they can be restored after previews.
				if (savedStats == null) {
					if (CGame.actors[0].frameOffsets == null) {
						savedStats = CGame.actors[0].getAnimation2()
								.getLimit();
					} else {
						// This is a copy, so later changes to frameOffsets do not alter the
						// snapshot.
						savedStats = new short[CGame.actors[0].frameOffsets.length];
						System.arraycopy(CGame.actors[0].frameOffsets, 0, savedStats, 0,
								CGame.actors[0].frameOffsets.length);
					}
					// currentIndex selects into this table, and its entries index
					// GameData.animTexts.
					buffer = new byte[]{50, 54, 58, 62, 66, 70};
					actionNames = new String[]{"Suit of Fortune", "Suit of Death", "Suit of War","Suit of the Sea Gods", "Suit of Diablo",
							"Suit of the Ghost Dragon",
							"Chest of Suits"
					};
					RandomUtil.loadImage("suit");
				}
				currentIndex = 0;
				UiManager.initialize();
				break;
			case 33 :
				
				ItemInfo[] items = ItemInfo.registry;
				allFiles = new Vector();
				cartItems = new Vector();
				equipItems = new Vector();
				// The full list is built in the order group 1, then 99, then 100.
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null) && (items[index].groupKey == 1)) {
						allFiles.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if (items[index] != null) {
						if (items[index].groupKey == 99) {
							// The suffix is added only to names with no "(" yet, so re-entering
							// this frame does not append it twice. The change is made on the
							// shared registry entry itself.
							if (items[index].name.indexOf("(") == -1) {
								ItemInfo entry = items[index];
								entry.name = entry.name + "(Unfinished)";
							}
							allFiles.addElement(items[index]);
						}
					}
				}
				for (int index = 0; index < items.length; index++) {
					if (items[index] != null) {
						if (items[index].groupKey == 100) {
							if (items[index].name.indexOf("(") == -1) {
								ItemInfo entry = items[index];
								entry.name = entry.name + "(Finished)";
							}

							allFiles.addElement(items[index]);
						}
					}
				}
				// The "Main" list runs in the reverse order: group 100, then 99, then 1.
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)
							&& items[index].name.startsWith("Main")
							&& items[index].groupKey == 100) {
						cartItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)
							&& items[index].name.startsWith("Main")
							&& items[index].groupKey == 99) {
						cartItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)
							&& items[index].name.startsWith("Main")
							&& items[index].groupKey == 1) {
						cartItems.addElement(items[index]);
					}
				}
				// The "Sub" list uses the same 100, 99, 1 order.
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null)	&& items[index].name.startsWith("Sub")
							&& items[index].groupKey == 100) {
						equipItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null) && items[index].name.startsWith("Sub")
							&& items[index].groupKey == 99) {
						equipItems.addElement(items[index]);
					}
				}
				for (int index = 0; index < items.length; index++) {
					if ((items[index] != null) && items[index].name.startsWith("Sub")
							&& items[index].groupKey == 1) {
						equipItems.addElement(items[index]);
					}
				}
				// Integer division counts only full pages of six. For example, 13 entries give 2,
				// and 5 entries give 0.
				allFilesPages = (byte) (allFiles.size() / 6);
				exchangeCount = (byte) (cartItems.size() / 6);
				exchangeStep = (byte) (equipItems.size() / 6);
				allPageIndex = 0;
				cursorIndex = 0;
				detailView = 0;
				// Searches the full list for the last viewed entry. pos ends at its position, or
				// at allFiles.size() when the entry is absent.
				if (ItemInfo.lastIndex != -1) {
					ItemInfo info = ItemInfo.registry[ItemInfo.lastIndex];
					for (; pos < allFiles.size(); pos++) {
						if (info == allFiles.elementAt(pos)) {
							break;
						}
					}
				}
				break;
		}
	}
}
