package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen canvas whose paint dispatches on the static state byte; overlay states use
 * previousState to choose what is drawn beneath them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static final Font font = Font.getFont(0, 0, 8);

    Thread thread;
    static int frameDelay = 50;
    static boolean running = true;
    static boolean needsRedraw;
    public static HeroTemplate[] spriteSheets;
    public static EquipInfo[] equipments;
    public static EquipType[] items;
    public static byte state = -1;
    public static byte previousState = -1;
    public static byte currentMusic = 0;

    Image bgImage;
    Image bgImage2;
    static ProgressBar helpScroll;
    static ProgressBar aboutScroll;
    static ProgressBar basePanel;
    static int keyTimer = 0;
    static boolean loaded = false;
    Image[] frameImages;
    int frameCounter;
    DialogBox optionMenu;
    public static Image backgroundImage2;
    static Vector actors = new Vector();
    static Inventory inventory2;
    DialogBox choiceMenu;
    DialogBox btnYes;
    DialogBox actionMenu;
    int listWidth = 200;
    int tradeMode;
    int[] itemIds;
    int[] itemPrices;
    String[] pendingNames;
    ProgressBar moneyText;
    int battleRound = 0;
    int battleTurn = 0;
    int battleDamage = 0;
    TextRenderer textRenderer;
    BattleScene battleScene;
    static int frameCounter2 = 0;
    public static DialogBox btnSave;

/**
 * Draws the screen chosen by state. Every layout except the landscape and network messages assumes
 * a fixed 240x320 screen.
 */
