package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas.
public final class GameCanvas extends FullCanvas implements Runnable {

    Thread thread;

    static int frameDelay = 50;

    static boolean running = true;

    static boolean stateFlag;

    // Font used for in-game text rendering
    public static final Font font = Font.getFont(0, 0, 8);

    // --- Static data pools ------------------------------------------------

    public static Skill2[] skills;

    public static Equip[] equipments;

    public static EquipType[] items;

    public static Mission[] stages;

    public static Skill[] chances;

    static boolean loaded = false;

    public Hud dataLoader;
    String lastKey;
    public boolean dialogOpen = false;
    int frame = 0;

    Image backgroundImage;
    Image buffer2;

    static Vector activeQuests = new Vector();

    static Vector consumableList = new Vector();

    static int cameraX = 0;
    static int cameraY = 0;

    int cursorX;
    int cursorX2;
    int cursorY;

    // ======================================================================
    // Party / hero data
    // ======================================================================

    static byte heroIndex = 0;
    Actor hero;

    /** Followers, placed along the party trail. */
    Vector followers = new Vector();

    /** Recent party positions; each entry is [x, y, direction]. */
    int[][] partyStats = new int[11][3];

    CharacterStats[] heroes;

    static Vector inventory = new Vector();

    static Inventory inventory2;

    Actor activeHero;

    Actor currentNpc;

    static String message;
    static String playerName;

    Image digitImage;

    BattleScreen battleScreen;

    boolean flagDA = false;

    static int[] flagValues;

    // ======================================================================
    // Save slots
    // ======================================================================

    public static String[] saveNames = new String[]{"\u6ca1\u6709\u5b58\u6863", "\u6ca1\u6709\u5b58\u6863", "\u6ca1\u6709\u5b58\u6863"};

    /** Save slot list box. */
    public static DialogBox btnSave;

    /**
     * A positive count adds the item and announces it. Zero or a negative count removes -count, so
     * grantItem(id, -3) removes three.
     */
    final void grantItem(int itemId, int count) {
        if(count > 0) {
            inventory2.addItem(itemId, count);
            showText("得到道具：" + items[itemId].name + "*" + count, 0, true);
            int i, quest;
            for(i = 0; i < activeQuests.size(); i++) {
                quest = ((PartyMember)activeQuests.elementAt(i)).id;
                if(stages[quest].targets != null && stages[quest].type == 1 && canCompleteQuest(quest)) {
                    // Quest targets are stored as pairs with the item id first, hence length / 2.
                    // Only type-1 quests that canCompleteQuest accepts are checked.
                    for(int target = 0; target < stages[quest].targets.length/2; target++) {
                        // The notice is shown once for every target pair that names this item, so
                        // a repeated id repeats the notice.
                        if(itemId == stages[quest].targets[target * 2])
                            showText(stages[quest].name + "-任务物品已集齐", 0, true);
                    }
                }
            }
        } else {
            inventory2.removeItem(itemId, -count);
        }
    }

    /**
     * Non-positive counts remove -count without any message.
     */
    final void grantEquipment(int equipId, int count) {
        if(count > 0) {
            inventory2.addEquipment(equipId, count);
            // A kind above zero prefixes the name from Equip.names. The "*count" suffix appears
            // only when count is not 1.
            if(equipments[equipId].kind > 0)
                if(count == 1)
                    showText("得到装备：" + Equip.names[equipments[equipId].kind] + equipments[equipId].name, 0, true);
                else
                    showText("得到装备：" + Equip.names[equipments[equipId].kind] + equipments[equipId].name + "^*" + count, 0, true);
            else if(count == 1)
                showText("得到装备：" + equipments[equipId].name, 0, true);
            else
                showText("得到装备：" + equipments[equipId].name + "^*" + count, 0, true);
        } else {
            inventory2.removeEquipment(equipId, -count);
        }
    }

