/*
 * Runs one end-of-turn update over shared game state. runTurn applies tile effects, adjusts city
 * growth, charges unit upkeep, raises morale, buys buildings and troops, fires dated story events,
 * re-targets pending orders and finally grows population. Every method works by changing the
 * BattleCanvas fields (cities, armies, generals, orders, messageQueue) and reads its cost and
 * position tables through GameUtil. computeGarrisons must run before assignTroops, because it
 * fills unitStats, which assignTroops reads and then clears. init queues a fixed set of opening
 * orders.
 */
import java.util.Vector;

public final class BattleAi {
    /**
     * Per-city upkeep totals in five columns (money, food, wood, horses, copper). computeGarrisons
     * rebuilds this array each turn and assignTroops sets it to null afterwards, so assignTroops
     * cannot run without computeGarrisons before it.
     */
    private int[][] unitStats;

    /**
     * GameUtil taken from game.resources. It supplies the cost tables, the text lookups and
     * showMessage.
     */
    GameUtil terrain;

    BattleCanvas game;

    public BattleAi(BattleCanvas game) {
        this.game = game;
        this.terrain = game.resources;
    }

    /**
     * Each addOrder call appends one type-1 order and refreshes the general whose index is the
     * second argument. The first call targets general 25 with mode 0x17.
     */
    private final void queueInitialOrders() {
    	this.addOrder(0x17, 25);
    	this.addOrder(0x00, 0x04);
    	this.addOrder(0x00, 0x05);
    	this.addOrder(0x00, 0x13);
    	this.addOrder(0x00, 0x14);
    	this.addOrder(0x00, 0x16);
    	this.addOrder(0x26, 0x27);
    	this.addOrder(0x2c, 0x2d);
    	this.addOrder(0x29, 0x2a);
    	this.addOrder(0x2e, 0x31);
    }

    private final void applyEffect(byte cityIdx, byte[] pos) {
        // The tile under pos picks which counter grows, and other tile codes add nothing. With
        // amount 50 and growthRate 3, tile 0x15 adds 50 * 7 * 3 / 2 = 525 to food.
        int amount = GameUtil.randomInt(90, System.currentTimeMillis()) + 10;

        // The terrain map is indexed row-first, so pos[0] is x and pos[1] is y. The same layout is
        // used in rerouteOrders.
        switch (game.terrainMap[pos[1]][pos[0]]) {
        case 0x13:
        	// Wood gains ten times the amount, while copper and horses gain the plain amount.
        	game.cities[cityIdx].wood += amount * 10;
            return;
        case 0x14:
        	game.cities[cityIdx].copper += amount;
            return;
        case 0x15:
        	game.cities[cityIdx].food += amount * 7
                * game.cities[cityIdx].growthRate / 2;
            return;
        case 0x16:
        	game.cities[cityIdx].horses += amount;
            return;
        }
    }

    /**
     * Each position in a city's itemsO yields one effect per turn. rerouteOrders also marks these
     * same positions when it searches for free tiles.
     */
    private final void applyPendingEffects() {
        for (byte i = 0; i < 14; i++) {
            for (int j = 0; j < game.cities[i].itemsO.size(); j++)
                applyEffect(i, (byte[]) game.cities[i].itemsO.elementAt(j));
        }
    }

    /**
     * Only cities with owner under 50 and no shortage against last computed unitStats buy troops.
     * Buying happens through distributeUnits for the army's own units (only in its flagK city),
     * for each garrison general and for each attached general based in the city.
     */
    private final void assignTroops() {
        for (int i = 0; i < 14; i++) {
            if (game.cities[i].owner >= 50)
                continue;
            if (game.getResourceShortage(i, unitStats[i]) != 0)
                continue;
            // findArmyIndex returns a slot in armies[1], and that army supplies faction, flagK and
            // the attached generals in itemsJ.
            int cityGeneral = game.findArmyIndex(game.cities[i].owner);
            SessionState army = game.armies[1][cityGeneral];
            boolean atCapital = (army.flagK == i);
            int ownedCount = 0;
            for (int j = 0; j < army.itemsJ.size(); j++) {
                General g = (General) army.itemsJ.elementAt(j);
                if (g.cityIndex == i)
                    ownedCount++;
            }
            // ownedCount counts attached generals based here plus the garrison. Each 50 /
            // ownedCount below runs only for a general already counted, so the divisor is at least
            // 1. With 3 generals, a non-governor gets 50 / 3 = 16.
            ownedCount += game.cities[i].itemsT.size();
            if (atCapital) {
                // When this city is the army's flagK city, caps come from terrainCost against
                // army.faction. Otherwise, the city's governor gets 50 and the rest get
                // 50 / ownedCount.
                distributeUnits(army.itemsA, game.cities[i],
                                terrainCost(army.faction, army.faction));
                for (int j = 0; j < game.cities[i].itemsT.size(); j++) {
                    General g = (General) game.cities[i].itemsT.elementAt(j);
                    distributeUnits(g.units,
                                    game.cities[i], terrainCost(army.faction, g.number));
                }
            } else {
                for (int j = 0; j < game.cities[i].itemsT.size(); j++) {
                    General g = (General) game.cities[i].itemsT.elementAt(j);
                    int limit = (g.number == game.cities[i].governor)
                        ? 50 : (50 / ownedCount);
                    distributeUnits(g.units,
                                    game.cities[i], limit);
                }
            }
            for (int j = 0; j < army.itemsJ.size(); j++) {
                General g = (General) army.itemsJ.elementAt(j);
                if (g.cityIndex != i)
                    continue;
                // An attached general gets the terrainCost cap in the flagK city, and otherwise
                // the same even share as non-governor garrison generals.
                int limit = atCapital ? terrainCost(army.faction, g.number)
                    : (50 / ownedCount);
                distributeUnits(g.units, game.cities[i], limit);
            }
        }
        // Cleared so stale totals are never reused; computeGarrisons recreates the array next
        // turn.
        unitStats = null;
    }

