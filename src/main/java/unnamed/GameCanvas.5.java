package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

   Thread thread;
   static int frameDelay = 50;
   static boolean running = true;
   static boolean suspended;
   /**
    * The arguments are MIDP's system face, plain style and small size.
    */
   public static final Font font = Font.getFont(0, 0, 8);
   public static HeroTemplate[] spriteSheets;
   public static ActionButton[] actionButtons;
   public static Effect[] aaSprites;
   public static Skill2[] skills;
   public static Equip[] equipments;
   public static EquipType[] items;
   public static Mission[] stages;
   public static Skill[] chances;
   public static MartialArt[] buffArray;
   public static byte state = -1;
   public static byte previousState = -1;
   public static byte currentMusic = 0;
   public static byte currentState = 0;
   static ProgressBar panelA;
   static ProgressBar panelB;
   static int keyTimer = 0;
   static boolean loaded = false;
   int lastKey2 = 0;
   public Hud dataLoader;
   String lastKey;
   public boolean dialogOpen = false;
   Image backgroundImage;
   Image buffer2;
   Image selectImage;
   int mainMenuIndex = 0;
   public static Image borderImage1;
   public static Image borderImage2;
   public static Image borderImage3;
   public static Image backgroundImage2;
   public static Image barImage;
   public static Image menuTopImage1;
   public static Image iconItemImage;
   static Vector actors = new Vector();
   static Vector armorList = new Vector();
   static Vector activeQuests = new Vector();
   int cursorX2;
   int cursorY;
   Battle dialogBox;
   static byte heroIndex = 0;
   Actor hero;
   CharacterStats[] heroes;
   static Vector inventory = new Vector();
   static int frameLimit = 50;
   static Inventory inventory2;
   Actor activeHero;
   Actor currentNpc;
   Sprite dialog;
   ProgressBar infoPanel;
   Sprite actionPlayer;
   boolean dialogOpen2;
   Sprite cursor;
   ProgressBar skipPanel;
   ProgressBar dialogPanel;
   int dialogHeight = 30;
   int dialogScroll = 0;
   String line1 = "";
   String line2 = "";
   boolean fadeIn = false;
   int margin = 20;
   /**
    * This is computed once per canvas from the shared static font.
    */
   int fontHeight = font.getHeight();
   int columnWidth = 30;
   int cellHeight = 30;
   int fadeAlpha = 255;
   boolean triggerTransition = false;
   int menuCursor = 0;
   int menuSelection = 0;
   Image digitImage;
   Image barImage2;
   Image moneyImage;
   Actor[] avatars;
   int originX;
   int originY;
   int panelWidth = 176;
   int panelHeight = 208;
   String[] mainMenuLabels2 = {"储存记录", "读取记录", "设置", "帮助", "返回主菜单"};
   Image arrowImage;
   Image buttonImage2;
   Image scrollImage;
   DialogBox btnBack;
   DialogBox btnNext;
   DialogBox btnPrev;
   DialogBox btnEquip;
   DialogBox btnUnequip;
   DialogBox btnDetail;
   DialogBox btnUse;
   DialogBox btnDrop;
   DialogBox btnSelect;
   DialogBox btnCancel;
   DialogBox btnClose;
   ProgressBar bottomPanel;
   int bottomRow = 0;
   int boxWidth = 176;
   int boxHeight = 208;
   ProgressBar detailPanel;
   String detailTitle;
   String detailText;
   int detailColor;
   int tabIndex = 0;
   DialogBox battleMenu;
   DialogBox btnCategory2;
   ProgressBar countBar;
   ProgressBar progressBar;
   int battleStep = 0;
   DialogBox btnYes;
   DialogBox actionMenu;
   int listWidth = 200;
   int tradeMode;
   int[] itemIds;
   int[] itemPrices;
   String[] pendingNames;
   ProgressBar moneyText;
   TextRenderer textRenderer;
   BattleScreen battleScene;
   boolean flagCR;
   boolean flagCS;
   boolean flagCT;
   int flashFrames;
   boolean animating;
   Overlay effect;
   boolean flagDA = false;
   boolean flagDB = false;
   String lastError = null;
   static int frameCounter2 = 0;
   static int[] flagValues;
   public static DialogBox btnSave;


   /**
    * Loads the martial-art table from /kungfu.tbd. The file starts with an int record count, and
    * each record is read field by field in exactly this order. Any exception stops the load and is
    * only printed. The array is already sized by then, so entries after the failing record stay
    * null.
    */
   private void loadStageTable() {
      DataInputStream input = null;
      String skillListStr = null;

      try {
         try {
            int count;
            buffArray = new MartialArt[count = (input = new DataInputStream(this.getClass().getResourceAsStream("/kungfu.tbd"))).readInt()];

            for(int i = 0; i < buffArray.length; ++i) {
               buffArray[i] = new MartialArt();
               buffArray[i].id = input.readShort();
               buffArray[i].name = input.readUTF();
               buffArray[i].kind = input.readShort();
               buffArray[i].power = input.readShort();
               buffArray[i].defense = input.readShort();
               buffArray[i].speed = input.readShort();
               buffArray[i].accuracy = input.readShort();
               buffArray[i].evasion = input.readShort();
               buffArray[i].cost = input.readShort();
               buffArray[i].range = input.readShort();
               buffArray[i].effect = input.readShort();
               buffArray[i].effectValue = input.readShort();
               skillListStr = input.readUTF();
               buffArray[i].description = input.readUTF();
               buffArray[i].level = 1;
               int j;
               // The literal text "null" marks a record with no level table. In that case
               // levelTable and unlocked are never assigned.
               if(!skillListStr.equals("null")) {
                  // comma separated pairs: required level, value
                  String[] parts = Gfx.split(skillListStr, ',');
                  // Rows are (required level, value) pairs. An odd trailing number is dropped. For
                  // example, "1,10,5,20" gives {1,10} and {5,20}.
                  buffArray[i].levelTable = new int[parts.length / 2][2];

                  for(j = 0; j < buffArray[i].levelTable.length; ++j) {
                     buffArray[i].levelTable[j][0] = parseIntSafe(parts[j * 2]);
                     buffArray[i].levelTable[j][1] = parseIntSafe(parts[j * 2 + 1]);
                  }

                  // -1 marks a pair that is not unlocked yet. The array is kept the same length as
                  // levelTable.
                  buffArray[i].unlocked = new int[parts.length / 2];

                  for(j = 0; j < buffArray[i].unlocked.length; ++j) {
                     buffArray[i].unlocked[j] = -1;
                  }

                  // Every record starts at level 1, so only a first pair requiring level 1 or less
                  // is unlocked here. A non-"null" list needs at least one full pair, because an
                  // empty table makes this index throw and the catch above ends the load for all
                  // later records.
                  if(buffArray[i].level >= buffArray[i].levelTable[0][0]) {
                     buffArray[i].unlocked[0] = buffArray[i].levelTable[0][1];
                  }
               }
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      } finally {
         try {
            if(input != null) {
               input.close();
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }
   }




   /**
    * The state != 20 guard makes a repeated hide keep the value saved in currentMusic from the
    * first hide.
    */
   protected final void hideNotify() {
      if(state != 20) {
         currentMusic = previousState;
         setState((byte) 20);
         if(dialogOpen) {
            // dataLoader is disposed and dropped only while dialogOpen is set. dialogOpen itself
            // is left unchanged.
            this.dataLoader.dispose();
            this.dataLoader = null;
         }
      }

   }

   protected final void showNotify() {}

   public final void keyPressed(int keyCode) {
      Input.press(keyCode);
      Input.process();
   }

   public final void keyReleased(int keyCode) {
      // Releasing a key resets keyTimer and records the code. Presses are handled through Input
      // instead.
      keyTimer = 0;
      loaded = true;
      this.lastKey2 = keyCode;
   }

   private void redraw() {
      this.repaint();
      // serviceRepaints blocks until the queued paint has finished, so the frame is on screen when
      // this returns.
      this.serviceRepaints();
   }

   private void moveHero(int direction) {
      int moveDir = 0;
      this.hero.direction = (byte)direction;
      // canMove reads actor.direction, so direction must be set before this call. canMove may also
      // start a touch script.
      if(this.canMove(this.hero)) {
         int current = this.hero.direction;
         this.hero.face(direction);
         moveDir = current;
      } else {
         // The slide direction is checked against actors only. Tiles are not tested for it here.
         moveDir = this.findBlockedDirection();
         if(moveDir != -1 && !canStepInDirection(this.hero, moveDir)) {
            moveDir = -1;
         }
      }

      if(moveDir != -1) {
         this.hero.face(moveDir);
         this.hero.step(moveDir);
         updateFollowers();
         // The tile entry is looked up at the sprite's centre. With x=40, width 16 and tileWidth
         // 16, that is column 3.
         int centerX = this.hero.x + this.hero.frame.width / 2;
         int centerY = this.hero.y + this.hero.frame.height / 2;
         String tileScript = getTextEntry(centerX / ProgressBar.tileWidth, centerY / ProgressBar.tileHeight);
         // The strings are compared by reference. A tile script starts only when the entry differs
         // from the previous step's entry and frameCounter2 is 2. lastError is updated on every
         // step, so standing on the same entry does not retrigger it.
         if(this.lastError != tileScript && frameCounter2 == 2 && tileScript != null) {
            startScript(tileScript);
         }

         this.lastError = tileScript;
      } else {
         this.hero.blocked = true;
      }

   }

   /**
    * Directions are 0 up, 1 down, 2 left and 3 right, each moving by speed. Any other value tests
    * the current position. Kinds 3, 4 and 5 on either side never block.
    */
   private static boolean canStepInDirection(Actor actor, int direction) {
      int newX = actor.x;
      int newY = actor.y;
      int i;
      switch(direction) {
      case 0:
         newY -= actor.speed;
         break;
      case 1:
         newY += actor.speed;
         break;
      case 2:
         newX -= actor.speed;
         break;
      case 3:
         newX += actor.speed;
      }

      for(i = 0; i < actors.size(); ++i) {
         Actor other = (Actor)actors.elementAt(i);
         if(!other.equals(actor) && other.kind != 3 && other.kind != 5 && actor.kind != 3 && actor.kind != 5 && other.kind != 4 && actor.kind != 4 && other.intersects(newX, newY, actor.frame.width, actor.frame.height)) {
            return false;
         }
      }

      return true;
   }

   private boolean canMove(Actor actor) {
      int nextX = actor.x;
      int nextY = actor.y;
      switch(actor.direction) {
      case 0:
         nextY -= actor.speed;
         break;
      case 1:
         nextY += actor.speed;
         break;
      case 2:
         nextX -= actor.speed;
         break;
      case 3:
         nextX += actor.speed;
      }

      int actorWidth = actor.frame.width;
      int actorHeight = actor.frame.height;
      // Movement needs strictly positive x, a full actor height of room above (nextY - height >
      // 0), and strict margins on the right and bottom map edges.
      if(nextX > 0 && nextY - actorHeight > 0 && nextX + actorWidth < ProgressBar.mapWidth && nextY + actorHeight < ProgressBar.mapHeight) {
         int firstCol = nextX / ProgressBar.tileWidth;
         int firstRow = nextY / ProgressBar.tileHeight;
         // The last column and row are inclusive, so the tile the right or bottom edge lands on is
         // also tested. With x=30, width 16 and tileWidth 16, columns 1 and 2 are checked.
         int lastCol = (nextX + actor.frame.width) / ProgressBar.tileWidth;
         int lastRow = (nextY + actor.frame.height) / ProgressBar.tileHeight;

         int index;
         for(index = firstCol; index <= lastCol; ++index) {
            for(int row = firstRow; row <= lastRow; ++row) {
               if(!ProgressBar.isWalkableTile(index, row)) {
                  return false;
               }
            }
         }

         // This collision check has a side effect. When the hero touches a kind-2 actor (in either
         // direction of the check), the kind-2 actor moves from actors to armorList and its script
         // starts, but only while flagDB is false and frameCounter2 is 2.
         for(index = 0; index < actors.size(); ++index) {
            Actor other = (Actor)actors.elementAt(index);
            if(!other.equals(actor) && other.kind != 3 && other.kind != 5 && actor.kind != 3 && actor.kind != 5 && other.kind != 4 && actor.kind != 4 && other.intersects(nextX, nextY, actor.frame.width, actor.frame.height)) {
               // touching a kind-2 actor with the hero starts its script
               if((actor.kind == 2 && other.equals(this.hero) || other.kind == 2 && actor.equals(this.hero)) && !this.flagDB && frameCounter2 == 2) {
                  if(other.equals(this.hero)) {
                     armorList.addElement(actor);
                     actors.removeElement(actor);
                     startScript(actor.script);
                  } else {
                     armorList.addElement(other);
                     actors.removeElement(other);
                     startScript(other.script);
                  }
               }

               // Returning right after the removal keeps the loop from continuing over a Vector
               // that just shifted.
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   // Looks for a free side to slide around an obstacle in front of the hero
   private int findBlockedDirection() {
      int firstScore = 0;
      int secondScore = 0;
      int stepX = this.hero.speed;
      int stepY = this.hero.speed;
      // Only the branch for the current facing runs, because hero.direction does not change inside
      // this method. Facing up or down yields 2 or 3 (sideways), and facing left or right yields 0
      // or 1.
      if(this.hero.direction == 0) {
         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y)) {
            firstScore = 8;
         }

         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y - stepY)) {
            firstScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x - stepX * 2, this.hero.y)) {
            firstScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x - stepX * 2, this.hero.y - stepY)) {
            ++firstScore;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y)) {
            secondScore = 8;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y - stepY)) {
            secondScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y)) {
            secondScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y - stepY)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 2;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 3;
         }
      }

      if(this.hero.direction == 1) {
         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y)) {
            firstScore += 8;
         }

         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y + this.hero.height + stepY)) {
            firstScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x - stepX * 2, this.hero.y)) {
            firstScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x - stepX * 2, this.hero.y + this.hero.height + stepY)) {
            ++firstScore;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y)) {
            secondScore += 8;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y + this.hero.height + stepY)) {
            secondScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y)) {
            secondScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y + this.hero.height + stepY)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 2;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 3;
         }
      }

      if(this.hero.direction == 2) {
         if(ProgressBar.isFree(this.hero.x, this.hero.y - stepY)) {
            firstScore += 8;
         }

         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y - stepY)) {
            firstScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x, this.hero.y - stepY * 2)) {
            firstScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y - stepY * 2)) {
            ++firstScore;
         }

         if(ProgressBar.isFree(this.hero.x, this.hero.y + this.hero.height + stepY)) {
            secondScore += 8;
         }

         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y + this.hero.height + stepY)) {
            secondScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x, this.hero.y + this.hero.height + stepY * 2)) {
            secondScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x - stepX, this.hero.y + this.hero.height + stepY * 2)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 0;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 1;
         }
      }

      if(this.hero.direction == 3) {
         if(ProgressBar.isFree(this.hero.x, this.hero.y - stepY)) {
            firstScore += 8;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y - stepY)) {
            firstScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x, this.hero.y - stepY * 2)) {
            firstScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y - stepY * 2)) {
            ++firstScore;
         }

         if(ProgressBar.isFree(this.hero.x, this.hero.y + this.hero.height + stepY)) {
            secondScore += 8;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y + this.hero.height + stepY)) {
            secondScore += 4;
         }

         if(ProgressBar.isFree(this.hero.x, this.hero.y + this.hero.height + stepY * 2)) {
            secondScore += 2;
         }

         if(ProgressBar.isFree(this.hero.x + this.hero.width + stepX, this.hero.y + this.hero.height + stepY * 2)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 0;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 1;
         }
      }

      return -1;
   }

   private void enterStartScreen() {
      // running is a one-time guard. The tables and shared frame images load only on the first
      // entry, and later entries just reload the cover images that releaseImages dropped.
      if(running) {
         // This centres the 176x208 panel on a 240x320 area: (240-176)/2 = 32 and (320-208)/2 =
         // 56.
         this.originX = (240 - this.panelWidth) / 2;
         this.originY = (320 - this.panelHeight) / 2;
         this.textRenderer.load("/zz.bin");
         btnSave = new DialogBox();
         btnSave.showBackground = false;
         panelA = new ProgressBar();
         panelB = new ProgressBar();
         backgroundImage2 = Gfx.loadImage("kuang_4", 1, null);
         borderImage1 = Gfx.loadImage("kuang_1", 1, null);
         borderImage2 = Gfx.loadImage("kuang_2", 1, null);
         borderImage3 = Gfx.loadImage("kuang_3", 1, null);
         barImage = Gfx.loadImage("kuang_5", 1, null);
         loadScriptTable();
         loadNpcs();
         loadFightNpcs();
         loadSkills();
         loadLevelUps();
         loadEquips();
         loadItems();
         loadMissions();
         loadChanceRates();
         this.loadStageTable();
         inventory2 = new Inventory();
         buildUnits();
         this.battleScene = new BattleScreen(this);
         this.effect = new Overlay();
         running = false;
      }

      this.backgroundImage = Gfx.loadImage("cover", 1, null);
      this.buffer2 = Gfx.loadImage("chibang", 1, null);
      this.selectImage = Gfx.loadImage("word", 1, null);
      new StartupTask();
      this.lastKey = "Plain";
      this.mainMenuIndex = 0;
      setMusicTrack(1);
      setState((byte) 2);
   }

   private void releaseImages() {
      this.backgroundImage = null;
      this.buffer2 = null;
      this.selectImage = null;
      Gfx.releaseAll();
   }

   private void enterGame(boolean loadSaved, int slot) {
      // The state switches before anything else is rebuilt.
      setState((byte) 4);
      resetVariables();
      dialogPanel = new ProgressBar();
      dialogPanel.setStyle(1, 4664355, 14062417);
      infoPanel = new ProgressBar();
      infoPanel.setBorderStyle(1, 16380274, 3802630, 3);
      skipPanel = new ProgressBar();
      this.dialogOpen2 = false;
      this.cursor = new Sprite();
      this.cursor.load("npc_bq", "npc_bq", null);
      this.actionPlayer = new Sprite();
      this.dialog = new Sprite();
      this.dialog.load("keypress", "keypress", null);
      inventory.removeAllElements();
      this.detailPanel = new ProgressBar();
      this.flagCR = false;
      this.flagCS = false;
      this.flagCT = false;
      this.animating = false;
      this.flashFrames = 0;
      this.currentNpc = null;
      // spriteSheets must already hold an entry at heroIndex, and flagValues must be allocated.
      // Both are expected from the first enterStartScreen.
      this.currentNpc = new Actor(spriteSheets[heroIndex]);
      if(!loadSaved) {
         this.flagDA = false;
         this.hero = new Actor(spriteSheets[heroIndex]);
         this.hero.kind = 0;
         setPartyMember(heroIndex, true);
         // A new game clears every story flag before the party and quests are rebuilt.
         for(int k = 0; k < flagValues.length; ++k) {
            flagValues[k] = 0;
         }

         buildUnits();
         activeQuests.removeAllElements();
         // Martial arts 0, 4 and 14 are added first and then equipped under the same ids.
         addMartialArt(0, 0);
         addMartialArt(0, 4);
         addMartialArt(0, 14);
         equipItem(0, 0);
         equipItem(0, 34);
         equipMartialArt(0, 0);
         equipMartialArt(0, 4);
         equipMartialArt(0, 14);
         // activeHero is set before the start script runs.
         this.activeHero = this.hero;
         startScript("/start.s");
      } else {
         this.loadGame(slot);
      }
   }


   private void showDialog(boolean fadeIn, String title, String desc) {
      this.fadeIn = fadeIn;
      this.dialogScroll = 0;
      this.line1 = title;
      this.fadeAlpha = 255;
      if(desc == null) {
         // With margin 20 and two rows of 30, one line gives 80 + fontHeight and two lines give 80
         // + 2 * fontHeight.
         this.dialogHeight = this.margin + this.fontHeight + this.columnWidth + this.cellHeight;
      } else {
         this.dialogHeight = this.margin + this.fontHeight * 2 + this.columnWidth + this.cellHeight;
         // When desc is null, line2 keeps whatever text it held before.
         this.line2 = desc;
      }
      setState((byte) 3);
   }

   private void initMenus() {
      this.menuCursor = 0;
      this.menuSelection = 0;
      this.triggerTransition = false;
      menuTopImage1 = Gfx.loadImage("gamemenu_top1", 1, null);
      iconItemImage = Gfx.loadImage("gamemenu_top2", 1, null);
      // There is one avatar per PartyMember in inventory. Each is built from that member's
      // template.
      this.avatars = new Actor[inventory.size()];
      for(int i = 0; i < this.avatars.length; ++i) {
         this.avatars[i] = new Actor(spriteSheets[((PartyMember)inventory.elementAt(i)).templateIndex]);
         this.avatars[i].setAnimation(5);
      }
      this.arrowImage = Gfx.loadImage("ui01", 1, null);
      this.buttonImage2 = Gfx.loadImage("ui02", 1, null);
      this.scrollImage = Gfx.loadImage("ui03", 1, null);
      this.digitImage = Gfx.loadImage("number00", 1, null);
      Gfx.loadImage("number01", 1, null);
      this.barImage2 = Gfx.loadImage("tiaotiao", 1, null);
      this.moneyImage = Gfx.loadImage("tongqian", 1, null);
      this.btnBack = new DialogBox();
      this.btnBack.showBorder = false;
      this.btnBack.showBackground = false;
      this.bottomPanel = new ProgressBar();
      this.bottomPanel.setBoxStyle(0, 6438915, 201759, 130, 15);
      this.btnDrop = new DialogBox();
      this.btnDrop.showBorder = false;
      this.btnDrop.showBackground = false;
      this.btnDrop.scrollable = true;
      this.btnSelect = new DialogBox();
      this.btnSelect.showBorder = false;
      this.btnSelect.showBackground = false;
      this.bottomRow = 0;
      this.btnNext = new DialogBox();
      this.btnNext.scrollable = true;
      this.btnNext.showBackground = false;
      this.btnNext.showBorder = false;
      this.btnPrev = new DialogBox();
      this.btnPrev.showBorder = false;
      this.btnPrev.showBackground = false;
      this.btnEquip = new DialogBox();
      this.btnEquip.showBorder = true;
      this.btnEquip.showBackground = true;

      this.btnUnequip = new DialogBox();
      String[] equipOptions = new String[]{"装备", "详细信息", "返回"};
      this.btnUnequip.setItems(equipOptions, equipOptions.length, 120, false);

      this.btnCancel = new DialogBox();
      String[] kungfuOptions = new String[]{"更换武功", "详细信息", "返回"};
      this.btnCancel.setItems(kungfuOptions, kungfuOptions.length, 120, false);


      this.btnClose = new DialogBox();
      this.battleMenu = new DialogBox();
      this.battleMenu.showBorder = false;
      this.battleMenu.scrollable = true;
      this.battleMenu.showBackground = false;
      this.tabIndex = 0;
      this.countBar = new ProgressBar();
      this.battleStep = 0;
      this.btnCategory2 = new DialogBox();
      this.btnDetail = new DialogBox();
      this.btnDetail.showBorder = false;
      this.btnDetail.showBackground = false;
      this.btnDetail.borderWidth = 2;
      this.btnDetail.outlineColor = 3802630;
      this.btnDetail.textColor = 16380274;
      this.progressBar = new ProgressBar();
      this.btnUse = new DialogBox();
      this.btnUse.showBorder = false;
      this.btnUse.showBackground = false;
      this.btnUse.borderWidth = 2;
      this.btnUse.outlineColor = 3802630;
      this.btnUse.textColor = 16380274;
      this.btnUse.setItems(mainMenuLabels2, 5, 110, false);
      this.btnUse.rowSpacing = 6;
      setState((byte) 9);
   }

   private void releaseMenus() {
      menuTopImage1 = null;
      iconItemImage = null;
      this.arrowImage = null;
      this.buttonImage2 = null;
      this.scrollImage = null;
      this.digitImage = null;
      this.barImage2 = null;
      this.btnBack = null;
      this.bottomPanel = null;
      this.btnDrop = null;
      this.btnSelect = null;
      this.btnCancel = null;
      this.btnClose = null;
      this.btnNext = null;
      this.btnPrev = null;
      this.btnEquip = null;
      this.btnUnequip = null;
      this.battleMenu = null;
      this.countBar = null;
      this.btnCategory2 = null;
      this.btnDetail = null;
      this.progressBar = null;
      this.btnUse = null;
      TextRenderer.clear();
      setState((byte) 5);
   }

   private void showPrompt(String title, int color, String text, String hint) {
      this.detailTitle = title;
      this.detailColor = color;
      this.detailText = text;
      // The text area's fixed height is boxHeight minus three font lines and 15 pixels of padding.
      // With fontHeight 13 that is 208 - 39 - 15 = 154.
      this.detailPanel.setFixedStyle(0, 16777215, 201759, this.boxHeight - 5 - font.getHeight() * 3 - 5 - 5);
      this.detailPanel.setText(hint, this.boxWidth - 12);
      // The prompt always opens scrolled to the top.
      this.detailPanel.scrollIndex = 0;
      this.detailPanel.scrollOffset = 0;
      setState((byte) 10);
   }


   /**
    * tradeMode 0 reads equipments, and any other value reads items. ids must be non-empty, because
    * the first id supplies the description.
    */
   private void openBuyMenu(int type, int[] ids) {
      if (this.btnYes != null)
         this.btnYes = null;
      this.btnYes = new DialogBox();
      this.btnYes.scrollable = true;
      this.btnYes.showBorder = false;
      this.tradeMode = type;
      this.itemIds = ids;
      String[] names = new String[ids.length];
      if (this.itemPrices != null)
         this.itemPrices = null;
      if (this.pendingNames != null)
         this.pendingNames = null;
      if (this.moneyText != null)
         this.moneyText = null;
      if (this.actionMenu != null)
         this.actionMenu = null;
      this.moneyText = new ProgressBar();
      this.itemPrices = new int[ids.length];
      this.pendingNames = new String[ids.length];
      if (this.tradeMode == 0) {
         for (int i = 0; i < ids.length; ++i) {
            names[i] = equipments[ids[i]].name;
            this.itemPrices[i] = equipments[ids[i]].price;
            // pendingNames holds each price as display text, index-aligned with names and
            // itemPrices.
            this.pendingNames[i] = equipments[ids[i]].price + "";
         }
         this.moneyText.setStyle(0, 16777215, 201759);
         this.moneyText.setText(equipments[this.itemIds[0]].description, this.listWidth);
         // Descriptions taller than 40 pixels are clamped to a fixed 40-pixel box.
         if (this.moneyText.getTextHeight() >= 40)
            this.moneyText.setFixedStyle(0, 16777215, 201759, 40);
      } else {
         for (int i = 0; i < ids.length; ++i) {
            names[i] = items[ids[i]].name;
            this.itemPrices[i] = items[ids[i]].price;
            this.pendingNames[i] = items[ids[i]].price + "";
         }
         this.moneyText.setStyle(0, 16777215, 201759);
         this.moneyText.setText(items[this.itemIds[0]].description, this.listWidth);
         if (this.moneyText.getTextHeight() >= 40)
            this.moneyText.setFixedStyle(0, 16777215, 201759, 40);
      }
      // The list shows 4 rows at a time.
      this.btnYes.setItems(names, 4, this.listWidth, false);
      this.actionMenu = new DialogBox();
      String[] options = new String[]{"购买", "详细信息", "返回"};
      this.actionMenu.setItems(options, options.length, 128, false);
      setState((byte) 13);
   }

   private void openSellMenu(int type, int[] itemIds) {
      if (this.btnYes != null)
         this.btnYes = null;
      this.btnYes = new DialogBox();
      this.btnYes.scrollable = true;
      this.btnYes.showBorder = false;
      this.tradeMode = type;
      this.itemIds = itemIds;
      String[] itemNames = new String[itemIds.length];
      if (this.itemPrices != null)
         this.itemPrices = null;
      if (this.pendingNames != null)
         this.pendingNames = null;
      if (this.moneyText != null)
         this.moneyText = null;
      if (this.actionMenu != null)
         this.actionMenu = null;
      this.moneyText = new ProgressBar();
      this.itemPrices = new int[itemIds.length];
      this.pendingNames = new String[itemIds.length];
      // This guard covers both branches. An empty list still opens state 14 with an empty menu and
      // no description text.
      if (itemIds.length != 0)
        if (this.tradeMode == 0) {
            for (int i = 0; i < itemIds.length; ++i) {
                itemNames[i] = equipments[itemIds[i]].name;
                // The sell price is 20% of the list price. Multiplying before dividing keeps small
                // prices: 99 gives 1980/100 = 19, where 99/100*20 would give 0.
                this.itemPrices[i] = equipments[itemIds[i]].price * 20 / 100;
                this.pendingNames[i] = equipments[itemIds[i]].price * 20 / 100 + "";
            }
            this.moneyText.setStyle(0, 16777215, 201759);
            this.moneyText.setText(equipments[this.itemIds[0]].description, this.listWidth);
            if (this.moneyText.getTextHeight() >= 40)
                this.moneyText.setFixedStyle(0, 16777215, 201759, 40);
        } else {
            for (int i = 0; i < itemIds.length; ++i) {
                itemNames[i] = items[itemIds[i]].name;
                this.itemPrices[i] = items[itemIds[i]].price * 20 / 100;
                this.pendingNames[i] = items[itemIds[i]].price * 20 / 100 + "";
            }
            this.moneyText.setStyle(0, 16777215, 201759);
            this.moneyText.setText(items[this.itemIds[0]].description, this.listWidth);
            if (this.moneyText.getTextHeight() >= 40)
                this.moneyText.setFixedStyle(0, 16777215, 201759, 40);
        }
      this.btnYes.setItems(itemNames, 4, this.listWidth, false);
      this.actionMenu = new DialogBox();
      String[] options = new String[]{"出售", "详细信息", "返回"};
      this.actionMenu.setItems(options, options.length, 128, false);
      setState((byte) 14);
   }
}
