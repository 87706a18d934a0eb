/*
 * Models one work spot of the shop and applies a player action to it through tryPlace. The spot
 * can be an entry of CoffeeShop.stations, a stocked slot, CoffeeShop.bin or CoffeeShop.backRoom.
 * tryPlace reads and writes two shared hands, CoffeeShop.pickupLeft and pickupRight; each hand
 * holds 0 when empty, an item kind, or 990 plus a Placement index when a whole order is carried.
 * Stations take a customer's tray and collect held items into trayState through resolveTray and
 * canAddToTray until the last cell fills and the customer pays. Other slots go through phase 1
 * while tick counts delay down, then become ready and upgrade an item in the target order; tick
 * needs elapsed milliseconds every frame.
 */
import javax.microedition.lcdui.Image;

public final class TraySlot {
    /**
     * Customers whose slot equals this value are the ones served here; customers the player picks
     * up get slot 0 instead.
     */
    public int side;
    /**
     * Index of the Placement this slot prepares for, set when a carried order is dropped here.
     */
    public int target;
    /**
     * Indexed by kind in tick to choose which CoffeeShop icon position the effect spawns at.
     */
    public static final int[] spriteFrames = new int[]{0, 0, 6, 9, 11, 0, 0, 0, 0, 0, 0, 4, 7, 10};
    public static int defaultDelay = 200;
    /**
     * Switched on by canAddToTray and off again by countOnTray, so trace lines print for one tray
     * check at a time.
     */
    static boolean debugTrace = false;
    public static final int[] kindCounts = new int[]{0, 0, 0, 0, 2, 0, 3, 2, 1, 3, 2, 3};
    public static Image[] frontImages = new Image[12];
    public static Image[] backImages = new Image[12];
    /**
     * 0 idle, 1 preparing while delay runs down, 2 ready to hand out; tick moves 1 to 2.
     */
    public int phase = 0;
    /**
     * Milliseconds of preparation left, loaded from lane and reduced by tick.
     */
    public int delay;
    /**
     * Written to CoffeeShop.pauseTimer when preparation starts and when a lane-0 slot hands
     * something out; altReturn is used when lane is positive.
     */
    public int returnTo;
    public int altReturn;
    public int kind = 0;
    /**
     * Preparation time in milliseconds; 0 marks a slot that starts ready and never counts down.
     */
    public int lane;
    /**
     * Items left to hand out; maxCount is the refill value that reset and the kind+10 return
     * restore.
     */
    public int count;
    public int maxCount;
    public int extra = 0;
    public int extra2 = 0;
    /**
     * Items the current order asks for, the same array as that Placement's tray rather than a
     * copy.
     */
    public int[] tray;
    /**
     * Filled cells of the order, written from index 0 upward; the same array as the Placement's
     * counts.
     */
    public int[] trayState;
    /**
     * Millisecond accumulator that spawns one effect every 100 ms while tick animates.
     */
    public int animTicks;

    public TraySlot() {
    }

    /**
     * reset() runs before any field is assigned, so it sees lane 0 and maxCount 0: phase ends at
     * 2, and count is then set from the argument whatever lane is.
     */
    public TraySlot(int kind, int lane, int count, int returnTo, int altReturn, int extra, int extra2, int side) {
        reset();
        this.side = side;
        this.kind = kind;
        this.lane = lane;
        this.count = count;
        maxCount = count;
        this.returnTo = returnTo;
        this.altReturn = altReturn;
        this.extra = extra;
        this.extra2 = extra2;
    }

    /**
     * Refills count and sets phase: lane-0 slots start ready, the others stay idle until an order
     * is dropped on them.
     */
    public final void reset() {
        phase = 0;
        if (lane == 0) {
            phase = 2;
        }
        delay = 0;
        count = maxCount;
    }