    /**
     * Maps a pair of codes to a purchase cap for distributeUnits. The outer switch uses the first
     * argument and the inner one the second. For example, (44, 44) gives 60, (44, 45) gives 40 and
     * (44, 9) gives 7. Any first argument not listed gives 0.
     */
    private static int terrainCost(int terrainType, int tile) {
        switch (terrainType) {
        case 0:
            switch (tile) {
            case 0:
                return 30;
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
                return 12;
            default:
                return 2;
            }
        case 23:
            switch (tile) {
            case 23:
            case 24:
            case 25:
            case 26:
                return 20;
            default:
                return 5;
            }
        case 38:
            switch (tile) {
            case 38:
                return 40;
            case 39:
            case 40:
                return 30;
            default:
                return 5;
            }
        case 41:
            switch (tile) {
            case 41:
                return 40;
            case 42:
            case 43:
                return 30;
            default:
                return 7;
            }
        case 44:
            switch (tile) {
            case 44:
                return 60;
            case 45:
                return 40;
            default:
                return 7;
            }
        case 46:
            switch (tile) {
            case 46:
                return 30;
            case 47:
            case 48:
            case 49:
                return 33;
            default:
                return 7;
            }
        default:
            return 0;
        }
    }

    /**
     * Buys troops of one type for a list of int[3] entries {type, count, third field}. With fewer
     * than 4 entries it opens a new type, and with 4 or more it tops up the entry with the
     * smallest count. Types run 0 to 10, matching usedCodes.
     */
    private final void distributeUnits(Vector targets, RecordState city,
                                       int limit) {
        if (targets.size() == 0)
            return;
        int[] pick = (int[]) targets.elementAt(0);
        int troopIndex = 0;
        if (targets.size() < 4) {
            // pick the next troop type after the highest one in use
            byte[] usedCodes = new byte[11];
            // Each entry holds one troop type, so marking every type in the list lets the type-10
            // case search for a gap.
            usedCodes[pick[0]] = 1;
            for (int i = 1; i < targets.size(); i++) {
                int[] troop = (int[]) targets.elementAt(i);
                usedCodes[troop[0]] = 1;
                // Using >= means a later entry with an equal type wins. Entries of types 2 and 5
                // give pick 5 and troopIndex 6.
                if (troop[0] >= pick[0])
                    pick = troop;
            }
            // Type 10 has no successor, so the scan walks down instead. With entries of types 10
            // and 3, code 9 is the first unused one and is chosen. At most 3 codes are in use
            // here, so the scan always finds one.
            if (pick[0] == 10) {
                // highest unused troop type, or 0 when all are used
                for (int code = pick[0]; code >= 0; code--) {
                    if (usedCodes[code] != 1) {
                        troopIndex = code;
                        break;
                    }
                }
            } else
                troopIndex = pick[0] + 1;
        } else {
            // all slots used: reinforce the smallest troop
            for (int i = 1; i < targets.size(); i++) {
                int[] troop = (int[]) targets.elementAt(i);
                // With <=, ties go to the later entry. Counts 40, 12, 12, 30 pick the third entry.
                if (troop[1] <= pick[1])
                    pick = troop;
            }
            troopIndex = pick[0];
        }

        // The count returned here is multiplied into every cost below, and zero stops the purchase
        // before any resources are taken.
        int value = game.affordableTroops(city, troopIndex, 3, limit);
        if (value == 0)
            return;

        short[] tbCostT = (short[]) terrain.loadShortTable("ds", 1);
        // Each troop type has five costs in the order of the lines below, so type 3 reads
        // entries 15 to 19.
        int numbers = troopIndex * 5;
        city.money -= tbCostT[numbers++] * value;
        city.food -= tbCostT[numbers++] * value;
        city.wood -= tbCostT[numbers++] * value;
        city.horses -= tbCostT[numbers++] * value;
        city.copper -= tbCostT[numbers] * value;

        if (targets.size() < 4) {
            byte[] tbCostP = terrain.loadByteTable("db", 4);
            // Table db 4 holds three bytes per troop type, and the third byte becomes the entry's
            // third field, which updateTimers later raises through addDelta.
            int index = troopIndex * 3 + 2;
            int[] newTroop = new int[3];
            newTroop[0] = troopIndex;
            newTroop[1] = value;
            newTroop[2] = (int)tbCostP[index];
            targets.addElement(newTroop);
        } else {
            // pick is the same array stored in targets, so adding to it updates the list in place.
            pick[1] += value;
        }
    }

    /**
     * For each city with owner under 50, tries ten builds in a fixed order. trySpend returns true
     * both after buying and when the city is short of funds, so the chain stops at the first build
     * not already owned. At most one build is bought per city per turn.
     */
    private final void autoDeploy() {
        for (int i = 0; i < 14; i++) {
            if ((game.cities[i].owner == 127)
                || (game.cities[i].owner >= 50))
                continue;
            // Only a third of money may be spent on a build, though trySpend takes the full cost
            // from money.
            int value = game.cities[i].money / 3;
            if (trySpend(game.cities[i], value, 4, 0)
                || trySpend(game.cities[i], value, 0, 0)
                || trySpend(game.cities[i], value, 1, 0)
                || trySpend(game.cities[i], value, 2, 0)
                || trySpend(game.cities[i], value, 3, 0)
                || trySpend(game.cities[i], value, 7, 0)
                || trySpend(game.cities[i], value, 4, 1)
                || trySpend(game.cities[i], value, 7, 1)
                || trySpend(game.cities[i], value, 4, 2)
                || trySpend(game.cities[i], value, 7, 2))
                continue;
        }
    }

