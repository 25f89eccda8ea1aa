package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    static int frameCounter2 = 0;
    public static final Font font = Font.getFont(0, 0, 8);
    static Vector actors = new Vector();
    static String playerName;
    boolean flagCR;
    boolean flagCS;
    boolean flagCT;
    public static HeroTemplate[] spriteSheets;
    public static ActionButton[] actionButtons;
    public static Effect[] effects;
    public static Skill2[] skills;
    public static Equip[] equipments;
    public static EquipType[] items;
    public static Mission[] stages;
    public static DataEntry[] dataEntries;
    public static MartialArt[] buffArray;
    static boolean loaded = false;
    static String baseTitle;
    static boolean battleOpenFlag;
    static int cameraX = 0;
    static int cameraY = 0;
    static Vector inventory = new Vector();
    static int frameLimit = 50;
    static Inventory inventory2;
    static Vector scriptLines = new Vector();
    static String[] varNames;
    static String message;
    static int delay = 50;
    static boolean enabled = true;
    static boolean paused;
    public int keyCode;
    public int keyRepeat = 0;
    Thread thread;
    String lastKey;
    public boolean dialogOpen = false;
    int frame = 0;
    int cursorY;
    int ticks = 0;
    Image image;
    int selectedIndex;
    Battle dialogBox;
    Actor hero;
    Vector followers = new Vector();
    int[][] partyStats = new int[11][3];
    CharacterStats[] heroes;
    Actor activeHero;
    Actor currentNpc;
    Sprite dialog;
    int dialogPos = 0;
    Actor nearbyActor;
    ProgressBar infoPanel;
    String hintText;
    Sprite actionPlayer;
    String actionName;
    boolean dialogOpen2;
    Sprite cursor;
    boolean autoAdvance = false;
    boolean overlayShown = false;
    boolean musicEnabled = false;
    int lineOffset = 0;
    boolean flashBars = false;
    ProgressBar skipPanel;
    Image introImage;
    int pageCount = 0;
    int pageNumber = 0;
    Vector logList = new Vector();
    ProgressBar dialogPanel;
    int goldAmount = 0;
    int expAmount = 0;
    int levelValue = 0;
    int popupY = 0;
    int killCount = 0;
    int dropCount = 0;
    int itemWidth = 20;
    int itemHeight = 20;
    DialogBox choiceMenu;
    String choiceTarget;
    boolean hasCheckpoint = false;
    int mapX;
    int mapY;
    int mapWidth;
    int mapHeight;
    byte mapLayer;
    BattleScreen battleScene;
    int flashFrames;
    boolean animating;
    boolean fadeDone = false;
    Image overlayImage;
    boolean aboutOpen = false;
    boolean exitConfirm = false;
    Vector recordList = new Vector();
    String lastActorName;
    int lastActorTimer = 0;

    static void setSceneTimer(int value) {
        frameCounter2 = value;
    }

    // Runs one script line; its first character is the command code.
    private void runCommand(String cmd) {
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println(new StringBuffer().append("ST：").append((int)cmd.charAt(0)).append("[").append(cmd.substring(1)).append("]").toString());
        
        switch (cmd.charAt(0)) {
            case '\u0000': {
                int labelId = this.getScriptIntArg(cmd, 2);
                if (!this.evalExpression(this.getScriptArg(cmd, 1))) {
                    // condition failed: advance to the matching block end
                    for (int i = this.keyCode; i < scriptLines.size(); i++) {
                        String line = (String)scriptLines.elementAt(i);
                        if ((labelId != 0 || line.compareTo(String.valueOf('\u0001')) != 0) 
                            && (labelId <= 0 || line.compareTo(new StringBuffer().append(String.valueOf('\u0001')).append(labelId).toString()) != 0)) {
                            ++this.keyCode;
                        } else {
                            break;
                        }
                    }
                }
                break;
            }
            case '\u0001':
                break;
            case '\u0002':
                this.keyCode = scriptLines.size();
                break;
            case '\u0003': {
                String[] ops = new String[]{"+", "-", "*", "/", "%"};
                String expr = cmd.substring(1, cmd.length()).trim();
                int varIndex = findVariableIndex(this.splitScriptArg(expr, 1, "="));
                int eqPos = expr.indexOf(61);
                int opPos = 0;
                int opIndex = -1;
                for (int i = 0; i < ops.length; i++) {
                    if ((opPos = expr.indexOf(ops[i])) >= 0) {
                        opIndex = i;
                        break;
                    }
                }
                if (opIndex >= 0) {
                    String part1 = expr.substring(eqPos + 1, opPos).trim();
                    String part2 = expr.substring(opPos + 1, expr.length()).trim();
                    int value1 = 0;
                    int value2 = 0;
                    if ((value1 = getVariableValue(part1)) == 0) {
                        value1 = parseIntSafe(part1);
                    }
                    if ((value2 = getVariableValue(part2)) == 0) {
                        value2 = parseIntSafe(part2);
                    }
                    int result = 0;
                    switch (opIndex) {
                        case 0:
                            result = value1 + value2;
                            break;
                        case 1:
                            result = value1 - value2;
                            break;
                        case 2:
                            result = value1 * value2;
                            break;
                        case 3:
                            if (value2 != 0) {
                                result = value1 / value2;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            result = value1 % value2;
                    }
                    setVariableValue(varNames[varIndex], result);
                } else {
                    String valStr = expr.substring(eqPos + 1, expr.length()).trim();
                    if (findVariableIndex(valStr) >= 0) {
                        setVariableValue(varNames[varIndex], getVariableValue(valStr));
                    } else {
                        setVariableValue(varNames[varIndex], parseIntSafe(valStr));
                    }
                }
                break;
            }
            case '\u0004':
                setState((byte)4);
                message = this.getScriptArg(cmd, 1);
                redraw();
                break;
            case '\u0005':
                this.restoreCheckpoint();
                break;
            case '\u0006': {
                this.lastActorName = null;
                this.lastActorTimer = 0;
                int idx = this.keyCode + 1;
                while (idx < scriptLines.size()) {
                    String line = (String)scriptLines.elementAt(idx);
                    if (line.compareTo(String.valueOf('\u0007')) == 0) {
                        break;
                    }
                    this.runCommand((String)scriptLines.elementAt(idx));
                    this.keyCode = idx;
                    ++idx;
                }
                break;
            }
            case '\u0007':
                break;
            case '\b':
                this.startScript(this.getScriptArg(cmd, 1));
                this.keyCode = -1;
                break;
            case '\t':
                this.loadScene(this.getScriptArg(cmd, 1));
                break;
            case '\n':
                this.createActor(this.getScriptArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptArg(cmd, 4), this.getScriptIntArg(cmd, 5), this.getScriptIntArg(cmd, 6));
                break;
            case '\u000b':
                hero.x = this.getScriptIntArg(cmd, 1);
                hero.y = this.getScriptIntArg(cmd, 2);
                hero.direction = (byte)this.getScriptIntArg(cmd, 3);
                for (int idx = 0; idx < this.partyStats.length; idx++) {
                    this.partyStats[idx][0] = hero.x;
                    this.partyStats[idx][1] = hero.y;
                    this.partyStats[idx][2] = hero.direction;
                }
                if (inventory.size() > 1) {
                    for (int idx = 0; idx < this.followers.size(); idx++) {
                        ((Actor)this.followers.elementAt(idx)).x = hero.x;
                        ((Actor)this.followers.elementAt(idx)).y = hero.y - 1;
                        ((Actor)this.followers.elementAt(idx)).direction = hero.direction;
                    }
                }
                updateCamera();
                break;
            case '\f': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                this.moveActor(actor, this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptBoolArg(cmd, 4));
                if (nearbyActor == actor) {
                    nearbyActor = null;
                    break;
                }
                break;
            }
            case '\r': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                setActorFlags(actor, this.getScriptBoolArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptIntArg(cmd, 4));
                break;
            }
            case '\u000e':
                this.startDialog(this.getScriptArg(cmd, 1), this.getScriptArg(cmd, 2), this.getScriptArg(cmd, 3), this.getScriptIntArg(cmd, 4), this.getScriptBoolArg(cmd, 5), this.getScriptIntArg(cmd, 6));
                break;
            case '\u000f':
                this.showOverlay(this.getScriptBoolArg(cmd, 1), this.getScriptBoolArg(cmd, 2));
                break;
            case '\u0010': {
                String title = this.getScriptArg(cmd, 1);
                String content = this.getScriptArg(cmd, 2);
                this.getScriptIntArg(cmd, 3);
                this.showTitle(title, content);
                break;
            }
            case '\u0011':
                this.setTextEntry(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptArg(cmd, 3));
                break;
            case '\u0012':
                this.showText(this.getScriptArg(cmd, 1), this.getScriptIntArg(cmd, 2), true);
                break;
            case '\u0013':
                removeActor(this.getScriptArg(cmd, 1));
                break;
            case '\u0014':
                this.showPrompt(this.getScriptBoolArg(cmd, 1), this.getScriptArg(cmd, 2), this.getScriptArg(cmd, 3));
                break;
            case '\u0015':
                this.setPartyMember(this.getScriptIntArg(cmd, 1), this.getScriptBoolArg(cmd, 2));
                break;
            case '\u0016':
                this.learnSkill(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            case '\u0017':
                this.forgetSkill(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            case '\u0018':
                this.equipItem(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '\u0019':
                this.grantItem(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '\u001a':
                this.grantEquipment(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '\u001b':
                inventory2.money += this.getScriptIntArg(cmd, 1);
                if (this.getScriptIntArg(cmd, 1) < 0) {
                    this.showText(new StringBuffer().append("失去金钱：").append(this.getScriptIntArg(cmd, 1)).toString(), 0, true);
                    break;
                }
                this.showText(new StringBuffer().append("得到金钱：").append(this.getScriptIntArg(cmd, 1)).toString(), 0, true);
                break;
            case '\u001c':
                this.addQuest(this.getScriptIntArg(cmd, 1), this.getScriptBoolArg(cmd, 2));
                break;
            case '\u001d':
                this.giveQuestReward(this.getScriptIntArg(cmd, 1));
                break;
            case '\u001e':
                this.levelUp(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), false);
                break;
            case '\u001f':
                canCompleteQuest(this.getScriptIntArg(cmd, 1));
                break;
            case ' ': {
                this.choiceTarget = this.getScriptArg(cmd, 1);
                int count = 0;
                boolean hasMore = true;
                while (hasMore) {
                    if (this.getScriptArg(cmd, count + 2) == null || this.getScriptArg(cmd, count + 2).equals("")) {
                        hasMore = false;
                        continue;
                    }
                    ++count;
                }
                String[] choices = new String[count];
                for (int i = 0; i < count; ++i) {
                    choices[i] = this.getScriptArg(cmd, i + 2);
                }
                this.showChoices(choices);
                break;
            }
            case '!':
                this.openBuyMenu(this.getScriptIntArg(cmd, 1), skillGroups[this.getScriptIntArg(cmd, 2)]);
                break;
            case '\"': {
                int type = this.getScriptIntArg(cmd, 1);
                int[] itemIds;
                if (type == 0) {
                    itemIds = new int[inventory2.items.size()];
                    for (int i = 0; i < itemIds.length; ++i) {
                        itemIds[i] = ((PartyMember)inventory2.items.elementAt(i)).id;
                    }
                } else {
                    itemIds = new int[inventory2.equipment.size()];
                    for (int i = 0; i < itemIds.length; ++i) {
                        itemIds[i] = ((PartyMember)inventory2.equipment.elementAt(i)).id;
                    }
                }
                if (itemIds.length == 0) {
                    this.showText("没有东西可以出售", 0, true);
                } else {
                    this.openSellMenu(type, itemIds);
                }
                break;
            }
            case '#':
                BattleScreen.randRange[0] = this.getScriptIntArg(cmd, 1);
                BattleScreen.randRange[1] = this.getScriptIntArg(cmd, 2);
                break;
            case '$': {
                int count = 1;
                boolean hasMore = true;
                while (hasMore) {
                    if (this.getScriptArg(cmd, count) == null || this.getScriptArg(cmd, count).equals("")) {
                        hasMore = false;
                        continue;
                    }
                    ++count;
                }
                BattleScreen.enemyIds = new int[count - 1];
                for (int i = 0; i < BattleScreen.enemyIds.length; ++i) {
                    BattleScreen.enemyIds[i] = this.getScriptIntArg(cmd, i + 1);
                }
                break;
            }
            case '%':
                setState((byte)15);
                setSceneTimer(1);
                this.battleScene.start(false);
                break;
            case '&':
                BattleScreen.backgroundName = this.getScriptArg(cmd, 1);
                break;
            case '\'':
                this.showDialog(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptArg(cmd, 4), this.getScriptArg(cmd, 5), this.getScriptIntArg(cmd, 6));
                break;
            case '(':
                reset();
                break;
            case ')':
                findActor(this.getScriptArg(cmd, 1)).setBehavior(this.getScriptIntArg(cmd, 2));
                break;
            case '*':
                hero.setBehavior(this.getScriptIntArg(cmd, 1));
                break;
            case '+':
                findActor(this.getScriptArg(cmd, 1)).mode = (byte)this.getScriptIntArg(cmd, 2);
                break;
            case ',':
                setVariableValue("KEY", getVariableValue("KEY") + this.getScriptIntArg(cmd, 1));
                break;
            case '-': {
                String bgm = this.getScriptArg(cmd, 1);
                if (!bgm.equals(this.lastKey)) {
                    this.lastKey = bgm;
                    setMusicTrack(1);
                    break;
                }
                break;
            }
            case '.':
                this.keyRepeat = this.getScriptIntArg(cmd, 1);
                break;
            case '/':
                this.dialogBox.setTile(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '0':
                this.flashFrames = this.getScriptIntArg(cmd, 1);
                flagCT = true;
                break;
            case '1':
                for (int idx = 0; idx < this.heroes.length; ++idx) {
                    this.heroes[idx].hp = this.heroes[idx].maxHp;
                    this.heroes[idx].mp = this.heroes[idx].maxMp;
                }
                break;
            case '2': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                actor.x = this.getScriptIntArg(cmd, 2);
                actor.y = this.getScriptIntArg(cmd, 3);
                break;
            }
            case '3': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                actor.playAnimation(this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptIntArg(cmd, 4));
                int expectedTimer = actor.template.animations[actor.animation].frameCount * this.getScriptIntArg(cmd, 3);
                if (this.lastActorTimer < expectedTimer) {
                    this.lastActorName = actor.name;
                    this.lastActorTimer = actor.moveSteps;
                }
                setSceneTimer(1);
                break;
            }
            case '4':
                flagCS = this.getScriptBoolArg(cmd, 1);
                break;
            case '5':
                this.dialogBox.setTileFlag(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            case '6':
                this.teleport(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptBoolArg(cmd, 4));
                break;
            case '7':
                activeHero = hero;
                updateCamera();
                break;
            case '8':
                currentNpc.x = this.getScriptIntArg(cmd, 1);
                currentNpc.y = this.getScriptIntArg(cmd, 2);
                activeHero = currentNpc;
                break;
            case '9':
                this.buildTrail();
                break;
            case ':':
                break;
            case ';': {
                int targetX = this.getScriptIntArg(cmd, 1);
                int targetY = this.getScriptIntArg(cmd, 2);
                boolean flag = this.getScriptBoolArg(cmd, 3);
                this.moveActor(hero, targetX, targetY, flag);
                break;
            }
            case '<':
                this.grantStarterItems();
                break;
            case '=':
                this.refresh();
                break;
            case '>':
                break;
            case '?': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                setVariableValue("POSX", actor.x);
                setVariableValue("POSY", actor.y);
                break;
            }
            case '@':
                this.aboutOpen = this.getScriptBoolArg(cmd, 1);
                break;
            case 'A':
                activeHero = findActor(this.getScriptArg(cmd, 1));
                updateCamera();
                break;
            case 'B':
                this.exitConfirm = this.getScriptBoolArg(cmd, 1);
                break;
            case 'C':
                setVariableValue(this.getScriptArg(cmd, 1), Gfx.random(this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3)));
                break;
            case 'D':
                setVariableValue("LV", heroes[0].level);
                break;
            case 'E':
                setVariableValue("MONEY", inventory2.money);
                break;
            case 'F':
                this.levelUpTo(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case 'G':
                BattleScreen.fixedEnemies = true;
                break;
            case 'H':
                this.addMartialArt(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case 'I':
                this.unequipMartialArt(this.getScriptIntArg(cmd, 1), buffArray[this.getScriptIntArg(cmd, 2)].type);
                this.equipMartialArt(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case 'J':
                this.levelUpMartialArt(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), true);
                break;
            default:
                break;
        }
    }

    private void restoreCheckpoint() {
        if (this.hasCheckpoint) {
            this.hasCheckpoint = false;
            cameraX = this.mapX;
            cameraY = this.mapY;
            hero.x = this.mapWidth;
            hero.y = this.mapHeight;
            hero.direction = this.mapLayer;
            for (int idx = 0; idx < this.partyStats.length; ++idx) {
                this.partyStats[idx][0] = hero.x;
                this.partyStats[idx][1] = hero.y;
                this.partyStats[idx][2] = hero.direction;
            }
            if (inventory.size() > 1) {
                for (int idx = 0; idx < this.followers.size(); ++idx) {
                    ((Actor)this.followers.elementAt(idx)).x = hero.x;
                    ((Actor)this.followers.elementAt(idx)).y = hero.y - 1;
                    ((Actor)this.followers.elementAt(idx)).direction = hero.direction;
                }
            }
        }
        setState((byte)5);
    }

    private Actor createActor(String name, int templateIdx, int layer, String action, int x, int y) {
        setSceneTimer(1);
        Actor actor = new Actor(spriteSheets[templateIdx]);
        if (layer < 4) {
            actor.direction = (byte)layer;
        } else {
            actor.setAnimation(layer);
            actor.direction = -1;
        }
        actor.name = name;
        if (action != null) {
            actor.action = action;
        }
        actor.x = x;
        actor.y = y;
        if (actor.mode == 2) {
            actor.homeX = actor.x;
            actor.homeY = actor.y;
        }
        actors.addElement(actor);
        setSceneTimer(0);
        return actor;
    }

    private void loadScene(String sceneName) {
        this.recordList.removeAllElements();
        clearScene();
        playerName = baseTitle;
        if (this.dialogBox == null) {
            this.dialogBox = new Battle(240, 320);
        }
        this.dialogBox.load(sceneName, true);
        actors.addElement(hero);
        this.aboutOpen = false;
        this.exitConfirm = false;
        flagCR = false;
        flagCS = false;
        flagCT = false;
        this.animating = false;
        this.fadeDone = false;
        if (this.overlayImage != null) {
            this.overlayImage = null;
        }
        this.flashFrames = 0;
        this.overlayShown = false;
        this.flashBars = false;
        this.activeHero = hero;
    }

    private static void removeActor(String name) {
        for (int idx = 0; idx < actors.size(); ++idx) {
            Actor actor = (Actor)actors.elementAt(idx);
            if (actor.name.equals(name)) {
                actors.removeElementAt(idx);
            }
        }
    }

    private void moveActor(Actor actor, int direction, int distance, boolean autoMove) {
        actor.moveDirection = (byte)direction;
        actor.moveStep = 0;
        actor.moveSteps = distance / actor.stepSize;
        actor.moving = true;
        actor.autoMove = autoMove;
        if (this.lastActorTimer < actor.moveSteps) {
            this.lastActorName = actor.name;
            this.lastActorTimer = actor.moveSteps;
        }
        setSceneTimer(1);
    }

    private static Actor findActor(String name) {
        if (name == null) {
            return null;
        }
        for (int idx = 0; idx < actors.size(); ++idx) {
            if (((Actor)actors.elementAt(idx)).name.equals(name)) {
                return (Actor)actors.elementAt(idx);
            }
        }
        return null;
    }

    private static void setActorFlags(Actor actor, boolean darken, int direction, int distance) {
        if (darken) {
            actor.scripted = true;
            actor.moving = true;
        } else {
            actor.scripted = false;
            actor.moving = false;
        }
        actor.moveDirection = direction;
        actor.moveSteps = distance / actor.stepSize;
        actor.moveStep = 0;
    }

    private void startDialog(String speaker, String text, String portrait, int portraitSet, boolean autoLeft, int selectionIndex) {
        this.dialogPos = 0;
        this.infoPanel.setText(text, 206);
        this.infoPanel.state = 1;
        this.infoPanel.timer = 0;
        this.infoPanel.scrollY = 0;
        this.infoPanel.charIndex = 0;
        this.autoAdvance = autoLeft;
        if (portrait == null) {
            this.actionName = null;
        } else {
            this.actionName = portrait;
            this.actionPlayer.load(portrait, portrait, null);
            this.actionPlayer.setAnimation(portraitSet);
        }
        setState((byte)6);
        setSceneTimer(1);
        if (speaker != null) {
            Actor target;
            if (speaker.equals("主角")) {
                this.hintText = this.hero.name;
            } else {
                this.hintText = speaker;
            }
            if ((target = findActor(speaker)) != null) {
                if (selectionIndex == -1) {
                    this.dialogOpen2 = false;
                    return;
                }
                this.dialogOpen2 = true;
                this.cursor.animation = (byte)selectionIndex;
                this.cursor.frame = 0;
                this.cursor.x = target.x;
                this.cursor.y = target.drawY;
            }
        } else {
            this.hintText = null;
        }
    }

    private void showOverlay(boolean withMusic, boolean transitionIn) {
        this.overlayShown = true;
        this.musicEnabled = withMusic;
        this.lineOffset = 240;
        this.flashBars = transitionIn;
        this.aboutOpen = false;
        this.exitConfirm = false;
        setSceneTimer(1);
    }

    private void showTitle(String imagePath, String text) {
        setState((byte)7);
        if (imagePath != null) {
            this.introImage = Gfx.loadImage(imagePath, 1, null);
        }
        this.skipPanel.setStyle(1, 16380274, 3802630, 3);
        this.skipPanel.lines = this.skipPanel.setText(text, 220);
        int width = this.skipPanel.textWidth(text);
        int height = this.skipPanel.textHeight();
        if (imagePath == null) {
            if (width < 220) {
                this.pageCount = (240 - width) / 2;
                this.pageNumber = (320 - height) / 2 - 10;
            } else {
                this.pageCount = 10;
                if (height > 290) {
                    this.pageNumber = 10;
                    this.skipPanel.setScrollStyle(0, 16118248, 11007, 290);
                } else {
                    this.pageNumber = (320 - height) / 2 - 10;
                    this.skipPanel.setStyle(1, 16118248, 11007, 3);
                }
            }
            this.skipPanel.lines = this.skipPanel.setText(text, 220);
        } else {
            this.dialogPos = 0;
            this.infoPanel.setText(text, 206);
            this.infoPanel.state = 1;
            this.infoPanel.timer = 0;
            this.infoPanel.scrollY = 0;
            this.infoPanel.charIndex = 0;
            this.autoAdvance = battleOpenFlag;
        }
        this.hintText = null;
    }

    private void setTextEntry(int page, int row, String content) {
        boolean found = false;
        if (content == null) {
            content = "";
        }
        for (int i = 0; i < this.recordList.size(); ++i) {
            TextRecord record = (TextRecord)this.recordList.elementAt(i);
            if (record.page != page || record.row != row) continue;
            found = true;
            if (content.length() == 0) {
                this.recordList.removeElementAt(i);
                break;
            }
            record.text = content;
            break;
        }
        if (!found && content.length() > 0) {
            this.recordList.addElement(new TextRecord(page, row, content));
        }
    }

    public final void showText(String message, int rewardType, boolean pauseWorld) {
        if (pauseWorld) {
            this.logList.addElement(message);
        }
        String displayText = (String)this.logList.elementAt(0);
        this.expAmount = rewardType;
        this.goldAmount = 0;
        this.dialogPanel.setColors(1, 16380274, 3802630);
        this.dialogPanel.setText(displayText, 240 - this.itemWidth * 2);
        int width = this.dialogPanel.textWidth(displayText);
        int height = this.dialogPanel.textHeight();
        if (this.dialogPanel.lines.length < 2) {
            this.levelValue = (240 - width) / 2;
            this.popupY = (320 - this.dialogPanel.lineHeight) / 2;
            this.killCount = width;
            this.dropCount = this.dialogPanel.lineHeight;
        } else if (height < 320 - 2 * this.dialogPanel.lineHeight) {
            this.levelValue = (240 - (240 - this.itemWidth * 2)) / 2;
            this.popupY = (320 - height) / 2;
            this.killCount = 240 - this.itemWidth * 2;
            this.dropCount = height;
        } else {
            this.levelValue = this.itemWidth;
            this.popupY = this.itemHeight;
            this.killCount = 240 - this.itemWidth * 2;
            this.dropCount = 320 - this.itemHeight * 2;
            this.dialogPanel.setScrollStyle(2, 16775601, 201759, this.dropCount);
        }
        this.dialog.drawX = 240 / 2;
        this.dialog.drawY = this.popupY + this.dropCount + 10 - 3;
        setState((byte)8);
    }

    private void showChoices(String[] options) {
        this.choiceMenu = new DialogBox();
        this.choiceMenu.closable = false;
        if (options.length < 4) {
            this.choiceMenu.setOptions(options, options.length, 240 * 8 / 15, false);
        } else {
            this.choiceMenu.setOptions(options, 3, 240 * 8 / 15, false);
        }
        setState((byte)12);
    }

    private String getTextEntry(int page, int row) {
        for (int i = 0; i < this.recordList.size(); ++i) {
            TextRecord record = (TextRecord)this.recordList.elementAt(i);
            if (record.page == page && record.row == row) {
                return record.text;
            }
        }
        return null;
    }

    private static int calcCost(int level) {
        if (level == frameLimit) {
            return 0;
        }
        int baseCost = level * 15 + 10;
        int multiplier = 0;
        if (level < 5) {
            multiplier = 1;
        } else if (level < 10) {
            multiplier = 2;
        } else if (level < 15) {
            multiplier = 3;
        } else if (level < 20) {
            multiplier = 4;
        } else if (level < 60) {
            multiplier = 6;
        }
        int result = multiplier * baseCost * 2;
        return result;
    }
}