protected final void paint(Graphics g) {
    g.setFont(font);
        switch (state) {
            case 0:
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                // Each logo frame is shown for 20 counts, e.g. frameCounter 45 selects image 2, so
                // frameCounter must stay below 20 times frameImages.length.
                g.drawImage(frameImages[(frameCounter / 20)], (240 - frameImages[(frameCounter / 20)].getWidth()) / 2, (320 - frameImages[(frameCounter / 20)].getHeight()) / 2, 0);
                Gfx.drawOutlinedString(g, "这里是logo" + (frameCounter / 20), 5, 320 - font.getHeight(), 0xffffff, 0x660000);
                break;
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("是否开启音乐？", (240 - font.stringWidth("是否开启音乐？")) / 2, (320 - font.getHeight()) / 2, 0);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                g.drawString("默认否", (240 - font.stringWidth("默认否")) / 2, 320 - font.getHeight(), 0);
                g.setColor(0xff0000);
                g.drawString("关闭音效游戏更流畅", (240 - font.stringWidth("关闭音效游戏更流畅")) / 2, (320 - font.getHeight()) / 2 + font.getHeight(), 0);
                break;
            case 2:
                drawTitleScreen(g);
                break;
            case 3:
                drawTextFade(g);
                break;
            case 4:
                drawLoadingScreen(g);
                break;
            case 5:
            case 16:
                drawScene(g);
                // The menu label is drawn only while frameCounter2 is 2.
                if (frameCounter2 == 2) {
                    if (Input.menuOnLeft) {
                        textRenderer.setColors(0xffefd84c, 0xff000000);
                        textRenderer.prepareMenuLabel("菜单");
                        textRenderer.drawMenuLabel(g, "菜单", 5, 320 - TextRenderer.lineHeight - 2);
                    } else {
                        textRenderer.setColors(0xffefd84c, 0xff000000);
                        textRenderer.prepareMenuLabel("菜单");
                        textRenderer.drawMenuLabel(g, "菜单", 240 - TextRenderer.textWidth("菜单") - 5, 320 - TextRenderer.lineHeight - 2);
                    }
                }
                break;
            case 6:
                // This overlay redraws the screen beneath it from previousState: 5 redraws the map
                // after advancing every actor's animation, 15 redraws the battle, and any other
                // value leaves only the popup.
                if (previousState == 5) {
                    for (int ii = 0; ii < actors.size(); ii++) {
                        Actor actor = (Actor) actors.elementAt(ii);
                        if (actor.reversed) {
                            actor.animateReversed(actor.action);
                        } else {
                            actor.animate(actor.action);
                        }
                    }
                    drawScene(g);
                }
                else if (previousState == 15) {
                    battleScene.draw(g);
                }
                drawPopup(g,0,245,70);
                break;
            case 7:
                drawIntro(g);
                break;
            case 8:
                // This uses the same underlay rule as state 6, with the tooltip drawn on top.
                if (previousState == 5) {
                    for (int ii = 0; ii < actors.size(); ii++) {
                        Actor actor = (Actor) actors.elementAt(ii);
                        if (actor.reversed) {
                            actor.animateReversed(actor.action);
                        } else {
                            actor.animate(actor.action);
                        }
                    }
                    drawScene(g);
                } else if (previousState == 15) {
                    battleScene.draw(g);
                }
                drawTooltip(g);
                break;
            case 9:
                drawScene(g);
                drawMainPanel(g);
                break;
            case 10:
                drawDetailBox(g);
                break;
            case 11:
                if (previousState == 2) {
                    drawTitleScreen(g);
                } else if (previousState == 9) {
                    drawScene(g);
                    drawMainPanel(g);
                }
                // The panel is placed from optionMenu.x and y, while the menu is drawn centred, so
                // the two line up only when x and y already hold the centred position.
                Gfx.drawImagePanel(g, backgroundImage2, 9, 9, 0xffda8e, optionMenu.x - 10, optionMenu.y - 10, optionMenu.width + 20, optionMenu.height + 20);
                optionMenu.draw(g, (240 - optionMenu.width) / 2, (320 - optionMenu.height) / 2);
                break;
            case 12:
                drawScene(g);
                // The clip is 2 px wider and taller than the frame so that the frame's right and
                // bottom edges are not cut off.
                g.setClip((240 - choiceMenu.width) / 2 - 5, (320 - choiceMenu.height) / 2 - 5, choiceMenu.width + 12, choiceMenu.height + 12);
                Gfx.drawFrame(g, (240 - choiceMenu.width) / 2 - 5, (320 - choiceMenu.height) / 2 - 5, choiceMenu.width + 10, choiceMenu.height + 10, 0xfbde90, 0x10222f, false);
                choiceMenu.draw(g, (240 - choiceMenu.width) / 2, (320 - choiceMenu.height) / 2);
                break;
            case 13:
            case 14:
                // The list is lifted 50 px to make room for the description box drawn under it.
                g.setClip((240 - btnYes.width) / 2 - 5, (320 - btnYes.height) / 2 - 5 - 50, btnYes.width + 12, btnYes.height + 12);
                Gfx.drawFrame(g, (240 - btnYes.width) / 2 - 5, (320 - btnYes.height) / 2 - 5 - 50, btnYes.width + 10, btnYes.height + 10, 0xfbde90, 0x10222f, false);
                    btnYes.drawList(g, (240 - btnYes.width) / 2, (320 - btnYes.height) / 2 - 50, 15, pendingNames);
                // description box below the item list
                int X = (240 - listWidth) / 2;
                // The clip covers the 50 px box plus one pixel on each side, giving 52.
                g.setClip(X - 1 - 5, btnYes.y + btnYes.height + 15 - 1, listWidth + 2 + 10, 52);

                g.setColor(0x5a4542);
                g.fillRect(X - 5, btnYes.y + btnYes.height + 15, listWidth + 10, 50);
                g.setColor(0x371c18);
                g.drawRect(X - 5, btnYes.y + btnYes.height + 15, listWidth + 10, 50);
                g.setColor(0x000000);
                g.drawRect(X + 1 - 5, btnYes.y + btnYes.height + 15 + 1, listWidth - 2 + 10, 48);
                                // With an empty itemIds no description is drawn, because
                                // btnYes.selectedIndex would have no entry to index.
                                if (itemIds.length != 0) {
                                    // tradeMode 0 reads descriptions from equipments; any other
                                    // value reads them from items.
                                    if (tradeMode == 0) {
                                        // The description is compared by reference, not by
                                        // content, so it is re-wrapped only when the selection
                                        // points at a different String object; an equal string
                                        // held in another object still triggers a re-layout.
                                        if (moneyText.text != equipments[itemIds[btnYes.selectedIndex]].description) {
                                            moneyText.setColors(0, 0xffffff, 0x03141f);
                                            moneyText.setText(equipments[itemIds[btnYes.selectedIndex]].description, listWidth);
                                            // Text 40 px or taller becomes a 40 px scrolling view
                                            // so it fits the 50 px box with its 5 px inset.
                                            if (moneyText.getTextHeight() >= 40) {
                                                moneyText.setScrollable(0, 0xffffff, 0x03141f, 40);
                                            }
                                        }
                                        moneyText.draw(g, X + 5, btnYes.y + btnYes.height + 15 + 5);

                                    } else {
                                        if (moneyText.text != items[itemIds[btnYes.selectedIndex]].description) {
                                            moneyText.setColors(0, 0xffffff, 0x03141f);
                                            moneyText.setText(items[itemIds[btnYes.selectedIndex]].description, listWidth);
                                            if (moneyText.getTextHeight() >= 40) {
                                                moneyText.setScrollable(0, 0xffffff, 0x03141f, 40);
                                            }
                                        }
                                        moneyText.draw(g, X + 5, btnYes.y + btnYes.height + 15 + 5);
                                    }
                                }
                // The money box is 85 px wide and hangs from the list's bottom-right corner.
                g.setClip(btnYes.x + btnYes.width - 85 - 1, btnYes.y + btnYes.height - 1, 87, font.getHeight() + 2);
                Gfx.drawFrame(g, btnYes.x + btnYes.width - 85, btnYes.y + btnYes.height, 85, font.getHeight(), 0x2beeb7, 0x10222f, false);
                Gfx.drawOutlinedString(g, "金钱", btnYes.x + btnYes.width - 80, btnYes.y + btnYes.height + 1, 0xffff00, 0x000000);
                Gfx.drawOutlinedString(g, inventory2.money + "", btnYes.x + btnYes.width - 80 + font.stringWidth("金钱") + 10, btnYes.y + btnYes.height + 1, 0xffff00, 0x000000);
                        // battleRound 1 overlays the action menu, and 2 overlays the quantity and
                        // total box; other values show only the list.
                        if (battleRound == 1) {
                            g.setClip(0, 0, 240, 320);
                            Gfx.drawFrame(g, (240 - actionMenu.width) / 2 - 5, (320 - actionMenu.height) / 2 - 5, actionMenu.width + 10, actionMenu.height + 10, 0xfbde90, 0x10222f, false);
                            actionMenu.draw(g, (240 - actionMenu.width) / 2, (320 - actionMenu.height) / 2);
                        } else if (battleRound == 2) {
                            // quantity and total price box
                            g.setClip(0, 0, 240, 320);
                            // The height fits two rows spaced by font height plus 10, plus 10 px
                            // of padding.
                            Gfx.drawFrame(g, 56, 96, 128, 10 + (font.getHeight() + 10) * 2, 0xfbde90, 0x10222f, false);

                            Gfx.drawOutlinedString(g, "数量", 66, 106, 0xffffff, 0x000000);
                            Gfx.drawOutlinedString(g, battleTurn + "", 126, 106, 0xffffff, 0x000000);
                            // battleDamage acts as a blink counter that advances once per paint,
                            // so the arrows sit 10 px out for 5 paints, then 15 px out for the
                            // next 5.
                            if (battleDamage % 10 < 5) {
                                Gfx.drawOutlinedString(g, "<", 126 - 10, 106, 0xffffff, 0x000000);
                                Gfx.drawOutlinedString(g, ">", 126 + font.stringWidth(battleTurn + "") + 5, 106, 0xffffff, 0x000000);
                            } else {
                                Gfx.drawOutlinedString(g, "<", 126 - 15, 106, 0xffffff, 0x000000);
                                Gfx.drawOutlinedString(g, ">", 126 + font.stringWidth(battleTurn + "") + 10, 106, 0xffffff, 0x000000);
                            }
                            // The blink rate follows the repaint rate, because the counter moves
                            // only when paint runs.
                            battleDamage++;
                            Gfx.drawOutlinedString(g, "总价", 66, 106 + (font.getHeight() + 10), 0xffffff, 0x000000);
                            // itemPrices is indexed by the list position directly, not through
                            // itemIds; for example 3 units at a price of 120 shows 360.
                            Gfx.drawOutlinedString(g, (battleTurn * itemPrices[btnYes.selectedIndex]) + "", 126, 106 + (font.getHeight() + 10), 0xffffff, 0x000000);
                        }
                break;
            case 15:
                battleScene.draw(g);
                break;
            case 17:
                if (previousState == 2) {
                    drawTitleScreen(g);
                } else if (previousState == 9) {
                    drawScene(g);
                    drawMainPanel(g);
                }
                // The panel follows btnSave.x and y in the same way that the option menu panel
                // follows optionMenu.
                Gfx.drawImagePanel(g, backgroundImage2, 9, 9, 0xffda8e, btnSave.x - 10, btnSave.y - 10, btnSave.width + 20, btnSave.height + 20);
                btnSave.draw(g, (240 - btnSave.width) / 2, (320 - btnSave.height) / 2);
                break;
            case 18:
                Gfx.drawImagePanel(g, backgroundImage2, 9, 9, 0xffda8e, 0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                g.drawString("游戏帮助", (240 - font.stringWidth("游戏帮助")) / 2, 3, 0);
                // The view auto-scrolls by scrollSpeed on every paint, before key input is
                // applied.
                helpScroll.scrollOffset -= helpScroll.scrollSpeed;
                helpScroll.draw(g, 10, font.getHeight());
                // keyTimer 1 steps back 40 px only while the offset is above 40, so a positive
                // offset stays positive; keyTimer 2 adds 40 here with no check.
                if (keyTimer == 1) {
                    if (helpScroll.scrollOffset > 40) {
                        helpScroll.scrollOffset -= 40;
                    }
                } else if (keyTimer == 2) {
                    helpScroll.scrollOffset += 40;
                }
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                // These two triangles mark the up and down scroll ends of the help text.
                g.fillTriangle(232, 17, 227, 25, 237, 25);
                g.fillTriangle(227, 290, 237, 290, 232, 296);
                if (Input.backOnLeft) {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.prepareBackLabel("返回");
                    textRenderer.drawBackLabel(g, "返回", 5, 320 - TextRenderer.lineHeight - 2);
                } else {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.prepareBackLabel("返回");
                    textRenderer.drawBackLabel(g, "返回", 240 - TextRenderer.textWidth("返回") - 5, 320 - TextRenderer.lineHeight - 5);
                }
                break;
            case 19:
                Gfx.drawImagePanel(g, backgroundImage2, 9, 9, 0xffda8e, 0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                g.drawString("关于我们", (240 - font.stringWidth("关于我们")) / 2, 3, 0);
                g.setClip(0, 0, 240, 320);
                // This applies the same auto-scroll and 40 px key stepping as the help screen.
                aboutScroll.scrollOffset -= aboutScroll.scrollSpeed;
                aboutScroll.draw(g, 10, font.getHeight());
                if (keyTimer == 1) {
                    if (aboutScroll.scrollOffset > 40) {
                        aboutScroll.scrollOffset -= 40;
                    }
                } else if (keyTimer == 2) {
                    aboutScroll.scrollOffset += 40;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                g.fillTriangle(232, 17, 227, 25, 237, 25);
                g.fillTriangle(227, 290, 237, 290, 232, 296);
                if (Input.backOnLeft) {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.prepareBackLabel("返回");
                    textRenderer.drawBackLabel(g, "返回", 5, 320 - TextRenderer.lineHeight - 2);
                } else {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.prepareBackLabel("返回");
                    textRenderer.drawBackLabel(g, "返回", 240 - TextRenderer.textWidth("返回") - 5, 320 - TextRenderer.lineHeight - 2);
                }
                break;
            case 20:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Gfx.drawOutlinedString(g, "暂停中", (240 - font.stringWidth("暂停中")) / 2, 160, 0xffffff, 0x000000);
                if (Input.backOnLeft) {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.prepareBackLabel("返回");
                    textRenderer.drawBackLabel(g, "返回", 5, 320 - TextRenderer.lineHeight - 2);
                } else {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.prepareBackLabel("返回");
                    textRenderer.drawBackLabel(g, "返回", 240 - TextRenderer.textWidth("返回") - 5, 320 - TextRenderer.lineHeight - 2);
                }
                break;
            case 21:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Gfx.drawImage(g, bgImage, 0, 0, 0x000000);
                break;
            case 22:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Gfx.drawImage(g, bgImage2, 0, 0, 0x000000);
                break;
            case 23:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("确定返回主菜单？", (240 - font.stringWidth("确定返回主菜单？")) / 2, (320 - font.getHeight()) / 2, 0);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                break;
            case 24:
                // This message uses the real canvas size instead of 240x320, because the screen it
                // reports on is landscape.
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xff, 0xff, 0x00);
                g.drawString("不能横屏进行游戏", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 25:
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString("联网才能使用互动功能", 240 / 2, 320 / 2 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                g.drawString("是否立刻联网", 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                break;
            case 26:
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                basePanel.draw(g, 5, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                break;
            default:
                break;
        }

        // The clip is reset after every state so that later drawing is not confined to the last
        // state's clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);

        } // End of paint method

} // End of GameCanvas class
