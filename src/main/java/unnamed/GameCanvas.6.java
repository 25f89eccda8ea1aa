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
	static boolean needsRedraw;

	public static final Font font = Font.getFont(0, 0, 8);
	public static HeroTemplate[] spriteSheets;
    public static ActionButton[] actionButtons;
    public static Effect[] effects;
    public static Skill2[] skills;
    public static Equip[] equipments;
    public static EquipType[] items;
    public static Mission[] stages;
    public static Skill[] chances;
    public static byte state = -1;
    public static byte previousState = -1;
    public static byte currentMusic = 0;
    public static byte currentState = 0;
	Image bgImage;
	Image bgImage2;
	static boolean loaded = false;

	int frame = 0;
	Image backgroundImage;
	Image buffer2;
	Image selectImage;
	int mainMenuIndex = 0;

	public static Image borderImage1;
	public static Image borderImage2;
	public static Image borderImage3;
	public static Image backgroundImage2;
	public static Image barImage;
	public static Image tabImage;
	public static Image iconItemImage;
	public static Image iconSkillImage;
	
	ProgressBar background;
	
	static Vector actors = new Vector();
	
	static int cameraX = 0;
	static int cameraY = 0;
	

	Battle dialogBox;
	
	Actor hero;
	

	CharacterStats[] heroes;
	

	static Vector inventory = new Vector();
	

	Actor currentNpc;
	
	Sprite dialog;
	int dialogPos = 0;
	

	ProgressBar infoPanel;

	String hintText;

	Sprite actionPlayer;
	
	boolean autoAdvance = false;
	
	ProgressBar skipPanel;
	
	Image introImage;

	int pageCount = 0;
	int pageNumber = 0;
	
	ProgressBar dialogPanel;
	int expAmount = 0;
	int levelValue = 0;
	int popupY = 0;
	int killCount = 0;
	int dropCount = 0;
	boolean fullRedraw = false;
    

    
    int menuCursor = 0;

    int listCursor = 0;
  
	int menuSelection = 0;

	Image digitImage;
	Image barImage2;
	Actor[] avatars;
	
	int originX;
	int originY;
	int panelWidth = 176;
	int panelHeight = 208;

	String[] menuLabels = { "状态", "装备", "配备", "武功", "物品", "任务", "系统" };

	Image arrowImage; // 箭头图

	DialogBox btnNext;
	DialogBox btnPrev;
	DialogBox btnEquip;
	DialogBox btnUnequip;
	int bottomRow = 0;
	
	int boxWidth = 176;
	int boxHeight = 208;
	/**
	 * With a 176x208 box on the 240x320 screen this gives boxX 32 and boxY 56.
	 */
	int boxX = (240 - boxWidth) / 2;
	int boxY = (320 - boxHeight) / 2;
	ProgressBar detailPanel;
	String detailTitle;
	String detailText;
	int detailColor;
	TextRenderer textRenderer;
	

	
	/**
	 * The scene is cleared and the hero reset before the start screen is entered, so it starts
	 * with no actors, menus or pending texts.
	 */
	private void reset() {
		dialogBox = null;
		clearScene();
		hero.resetState();
		releaseMenus();
		Gfx.pendingTexts.clear();
		enterStartScreen();
	}
	
	/**
	 * previousState is updated only on a real change, so calling this twice with the same state
	 * keeps the earlier previous state. Each resource here is loaded when its state is entered and
	 * dropped to null when that state is left.
	 */
	final void setState(byte newState) {
		if (state != newState) {
			previousState = state;
		}
		state = newState;
		if (newState == 4) {
			if (iconSkillImage == null) {
				iconSkillImage = Gfx.loadPackedImage("loading_1", 1, null);
			}
			if (background == null) {
				background = new ProgressBar();
			}
			background.setColors(0, 16777215, 9068809);
			// The loading tip is chosen from tipTexts each time state 4 is entered and wrapped at
			// 180 px.
			background.lines = background.wrap(tipTexts[Gfx.random(0, tipTexts.length)], 180);
		}
		if (previousState == 4) {
			iconSkillImage = null;
		}
		// Leaving state 20 or 24 records currentMusic or currentState as the previous state
		// instead of 20 or 24.
		if (previousState == 20) {
			previousState = currentMusic;
		}
		if (newState == 21 && bgImage == null) {
			bgImage = Gfx.loadImage("/logo/exit1.png");
		}
		if (previousState == 21) {
			bgImage = null;
		}
		if (newState == 22 && bgImage2 == null) {
			bgImage2 = Gfx.loadImage("/logo/exit2.png");
		}
		if (previousState == 22) {
			bgImage2 = null;
		}
		if (previousState == 24) {
			previousState = currentState;	
		}
	}
	
	/**
	 * Sprites are drawn back to front by a depth key of posY plus footprint.depthOffset, so lower
	 * actors overlap higher ones. Kinds 3 and 6 are forced to -1987 so they always go under
	 * everything, and kind 5 is forced to 1000000 so it always goes on top.
	 */
	private void drawSprites(Graphics graphics) {
		int[] keys = new int[actors.size()];
		int[] order = new int[actors.size()];
		for (int index = 0; index < keys.length; index++) {
			keys[index] = ((Actor) actors.elementAt(index)).posY
					+ ((Actor) actors.elementAt(index)).footprint.depthOffset;
			if (((Actor) actors.elementAt(index)).kind == 3
					|| ((Actor) actors.elementAt(index)).kind == 6) {
				keys[index] = -1987;
			}
			if (((Actor) actors.elementAt(index)).kind == 5) {
				keys[index] = 1000000;
			}
			order[index] = index;
		}
		// 按深度排序
		for (int index = 0; index < actors.size() - 1; index++) {
			int minKey = keys[index];
			int minOrder = order[index];
			int minIndex = index;
			for (int j = index + 1; j < actors.size(); j++) {
				if (keys[j] < minKey) {
					minKey = keys[j];
					minOrder = order[j];
					minIndex = j;
				}
			}
			keys[minIndex] = keys[index];
			keys[index] = minKey;
			order[minIndex] = order[index];
			order[index] = minOrder;
		}
		
		for (int index = 0; index < order.length; index++) {
			Actor sprite;
			// Actors that fail isOnScreen are skipped. Positions are world coordinates, and
			// subtracting cameraX/cameraY turns them into screen coordinates.
			if (isOnScreen(sprite = (Actor) actors.elementAt(order[index]))) {
				if (sprite.kind == 2) {
					switch (sprite.pose) {
					// For a kind 2 actor, pose 4 draws only altSprite and skips the normal drawAt
					// through continue. Poses 0 and 2 draw headEffect one frame-height above the
					// actor's position and then draw the actor as usual.
					case 4:
						sprite.altSprite.draw(graphics, sprite.posX - cameraX, sprite.posY - cameraY,
								false);
						continue;
					case 0:
					case 2:
						sprite.headEffect.draw(graphics, sprite.posX - cameraX, sprite.posY - cameraY
								- sprite.currentFrame().height, false);
						break;
					default:
						break;
					}
				}
				sprite.drawAt(graphics, sprite.posX - cameraX, sprite.posY - cameraY, false);
			}
		}
	}
	
	private void drawPopup(Graphics graphics, int x, int y, int height) {
		String hint = hintText;
		if (hint != null) {
			// Without autoAdvance the hint sits at the right, and the portrait at the left. For
			// example, a 50 px hint gives a 60 px box whose left edge is x + 170, 10 px in from
			// the right edge. With autoAdvance both sides swap, and the portrait draw gets true
			// for its flag.
			if (!autoAdvance) {
				// The hint box top is y - 26, so it overlaps the panel at y by 4 px.
				Gfx.fillAlphaRect(graphics, -872415232, x + 240
								- (font.stringWidth(hint) + 10) - 5 - 5, y - 30 + 4,
								font.stringWidth(hint) + 10, 30);
				Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200,
						x + 240 - (font.stringWidth(hint) + 10)
								- 5 - 5, y - 30 + 4, font
								.stringWidth(hint) + 10, 30, false);
				
				// This clip and the later clips in this method stay set on return, and later
				// drawing inherits them.
				graphics.setClip(x + 240
								- (font.stringWidth(hint) + 10) - 5 - 5, y - 30 + 4, font
								.stringWidth(hint) + 10, 30);
				Gfx.drawOutlinedString(graphics, hint, x + 240
						- (font.stringWidth(hint) + 10)
								- 5 + 5 - 5, y
								- font.getHeight() - 5 + 4, 16380274, 3802630);
			} else {
				Gfx.fillAlphaRect(graphics, -872415232, x + 5, y
						- 30 + 4, font.stringWidth(hint) + 20, 30);
				Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200, x + 5, y
						- 30 + 4, font.stringWidth(hint) + 20, 30,
						false);
				
				graphics.setClip(x + 5 + 5, y - 30
						+ 4, font.stringWidth(hint) + 10, 30);
				Gfx.drawOutlinedString(graphics, hint, x + 5 + 5 + 5, y
						- font.getHeight() - 5 + 4, 16380274, 3802630);
			}
		}
		if (actionPlayer.animation != null) {
			if (!autoAdvance) {
				actionPlayer.anchorX = x + actionPlayer.currentFrame().width / 2;
				actionPlayer.anchorY = y;
				actionPlayer.draw(graphics, false);
				actionPlayer.update();
			} else {
				actionPlayer.anchorX = x + 240 - actionPlayer.currentFrame().width / 2;
				actionPlayer.anchorY = y;
				actionPlayer.draw(graphics, true);
				actionPlayer.update();
			}
		}
		
		Gfx.fillAlphaRect(graphics, -872415232, x, y, 240, height);
		Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200, x,
						y, 240, height, false);
		int textX = x + 15;
		int textY = (y + 5) + 10;
		graphics.setClip(textX, textY, 240, height);
		graphics.setColor(-1);
		infoPanel.drawLines(graphics, textX, textY, dialogPos, 2);
		// Lines reveal two at a time from dialogPos. Once the cursor reaches dialogPos + 2, or
		// passes the last line, it is clamped and mode drops to 0.
		if (infoPanel.cursor == dialogPos + 2 || infoPanel.cursor > infoPanel.lines.length - 1) {
			infoPanel.mode = 0;
			infoPanel.cursor=dialogPos + 2;
		}
		// While text is still revealing in state 7, the next-page indicator is not drawn.
		if (infoPanel.mode == 1 && state == 7) {
			return;
		}
		dialog.anchorX = x + 240 - 20;
		dialog.anchorY = y + height +3;
		dialog.draw(graphics, false);
		dialog.update();
	}
	
	private void drawIntro(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		// The intro image is centred in the top 245 px, and the popup fills y 245 to 315 below it.
		// Without an image the page panel is drawn instead.
		if (introImage != null) {
			Gfx.drawTransformed(graphics, introImage, (240 - introImage.getWidth()) / 2,
					(245 - introImage.getHeight()) / 2, 0);
			drawPopup(graphics, 0, 245, 70);
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		skipPanel.draw(graphics, pageCount, pageNumber);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("跳过", 240 - font.stringWidth("跳过"), 320 - font.getHeight(), 0);
	}
	
	/**
	 * levelValue, popupY, killCount and dropCount serve here as the x, y, width and height of the
	 * text area, with a 15 px frame margin on every side.
	 */
	private void drawTooltip(Graphics graphics) {
		Gfx.fillAlphaRect(graphics, -872415232, levelValue - 15, popupY - 15, killCount + 30, dropCount + 30);
		Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200, levelValue - 15, popupY - 15, killCount + 30, dropCount + 30, false);
		dialogPanel.draw(graphics, levelValue, popupY);
		// The indicator shows only when expAmount is 0.
		if (expAmount == 0) {
			dialog.anchorX = 122;
			dialog.anchorY = popupY + dropCount + 15;
			dialog.draw(graphics, false);
			dialog.update();
		}
	}
	
	private void drawTitleScreen(Graphics graphics) {
		frame++;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		graphics.drawImage(backgroundImage, 120 - backgroundImage.getWidth() / 2, 0, 0);
		// frame % 5 moves the two images 0 to 4 px in opposite directions. Here frame is only
		// incremented, while drawMenuBar wraps it at 50.
		Gfx.drawTransformed(graphics, buffer2, 45 + frame % 5, 296, 2);
		Gfx.drawTransformed(graphics, buffer2, 180 - frame % 5, 296, 0);
		
		// selectImage stacks the menu entries as 17 px rows, and row mainMenuIndex is shown.
		Gfx.drawRegion(graphics, selectImage, 0, mainMenuIndex * 17, 97, 17, 0, 71, 296);		
	}
	
	private void drawDetailBox(Graphics graphics) {
		Gfx.drawPanel(graphics,	borderImage3, 6, 6, 8403200, boxX, boxY, boxWidth, boxHeight);
		graphics.setClip(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(16777215);
		graphics.drawString("详细信息", boxX + (boxWidth - font.stringWidth("详细信息")) / 2, boxY + 5, 0);
		graphics.setColor(detailColor);
		graphics.drawString(detailTitle, boxX + 5, boxY + 5 + font.getHeight(), 0);
		graphics.setColor(16777215);
		graphics.drawString(detailText, boxX + 5,
				(boxY + 5) + font.getHeight() * 2, 0);
		graphics.setColor(16759576);
		// These are up and down arrows 12 px in from the right edge, at the top and bottom of the
		// box.
		graphics.fillTriangle(boxX + boxWidth - 12 + 4, boxY + 5 + 2, boxX + boxWidth - 12 - 1, boxY + 5 + 10, boxX + boxWidth - 12 + 9, boxY + 5 + 10);
		graphics.fillTriangle(boxX + boxWidth - 12 - 1, boxY + boxHeight - 5 - 10, boxX + boxWidth - 12 + 9, boxY + boxHeight - 5 - 10, boxX + boxWidth - 12 + 4, boxY + boxHeight - 5 - 4);
		detailPanel.draw(graphics, boxX + 5, (boxY + 5) + font.getHeight() * 3 + 5);
		dialog.anchorX = boxX + boxWidth / 2;
		dialog.anchorY = boxY + boxHeight + 3;
		dialog.draw(graphics, false);
		dialog.update();
	}
	
	

	private void drawMainPanel(Graphics graphics) {
		// 绘制主面板
		drawMenuBar(graphics); // 绘制菜单栏
		
		// menuCursor must be 0 to 6 to match menuLabels. Any other value draws only the menu bar.
		switch (menuCursor) {
		case 0:
			drawStatusPage(graphics);
			return;
		case 1:
			drawStatusPageWithDialogs(graphics);
			return;
		case 2:
			paintStatus(graphics);
			return;
		case 3:
			paintRoleList(graphics);
			return;
		case 4:
			paintInventory(graphics);
			return;
		case 5:
			paintEquipment(graphics);
			return;
		case 6:
			paintTasks(graphics);
			return;
		}
	}

	private void drawMenuBar(Graphics g) {
		frame++;
		if (frame > 50) {
			frame = 0;
		}
		Gfx.drawPanel(g, borderImage1, 19, 19, 8403200, originX,
				originY, panelWidth, panelHeight); // 绘制九宫格
		
		// Tabs are 21 px wide in tabImage but spaced 22 px apart on screen.
		for (int slot = 0; slot < 7; slot++) {
			Gfx.drawRegion(g, tabImage, 21 * slot, 0, 21, 20, 0, originX + 11
					+ slot * 22, originY + 10);
		}
		// 绘制当前选中的菜单项
		if (fullRedraw) {
			// The 24 px selected icon is drawn 1 px left of and 2 px above its tab so it covers
			// it. For example, cursor 3 takes source x 72 and draws at originX + 76.
			Gfx.drawRegion(g, iconItemImage, 24 * menuCursor, 0, 24, 24, 0, originX
							+ 10 + menuCursor * 22, originY + 8);
		}
		// 绘制文字
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText(menuLabels[menuCursor]);
		textRenderer.drawString(g, menuLabels[menuCursor], originX + 11
				+ menuCursor * 22, originY + 25); // 绘制当前选中的文字
	}

	private void drawStatusPage(Graphics g) {
		// listCursor indexes inventory, whose elements must be PartyMember, and avatars in
		// parallel. roleId is then mapped through findRoleIndex into heroes.
		menuSelection = ((PartyMember) inventory.elementAt(listCursor)).roleId; // 获取角色ID
		int heroIndex = findRoleIndex(menuSelection); // 根据ID查找角色索引
		Gfx.drawPanel(g, backgroundImage2, 9, 9, 16767630, originX + 12,
				originY + 38, 63, 87); // 绘制人物面板
		Gfx.drawPanel(g, backgroundImage2, 9, 9, 16767630, originX + 12,
				originY + 130, 150, 68); // 绘制属性面板
		// 绘制信息条
		g.setClip(originX, originY, panelWidth, panelHeight);
		for (int slot = 0; slot < 4; slot++) {
			g.setColor(13794360);
			g.fillRect(originX + 77, originY + 45 + slot * 22, 82, 8);
			g.drawImage(barImage, originX + 77 + 82,
					originY + 45 + slot * 22, 0);
		}
		for (int slot = 0; slot < 3; slot++) {
			g.setColor(13794360);
			g.fillRect(originX + 18, originY + 146 + slot * 16, 138, 8);
		}
		g.setColor(13794360);
		g.fillRect(originX + 21, originY + 46, 44, 58); // 绘制人物面板
		g.fillRect(originX + 21, originY + 107, 44, 11); // 绘制人物标题
		// 绘制文字
		textRenderer.setColors(-3936, -16777216);
		textRenderer.setText("等级"); // 绘制等级
		textRenderer.drawString(g, "等级", originX + 78, originY + 41); // 绘制等级
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].level,
				originX + 120, originY + 45);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("生命"); // 绘制生命
		textRenderer.drawString(g, "生命", originX + 78, originY + 63); // 绘制生命
		// barImage2 holds rows at y 0 (empty bar), y 5 (life) and y 10 (inner power). The fill
		// width is 49 * hp / maxHp, multiplied first so integer division does not truncate to 0.
		// For example, hp 30 and maxHp 120 give 12 px. maxHp must not be 0.
		Gfx.drawRegion(g, barImage2, 0, 0, 49, 5, 0, originX + 104, originY + 69);
		Gfx.drawRegion(g, barImage2, 0, 5, 49 * heroes[heroIndex].hp
				/ heroes[heroIndex].maxHp, 5, 0, originX + 104, originY + 69);
		Gfx.drawFraction(g, digitImage, 6, heroes[heroIndex].hp,
				heroes[heroIndex].maxHp, originX + 130, originY + 64);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("内力"); // 绘制内力
		textRenderer.drawString(g, "内力", originX + 78, originY + 85); // 绘制内力
		Gfx.drawRegion(g, barImage2, 0, 0, 49, 5, 0, originX + 104, originY + 91);
		// maxMp must not be 0, for the same reason.
		Gfx.drawRegion(g, barImage2, 0, 10, 49
				* heroes[heroIndex].mp / heroes[heroIndex].maxMp, 5, 0,
				originX + 104, originY + 91);
		Gfx.drawFraction(g, digitImage, 6, heroes[heroIndex].mp,
				heroes[heroIndex].maxMp, originX + 130, originY + 86);
		textRenderer.setColors(-3936, -16777216);
		textRenderer.setText("经验"); // 绘制经验
		textRenderer.drawString(g, "经验", originX + 78, originY + 107); // 绘制经验
		Gfx.drawFraction(g, digitImage, 6, heroes[heroIndex].exp,
				heroes[heroIndex].expNext, originX + 130, originY + 111);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("攻击");
		textRenderer.drawString(g, "攻击", originX + 20, originY + 142);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].attack,
				originX + 48, originY + 145);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("防御");
		textRenderer.drawString(g, "防御", originX + 90, originY + 142);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].defense,
				originX + 120, originY + 145);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("命中");
		textRenderer.drawString(g, "命中", originX + 20, originY + 158);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].hit,
				originX + 48, originY + 161);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("闪避");
		textRenderer.drawString(g, "闪避", originX + 90, originY + 158);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].dodge,
				originX + 120, originY + 161);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("暴击");
		textRenderer.drawString(g, "暴击", originX + 20, originY + 174);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].crit,
				originX + 48, originY + 177);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("速度");
		textRenderer.drawString(g, "速度", originX + 90, originY + 174);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].speed,
				originX + 120, originY + 177);
		Gfx.drawTransformed(g, arrowImage, originX + 16, originY + 107, 0);
		Gfx.drawTransformed(g, arrowImage, originX + 62, originY + 107, 2);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText(heroes[heroIndex].name);
		// The name is centred in a 36 px slot starting at originX + 26.
		textRenderer.drawString(g, heroes[heroIndex].name, originX + 26
						+ (36 - TextRenderer.stringWidth(heroes[heroIndex].name)) / 2,
				originY + 107);
		avatars[listCursor].anchorX = originX + 43;
		avatars[listCursor].anchorY = originY + 103;
		avatars[listCursor].draw(g); // 绘制角色
		avatars[listCursor].update();
	}

	private void drawStatusPageWithDialogs(Graphics g) {
		
		menuSelection = ((PartyMember) inventory.elementAt(listCursor)).roleId; // 获取角色ID
		int heroIndex = findRoleIndex(menuSelection);
		Gfx.drawPanel(g, backgroundImage2, 9, 9, 16767630, originX + 12,
				originY + 38, 63, 87); // 绘制人物面板
		Gfx.drawPanel(g, backgroundImage2, 9, 9, 16767630, originX + 12,
				originY + 130, 150, 68); // 绘制属性面板
		// 绘制信息条
		g.setClip(originX, originY, panelWidth, panelHeight);
		for (int slot = 0; slot < 4; slot++) {
			g.setColor(13794360);
			g.fillRect(originX + 77, originY + 45 + slot * 22, 82, 8);
			g.drawImage(barImage, originX + 77 + 82,
					originY + 45 + slot * 22, 0);
		}
		g.setColor(13794360);
		g.fillRect(originX + 21, originY + 46, 44, 58); // 绘制人物面板
		g.fillRect(originX + 21, originY + 107, 44, 11); // 绘制人物标题
		// 绘制文字
		Gfx.drawTransformed(g, arrowImage, originX + 16, originY + 107, 0);
		Gfx.drawTransformed(g, arrowImage, originX + 62, originY + 107, 2);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText(heroes[heroIndex].name);
		textRenderer.drawString(g, heroes[heroIndex].name, originX + 26
						+ (36 - TextRenderer.stringWidth(heroes[heroIndex].name)) / 2,
				originY + 107);
		textRenderer.setColors(-3936, -16777216);

		textRenderer.setText("等级"); // 绘制等级

		textRenderer.drawString(g, "等级", originX + 78, originY + 41); // 绘制等级
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[heroIndex].level,
				originX + 120, originY + 45);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("生命"); // 绘制生命
		textRenderer.drawString(g, "生命", originX + 78, originY + 63); // 绘制生命
		Gfx.drawRegion(g, barImage2, 0, 0, 49, 5, 0, originX + 104, originY + 69);
		Gfx.drawRegion(g, barImage2, 0, 5, 49 * heroes[heroIndex].hp
				/ heroes[heroIndex].maxHp, 5, 0, originX + 104, originY + 69);
		Gfx.drawFraction(g, digitImage, 6, heroes[heroIndex].hp,
				heroes[heroIndex].maxHp, originX + 130, originY + 64);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("内力"); // 绘制内力
		textRenderer.drawString(g, "内力", originX + 78, originY + 85); // 绘制内力
		Gfx.drawRegion(g, barImage2, 0, 0, 49, 5, 0, originX + 104, originY + 91);
		Gfx.drawRegion(g, barImage2, 0, 10, 49
				* heroes[heroIndex].mp / heroes[heroIndex].maxMp, 5, 0,
				originX + 104, originY + 91);
		Gfx.drawFraction(g, digitImage, 6, heroes[heroIndex].mp,
				heroes[heroIndex].maxMp, originX + 130, originY + 86);
		textRenderer.setColors(-3936, -16777216);
		textRenderer.setText("经验"); // 绘制经验
		textRenderer.drawString(g, "经验", originX + 78, originY + 107); // 绘制经验
		Gfx.drawFraction(g, digitImage, 6, heroes[heroIndex].exp,
				heroes[heroIndex].expNext, originX + 130, originY + 111);
		avatars[listCursor].anchorX = originX + 43;
		avatars[listCursor].anchorY = originY + 103;
		avatars[listCursor].draw(g); // 绘制角色
		avatars[listCursor].update();
		btnNext.setRowHeight(18);
		btnNext.setPosition(originX + 22, originY + 138);
		// Equipment names for the selected role are listed in 5 rows of 18 px.
		btnNext.drawList(g, 5, getEquipmentNames(menuSelection));
		// bottomRow 1 shows btnPrev, and 2 or 3 show btnEquip. 3 also draws btnUnequip over it.
		// Each is centred on the 240x320 screen inside a box with a 5 px margin.
		if (bottomRow == 1) {
			g.setClip((240 - btnPrev.width) / 2 - 5, (320 - btnPrev.height) / 2 - 5, btnPrev.width + 12, btnPrev.height + 12);
			Gfx.drawBox(g, (240 - btnPrev.width) / 2 - 5, 
					(320 - btnPrev.height) / 2 - 5, btnPrev.width + 10,
					btnPrev.height + 10, 16506512, 1057327, false);
			btnPrev.draw(g, (240 - btnPrev.width) / 2,
					(320 - btnPrev.height) / 2);
			return;
		}
		if (bottomRow == 2 || bottomRow == 3) {
			g.setClip((240 - btnEquip.width) / 2 - 5, (320 - btnEquip.height) / 2 - 5, btnEquip.width + 12, btnEquip.height + 12);
			Gfx.drawBox(g, (240 - btnEquip.width) / 2 - 5, (320 - btnEquip.height) / 2 - 5, btnEquip.width + 10,
					btnEquip.height + 10, 16506512, 1057327, false);
			btnEquip.draw(g, (240 - btnEquip.width) / 2, (320 - btnEquip.height) / 2);
			if (bottomRow == 3) {
				g.setClip((240 - btnUnequip.width) / 2 - 5, (320 - btnUnequip.height) / 2 - 5, btnUnequip.width + 12, btnUnequip.height + 12);
				Gfx.drawBox(g, (240 - btnUnequip.width) / 2 - 5, (320 - btnUnequip.height) / 2 - 5, btnUnequip.width + 10,
						btnUnequip.height + 10, 16506512, 1057327, false);
				btnUnequip.draw(g, (240 - btnUnequip.width) / 2,
						(320 - btnUnequip.height) / 2);
			}
		}
	}

}