    /**
     * Builds a six-byte order {1, mode, target, 0, 0, 0}. Bytes 4 and 5 are filled later by
     * rerouteOrders, which re-targets only type-1 orders.
     */
    private final void addOrder(int mode, int target) {
        byte[] action = new byte[6];
        action[0] = 1;
        action[1] = (byte)mode;
        action[2] = (byte)target;
        game.orders.addElement(action);
        game.refreshGeneral(target);
    }

    /**
     * Returns -1 for any point off the map. The width comes from row 0, so the map is treated as
     * rectangular with at least one row.
     */
    private static byte tileAt(byte[][] map, int x, int y) {
        if (0 <= x && x < map[0].length && 0 <= y && y < map.length)
            return map[y][x];
        else
            return -1;
    }

    /**
     * Accepts a tile within Manhattan distance 5 of origin whose value passes
     * BattleCanvas.isSiegeType. The distance test runs first.
     */
    private final boolean isValidTile(byte[][] map, byte[] origin, int x, int y) {
        int distance = GameUtil.abs(origin[0] - x)
            + GameUtil.abs(origin[1] - y);
        if (distance > 5)
            return false;

        byte tile = tileAt(map, x, y);

        return BattleCanvas.isSiegeType(tile);
    }

    /**
     * Searches square rings of radius 1 to 4 around origin: the bottom row, then the top row, then
     * the left and right columns, with j walking each side. It returns the first hit packed as x
     * in the high 16 bits and y in the low bits, or -1 if nothing is found. Ring corners beyond
     * distance 5, such as (4, 4) offsets, always fail isValidTile.
     */
    private final int findNearbyTile(byte[][] map, byte[] origin) {
        for (int i = 1; i < 5; i++) {
            for (int j = 0; j <= i * 2; j++) {
                int x = origin[0] - i + j;
                int y = origin[1] + i;
                if (isValidTile(map, origin, x, y))
                    return ((int)x << 16) | y;
                y = origin[1] - i;
                if (isValidTile(map, origin, x, y))
                    return ((int)x << 16) | y;
                x = origin[0] - i;
                y = (origin[1] - i) + j;
                if (isValidTile(map, origin, x, y))
                    return ((int)x << 16) | y;
                x = origin[0] + i;
                if (isValidTile(map, origin, x, y))
                    return ((int)x << 16) | y;
            }
        }

        return -1;
    }

    private final void rerouteOrders() {
        // Works on a copy so the +10 marks below never change game.terrainMap.
        byte[][] map = new byte[game.terrainMap.length][game.terrainMap[0].length];
        for (int i = 0; i < game.terrainMap.length; i++) {
            System.arraycopy(game.terrainMap[i], 0, map[i], 0, map[i].length);
        }

        for (int i = 0; i < 14; i++) {
            int len = game.cities[i].itemsO.size();
            for (int j = 0; j < len; j++) {
                byte[] position = (byte[]) game.cities[i].itemsO.elementAt(j);
                // Raising each pending-effect tile by 10 changes the value isSiegeType sees, so
                // these tiles read differently during the search.
                map[position[1]][position[0]] += 10;
            }
        }

        // Orders are handled in list order. Each chosen tile is marked before the next search, so
        // two orders in this pass do not land on the same value unchanged.
        for (int i = 0; i < game.orders.size(); i++) {
            byte[] action = (byte[]) game.orders.elementAt(i);
            if (action[0] != 1)
                continue;
            General subject = game.generals[action[2]];
            int newTarget = findNearbyTile(map, subject.position);
            // When no tile is found, the general's home city coordinates come from db 5, which
            // holds two bytes per city (x at 2c, y at 2c + 1).
            if (newTarget == -1) {
            	byte[] tbSquadT = terrain.loadByteTable("db", 5);
                byte cityOwner = game.generals[action[2]].cityIndex;
                if ((tbSquadT[((int)cityOwner << 1)] != subject.position[0])
                    || (tbSquadT[((int)cityOwner << 1) + 1] != subject.position[1])) {
                    // A general away from home gets a type-3 order with byte 3 set to 1, aimed at
                    // his city's coordinates.
                    action[0] = 3;
                    action[3] = 1;
                    newTarget = ((int)tbSquadT[((int)cityOwner << 1)]
                                 << 16)
                        | tbSquadT[((int)cityOwner << 1) + 1];
                } else {
                    // action[1] is used as a faction code to find the army that holds the general
                    // in itemsJ.
                    int cityIdx = game.findArmyIndex(action[1]);
                    int idx = BattleCanvas.indexOfEntry(game.armies[1][cityIdx].itemsJ,
                                               action[2]);
                    // A general already home is detached: he moves from the army's itemsJ into his
                    // city's garrison and attached is cleared.
                    game.armies[1][cityIdx].itemsJ.removeElementAt(idx);
                    game.cities[cityOwner].itemsT.addElement(game.generals[action[2]]);
                    (game.generals[action[2]]).attached = false;
                    game.orders.removeElementAt
                        (i);
                    // Stepping i back keeps the loop on the order that slid into the removed slot.
                    i--;
                    continue;
                }
            } else
                map[newTarget & 0xFFFF][newTarget >> 16] += 10;
            // Coordinates are stored as bytes, the same form as the position arrays they come
            // from.
            action[4] = (byte)((int)newTarget >> 16);
            action[5] = (byte)(newTarget & 0xFFFF);
        }
    }

