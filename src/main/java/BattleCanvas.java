/*
 * Holds the whole state of a running game and the operations that keep it consistent. load parses
 * a scenario into the terrain grid, fourteen cities, at most one player army in armies[0], the
 * computer armies in armies[1] and up to fifty generals. It then links each army to the cities it
 * owns and files each general into one of three lists. The removal and ownership helpers keep
 * those lists and owner fields in step, and the print methods write state to the console. main
 * loads a scenario, hands the game to BattleAi, then repeats a computer turn, a printout of
 * generals with orders and a month advance.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The game: its state, rules and console screen. main loads a scenario and lets BattleAi play the
 * computer's turns month by month.
 */
public final class BattleCanvas {
    public GameUtil resources;
    public byte[][] terrainMap;
    /**
     * Indexed by city number 0 to 13; the constructor sets each city's flagK to its own index.
     */
    public RecordState[] cities = new RecordState[14];
    /**
     * armies[0] holds the player's army (faction 50 or above) and armies[1] the computer armies in
     * file order; load rebuilds both.
     */
    public SessionState[][] armies;
    /**
     * Indexed by general number; a null slot means there is no such general.
     */
    public General[] generals = new General[50];
    /**
     * Each order is a byte[] in which byte 1 is the faction, byte 2 the general number and bytes 4
     * and 5 a target square; refreshGeneral also prints bytes 0 and 3.
     */
    public Vector orders = new Vector();
    public Vector messageQueue = new Vector();
    /**
     * month runs from 1 to 12, and the printed year is 196 + yearOffset, so offset 10 is year 206.
     */
    public int month;
    public int yearOffset;
    public int turnState;

    public BattleCanvas(GameUtil resources) {
        this.resources = resources;
        for (int i = 0; i < 14; i++) {
            cities[i] = new RecordState();
            cities[i].flagK = (byte) i;
            // 127 is the owner value that removeFromGroup writes when a city leaves every army, so
            // each city starts with no owning army.
            cities[i].owner = 127;
            cities[i].flagB = 127;
            cities[i].flagQ = 127;
        }
    }

