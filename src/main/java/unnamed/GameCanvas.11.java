package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static final Font font = Font.getFont(0, 0, 8);
  Thread thread;
  static int frameDelay = 50;
  static boolean running = true;
  static boolean needsRedraw;
  public static HeroTemplate[] spriteSheets;
  public static ActionButton[] actionButtons;
  public static Effect[] aaSprites;
  public static Skill2[] skills;
  public static Equip[] equipments;
  public static EquipType[] items;
  public static Mission[] stages;
  static boolean loaded = false;
  static Vector activeQuests = new Vector();
  /**
   * Holds the kill-progress entries of type 2 quests, keyed by quest id.
   */
  static Vector consumableList = new Vector();
  Vector followers = new Vector();
  CharacterStats[] heroes;
  static Vector inventory = new Vector();
  /**
   * Used as the maximum hero level by levelUp and addExperience.
   */
  static int frameLimit = 50;
  static Inventory inventory2;
  Actor currentNpc;
  /**
   * Its length sets how many slots getEquipmentNames reports.
   */
  String[] equipSlotNames = { "武器", "衣服" };
  static String[] varNames;

  /**
   * Returns the last matching index, or -1 with a console message when the role is not in heroes.
   */
  public final int findRoleIndex(int roleId) {
    int index = -1;
    for (int i = 0; i < this.heroes.length; i++)
	  if (this.heroes[i].roleId == roleId)
	    index = i; 
    if (index == -1) {
	  System.out.println(new StringBuffer().append("队伍中没有:RoleID ").append(roleId).toString());
      return -1;
    } 
    return index;
  }

  /**
   * Joining adds a PartyMember to inventory, which serves as the party list. The role's actor,
   * found by its sprite sheet name, is set to partyState 4 and added to followers. Leaving removes
   * matching entries from inventory only, and followers are left unchanged.
   */
  private void setPartyMember(int roleId, boolean join) {
    if (join) {
      PartyMember member = new PartyMember();
      member.id = roleId;
      inventory.addElement(member);
      Actor actor = findActor(spriteSheets[roleId].name);
      if (actor != null) {
        actor.partyState = 4;
        this.followers.addElement(actor);
      } else {
        System.out.println("要加入队伍的角色不存在");
      } 
    } else {
      for (int i = 0; i < inventory.size(); i++) {
        if (((PartyMember)inventory.elementAt(i)).id == roleId)
          inventory.removeElementAt(i); 
      } 
    } 
  }

  private void learnSkill(int roleId, int skillId, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    // learned skills are kept in ascending order, -1 marks a free slot
    for (int slot = 0; slot < this.heroes[charIndex].learnedSkills.length; slot++) {
      if (skillId == this.heroes[charIndex].learnedSkills[slot]) {
        System.out.println("这个技能已经学会");
        return;
      } 
      // Insertion keeps the ascending order: the first slot holding a larger id or -1 takes the
      // new id after everything from there is shifted one place right, and the last slot's old
      // value is dropped. Example: [2, 5, -1] learning 3 stops at slot 1 and gives [2, 3, 5].
      if (skillId < this.heroes[charIndex].learnedSkills[slot] || this.heroes[charIndex].learnedSkills[slot] == -1) {
        for (int shift = this.heroes[charIndex].learnedSkills.length - 1; shift > slot; shift--) {
          this.heroes[charIndex].learnedSkills[shift] = this.heroes[charIndex].learnedSkills[shift - 1];
        } 
        this.heroes[charIndex].learnedSkills[slot] = skillId;
        this.heroes[charIndex].learnedCount++;
        break;
      } 
    } 
    if (showMsg)
      showText(new StringBuffer().append("<653d03>").append(this.heroes[charIndex].name).append("^的技能").append("《<653d03>")
		  .append(skills[skillId].name).append("》升级了").toString(), 0, true); 
  }

  private void forgetSkill(int roleId, int skillId, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    for (int slot = 0; slot < this.heroes[charIndex].learnedSkills.length; slot++) {
      if (this.heroes[charIndex].learnedSkills[slot] == skillId) {
        this.heroes[charIndex].learnedSkills[slot] = -1;
        this.heroes[charIndex].learnedCount--;
        // Closes the gap left by the forgotten skill so free slots stay at the end. Example: [2,
        // 3, 5] forgetting 3 gives [2, 5, -1].
        for (int shift = slot; shift < this.heroes[charIndex].learnedSkills.length; shift++) {
          if (shift == this.heroes[charIndex].learnedSkills.length - 1) {
            this.heroes[charIndex].learnedSkills[shift] = -1;
            continue;
          } 
          this.heroes[charIndex].learnedSkills[shift] = this.heroes[charIndex].learnedSkills[shift + 1];
        } 
        break;
      } 
    } 
    if (showMsg)
      showText(new StringBuffer().append("<2beeb7>").append(this.heroes[charIndex].name).append("^ 遗忘了:").append("<e6582d>")
		  .append(skills[skillId].name).toString(), 0, true); 
  }

  private boolean equipItem(int roleId, int equipId) {
    int charIndex = findRoleIndex(roleId);
    if (this.heroes[charIndex].level < (equipments[equipId]).requiredLevel) {
      showText("角色等级不够", 0, true);
      return false;
    } 
    int found = 0;
    for (int i = 0; i < this.heroes[charIndex].equipTypes.length; i++) {
      if (this.heroes[charIndex].equipTypes[i] == (equipments[equipId]).equipType)
        found = 1; 
    } 
    if (found == 0) {
      showText("该角色不能装备这件物品", 0, true);
      return false;
    } 
    // The old piece is unequipped first so its bonuses, and any suit bonus, are subtracted before
    // the new piece's bonuses are added. It also goes back to inventory2 before the new one is
    // taken out.
    if (this.heroes[charIndex].equipped[(equipments[equipId]).slot] != -1)
      unequipItem(roleId, (equipments[equipId]).slot, true); 
    inventory2.removeItem(equipId, 1);
    this.heroes[charIndex].equipped[(equipments[equipId]).slot] = equipId;
    (this.heroes[charIndex]).maxHp += (equipments[equipId]).hpBonus;
    (this.heroes[charIndex]).maxMp += (equipments[equipId]).mpBonus;
    (this.heroes[charIndex]).attack += (equipments[equipId]).attackBonus;
    (this.heroes[charIndex]).defense += (equipments[equipId]).defenseBonus;
    (this.heroes[charIndex]).hit += (equipments[equipId]).hitBonus;
    (this.heroes[charIndex]).dodge += (equipments[equipId]).dodgeBonus;
    (this.heroes[charIndex]).speed += (equipments[equipId]).speedBonus;
    (this.heroes[charIndex]).crit += (equipments[equipId]).critBonus;
    // The suit bonus is itself an equipments entry at index suitId. Its stats are added only when
    // this piece completes the set. Slot 4 then records the suit, so that unequipItem can subtract
    // the same bonus later.
    if ((equipments[equipId]).suitId != 0)
      if (isSuitComplete(roleId, (equipments[equipId]).suitId)) {
        (this.heroes[charIndex]).maxHp += (equipments[(equipments[equipId]).suitId]).hpBonus;
        (this.heroes[charIndex]).maxMp += (equipments[(equipments[equipId]).suitId]).mpBonus;
        (this.heroes[charIndex]).attack += (equipments[(equipments[equipId]).suitId]).attackBonus;
        (this.heroes[charIndex]).defense += (equipments[(equipments[equipId]).suitId]).defenseBonus;
        (this.heroes[charIndex]).hit += (equipments[(equipments[equipId]).suitId]).hitBonus;
        (this.heroes[charIndex]).dodge += (equipments[(equipments[equipId]).suitId]).dodgeBonus;
        (this.heroes[charIndex]).speed += (equipments[(equipments[equipId]).suitId]).speedBonus;
        (this.heroes[charIndex]).crit += (equipments[(equipments[equipId]).suitId]).critBonus;
        // slot 4 records the completed suit
        (this.heroes[charIndex]).equipped[4] = (equipments[(equipments[equipId]).suitId]).id;
        showText(new StringBuffer().append("套装：<8cde20>").append((equipments[(equipments[equipId]).suitId]).name).append(" ^已凑齐").toString(), 0, true);
      }  
    // A slot 0 item whose martialType differs from the hero's switches the hero to that type. The
    // art in slot 2 is taken off, then an art of the new type with level 1 or more is equipped.
    // The loop keeps the last such art in the list.
    if ((equipments[equipId]).slot == 0 && (this.heroes[charIndex]).martialType != (equipments[equipId]).martialType) {
      System.out.println("fasdfasd ");
      (this.heroes[charIndex]).martialType = (equipments[equipId]).martialType;
      unequipMartialArt(roleId, 2);
      short artId = 0;
      int hasArt = 0;
      for (int i = 0; i < (this.heroes[charIndex]).martialArts.size(); i++) {
        MartialArt art = (MartialArt)(this.heroes[charIndex]).martialArts.elementAt(i);
        if ((this.heroes[charIndex]).martialType == art.type && art.level >= 1) {
          artId = art.id;
          hasArt = 1;
        } 
      } 
      if (hasArt != 0) {
        System.out.println(new StringBuffer().append("adsfasdfasd ").append(artId).toString());
        equipMartialArt(roleId, artId);
      } 
    } 
    return true;
  }

  private void unequipItem(int roleId, int slot, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    if (this.heroes[charIndex].equipped[slot] == -1) {
      System.out.println("这个部位没有物品好卸下");
      return;
    } 
    // Slot 0 can only be emptied if the hero owns an art of type 1, the type the refusal message
    // refers to. The hero then falls back to martialType 1.
    if (slot == 0) {
      int found = 0;
      for (int i = 0; i < (this.heroes[charIndex]).martialArts.size(); i++) {
        if (1 == ((MartialArt)(this.heroes[charIndex]).martialArts.elementAt(i)).type) {
          System.out.println("fasdfasd ");
          found = 1;
        } 
      } 
      if (found == 0) {
        showText("角色没有空手武功该装备不能被卸下", 0, true);
        return;
      } 
      (this.heroes[charIndex]).martialType = 1;
      unequipMartialArt(roleId, 2);
      short artId = 0;
      int hasArt = 0;
      for (int i = 0; i < (this.heroes[charIndex]).martialArts.size(); i++) {
        MartialArt art = (MartialArt)(this.heroes[charIndex]).martialArts.elementAt(i);
        if ((this.heroes[charIndex]).martialType == art.type) {
          System.out.println("fasdfasd ");
          if (art.level >= 1) {
            artId = art.id;
            hasArt = 1;
          } 
        } 
      } 
      if (hasArt != 0)
        equipMartialArt(roleId, artId); 
    } 
    (this.heroes[charIndex]).maxHp -= (equipments[this.heroes[charIndex].equipped[slot]]).hpBonus;
    (this.heroes[charIndex]).maxMp -= (equipments[this.heroes[charIndex].equipped[slot]]).mpBonus;
    (this.heroes[charIndex]).attack -= (equipments[this.heroes[charIndex].equipped[slot]]).attackBonus;
    (this.heroes[charIndex]).defense -= (equipments[this.heroes[charIndex].equipped[slot]]).defenseBonus;
    (this.heroes[charIndex]).hit -= (equipments[this.heroes[charIndex].equipped[slot]]).hitBonus;
    (this.heroes[charIndex]).dodge -= (equipments[this.heroes[charIndex].equipped[slot]]).dodgeBonus;
    (this.heroes[charIndex]).speed -= (equipments[this.heroes[charIndex].equipped[slot]]).speedBonus;
    (this.heroes[charIndex]).crit -= (equipments[this.heroes[charIndex].equipped[slot]]).critBonus;
    // Taking off any suit piece while slot 4 is set removes the whole suit bonus and clears slot
    // 4, so the bonus is never subtracted twice.
    if ((equipments[this.heroes[charIndex].equipped[slot]]).suitId != 0 && 
      this.heroes[charIndex].equipped[4] != -1) {
      (this.heroes[charIndex]).maxHp -= (equipments[this.heroes[charIndex].equipped[4]]).hpBonus;
      (this.heroes[charIndex]).maxMp -= (equipments[this.heroes[charIndex].equipped[4]]).mpBonus;
      (this.heroes[charIndex]).attack -= (equipments[this.heroes[charIndex].equipped[4]]).attackBonus;
      (this.heroes[charIndex]).defense -= (equipments[this.heroes[charIndex].equipped[4]]).defenseBonus;
      (this.heroes[charIndex]).hit -= (equipments[this.heroes[charIndex].equipped[4]]).hitBonus;
      (this.heroes[charIndex]).dodge -= (equipments[this.heroes[charIndex].equipped[4]]).dodgeBonus;
      (this.heroes[charIndex]).speed -= (equipments[this.heroes[charIndex].equipped[4]]).speedBonus;
      (this.heroes[charIndex]).crit -= (equipments[this.heroes[charIndex].equipped[4]]).critBonus;
      if (showMsg)
        showText(new StringBuffer().append("套装：<8cde20>").append((equipments[this.heroes[charIndex].equipped[4]]).name).append(" ^效果已取消").toString(), 0, true); 
      this.heroes[charIndex].equipped[4] = -1;
    } 
    inventory2.addItem(this.heroes[charIndex].equipped[slot], 1);
    this.heroes[charIndex].equipped[slot] = -1;
    // Max HP/MP may have dropped, so current values are clamped to the new maximums.
    if ((this.heroes[charIndex]).hp > (this.heroes[charIndex]).maxHp)
      (this.heroes[charIndex]).hp = (this.heroes[charIndex]).maxHp; 
    if ((this.heroes[charIndex]).mp > (this.heroes[charIndex]).maxMp)
      (this.heroes[charIndex]).mp = (this.heroes[charIndex]).maxMp; 
  }

  private boolean isSuitComplete(int roleId, int suitId) {
    int charIndex = findRoleIndex(roleId);
    // requiredParts holds equipment ids. The suit is complete only when every part sits in its own
    // slot, and any missing or different piece fails the check.
    for (int i = 0; i < (equipments[suitId]).requiredParts.length; i++) {
      if (this.heroes[charIndex].equipped[(equipments[(equipments[suitId]).requiredParts[i]]).slot] != 
        (equipments[suitId]).requiredParts[i])
        return false; 
    } 
    return true;
  }

  private String[] getEquipmentNames(int roleId) {
    int charIndex = -1;
    for (int i = 0; i < this.heroes.length; i++)
	  if (this.heroes[i].roleId == roleId)
	    charIndex = i; 
    if (charIndex == -1) {
	  System.out.println(new StringBuffer().append("队伍中没有:RoleID ").append(roleId).toString());
      return null;
    } 
    // Only the first equipSlotNames.length slots are listed, so slot 4's suit record never appears
    // here.
    String[] names = new String[this.equipSlotNames.length];
    for (int i = 0; i < names.length; i++) {
      if (this.heroes[charIndex].equipped[i] == -1) {
        names[i] = "未装备";
      } else {
        names[i] = (equipments[this.heroes[charIndex].equipped[i]]).name;
      } 
    } 
    return names;
  }

  private static String getItemDescription(int equipId) {
    // Valid ids are 0 to length - 1. Anything else, including -1 for an empty slot, returns an
    // empty string.
    if (equipId != -1 && equipId <= equipments.length - 1) {
      String desc = new StringBuffer().append("").append("需要等级:").append((equipments[equipId]).requiredLevel).toString();
      if ((equipments[equipId]).hpBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).hpBonus).append("生命").toString(); 
      if ((equipments[equipId]).mpBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).mpBonus).append("内力").toString(); 
      if ((equipments[equipId]).attackBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).attackBonus).append("攻击").toString(); 
      if ((equipments[equipId]).defenseBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).defenseBonus).append("防御").toString(); 
      if ((equipments[equipId]).hitBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).hitBonus).append("命中").toString(); 
      if ((equipments[equipId]).dodgeBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).dodgeBonus).append("闪避").toString(); 
      if ((equipments[equipId]).critBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).critBonus).append("暴击").toString(); 
      if ((equipments[equipId]).speedBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).speedBonus).append("速度").toString(); 
      String text = new StringBuffer().append(desc).append("\n<0cf9ff>").append((equipments[equipId]).description).append("^").toString();
      // A non-zero suitId adds the suit's name, a line for each part and the set effect, all read
      // from the suit's own entry.
      if ((equipments[equipId]).suitId != 0) {
        String suitText = new StringBuffer().append(text).append("\n<ffff00>套装：").append((equipments[(equipments[equipId]).suitId]).name).toString();
        for (int i = 0; i < (equipments[(equipments[equipId]).suitId]).partDescriptions.length; i++)
          suitText = new StringBuffer().append(suitText).append("\n<B6B6B6>").append((equipments[(equipments[equipId]).suitId]).partDescriptions[i]).append("^").toString(); 
        String effectText = new StringBuffer().append(suitText).append("\n<ffff00>套装效果：^").toString();
        text = new StringBuffer().append(effectText).append("\n").append((equipments[(equipments[equipId]).suitId]).setEffect).toString();
      } 
      return text;
    } 
    System.out.println("没有这个装备");
    return "";
  }

  private static String getQuestDescription(int questId) {
    String text = new StringBuffer().append("").append("<ffff00>").append((stages[questId]).title).append("^").toString();
    if ((stages[questId]).requirements != null) {
      if ((stages[questId]).type == 1) {
        text = new StringBuffer().append(text).append("\n<00aeff>需要物品:^").toString();
        // requirements holds pairs of (item id, count), so there are length / 2 entries. Example:
        // {7, 3, 9, 1} means three of item 7 and one of item 9.
        for (int i = 0; i < (stages[questId]).requirements.length / 2; i++)
          text = new StringBuffer().append(text).append("\n").append((items[(stages[questId]).requirements[i * 2]]).name).append(":")
			  .append(inventory2.getItemCount((stages[questId]).requirements[i * 2])).append("/").append((stages[questId]).requirements[i * 2 + 1]).toString(); 
      } else if ((stages[questId]).type == 2) {
        text = new StringBuffer().append(text).append("\n<00aeff>杀死怪物:^").toString();
        for (int i = 0; i < (stages[questId]).requirements.length / 2; i++) {
          int count = 0;
          // Kill counts come from the consumableList entry with this quest id. progress[i] matches
          // the i-th requirement pair, and the count shows 0 if no entry exists.
          for (int j = 0; j < consumableList.size(); j++) {
            if (((PartyMember)consumableList.elementAt(j)).id == questId)
              count = ((PartyMember)consumableList.elementAt(j)).progress[i]; 
          } 
          text = new StringBuffer().append(text).append("\n").append((actionButtons[(stages[questId]).requirements[i * 2]]).name).append(":").append(count)
			  .append("/").append((stages[questId]).requirements[i * 2 + 1]).toString();
        } 
      } 
    } 
    // The reward header appears only when all four kinds of reward are present. Each reward line
    // below is shown on its own.
    if ((stages[questId]).rewardGold != 0 && (stages[questId]).rewardExp != 0 && (stages[questId]).rewardItems != null && (stages[questId]).rewardEquips != null)
      text = new StringBuffer().append(text).append("\n<0cf9ff>任务奖励^").toString(); 
    if ((stages[questId]).rewardGold != 0)
      text = new StringBuffer().append(text).append("\n<ffff00>金钱:^").append((stages[questId]).rewardGold).toString(); 
    if ((stages[questId]).rewardExp != 0)
      text = new StringBuffer().append(text).append("\n<ffff00>经验:^").append((stages[questId]).rewardExp).toString(); 
    if ((stages[questId]).rewardItems != null) {
      text = new StringBuffer().append(text).append("\n<ffff00>奖励道具:^").toString();
      for (int i = 0; i < (stages[questId]).rewardItems.length / 2; i++)
        text = new StringBuffer().append(text).append("\n").append((items[(stages[questId]).rewardItems[i * 2]]).name).append("*")
			.append((stages[questId]).rewardItems[i * 2 + 1]).toString(); 
    } 
    if ((stages[questId]).rewardEquips != null) {
      text = new StringBuffer().append(text).append("\n<ffff00>奖励装备:^").toString();
      for (int i = 0; i < (stages[questId]).rewardEquips.length; i++)
        text = new StringBuffer().append(text).append("\n").append(Equip.categoryNames[(equipments[(stages[questId]).rewardEquips[i]]).category])
			.append((equipments[(stages[questId]).rewardEquips[i]]).name).append("^").toString(); 
    } 
    return text;
  }

  /**
   * Entries whose equipType is not among the hero's equipTypes are removed. The index is stepped
   * back after each removal so the element shifted into place is still checked.
   */
  private Vector getUsableItems(int roleId, int category) {
    int charIndex = findRoleIndex(roleId);
    Vector list = inventory2.getItemsOfCategory(category);
    for (int i = 0; i < list.size(); i++) {
      int usable = 0;
      for (int k = 0; k < this.heroes[charIndex].equipTypes.length; k++) {
        if (this.heroes[charIndex].equipTypes[k] == (equipments[((PartyMember)list.elementAt(i)).id]).equipType)
          usable = 1; 
      } 
      if (usable == 0) {
        list.removeElementAt(i);
        i--;
      } 
    } 
    return list;
  }

  /**
   * Returns {hpChange, mpChange}. Percent values use integer division on the max. The result is
   * clamped so the stat never exceeds its max and never falls below 1. Example: maxHp 250 and
   * hpPercent 10 give 25, but with hp 240 this is cut to 10.
   */
  private int[] computeRegen(int roleId, int itemId) {
    int charIndex = findRoleIndex(roleId);
    int[] regen = new int[2];
    if ((items[itemId]).hpFlat != 0)
      regen[0] += (items[itemId]).hpFlat; 
    if ((items[itemId]).hpPercent != 0)
      regen[0] += (items[itemId]).hpPercent * (this.heroes[charIndex]).maxHp / 100; 
    if ((items[itemId]).mpFlat != 0)
      regen[1] += (items[itemId]).mpFlat; 
    if ((items[itemId]).mpPercent != 0)
      regen[1] += (items[itemId]).mpPercent * (this.heroes[charIndex]).maxMp / 100; 
    if ((this.heroes[charIndex]).hp + regen[0] > (this.heroes[charIndex]).maxHp)
      regen[0] = (this.heroes[charIndex]).maxHp - (this.heroes[charIndex]).hp; 
    if ((this.heroes[charIndex]).hp + regen[0] < 1)
      regen[0] = -(this.heroes[charIndex]).hp + 1; 
    if ((this.heroes[charIndex]).mp + regen[1] > (this.heroes[charIndex]).maxMp)
      regen[1] = (this.heroes[charIndex]).maxMp - (this.heroes[charIndex]).mp; 
    if ((this.heroes[charIndex]).mp + regen[1] < 1)
      regen[1] = -(this.heroes[charIndex]).mp + 1; 
    return regen;
  }

  /**
   * Each step refills HP and MP, resets exp to 0 and prices the next level with calcCost(level +
   * 1). The level is capped at frameLimit and stepped back if the increment passes it. A count of
   * 0 or less does nothing.
   */
  private void levelUp(int roleId, int count, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    for (int step = 0; step < count; step++) {
      (this.heroes[charIndex]).level++;
      if ((this.heroes[charIndex]).level > frameLimit) {
        (this.heroes[charIndex]).level--;
        System.out.println("已经达到最高等级");
        return;
      } 
      (this.heroes[charIndex]).maxHp += (aaSprites[this.heroes[charIndex].growthId]).hpGrowth;
      (this.heroes[charIndex]).hp = (this.heroes[charIndex]).maxHp;
      (this.heroes[charIndex]).maxMp += (aaSprites[this.heroes[charIndex].growthId]).mpGrowth;
      (this.heroes[charIndex]).mp = (this.heroes[charIndex]).maxMp;
      (this.heroes[charIndex]).attack += (aaSprites[this.heroes[charIndex].growthId]).attackGrowth;
      (this.heroes[charIndex]).defense += (aaSprites[this.heroes[charIndex].growthId]).defenseGrowth;
      (this.heroes[charIndex]).hit += (aaSprites[this.heroes[charIndex].growthId]).hitGrowth;
      (this.heroes[charIndex]).dodge += (aaSprites[this.heroes[charIndex].growthId]).dodgeGrowth;
      (this.heroes[charIndex]).crit += (aaSprites[this.heroes[charIndex].growthId]).critGrowth;
      (this.heroes[charIndex]).speed += (aaSprites[this.heroes[charIndex].growthId]).speedGrowth;
      (this.heroes[charIndex]).exp = 0;
      (this.heroes[charIndex]).nextLevelExp = calcCost((this.heroes[charIndex]).level + 1);
      if (showMsg)
        showText(new StringBuffer().append(this.heroes[charIndex].name).append("升至").append((this.heroes[charIndex]).level).toString(), 0, true); 
    } 
  }

  /**
   * Only raises the level: a target at or below the current level gives a count of 0 or less, and
   * levelUp then does nothing.
   */
  private void levelUpTo(int roleId, int level) {
    int charIndex = findRoleIndex(roleId);
    levelUp(roleId, level - (this.heroes[charIndex]).level, false);
  }

  /**
   * Surplus exp is carried into the next level by recursion, one call per level gained. Example:
   * nextLevelExp 100, exp 90, amount 30 gives exp 120. The hero levels up, exp resets to 0, and 20
   * is added back. At frameLimit the amount is discarded.
   */
  public final void addExperience(int roleId, int amount) {
    int charIndex = findRoleIndex(roleId);
    if ((this.heroes[charIndex]).level == frameLimit) {
      System.out.println("已经达到最高等级");
      return;
    } 
    (this.heroes[charIndex]).exp += amount;
    if ((this.heroes[charIndex]).exp >= (this.heroes[charIndex]).nextLevelExp) {
      int surplus = (this.heroes[charIndex]).exp - (this.heroes[charIndex]).nextLevelExp;
      levelUp(roleId, 1, true);
      addExperience(roleId, surplus);
    } 
  }

  /**
   * With front set, the quest goes to index 0 and gets priority 1. Otherwise it is appended.
   */
  private static void addQuest(int questId, boolean front) {
    PartyMember questEntry = new PartyMember();
    questEntry.id = questId;
    if (front) {
      questEntry.priority = 1;
      if (activeQuests.size() != 0) {
        activeQuests.insertElementAt(questEntry, 0);
      } else {
        activeQuests.addElement(questEntry);
      } 
    } else {
      activeQuests.addElement(questEntry);
    } 
    // Kill quests get a progress entry holding one counter per requirement pair. canCompleteQuest
    // and getQuestDescription read it.
    if ((stages[questId]).type == 2) {
      PartyMember progressEntry = new PartyMember();
      progressEntry.id = questId;
      progressEntry.progress = new int[(stages[questId]).requirements.length / 2];
      consumableList.addElement(progressEntry);
    } 
  }

  /**
   * Exp goes to every role in inventory, the party list. The requirement pairs are passed to
   * consumeItems, and the quest is then dropped from both activeQuests and consumableList.
   */
  private void giveQuestReward(int questId) {
    if ((stages[questId]).rewardGold != 0) {
      inventory2.gold += (stages[questId]).rewardGold;
      showText(new StringBuffer().append("得到金钱：").append((stages[questId]).rewardGold).toString(), 0, true);
    } 
    if ((stages[questId]).rewardExp != 0) {
      showText(new StringBuffer().append("得到经验：").append((stages[questId]).rewardExp).toString(), 0, true);
      for (int i = 0; i < inventory.size(); i++)
        addExperience(((PartyMember)inventory.elementAt(i)).id, (stages[questId]).rewardExp); 
    } 
    if ((stages[questId]).rewardItems != null)
      for (int i = 0; i < (stages[questId]).rewardItems.length / 2; i++)
        grantItem((stages[questId]).rewardItems[i * 2], (stages[questId]).rewardItems[i * 2 + 1]);  
    if ((stages[questId]).rewardEquips != null)
      for (int i = 0; i < (stages[questId]).rewardEquips.length; i++)
        grantEquipment((stages[questId]).rewardEquips[i], 1);  
    if ((stages[questId]).requirements != null)
      for (int i = 0; i < (stages[questId]).requirements.length / 2; i++)
        inventory2.consumeItems((stages[questId]).requirements[i * 2], (stages[questId]).requirements[i * 2 + 1]);  
    if ((stages[questId]).type == 2)
      for (int i = 0; i < consumableList.size(); i++) {
        if (((PartyMember)consumableList.elementAt(i)).id == questId)
          consumableList.removeElementAt(i); 
      }  
    for (int i = 0; i < activeQuests.size(); i++) {
      if (((PartyMember)activeQuests.elementAt(i)).id == questId)
        activeQuests.removeElementAt(i); 
    } 
  }

  /**
   * The result is mirrored into the script variable ISMISSION: 1 if the quest can be completed, 0
   * otherwise. A quest with no requirements always counts as completable.
   */
  private static boolean canCompleteQuest(int questId) {
    int varIndex = findVariableIndex("ISMISSION");
    setVariableValue(varNames[varIndex], 0);
    if ((stages[questId]).requirements == null) {
      setVariableValue(varNames[varIndex], 1);
      return true;
    } 
    if ((stages[questId]).type == 1) {
      for (int i = 0; i < (stages[questId]).requirements.length / 2; i++) {
        if (inventory2.getItemCount((stages[questId]).requirements[i * 2]) < (stages[questId]).requirements[i * 2 + 1]) {
          setVariableValue(varNames[varIndex], 0);
          return false;
        } 
      } 
      setVariableValue(varNames[varIndex], 1);
      return true;
    } 
    if ((stages[questId]).type == 2) {
      PartyMember progressEntry = new PartyMember();
      for (int i = 0; i < consumableList.size(); i++) {
        if (((PartyMember)consumableList.elementAt(i)).id == questId)
          progressEntry = (PartyMember)consumableList.elementAt(i); 
      } 
      // Each kill counter must reach the count in the second half of its requirement pair.
      for (int i = 0; i < (stages[questId]).requirements.length / 2; i++) {
        if (progressEntry.progress[i] < (stages[questId]).requirements[i * 2 + 1]) {
          setVariableValue(varNames[varIndex], 0);
          return false;
        } 
      } 
      setVariableValue(varNames[varIndex], 1);
      return true;
    } 
    return false;
  }
}