    /**
     * Shrinks each unit by the worst payable share among the resources its type costs. percent
     * starts at 10, so shares above 10 never raise a count. Example: count 25, shares money 6 and
     * food 12, both costed, gives percent 6 and a new count of 25 * 6 / 10 = 15, with 10 added to
     * the returned total. The survivors' full upkeep is added to unitLosses.
     */
    private static int applyLosses(Vector gUnits, int[] percentages, int[] unitLosses,
                                   short[] tbCostT) {
        int used = 0;
        for (int i = 0; i < gUnits.size(); i++) {
            int[] unit = (int[]) gUnits.elementAt(i);
            int numbers = unit[0] * 5;
            int percent = 10;
            for (int j = 0; j < 5; j++) {
                // A zero cost in the table means this type does not use that resource, so that
                // resource's share is ignored.
                if (tbCostT[numbers + j] == 0)
                    continue;
                if (percentages[j] < percent)
                    percent = percentages[j];
            }
            used += unit[1];
            unit[1] = unit[1] * percent / 10;
            used -= unit[1];
            if (unit[1] != 0) {
                for (int j = 0; j < 5; j++)
                    unitLosses[j] += tbCostT[numbers++] * unit[1];
            } else {
                // A unit reduced to zero is dropped, and i steps back so the next entry is not
                // skipped.
                gUnits.removeElementAt(i);
                i--;
            }
        }

        return used;
    }

    /**
     * Adds count times per-unit cost to each of the five columns, using five table entries per
     * type as in distributeUnits.
     */
    private static void accumulateStats(Vector gUnits, int[] unitCounts,
                                        short[] tbCostT) {
        for (int i = 0; i < gUnits.size(); i++) {
            int[] unit = (int[]) gUnits.elementAt(i);
            int from = 5 * unit[0];
            for (int j = 0; j < 5; j++)
                unitCounts[j] += tbCostT[from++] * unit[1];
        }
    }

    /**
     * Totals each city's upkeep from its garrison, from armies in either row whose flagK is the
     * city and whose faction owns it, and from those armies' attached generals based at the city's
     * flagK. The totals are saved in unitStats. Cities owned by armies[0][0].faction then pay that
     * upkeep: in full when nothing is short, otherwise by shrinking units with applyLosses and
     * paying only for the survivors, followed by a warning message.
     */
    private final void computeGarrisons() {
        short[] tbCostT = (short[]) terrain.loadShortTable("ds", 1);
        int deserted = 0;
        String deserters = null;
        unitStats = new int[14][5];
        // Cities with owner 127 are skipped and keep all-zero rows in unitStats.
        for (int i = 0; i < 14; i++) {
            if (game.cities[i].owner == 127)
                continue;
            int[] unitCount = new int[5];
            for (int j = 0; j < game.cities[i].itemsT.size(); j++) {
                General g = (General) game.cities[i].itemsT.elementAt(j);
                accumulateStats(g.units, unitCount, tbCostT);
            }
            for (int k = 0; k < 2; k++) {
                for (int j = 0; j < game.armies[k].length; j++) {
                    if (game.armies[k][j].flagK != i)
                        continue;
                    if (game.armies[k][j].faction != game.cities[i].owner)
                        continue;
                    accumulateStats(game.armies[k][j].itemsA, unitCount,
                                    tbCostT);
                    for (int g = 0; g < game.armies[k][j].itemsJ.size(); g++) {
                        General gs = (General) game.armies[k][j].itemsJ.elementAt(g);
                        // Attached generals are matched against the city's flagK, not against the
                        // loop index i.
                        if (gs.cityIndex != game.cities[i].flagK)
                            continue;
                        accumulateStats(gs.units, unitCount, tbCostT);
                    }
                }
            }
            System.arraycopy(unitCount, 0, unitStats[i], 0,
                             unitStats[i].length);
            // Only cities whose owner equals armies[0][0].faction pay upkeep here. The others only
            // record their totals in unitStats.
            if (game.cities[i].owner != game.armies[0][0].faction)
                continue;
            // lack is a bit set, and bit n marks column n as short. It is read bit by bit below to
            // name the resources in the warning.
            int lack = game.getResourceShortage(i, unitCount);
            if (lack == 0) {
                // With no shortage, the full totals are subtracted and nothing shrinks.
                game.subtractStats(i, unitCount);
                continue;
            }
            // share of upkeep that can be paid, in tenths
            int[] percentages = new int[5];
            // Each share is stock * 10 / need, so money 300 against a need of 500 gives 6, and
            // units that cost money keep six tenths. The five slots follow the order money, food,
            // wood, horses, copper, as in unitStats, the columns of table ds 1 and the lack bits.
            if (unitCount[0] > 0)
                percentages[0] = (game.cities[i].money * 10)
                    / unitCount[0];

            if (unitCount[1] > 0)
                percentages[1] = (game.cities[i].food * 10)
                    / unitCount[1];

            if (unitCount[2] > 0)
                percentages[2] = (game.cities[i].wood * 10)
                    / unitCount[2];

            if (unitCount[3] > 0)
                percentages[3] = (game.cities[i].horses * 10)
                    / unitCount[3];

            if (unitCount[4] > 0)
                percentages[4] = (game.cities[i].copper * 10)
                    / unitCount[4];

            // unitLosses collects the upkeep of what survives, and only that is subtracted.
            int[] unitLosses = new int[5];
            for (int j = 0; j < game.cities[i].itemsT.size(); j++) {
                General g = (General) game.cities[i].itemsT.elementAt(j);
                g.troops -= applyLosses(g.units, percentages, unitLosses,
                                        tbCostT);
            }
            for (int k = 0; k < 2; k++) {
                for (int j = 0; j < game.armies[k].length; j++) {
                    if (game.armies[k][j].flagK != i)
                        continue;
                    if (game.armies[k][j].faction != game.cities[i].owner)
                        continue;
                    game.armies[k][j].troops -= applyLosses(game.armies[k][j].itemsA,
                                                       percentages,
                                                       unitLosses, tbCostT);
                    for (int g = 0; g < game.armies[k][j].itemsJ.size(); g++) {
                    	General gs = (General)game.armies[k][j].itemsJ
                            .elementAt(g);
                        if (gs.cityIndex != game.cities[i].flagK)
                            continue;
                        gs.troops -= applyLosses(gs.units,
                                                 percentages,
                                                 unitLosses, tbCostT);
                    }
                }
            }
            game.subtractStats(i, unitLosses);
            if (game.cities[i].owner != game.armies[0][0].faction)
                continue;
            // Reset for each city so the separator is placed only between names within one
            // message.
            deserted = 0;

            // The city name comes from info table 3 using the city's flagK.
            deserters = "警告！"
                        + terrain.loadText("info", 3, game.cities[i].flagK);
            deserters += "军用";
            // The five labels follow the same column order as the lack bits.
            String[] labels = {
            		"金钱", "粮草", "木材", "马匹", "铜矿"
            };
            for (int i0 = 0; i0 < 5; i0++) {
                if (((lack >> i0) & 1) != 1)
                    continue;
                if (deserted > 0)
                    deserters += "、";
                deserters += labels[i0];
                deserted++;
            }

            terrain.showMessage(deserters + "不足，有逃兵现象！");
        }
        // deserters becomes non-null once any city has posted a warning, and refreshAll runs only
        // when none did this turn.
        if (deserters == null) {
            game.refreshAll();
        }
    }

