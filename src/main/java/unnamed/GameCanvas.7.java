package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas painting the party menus: status, martial-art list, inventory with item use,
 * equipment and tasks. Panels are drawn relative to originX/originY in a 176 x 208 area.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    Thread thread;
    static boolean running = true;
    public static EquipInfo[] equipments;
    public static EquipType[] items;
    public static Mission[] stages;
    public static Skill[] chances;
    public static byte state = -1;
    static boolean loaded = false;
    public static Image backgroundImage2;
    public static Image barImage;
    CharacterStats[] heroes;
    static Vector inventory = new Vector();
    static Inventory inventory2;
    Actor currentNpc;
    int partyIndex = 0;
    int memberId = 0;
    Image digitImage;
    Image barImage2;
    Image moneyImage;
    Actor[] avatars;
    int originX;
    int originY;
    int panelWidth = 176;
    int panelHeight = 208;
    Image arrowImage;
    Image buttonImage2;
    Image scrollImage;
    DialogBox btnDetail;
    DialogBox btnUse;
    DialogBox btnDrop;
    DialogBox btnSelect;
    DialogBox btnCancel;
    DialogBox btnClose;
    ProgressBar bottomPanel;
    int popupMode = 0;
    int tabIndex = 0;
    DialogBox battleMenu;
    DialogBox btnCategory2;
    String[] itemNames;
    ProgressBar countBar;
    int battleStep = 0;
    /**
     * Countdown of transfer frames; reaching -baseIndex ends the transfer.
     */
    int listStart = 0;
    int baseIndex = 1;
    /**
     * Points to restore, per party position, or at index 0 alone when one member is targeted.
     */
    int[] gainHp;
    int[] gainMp;
    int selectedRow = 0;
    TextRenderer textRenderer;

    private void paintStatus(Graphics graphics) {
        // heroes is indexed by findRoleIndex of the member id, while avatars is indexed by party
        // position; partyIndex must be below inventory.size().
        memberId = ((PartyMember) inventory.elementAt(partyIndex)).id;
        int roleIndex = findRoleIndex(memberId);
        Gfx.drawFrame(graphics, backgroundImage2, 9, 9, 16767630, originX + 12, originY + 38, 63, 70);
        graphics.setClip(originX, originY, panelWidth, panelHeight);

        int index;
        for (index = 0; index < 3; ++index) {
            graphics.setColor(13794360);
            graphics.fillRect(originX + 77, originY + 45 + index * 22, 82, 8);
            graphics.drawImage(barImage, originX + 77 + 82, originY + 45 + index * 22, 0);
        }

        avatars[partyIndex].posX = originX + 43;
        avatars[partyIndex].posY = originY + 103;
        avatars[partyIndex].paint(graphics);
        // The avatar advances one frame per paint, so its animation speed follows the repaint
        // rate.
        avatars[partyIndex].nextFrame();
        Gfx.drawImage(graphics, arrowImage, originX + 16, originY + 75, 0);
        Gfx.drawImage(graphics, arrowImage, originX + 62, originY + 75, 2);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.prepare(heroes[roleIndex].name);
        // The name is centred in a 36 px slot starting at originX + 26: a 24 px name starts 6 px
        // in.
        textRenderer.drawString(graphics, heroes[roleIndex].name, originX + 26 + (36 - TextRenderer.stringWidth(heroes[roleIndex].name)) / 2, originY + 90);
        textRenderer.setColors(-3936, -16777216);
        textRenderer.prepare("等级");
        textRenderer.drawString(graphics, "等级", originX + 78, originY + 41);
        Gfx.drawNumber(graphics, digitImage, 6, 1, heroes[roleIndex].level, originX + 120, originY + 45);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.prepare("生命");
        textRenderer.drawString(graphics, "生命", originX + 78, originY + 63);
        Gfx.drawRegion(graphics, barImage2, 0, 0, 49, 5, 0, originX + 104, originY + 69);
        // The track is drawn first, then the fill from the next 5 px row over it. Width scales
        // with hp, e.g. 30 of 60 gives 49 * 30 / 60 = 24 px; multiplying before dividing keeps the
        // fraction. maxHp must be nonzero.
        Gfx.drawRegion(graphics, barImage2, 0, 5, 49 * heroes[roleIndex].hp / heroes[roleIndex].maxHp, 5, 0, originX + 104, originY + 69);
        Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].hp, heroes[roleIndex].maxHp, originX + 130, originY + 64);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.prepare("内力");
        textRenderer.drawString(graphics, "内力", originX + 78, originY + 85);
        Gfx.drawRegion(graphics, barImage2, 0, 0, 49, 5, 0, originX + 104, originY + 91);
        // The MP fill comes from the third 5 px row of the same strip.
        Gfx.drawRegion(graphics, barImage2, 0, 10, 49 * heroes[roleIndex].mp / heroes[roleIndex].maxMp, 5, 0, originX + 104, originY + 91);
        Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].mp, heroes[roleIndex].maxMp, originX + 130, originY + 86);
        Gfx.drawFrame(graphics, backgroundImage2, 9, 9, 16767630, originX + 12, originY + 110, 150, 90);
        btnDrop.setRowHeight(18);
        btnDrop.setPosition(originX + 22, originY + 115);
        // index is reused only to pass 5 to paintRows.
        index = 5;
        String[] equippedNames = getEquippedNames(memberId);
        btnDrop.paintRows(graphics, index, equippedNames);
        if (popupMode == 1) {
            // Popups are centred on a fixed 240 x 320 screen, not on originX/originY; the clip
            // reaches 2 px past the right and bottom of the 5 px frame margin.
            graphics.setClip((240 - btnCancel.width) / 2 - 5, (320 - btnCancel.height) / 2 - 5, btnCancel.width + 12, btnCancel.height + 12);
            Gfx.drawBox(graphics, (240 - btnCancel.width) / 2 - 5, (320 - btnCancel.height) / 2 - 5, btnCancel.width + 10, btnCancel.height + 10, 16506512, 1057327, false);
            btnCancel.paintAt(graphics, (240 - btnCancel.width) / 2, (320 - btnCancel.height) / 2);
        } else if (popupMode == 2) {
            graphics.setClip((240 - btnClose.width) / 2 - 5, (320 - btnClose.height) / 2 - 5, btnClose.width + 12, btnClose.height + 12);
            Gfx.drawBox(graphics, (240 - btnClose.width) / 2 - 5, (320 - btnClose.height) / 2 - 5, btnClose.width + 10, btnClose.height + 10, 16506512, 1057327, false);
            btnClose.paintAt(graphics, (240 - btnClose.width) / 2, (320 - btnClose.height) / 2);
        }

    }

    private void paintRoleList(Graphics graphics) {
        Gfx.drawFrame(graphics, backgroundImage2, 9, 9, 16767630, originX + 12, originY + 38, 149, 154);
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        graphics.setColor(13794360);
        graphics.fillRect(originX + 21, originY + 46, 44, 74);
        btnSelect.setRowHeight(18);
        btnSelect.setPosition(originX + 75, originY + 44);
        btnSelect.paint(graphics);
        memberId = ((PartyMember) inventory.elementAt(partyIndex)).id;
        int roleIndex = findRoleIndex(memberId);
        avatars[partyIndex].posX = originX + 43;
        avatars[partyIndex].posY = originY + 103;
        avatars[partyIndex].paint(graphics);
        avatars[partyIndex].nextFrame();
        Gfx.drawImage(graphics, arrowImage, originX + 16, originY + 107, 0);
        Gfx.drawImage(graphics, arrowImage, originX + 62, originY + 107, 2);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.prepare(heroes[roleIndex].name);
        textRenderer.drawString(graphics, heroes[roleIndex].name, originX + 26 + (36 - TextRenderer.stringWidth(heroes[roleIndex].name)) / 2, originY + 107);
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        Gfx.drawBox(graphics, originX + 18, originY + 125, 137, 60, 15716744, 10444039, true);
        // The description is looked up by the list's selectedIndex, which throws on an empty
        // Vector, so nothing is drawn when the hero has no martial arts.
        if (heroes[roleIndex].martialArts.size() != 0) {
            // Re-layout the description only when the selected entry changed
            if (bottomPanel.text != ((MartialArt) heroes[roleIndex].martialArts.elementAt(btnSelect.selectedIndex)).description) {
                bottomPanel.setColors(0, 6438915, 201759);
                bottomPanel.setText(((MartialArt) heroes[roleIndex].martialArts.elementAt(btnSelect.selectedIndex)).description, 120);
                // Scrolling is turned on only when the laid-out text is at least 45 px tall, with
                // a 45 px viewport.
                if (bottomPanel.getTextHeight() >= 45) {
                    bottomPanel.setScroll(0, 6438915, 201759, 45);
                }
            }

            bottomPanel.paint(graphics, originX + 25, originY + 128);
        }

    }

    private void paintInventory(Graphics graphics) {
        Gfx.drawFrame(graphics, backgroundImage2, 9, 9, 16767630, originX + 13, originY + 62, 150, 130);
        String[] tabNames = new String[]{"装备", "道具", "任务物品"};
        int tabX = 0;

        int i;
        int tabWidth;
        for (i = 0; i < tabNames.length; ++i) {
            graphics.setClip(originX, originY, panelWidth, panelHeight);
            tabWidth = TextRenderer.stringWidth(tabNames[i]) + 8;

            // Each tab is built from 8 px slices: a left cap, middle pieces and a mirrored right
            // cap. The right cap is pinned at tabWidth - 8 so the edge lands exactly even when the
            // width is not a multiple of 8; a 36 px label gives tabWidth 44, caps at 0 and 36,
            // middles at 8 to 32.
            for (int part = 0; part < tabWidth / 8 + 1; ++part) {
                // The selected tab takes its slices from buttonImage2, the others from
                // scrollImage.
                if (tabIndex == i) {
                    if (part == 0) {
                        Gfx.drawRegion(graphics, buttonImage2, 0, 0, 8, 20, 0, originX + 23 + tabX, originY + 43);
                    } else if (part == tabWidth / 8) {
                        Gfx.drawRegion(graphics, buttonImage2, 0, 0, 8, 20, 2, originX + 23 + tabX + tabWidth - 8, originY + 43);
                    } else {
                        Gfx.drawRegion(graphics, buttonImage2, 8, 0, 8, 20, 0, originX + 23 + tabX + part * 8, originY + 43);
                    }
                } else if (part == 0) {
                    Gfx.drawRegion(graphics, scrollImage, 0, 0, 8, 20, 0, originX + 23 + tabX, originY + 43);
                } else if (part == tabWidth / 8) {
                    Gfx.drawRegion(graphics, scrollImage, 0, 0, 8, 20, 2, originX + 23 + tabX + tabWidth - 8, originY + 43);
                } else {
                    Gfx.drawRegion(graphics, scrollImage, 8, 0, 8, 20, 0, originX + 23 + tabX + part * 8, originY + 43);
                }
            }

            textRenderer.setColors(-256, -16777216);
            textRenderer.prepare(tabNames[i]);
            textRenderer.drawString(graphics, tabNames[i], originX + 23 + tabX + 5, originY + 43 + 5);
            // Tabs sit 6 px apart.
            tabX += tabWidth + 6;
        }

        battleMenu.setRowHeight(16);
        // itemNames holds the count strings, one per row name given to setItems.
        battleMenu.paintWithCounts(graphics, originX + 26, originY + 70, 15, itemNames);
        // The clip is widened to the full screen for the description box and money line below the
        // tab list.
        graphics.setClip(0, 0, 240, 320);
        Gfx.drawBox(graphics, originX + 25, originY + 122, 128, 60, 15716744, 10444039, true);
        Gfx.drawImage(graphics, moneyImage, originX + 60, originY + 190, 0);
        Gfx.drawNumber(graphics, digitImage, 6, 1, inventory2.money, originX + 85, originY + 195);
        String[] names;
        if (tabIndex == 0) {
            if (battleMenu.itemCount != 0) {
                // The != compares String references, so the text is laid out again only when a
                // different description object is selected; entry ids index the equipments table.
                if (countBar.text != equipments[((PartyMember) inventory2.equipment.elementAt(battleMenu.selectedIndex)).id].description) {
                    countBar.setColors(0, 6438915, 201759);
                    countBar.setText(equipments[((PartyMember) inventory2.equipment.elementAt(battleMenu.selectedIndex)).id].description, 120);
                    if (countBar.getTextHeight() >= 47) {
                        countBar.setScroll(0, 6438915, 201759, 47);
                    }
                }

                countBar.paint(graphics, originX + 30, originY + 130);
            }
        } else if (tabIndex == 1 && battleStep == 0) {
            if (battleMenu.itemCount != 0) {
                if (countBar.text != items[((PartyMember) inventory2.items.elementAt(battleMenu.selectedIndex)).id].description) {
                    countBar.setColors(0, 6438915, 201759);
                    countBar.setText(items[((PartyMember) inventory2.items.elementAt(battleMenu.selectedIndex)).id].description, 120);
                    if (countBar.getTextHeight() >= 47) {
                        countBar.setScroll(0, 6438915, 201759, 47);
                    }
                }

                countBar.paint(graphics, originX + 30, originY + 130);
            }
        } else if (tabIndex == 2 && battleMenu.itemCount != 0) {
            if (countBar.text != items[((PartyMember) inventory2.questItems.elementAt(battleMenu.selectedIndex)).id].description) {
                countBar.setColors(0, 6438915, 201759);
                countBar.setText(items[((PartyMember) inventory2.questItems.elementAt(battleMenu.selectedIndex)).id].description, 120);
                if (countBar.getTextHeight() >= 47) {
                    countBar.setScroll(0, 6438915, 201759, 47);
                }
            }

            countBar.paint(graphics, originX + 30, originY + 130);
        }

        if (battleStep == 1) {
            // Party member picker with HP / MP gauges below it
            graphics.setClip((240 - btnCategory2.width) / 2 - 5 - 1, (320 - btnCategory2.height) / 2 - 5 - 1, btnCategory2.width + 10 + 2, btnCategory2.height + 10 + 2 + 50);
            Gfx.drawBox(graphics, (240 - btnCategory2.width) / 2 - 5, (320 - btnCategory2.height) / 2 - 5, btnCategory2.width + 10, btnCategory2.height + 10 + 50, 16506512, 1057327, false);
            btnCategory2.paintAt(graphics, (240 - btnCategory2.width) / 2, (320 - btnCategory2.height) / 2);
            graphics.setClip((240 - btnCategory2.width) / 2 - 5 - 1, (320 - btnCategory2.height) / 2 - 5 - 1, btnCategory2.width + 10 + 2, btnCategory2.height + 10 + 2 + 50);
            // The clip is then opened to the full screen for the gauges and labels.
            graphics.setClip(0, 0, 240, 320);
            int roleIndex = findRoleIndex(((PartyMember) inventory.elementAt(btnCategory2.selectedIndex)).id);
            Gfx.drawBox(graphics, (240 - btnCategory2.width) / 2 + 15 + 40, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10, 85, 10, 8276794, 665915, true);
            // Gauge width takes the percentage first, then scales it to 83 px inside the 85 px
            // box's 1 px border: hp 45 of 60 gives 75, then 62 px. maxHp must be nonzero.
            drawBorderedRect(graphics, (240 - btnCategory2.width) / 2 + 15 + 40 + 1, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10 + 1, heroes[roleIndex].hp * 100 / heroes[roleIndex].maxHp * 83 / 100, 8, 15095853, 16757042);
            Gfx.drawBox(graphics, (240 - btnCategory2.width) / 2 + 15 + 40, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10 + 20, 85, 10, 8276794, 665915, true);
            drawBorderedRect(graphics, (240 - btnCategory2.width) / 2 + 15 + 40 + 1, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10 + 20 + 1, heroes[roleIndex].mp * 100 / heroes[roleIndex].maxMp * 83 / 100, 8, 2944947, 12713979);
            Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].hp, heroes[roleIndex].maxHp, (240 - btnCategory2.width) / 2 + 15 + 80, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10 + 2);
            Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].mp, heroes[roleIndex].maxMp, (240 - btnCategory2.width) / 2 + 15 + 80, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10 + 2 + 20);
            textRenderer.setColors(-7545312, -16111301);
            textRenderer.prepare("生命");
            textRenderer.drawString(graphics, "生命", (240 - btnCategory2.width) / 2 + 15, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10);
            textRenderer.setColors(-16253697, -16111301);
            textRenderer.prepare("内力");
            textRenderer.drawString(graphics, "内力", (240 - btnCategory2.width) / 2 + 15, (320 - btnCategory2.height) / 2 + btnCategory2.height + 10 + 20);
        } else if (battleStep == 2) {
            // Apply the item's restored points, then rebuild the list of the current tab
            baseIndex = 1;
            // listStart is a countdown advanced once per paint, so painting this step is what
            // drives the point transfer.
            --listStart;
            // selectedRow 0 means one member picked in btnCategory2; any other value applies the
            // gain to the whole party.
            if (selectedRow == 0) {
                int roleIndex = findRoleIndex(((PartyMember) inventory.elementAt(btnCategory2.selectedIndex)).id);
                // Each frame while the countdown is still positive adds one baseIndex-th share of
                // the gain.
                if (listStart > 0) {
                    heroes[roleIndex].hp += gainHp[0] / baseIndex;
                    heroes[roleIndex].mp += gainMp[0] / baseIndex;
                } else if (listStart == 0) {
                    // On the frame the countdown reaches zero the remainder is added, so the
                    // shares sum to exactly the gain despite integer division: a gain of 10 over
                    // baseIndex 3 gives 3, 3, then 10 - 3 * 2 = 4.
                    heroes[roleIndex].hp += gainHp[0] - gainHp[0] / baseIndex * (baseIndex - 1);
                    heroes[roleIndex].mp += gainMp[0] - gainMp[0] / baseIndex * (baseIndex - 1);
                } else if (listStart == -baseIndex) {
                    if (tabIndex == 0) {
                        names = new String[inventory2.equipment.size()];
                        // The count strings are rebuilt in step with the names, one per entry.
                        itemNames = null;
                        itemNames = new String[inventory2.equipment.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = equipments[((PartyMember) inventory2.equipment.elementAt(i)).id].name;
                            itemNames[i] = ((PartyMember) inventory2.equipment.elementAt(i)).count + "";
                        }

                        battleMenu.setItems(names, 2, 125, false);
                    } else if (tabIndex == 1) {
                        names = new String[inventory2.items.size()];
                        itemNames = null;
                        itemNames = new String[inventory2.items.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) inventory2.items.elementAt(i)).id].name;
                            itemNames[i] = ((PartyMember) inventory2.items.elementAt(i)).count + "";
                        }

                        battleMenu.setItems(names, 2, 125, false);
                    } else if (tabIndex == 2) {
                        names = new String[inventory2.questItems.size()];
                        itemNames = null;
                        itemNames = new String[inventory2.questItems.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) inventory2.questItems.elementAt(i)).id].name;
                            itemNames[i] = ((PartyMember) inventory2.questItems.elementAt(i)).count + "";
                        }

                        battleMenu.setItems(names, 2, 125, false);
                    }

                    battleStep = 0;
                }
            } else {
                // Each party member gets a 45 px row, centred on the 320 px screen: three members
                // give 135 px and a top of (320 - 135) / 2 = 92.
                int panelTop = (320 - 45 * inventory.size()) / 2;
                graphics.setClip(-1, panelTop - 10 - 1, 242, 45 * inventory.size() + 2 + 30);
                Gfx.drawBox(graphics, 0, panelTop - 10, 240, 45 * inventory.size() + 10, 16506512, 1057327, false);
                if (listStart > 0) {
                    // gainHp and gainMp are indexed by party position here, so they need at least
                    // inventory.size() entries; the single-target branch reads only index 0.
                    for (i = 0; i < inventory.size(); ++i) {
                        int roleIndex = findRoleIndex(((PartyMember) inventory.elementAt(i)).id);
                        heroes[roleIndex].hp += gainHp[i] / baseIndex;
                        heroes[roleIndex].mp += gainMp[i] / baseIndex;
                    }
                } else if (listStart == 0) {
                    for (i = 0; i < inventory.size(); ++i) {
                        int roleIndex = findRoleIndex(((PartyMember) inventory.elementAt(i)).id);
                        heroes[roleIndex].hp += gainHp[i] - gainHp[i] / baseIndex * (baseIndex - 1);
                        heroes[roleIndex].mp += gainMp[i] - gainMp[i] / baseIndex * (baseIndex - 1);
                    }
                } else if (listStart == -baseIndex) {
                    if (tabIndex == 0) {
                        names = new String[inventory2.equipment.size()];
                        itemNames = null;
                        itemNames = new String[inventory2.equipment.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = equipments[((PartyMember) inventory2.equipment.elementAt(i)).id].name;
                            itemNames[i] = ((PartyMember) inventory2.equipment.elementAt(i)).count + "";
                        }

                        battleMenu.setItems(names, 2, 125, false);
                    } else if (tabIndex == 1) {
                        names = new String[inventory2.items.size()];
                        itemNames = null;
                        itemNames = new String[inventory2.items.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) inventory2.items.elementAt(i)).id].name;
                            itemNames[i] = ((PartyMember) inventory2.items.elementAt(i)).count + "";
                        }

                        battleMenu.setItems(names, 2, 125, false);
                    } else if (tabIndex == 2) {
                        names = new String[inventory2.questItems.size()];
                        itemNames = null;
                        itemNames = new String[inventory2.questItems.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) inventory2.questItems.elementAt(i)).id].name;
                            itemNames[i] = ((PartyMember) inventory2.questItems.elementAt(i)).count + "";
                        }

                        battleMenu.setItems(names, 2, 125, false);
                    }

                    battleStep = 0;
                }
            }
        }

    }

    private void paintEquipment(Graphics graphics) {
        Gfx.drawFrame(graphics, backgroundImage2, 9, 9, 16767630, originX + 12, originY + 42, 149, 150);
        btnDetail.setRowHeight(16);
        btnDetail.paintAt(graphics, originX + 23, originY + 57);
    }

    private void paintTasks(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        Gfx.drawFrame(graphics, backgroundImage2, 9, 9, 16767630, originX + 12, originY + 42, 149, 154);
        btnUse.setRowHeight(18);
        btnUse.paintAt(graphics, originX + 33, originY + 44);
    }

}