    static String describeSkill(int si) {
        String text = "<86f14b>" + skills[si].name + "^";
        if(skills[si].targetType == 0)
            text = text + "(单体)\n";
        else if(skills[si].targetType == 1)
            text = text + "(群体)\n";
        else if(skills[si].targetType == 2)
            text = text + "(自身)\n";
        text = text + "<0cf9ff>消耗内力:" + skills[si].cost + "^\n";
        // Kinds 3 and 4 get no damage or heal line. Kind 0 is physical, 1 is magical and 2 heals.
        // valueA is a flat amount and valueB a percentage, and each part is printed only when it
        // is non-zero.
        if(skills[si].kind != 4 && skills[si].kind != 3)
            if(skills[si].kind == 0) {
                if(skills[si].valueA != 0 && skills[si].valueB != 0)
                    text = text + "造成" + skills[si].valueA + "点伤害附加" + skills[si].valueB + "%物理攻击点伤害";
                else if(skills[si].valueA != 0)
                    text = text + "造成" + skills[si].valueA + "点物理伤害";
                else if(skills[si].valueB != 0)
                    text = text + "造成" + skills[si].valueB + "%物理攻击点伤害";
            } else if(skills[si].kind == 1) {
                if(skills[si].valueA != 0 && skills[si].valueB != 0)
                    text = text + "造成" + skills[si].valueA + "点伤害附加" + skills[si].valueB + "%法术攻击点伤害";
                else if(skills[si].valueA != 0)
                    text = text + "造成" + skills[si].valueA + "点法术伤害";
                else if(skills[si].valueB != 0)
                    text = text + "造成" + skills[si].valueB + "%法术攻击点伤害";
            } else if(skills[si].kind == 2)
                if(skills[si].valueA != 0 && skills[si].valueB != 0)
                    text = text + "回复" + skills[si].valueA + "点附加" + skills[si].valueB + "%法术攻击点生命值";
                else if(skills[si].valueA != 0)
                    text = text + "回复" + skills[si].valueA + "点生命值";
                else if(skills[si].valueB != 0)
                    text = text + "回复" + skills[si].valueB + "%法术攻击点生命值";
        // These extra lines depend on the skill's index, not its kind, so reordering the skills
        // array changes which text they get.
        if(si == 0 || si == 2)
            text = text + "回复" + skills[si].valueA + "+" + skills[si].valueB + "%点内力";
        else if(si == 3) {
            text = text + "增加自身" + skills[si].valueA + "+" + skills[si].valueB + "%点防御持续3回合";
        } else if(si == 4) {
            text = text + "下2回合内大幅度提高闪避";
        } else if(si == 5 || si == 6) {
            text = text + "下5回合内增加大量命中";
        } else if(si == 7) {
            text = text + "下3回合内增加" + skills[si].valueA + "%闪避";
        }
        return text;
    }

    /**
     * Passes the given parameters to the battle screen and switches to state 15.
     */
    private void showDialog(int enemyIndex, int expReward, int groupCount,
                               String startScript, String endScript, int aiType) {
        // The battle parameters must be in place before start(true) runs.
        battleScreen.enemyTypeIndex = enemyIndex;
        battleScreen.expGain = expReward;
        battleScreen.enemyCount = groupCount;
        battleScreen.startScript = startScript;
        battleScreen.endScript = endScript;
        battleScreen.aiMode = aiType;

        setState((byte) 15);
        setSceneTimer(1);
        battleScreen.start(true);
    }

    /**
     * Stores the negated offsets, optionally moves the current NPC onto the hero,
     * and switches to state 16 with that NPC as the active actor.
     */
    private void teleport(int dist, int unit, int direction, boolean fromHero) {
        // dist and unit are stored negated, while direction is stored as given.
        cursorX = -dist;
        cursorX2 = -unit;
        cursorY = direction;

        // The NPC is placed on the hero before it becomes the active actor, so state 16 starts
        // from the hero's position.
        if (fromHero) {
            currentNpc.x = hero.x;
            currentNpc.y = hero.y;
        }

        activeHero = currentNpc;

        setState((byte) 16);
        setSceneTimer(1);
    }

    /**
     * Advances all follower positions from the historical party-trail data.
     * Every 5th trail slot is used so followers lag behind the hero.
     */
    private void updateFollowers() {
        // Shift the trail of positions down one slot (drop oldest)
        for (int i = partyStats.length - 1; i > 0; i--) {
            partyStats[i][0] = partyStats[i - 1][0];  // x
            partyStats[i][1] = partyStats[i - 1][1];  // y
            partyStats[i][2] = partyStats[i - 1][2];  // direction
        }

        // The hero's current position becomes the new head of the trail
        partyStats[0][0] = hero.x;
        partyStats[0][1] = hero.y;
        partyStats[0][2] = hero.direction;

        // Follower i reads trail slot (i + 1) * 5, so with 11 slots only slots 5 and 10 are
        // reachable. A third follower would index slot 15 and go past the array.
        for (int i = 0; i < followers.size(); i++) {
            ((Actor) followers.elementAt(i)).x = partyStats[(i + 1) * 5][0];
            ((Actor) followers.elementAt(i)).y = partyStats[(i + 1) * 5][1];
            ((Actor) followers.elementAt(i)).direction = (byte) partyStats[(i + 1) * 5][2];
            ((Actor) followers.elementAt(i)).moved = true;
        }
    }