    // false when already built; true when bought or when funds are short
    private final boolean trySpend(RecordState city, int budget, int mode, int level) {
        // Modes 0 to 3 are single flags equal to 1 once built. Modes 4 and 7 store a level, where
        // 127 means none. A stored level at or above the requested one counts as built: with flagB
        // 1, levels 0 and 1 return false and level 2 goes on.
        switch (mode) {
        case 0:
            if (city.flagS == 1)
                return false;
            break;
        case 1:
            if (city.flagH == 1)
                return false;
            break;
        case 2:
            if (city.flagI == 1)
                return false;
            break;
        case 3:
            if (city.flagC == 1)
                return false;
            break;
        case 7:
            if ((city.flagQ != 127) && (city.flagQ >= level))
                return false;
            break;
        case 4:
            if ((city.flagB != 127) && (city.flagB >= level))
                return false;
            break;
        }
        int[] tbCostQ = terrain.loadIntTable("di", 1);
        // Each (mode + level) selects a row of five costs. The calls in autoDeploy use rows 0 to 9
        // once each; for example, mode 4 level 2 reads entries 30 to 34. The columns run food,
        // horses, money, wood, copper, which differs from table ds 1.
        int i = (mode + level) * 5;
        // Each shortfall returns true without spending, which still ends the autoDeploy chain for
        // this city.
        if (city.food < tbCostQ[i])
            return true;

        if (city.horses < tbCostQ[i + 1])
            return true;

        if (budget < tbCostQ[i + 2])
            return true;

        if (city.wood < tbCostQ[i + 3])
            return true;

        if (city.copper < tbCostQ[i + 4])
            return true;

        // The flag or level is recorded first, then all five costs are deducted in table column
        // order.
        switch (mode) {
        case 0:
            city.flagS = 1;
            break;
        case 1:
            city.flagH = 1;
            break;
        case 2:
            city.flagI = 1;
            break;
        case 3:
            city.flagC = 1;
            break;
        case 7:
            // Storing the level means later calls at this or lower levels return false.
            city.flagQ = (byte) level;
            break;
        case 4:
            city.flagB = (byte) level;
            break;
        }
        city.food -= tbCostQ[i++];
        city.horses -= tbCostQ[i++];
        city.money -= tbCostQ[i++];
        city.wood -= tbCostQ[i++];
        city.copper -= tbCostQ[i++];

        return true;
    }

    private final void triggerTurnEvent() {
        // The years 206 to 209 are yearOffset values 10 to 13. moveOfficer also requires
        // game.month to equal its last argument.
        switch (game.yearOffset + 196) {
        case 206:
        	this.moveOfficer(34, 23, 3);
            return;
        case 207:
        	this.moveOfficer(36, 23, 8);
            return;
        case 208:
        	this.moveOfficer(33, 23, 4);
            return;
        case 209:
        	this.moveOfficer(37, 23, 10);
            return;
        }
    }

    private final boolean isEvent(int year, int month) {
        // The year is 196 + yearOffset, so 0xCE (206) is yearOffset 10.
        if (((game.yearOffset + 196) == year)
            && (game.month == month))
            return true;
        return false;
    }

