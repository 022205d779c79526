/*
 * JUnit tests that load small scenarios through BattleCanvas.load, run BattleAi for one turn and
 * check the resulting state and console text. Each scenario is BASE followed by extra lines, and
 * because later date, player army and general lines replace earlier ones, the extra lines can
 * override BASE. play builds a fresh game while capture redirects System.out so printed text can
 * be compared; a test that needs more turns calls ai.runTurn again. order and unit read order byte
 * arrays and unit triples, and assertBetween checks results that depend on random numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.Test;

public class BattleAiTest {
    // The player's army and the ten field generals that the opening orders name, waiting in
    // city 8 away from its home square (4,3).
    private static final String BASE = "date 10 1\nmap 8 8\narmy 50 12 0 50\n"
        + "general 4 0 8 0 0 0 50 0\ngeneral 5 0 8 0 0 0 50 0\ngeneral 19 0 8 0 0 0 50 0\n"
        + "general 20 0 8 0 0 0 50 0\ngeneral 22 0 8 0 0 0 50 0\ngeneral 25 23 8 0 0 0 50 0\n"
        + "general 39 38 8 0 0 0 50 0\ngeneral 42 41 8 0 0 0 50 0\n"
        + "general 45 44 8 0 0 0 50 0\ngeneral 49 46 8 0 0 0 50 0\n";

    private BattleCanvas game;
    private BattleAi ai;
    private String printed;

    /**
     * Swaps System.out for a UTF-8 buffer and restores it in finally, so a failing run cannot
     * leave output redirected.
     */
    private String capture(Runnable run) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs init and exactly one turn, so assertions describe the state after the first month at
     * the scenario's date.
     */
    private void play(String scenario) throws IOException {
        game = new BattleCanvas(new GameUtil());
        game.load(new StringReader(BASE + scenario));
        ai = new BattleAi(game);
        printed = capture(() -> {
            ai.init();
            ai.runTurn();
        });
    }

    /**
     * Returns the first order whose byte 1 is the faction and byte 2 the general, or null.
     */
    private byte[] order(int faction, int general) {
        for (int i = 0; i < game.orders.size(); i++) {
            byte[] order = (byte[]) game.orders.elementAt(i);
            if (order[1] == faction && order[2] == general)
                return order;
        }
        return null;
    }

    /**
     * A unit is an int triple: the tests use element 0 as its type, element 1 as the count that
     * adds up to troops, and element 2 as the value the training test expects to rise.
     */
    private static int[] unit(Vector units, int index) {
        return (int[]) units.elementAt(index);
    }

    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, low <= value && value <= high);
    }

    @Test
    public void startPlaysTheShippedScenarioMonthByMonth() {
        String out = capture(() -> {
            try {
                // main wraps the redirected stream, so its output lands in the buffer; the
                // relative path needs the project root as the working directory. 48 turns starting
                // from 206/1 cover 206/1 through 209/12, so 209年12月 appears and 210年1月 does not.
                BattleCanvas.main(new String[] {"src/main/resources/scenario.txt", "48"});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(out.startsWith("张飞 (9,4) 兵500 命令1 时0 目标(0,0)\n"));
        assertTrue(out.contains("206年1月\n警告！武陵军用铜矿不足，有逃兵现象！\n"));
        assertTrue(out.contains("蔡和 (20,14) 兵300 命令3 时1 目标(8,6)"));
        assertTrue(out.contains("霍峻叛变到刘备部"));
        assertTrue(out.contains("刘先投靠到刘琦帐下！"));
        assertTrue(out.contains("巴郡 主127"));
        assertTrue(out.contains("209年12月"));
        assertFalse(out.contains("210年1月"));
    }

    @Test
    public void openingOrdersSendTenFieldGenerals() throws IOException {
        // With only BASE there are exactly ten orders, one for each (faction, general) pair in
        // expected, which are BASE's ten generals.
        play("");
        int[][] expected = {{23, 25}, {0, 4}, {0, 5}, {0, 19}, {0, 20}, {0, 22}, {38, 39},
            {44, 45}, {41, 42}, {46, 49}};
        assertEquals(10, game.orders.size());
        for (int[] pair : expected)
            assertTrue(order(pair[0], pair[1]) != null);
        // General 4 is printed first, and each line shows BASE's square (0,0) and 0 troops.
        assertTrue(printed.startsWith("张飞 (0,0) 兵0 命令1 时0 目标(0,0)\n张允 (0,0) 兵0"));
        assertTrue(printed.contains("张辽 (0,0) 兵0 命令1 时0 目标(0,0)\n"));
    }

    @Test
    public void productionSquaresFillTheirCity() throws IOException {
        // The second map row puts the values 19 to 22, the range isSiegeType accepts, at x 1 to 4
        // of row 1, and the city's pairs follow its growth rate of 4. The amounts are random, so
        // only bounds and steps are checked.
        play("0 0 0 0 0 0 0 0\n0 19 20 21 22 0 0 0\ncity 3 127 0 0 0 0 0 0 0 4 1 1 2 1 3 1 4 1 5 1\n");
        RecordState city = game.cities[3];
        assertEquals(0, city.wood % 10);
        assertBetween(100, 990, city.wood);
        assertBetween(10, 99, city.copper);
        assertEquals(0, city.food % 14);
        assertBetween(140, 1386, city.food);
        assertBetween(10, 99, city.horses);
        assertEquals(0, city.money);
    }

    @Test
    public void growthRatesMoveByOwner() throws IOException {
        // The change depends on the owner: faction 0 goes from 10 to 11, faction 23 from 99 to 100
        // and sets flagE, faction 44 and the unowned city stay at 10, and the player's city falls
        // from 1 to 0.
        play("city 0 0 0 0 0 0 0 0 0 10\ncity 1 23 0 0 0 0 0 0 0 99\ncity 2 44 0 0 0 0 0 0 0 10\n"
            + "city 3 127 0 0 0 0 0 0 0 10\ncity 12 50 0 0 0 0 0 0 0 1\n"
            + "army 0 0 0 50\narmy 23 1 0 50\narmy 44 2 0 50\n");
        int[] rates = {11, 100, 10, 10};
        int[] flags = {0, 1, 0, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(rates[i], game.cities[i].growthRate);
            assertEquals(flags[i], game.cities[i].flagE);
        }
        assertEquals(0, game.cities[12].growthRate);
    }

    @Test
    public void playerCitiesPayUpkeepOrLoseTroops() throws IOException {
        // ds 1: type 0 costs 1 money and 1 food, type 2 also 1 copper.
        String paid = "city 12 50 31 500 500 0 0 0 0 5\ngeneral 31 50 12 0 0 50 50 0 0 50 20\n";
        // City 12 pays 50 money and 50 food for 50 soldiers. City 13 has copper for only 40 of its
        // 100 type-2 soldiers, so the unit and the general fall to 40, and money and food each
        // fall by 40.
        play(paid + "city 13 50 32 1000 1000 0 0 40 0 5\ngeneral 32 50 13 0 0 100 50 0 2 100 20\n");
        assertEquals(450, game.cities[12].money);
        assertEquals(450, game.cities[12].food);
        RecordState city = game.cities[13];
        assertEquals(40, unit(game.generals[32].units, 0)[1]);
        assertEquals(40, game.generals[32].troops);
        assertEquals(960, city.money);
        assertEquals(960, city.food);
        assertEquals(0, city.copper);
        assertTrue(printed.contains("警告！武陵军用铜矿不足，有逃兵现象！\n"));
        assertFalse(printed.contains("主50"));

        play(paid);
        // The run with the copper shortage prints no city status line, while this run, with only
        // city 12, prints its line with the paid stocks.
        assertTrue(printed.contains("江陵 主50 金450 粮450 木0 马0 铜0 人口0 增长3\n"));
    }

    @Test
    public void upkeepSharesFollowTheShortestResource() throws IOException {
        // ds 1: type 0 costs money 1 food 1, type 1 money 1 food 1 wood 1, type 3 money 2 food 1
        // horses 1. Need money 210, food 115, wood 5, horses 100: shares money 4, horses 3, wood 0.
        play("city 12 50 0 100 1000 0 30 0 0 5\narmy 50 12 115 50 3 100 20 0 10 20 1 5 20\n");
        SessionState army = game.armies[0][0];
        assertEquals(2, army.itemsA.size());
        assertEquals(30, unit(army.itemsA, 0)[1]);
        assertEquals(4, unit(army.itemsA, 1)[1]);
        // Money falls by 64, which is 30 × 2 for the type-3 unit limited by 30 horses plus 4 × 1;
        // food falls by 34, one for each soldier kept. The type-1 unit needs wood the city lacks
        // and is dropped.
        assertEquals(34, army.troops);
        assertEquals(100 - 64, game.cities[12].money);
        assertEquals(1000 - 34, game.cities[12].food);
        assertEquals(0, game.cities[12].horses);
        assertTrue(printed.contains("警告！江陵军用金钱、木材、马匹不足，有逃兵现象！"));
    }

    @Test
    public void computerTroopsTrainAndGainMorale() throws IOException {
        // The computer army starts at morale 99, general 35 at 50 and attached general 45 at 100,
        // and every unit starts with 20 in element 2.
        play("city 10 44 35 0 0 0 0 0 0 5\narmy 44 10 0 99 0 100 20\narmy 50 12 0 50 0 100 20\n"
            + "general 35 44 10 0 0 0 50 0 0 100 20\ngeneral 45 44 10 0 0 0 100 1 0 100 20\n");
        SessionState army = game.armies[1][0];
        // Element 2 rises to 21 through 24 for faction 44's army and both its generals, morale
        // stops at 100, and the player's unit stays at 20.
        assertBetween(21, 24, unit(army.itemsA, 0)[2]);
        assertEquals(100, army.morale);
        assertBetween(21, 24, unit(game.generals[35].units, 0)[2]);
        assertBetween(51, 52, game.generals[35].morale);
        assertBetween(21, 24, unit(game.generals[45].units, 0)[2]);
        assertEquals(100, game.generals[45].morale);
        assertEquals(20, unit(game.armies[0][0].itemsA, 0)[2]);
    }

    @Test
    public void citiesBuyOneBuildingATurnAndSkipWhatTheyOwn() throws IOException {
        // di 1 (food horses money wood copper): row 4 600 0 500 300 200, row 0 300 100 500 200 100.
        play("city 10 44 0 3000 2000 1000 500 500 0 5\narmy 44 10 0 50\n");
        RecordState city = game.cities[10];
        // Turn one buys row 4: paying 500 money and 600 food leaves 2500 and 1400.
        assertEquals(0, city.flagB);
        assertEquals(0, city.flagS);
        assertEquals(2500, city.money);
        assertEquals(1400, city.food);
        // Turn two buys row 0 rather than row 4 again: food 1400−300, money 2500−500, wood
        // 1000−300−200, horses 500−100 and copper 500−200−100.
        capture(ai::runTurn);
        assertEquals(1, city.flagS);
        assertEquals(0, city.flagH);
        assertEquals(2000, city.money);
        assertEquals(1100, city.food);
        assertEquals(500, city.wood);
        assertEquals(400, city.horses);
        assertEquals(200, city.copper);

        // Row 4 needs more food than there is: row 0, cheaper, is not tried.
        play("city 10 44 0 3000 400 3000 3000 3000 0 5\narmy 44 10 0 50\n");
        // flagB keeps the constructor's 127 and no money is spent.
        assertEquals(127, game.cities[10].flagB);
        assertEquals(0, game.cities[10].flagS);
        assertEquals(3000, game.cities[10].money);
    }

    @Test
    public void capitalsRecruitForArmyAndGenerals() throws IOException {
        // ds 1: type 1 costs 1 money, 1 food and 1 wood. Caps: army 44 at home 60, general 35 gets 7.
        play("city 10 44 0 3000 3000 300 0 0 0 5\narmy 44 10 0 50 0 100 20\n"
            + "general 35 44 10 0 0 0 50 0 0 50 20\n");
        byte[] training = new GameUtil().loadByteTable("db", 4);
        int[] troop = unit(game.armies[1][0].itemsA, 1);
        assertEquals(1, troop[0]);
        // The army's new type-1 unit holds 60 and the general's holds 7, so 67 soldiers at 1 money
        // and 1 wood each cost 67 of both; element 2 comes from entry 5 of 'db' table 4.
        assertEquals(60, troop[1]);
        assertEquals(training[5], troop[2]);
        assertEquals(7, unit(game.generals[35].units, 1)[1]);
        assertEquals(3000 - 67, game.cities[10].money);
        assertEquals(300 - 67, game.cities[10].wood);
    }

    @Test
    public void recruitsAreCappedPerCityAndByStocks() throws IOException {
        play("city 3 44 17 3000 3000 60 0 0 0 5\ncity 5 44 0 0 0 0 0 0 0 5\n"
            + "city 6 44 0 3000 3000 3000 0 0 0 5\ncity 10 44 0 0 0 0 0 0 0 5\narmy 44 10 0 50\n"
            + "general 17 44 3 0 0 0 50 0 0 10 20\ngeneral 35 44 3 0 0 0 50 0 0 10 20\n"
            + "general 40 44 5 0 0 0 50 0 0 10 20\n"
            + "general 47 44 6 0 0 0 50 0 0 10 20\ngeneral 48 44 6 0 0 0 50 0 0 10 20\n");
        // City 3: the governor's cap is 50, the stock of wood allows 60 / 3 = 20; then 13.
        assertEquals(20, unit(game.generals[17].units, 1)[1]);
        assertEquals(13, unit(game.generals[35].units, 1)[1]);
        // City 5 cannot pay its upkeep.
        assertEquals(1, game.generals[40].units.size());
        // City 6 counts its own two generals: 50 / 2 each.
        assertEquals(25, unit(game.generals[47].units, 1)[1]);
        assertEquals(25, unit(game.generals[48].units, 1)[1]);
    }

    @Test
    public void fullTroopListsReinforceTheSmallest() throws IOException {
        // The army has four units with counts 30, 10, 10 and 40, and the city holds 3000 of each
        // stock.
        play("city 10 44 0 3000 3000 3000 3000 3000 0 5\n"
            + "army 44 10 0 50 0 30 20 1 10 20 2 10 20 3 40 20\n"
            + "general 45 44 10 0 0 0 50 0 10 10 20 9 10 20\n");
        Vector troops = game.armies[1][0].itemsA;
        assertEquals(4, troops.size());
        // Of the two smallest units, both at 10, the one at index 2 receives the 60 new soldiers
        // here.
        assertEquals(10, unit(troops, 1)[1]);
        assertEquals(70, unit(troops, 2)[1]);
        // With type 10 in use the next type is the highest unused one.
        assertEquals(3, game.generals[45].units.size());
        assertEquals(8, unit(game.generals[45].units, 2)[0]);
        assertEquals(40, unit(game.generals[45].units, 2)[1]);
    }

    @Test
    public void officersDefectToFaction23OnTheirDates() throws IOException {
        // At offset 10, month 3, general 34 moves from city 12 to city 0's itemsT, and general 31
        // stays.
        play("date 10 3\narmy 23 0 0 50\ngeneral 31 50 12 0 0 0 50 0\n"
            + "general 34 50 12 0 0 0 50 0\n");
        assertEquals(1, game.cities[12].itemsT.size());
        assertSame(game.generals[34], game.cities[0].itemsT.elementAt(0));
        assertTrue(printed.contains("霍峻叛变到刘备部\n"));
    }

    @Test
    public void defectionsLeaveEachKindOfList() throws IOException {
        String faction23 = "army 23 0 0 50\n";
        // Each case starts a general in a different list: a free general in itemsR at 11/8, an
        // attached faction-41 general in its army's itemsJ at 12/4, and an attached player general
        // at 10/3. Each ends in city 0's itemsT, and only the free one prints no defection
        // message.
        play("date 11 8\n" + faction23 + "general 36 127 5 0 0 0 50 0\n");
        assertTrue(game.cities[5].itemsR.isEmpty());
        assertSame(game.generals[36], game.cities[0].itemsT.elementAt(0));
        assertFalse(printed.contains("叛变到"));

        play("date 12 4\n" + faction23 + "army 41 9 0 50\ngeneral 33 41 9 0 0 0 50 1\n");
        // Faction 23's army line comes first, so faction 41's army is armies[1][1].
        assertTrue(game.armies[1][1].itemsJ.isEmpty());
        assertEquals(1, game.cities[0].itemsT.size());

        play("date 10 3\n" + faction23 + "general 34 50 12 0 0 0 50 1\n");
        assertTrue(game.armies[0][0].itemsJ.isEmpty());
        assertEquals(1, game.cities[0].itemsT.size());

        // Alone in his city: the city leaves its faction.
        play("date 13 10\ncity 11 38 37 0 0 0 0 0 0 5\n" + faction23 + "army 38 7 0 50\n"
            + "general 37 38 11 0 0 0 50 0\n");
        assertEquals(127, game.cities[11].owner);
        assertTrue(game.armies[1][1].itemsE.isEmpty());
        assertEquals(1, game.cities[0].itemsT.size());

        // Another month, or an officer already with faction 23, stays.
        play("date 10 4\n" + faction23 + "general 34 50 12 0 0 0 50 0\n");
        assertEquals(1, game.cities[12].itemsT.size());
        play("date 10 3\n" + faction23 + "general 34 23 12 0 0 0 50 0\n");
        assertTrue(game.cities[0].itemsT.isEmpty());
    }

    @Test
    public void liuBiaoDiesAndHisSonsSplitJingzhou() throws IOException {
        // At offset 12, month 8, generals 1 and 2 are removed, the army slot at index 0 that
        // faction 0 held goes to faction 2 at city 4, and a new army for faction 1 is appended
        // with cities 1 and 2. Attached general 3 moves with the army to faction 2, and general 21
        // joins faction 1.
        play("date 12 8\ncity 0 23 0 0 0 0 0 0 0 5\ncity 1 0 16 0 0 0 0 0 0 5\n"
            + "city 2 0 21 0 0 0 0 0 0 5\ncity 4 0 0 0 0 0 0 0 0 5\narmy 0 4 0 50\narmy 23 0 0 50\n"
            + "general 1 0 4 0 0 0 50 0\ngeneral 2 0 4 0 0 0 50 0\ngeneral 3 0 4 0 0 0 50 1\n"
            + "general 21 0 2 0 0 0 50 0\ngeneral 26 23 0 0 0 0 50 0\n");
        assertTrue(printed.contains("刘表病死！\n刘琮继任刘表主君之位！\n刘琦在江夏自立为君主！\n"
            + "刘先投靠到刘琦帐下！\n"));
        SessionState[] armies = game.armies[1];
        assertEquals(3, armies.length);
        assertEquals(2, armies[0].faction);
        assertEquals(4, armies[0].flagK);
        assertEquals(1, armies[0].itemsE.size());
        assertEquals(1, armies[2].faction);
        assertEquals(1, armies[2].flagK);
        assertEquals(2, armies[2].itemsE.size());
        assertEquals(1, game.cities[1].owner);
        assertEquals(1, game.cities[2].owner);
        assertEquals(2, game.cities[4].owner);
        assertNull(game.generals[1]);
        assertNull(game.generals[2]);
        assertTrue(game.cities[4].itemsT.isEmpty());
        assertEquals(2, game.generals[3].faction);
        assertSame(game.generals[3], armies[0].itemsJ.elementAt(0));
        assertEquals(1, game.generals[21].faction);
        // Faction 23's leaders flee to city 0's home square.
        for (int general : new int[] {25, 26}) {
            byte[] order = order(23, general);
            assertEquals(4, order[0]);
            assertEquals(8, order[4]);
            assertEquals(3, order[5]);
        }
    }

    @Test
    public void successionWithoutLiuCong() throws IOException {
        // Without 刘琮 the faction breaks up and its field generals go free.
        play("date 12 8\ncity 1 0 0 0 0 0 0 0 0 5\ncity 4 0 0 0 0 0 0 0 0 5\narmy 0 4 0 50\n"
            + "general 3 0 4 0 0 0 50 1\n");
        // Without general 2 the computer side empties: cities 1 and 4 lose their owner, and
        // attached general 3 is freed into city 4's itemsR, as removeArmy does with drop.
        assertEquals(0, game.armies[1].length);
        assertEquals(127, game.cities[1].owner);
        assertEquals(127, game.cities[4].owner);
        assertEquals(127, game.generals[3].faction);
        assertFalse(game.generals[3].attached);
        assertSame(game.generals[3], game.cities[4].itemsR.elementAt(0));
        assertFalse(printed.contains("刘琦"));

        // 刘先, who does not govern city 2, joins 刘琦 in 江夏.
        play("date 12 8\ncity 1 0 0 0 0 0 0 0 0 5\ncity 2 0 6 0 0 0 0 0 0 5\narmy 0 2 0 50\n"
            + "general 1 0 2 0 0 0 50 0\ngeneral 21 0 2 0 0 0 50 0\n");
        // One computer army remains; city 1 is now owned by faction 1, city 2 has lost its owner
        // and its generals, and general 21 is in city 1.
        assertEquals(1, game.armies[1].length);
        assertEquals(1, game.cities[1].owner);
        assertEquals(127, game.cities[2].owner);
        assertTrue(game.cities[2].itemsT.isEmpty());
        assertSame(game.generals[21], game.cities[1].itemsT.elementAt(0));
    }

    @Test
    public void rebellionAtJiangxiaAndTheHelpSent() throws IOException {
        // At offset 11, month 1, faction 0's general 18 gets order kind 6, general 19 a target
        // with x 14, and faction 23's general 28 kind 5 with target bytes 18 and 19.
        play("date 11 1\ngeneral 18 0 1 0 0 0 50 0\ngeneral 28 23 0 0 0 0 50 0\n");
        assertTrue(printed.contains("张武、陈孙叛变攻打江夏！\n"));
        assertTrue(printed.contains("张飞、糜竺援助江夏剿灭叛匪！\n"));
        assertEquals(6, order(0, 18)[0]);
        assertEquals(14, order(0, 19)[4]);
        byte[] help = order(23, 28);
        assertEquals(5, help[0]);
        assertEquals(18, help[4]);
        assertEquals(19, help[5]);

        // Without 张武 the others act alone.
        play("date 11 1\n");
        assertTrue(printed.contains("\n陈孙叛变攻打江夏！\n"));
        assertTrue(printed.contains("\n张飞援助江夏剿灭叛匪！\n"));
        // Without generals 18 and 28, general 25's order carries 127 in byte 4.
        assertEquals(127, order(23, 25)[4]);
    }

    @Test
    public void storyOrdersOnTheirDates() throws IOException {
        String faction23 = "general 24 23 0 0 0 0 50 0\ngeneral 29 23 0 0 0 0 50 0\n";
        // At 10/3, faction 23's general 29 gets kind 4 and general 24 heads for (4,3), which is
        // city 8's home square in BASE.
        play("date 10 3\n" + faction23);
        assertEquals(4, order(23, 29)[0]);
        assertEquals(4, order(23, 24)[4]);
        assertEquals(3, order(23, 24)[5]);
        // City 8 held by the player: march on the player's capital.
        play("date 10 3\ncity 8 50 0 0 0 0 0 0 0 5\n" + faction23);
        // When the player holds city 8, general 24's order becomes kind 2, with 3 in byte 3 and
        // target (7,10).
        assertEquals(2, order(23, 24)[0]);
        assertEquals(3, order(23, 24)[3]);
        assertEquals(7, order(23, 24)[4]);
        assertEquals(10, order(23, 24)[5]);

        // 208/1: 江夏's governor is gone and 刘琦 is sent there, unless the player holds it.
        String jiangxia = "army 0 1 0 50\ngeneral 16 0 1 0 0 0 50 0\ngeneral 1 0 1 0 0 0 50 0\n";
        // Governor 16 is dropped from generals and only general 1 stays in city 1, with a kind-4
        // order; when the player owns city 1, both stay and general 1 gets no order.
        play("date 12 1\ncity 1 0 16 0 0 0 0 0 0 5\n" + jiangxia);
        assertNull(game.generals[16]);
        assertEquals(1, game.cities[1].itemsT.size());
        assertEquals(4, order(0, 1)[0]);
        play("date 12 1\ncity 1 50 16 0 0 0 0 0 0 5\n" + jiangxia);
        assertEquals(2, game.cities[1].itemsT.size());
        assertNull(order(0, 1));

        // At 12/9, attached general 3 of faction 2 gets kind 2 toward (10,13), and faction 1's
        // general 20 gets a target with x 8.
        play("date 12 9\ncity 2 1 0 0 0 0 0 0 0 5\ncity 4 2 0 0 0 0 0 0 0 5\narmy 1 2 0 50\n"
            + "army 2 4 0 50\ngeneral 3 2 4 0 0 0 50 1\ngeneral 20 1 2 0 0 0 50 0\n");
        byte[] attack = order(2, 3);
        assertEquals(2, attack[0]);
        assertEquals(10, attack[4]);
        assertEquals(13, attack[5]);
        assertEquals(8, order(1, 20)[4]);
    }

    @Test
    public void ordersHeadForTheNearestFreeResourceSquare() throws IOException {
        // (3,3) is city 3's own square; (4,4) and (7,7) are free.
        play("0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 19 0 0 0 0\n"
            + "0 0 0 0 20 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 21\n"
            + "city 3 127 0 0 0 0 0 0 0 5 3 3\narmy 0 1 0 50\n"
            + "general 25 23 8 2 2 0 50 0\ngeneral 39 38 8 5 5 0 50 0\n"
            + "general 22 0 8 4 3 0 50 1\n");
        // General 25 at (2,2) is sent to (4,4), past city 3's square (3,3), and general 39 at
        // (5,5), one step from (4,4), is sent to (7,7).
        assertEquals(4, order(23, 25)[4]);
        assertEquals(4, order(23, 25)[5]);
        assertEquals(7, order(38, 39)[4]);
        assertEquals(7, order(38, 39)[5]);
        // No square within reach: home, or into the garrison when already there.
        byte[] home = order(0, 4);
        // General 4 at (0,0) gets kind 3, with 1 in byte 3, toward (4,3). Attached general 22,
        // already on (4,3), gets no order and moves from the army's itemsJ to city 8's itemsT.
        assertEquals(3, home[0]);
        assertEquals(1, home[3]);
        assertEquals(4, home[4]);
        assertEquals(3, home[5]);
        assertNull(order(0, 22));
        assertTrue(game.armies[1][0].itemsJ.isEmpty());
        assertTrue(game.cities[8].itemsT.contains(game.generals[22]));
        assertFalse(game.generals[22].attached);
        // Issuing orders leaves the terrain value at (3,3) unchanged.
        assertEquals(19, game.terrainMap[3][3]);
    }

    @Test
    public void populationGrowsByItsRate() throws IOException {
        // At rate 5 a population of 600000 gains 500, while 5999 and 1000000001 stay unchanged.
        play("city 0 127 0 0 0 0 0 0 600000 5\ncity 1 127 0 0 0 0 0 0 5999 5\n"
            + "city 2 127 0 0 0 0 0 0 1000000001 5\n");
        assertEquals(600500, game.cities[0].population);
        assertEquals(5999, game.cities[1].population);
        assertEquals(1000000001, game.cities[2].population);
    }
}
