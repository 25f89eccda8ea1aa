package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village chief's shops on the real MIDlet: a new game, then his choice menu
 * (买装备, 买道具, 卖东西, ...). Equipment row 0: 柴刀 140 first, 铁剑 220, 精钢刀 500 last;
 * item row 4: 金疮药 20 first. The game starts with 200 money.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static GameCanvas game;
    static Inventory bag;

    @BeforeClass
    public static void start() {
        Emu.start();
        game = Emu.canvas();
        // the wolf wandering near the village neither notices nor fights the hero: not wanted here
        game.heroHidden = true;
        Emu.tap(Emu.FIRE);
        playUntil(5);
        bag = GameCanvas.bag;
        assertEquals(200, bag.money);
    }

    /** Back at the chief's choice menu, whatever a failed test left open. */
    @Before
    public void toChoice() {
        for (int i = 0; i < 8 && GameCanvas.state != 12 && GameCanvas.state != 5; i++) {
            Emu.tap(GameCanvas.state == 8 || GameCanvas.state == 6 ? Emu.FIRE : Emu.SOFT_R);
        }
        playUntil(12);
    }

    /** Plays on with the action key (跳过 on narration) until the state is reached with nothing running. */
    static void playUntil(int state) {
        for (int i = 0; i < 100 && !(GameCanvas.state == state && (state != 5 || GameCanvas.scriptState == 2)); i++) {
            Emu.waitFrames(6);
            if (GameCanvas.state != 4 && GameCanvas.state != state) {
                Emu.tap(GameCanvas.state == 7 && game.introImage == null ? Emu.SOFT_R : Emu.FIRE);
            }
        }
        assertEquals(state, GameCanvas.state);
    }

    /** From the chief's choice menu: the n-th entry. */
    static void choose(int n) {
        assertEquals(12, GameCanvas.state);
        while (game.choiceMenu.selectedIndex != n) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
    }

    static void hold(int key) {
        Emu.press(key);
        Emu.waitFrames(10);
        Emu.release(key);
        Emu.waitFrames(2);
    }

    static int count(java.util.Vector v, int id) {
        for (int i = 0; i < v.size(); i++) {
            PartyMember p = (PartyMember) v.elementAt(i);
            if (p.id == id) {
                return p.count;
            }
        }
        return 0;
    }

    static String message() {
        assertEquals(8, GameCanvas.state);
        return (String) game.logList.elementAt(0);
    }

    @Test
    public void a_buyingEquipmentGivesItAndTakesTheMoney() {
        choose(0);
        assertEquals(13, GameCanvas.state);
        assertEquals("柴刀", game.shopList.items[0]);
        Emu.tap(new int[] {Emu.FIRE, Emu.FIRE});
        assertEquals(2, game.shopStep);
        // 2 x 140 is more than 200: the count stays at 1
        Emu.tap(new int[] {Emu.RIGHT, Emu.RIGHT});
        assertEquals(1, game.shopQuantity);
        Emu.tap(Emu.FIRE);
        assertEquals("得到装备：柴刀", message());
        assertEquals(1, count(bag.equipment, 1));
        assertEquals(60, bag.money);
        Emu.tap(Emu.FIRE);
        assertEquals(13, GameCanvas.state);
    }

    @Test
    public void b_detailBoxShowsTheDescriptionScrollsAndCloses() {
        // twice the description, so that it overfills the view whatever the font's glyph widths
        Equip blade = GameCanvas.equipments[40];
        blade.description += blade.description;
        choose(0);
        for (int i = 0; i < 7; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(new int[] {Emu.FIRE, Emu.DOWN, Emu.FIRE});
        assertEquals(10, GameCanvas.state);
        assertEquals("精钢刀", game.detailTitle);
        assertTrue(game.detailPanel.text.indexOf("老铁匠") > 0);
        hold(Emu.DOWN);
        int down = game.detailPanel.scrollOffset;
        assertTrue(down > 0);
        Emu.waitFrames(60);
        assertEquals("only the keys move it", down, game.detailPanel.scrollOffset);
        Emu.press(Emu.UP);
        for (int i = 0; i < 100 && game.detailPanel.scrollOffset > 0; i++) {
            Emu.waitFrames(1);
        }
        Emu.release(Emu.UP);
        assertEquals(0, game.detailPanel.scrollOffset);
        Emu.tap(Emu.SOFT_R);
        assertEquals(13, GameCanvas.state);
    }

    @Test
    public void c_sellingRemovesTheGoodsAndPaysAFifth() {
        choose(2);
        assertEquals(14, GameCanvas.state);
        assertEquals("柴刀", game.shopList.items[0]);
        assertEquals(28, game.itemPrices[0]);
        Emu.tap(new int[] {Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.RIGHT});
        // one owned: the count stays at 1
        assertEquals(1, game.shopQuantity);
        Emu.tap(Emu.FIRE);
        assertEquals(0, count(bag.equipment, 1));
        assertEquals(88, bag.money);
        // nothing left to sell: back to the choice
        assertEquals(12, GameCanvas.state);
    }

    @Test
    public void d_itemShopGoesStraightToTheCountCappedByMoney() {
        choose(1);
        Emu.tap(Emu.FIRE);
        assertEquals(2, game.shopStep);
        Emu.tap(new int[] {Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT});
        assertEquals(4, game.shopQuantity);
        Emu.tap(new int[] {Emu.LEFT, Emu.FIRE});
        assertEquals("得到道具：金疮药*3", message());
        assertEquals(3, count(bag.items, 0));
        assertEquals(28, bag.money);
        Emu.tap(Emu.FIRE);
    }

    @Test
    public void e_aPurchaseTheMoneyDoesNotCoverIsNotMade() {
        choose(0);
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.FIRE});
        assertEquals(13, GameCanvas.state);
        assertEquals(0, count(bag.equipment, 2));
        assertEquals(28, bag.money);
        Emu.tap(Emu.SOFT_R);
    }

    @Test
    public void f_gearPricedZeroIsRefused() {
        // the master's 木剑 (price 0), as after taking it off
        bag.addEquipment(0, 1);
        choose(2);
        Emu.tap(new int[] {Emu.FIRE, Emu.FIRE, Emu.RIGHT, Emu.FIRE});
        assertEquals("该物品不能出售", message());
        assertEquals(1, count(bag.equipment, 0));
        assertEquals(28, bag.money);
        Emu.tap(Emu.FIRE);
        assertEquals(14, GameCanvas.state);
        Emu.tap(new int[] {Emu.SOFT_R, Emu.SOFT_R});
    }

    @Test
    public void g_anEmptyBagHasNothingToSell() {
        bag.removeEquipment(0, 1);
        choose(2);
        assertEquals("没有东西可以出售", message());
        Emu.tap(Emu.FIRE);
        assertEquals(5, GameCanvas.state);
    }
}