    /**
     * Three dated events involving faction 23. In year 206, month 3, generals 24, 29 and 30
     * receive orders toward city 8 or toward armies[0][0]'s flagK city, depending on who owns city
     * 8. In 207, month 1, generals 25 and 28 get type-5 orders. In 208, month 8, generals 25 and
     * 26 are sent to city 0 or 4.
     */
    private final void triggerStoryA() {
        byte[] tbSquadT = (byte[]) terrain.loadByteTable("db", 5);
        if (isEvent(0xCE, 3)) {
            if (game.cities[8].owner == 127) {
            	// db 5 holds two bytes per city, so entries 16 and 17 are city 8's coordinates.
            	this.setOrder(4, 23, 24, 0, tbSquadT[16], tbSquadT[17]);
            	this.setOrder(4, 23, 29, 0, tbSquadT[16], tbSquadT[17]);
            	this.setOrder(4, 23, 30, 0, tbSquadT[16], tbSquadT[17]);
            } else if (game.cities[8].owner >= 50) {
                byte cityOwner = game.armies[0][0].flagK;
                // This branch uses type 2 with time 3, aiming at the coordinates of armies[0][0]'s
                // flagK city.
                this.setOrder(2, 23, 24, 3, tbSquadT[cityOwner * 2],
                                     tbSquadT[cityOwner * 2 + 1]);
                this.setOrder(2, 23, 29, 3, tbSquadT[cityOwner * 2],
                                     tbSquadT[cityOwner * 2 + 1]);
                this.setOrder(2, 23, 30, 3, tbSquadT[cityOwner * 2],
                                     tbSquadT[cityOwner * 2 + 1]);
            }
        } else if (isEvent(0xCF, 1)) {
            // 127 marks an empty slot, and the event stops when neither general 18 nor 19 is in
            // faction 0.
            byte[] squadCaptives = {
                127, 127
            };
            if ((game.generals[18] != null)
                && (game.generals[18].faction == 0))
                squadCaptives[0] = 18;
            if ((game.generals[19] != null)
                && (game.generals[19].faction == 0))
                squadCaptives[1] = 19;
            if ((squadCaptives[0] == 127)
                && (squadCaptives[1] == 127))
                return;
            boolean result = false;
            String result1 = null;
            // For type 5, the last two order bytes carry the captive general indexes rather than
            // coordinates.
            if (setOrder(5, 23, 25, 0,
                                 squadCaptives[0], squadCaptives[1])) {
                game.refreshGeneral(25);
                result1 = "张飞";
                result = true;
            }
            if (setOrder(5, 23, 28, 0,
                                 squadCaptives[0], squadCaptives[1])) {
                game.refreshGeneral(28);
                // The separator is added only when the first name is already present.
                if (result)
                    result1 += "、";
                else
                    result1 = "";
                result1 += "糜竺";
                result = true;
            }
            if (!result)
                return;

            terrain.showMessage(result1
                                         + "援助江夏剿灭叛匪！");
        } else if (isEvent(0xD0, 8)) {
        	byte[]  lbSquadC = terrain.loadByteTable("db", 5);
            int escapeTo = 127;
            int cityIdx = game.findArmyIndex(23);
            // When faction 23 has no army, nothing is ordered.
            if (cityIdx == 127) {
                if (game.generals[23] != null)
                    return;
            } else {
                // Leaders flee to city 0 or, failing that, city 4, provided its owner is under 50.
                // If neither qualifies, nobody moves.
                if (game.cities[0].owner < 50)
                    escapeTo = 0;
                else if (game.cities[4].owner < 50)
                    escapeTo = 4;
                if (escapeTo == 127)
                    return;

                setOrder(4, 23, 25, 0, lbSquadC[(escapeTo * 2)],
                                lbSquadC[(escapeTo * 2 + 1)]);
                setOrder(4, 23, 26, 0, lbSquadC[(escapeTo * 2)],
                        lbSquadC[(escapeTo * 2 + 1)]);
            }
        }
    }

