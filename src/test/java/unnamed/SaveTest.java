package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and loading through 系统 and the title's 读取进度, on the real MIDlet with music on.
 * Emu keeps record stores in memory, so "quit and start again" is played as save, back to the
 * title, a new game, back to the title and load.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static GameCanvas game;
    static String saved;

    @BeforeClass
    public static void start() {
        Emu.start();
        game = Emu.canvas();
        // the wolf wandering near the village neither notices nor fights the hero: not wanted here
        game.heroHidden = true;
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.UP, Emu.UP});
        assertNotNull(game.music);
        newGame();
    }

    /** Back on the map, whatever a failed test left open. */
    @Before
    public void toMap() {
        for (int i = 0; i < 12 && GameCanvas.state != 5 && GameCanvas.state != 2; i++) {
            Emu.tap(GameCanvas.state == 8 ? Emu.FIRE : Emu.SOFT_R);
        }
    }

    static void newGame() {
        assertEquals(0, game.mainMenuIndex);
        Emu.tap(Emu.FIRE);
        Emu.playUntilControl();
    }

    /** From the map: 系统 in the menu, then entry n (0 储存记录, 1 读取记录, 4 返回主菜单). */
    static void system(int n) {
        Emu.tap(new int[] {Emu.SOFT_L, Emu.UP, Emu.FIRE});
        for (int i = 0; i < n; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
    }

    static void waitForMap() {
        for (int i = 0; i < 200 && GameCanvas.state != 5; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(5, GameCanvas.state);
        Emu.waitFrames(3);
    }

    static void walk(int key) {
        Emu.press(key);
        Emu.waitFrames(8);
        Emu.release(key);
        Emu.waitFrames(2);
    }

    /** What a save must keep: place, party, gear, arts, bag, money, quests, variables. */
    static String snapshot() {
        StringBuffer b = new StringBuffer(GameCanvas.sceneScript + game.hero.x + "," + game.hero.y + "," + game.hero.direction);
        for (int i = 0; i < GameCanvas.flagValues.length; i++) {
            b.append(',').append(GameCanvas.flagValues[i]);
        }
        CharacterStats c = game.heroes[0];
        b.append("|" + GameCanvas.party.size() + c.level + "," + c.hp + "," + c.maxHp + "," + c.attack + "," + c.exp + "," + c.learnedCount + "," + c.martialType);
        int[][] arrays = {c.equipped, c.learnedSkills, c.equippedArts};
        for (int i = 0; i < arrays.length; i++) {
            for (int j = 0; j < arrays[i].length; j++) {
                b.append(',').append(arrays[i][j]);
            }
        }
        for (int i = 0; i < c.martialArts.size(); i++) {
            MartialArt a = (MartialArt) c.martialArts.elementAt(i);
            b.append("|" + a.id + "," + a.level + "," + a.currentExp + "," + a.attackBonus);
        }
        Inventory bag = GameCanvas.bag;
        java.util.Vector[] lists = {bag.equipment, bag.items, bag.questItems, GameCanvas.activeQuests};
        b.append("|" + bag.money);
        for (int i = 0; i < lists.length; i++) {
            b.append('|');
            for (int j = 0; j < lists[i].size(); j++) {
                PartyMember p = (PartyMember) lists[i].elementAt(j);
                b.append(p.id + "x" + p.count + ",");
            }
        }
        return b.toString();
    }

    @Test
    public void a_saveWritesTheSlotAndShowsItsLabel() throws Exception {
        walk(Emu.UP);
        // a game worth keeping: more money, gear, medicine, a quest, an art that went up a level
        game.addArtExperience(0, 0, 30);
        GameCanvas.bag.money = 345;
        GameCanvas.bag.addEquipment(3, 2);
        GameCanvas.bag.addItem(1, 4);
        PartyMember quest = new PartyMember();
        GameCanvas.activeQuests.addElement(quest);
        GameCanvas.flagValues[8] = 1;
        while (GameCanvas.state == 8) {
            Emu.tap(Emu.FIRE);
        }
        saved = snapshot();
        system(0);
        assertEquals(17, GameCanvas.state);
        assertEquals("没有存档", GameCanvas.btnSave.items[0]);
        Emu.tap(Emu.FIRE);
        assertEquals("保存成功", game.logList.elementAt(0));
        Emu.tap(Emu.FIRE);
        RecordStore labels = RecordStore.openRecordStore("YSCQ", false);
        assertEquals("青石村", new DataInputStream(new ByteArrayInputStream(labels.getRecord(1))).readUTF());
        labels.closeRecordStore();
        RecordStore slot = RecordStore.openRecordStore("YSCQ0", false);
        assertEquals(1, slot.getNumRecords());
        slot.closeRecordStore();
        Emu.tap(Emu.FIRE);
        assertEquals("青石村", GameCanvas.btnSave.items[0]);
        Emu.tap(new int[] {Emu.SOFT_R, Emu.SOFT_R, Emu.SOFT_R});
        assertEquals(5, GameCanvas.state);
        // the save list stopped the music: a pause still shows, and the back key resumes
        game.hideNotify();
        assertEquals(20, GameCanvas.state);
        Emu.tap(Emu.SOFT_R);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void b_backToTheTitleAndANewGameStartsClean() {
        system(4);
        assertEquals(23, GameCanvas.state);
        Emu.tap(Emu.SOFT_L);
        assertEquals(2, GameCanvas.state);
        newGame();
        assertEquals(200, GameCanvas.bag.money);
        assertEquals(0, GameCanvas.bag.equipment.size() + GameCanvas.bag.items.size() + GameCanvas.activeQuests.size());
        assertEquals(0, GameCanvas.flagValues[8]);
        assertEquals(1, ((MartialArt) game.heroes[0].martialArts.elementAt(0)).level);
        assertEquals(256, game.hero.y);
    }

    @Test
    public void c_loadFromTheTitlePutsTheSavedGameBack() {
        system(4);
        Emu.tap(new int[] {Emu.SOFT_L, Emu.DOWN, Emu.FIRE});
        assertEquals(17, GameCanvas.state);
        assertEquals("青石村", GameCanvas.btnSave.items[0]);
        // a fresh start knows no skill count or weapon kind: the load must rebuild them
        game.heroes[0].learnedCount = 0;
        game.heroes[0].martialType = 1;
        Emu.tap(Emu.FIRE);
        waitForMap();
        assertEquals(saved, snapshot());
        assertTrue(GameCanvas.actors.contains(game.hero));
    }

    @Test
    public void d_anEmptySlotLoadsNothing() {
        walk(Emu.DOWN);
        String now = snapshot();
        system(1);
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE});
        assertEquals(17, GameCanvas.state);
        assertEquals(now, snapshot());
        Emu.tap(new int[] {Emu.SOFT_R, Emu.SOFT_R, Emu.SOFT_R});
    }
}
