package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	Thread thread;
	static int frameDelay = 0x32;
	static boolean running = true;
	static boolean needsRedraw;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
	public static HeroTemplate[] spriteSheets;
	public static ActionButton[] actionButtons;
	public static byte state = -1;
	public static byte previousState = -1;
	public static byte currentMusic = 0;

	static ProgressBar aboutScroll;

	static int keyTimer = 0;

	static boolean loaded = false;

	private void playPendingMusic() {
		if (menuOpenFlag) {
			this.moveHero(0);
			return;
		}
		if (movingUp) {
			this.moveHero(3);
			return;
		}
		if (battleOpenFlag) {
			this.moveHero(2);
			return;
		}
		if (movingRight) {
			this.moveHero(1);
		}
	}

	Image[] nImages;
	public Hud dataLoader;
	String lastKey;
	public boolean dialogOpen;

	/** 图片 */
	ProgressBar background;
	/** 用作存储 */
	static Vector actors = new Vector();
	static Vector armorList = new Vector();

	static int cameraX = 0;
	static int cameraY = 0;
	Battle dialogBox;
	static boolean menuOpenFlag;
	static boolean movingRight;
	public final void setMusicTrack(int trackIndex){
		String n = null;
		this.battleSpeed = trackIndex;

		if(this.dialogOpen){
			if(this.dataLoader != null) {
				this.dataLoader.stop();
				this.dataLoader = null;
			}

			switch(trackIndex){
			case 1:
				n = this.lastKey;
				break;
			case 2:
				n = "fight";
				break;
			default:
				break;
			}

			this.dataLoader = new Hud("/music/" + n + ".mid", -1);
			this.dataLoader.play();
		} else if(this.dataLoader != null) {
			this.dataLoader.stop();
			this.dataLoader = null;
		}
	}

	static boolean battleOpenFlag;

	int lastKey2 = 0;
	static boolean movingUp;
	Actor hero;
	Actor activeHero;
	boolean dialogOpen2;

	Sprite cursor;

	static String message;

	boolean overlayShown = false;
	boolean musicEnabled = false;
	int lineHeight = 8;
	int lineOffset = 0;
	boolean flashBars = false;

	int dialogHeight = 30;
	int dialogScroll = 0;
	String dialogTitle = "";
	String descText = "";
	boolean blackScreen = false;
	int dialogPadding = 20;
	int fontHeight = font.getHeight();
	int cellHeight = 30;
	int barWidth = 160;
	int barX = 40;
	int barY = 160;
	int alphaLevel = 255;
	int battleSpeed = 1;
	boolean hideMap;
	boolean screenFlash;
	int flashFrames;
	boolean animating;
	boolean isMuted;
	Overlay effect;
	boolean fadeDone = false;
	Image overlayImage;
	boolean aboutOpen = false;
	boolean exitConfirm = false;
	static int frameCounter2 = 0;
	public int keyCode;
	public int keyRepeat = 0;
	static Vector scriptLines = new Vector();
	static int queueIndex;
	static String[] varNames;
	static int[] flagValues;
	static int recordVersion = 1;
	static int recordCount = 0;
	static String baseTitle;

	private static void resetVariables() {
		for (int i=0 ;i < flagValues.length ; i++){
			flagValues[i] = 0;
		}
	}

	private void loadScriptTable() {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/script.tbd"));
			GameCanvas.queueIndex = dataInputStream.readInt();
			GameCanvas.varNames = new String[GameCanvas.queueIndex];
			GameCanvas.flagValues = new int[GameCanvas.queueIndex];
			for (int i=0 ;i < GameCanvas.queueIndex ;i++){
				GameCanvas.varNames[i] = dataInputStream.readUTF();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}finally{
			try {
				if (dataInputStream != null){
					dataInputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void clearScene() {
		for(int i=0 ;i < GameCanvas.actors.size() ; i++){
			if((Actor)GameCanvas.actors.elementAt(i) != this.hero){
				((Actor)GameCanvas.actors.elementAt(i)).dispose();
			}
		}
		GameCanvas.actors.removeAllElements();
		GameCanvas.armorList.removeAllElements();
		Gfx.imageCache.clear();
		Gfx.freeMemory();
	}

	private void drawLoadingScreen(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("小提示", (240 - GameCanvas.font.stringWidth("小提示")) / 2, 40, 0);
		StringBuffer recordCountStr = new StringBuffer().append("读取中").append(GameCanvas.recordCount * 100 / GameCanvas.recordVersion).append("%");
		Gfx.drawText(g, recordCountStr.toString(),
				240 - GameCanvas.font.stringWidth(recordCountStr.toString()), 300, 16777215, 0);
		this.background.draw(g, 30, 80);
	}

	private void drawTextFade(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (this.blackScreen) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		} else {
			this.drawScene(g);
		}
		if (this.dialogScroll < this.dialogHeight - this.cellHeight) {
			g.setColor(16777215);
		} else {
			this.alphaLevel -= 255/this.cellHeight;
			g.setColor(this.alphaLevel, this.alphaLevel, this.alphaLevel);
		}
		if (this.dialogScroll < this.dialogPadding) {
			g.drawLine(this.barX, this.barY, this.barX + this.barWidth * this.dialogScroll / this.dialogPadding, this.barY);
		} else {
			g.drawLine(this.barX, this.barY, this.barX + this.barWidth, this.barY);
		}
		if (this.dialogScroll > this.dialogPadding) {
			if (this.dialogScroll < this.dialogPadding + this.fontHeight) {
				g.setClip((240 - GameCanvas.font.stringWidth(this.dialogTitle)) / 2, this.barY - GameCanvas.font.getHeight() + (this.fontHeight - (this.dialogScroll - this.dialogPadding)), GameCanvas.font.stringWidth(this.dialogTitle), this.dialogScroll - this.dialogPadding);
				g.drawString(this.dialogTitle, (240 - GameCanvas.font.stringWidth(this.dialogTitle)) / 2, this.barY - GameCanvas.font.getHeight() + (this.fontHeight - (this.dialogScroll - this.dialogPadding)), 0);
			} else {
				g.drawString(this.dialogTitle, (240 - GameCanvas.font.stringWidth(this.dialogTitle)) / 2, this.barY - GameCanvas.font.getHeight(), 0);
			}
		}
		if (this.dialogScroll > this.dialogPadding + this.fontHeight) {
			if (this.dialogScroll < this.dialogPadding + this.fontHeight + this.fontHeight) {
				g.setClip((240 - GameCanvas.font.stringWidth(this.descText)) / 2, this.barY, GameCanvas.font.stringWidth(this.descText), this.dialogScroll - this.dialogPadding - this.fontHeight);
				g.drawString(this.descText, (240 - GameCanvas.font.stringWidth(this.descText)) / 2, this.barY - (this.fontHeight - (this.dialogScroll - this.dialogPadding - this.fontHeight)), 0);
				return;
			}
			g.drawString(this.descText, (240 - GameCanvas.font.stringWidth(this.descText)) / 2, this.barY, 0);
		}
	}

	private void drawScene(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.aboutOpen) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (this.exitConfirm) {
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (this.dialogBox != null && !this.hideMap) {
			this.dialogBox.drawBackground(g, 0, 0);
		}
		this.drawSprites(g);
		if (this.dialogBox != null && !this.hideMap) {
			this.dialogBox.drawForeground(g, 0, 0);
		}
		if (this.dialogOpen2) {
			this.cursor.draw(g, this.cursor.x - GameCanvas.cameraX, this.cursor.y - GameCanvas.cameraY, false);
			this.cursor.nextFrame();
		}
		if (GameCanvas.message != null) {
			g.setClip(0, 0, 240, 320);
			Gfx.drawText(g, GameCanvas.message, 240 - GameCanvas.font.stringWidth(GameCanvas.message), 2, 16777215, 0);
		}
		if (this.animating) {
			this.effect.draw(g);
			if (this.isMuted) {
				// occasional random white flash
				if (Gfx.random(0, 100) % 100 < 3) {
					this.flashFrames = 2;
					this.screenFlash = true;
				}
			}
		}
		if (this.fadeDone) {
			Gfx.drawImage(g, this.overlayImage, 0, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		if (this.overlayShown) {
			this.lineOffset -= this.lineHeight;
			if (this.musicEnabled) {

				g.fillRect(0, 0, this.lineOffset, 320);
				g.fillRect(this.lineOffset + 3, 0, 8, 320);
				g.fillRect(this.lineOffset + 11 + 6, 0, 4, 320);

			} else {

				g.fillRect(0, 0, 240 - this.lineOffset, 320);
				g.fillRect(240 - this.lineOffset + 3, 0, 8, 320);
				g.fillRect(240 - this.lineOffset + 11 + 6, 0, 4, 320);

			}
			if (this.lineOffset < 0) {
				if (!(this.musicEnabled)) {
					this.flashBars = false;
				}
				GameCanvas.setSceneTimer(0);
				this.overlayShown = false;
			}
		}
		if (this.flashBars) {
			g.fillRect(0, 0, 240, 50);
			g.fillRect(0, 270, 240, 50);
		}
		if (this.screenFlash) {
			if (this.flashFrames % 2 == 0) {
				g.setColor(-1);
				g.setClip(0, 0, 240, 320);
				g.fillRect(0, 0, 240, 320);
			}
			if (this.flashFrames > 0) {
				--this.flashFrames;
				return;
			}
			this.screenFlash = false;
		}
	}

	private void updateCamera() {
		int n = this.activeHero.x - 120;
		int n2 = this.activeHero.y - 160;
		if (n < 0) {
			n = 0;
		} else if (n > this.dialogBox.width - 240) {
			n = this.dialogBox.width - 240;
		}
		if (n2 < 0) {
			n2 = 0;
		} else if (n2 > this.dialogBox.height - 320) {
			n2 = this.dialogBox.height - 320;
		}
		if (this.dialogBox.width < 240) {
			n = (this.dialogBox.width - 240) / 2;
		}
		if (this.dialogBox.height < 320) {
			n2 = (this.dialogBox.height - 320) / 2;
		}
		GameCanvas.cameraX = n;
		GameCanvas.cameraY = n2;
	}

	final boolean startScript(final String fileName) {
		GameCanvas.frameCounter2 = 1;
		this.keyCode = 0;
		this.keyRepeat = 0;
		if (fileName == null || fileName.trim().length() <= 0) {
			return false;
		}
		GameCanvas.baseTitle = fileName;
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/script" + fileName));
		GameCanvas.scriptLines.removeAllElements();
		try {
			while (true) {
				final String s = dataInputStream.readUTF();
				GameCanvas.scriptLines.addElement(s);
			}
		} catch (EOFException ex) {
		} catch (IOException ex2) {
			ex2.printStackTrace();
		}

		// count the lines before the \u0005 marker line
		int recordVersion = 0;
		for (int i = 0; i < GameCanvas.scriptLines.size(); ++i) {
			final String s2 = (String) GameCanvas.scriptLines.elementAt(i);
			char tempchar = 5;
			if (s2.compareTo(String.valueOf(tempchar)) == 0) {
				break;
			}
			++recordVersion;
		}
		GameCanvas.recordVersion = recordVersion;
		GameCanvas.recordCount = 0;
		try {
			dataInputStream.close();
		} catch (IOException ex3) {
			ex3.printStackTrace();
		}
		GameCanvas.frameCounter2 = 0;
		return true;
	}

	private void runScriptStep() {
		if (GameCanvas.frameCounter2 == 0) {
			if (this.keyRepeat > 0) {
				--this.keyRepeat;
				return;
			}
			if (this.keyCode < GameCanvas.scriptLines.size()) {
				this.runCommand((String) GameCanvas.scriptLines.elementAt(this.keyCode));
				++this.keyCode;
				GameCanvas.recordCount = this.keyCode;
				return;
			}
			GameCanvas.frameCounter2 = 2;
			GameCanvas.scriptLines.removeAllElements();
			Gfx.freeMemory();
		}
	}

	private static String getScriptArg(final String s, final int n) {
		try {
			final String trim = s.substring(1, s.length()).trim();
			if (trim.length() <= 0) {
				return null;
			}
			final String s2 = new StringBuffer().append(trim).append(",").toString();
			if (splitScriptArg(s2, n, ",").equals("")) {
				return null;
			}
			return splitScriptArg(s2, n, ",");
		} catch (Exception ex) {
			return null;
		}
	}

	private boolean getScriptBoolArg(final String s, final int i) {
		try {
			if (getScriptArg(s, i).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private int getScriptIntArg(final String s, final int n) {
		try {
			final String trim = getScriptArg(s, n).trim();
			if (findVariableIndex(trim) >= 0) {
				return getVariableValue(trim);
			}
			return parseIntSafe(getScriptArg(s, n));
		} catch (Exception ex) {
			return 0;
		}
	}

	private static String splitScriptArg(final String s, final int n, final String s2) {
		if (n <= 0) {
			return null;
		}
		int n2 = 0;
		int index = 0;
		for (int i = 0; i < n; ++i) {
			if (i == 0) {
				n2 = index;
			} else {
				n2 = index + s2.length();
			}
			if (n2 >= s.length()) {
				return null;
			}
			index = s.indexOf(s2, n2);
		}
		if (index == -1) {
			return s.substring(n2).trim();
		}
		return s.substring(n2, index).trim();
	}

	private static int findVariableIndex(final String s) {
		for (int i = 0; i < GameCanvas.queueIndex; ++i) {
			try {
				if (GameCanvas.varNames[i].toLowerCase().compareTo(s.toLowerCase()) == 0) {
					return i;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return -1;
	}

	private static int getVariableValue(final String anObject) {
		for (int i = 0; i < GameCanvas.queueIndex; ++i) {
			if (GameCanvas.varNames[i].toLowerCase().compareTo(anObject.toLowerCase()) == 0) {
				return GameCanvas.flagValues[i];
			}
		}
		return 0;
	}

	private static int parseIntSafe(final String s) {
		try {
			return Integer.valueOf(s);
		} catch (Exception ex) {
			return 0;
		}
	}

	private static void setVariableValue(final String s, final int n) {
		final int variableIndex = findVariableIndex(s);
		GameCanvas.flagValues[variableIndex] = n;
	}

	private static boolean evalCondition(final String s) {
		int num1 = 0;
		int num2 = 0;
		int op = 0;
		int pos = 0;
		// "]" stands for >= and "[" for <=
		String[] operators = {"<", "=", ">", "!", "]", "["};

		for (int i = 0; i < operators.length; ++i) {
			if ((pos = s.indexOf(operators[i])) >= 0) {
				op = i;
				break;
			}
		}
		if (pos < 0) {
			return false;
		}
		num1 = GameCanvas.getVariableValue(s.substring(0, pos));
		num2 = GameCanvas.getVariableValue(s.substring(pos + 1, s.length()));
		if (GameCanvas.getVariableValue(s.substring(pos + 1, s.length())) == 0) {
			num2 = parseIntSafe(s.substring(pos + 1, s.length()));
		}
		switch (op) {
		case 0:
			if (num1 < num2) {
				return true;
			}
			return false;
		case 1:
			if (num1 == num2) {
				return true;
			}
			return false;
		case 2:
			if (num1 > num2) {
				return true;
			}
			return false;
		case 3:
			if (num1 != num2) {
				return true;
			}
			return false;
		case 4:
			if (num1 >= num2) {
				return true;
			}
			return false;
		case 5:
			if (num1 <= num2) {
				return true;
			}
			return false;
		default:
			//不应该到达这里
		}
		return true;
	}

	private boolean evalExpression(final String s) {
		int andPos = s.indexOf("&&");
		int orPos = s.indexOf("||");
		String left = "";
		String right = "";
		if (andPos > 0) {
			left = s.substring(0, andPos).trim();
			right = s.substring(andPos + 2, s.length()).trim();
		}
		if (orPos > 0) {
			left = s.substring(0, orPos).trim();
			right = s.substring(orPos + 2, s.length()).trim();
		}
		if (andPos > 0) {
			if (evalCondition(left) && evalCondition(right)) {
				return true;
			}
			return false;
		} else {
			if (orPos > 0) {
				if (!evalCondition(left) && !evalCondition(right)) {
					return false;
				}
				return true;
			}
			return evalCondition(s);
		}
	}
}