    /**
     * True when some station's front customer has finished ordering (orderMeter 0) and wants an
     * item from 2 to 7, or when the target Placement's tray holds such an item.
     */
    private boolean hasCoffeeOrder() {
        for (int idx = 0; idx < 3; idx++) {
            if (CoffeeShop.stations[idx] != null && CoffeeShop.lines[idx].size() != 0) {
                Customer cust;
                // Customers still ordering, or without a tray, are skipped.
                if ((cust = (Customer) CoffeeShop.lines[idx].firstElement()).orderMeter != 0 || cust.queueEntry.tray == null) continue;
                for (int j = 0; j < cust.queueEntry.tray.length; j++) {
                    if (cust.queueEntry.tray[j] >= 2 && cust.queueEntry.tray[j] <= 7) {
                        return true;
                    }
                }
            }
        }
        // find the placement this slot is working for
        Placement pl = null;
        for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != target; idx++) {
        }
        // Falls back to the order this slot itself prepares for.
        for (int idx = 0; idx < pl.tray.length; idx++) {
            if (pl.tray[idx] >= 2 && pl.tray[idx] <= 7) {
                return true;
            }
        }
        return false;
    }

    // Held values of 990 and above stand for a carried placement (990 + its index).
    public final boolean tryPlace(int value) {
        // Only the station whose CoffeeShop.stations entry is this slot runs this block; other
        // slots go straight past the loop.
        for (int s = 0; s < 3; s++) {
            if (CoffeeShop.stations[s] == null || this != CoffeeShop.stations[s]) continue;
            // Empty line: a carried order is seated here at the front, both hands are freed and
            // its tray is adopted; with nothing carried the action still succeeds and changes
            // nothing.
            if (CoffeeShop.lines[s].size() == 0) {
                if (CoffeeShop.pickupLeft >= 990) {
                    Placement pl = null;
                    for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != CoffeeShop.pickupLeft - 990; idx++) {
                    }
                    pl.unit.slot = side;
                    CoffeeShop.lines[s].insertElementAt(pl.unit, 0);
                    CoffeeShop.pickupRight = 0;
                    CoffeeShop.pickupLeft = 0;
                    tray = pl.tray;
                    pl.active = false;
                    trayState = pl.counts;
                    pl.unit.line = s;
                }
                return true;
            }
            Customer cust = (Customer) CoffeeShop.lines[s].firstElement();
            // The front customer has an order but this station holds no tray yet, so the carried
            // order goes in front of them and its tray is taken over.
            if (CoffeeShop.pickupLeft >= 990 && cust.queueEntry.tray != null && tray == null) {
                Placement pl = null;
                for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != CoffeeShop.pickupLeft - 990; idx++) {
                }
                pl.unit.slot = side;
                CoffeeShop.lines[s].insertElementAt(pl.unit, 0);
                CoffeeShop.pickupRight = 0;
                CoffeeShop.pickupLeft = 0;
                tray = pl.tray;
                pl.active = false;
                trayState = pl.counts;
                pl.unit.line = s;
                return true;
            }
            // The station is busy with a finished order: the carried order is swapped in, and the
            // Placement that is the front customer's queueEntry is removed from the line and
            // becomes the carried order (both hands 990 plus its index).
            if (CoffeeShop.pickupLeft >= 990 && tray != null && cust.orderMeter == 0) {
                Placement pl = null;
                for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != CoffeeShop.pickupLeft - 990; idx++) {
                }
                for (int idx = 0; idx < CoffeeShop.customerList.size(); idx++) {
                    Placement other = (Placement) CoffeeShop.customerList.elementAt(idx);
                    if (cust.queueEntry != other || cust.orderMeter != 0) continue;
                    pl.unit.hidden = true;
                    other.unit.slot = 0;
                    other.unit.hidden = true;
                    CoffeeShop.pickupLeft = 990 + other.index;
                    CoffeeShop.pickupRight = 990 + other.index;
                    CoffeeShop.removeCustomer(cust);
                    other.active = true;
                }
                CoffeeShop.lines[s].insertElementAt(pl.unit, 0);
                tray = pl.tray;
                pl.active = false;
                pl.unit.slot = side;
                trayState = pl.counts;
                pl.unit.line = s;
                return true;
            }
            // A paid customer at the front blocks the action while others wait behind; with at
            // most one in line the action counts as handled.
            if (cust.paid) {
                if (CoffeeShop.lines[s].size() <= 1) {
                    return true;
                }
                return false;
            }
            // Lets the front customer advance their order; once an order exists and the station
            // has no tray, the station adopts it.
            cust.tryPlaceOrder();
            if (cust.queueEntry.tray != null && tray == null) {
                cust.slot = side;
                tray = cust.queueEntry.tray;
                int found = 0;
                // Counts are created once and stored on the Placement, so queueEntry.counts and
                // trayState are the same array.
                if (trayState == null) {
                    trayState = new int[tray.length];
                    cust.queueEntry.counts = trayState;
                }
                return true;
            }
            // Finished order: if it contains items 2 to 7 (found), it is picked up to visit a slot
            // that prepares them; otherwise the held items go onto the tray.
            if (cust.orderMeter == 0) {
                if (tray == null) return false;
                int found = 0;
                for (int idx = 0; idx < cust.queueEntry.tray.length; idx++) {
                    if (cust.queueEntry.tray[idx] >= 2 && cust.queueEntry.tray[idx] <= 7) {
                        found = 1;
                    }
                }
                // Empty hands: the customer is hidden and removed from the line, and both hands
                // hold 990 plus its Placement index.
                if (CoffeeShop.pickupLeft == 0 && CoffeeShop.pickupRight == 0 && found != 0) {
                    for (int idx = 0; idx < CoffeeShop.customerList.size(); idx++) {
                        Placement pl = (Placement) CoffeeShop.customerList.elementAt(idx);
                        if (cust.queueEntry != pl || cust.orderMeter != 0) continue;
                        pl.unit.hidden = true;
                        CoffeeShop.pickupLeft = 990 + pl.index;
                        CoffeeShop.pickupRight = 990 + pl.index;
                        CoffeeShop.removeCustomer(cust);
                        pl.unit.slot = 0;
                        pl.active = true;
                    }
                    return true;
                }
                // Already carrying an order: it is given this station's side and both hands are
                // emptied.
                if (CoffeeShop.pickupLeft >= 990 && found != 0) {
                    for (int idx = 0; idx < CoffeeShop.customerList.size(); idx++) {
                        Placement pl;
                        if (!((pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index == CoffeeShop.pickupLeft - 990)) continue;
                        pl.unit.slot = side;
                        CoffeeShop.pickupRight = 0;
                        CoffeeShop.pickupLeft = 0;
                        pl.active = false;
                    }
                    return true;
                }
                return resolveTray();
            }
        }
        if (this == CoffeeShop.bin) {
            clearSelection();
            return true;
        }
        if (this == CoffeeShop.backRoom) {
            return handleSpecial(value);
        }
        // A preparing slot with nothing ready accepts a carried order only while that order still
        // needs this slot's kind.
        if (kind != 0 && lane > 0 && count == 0) {
            if (phase == 1) {
                return false;
            }
            if (CoffeeShop.pickupLeft < 990) {
                return true;
            }
            int id = CoffeeShop.pickupLeft - 990;
            Placement pl = null;
            for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != id; idx++) {
            }
            int compatible;
            // Example: a tray of {2, 3, 6} with kind 2 has 2 compatible items; with counts {2, 0,
            // 0} one is already on the tray, so left is 1 and preparation starts.
            int left = (compatible = 0 + countCompatible(pl.tray, kind)) - countOnTray(pl.counts, kind);
            if (CoffeeShop.pickupLeft == kind) {
                left--;
            }
            if (CoffeeShop.pickupRight == kind) {
                left--;
            }
            // Nothing more of this kind is needed, so the order stays in the hands.
            if (left <= 0) {
                return true;
            }
            pl.unit.slot = side;
            target = id;
            tray = pl.tray;
            trayState = pl.counts;
            CoffeeShop.pickupLeft = 0;
            CoffeeShop.pickupRight = 0;
            // Preparation begins: tick counts delay down from lane and, on reaching 0, upgrades
            // one item in the target order.
            CoffeeShop.pauseTimer = returnTo;
            delay = lane;
            phase = 1;
            return true;
        }
        // Ready slot with empty hands: if any order still needs an item from 2 to 7, the target
        // order is handed back to the player as a carried order and one count is used.
        if (phase == 2 && lane > 0 && count > 0 && CoffeeShop.pickupLeft == 0 && CoffeeShop.pickupRight == 0) {
            if (!hasCoffeeOrder()) {
                return true;
            }
            Placement pl = null;
            for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != target; idx++) {
            }
            CoffeeShop.pickupLeft = 990 + target;
            CoffeeShop.pickupRight = 990 + target;
            pl.unit.slot = 0;
            if (lane > 0) {
                phase = 0;
            }
            count--;
            // lane is above 0 here, so pauseTimer gets altReturn.
            CoffeeShop.pauseTimer = lane == 0 ? returnTo : altReturn;
            return true;
        }
        // Ready slot while holding loose items: tries to put them on this slot's own tray.
        if (phase == 2 && lane > 0 && count > 0 && CoffeeShop.pickupLeft < 990 && (CoffeeShop.pickupLeft != 0 || CoffeeShop.pickupRight != 0)) {
            return resolveTray();
        }
        // Hands out one item of this kind into the first free hand, left before right.
        if (phase == 2 && count > 0 && (CoffeeShop.pickupLeft == 0 || CoffeeShop.pickupRight == 0)) {
            if (CoffeeShop.pickupLeft == 0) {
                CoffeeShop.pickupLeft = kind;
            } else {
                CoffeeShop.pickupRight = kind;
            }
            count--;
            if (lane > 0) {
                phase = 0;
            }
            CoffeeShop.pauseTimer = lane == 0 ? returnTo : altReturn;
            return true;
        }
        if (phase == 2) {
            // Both hands holding kind plus 10 (12 for kind 2) give the items back and refill the
            // slot.
            if (CoffeeShop.pickupLeft == kind + 10 && CoffeeShop.pickupRight == kind + 10) {
                count = maxCount;
                CoffeeShop.pickupRight = 0;
                CoffeeShop.pickupLeft = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Back-room actions. With nothing stocked and kind 500, 500 is handed out; with nothing
     * stocked otherwise, the requested kind starts preparing. With stock and empty hands, both
     * hands get the kind and the matching stockA counter rises. With stock but busy hands, the
     * ring is cleared and the room is marked blocked.
     */
    private boolean handleSpecial(int kind) {
        if (phase != 1 && count == 0 && this.kind == 500) {
            if (CoffeeShop.pickupLeft == 0) {
                CoffeeShop.pickupLeft = this.kind;
            } else {
                CoffeeShop.pickupRight = this.kind;
            }
            return true;
        }
        if (phase != 1 && count == 0) {
            this.kind = kind;
            delay = lane;
            phase = 1;
            return true;
        }
        if (count != 0 && CoffeeShop.pickupLeft == 0 && CoffeeShop.pickupRight == 0) {
            // Both hands take the same value, so one delivery fills the pair.
            CoffeeShop.pickupLeft = (CoffeeShop.pickupRight = this.kind);
            count--;
            phase = 0;
            if (this.kind == 21) {
                CoffeeShop.stockA[0]++;
            } else if (this.kind == 22) {
                CoffeeShop.stockA[1]++;
            } else if (this.kind == 23) {
                CoffeeShop.stockA[2]++;
            }
            CoffeeShop.specialServed = 1;
            return true;
        }
        if (count != 0 && (CoffeeShop.pickupLeft != 0 || CoffeeShop.pickupRight != 0)) {
            CoffeeShop.clearRing();
            CoffeeShop.blocked = true;
            return true;
        }
        return false;
    }

    /**
     * Bin: drops each loose item from the hands and adds one to totalBreaks per dropped item,
     * while a carried order is kept. Example: holding 2 and 11 ends with both hands 0 and
     * totalBreaks up by 2.
     */
    private static void clearSelection() {
        if (CoffeeShop.pickupLeft == 0 && CoffeeShop.pickupRight == 0) {
            return;
        }
        if (CoffeeShop.pickupLeft >= 990) {
            return;
        }
        if (CoffeeShop.pickupLeft != 0 && CoffeeShop.pickupLeft < 990) {
            CoffeeShop.pickupLeft = 0;
            CoffeeShop.totalBreaks++;
        }
        if (CoffeeShop.pickupRight != 0 && CoffeeShop.pickupLeft < 990) {
            CoffeeShop.pickupRight = 0;
            CoffeeShop.totalBreaks++;
        }
    }

    /**
     * Moves each held item onto the tray if the order still needs it, raising stockB for values 11
     * to 13 or stockC for 2 to 4. It then pays out when the tray is full, or passes a held 500 to
     * the served customer through advance(). Returns false only when this slot has no tray.
     */
    private boolean resolveTray() {
        if (tray == null) {
            return false;
        }
        int rv;
        if ((rv = CoffeeShop.pickupLeft) != 0 && canAddToTray(rv)) {
            if (rv == 11) {
                CoffeeShop.stockB[0]++;
            } else if (rv == 12) {
                CoffeeShop.stockB[1]++;
            } else if (rv == 13) {
                CoffeeShop.stockB[2]++;
            } else if (rv == 2) {
                CoffeeShop.stockC[0]++;
            } else if (rv == 3) {
                CoffeeShop.stockC[1]++;
            } else if (rv == 4) {
                CoffeeShop.stockC[2]++;
            }
            CoffeeShop.pickupLeft = 0;
        }
        int sv;
        if ((sv = CoffeeShop.pickupRight) != 0 && canAddToTray(sv)) {
            CoffeeShop.pickupRight = 0;
            if (sv == 11) {
                CoffeeShop.stockB[0]++;
            } else if (sv == 12) {
                CoffeeShop.stockB[1]++;
            } else if (sv == 13) {
                CoffeeShop.stockB[2]++;
            } else if (sv == 2) {
                CoffeeShop.stockC[0]++;
            } else if (sv == 3) {
                CoffeeShop.stockC[1]++;
            } else if (sv == 4) {
                CoffeeShop.stockC[2]++;
            }
        }
        // a filled last tray cell means the order is complete
        if (trayState[trayState.length - 1] != 0) {
            for (int idx = 0; idx < CoffeeShop.customerList.size(); idx++) {
                Placement pl;
                Customer cust;
                // The first customer whose slot equals this side pays, and two coin effects spawn,
                // the second at its order's row and column.
                if ((cust = (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).unit).slot == side) {
                    cust.pay();
                    if (lane > 0) {
                        phase = 0;
                    }
                    count--;
                    CoffeeShop.pauseTimer = lane == 0 ? returnTo : altReturn;
                    CoffeeShop.coinEffects.spawn(1, 40, 175, 2000, 2000, 0, 0, 0, 0, 2000, 500, 0, 0, 0);
                    CoffeeShop.coinEffects.spawn(3, cust.queueEntry.row, cust.queueEntry.col, 20000, 20000, 0, 0, 0, 0, 2000, 500, 1, 0, 0);
                    break;
                }
            }
            return true;
        }
        // A held 500 is used up by calling advance() on the served customer; the left hand is
        // checked before the right, and only one is used per call.
        if (CoffeeShop.pickupLeft == 500) {
            for (int idx = 0; idx < CoffeeShop.customerList.size(); idx++) {
                Placement pl;
                Customer cust;
                if ((cust = (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).unit).slot == side) {
                    CoffeeShop.pickupLeft = 0;
                    cust.advance();
                    break;
                }
            }
            return true;
        }
        if (CoffeeShop.pickupRight == 500) {
            for (int idx = 0; idx < CoffeeShop.customerList.size(); idx++) {
                Placement pl;
                Customer cust;
                if ((cust = (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).unit).slot == side) {
                    CoffeeShop.pickupRight = 0;
                    cust.advance();
                    break;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Writes value into the first empty (0) cell of trayState while the tray holds fewer exact
     * copies than the order has compatible items. Example: tray {2, 6}, trayState {0, 0}, value 2:
     * need 1 and have 0, so cell 0 becomes 2; a second 2 finds have 1 and is refused.
     */
    private boolean canAddToTray(int value) {
        debugTrace = true;
        int need;
        int have;
        if ((need = countCompatible(tray, value)) > 0 && (have = countOnTray(trayState, value)) < need) {
            for (int idx = 0; idx < trayState.length; idx++) {
                if (trayState[idx] == 0) {
                    trayState[idx] = value;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the order items a held kind can satisfy: 2 matches items 2 and 3, 3 matches 4 and 5,
     * 4 matches 6 and 7, 11 matches 11 and 12, 12 matches 13 and 14, 13 matches 15 and 16, and any
     * other kind matches nothing. Null gives 0.
     */
    private static int countCompatible(int[] items, int kind) {
        int matches = 0;
        if (items == null) {
            return 0;
        }
        for (int idx = 0; idx < items.length; idx++) {
            if (debugTrace) {
                System.out.println("AZA addtotray inorder " + items[idx] + " " + kind);
            }
            if (items[idx] != 2 && items[idx] != 3 || kind != 2) {
                if (items[idx] != 4 && items[idx] != 5 || kind != 3) {
                    if (items[idx] != 6 && items[idx] != 7 || kind != 4) {
                        if (items[idx] != 11 && items[idx] != 12 || kind != 11) {
                            if (items[idx] != 13 && items[idx] != 14 || kind != 12) {
                                if (items[idx] == 15 || items[idx] == 16) {
                                    if (kind == 13) {
                                        matches++;
                                    }
                                }
                            } else {
                                matches++;
                            }
                        } else {
                            matches++;
                        }
                    } else {
                        matches++;
                    }
                } else {
                    matches++;
                }
            } else {
                matches++;
            }
        }
        return matches;
    }

    /**
     * Counts exact copies of kind, with null giving 0, and ends the trace that canAddToTray
     * started.
     */
    private static int countOnTray(int[] items, int kind) {
        int matches = 0;
        if (items == null) {
            return 0;
        }
        for (int idx = 0; idx < items.length; idx++) {
            if (debugTrace) {
                System.out.println("AZA addtotray onTray " + items[idx] + " " + kind);
            }
            if (items[idx] == kind) {
                matches++;
            }
        }
        debugTrace = false;
        return matches;
    }

    /**
     * Reverse of countCompatible: 2 or 3 removes an item 2, 4 or 5 removes 3, 6 or 7 removes 4, 11
     * or 12 removes 11, 13 or 14 removes 12, 15 or 16 removes 13. The first matching element
     * becomes -1 and 1 is returned; null or no match returns 0. Example: items {4, 2} with kind 3
     * skips the 4 and marks index 1.
     */
    public static int removeMatch(int[] items, int kind) {
        if (items == null) {
            return 0;
        }
        for (int idx = 0; idx < items.length; idx++) {
            if (kind != 2 && kind != 3 || items[idx] != 2) {
                if (kind != 4 && kind != 5 || items[idx] != 3) {
                    if (kind != 6 && kind != 7 || items[idx] != 4) {
                        if (kind != 11 && kind != 12 || items[idx] != 11) {
                            if (kind != 13 && kind != 14 || items[idx] != 12) {
                                if (kind != 15 && kind != 16 || items[idx] != 13) {
                                    continue;
                                }
                                items[idx] = -1;
                                return 1;
                            }
                            items[idx] = -1;
                            return 1;
                        }
                        items[idx] = -1;
                        return 1;
                    }
                    items[idx] = -1;
                    return 1;
                }
                items[idx] = -1;
                return 1;
            }
            items[idx] = -1;
            return 1;
        }
        debugTrace = false;
        return 0;
    }

    /**
     * Runs each frame. It spawns an effect every 100 ms on a ready slot holding one item of kind 2
     * to 4, or on the back room at count 1, then counts preparation delay down and completes it.
     */
    public final void tick(long elapsed) {
        if (phase == 2 && count == 1 && (kind == 2 || kind == 3 || kind == 4)) {
            animTicks = (int)((long)animTicks + elapsed);
            if (animTicks > 100) {
                animTicks -= 100;
                int idx = spriteFrames[kind];
                int x = CoffeeShop.iconX[idx] - 35;
                int y = CoffeeShop.iconY[idx] - 20;
                // Kinds 3 and 4 shift the effect 6 units to the right.
                if (kind != 2) {
                    x += 6;
                }
                CoffeeShop.wipeEffects.spawn(1, x, y, 1000, 1000, -1500, -3000, 500, 500, 1000, 400, -50, 20, idx * 20);
            }
        } else if (this == CoffeeShop.backRoom && count == 1) {
            animTicks = (int)((long)animTicks + elapsed);
            if (animTicks > 100) {
                animTicks -= 100;
                int idx = 0;
                int x = CoffeeShop.iconX[5];
                int y = CoffeeShop.iconY[5] + 35;
                CoffeeShop.wipeEffects.spawn(3, x, y + 13, 14000, 1000, -1500, -3000, 500, 500, 800, 200, -50, 20, 1);
            }
        }
        if (delay > 0) {
            delay = (int)((long)delay - elapsed);
            // Preparation done: the slot becomes ready, and an empty slot with a kind gets one
            // item.
            if (delay <= 0) {
                delay = 0;
                phase = 2;
                if (kind != 0 && count == 0) {
                    count++;
                    // The back room keeps count at 0 and refills another slot instead: kind 21
                    // refills slots[4], 22 refills slots[7], anything else slots[10]. It also
                    // lifts the block set in handleSpecial.
                    if (this == CoffeeShop.backRoom) {
                        count--;
                        int idx = kind == 21 ? 4 : (kind == 22 ? 7 : 10);
                        CoffeeShop.slots[idx].count = CoffeeShop.slots[idx].maxCount;
                        CoffeeShop.blocked = false;
                        return;
                    }
                    if (kind == 2 || kind == 3 || kind == 4) {
                        Placement pl = null;
                        for (int idx = 0; idx < CoffeeShop.customerList.size() && (pl = (Placement) CoffeeShop.customerList.elementAt(idx)).index != target; idx++) {
                        }
                        // upgrade the first matching tray item to its prepared form
                        int idx = 0;
                        // Kind 2 turns 2 into 11 and 3 into 13; kind 3 turns 4 into 15 and 5 into
                        // 13; kind 4 turns 6 into 11 and 7 into 15. Example: a tray of {3, 2} with
                        // kind 2 becomes {13, 2}.
                        while (idx < pl.tray.length) {
                            if (pl.tray[idx] != 2 && pl.tray[idx] != 3 || kind != 2) {
                                if (pl.tray[idx] != 4 && pl.tray[idx] != 5 || kind != 3) {
                                    if (pl.tray[idx] != 6 && pl.tray[idx] != 7 || kind != 4) {
                                        ++idx;
                                        continue;
                                    } else {
                                        if (pl.tray[idx] == 6) {
                                            pl.tray[idx] = 11;
                                        } else {
                                            pl.tray[idx] = 15;
                                        }
                                    }
                                } else if (pl.tray[idx] == 4) {
                                    pl.tray[idx] = 15;
                                } else {
                                    pl.tray[idx] = 13;
                                }
                            } else if (pl.tray[idx] == 2) {
                                pl.tray[idx] = 11;
                            } else {
                                pl.tray[idx] = 13;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

}
