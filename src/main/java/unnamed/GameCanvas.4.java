package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also runs as a thread. The game tables are static, so every load method
 * replaces a table shared by all code that reads these fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    static boolean running = true;
    static boolean paused;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static HeroTemplate[] ngs;
    public static ActionButton[] arrButtons;
    public static Effect[] sprites;
    public static Skill2[] arrSkills;
    public static Equip[] arrEquip;
    public static EquipType[] arrEquipTypes;
    public static Mission[] arrOrder;
    public static Skill[] arrDifficults;
    public static byte var = -1;
    Image bgImage;
    Image img2;
    static int gameState = 0;
    static boolean stateChanged = false;
    static Vector arrItems = new Vector();
    static int subState = 0;
    int cursor;
    static  boolean completeFight;
    CharacterStats[] arrCharacterStats;
    /**
     * Positions in arrButtons that buildUnits copies into the party. The default takes the first
     * four fight-NPC entries, so that table needs at least four entries.
     */
    int[] nums = {0, 1, 2, 3};
    static Inventory inv;
    Actor actor;
    Sprite winOrLose;

    /** Builds the party from the fight NPC templates listed in nums and resets inventory and items. */
    private void buildUnits()
    {
        // Reads arrButtons and sprites, so loadFightNpcs and loadLevelUps must run first. If
        // either table is null or short, this throws.
        arrCharacterStats = new CharacterStats[nums.length];
        for (int i = 0; i < arrCharacterStats.length; i++)
        {
            arrCharacterStats[i] = new CharacterStats();
            // nums holds array positions in arrButtons, not the id values stored in the entries.
            arrCharacterStats[i].id = arrButtons[nums[i]].id;
            arrCharacterStats[i].name = arrButtons[nums[i]].name;
            arrCharacterStats[i].growthId = arrButtons[nums[i]].growthId;
            // Every unit starts at level 1 with hp equal to maxHp and mp equal to maxMp, so it
            // begins at full strength.
            arrCharacterStats[i].level = 1;
            arrCharacterStats[i].hp = arrButtons[nums[i]].hp;
            arrCharacterStats[i].maxHp = arrButtons[nums[i]].hp;
            arrCharacterStats[i].mp = arrButtons[nums[i]].mp;
            arrCharacterStats[i].maxMp = arrButtons[nums[i]].mp;
            arrCharacterStats[i].attack = arrButtons[nums[i]].attack;
            arrCharacterStats[i].defense = arrButtons[nums[i]].defense;
            arrCharacterStats[i].hit = arrButtons[nums[i]].hit;
            arrCharacterStats[i].dodge = arrButtons[nums[i]].dodge;
            arrCharacterStats[i].maxMp = arrButtons[nums[i]].mp;
            arrCharacterStats[i].speed = arrButtons[nums[i]].speed;
            arrCharacterStats[i].crit = arrButtons[nums[i]].crit;
            arrCharacterStats[i].skillText = arrButtons[nums[i]].skillText;
            arrCharacterStats[i].equipText = arrButtons[nums[i]].equipText;
            arrCharacterStats[i].dropText = arrButtons[nums[i]].dropText;
            arrCharacterStats[i].portrait = arrButtons[nums[i]].portrait;
            // growthId is used as a position in sprites. The learnList array is shared by
            // reference, so changing it for one unit changes it for every unit with the same
            // growthId.
            arrCharacterStats[i].learnList = sprites[arrCharacterStats[i].growthId].learnList;
                            arrCharacterStats[i].nextExp = calcCost(arrCharacterStats[i].level);
            for (int slot = 0; slot < arrCharacterStats[i].skillSlots.length; slot++)
            {
                // -1 fills every skill, equip and item slot, and skillCount starts at 0, so a new
                // unit has nothing learned or equipped.
                arrCharacterStats[i].skillSlots[slot] = -1;
            }
            arrCharacterStats[i].skillCount = 0;
            for (int slot = 0; slot < arrCharacterStats[i].equipSlots.length; slot++)
            {
                arrCharacterStats[i].equipSlots[slot] = -1;
            }
            for (int slot = 0; slot < arrCharacterStats[i].itemSlots.length; slot++)
            {
                arrCharacterStats[i].itemSlots[slot] = -1;
            }
            arrCharacterStats[i].buffs.removeAllElements();
        }
        // A party rebuild always discards the old inventory and item list.
        inv = null;
        inv = new Inventory();
        arrItems = null;
        arrItems = new Vector();
    }

    /**
     * Loads /npc.tbd. A leading int gives the count, then one fixed-order record per NPC. If the
     * resource is missing or the stream fails, the exception is only printed. On a first load ngs
     * then stays null; after an allocation, a cut-off file leaves trailing null entries.
     */
    private void loadNpcs()
    {
        DataInputStream dis = null;
        try
        {
            // getResourceAsStream returns null for a missing resource. The first read then throws,
            // and the catch below absorbs it.
            dis = new DataInputStream(getClass().getResourceAsStream("/npc.tbd"));
            ngs = new HeroTemplate[dis.readInt()];
            for (int i = 0; i < ngs.length; i++)
            {
                ngs[i] = new HeroTemplate();
                ngs[i].id = dis.readShort();
                ngs[i].name = dis.readUTF();
                ngs[i].imageName = dis.readUTF();
                ngs[i].talkText = dis.readUTF();
                ngs[i].kind = dis.readByte();
                ngs[i].scriptText = dis.readUTF();
                ngs[i].facing = dis.readByte();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The close runs on success and failure alike. dis is null only when opening failed
            // before the assignment.
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /fightnpc.tbd into arrButtons. Field order and widths must match the file exactly: hp
     * is an int, most other stats are shorts.
     */
    private void loadFightNpcs()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/fightnpc.tbd"));
            arrButtons = new ActionButton[dis.readInt()];
            for (int i = 0; i < arrButtons.length; i++)
            {
                arrButtons[i] = new ActionButton();
                arrButtons[i].id = dis.readShort();
                arrButtons[i].name = dis.readUTF();
                arrButtons[i].growthId = dis.readShort();
                arrButtons[i].portrait = dis.readUTF();
                // The literal text "null" in the file means no portrait. It is stored as a Java
                // null, so readers of portrait must check for null.
                if (arrButtons[i].portrait.equals("null"))
                {
                    arrButtons[i].portrait = null;
                }
                arrButtons[i].hp = dis.readInt();
                arrButtons[i].mp = dis.readShort();
                arrButtons[i].attack = dis.readShort();
                arrButtons[i].defense = dis.readShort();
                arrButtons[i].hit = dis.readShort();
                arrButtons[i].dodge = dis.readShort();
                arrButtons[i].speed = dis.readShort();
                arrButtons[i].crit = dis.readShort();
                arrButtons[i].skillText = dis.readUTF();
                arrButtons[i].equipText = dis.readUTF();
                arrButtons[i].dropText = dis.readUTF();
                arrButtons[i].rewardExp = dis.readShort();
                arrButtons[i].rewardMoney = dis.readShort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /lvup.tbd into sprites. buildUnits reaches these entries by position through growthId.
     */
    private void loadLevelUps()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/lvup.tbd"));
            sprites = new Effect[dis.readInt()];
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i] = new Effect();
                // The leading short and string are read and discarded only to keep the stream
                // aligned with the next field. The same applies in loadSkills, loadItems and
                // loadMissions.
                dis.readShort();
                dis.readUTF();
                sprites[i].hpGrowth = dis.readShort();
                sprites[i].mpGrowth = dis.readShort();
                sprites[i].attackGrowth = dis.readShort();
                sprites[i].defenseGrowth = dis.readShort();
                sprites[i].hitGrowth = dis.readShort();
                sprites[i].dodgeGrowth = dis.readShort();
                sprites[i].speedGrowth = dis.readShort();
                sprites[i].critGrowth = dis.readShort();
                String s = dis.readUTF();
                // Each comma-separated entry becomes one int in learnList, in file order.
                String[] str1 = Gfx.split(s, ',');
                sprites[i].learnList = new int[str1.length];
                for (int c = 0; c < str1.length; c++)
                {
                    sprites[i].learnList[c] = parseIntSafe(str1[c]);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /skill.tbd into arrSkills. Entries are reached by position, since the per-record short
     * is not kept.
     */
    private void loadSkills()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
            arrSkills = new Skill2[dis.readInt()];
            for (int i = 0; i < arrSkills.length; i++)
            {
                arrSkills[i] = new Skill2();
                dis.readShort();
                arrSkills[i].name = dis.readUTF();
                arrSkills[i].kind = dis.readShort();
                arrSkills[i].range = dis.readShort();
                arrSkills[i].power = dis.readShort();
                arrSkills[i].mpCost = dis.readShort();
                arrSkills[i].effectId = dis.readShort();
                arrSkills[i].description = dis.readUTF();
                arrSkills[i].iconName = dis.readUTF();
                arrSkills[i].animName = dis.readUTF();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /equip.tbd. Set entries (kind 4) are resolved in a second pass after the whole table
     * is read.
     */
    private void loadEquips()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/equip.tbd"));
            arrEquip = new Equip[dis.readInt()];
            for (int i = 0; i < arrEquip.length; i++)
            {
                arrEquip[i] = new Equip();
                arrEquip[i].id = dis.readShort();
                arrEquip[i].name = dis.readUTF();
                arrEquip[i].iconId = dis.readShort();
                arrEquip[i].kind = dis.readShort();
                arrEquip[i].requiredLevel = dis.readShort();
                arrEquip[i].durability = dis.readShort();
                arrEquip[i].maxDurability = dis.readShort();
                arrEquip[i].quality = dis.readShort();
                arrEquip[i].hp = dis.readShort();
                arrEquip[i].mp = dis.readShort();
                arrEquip[i].attack = dis.readShort();
                arrEquip[i].defense = dis.readShort();
                arrEquip[i].hit = dis.readShort();
                arrEquip[i].dodge = dis.readShort();
                arrEquip[i].speed = dis.readShort();
                arrEquip[i].crit = dis.readShort();
                // price is an int, unlike the short stat fields before it.
                arrEquip[i].price = dis.readInt();
                arrEquip[i].setParts = dis.readUTF();
            }
            // This runs only after every record is loaded, because a kind-4 entry can name parts
            // that appear later in the file.
            for (int i = 0; i < arrEquip.length; i++)
            {
                // kind 4 lists other equipment ids in setParts
                if (arrEquip[i].kind == 4)
                {
                    String[] str1 = Gfx.split(arrEquip[i].setParts, ',');
                    arrEquip[i].partIds = new int[str1.length];
                    arrEquip[i].partNames = new String[str1.length];
                    for (int c = 0; c < str1.length; c++)
                    {
                        arrEquip[i].partIds[c] = parseIntSafe(str1[c]);
                        // Part ids are used as positions in arrEquip, so they must be below
                        // arrEquip.length.
                        arrEquip[i].partNames[c] = arrEquip[arrEquip[i].partIds[c]].name;
                    }
                    // Only non-zero stats appear in bonusText, each as "+value" plus a label and a
                    // newline. For example, attack 20 and defense 5 give "+20攻击\n+5防御\n". Entries
                    // of other kinds never get a bonusText here.
                    arrEquip[i].bonusText = "";
                    if (arrEquip[i].hp != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].hp).append("生命\n").toString();
                    }
                    if (arrEquip[i].mp != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].mp).append("内力\n").toString();
                    }
                    if (arrEquip[i].attack != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].attack).append("攻击\n").toString();
                    }
                    if (arrEquip[i].defense != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].defense).append("防御\n").toString();
                    }
                    if (arrEquip[i].hit != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].hit).append("命中\n").toString();
                    }
                    if (arrEquip[i].dodge != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].dodge).append("闪避\n").toString();
                    }
                    if (arrEquip[i].speed != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].speed).append("速度\n").toString();
                    }
                    if (arrEquip[i].crit != 0)
                    {
                        arrEquip[i].bonusText = new StringBuffer().append(arrEquip[i].bonusText).append("+").append(arrEquip[i].crit).append("暴击\n").toString();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /item.tbd into arrEquipTypes and builds each display description.
     */
    private void loadItems()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/item.tbd"));
            arrEquipTypes = new EquipType[dis.readInt()];
            for (int i = 0; i < arrEquipTypes.length; i++)
            {
                arrEquipTypes[i] = new EquipType();
                dis.readShort();
                arrEquipTypes[i].name = dis.readUTF();
                arrEquipTypes[i].kind = dis.readShort();
                arrEquipTypes[i].target = dis.readShort();
                arrEquipTypes[i].hpPoints = dis.readShort();
                arrEquipTypes[i].hpPercent = dis.readShort();
                arrEquipTypes[i].mpPoints = dis.readShort();
                arrEquipTypes[i].mpPercent = dis.readShort();
                arrEquipTypes[i].price = dis.readInt();
                String str = dis.readUTF();
                // Only kind 0 gets a generated summary. It starts with the target marker: target 0
                // gives "(单体)", any other value "(群体)". Then comes one line per non-zero restore
                // field. For example, target 0 and hpPoints 50 give "(单体)回复50点生命\n".
                if (arrEquipTypes[i].kind == 0)
                {
                    if (arrEquipTypes[i].target == 0)
                    {
                        arrEquipTypes[i].description = "(单体)";
                    }
                    else
                    {
                        arrEquipTypes[i].description = "(群体)";
                    }
                    if (arrEquipTypes[i].hpPoints != 0)
                    {
                        arrEquipTypes[i].description = new StringBuffer().append(arrEquipTypes[i].description).append("回复").append(arrEquipTypes[i].hpPoints).append("点生命\n").toString();
                    }
                    if (arrEquipTypes[i].hpPercent != 0)
                    {
                        arrEquipTypes[i].description = new StringBuffer().append(arrEquipTypes[i].description).append("回复").append(arrEquipTypes[i].hpPercent).append("%生命\n").toString();
                    }
                    if (arrEquipTypes[i].mpPoints != 0)
                    {
                        arrEquipTypes[i].description = new StringBuffer().append(arrEquipTypes[i].description).append("回复").append(arrEquipTypes[i].mpPoints).append("点内力\n").toString();
                    }
                    if (arrEquipTypes[i].mpPercent != 0)
                    {
                        arrEquipTypes[i].description = new StringBuffer().append(arrEquipTypes[i].description).append("回复").append(arrEquipTypes[i].mpPercent).append("%内力\n").toString();
                    }
                }
                else
                {
                    arrEquipTypes[i].description = "";
                }
                // Every description ends with the file text, placed after the "<00AEFF>" tag and
                // closed with "^". For kinds other than 0, that is the whole description.
                arrEquipTypes[i].description = new StringBuffer().append(arrEquipTypes[i].description).append("<00AEFF>").append(str).append("^").toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /mission.tbd into arrOrder. Each record holds three id lists, each stored as a
     * comma-separated string.
     */
    private void loadMissions()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/mission.tbd"));
            arrOrder = new Mission[dis.readInt()];
            for (int i = 0; i < arrOrder.length; i++)
            {
                arrOrder[i] = new Mission();
                dis.readShort();
                arrOrder[i].title = dis.readUTF();
                arrOrder[i].kind = dis.readShort();
                arrOrder[i].description = dis.readUTF();
                String ss1 = dis.readUTF();
                // "null" in the file leaves requiredIds null rather than empty. The same holds for
                // rewardIds and targetIds, so readers must check for null.
                if (ss1.equals("null"))
                {
                    arrOrder[i].requiredIds = null;
                }
                else
                {
                    String[] str1 = Gfx.split(ss1, ',');
                    arrOrder[i].requiredIds = new int[str1.length];
                    for (int c = 0; c < str1.length; c++)
                    {
                        arrOrder[i].requiredIds[c] = parseIntSafe(str1[c]);
                    }
                }
                // Reward exp and money are ints here, unlike the short rewards in fightnpc.tbd.
                arrOrder[i].rewardExp = dis.readInt();
                arrOrder[i].rewardMoney = dis.readInt();
                ss1 = dis.readUTF();
                if (ss1.equals("null"))
                {
                    arrOrder[i].rewardIds = null;
                }
                else
                {
                    String[] str1 = Gfx.split(ss1, ',');
                    arrOrder[i].rewardIds = new int[str1.length];
                    for (int c = 0; c < str1.length; c++)
                    {
                        arrOrder[i].rewardIds[c] = parseIntSafe(str1[c]);
                    }
                }
                ss1 = dis.readUTF();
                if (ss1.equals("null"))
                {
                    arrOrder[i].targetIds = null;
                }
                else
                {
                    String[] str1 = Gfx.split(ss1, ',');
                    arrOrder[i].targetIds = new int[str1.length];
                    for (int c = 0; c < str1.length; c++)
                    {
                        arrOrder[i].targetIds[c] = parseIntSafe(str1[c]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /getchance.tbd into arrDifficults. Each record gives a map id, a list of item ids, a
     * matching list of chances and a maxCount.
     */
    private void loadChanceRates()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/getchance.tbd"));
            arrDifficults = new Skill[dis.readInt()];
            for (int i = 0; i < arrDifficults.length; i++)
            {
                arrDifficults[i] = new Skill();
                arrDifficults[i].id = dis.readShort();
                arrDifficults[i].mapId = dis.readShort();
                // No "null" marker is handled for these lists; the text is always split.
                String ss1 = dis.readUTF();
                String[] str1 = Gfx.split(ss1, ',');
                arrDifficults[i].itemIds = new int[str1.length];
                for (int c = 0; c < str1.length; c++)
                {
                    arrDifficults[i].itemIds[c] = parseIntSafe(str1[c]);
                }
                ss1 = dis.readUTF();
                // chances is sized by its own comma count, separately from itemIds. The two lists
                // pair up only when the file gives both the same number of entries.
                str1 = Gfx.split(ss1, ',');
                arrDifficults[i].chances = new int[str1.length];
                for (int c = 0; c < str1.length; c++)
                {
                    arrDifficults[i].chances[c] = parseIntSafe(str1[c]);
                }
                arrDifficults[i].maxCount = dis.readShort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

}
