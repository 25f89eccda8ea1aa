package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	Thread thread;
	static int frameDelay = 50;
	static boolean running = true;
	static boolean needsRedraw;
	public static final Font font = Font.getFont(0, 0, 8);
	public static RoleInfo[] roleInfos;
	public static ItemInfo[] itemInfos;
	public static Equip[] equipments;
	public static SkillInfo[] skillInfos;
	public static EnemyInfo[] enemyInfos;
	public static byte state = -1;
	public static byte previousState = -1;
	public static byte savedState = 0;
	Image bufferImage;
	Image logoImage;
	static ProgressBar helpScroll;
	static ProgressBar aboutScroll;
	static int keyTimer = 0;
	static boolean paused = false;
	int loadStep = 0;
	Image[] frameImages;
	int frameCounter;
	public boolean dialogOpen = false;
	Image softKeyLeftImage;
	Image softKeyRightImage;
	int mainMenuIndex = 0;
	DialogBox optionMenu;
	static Vector actors = new Vector<>();
	static Vector armorList = new Vector<>();
	static int cameraX = 0;
	static int cameraY = 0;
	int cursorX;
	int cursorX2;
	int cursorY;
	SceneLayer dialogBox;
	static boolean movingUp;
	static boolean movingRight;
	static boolean battleOpenFlag;
	static boolean menuOpenFlag;
	Actor hero;
	static Inventory inventory2;
	Actor currentNpc;
	int dialogPos = 0;
	Actor nearbyActor;
	ProgressBar infoPanel;
	AnimSprite actionPlayer;
	String actionName;
	boolean dialogOpen2;
	AnimSprite cursor;
	Image introImage;
	Vector logList = new Vector<>();
	int goldAmount = 0;
	int expAmount = 0;
	int dialogHeight = 30;
	int lastKey2 = 0;
	int boxHeight = 208;
	ProgressBar detailPanel;
	DialogBox choiceMenu;
	String choiceTarget;
	DialogBox btnYes;
	DialogBox actionMenu;
	int tradeMode;
	int[] itemIds;
	int[] itemPrices;
	int battleRound = 0;
	int battleTurn = 0;
	int tradeOffset = 0;
	int battleSpeed = 1;
	BattleScreen battleScene;
	boolean shakeActive;
	boolean animating;
	Effect effect;
	boolean heroHidden = false;
	static int battleDamage = 0;
	String lastActorName;
	int lastActorTimer = 0;
	public static DialogBox btnSave;
	public static boolean musicOn = false;

	private void handleKeyInput() {
		switch (state) {
		case 1:
			// Start prompt: the left soft key turns music on, the other keys leave it off.
			if (Input.isKeyPressed(16, true) || Input.isRightSoftPressed() || Input.isKeyPressed(4, true)) {
				dialogOpen = false;
				enterStartScreen();
			} else if (Input.isLeftSoftPressed()) {
				dialogOpen = true;
				enterStartScreen();
			}
			return;
		case 2:
			// Main menu: entries 2, 3 and 7 are skipped while moving the cursor.
			if (Input.isUpPressed() || Input.isLeftPressed()) {
				mainMenuIndex--;
				if (mainMenuIndex < 0) {
					mainMenuIndex = mainMenuLabels.length - 1;
				}
				// Moving up from 4 lands on 3, which jumps to 1, so entry 2 is passed over as
				// well.
				if (mainMenuIndex == 3) {
					mainMenuIndex = 1;
				}
				if (mainMenuIndex == 7) {
					mainMenuIndex = 6;
				}
			} else if (Input.isDownPressed() || Input.isRightPressed()) {
				mainMenuIndex++;
				if (mainMenuIndex > mainMenuLabels.length - 1) {
					mainMenuIndex = 0;
				}
				if (mainMenuIndex == 2) {
					mainMenuIndex = 4;
				}
				// Moving down past 6 skips 7 and lands on 8.
				if (mainMenuIndex == 7) {
					mainMenuIndex = 8;
				}
			} else if (Input.isConfirmPressed()) {
				switch (mainMenuIndex) {
				case 0:
					releaseImages();
					enterGame(false, 0);
					break;
				case 8:
					needsRedraw = true;
					break;
				case 7:
					try {
						GameMidlet.instance.platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
					} catch (Exception exception) {
					}
					break;
				case 6:
					aboutScroll.setStyle(0, 16777215, 0, 320 - font.getHeight() * 2);
					aboutScroll.lines = aboutScroll.formatText("<9f5d07>\n\n客服电话：400-000-0000", 225);
					aboutScroll.scrollY = 0;
					setState((byte) 19);
					break;
				case 5:
					helpScroll.setStyle(0, 16777215, 0, 320 - font.getHeight() * 2);
					helpScroll
							.lines = helpScroll
							.formatText(
									"<9f5d07>\n" + 
											"【操作方法】\n" + 
											"方向键上（或2键）：菜单指令向上/角色向上移动\n" + 
											"方向键下（或8键）：菜单指令向下/角色向下移动\n" + 
											"方向键左（或4键）：菜单指令向左/角色向左移动\n" + 
											"方向键右（或6键）：菜单指令向右/角色向右移动\n" + 
											"方向键中（或5键）：确定/对话/开启宝箱\n" + 
											"左软键：游戏中调出系统菜单和确定\n" + 
											"右软键：取消上一个指令\n" + 
											"\n" + 
											"本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取",
									225);
					helpScroll.scrollY = 0;
					setState((byte) 18);
					break;
				case 4:
					if (optionMenu == null) {
						optionMenu = new DialogBox();
						String[] options = new String[] { "打开音乐", "关闭音乐" };
						optionMenu.setItems(options, options.length, 128, false);
						optionMenu.setPosition((240 - optionMenu.width) / 2, (320 - optionMenu.height) / 2);
					}
					setState((byte) 11);
					break;
				case 1:
					loadNames();
					// musicOn false makes the save-slot screen load games rather than save them.
					musicOn = false;
					setState((byte) 17);
					break;
				case 2:
				case 3:
				}
				return;
			}
			break;
		case 18:
			if (Input.isUpPressed()) {
				keyTimer = 1;
			} else if (Input.isDownPressed()) {
				keyTimer = 2;
			}
			if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 19:
			if (Input.isUpPressed()) {
				keyTimer = 1;
			} else if (Input.isDownPressed()) {
				keyTimer = 2;
			}
			if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 22:
			if (Input.isLeftSoftPressed()) {
				try {
					GameMidlet.instance.platformRequest("http://gamepie.g188.net/gamecms/go/jpgd");
				} catch (Exception exception) {
				}
				needsRedraw = true;
			} else if (Input.isRightSoftPressed()) {
				needsRedraw = true;
			}
			break;
		case 21:
			if (Input.isLeftSoftPressed()) {
				needsRedraw = true;
			} else if (Input.isRightSoftPressed()) {
				setState((byte) 2);
			}
			break;
		case 9:
			handleSystemMenuInput();
			break;
		case 15:
			battleScene.handleInput();
			break;
		case 25:
			if (Input.isLeftSoftPressed()) {
				enterStartScreen();
			} else if (Input.isRightSoftPressed()) {
				enterStartScreen();
			}
			break;
		case 26:
			if (Input.isLeftSoftPressed()) {
				reset();
			} else if (Input.isRightSoftPressed()) {
				reset();
			}
			break;
		case 23:
			if (Input.isLeftSoftPressed()) {
				reset();
			} else if (Input.isRightSoftPressed()) {
				setState((byte) 9);
			}
			break;
		case 5:
			// Walking on the map; input is only taken while the player has control.
			if (battleDamage != 2) {
				return;
			}
			if (Input.isUpPressed()) {
				menuOpenFlag = false;
				battleOpenFlag = false;
				movingRight = false;
				hero.setDirection(0);
				movingUp = true;
			} else if (Input.isDownPressed()) {
				menuOpenFlag = false;
				battleOpenFlag = false;
				movingUp = false;
				hero.setDirection(1);
				movingRight = true;
			} else if (Input.isLeftPressed()) {
				menuOpenFlag = false;
				movingRight = false;
				movingUp = false;
				hero.setDirection(2);
				battleOpenFlag = true;
			} else if (Input.isRightPressed()) {
				battleOpenFlag = false;
				movingRight = false;
				movingUp = false;
				hero.setDirection(3);
				menuOpenFlag = true;
			} else if (Input.isActionPressed()) {
				if (nearbyActor != null) {
					nearbyActor.setDirection(nearbyActor.directionTo(hero.x, hero.y));
					hero.setDirection(hero.directionTo(nearbyActor.x, nearbyActor.y));
					startScript(nearbyActor.scriptName);
				}
			} else if (Input.isLeftSoftPressed()) {
				System.out.println("按下了左软件");
				initMenus();
			} else if (Input.isRightSoftPressed()) {
				// The right soft key has no function while walking.
			}
			break;
		case 11:
			optionMenu.handleInput();
			if (Input.isConfirmPressed()) {
				if (optionMenu.selectedIndex == 0) {
					dialogOpen = true;
					setMusicTrack(1);
				} else {
					dialogOpen = false;
					setMusicTrack(1);
				}
				setState(previousState);
			} else if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 12:
			choiceMenu.handleInput();
			if (Input.isConfirmPressed()) {
				// The chosen index is stored in the script variable CHOICE before the follow-up
				// script runs.
				setVariableValue("CHOICE", choiceMenu.selectedIndex);
				startScript(choiceTarget);
				setState((byte) 5);
			}
			break;
		case 13:
		case 14:
			// Shop: 13 buys, 14 sells; battleRound is the step (list, action menu, quantity).
			if (battleRound == 0) {
				btnYes.handleInput();
				// An empty list cannot open the action menu or the quantity step.
				if (Input.isConfirmPressed() && btnYes.itemCount > 0) {
					if (tradeMode == 0) {
						actionMenu.selectedIndex = 0;
						battleRound = 1;
					} else {
						battleTurn = 0;
						tradeOffset = 0;
						battleRound = 2;
					}
				} else if (Input.isCancelPressed()) {
					setState((byte) 12);
				}
			} else if (battleRound == 1) {
				actionMenu.handleInput();
				if (Input.isConfirmPressed()) {
					switch (actionMenu.selectedIndex) {
					case 0:
						battleTurn = 0;
						tradeOffset = 0;
						battleRound = 2;
						break;
					case 1:
						int itemId = itemIds[btnYes.selectedIndex];
						showPrompt(equipments[itemId].name, Equip.categoryValues[equipments[itemId].category], Equip.gradeNames[equipments[itemId].grade],
								getItemDescription(itemId));
						break;
					case 2:
						battleRound = 0;
						break;
					}
				} else if (Input.isCancelPressed()) {
					battleRound = 0;
				}
			} else if (battleRound == 2) {
				if (state == 13) {
					if (Input.isLeftPressed()) {
						battleTurn--;
						if (battleTurn < 0) {
							battleTurn = 0;
						}
					} else if (Input.isRightPressed()) {
						battleTurn++;
						// The quantity may rise only while its total cost fits in the money held.
						// For example, price 30 and money 100 allow at most 3.
						if (battleTurn * itemPrices[btnYes.selectedIndex] > inventory2.money) {
							battleTurn--;
						}
					} else if (Input.isConfirmPressed()) {
						if (tradeMode == 0) {
							grantEquipment(itemIds[btnYes.selectedIndex], battleTurn);
						} else {
							grantItem(itemIds[btnYes.selectedIndex], battleTurn);
						}
						// Money is taken only after the goods were granted, using the same
						// quantity and price.
						inventory2.money -= battleTurn * itemPrices[btnYes.selectedIndex];
						battleRound = 0;
					} else if (Input.isCancelPressed()) {
						battleRound = 0;
					}
				} else if (Input.isLeftPressed()) {
					battleTurn--;
					if (battleTurn < 0) {
						battleTurn = 0;
					}
				} else if (Input.isRightPressed()) {
					battleTurn++;
					if (tradeMode == 0) {
						// The sale quantity cannot exceed what the inventory holds of that id.
						if (battleTurn > inventory2.getEquipmentCount(itemIds[btnYes.selectedIndex])) {
							battleTurn--;
						}
					} else if (battleTurn > inventory2.getItemCount(itemIds[btnYes.selectedIndex])) {
						battleTurn--;
					}
				} else if (Input.isConfirmPressed()) {
					if (tradeMode == 0) {
						// Items priced 0 cannot be sold. Returning here leaves both the inventory
						// and the money unchanged.
						if (itemPrices[btnYes.selectedIndex] == 0) {
							showText("该物品不能出售", 0, true);
							return;
						}
						inventory2.removeEquipment(itemIds[btnYes.selectedIndex], battleTurn);
						inventory2.money += itemPrices[btnYes.selectedIndex] * battleTurn;
					} else {
						inventory2.removeItem(itemIds[btnYes.selectedIndex], battleTurn);
						inventory2.money += itemPrices[btnYes.selectedIndex] * battleTurn;
					}
					battleRound = 0;
					int[] items;
					if (tradeMode == 0) {
						items = new int[inventory2.equipmentList.size()];
						for (int index = 0; index < items.length; index++) {
							items[index] = ((PartyMember) inventory2.equipmentList.elementAt(index)).id;
						}
					} else {
						items = new int[inventory2.itemList.size()];
						for (int index = 0; index < items.length; index++) {
							items[index] = ((PartyMember) inventory2.itemList.elementAt(index)).id;
						}
					}
					// Rebuild the sell list from the inventory so sold-out entries disappear. An
					// empty list goes back to the choice state.
					openSellMenu(tradeMode, items);
					if (items.length == 0) {
						setState((byte) 12);
					}
				} else if (Input.isCancelPressed()) {
					battleRound = 0;
				}
			}
			break;
		case 10:
			// scrollY is kept at ten times the content-height scale. Each held frame moves 40, and
			// the clamp below is (content height − visible height) × 10.
			if (Input.isDownHeld() && detailPanel.getContentHeight() > boxHeight - font.getHeight() * 3 - 15) {
				detailPanel.scrollY += 40;
				// The visible height is boxHeight minus 5 + three font lines + 5 + 15. For
				// example, with boxHeight 208, a font height of 16 and content 300, the limit is
				// 3000 − 135 × 10 = 1650.
				if (detailPanel.scrollY > detailPanel.getContentHeight() * 10 - (boxHeight - (5 + font.getHeight() * 3 + 5 + 15)) * 10) {
					detailPanel.scrollY = detailPanel.getContentHeight() * 10 - (boxHeight - (5 + font.getHeight() * 3 + 5 + 15)) * 10;
				}
			} else if (Input.isUpHeld()) {
				detailPanel.scrollY -= 40;
				if (detailPanel.scrollY < 0) {
					detailPanel.scrollY = 0;
				}
			} else if (Input.isConfirmPressed() || Input.isCancelPressed()) {
				setState(previousState);
			} else if (Input.isAnyKeyPressed()) {
				return;
			}
			break;
		case 8:
			if (Input.isConfirmPressed()) {
				// logList is a queue. The head is the message on screen, and the next one is shown
				// until the queue is empty.
				logList.removeElementAt(0);
				if (logList.size() > 0) {
					showText((String) logList.elementAt(0), 0, false);
				} else {
					setState(previousState);
				}
			}
			break;
		case 6:
			// Confirm first finishes the typing animation, then pages two lines at a time.
			if (Input.isConfirmPressed()) {
				// typing 1 means the text is still being revealed. The first Confirm shows the
				// current two lines in full.
				if (infoPanel.typing == 1) {
					infoPanel.typing = 0;
					infoPanel.visibleLine = dialogPos + 2;
				} else if (dialogPos < infoPanel.lines.length - 2) {
					dialogPos += 2;
					infoPanel.typing = 1;
					infoPanel.charIndex = 0;
					infoPanel.tickCount = 0;
				} else {
					// Reset the scene timer only while a script has control (battleDamage not 2).
					if (battleDamage != 2) {
						setSceneTimer(0);
					}
					setState(previousState);
					if (actionName != null) {
						Gfx.cache.remove("/action/" + actionName + ".p");
					}
					Gfx.cache.remove("/action/" + actionName + ".an");
					actionPlayer.release();
					dialogOpen2 = false;
					// Collect garbage right after the action sprite and its cached files are
					// released.
					System.gc();
				}
			}
			break;
		case 7:
			// Without an intro image only the right soft key leaves this state, and no paging
			// takes place.
			if (introImage != null) {
				if (Input.isConfirmPressed()) {
					if (infoPanel.typing == 1) {
						infoPanel.typing = 0;
						infoPanel.visibleLine = dialogPos + 2;
					} else if (dialogPos < infoPanel.lines.length - 2) {
						dialogPos += 2;
						infoPanel.typing = 1;
						infoPanel.charIndex = 0;
						infoPanel.tickCount = 0;
					} else {
						if (battleDamage != 2) {
							setSceneTimer(0);
						}
						setState(previousState);
						if (actionName != null) {
							Gfx.cache.remove("/action/" + actionName + ".p");
						}
						Gfx.cache.remove("/action/" + actionName + ".an");
						actionPlayer.release();
						dialogOpen2 = false;
						introImage = null;
						System.gc();
					}
				}
			} else if (Input.isRightSoftPressed()) {
				if (battleDamage != 2) {
					setSceneTimer(0);
				}
				setState(previousState);
			}
			break;
		case 17:
			// Save slots: loads when opened from the main menu, saves when opened in game.
			btnSave.handleInput();
			if (Input.isConfirmPressed()) {
				if (!musicOn) {
					if (hasSave(btnSave.selectedIndex)) {
						releaseImages();
						enterGame(true, btnSave.selectedIndex);
					} else {
						System.out.println("没有存档");
					}
				} else {
					saveGame(btnSave.selectedIndex);
					saveNames();
					setState(previousState);
					showText("保存成功", 0, true);
				}
			} else if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 20:
			if (Input.isCancelPressed()) {
				// dialogOpen holds the music on/off choice from the start prompt and the option
				// menu. Music resumes only if it was on.
				if (dialogOpen) {
					setMusicTrack(battleSpeed);
				}
				setState(previousState);
			}
			break;
		}
	}

	private void update() {
		Gfx.tick();
		switch (state) {
		case 0:
			frameCounter++;
			// Each splash image is shown for 20 frames. Three images give 60 frames before the
			// start prompt.
			if (frameCounter >= frameImages.length * 20) {
				frameImages = null;
				frameCounter = 0;
				Gfx.clearSplash();
				setState((byte) 1);
			}
			break;
		case 3:
			lastKey2++;
			// This state lasts exactly dialogHeight frames, then returns to the previous state.
			if (lastKey2 == dialogHeight) {
				setState(previousState);
			}
			break;
		case 4:
			runScriptStep();
			break;
		case 16:
		case 5:
			runScriptStep();
			if (dialogBox != null) {
				updateCamera();
				dialogBox.scrollTo(cameraX, cameraY);
			}
			if (battleDamage == 2) {
				// Find a talkable actor close to the hero and place the marker above it.
				nearbyActor = null;
				for (int index = 0; index < actors.size(); index++) {
					Actor npc = (Actor) actors.elementAt(index);
					// The talk area is the NPC's box grown by 20 pixels on each side. There is no
					// break, so the last matching actor in the list wins.
					if (!npc.equals(hero) && npc.kind == 1 && npc.scriptName != null
							&& Gfx.intersects(hero.x, hero.y, hero.width, hero.height, npc.x - 20, npc.y - 20, npc.width + 40, npc.height + 40)) {
						nearbyActor = npc;
						dialogOpen2 = true;
						cursor.action = 3;
						// Centre the marker over the actor, offset 6 pixels left, just above its
						// top.
						cursor.x = nearbyActor.x + nearbyActor.width / 2 - 6;
						cursor.y = nearbyActor.top - 2;
					}
				}
				if (nearbyActor == null) {
					dialogOpen2 = false;
				}
			}
			// moving is cleared every frame, so the walk animation below plays only for actors set
			// moving again during this frame.
			for (int index = 0; index < actors.size(); index++) {
				Actor actor = (Actor) actors.elementAt(index);
				actor.moving = false;
			}
			if (battleDamage == 2) {
				playPendingMusic();
			}
			for (int index = 0; index < actors.size(); index++) {
				Actor actor = (Actor) actors.elementAt(index);
				if (actor.pathActive) {
					if (actor.pathStep < actor.pathLength) {
						if (actor.name == hero.name) {
							moveHero(actor.pathDirection);
							actor.pathStep++;
						} else if (nearbyActor != actor || battleDamage == 2) {
							actor.setDirection(actor.pathDirection);
							// A non-patrol actor counts the step even when blocked, so its path
							// still ends. A patrol actor counts only steps it actually took.
							if (!actor.patrol) {
								actor.pathStep++;
							}
							if (canMove(actor)) {
								actor.step(actor.direction);
								if (actor.patrol) {
									actor.pathStep++;
								}
							}
						}
					} else if (!actor.patrol) {
						actor.pathActive = false;
						actor.frame = 0;
						// When the actor the script is waiting on finishes its path, clear the
						// wait and reset the scene timer.
						if (actor.name.equals(lastActorName)) {
							lastActorName = null;
							lastActorTimer = 0;
							setSceneTimer(0);
						}
					} else {
						// A patrol that reached the end of its path turns around and walks the
						// same length back, indefinitely.
						actor.pathDirection = Actor.oppositeDirection(actor.pathDirection);

						actor.pathStep = 0;
					}
				}
				if (actor.timedAction) {
					if (actor.isActionDone()) {
						actor.actionTimer--;
						if (actor.actionTimer <= 0) {
							actor.timedAction = false;
							actor.facing = (byte) actor.actionResult;
							actor.direction = (byte) actor.actionResult;
							actor.frame = 0;
							if (actor.name.equals(lastActorName)) {
								setSceneTimer(0);
							}
							if (actor.actionResult == -1) {
								removeActor(actor.name);
								// The removed actor gets no AI or animation this frame.
								continue;
							}
						}
					}
				}
				if (actor.kind == 2) {
					// Monster AI: 0 idle, 1 wander, 2 alerted, 3 chase, 4 spawn animation.
					if (actor.isFarFromHome()) {
						actor.setDirection(actor.directionTo(actor.homeX, actor.homeY));

						if (actor.aiState == 3) {
							actor.aiState = 1;
						}
					}
					// A hidden hero cannot be noticed. Only idle or wandering monsters can become
					// alerted.
					if (!heroHidden) {
						if (actor.aiState < 2) {
							if (actor.canSee(hero)) {
								if (actor.isNear(hero)) {
									actor.aiTimer = 0;
									actor.emote.show(0);
									actor.aiState = 2;
									actor.setDirection(actor.directionTo(hero.x, hero.y));
								}
							}
						}
					}
					switch (actor.aiState) {
					case 0:
						actor.aiTimer++;
						actor.emote.update();
						// Idle lasts 2000 ms of frames. With frameDelay 50 that is 40 frames.
						if (actor.aiTimer > 2000 / frameDelay) {
							actor.aiTimer = 0;
							actor.aiState = 1;
						}
						break;
					case 1:
						actor.aiTimer++;
						if (Gfx.random(0, 20) == 0) {
							int rand = Gfx.random(0, 4);
							actor.wanderDirection = rand;
							actor.setDirection(rand);
						} else if (canMove(actor)) {
							actor.step(actor.direction);
						} else {
							// When blocked, turn opposite to the last chosen wander direction.
							actor.setDirection(Actor.oppositeDirection(actor.wanderDirection));
						}
						// Wander lasts (10 + random) seconds converted to frames. For example,
						// random 5 gives 15 × 1000 / 50 = 300 frames.
						if (actor.aiTimer > (10 + Gfx.random(0, 10)) * 1000 / frameDelay) {
							// Direction 1 is down, matching the hero's key mapping.
							actor.setDirection(1);

							actor.aiTimer = 0;
							actor.aiState = 0;
							actor.emote.show(1);
						}
						break;
					case 2:
						actor.aiTimer++;
						actor.emote.update();
						// The alerted pause is 300 ms. With frameDelay 50 that is 6 frames before
						// the chase starts.
						if (actor.aiTimer > 300 / frameDelay) {
							actor.aiTimer = 0;
							actor.aiState = 3;
						}
						break;
					case 3:
						actor.setDirection(actor.directionTo(hero.x, hero.y));
						if (canMove(actor)) {
							actor.step(actor.direction);
						}
						if (!actor.isNear(hero) || heroHidden) {
							actor.aiTimer = 0;
							actor.aiState = 1;
						}
						break;
					case 4:
						actor.sprite.update();
						short count = actor.sprite.data.actions[actor.sprite.action].frameCount;
						// The spawn animation ends on its last frame, and the monster then starts
						// wandering.
						if (actor.sprite.frame == count - 1) {
							actor.aiState = 1;
						}
						break;
					}
				}
				if (actor.moving) {
					actor.animateWalk(actor.direction);
				} else {
					actor.animateIdle(actor.direction);
				}
			}
			// Move pending actors into the scene once their spawn delay has passed.
			for (int index = 0; index < armorList.size(); index++) {
				Actor hp = (Actor) armorList.elementAt(index);
				hp.spawnCounter++;
				if (hp.spawnCounter >= hp.spawnDelay) {
					actors.addElement(hp);
					armorList.removeElementAt(index);
					hp.spawnCounter = 0;
					hp.x = hp.homeX;
					hp.y = hp.homeY;
					hp.aiTimer = 0;
					// State 4 plays the spawn animation before normal AI begins.
					hp.aiState = 4;
					// Step back so the element that shifted into this slot after the removal is
					// not skipped.
					index--;
				}
			}
			if (state == 16) {
				// Slide currentNpc by cursorY pixels per frame until the remaining offsets are used up.
				if (dialogBox != null) {
					updateCamera();
					dialogBox.scrollTo(cameraX, cameraY);
				}
				// The movement ends only when both remaining offsets are zero, and control returns
				// to walking.
				if (cursorX == 0 && cursorX2 == 0) {
					setSceneTimer(0);
					setState((byte) 5);
				} else {
					if (cursorX > 0) {
						if (cursorX >= cursorY) {
							cursorX -= cursorY;
							currentNpc.x -= cursorY;
						} else {
							currentNpc.x -= cursorY;
							cursorX = 0;
						}
					}
					if (cursorX < 0) {
						if (cursorX <= -cursorY) {
							cursorX += cursorY;
							currentNpc.x += cursorY;
						} else {
							currentNpc.x += cursorY;
							cursorX = 0;
						}
					}
					if (cursorX2 > 0) {
						if (cursorX2 >= cursorY) {
							cursorX2 -= cursorY;
							currentNpc.y -= cursorY;
						} else {
							currentNpc.y -= cursorY;
							cursorX2 = 0;
						}
					}
					if (cursorX2 < 0) {
						if (cursorX2 <= -cursorY) {
							cursorX2 += cursorY;
							currentNpc.y += cursorY;
						} else {
							currentNpc.y += cursorY;
							cursorX2 = 0;
						}
					}
				}
			}
			break;
		case 8:
			// Messages close by themselves once their display time has passed.
			goldAmount += frameDelay;
			if (expAmount <= 0 || goldAmount < expAmount) {
				break;
			}
			logList.removeElementAt(0);
			if (logList.size() > 0) {
				showText((String) logList.elementAt(0), 0, false);
			} else {
				setState(previousState);
			}
			break;
		case 15:
			runScriptStep();
			battleScene.update();
			break;
		case 24:
			// This state is left only once the canvas reports a size of 360 by 360.
			if (getWidth() == 360 && getHeight() == 360) {
				setState(previousState);
			}
			break;
		}
		if (shakeActive) {
			// The shake lasts until the dialog box's shakeTimer counts down to zero.
			if (dialogBox.shakeTimer > 0) {
				dialogBox.shakeTimer--;
			} else {
				shakeActive = false;
			}
		}
		if (animating) {
			effect.update();
		}
	}
}