    /**
     * Fills the party trail starting at the hero's position, each slot one
     * step further along the hero's facing direction.
     */
    private void buildTrail() {
        for (int i = 0; i < partyStats.length; i++) {
            if (i == 0) {
                // Trail head is the hero's exact position
                partyStats[i][0] = hero.x;
                partyStats[i][1] = hero.y;
            } else {
                // Only the coordinate on the facing axis is set for slots after the head; the
                // other one keeps its stored value. For example, facing 1 with y = 100 and step 4
                // gives y = 104 in slot 1 and y = 140 in slot 10.
                switch (hero.direction) {
                    case 0:
                        partyStats[i][1] = partyStats[i - 1][1] - hero.step;
                        break;
                    case 1:
                        partyStats[i][1] = partyStats[i - 1][1] + hero.step;
                        break;
                    case 2:
                        partyStats[i][0] = partyStats[i - 1][0] + hero.step;
                        break;
                    case 3:
                        partyStats[i][0] = partyStats[i - 1][0] - hero.step;
                        break;
                    default:
                        break;
                }
            }

            // Record the hero's facing at this trail slot
            partyStats[i][2] = hero.direction;
        }
    }

    private void grantStarterItems() {
        levelUp(0, 39, false);
        levelUp(1, 39, false);
        equipItem(0, 34);
        equipItem(0, 35);
        equipItem(0, 36);
        equipItem(0, 37);
        equipItem(1, 68);
        equipItem(1, 69);
        equipItem(1, 70);
        equipItem(1, 71);
        inventory2.addItem(3, 10);
        inventory2.addItem(8, 10);
        inventory2.addItem(12, 10);
        inventory2.addItem(16, 10);
    }

    private void refresh() {
        buildUnits();
    }

