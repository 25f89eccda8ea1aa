package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    Thread thread;
    static int frameDelay = 50;
    static boolean running = true;
    /**
     * Style 0 is the plain style. This small system font is used for all text measuring, including
     * the help panel height.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    public static ActionButton[] actionButtons;
    public static Effect[] effects;
    public static Skill2[] skills;
    public static Equip[] equipments;
    public static EquipType[] items;
    public static Mission[] stages;
    public static Skill[] chances;
    public static byte previousState = -1;
    public static byte currentState = 0;
    Image bgImage2;
    static ProgressBar helpScroll;
    static boolean loaded = false;
    Image backgroundImage;
    DialogBox optionMenu;
    /**
     * Holds PartyMember entries whose index is a stage id and whose count is the quest type.
     */
    static Vector activeQuests = new Vector<>();
    static int cameraX = 0;
    static int cameraY = 0;
    int cursorY;
    CharacterStats[] heroes;
    static Vector inventory = new Vector<>();
    static Inventory inventory2;
    Actor currentNpc;
    boolean fullRedraw = false;
    int menuCursor = 0;
    int listCursor = 0;
    int menuSelection = 0;
    String[] equipSlotNames = { "武器", "衣服" };
    String[] skillTabNames = { "内功", "轻功", "外功" };
    String[] equipActions = { "更换装备", "卸下装备", "详细信息", "返回" };
    /**
     * Used when the chosen slot is empty. The color tags grey out the two actions that need an
     * equipped piece.
     */
    String[] equipActionsDetail = { "更换装备", "<B6B6B6>卸下装备^", "<B6B6B6>详细信息^", "返回" };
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
    int bottomRow = 0;
    int bottomCol = 0;
    Vector bagItems;
    Vector bagSkills;
    String[] categoryNames = { "装备", "道具", "任务物品" };
    int tabIndex = 0;
    DialogBox battleMenu;
    DialogBox btnCategory2;
    String[] itemNames;
    ProgressBar progressBar;
    int battleStep = 0;
    int listStart = 0;
    int baseIndex = 1;
    int[] gainHp;
    int[] gainMp;
    int selectedRow = 0;
    public static boolean musicOn = false;

    // Key handling for the in-game menu: first the tab list, then the sub-menus of the chosen tab.
    private void handleInput() {
        // fullRedraw false means the cursor is on the tab list. Up and down wrap through the seven
        // tabs 0..6, and each move rebuilds that tab's lists through resetMenu. True means input
        // goes to the open tab.
        if (!fullRedraw) {
            if (Input.isUpPressed()) {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = 6;
               }
               resetMenu();
            } else if (Input.isDownPressed()) {
               menuCursor++;
               if (menuCursor > 6) {
                  menuCursor = 0;
               }
               resetMenu();
            }
            if (Input.isSelectPressed()) {
               fullRedraw = true;
            }
            if (Input.isBackPressed()) {
               releaseMenus();
            }
         } else {
            switch (menuCursor) {
               case 0:
                  if (Input.isUpPressed()) {
                     listCursor--;
                     if (listCursor < 0) {
                        // The cursor wraps over the party: from 0 up to size-1, and past the last
                        // back to 0.
                        listCursor = inventory.size() - 1;
                     }
                  } else if (Input.isDownPressed()) {
                     listCursor++;
                     if (listCursor > inventory.size() - 1) {
                        listCursor = 0;
                     }
                  } else if (Input.isBackPressed()) {
                     fullRedraw = false;
                  }
                  break;
               case 1:
                  // Equipment tab steps through bottomRow: 0 slot picker, 1 action menu, 2
                  // candidate list, 3 confirm menu. Back always returns one step.
                  if (bottomRow == 0) {
                     btnNext.update();
                     if (Input.isUpPressed()) {
                        listCursor--;
                        if (listCursor < 0) {
                           listCursor = inventory.size() - 1;
                        }
                     } else if (Input.isDownPressed()) {
                        listCursor++;
                        if (listCursor > inventory.size() - 1) {
                           listCursor = 0;
                        }
                     } else if (Input.isBackPressed()) {
                        fullRedraw = false;
                     } else if (Input.isSelectPressed()) {
                        bottomRow = 1;
                        btnPrev.setItems(equipActions, equipActions.length, 150, false);
                        int roleIndex = findRoleIndex(menuSelection);
                        // With an empty slot, the detail variant is shown, with unequip and detail
                        // drawn grey. Cases 1 and 2 below check the slot again and do nothing when
                        // it is empty.
                        if (heroes[roleIndex].equipIds[btnNext.selectedIndex] == -1) {
                           btnPrev.setItems(equipActionsDetail, equipActionsDetail.length, 150, false);
                        } else {
                           btnPrev.setItems(equipActions, equipActions.length, 150, false);
                        }
                     }
                  } else if (bottomRow == 1) {
                     btnPrev.update();
                     if (Input.isSelectPressed()) {
                        switch (btnPrev.selectedIndex) {
                           case 0: {
                              bagItems = getUsableItems(menuSelection, btnNext.selectedIndex);
                              if (bagItems.size() == 0) {
                                 showText("没有可以更换的装备", 0, true);
                              } else {
                                 String[] names = new String[bagItems.size()];

                                 for (int i = 0; i < names.length; i++) {
                                    if (equipments[((PartyMember)bagItems.elementAt(i)).index].requiredLevel
                                       > heroes[menuSelection].level) {
                                       // Pieces above the hero's level stay in the list but are
                                       // drawn grey. They can still be selected; the level limit
                                       // is left to equipItem.
                                       names[i] = "<5c5c5c>" + equipments[((PartyMember)bagItems.elementAt(i)).index].name + "^";
                                    } else if (equipments[((PartyMember)bagItems.elementAt(i)).index].prefix == 0) {
                                       names[i] = equipments[((PartyMember)bagItems.elementAt(i)).index].name;
                                    } else {
                                       names[i] = Equip.prefixNames[equipments[((PartyMember)bagItems.elementAt(i)).index].prefix]
                                          + equipments[((PartyMember)bagItems.elementAt(i)).index].name
                                          + "^";
                                    }
                                 }

                                 // Four rows are visible in the candidate list. bagItems keeps the
                                 // same order, so btnEquip.selectedIndex indexes it.
                                 btnEquip.setItems(names, 4, 150, false);
                                 bottomRow = 2;
                              }
                              break;
                           }
                           case 1: {
                              int roleIndex = findRoleIndex(menuSelection);
                              if (heroes[roleIndex].equipIds[btnNext.selectedIndex] == -1) {
                                 System.out.println("没有装备装备 无详细信息");
                              } else {
                                 unequipItem(menuSelection, btnNext.selectedIndex, true);
                                 bottomRow = 0;
                              }
                              break;
                           }
                           case 2: {
                              int roleIndex = findRoleIndex(menuSelection);
                              if (heroes[roleIndex].equipIds[btnNext.selectedIndex] == -1) {
                                 System.out.println("没有装备装备 无详细信息");
                              } else {
                                 int equipId = heroes[roleIndex].equipIds[btnNext.selectedIndex];
                                 showPrompt(
                                    equipments[equipId].name, Equip.prefixColors[equipments[equipId].prefix], Equip.slotNames[equipments[equipId].slot], getItemDescription(equipId)
                                 );
                              }
                              break;
                           }
                           case 3:
                              bottomRow = 0;
                        }
                     } else if (Input.isBackPressed()) {
                        bottomRow = 0;
                     }
                  } else if (bottomRow == 2) {
                     btnEquip.update();
                     if (Input.isSelectPressed()) {
                        bottomRow = 3;
                        btnUnequip.selectedIndex = 0;
                     } else if (Input.isBackPressed()) {
                        bottomRow = 1;
                     }
                  } else if (bottomRow == 3) {
                     btnUnequip.update();
                     if (Input.isSelectPressed()) {
                        switch (btnUnequip.selectedIndex) {
                           case 0: {
                              // equipItem's result decides where the menu goes: true closes back
                              // to the slot picker, false stays on the candidate list so another
                              // piece can be picked.
                              boolean equipped = equipItem(menuSelection, ((PartyMember)bagItems.elementAt(btnEquip.selectedIndex)).index);
                              if (equipped) {
                                 bottomRow = 0;
                              } else {
                                 bottomRow = 2;
                              }
                              break;
                           }
                           case 1: {
                              int equipId = ((PartyMember)bagItems.elementAt(btnEquip.selectedIndex)).index;
                              showPrompt(
                                 equipments[equipId].name, Equip.prefixColors[equipments[equipId].prefix], Equip.slotNames[equipments[equipId].slot], getItemDescription(equipId)
                              );
                              break;
                           }
                           case 2:
                              bottomRow = 2;
                        }
                     } else if (Input.isBackPressed()) {
                        bottomRow = 2;
                     }
                  }
                  break;
               case 2:
                  // Martial art tab steps through bottomCol: 0 type picker over the three tabs, 1
                  // action menu, 2 candidate list. Back returns one step.
                  if (bottomCol == 0) {
                     btnDrop.update();
                     if (Input.isUpPressed()) {
                        listCursor--;
                        if (listCursor < 0) {
                           listCursor = inventory.size() - 1;
                        }
                     } else if (Input.isDownPressed()) {
                        listCursor++;
                        if (listCursor > inventory.size() - 1) {
                           listCursor = 0;
                        }
                     } else if (Input.isSelectPressed()) {
                        bottomCol = 1;
                        btnCancel.selectedIndex = 0;
                     } else if (Input.isBackPressed()) {
                        fullRedraw = false;
                     }
                  } else if (bottomCol == 1) {
                     btnCancel.update();
                     if (Input.isSelectPressed()) {
                        switch (btnCancel.selectedIndex) {
                           case 0: {
                              menuSelection = ((PartyMember)inventory.elementAt(listCursor)).index;
                              bagSkills = getMartialArtsInSlot(menuSelection, btnDrop.selectedIndex);
                              String[] names = new String[bagSkills.size()];
                              if (names.length == 0) {
                                 System.out.println("没有可更换的武功");
                              } else {
                                 for (int i = 0; i < names.length; i++) {
                                    names[i] = ((MartialArt)bagSkills.elementAt(i)).name;
                                 }

                                 // bagSkills keeps the order of these names, so
                                 // btnClose.selectedIndex indexes it.
                                 btnClose.setItems(names, 4, 150, false);
                                 bottomCol = 2;
                              }
                              break;
                           }
                           case 1:
                              menuSelection = ((PartyMember)inventory.elementAt(listCursor)).index;
                              if (heroes[menuSelection].martialIds[btnDrop.selectedIndex] == -1) {
                                 System.out.println("没有装备武功");
                              } else {
                                 for (int i = 0; i < heroes[menuSelection].martialArts.size(); i++) {
                                    if (((MartialArt)heroes[menuSelection].martialArts.elementAt(i)).id
                                       == heroes[menuSelection].martialIds[btnDrop.selectedIndex]) {
                                       MartialArt martialArt = (MartialArt)heroes[menuSelection].martialArts.elementAt(i);
                                       showPrompt(martialArt.name, 8843595, MartialArt.typeNames[martialArt.typeIndex], describeMartialArt(martialArt));
                                       // Returning here ends the whole input pass right after the
                                       // prompt opens. The loop only searches for the learned art
                                       // whose id matches the one in the chosen slot.
                                       return;
                                    }
                                 }
                              }
                              break;
                           case 2:
                              bottomCol = 0;
                        }
                     } else if (Input.isBackPressed()) {
                        bottomCol = 0;
                     }
                  } else if (bottomCol == 2) {
                     btnClose.update();
                     if (Input.isSelectPressed()) {
                        menuSelection = ((PartyMember)inventory.elementAt(listCursor)).index;
                        // A requiredWeapon of 0 means the art fits any weapon. Any other value
                        // must equal the hero's weaponType, or the swap is refused and the list
                        // stays open.
                        if (((MartialArt)bagSkills.elementAt(btnClose.selectedIndex)).requiredWeapon != 0
                           && ((MartialArt)bagSkills.elementAt(btnClose.selectedIndex)).requiredWeapon != heroes[menuSelection].weaponType) {
                           showText("该武功不适合当前装备武器", 0, true);
                        } else {
                           // The old art in this slot is unequipped before the new one is
                           // equipped, so the slot never holds two ids. The weapon check above
                           // runs first, so a refused art leaves the current one in place.
                           unequipMartialArt(menuSelection, btnDrop.selectedIndex);
                           short martialId = ((MartialArt)bagSkills.elementAt(btnClose.selectedIndex)).id;
                           equipMartialArt(menuSelection, martialId);
                           bottomCol = 0;
                        }
                     } else if (Input.isBackPressed()) {
                        bottomCol = 1;
                     }
                  }
                  break;
               case 3:
                  btnSelect.update();
                  if (Input.isUpPressed()) {
                     listCursor--;
                     if (listCursor < 0) {
                        listCursor = inventory.size() - 1;
                     }

                     menuSelection = ((PartyMember)inventory.elementAt(listCursor)).index;
                     // Changing the hero rebuilds the art list, so the selection never points into
                     // another hero's arts.
                     btnSelect.setItems(getMartialArtNames(menuSelection), 3, 80, false);
                  } else if (Input.isDownPressed()) {
                     listCursor++;
                     if (listCursor > inventory.size() - 1) {
                        listCursor = 0;
                     }

                     menuSelection = ((PartyMember)inventory.elementAt(listCursor)).index;
                     btnSelect.setItems(getMartialArtNames(menuSelection), 3, 80, false);
                  } else if (Input.isSelectPressed()) {
                     menuSelection = ((PartyMember)inventory.elementAt(listCursor)).index;
                     // btnSelect.selectedIndex is used directly as an index into martialArts. The
                     // names from getMartialArtNames must keep that order, and the list is rebuilt
                     // whenever the hero changes above.
                     MartialArt martialArt = (MartialArt)heroes[menuSelection].martialArts.elementAt(btnSelect.selectedIndex);
                     showPrompt(martialArt.name, 8843595, MartialArt.typeNames[martialArt.typeIndex], describeMartialArt(martialArt));
                  } else if (Input.isBackPressed()) {
                     fullRedraw = false;
                  }
                  break;
               case 4:
                  // Item tab steps through battleStep: 0 category list, 1 target picker for
                  // single-target items, 2 after an item is used.
                  if (battleStep == 0) {
                     battleMenu.update();
                     if (Input.isUpPressed()) {
                        tabIndex--;
                        if (tabIndex < 0) {
                           tabIndex = categoryNames.length - 1;
                        }

                        // Each category keeps two parallel arrays: names for the list and
                        // itemNames for the counts as text. Equipment names come from equipments
                        // and the other two categories from items, so an index is only valid in
                        // its own table.
                        if (tabIndex == 0) {
                           String[] names = new String[inventory2.equipList.size()];
                           itemNames = null;
                           itemNames = new String[inventory2.equipList.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = equipments[((PartyMember)inventory2.equipList.elementAt(i)).index].name;
                              itemNames[i] = ((PartyMember)inventory2.equipList.elementAt(i)).count + "";
                           }

                           battleMenu.setItems(names, 2, 125, false);
                        } else if (tabIndex == 1) {
                           String[] names = new String[inventory2.consumableList.size()];
                           itemNames = null;
                           itemNames = new String[inventory2.consumableList.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)inventory2.consumableList.elementAt(i)).index].name;
                              itemNames[i] = ((PartyMember)inventory2.consumableList.elementAt(i)).count + "";
                           }

                           battleMenu.setItems(names, 2, 125, false);
                        } else if (tabIndex == 2) {
                           String[] names = new String[inventory2.materialList.size()];
                           itemNames = null;
                           itemNames = new String[inventory2.materialList.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)inventory2.materialList.elementAt(i)).index].name;
                              itemNames[i] = ((PartyMember)inventory2.materialList.elementAt(i)).count + "";
                           }

                           battleMenu.setItems(names, 2, 125, false);
                        }
                     } else if (Input.isDownPressed()) {
                        tabIndex++;
                        if (tabIndex > categoryNames.length - 1) {
                           tabIndex = 0;
                        }

                        if (tabIndex == 0) {
                           String[] names = new String[inventory2.equipList.size()];
                           itemNames = null;
                           itemNames = new String[inventory2.equipList.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = equipments[((PartyMember)inventory2.equipList.elementAt(i)).index].name;
                              itemNames[i] = ((PartyMember)inventory2.equipList.elementAt(i)).count + "";
                           }

                           battleMenu.setItems(names, 2, 125, false);
                        } else if (tabIndex == 1) {
                           String[] names = new String[inventory2.consumableList.size()];
                           itemNames = null;
                           itemNames = new String[inventory2.consumableList.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)inventory2.consumableList.elementAt(i)).index].name;
                              itemNames[i] = ((PartyMember)inventory2.consumableList.elementAt(i)).count + "";
                           }

                           battleMenu.setItems(names, 2, 125, false);
                        } else if (tabIndex == 2) {
                           String[] names = new String[inventory2.materialList.size()];
                           itemNames = null;
                           itemNames = new String[inventory2.materialList.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)inventory2.materialList.elementAt(i)).index].name;
                              itemNames[i] = ((PartyMember)inventory2.materialList.elementAt(i)).count + "";
                           }

                           battleMenu.setItems(names, 2, 125, false);
                        }
                     } else if (Input.isSelectPressed() && battleMenu.itemCount != 0) {
                        switch (tabIndex) {
                           case 0: {
                              int equipId = ((PartyMember)inventory2.equipList.elementAt(battleMenu.selectedIndex)).index;
                              showPrompt(
                                 equipments[equipId].name,
                                 Equip.prefixColors[equipments[equipId].prefix],
                                 Equip.slotNames[equipments[equipId].slot],
                                 getItemDescription(equipId)
                              );
                              break;
                           }
                           case 1:
                              // Items flagged inBattleOnly are refused here with a red message,
                              // and nothing is consumed.
                              if (items[((PartyMember)inventory2.consumableList.elementAt(battleMenu.selectedIndex)).index].inBattleOnly == 1) {
                                 showText("<ff0000>只能在战斗中使用^", 0, true);
                              } else if (items[((PartyMember)inventory2.consumableList.elementAt(battleMenu.selectedIndex)).index].needsTarget == 1) {
                                 // the item applies to the whole party
                                 this.gainHp = null;
                                 this.gainMp = null;
                                 // gainHp and gainMp run parallel to the party order in inventory,
                                 // one entry per member.
                                 this.gainHp = new int[inventory.size()];
                                 this.gainMp = new int[inventory.size()];
                                 int itemIndex = ((PartyMember)inventory2.consumableList.elementAt(battleMenu.selectedIndex)).index;

                                 for (int i = 0; i < inventory.size(); i++) {
                                    int[] regen = computeRegen(((PartyMember)inventory.elementAt(i)).index, itemIndex);
                                    this.gainHp[i] = regen[0];
                                    this.gainMp[i] = regen[1];
                                 }

                                 this.listStart = this.baseIndex;
                                 this.selectedRow = 1;
                                 this.battleStep = 2;
                                 // Gains for every party member are computed before one unit is
                                 // consumed. selectedRow 1 marks the whole-party result, while the
                                 // single-target path below uses 0.
                                 inventory2.consume(itemIndex, 1);
                              } else {
                                 String[] names = new String[inventory.size()];

                                 for (int i = 0; i < names.length; i++) {
                                    names[i] = heroes[((PartyMember)inventory.elementAt(i)).index].title;
                                 }

                                 this.btnCategory2.setItems(names, 3, 150, true);
                                 this.btnCategory2.highlightColor = 16509317;
                                 this.btnCategory2.borderColor = 77630;
                                 this.battleStep = 1;
                              }
                              break;
                        }
                     } else if (Input.isBackPressed()) {
                        fullRedraw = false;
                     }
                  } else if (battleStep == 1) {
                     btnCategory2.update();
                     if (Input.isSelectPressed()) {
                        // btnCategory2 was filled from inventory in party order, so its
                        // selectedIndex picks the hero at that position.
                        int heroIndex = ((PartyMember)inventory.elementAt(btnCategory2.selectedIndex)).index;
                        int itemIndex = ((PartyMember)inventory2.consumableList.elementAt(battleMenu.selectedIndex)).index;
                        this.gainHp = null;
                        this.gainMp = null;
                        // A single target uses one-element gain arrays, so what follows the item's
                        // use must read index 0 only.
                        this.gainHp = new int[1];
                        this.gainMp = new int[1];
                        int[] regen = computeRegen(heroIndex, itemIndex);
                        this.gainHp[0] = regen[0];
                        this.gainMp[0] = regen[1];
                        this.listStart = this.baseIndex;
                        this.selectedRow = 0;
                        this.battleStep = 2;
                        inventory2.consume(itemIndex, 1);
                     } else if (Input.isBackPressed()) {
                        this.battleStep = 0;
                     }
                  }
                  break;
               case 5:
                  btnDetail.update();
                  if (Input.isSelectPressed() && activeQuests.size() != 0) {
                     int questIndex = ((PartyMember)activeQuests.elementAt(btnDetail.selectedIndex)).index;
                     String title = stages[questIndex].title;
                     int color = 8843595;
                     String questType;
                     // Quest entries reuse PartyMember: index is the stage id, and count is 1 for
                     // a main quest and anything else for a side quest.
                     if (((PartyMember)activeQuests.elementAt(btnDetail.selectedIndex)).count == 1) {
                        questType = "主线";
                     } else {
                        questType = "支线";
                     }

                     showPrompt(title, color, questType, getQuestDescription(questIndex));
                  }

                  if (Input.isBackPressed()) {
                     fullRedraw = false;
                  }
                  break;
               case 6:
                  btnUse.update();
                  if (Input.isSelectPressed()) {
                     switch (btnUse.selectedIndex) {
                        case 0:
                           // Music is stopped before the flag changes, so the next state starts
                           // from silence with the new setting.
                           stopCurrentMusic();
                           musicOn = true;
                           setState((byte)17);
                           break;
                        case 1:
                           stopCurrentMusic();
                           musicOn = false;
                           setState((byte)17);
                           break;
                        case 2:
                           // The music option menu is built once and kept, centered on the 240x320
                           // screen. For example, a width of 128 gives x = (240 - 128) / 2 = 56.
                           if (optionMenu == null) {
                              optionMenu = new DialogBox();
                              String[] options = new String[]{"打开音乐", "关闭音乐"};
                              optionMenu.setItems(options, options.length, 128, false);
                              optionMenu.setPosition((240 - optionMenu.width) / 2, (320 - optionMenu.height) / 2);
                              optionMenu.visible = false;
                           }

                           setState((byte)11);
                           break;
                        case 3:
                           // The help panel is the screen height less two font lines. The text
                           // wraps at 225 pixels and starts at the top because scrollOffset is
                           // reset.
                           helpScroll.fill(0, 10444039, 10444039, 320 - font.getHeight() * 2);
                           helpScroll.text = helpScroll.wrapText(
                              "<9f5d07>\n【操作方法】\n方向键上（或2键）：菜单指令向上/角色向上移动\n方向键下（或8键）：菜单指令向下/角色向下移动\n方向键左（或4键）：菜单指令向左/角色向左移动\n方向键右（或6键）：菜单指令向右/角色向右移动\n方向键中（或5键）：确定/对话/开启宝箱\n左软键：游戏中调出系统菜单和确定\n右软键：取消上一个指令\n\n本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取",
                              225
                           );
                           helpScroll.scrollOffset = 0;
                           setState((byte)18);
                           break;
                        case 4:
                           setState((byte)23);
                     }
                  } else if (Input.isBackPressed()) {
                     fullRedraw = false;
                  }
            }
         }
      }
      private void resetMenu() {
       this.listCursor = 0;
       // Every tab change reads party entry 0, so the party in inventory must never be empty while
       // the menu is open.
       this.menuSelection = ((PartyMember)inventory.elementAt(this.listCursor)).index;
       switch (this.menuCursor) {
       case 0:
          break;
       case 1:
          this.bottomRow = 0;
          this.btnNext.setItems(this.equipSlotNames, 2, 130, false);
          break;
       case 2:
          this.btnDrop.setItems(this.skillTabNames, 3, 130, false);
          break;
       case 3:
          // The martial art list is rebuilt for the hero at cursor 0, matching the reset above.
          this.btnSelect.setItems(this.getMartialArtNames(this.menuSelection), 3, 80, false);
          break;
       case 4: {
          // The item tab always reopens on the equipment category, with its names and counts
          // rebuilt.
          this.tabIndex = 0;
          String[] names = new String[inventory2.equipList.size()];
          this.itemNames = null;
          this.itemNames = new String[inventory2.equipList.size()];

          for(int i = 0; i < names.length; ++i) {
             names[i] = equipments[((PartyMember)inventory2.equipList.elementAt(i)).index].name;
             this.itemNames[i] = ((PartyMember)inventory2.equipList.elementAt(i)).count + "";
          }

          this.battleMenu.setItems(names, 2, 125, false);
          break;
       }
       case 5: {
          String[] names = new String[activeQuests.size()];

          for(int i = 0; i < names.length; ++i) {
             names[i] = stages[((PartyMember)activeQuests.elementAt(i)).index].title;
          }

          // Five rows are visible. The description panel is only filled when there is at least one
          // quest.
          this.btnDetail.setItems(names, 5, 130, false);
          if (activeQuests.size() != 0) {
             // show the first quest's description, capped at 75 pixels high
             this.progressBar.setColors(0, 3215618, 201759);
             this.progressBar.wrapText(stages[((PartyMember)activeQuests.elementAt(0)).index].description, 120);
             if (this.progressBar.getValue() >= 75) {
                this.progressBar.fill(0, 3215618, 201759, 75);
             }
          }
       }
       }

    }
   /**
    * Fills the rectangle, then draws a 2 pixel strip of borderColor one pixel inside the top edge,
    * width - 1 wide. For example, x 10, y 20, width 100 puts the strip at x 11..109 and y 21..22.
    */
   private static void drawBorderedRect(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(borderColor);
      graphics.fillRect(x + 1, y + 1, width - 1, 2);
   }
    /**
     * Bounds are refreshed first, then compared with the 240x320 view at the camera. The
     * inequalities are strict, so an actor only touching an edge counts as off screen. For
     * example, cameraX 100 with x 40 and width 60 gives 100 > 100, which is false.
     */
    private static boolean isOnScreen(Actor actor) {
      actor.updateBounds();
      return actor.x + actor.width > cameraX
            && actor.y + actor.height > cameraY
            && actor.x < cameraX + 240
            && actor.y < cameraY + 320
         ? true
         : false;
   }
}
