/**
 * Runs a tree of script cells through twenty slots, each holding an item index and a state.
 * activateChildren places the children of a finished cell's id in free slots as pending. tick
 * makes those slots due, counts down timers, and runs due cells through the handler once their
 * unit's status is 4. When a slot reaches 0, tick frees it and starts that cell's children. All
 * state is static, so the constructor must run first, and setTimer acts on whichever slot current
 * names.
 */
public class EventQueue {
    private static final int freeMarker = -3;
    private static final int pendingMarker = -2;
    private static final int dueMarker = -1;
    private static final int rootId = 0;

    private static GameScreen handler;
    /**
     * Row 0 holds an index into items or freeMarker; row 1 holds freeMarker, pendingMarker,
     * dueMarker, 0 when the cell is done, or a positive count of ticks left.
     */
    private static int[][] slots;
    private static Cell[] items;
    private static int count;
    private static int current;
    private static short finishedId;
    private static int freeSlot;

    public EventQueue(GameScreen handler) {
        EventQueue.handler = handler;
        items = new Cell[160];
        count = 0;
        slots = new int[2][20];
        reset();
    }

    public static void reset() {
        resetSlots();
        clearItems();
    }

    public static void clearItems() {
        for (int i = 0; i < 160; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public static void addItem(Cell item) {
        items[count++] = item;
    }

    public static void resetSlots() {
        for (int i = 0; i < 20; i++) {
            slots[0][i] = freeMarker;
            slots[1][i] = freeMarker;
        }
    }

    public static void tick() {
        // Pending becomes due only here, so a slot started later in this tick waits for the next
        // one.
        for (int i = 19; i >= 0; i--) {
            if (slots[1][i] == pendingMarker) {
                slots[1][i] = dueMarker;
            }
        }

        // current is a field so setTimer called from runScriptCell writes this slot, which the check
        // after runScriptCell sees. Due slots whose unit kind is not 4 stay at -1 in this loop.
        for (current = 19; current >= 0; current--) {
            if (slots[1][current] == freeMarker || slots[1][current] == pendingMarker) {
                continue;
            }
            // A timer set to 3 reads 2, 1, then 0 over the next three ticks, and the slot finishes
            // on the third in the same pass.
            if (slots[1][current] > 0) {
                slots[1][current]--;
            } else if (slots[1][current] == dueMarker && UnitTable.units[items[slots[0][current]].unitCode >>> 3].status == 4) {
                handler.runScriptCell(items[slots[0][current]], handler.findLinkedUnit(items[slots[0][current]], -1, -1), -1);
                // If runScriptCell called setTimer, the slot keeps that timer. Otherwise it
                // finishes now, except type -8, which stays due and runs again next tick.
                if (items[slots[0][current]].type != -8 && slots[1][current] == dueMarker) {
                    slots[1][current] = 0;
                }
            }

            if (slots[1][current] == 0) {
                // id is read before clearSlot drops the item index.
                finishedId = items[slots[0][current]].id;
                clearSlot(current);
                if (finishedId > -1) {
                    activateChildren(finishedId);
                }
            }
        }
    }

    public static boolean checkFinish() {
        boolean finished = false;
        activateChildren(rootId);
        // Scans upward, so children started in higher slots during this call are checked too; true
        // means some live slot holds a type -4 cell.
        for (current = 0; current < 20; current++) {
            if (slots[0][current] >= 0) {
                if (items[slots[0][current]].type == -15 || items[slots[0][current]].type == -13
                        || items[slots[0][current]].type == -11 || items[slots[0][current]].type == -16
                        || items[slots[0][current]].type == -22 || items[slots[0][current]].type == -19) {
                    if (UnitTable.units[items[slots[0][current]].unitCode >>> 3].status == 4) {
                        handler.runScriptCell(items[slots[0][current]], handler.findLinkedUnit(items[slots[0][current]], -1, -1), -1);
                        finishedId = items[slots[0][current]].id;
                        clearSlot(current);
                        if (finishedId > -1) {
                            activateChildren(finishedId);
                        }
                    }
                } else if (items[slots[0][current]].type == -4) {
                    finished = true;
                }
            }
        }
        return finished;
    }

    public static void setTimer(int timer) {
        slots[1][current] = timer;
    }

    public static void activate(int id) {
        if (id > -1) {
            activateChildren(id);
        }
    }

    /**
     * Frees the slot, starts its cell's children, and returns the cell in the slot last filled, or
     * null when the id is negative or nothing started.
     */
    public static Cell advanceTo(int slot) {
        finishedId = items[slots[0][slot]].id;
        clearSlot(slot);
        // freeSlot names the child's slot only when activateChildren started one.
        if (finishedId > -1 && activateChildren(finishedId)) {
            current = freeSlot;
            return items[slots[0][current]];
        }
        return null;
    }

    public static int getCurrent() {
        return current;
    }

    private static void clearSlot(int slot) {
        slots[0][slot] = freeMarker;
        slots[1][slot] = freeMarker;
    }

    private static boolean activateChildren(int parentId) {
        boolean isActivated = false;
        for (int i = 0; i < count; i++) {
            if (items[i].parent != parentId || items[i].type == -1) {
                continue;
            }
            // A type -6 cell takes no slot: it starts the children of altNext when its unit's
            // status is 4, and otherwise those of its own id.
            if (items[i].type == -6) {
                if (UnitTable.units[items[i].unitCode >>> 3].status == 4) {
                    if (items[i].altNext != -1) {
                        isActivated = activateChildren(items[i].altNext);
                    }
                } else if (items[i].id != -1) {
                    isActivated = activateChildren(items[i].id);
                }
            } else {
                // Takes the lowest slot in freeMarker state and leaves freeSlot naming it for
                // advanceTo.
                freeSlot = 0;
                while (slots[1][freeSlot] != freeMarker) {
                    freeSlot++;
                }
                slots[0][freeSlot] = i;
                slots[1][freeSlot] = pendingMarker;
                isActivated = true;
            }
        }
        return isActivated;
    }
}