    /**
     * Slot labels live in record 1 of "YSCQ", and each slot's game data lives in its own "YSCQ" +
     * slot store.
     */
    private void loadNames() {
        try {
            RecordStore recordstore;
            // On a fresh store the defaults are written and the list is shown by writeSaveNames,
            // so this path returns early.
            if((recordstore = RecordStore.openRecordStore("YSCQ", true)).getNumRecords() <= 0) {
                // No names stored yet: write the defaults
                writeSaveNames();
                recordstore.closeRecordStore();
                return;
            }
            byte record[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            saveNames[0] = datainputstream.readUTF();
            saveNames[1] = datainputstream.readUTF();
            saveNames[2] = datainputstream.readUTF();
            datainputstream.close();
            recordstore.closeRecordStore();
            Gfx.reset();
        }
        catch(Exception exception) { }
        btnSave.show(saveNames, saveNames.length, 128, false);
        // This centres the list box on a 240x320 screen.
        btnSave.setPosition((240 - btnSave.width)/2, (320 - btnSave.height)/2);
    }

    private static void writeSaveNames() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF(saveNames[0]);
            dataoutputstream.writeUTF(saveNames[1]);
            dataoutputstream.writeUTF(saveNames[2]);
            RecordStore recordstore = RecordStore.openRecordStore("YSCQ", true);
            byte data[] = bytearrayoutputstream.toByteArray();
            // Only record 1 is ever used. When the store is empty, addRecord creates it as the
            // store's first record.
            if(recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, data, 0, data.length);
            } else {
                recordstore.addRecord(data, 0, data.length);
            }
            recordstore.closeRecordStore();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        // The list is rebuilt even when the write failed, so it always shows the in-memory names.
        btnSave.show(saveNames, saveNames.length, 128, false);
        btnSave.setPosition((240 - btnSave.width)/2, (320 - btnSave.height)/2);
    }

    /**
     * The store is opened with create set to true, so checking an empty slot leaves an empty
     * "YSCQ" + slot store behind. Any exception reports no save.
     */
    private static boolean hasSave(int slot) {
        boolean flag = false;
        try {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("YSCQ" + slot, true)).getNumRecords() > 0)
                flag = true;
            else
                flag = false;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        return flag;
    }

    /**
     * Field order here is the slot's record layout, so whatever reads it back must read the same
     * fields in the same order. The hero loop has no count prefix, so a reader must already know
     * heroes.length.
     */
    private void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeBoolean(flagDA);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeUTF(message);
            dataoutputstream.writeByte(heroIndex);
            dataoutputstream.writeInt(cameraX);
            dataoutputstream.writeInt(cameraY);
            dataoutputstream.writeInt(hero.x);
            dataoutputstream.writeInt(hero.y);
            dataoutputstream.writeByte(hero.direction);
            int count;
            // Each count is written before its elements so the reader knows how many follow.
            dataoutputstream.writeInt(count = flagValues.length);
            for(int j = 0; j < count; j++)
                dataoutputstream.writeInt(flagValues[j]);

            // Only ids are kept for this list; counts are saved only for quests, equipment, items
            // and materials.
            dataoutputstream.writeInt(count = inventory.size());
            for(int j = 0; j < count; j++)
                dataoutputstream.writeInt(((PartyMember)inventory.elementAt(j)).id);

            for(int h = 0; h < heroes.length; h++) {
                dataoutputstream.writeInt(heroes[h].id);
                dataoutputstream.writeInt(heroes[h].hp);
                dataoutputstream.writeInt(heroes[h].mp);
                dataoutputstream.writeInt(heroes[h].attack);
                dataoutputstream.writeInt(heroes[h].defense);
                dataoutputstream.writeInt(heroes[h].magic);
                dataoutputstream.writeInt(heroes[h].speed);
                dataoutputstream.writeInt(heroes[h].luck);
                dataoutputstream.writeInt(heroes[h].evasion);
                dataoutputstream.writeInt(heroes[h].defense);
                dataoutputstream.writeInt(heroes[h].maxHp);
                dataoutputstream.writeInt(heroes[h].maxMp);
                dataoutputstream.writeInt(heroes[h].exp);
                dataoutputstream.writeInt(heroes[h].level);
                dataoutputstream.writeInt(heroes[h].skillPoints);
                dataoutputstream.writeInt(heroes[h].unspent);
                // The equip, skill and learned arrays are written without a length, so their sizes
                // must be the same when read back. Martial-art slots and consumable counts carry
                // their own lengths.
                for(int j = 0; j < heroes[h].equipSlots.length; j++)
                    dataoutputstream.writeInt(heroes[h].equipSlots[j]);

                for(int j = 0; j < heroes[h].skillSlots.length; j++)
                    dataoutputstream.writeInt(heroes[h].skillSlots[j]);

                for(int j = 0; j < heroes[h].learnedIds.length; j++)
                    dataoutputstream.writeInt(heroes[h].learnedIds[j]);

                int artCount;
                dataoutputstream.writeInt(artCount = heroes[h].martialArts.size());
                for(int j = 0; j < artCount; j++) {
                    MartialArt art = (MartialArt)heroes[h].martialArts.elementAt(j);
                    dataoutputstream.writeInt(art.id);
                    dataoutputstream.writeInt(art.level);
                    dataoutputstream.writeInt(art.progress);
                    int slotCount = art.slots.length;
                    dataoutputstream.writeInt(slotCount);
                    for(int k = 0; k < slotCount; k++)
                        dataoutputstream.writeInt(art.slots[k]);

                }

            }

            dataoutputstream.writeInt(count = activeQuests.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)activeQuests.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)activeQuests.elementAt(j)).count);
            }

            dataoutputstream.writeInt(inventory2.gold);
            dataoutputstream.writeInt(count = inventory2.equipList.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)inventory2.equipList.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)inventory2.equipList.elementAt(j)).count);
            }

            dataoutputstream.writeInt(count = inventory2.itemList.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)inventory2.itemList.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)inventory2.itemList.elementAt(j)).count);
            }

            dataoutputstream.writeInt(count = inventory2.materialList.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)inventory2.materialList.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)inventory2.materialList.elementAt(j)).count);
            }

            // Each consumable entry is written as id, array length, then that many ints.
            dataoutputstream.writeInt(consumableList.size());
            for(int j = 0; j < consumableList.size(); j++) {
                dataoutputstream.writeInt(((PartyMember)consumableList.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)consumableList.elementAt(j)).counts.length);
                for(int k = 0; k < ((PartyMember)consumableList.elementAt(j)).counts.length; k++)
                    dataoutputstream.writeInt(((PartyMember)consumableList.elementAt(j)).counts[k]);

            }

            RecordStore recordstore = RecordStore.openRecordStore("YSCQ" + slot, true);
            byte data[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, data, 0, data.length);
            else
                recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        // Only the in-memory label changes here, and it does so even when the write above threw.
        // writeSaveNames is what stores labels in the "YSCQ" store.
        saveNames[slot] = message;
    }
}