    /**
     * Dated events involving factions 0, 1 and 2. In 207, month 1, generals 18 and 19 turn on city
     * 1. In 208, month 1, city 1's governor 16 is removed. In 208, month 8, faction 0's army
     * passes to general 2 or dissolves, and general 1 forms a new army at city 1 that general 21
     * may join. In 208, month 9, generals are sent toward cities 2 and 4.
     */
    private final void triggerStoryB() {
        byte[] tbSquadT = (byte[]) terrain.loadByteTable("db", 5);
        if (isEvent(0xCF, 1)) {
            String result = null;
            if ((game.generals[18] != null)
                && (game.generals[18].faction == 0)) {
                result = "张武";
                // targetCity 0 is compared with the general's faction in setOrder, so only
                // faction-0 generals get this order. Entries 2 and 3 of db 5 are city 1's
                // coordinates.
                setOrder(6, 0, 18, 0,
                        tbSquadT[2], tbSquadT[3]);
                game.refreshGeneral(18);
            }
            if ((game.generals[19] != null)
                && (game.generals[19].faction == 0)) {
                if (result != null)
                    result += "、";
                else
                    result = "";
                result += "陈孙";
                setOrder(6, 0, 19, 0,
                        tbSquadT[2], tbSquadT[3]);
                game.refreshGeneral(19);
            }
            if (result == null)
                return;

            terrain.showMessage(result
                                         + "叛变攻打江夏！");
        } else if (isEvent(0xD0, 1)) {
            if (game.cities[1].owner >= 50)
                return;

            if (game.generals[16] == null)
                return;

            if (game.cities[1].governor != 16)
                return;
            int idx = BattleCanvas.indexOfEntry(game.cities[1].itemsT, 16);
            game.cities[1].itemsT.removeElementAt(idx);
            // General 16 leaves the garrison and the generals array, then general 1 of faction 0
            // is ordered to city 1.
            game.generals[16] = null;
            setOrder(4, 0, 1, 0, tbSquadT[2],
                    tbSquadT[3]);

        } else if (isEvent(0xD0, 8)) {
            int cityIndex = game.findArmyIndex(0);
            if (cityIndex == 127)
                return;

            terrain.showMessage("刘表病死！");
            if (game.generals[2] != null) {
                terrain.showMessage("刘琮继任刘表主君之位！");
                // The army led by general 2 takes over the old army's cities and attached
                // generals, with owners set to 2, and replaces it in the same armies[1] slot.
                game.setGroupOwner(game.armies[1][cityIndex].itemsE, (byte)2);
                SessionState temp = BattleCanvas.armyLedBy(game.generals[2]);
                temp.itemsE = game.armies[1][cityIndex].itemsE;
                game.setTroopOwner(game.armies[1][cityIndex].itemsJ, (byte)2);
                temp.itemsJ =game.armies[1][cityIndex].itemsJ;
                game.armies[1][cityIndex] = temp;
                game.removeGeneral(2, true);
            } else {
                // Without general 2, the cities are marked with owner 127 and the army is removed.
                game.setGroupOwner(game.armies[1][cityIndex].itemsE, (byte)127);
                game.removeArmy(cityIndex, true);
            }
            if (game.generals[1] == null)
                return;
            terrain.showMessage("刘琦在江夏自立为君主！");
            // armies[1] is a fixed-size array, so a new army is added by copying into an array one
            // longer.
            SessionState[] armies = new SessionState[game.armies[1].length + 1];
            int len = game.armies[1].length;
            for (int i = 0; i < len; i++)
                armies[i] = game.armies[1][i];
            armies[len] = BattleCanvas.armyLedBy(game.generals[1]);
            game.removeGeneral(1, true);
            (armies[len]).flagK = 1;
            // City 1 is taken out of its previous group before it joins the new army's itemsE.
            game.removeFromGroup(1);
            game.cities[1].owner = 1;
            (armies[len]).itemsE.addElement(game.cities[1]);
            game.armies[1] = armies;
            if (game.generals[21] == null)
                return;

            terrain.showMessage("刘先投靠到刘琦帐下！");
            // If general 21 governs city 2, the whole city with its garrison and itemsR lists
            // changes to owner 1. Otherwise only general 21 joins city 1's garrison.
            if (game.cities[2].governor == 21) {
                game.removeFromGroup(2);
                (armies[len]).itemsE.addElement(game.cities[2]);
                game.cities[2].owner = 1;
                game.setTroopOwner(game.cities[2].itemsT, (byte)1);
                game.setTroopOwner(game.cities[2].itemsR, (byte)1);
            } else {
                game.removeGeneral(21, false);
                game.cities[1].itemsT.addElement(game.generals[21]);
            }
        } else if (isEvent(0xD0, 9)) {
            if (game.cities[2].owner == 1) {
                // The refresh is done here because setOrder refreshes only orders it newly adds,
                // not ones it rewrites.
                if (setOrder(2, 2, 3, 3,
                                    tbSquadT[4], tbSquadT[5]))
                	game.refreshGeneral(3);

                if (setOrder(2, 2, 4, 3,
                                    tbSquadT[4], tbSquadT[5]))
                	game.refreshGeneral(4);

                if (setOrder(2, 2, 5, 3,
                                    tbSquadT[4], tbSquadT[5]))
                	game.refreshGeneral(5);
            }
            if (game.cities[4].owner == 2)
                if (setOrder(2, 1, 20, 3,
                                    tbSquadT[8], tbSquadT[9]))
                	game.refreshGeneral(20);
        }
    }

    /**
     * Sets the order for one general of faction targetCity, which is compared to the general's
     * faction. It returns false when the general is missing or in another faction. An existing
     * order with the same faction and actor is rewritten in place and keeps its position;
     * otherwise a new one is appended.
     */
    private final boolean setOrder(int type, int targetCity, int actor, int time, int x, int y) {
        if (game.generals[actor] == null)
            return false;
        if (game.generals[actor].faction != targetCity)
            return false;
        // Only the first message entry with a nonzero tag for this actor is removed.
        for (int i = 0; i < game.messageQueue.size(); i++) {
            int[] event = (int[]) game.messageQueue.elementAt(i);
            if (event[0] == 0)
                continue;
            if (event[2] != actor)
                continue;
           game.messageQueue.removeElementAt(i);
            break;
        }

        for (int i = 0; i < game.orders.size(); i++) {
            byte[] order = (byte[]) game.orders.elementAt(i);
            if (order[1] != targetCity)
                continue;
            if (order[2] != actor)
                continue;
            order[0] = (byte)type;
           order[3] = (byte)time;
           order[4] = (byte)x;
           order[5] = (byte)y;
           return true;
        }
        byte[] order = new byte[6];
        order[0] = (byte)type;
        order[1] = (byte)targetCity;
        order[2] = (byte)actor;
        order[3] = (byte)time;
        order[4] = (byte)x;
        order[5] = (byte)y;
       game.orders.addElement(order);
        game.refreshGeneral(actor);
        return true;
    }