    /**
     * Reads a scenario: one record a line, '#' starts a comment. Lines that start with a number
     * are the map's rows; see README.md for the records. A later general line replaces an earlier
     * one of the same number.
     */
    public void load(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        Vector computer = new Vector();
        // Slot 0 starts empty and stays empty if no army line has a faction of 50 or more.
        armies = new SessionState[2][0];
        int row = 0;
        String line;
        while ((line = in.readLine()) != null) {
            // Text after '#' is dropped, so a line holding only a comment splits into one empty
            // word and is skipped below.
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].length() == 0)
                continue;
            // A leading digit marks a map row, where every word is a value; otherwise word 0 is
            // the keyword and only the words after it are parsed as numbers.
            int first = Character.isDigit(words[0].charAt(0)) ? 0 : 1;
            int[] v = new int[words.length - first];
            for (int i = 0; i < v.length; i++)
                v[i] = Integer.parseInt(words[i + first]);
            // Rows fill terrainMap from the top in file order, so the map line must come before
            // them; x runs along the row, giving terrainMap[y][x].
            if (first == 0) {
                for (int x = 0; x < v.length; x++)
                    terrainMap[row][x] = (byte) v[x];
                row++;
            } else if (words[0].equals("date")) {
                yearOffset = v[0];
                month = v[1];
            } else if (words[0].equals("map")) {
                // Width comes first and height second: 'map 8 6' makes 6 rows of 8.
                terrainMap = new byte[v[1]][v[0]];
            } else if (words[0].equals("city")) {
                RecordState c = cities[v[0]];
                c.owner = (byte) v[1];
                c.governor = (byte) v[2];
                c.money = v[3];
                c.food = v[4];
                c.wood = v[5];
                c.horses = v[6];
                c.copper = v[7];
                c.population = v[8];
                c.growthRate = (byte) v[9];
                // Values after the growth rate are read as pairs, and an odd trailing value is
                // ignored. For 'city 3 127 0 0 0 0 0 0 0 4 1 1 2 1' the pairs are (1,1) and (2,1).
                for (int i = 10; i + 1 < v.length; i += 2)
                    c.itemsO.addElement(new byte[] {(byte) v[i], (byte) v[i + 1]});
            } else if (words[0].equals("army")) {
                SessionState a = new SessionState();
                a.faction = (byte) v[0];
                a.flagK = (byte) v[1];
                a.troops = v[2];
                a.morale = (byte) v[3];
                readUnits(a.itemsA, v, 4);
                // A later player army line replaces the earlier one, so a scenario appended after
                // a base text overrides the base army.
                if (a.faction >= 50)
                    armies[0] = new SessionState[] {a};
                else
                    computer.addElement(a);
            } else if (words[0].equals("general")) {
                General g = new General();
                g.number = (byte) v[0];
                g.faction = (byte) v[1];
                g.cityIndex = (byte) v[2];
                g.position[0] = (byte) v[3];
                g.position[1] = (byte) v[4];
                g.troops = v[5];
                g.morale = (byte) v[6];
                g.attached = v[7] == 1;
                readUnits(g.units, v, 8);
                generals[g.number] = g;
            }
        }
        // Computer armies keep their file order, which fixes the indexes that findArmyIndex
        // returns.
        armies[1] = new SessionState[computer.size()];
        computer.copyInto(armies[1]);
        // Each army receives, in city index order, every city whose owner equals its faction; a
        // city owned by no loaded army is in no itemsE.
        for (int k = 0; k < 2; k++)
            for (int j = 0; j < armies[k].length; j++)
                for (int i = 0; i < 14; i++)
                    if (cities[i].owner == armies[k][j].faction)
                        armies[k][j].itemsE.addElement(cities[i]);
        // Filing waits until every line is read, so a general line may come before its army's
        // line. Free generals (faction 127) go to their city's itemsR, attached ones to their
        // army's itemsJ and the rest to their city's itemsT; removeGeneral uses the same rule to
        // find them again.
        for (int n = 0; n < 50; n++) {
            General g = generals[n];
            if (g == null)
                continue;
            if (g.faction == 127)
                cities[g.cityIndex].itemsR.addElement(g);
            else if (g.attached)
                armyOf(g).itemsJ.addElement(g);
            else
                cities[g.cityIndex].itemsT.addElement(g);
        }
    }

    /**
     * Reads triples from index from onward and ignores fewer than three leftover values. From
     * 'army 50 12 115 50 3 100 20 0 10 20', index 4 gives [3,100,20] and [0,10,20].
     */
    private static void readUnits(Vector units, int[] v, int from) {
        for (int i = from; i + 2 < v.length; i += 3)
            units.addElement(new int[] {v[i], v[i + 1], v[i + 2]});
    }

    /**
     * Every faction of 50 or more maps to the single player army; other factions are looked up in
     * armies[1].
     */
    private SessionState armyOf(General g) {
        return g.faction >= 50 ? armies[0][0] : armies[1][findArmyIndex(g.faction)];
    }

    /**
     * Searches only the computer armies; 127 means no match.
     */
    public int findArmyIndex(int faction) {
        for (int i = 0; i < armies[1].length; i++)
            if (armies[1][i].faction == faction)
                return i;
        return 127;
    }

    /**
     * Fixes the order money, food, wood, horses, copper that the five-entry arrays in this class
     * use.
     */
    private static int[] stocks(RecordState city) {
        return new int[] {city.money, city.food, city.wood, city.horses, city.copper};
    }

    /**
     * Bit n is set when stock n is below need n. With money 100 and copper 0 against need
     * {50,0,0,0,10}, only bit 4 is set, giving 16.
     */
    public int getResourceShortage(int city, int[] need) {
        int[] have = stocks(cities[city]);
        int lack = 0;
        for (int n = 0; n < 5; n++)
            if (have[n] < need[n])
                lack |= 1 << n;
        return lack;
    }

    /**
     * There is no floor, so a stock goes negative when the city holds less than the amount.
     */
    public void subtractStats(int city, int[] amount) {
        RecordState c = cities[city];
        c.money -= amount[0];
        c.food -= amount[1];
        c.wood -= amount[2];
        c.horses -= amount[3];
        c.copper -= amount[4];
    }

    /**
     * Starts from limit and lowers it for each resource with a positive cost in the type's five
     * entries of 'ds' table 1, dividing that stock first by share and then by the cost. With limit
     * 50, share 2, money 3000 and wood 60 against costs of 1 each, money allows 1500 and wood 30,
     * so 30 is returned; a negative stock gives 0.
     */
    public int affordableTroops(RecordState city, int type, int share, int limit) {
        short[] cost = resources.loadShortTable("ds", 1);
        int[] have = stocks(city);
        int count = limit;
        for (int n = 0; n < 5; n++)
            if (cost[type * 5 + n] > 0)
                count = Math.min(count, have[n] / share / cost[type * 5 + n]);
        return Math.max(count, 0);
    }

    /**
     * True for tile values 19 to 22 inclusive.
     */
    public static boolean isSiegeType(byte tile) {
        return tile >= 0x13 && tile <= 0x16;
    }

    /**
     * Returns the position of the first general with that number, or -1 if there is none.
     */
    public static int indexOfEntry(Vector generals, int number) {
        for (int i = 0; i < generals.size(); i++)
            if (((General) generals.elementAt(i)).number == number)
                return i;
        return -1;
    }

    /**
     * The new army's faction is the general's number, not his faction, and its itemsA is the
     * general's own units Vector, so unit changes made through either are seen by both.
     */
    public static SessionState armyLedBy(General g) {
        SessionState army = new SessionState();
        army.faction = g.number;
        army.flagK = g.cityIndex;
        army.itemsA = g.units;
        army.troops = g.troops;
        army.morale = g.morale;
        return army;
    }

    public void setGroupOwner(Vector group, byte owner) {
        for (int i = 0; i < group.size(); i++)
            ((RecordState) group.elementAt(i)).owner = owner;
    }

    public void setTroopOwner(Vector generals, byte faction) {
        for (int i = 0; i < generals.size(); i++)
            ((General) generals.elementAt(i)).faction = faction;
    }

    public void removeGeneral(int number, boolean drop) {
        // The general's faction, attached flag and cityIndex choose the list he is removed from,
        // so this must run before any of them is changed.
        General g = generals[number];
        Vector list = g.faction == 127 ? cities[g.cityIndex].itemsR
            : g.attached ? armyOf(g).itemsJ : cities[g.cityIndex].itemsT;
        list.removeElementAt(indexOfEntry(list, number));
        // Without drop the general stays in generals and can be filed into another list.
        if (drop)
            generals[number] = null;
    }

    public void removeArmy(int index, boolean drop) {
        // Later computer armies move down one index, so indexes obtained before this call are
        // stale afterwards.
        SessionState army = armies[1][index];
        Vector rest = new Vector(java.util.Arrays.asList(armies[1]));
        rest.removeElementAt(index);
        armies[1] = new SessionState[rest.size()];
        rest.copyInto(armies[1]);
        // With drop, each attached general becomes free in his own city's itemsR; the removed
        // army's itemsJ and itemsE are left as they are.
        for (int i = 0; drop && i < army.itemsJ.size(); i++) {
            General g = (General) army.itemsJ.elementAt(i);
            g.faction = 127;
            g.attached = false;
            cities[g.cityIndex].itemsR.addElement(g);
        }
    }

    /**
     * Clears both links together, the army side in every itemsE and the city's owner, so they
     * cannot disagree.
     */
    public void removeFromGroup(int city) {
        for (int k = 0; k < 2; k++)
            for (int j = 0; j < armies[k].length; j++)
                armies[k][j].itemsE.removeElement(cities[city]);
        cities[city].owner = 127;
    }

    /**
     * Prints the general's name from 'info' table 5, his square and his troops, then for each
     * order naming him its bytes 0 and 3 and its target bytes 4 and 5.
     */
    public void refreshGeneral(int number) {
        General g = generals[number];
        String line = resources.loadText("info", 5, number) + " (" + g.position[0] + ","
            + g.position[1] + ") 兵" + g.troops;
        for (int i = 0; i < orders.size(); i++) {
            byte[] order = (byte[]) orders.elementAt(i);
            if (order[2] == number)
                line += " 命令" + order[0] + " 时" + order[3] + " 目标(" + order[4] + ","
                    + order[5] + ")";
        }
        System.out.println(line);
    }

    /**
     * Prints one line per city, with the name from 'info' table 3, the owner and all stocks.
     */
    public void refreshAll() {
        for (int i = 0; i < 14; i++) {
            RecordState c = cities[i];
            System.out.println(resources.loadText("info", 3, i) + " 主" + c.owner + " 金"
                + c.money + " 粮" + c.food + " 木" + c.wood + " 马" + c.horses + " 铜"
                + c.copper + " 人口" + c.population + " 增长" + c.growthRate);
        }
    }

    public static void main(String[] args) throws IOException {
        // Wraps stdout for UTF-8 with autoflush so the Chinese labels print intact; because it
        // wraps the current System.out, output redirected before main still reaches that target.
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        BattleCanvas game = new BattleCanvas(new GameUtil());
        // A file path in the first argument replaces the bundled 'scenario' resource; the second
        // argument sets the number of months, 12 by default.
        game.load(args.length > 0 ? new InputStreamReader(new FileInputStream(args[0]),
            StandardCharsets.UTF_8) : GameUtil.open("scenario"));
        BattleAi ai = new BattleAi(game);
        ai.init();
        int turns = args.length > 1 ? Integer.parseInt(args[1]) : 12;
        for (int turn = 0; turn < turns; turn++) {
            System.out.println((196 + game.yearOffset) + "年" + game.month + "月");
            ai.runTurn();
            // Prints each general with at least one order once; the break prevents repeats because
            // refreshGeneral already lists all his orders.
            for (int n = 0; n < 50; n++) {
                for (int i = 0; game.generals[n] != null && i < game.orders.size(); i++) {
                    if (((byte[]) game.orders.elementAt(i))[2] == n) {
                        game.refreshGeneral(n);
                        break;
                    }
                }
            }
            // Month 1 of the next year follows month 12: offset 10, month 12 prints 206年12月, and
            // the next turn prints 207年1月.
            if (++game.month > 12) {
                game.month = 1;
                game.yearOffset++;
            }
        }
    }
}