    /**
     * Acts only in the given month, for an existing general not already in faction city. It adds
     * him to the garrison of that faction's flagK city, announces the move when he came from
     * armies[0][0]'s faction, and then removes him from his previous list.
     */
    private final void moveOfficer(int officer, int city, int month) {
        if (month != game.month)
            return;
        if (game.generals[officer] == null)
            return;
        if (game.generals[officer].faction == city)
            return;

        int cityInd = game.findArmyIndex(city);
        int master = game.armies[1][cityInd].flagK;
        game.cities[master].itemsT
            .addElement(game.generals[officer]);
        if (game.generals[officer].faction == game.armies[0][0].faction) {
            String name = terrain.loadText("info", 5,
                                     game.generals[officer].number);
            name += "叛变到";
            name += terrain.loadText("info", 5, city);
            name += "部";
            terrain.showMessage(name);
        }
        // Faction 127 generals are held in their city's itemsR, attached generals in an army's
        // itemsJ, and the rest in their city's garrison.
        if (game.generals[officer].faction == 127) {
            int i = (game.generals[officer]).cityIndex;
            int idx = BattleCanvas.indexOfEntry(game.cities[i].itemsR, officer);
            (game.cities[i].itemsR).removeElementAt(idx);
        } else if ((game.generals[officer]).attached) {
            int cityCode = 1;
            int c = -1;
            // Factions of 50 and above are looked up in armies[0][0], and the others through
            // findArmyIndex in armies[1].
            if (game.generals[officer].faction >= 50) {
                cityCode = 0;
                c = 0;
            } else
                c = game.findArmyIndex(game.generals[officer].faction);
            int idx = BattleCanvas.indexOfEntry(game.armies[cityCode][c].itemsJ, officer);
            (game.armies[cityCode][c]).itemsJ.removeElementAt(idx);
        } else {
            int i = (game.generals[officer]).cityIndex;
            int idx = BattleCanvas.indexOfEntry(game.cities[i].itemsT, officer);
            (game.cities[i]).itemsT.removeElementAt(idx);
            // A city whose garrison becomes empty is removed from its group.
            if ((game.cities[i]).itemsT.size() == 0) {
            	game.removeFromGroup(i);
            }
        }

    }

    /**
     * StoryB runs first, so in the shared year 208, month 8, its army changes for faction 0 are
     * already in place when StoryA runs.
     */
    private final void triggerEvents() {
    	this.triggerStoryB();
    	this.triggerStoryA();
    }

    /**
     * Adds the same amount to the third field of every troop entry.
     */
    private static void addDelta(Vector items, int morale) {
        for (int i = 0; i < items.size(); i++) {
            int[] troop = (int[]) items.elementAt(i);
            troop[2] += morale;
        }
    }

    /**
     * Starts at row 1, so only armies[1] are updated. For each army, its own units, the garrison
     * generals of every city it holds and its attached generals get a random raise to the units'
     * third field and to morale, then morale goes through GameUtil.adjust with 0.
     */
    private final void updateTimers() {
        for (int i = 1; i < 2; i++) {
            for (int j = 0; j < game.armies[i].length; j++) {
                addDelta(game.armies[i][j].itemsA,
                         GameUtil.randomInt(4, System.currentTimeMillis()) + 1);
                // Seed offsets of 1000, 200 and 700 give morale draws a different seed from the
                // unit draws made in the same millisecond.
                game.armies[i][j].morale += GameUtil.randomInt(2, System.currentTimeMillis() + 1000) + 1;
                game.armies[i][j].morale = GameUtil.adjust(game.armies[i][j].morale, 0);
                for (int k = 0; k < game.armies[i][j].itemsE.size(); k++) {
                    RecordState city = (RecordState) game.armies[i][j].itemsE
                        .elementAt(k);
                    for (int g = 0; g < city.itemsT.size(); g++) {
                        General gs = (General) city.itemsT.elementAt(g);
                        addDelta(gs.units,
                                 GameUtil.randomInt(4, System.currentTimeMillis()) + 1);
                        gs.morale += GameUtil.randomInt(2, System.currentTimeMillis() + 200) + 1;
                        gs.morale = GameUtil.adjust(gs.morale, 0);
                    }
                }

                for (int g = 0; g < game.armies[i][j].itemsJ.size();
                     g++) {
                    General gs = (General) game.armies[i][j].itemsJ
                        .elementAt(g);
                    addDelta(gs.units,
                             GameUtil.randomInt(4, System.currentTimeMillis()) + 1);
                    gs.morale += GameUtil.randomInt(2, System.currentTimeMillis() + 700) + 1;
                    gs.morale = GameUtil.adjust(gs.morale, 0);
                }
            }
        }
    }

    /**
     * Owner codes map to a net change of 1, 0, 3 or -2 after subtracting 2. growthRate gets the
     * full change and flagE gets half, truncated toward zero: owner 23 gives 3 and 1, and an
     * unlisted owner gives -2 and -1.
     */
    private final void scaleCities() {
        int add = 0;
        for (int i = 0; i < 14; i++) {
            if (game.cities[i].owner == 127)
                continue;
            switch (game.cities[i].owner) {
            case 0:
                add = 3;
                break;
            case 38:
            case 41:
            case 44:
            case 46:
                add = 2;
                break;
            case 23:
                add = 5;
                break;
            default:
                add = 0;
                break;
            }
            add -= 2;
            game.cities[i].growthRate = GameUtil.adjust(game.cities[i].growthRate, add);
            (game.cities[i]).flagE = GameUtil.adjust((game.cities[i]).flagE,
                                  add / 2);
        }
    }

    /**
     * Growth is population / 6000 times growthRate, so 60000 at rate 3 adds 10 * 3 = 30, and
     * anything under 6000 adds nothing. A negative growthRate shrinks the population. Cities above
     * one billion stop changing.
     */
    private final void growCounts() {
        int add;
        for (int i = 0; i < 14; i++) {
            if (game.cities[i].population > 1000000000)
                continue;
            add = game.cities[i].population / 6000;
            add = add * game.cities[i].growthRate;
            game.cities[i].population += add;
        }
    }

    public final void init() {
        queueInitialOrders();
    }

    /**
     * Order matters here. Tile effects add resources before upkeep is charged. computeGarrisons
     * fills unitStats for assignTroops. autoDeploy spends on buildings before troops are bought.
     * StoryB runs before StoryA. growCounts uses the growthRate that scaleCities has just set.
     */
    public final void runTurn() {
        game.turnState = 0;

        applyPendingEffects();

        scaleCities();

        computeGarrisons();

        updateTimers();

        autoDeploy();

        assignTroops();

        triggerTurnEvent();

        triggerEvents();

        rerouteOrders();

        growCounts();
    }
}
