/**
 * One script item from the map: an event object (id 103), a layer (id 100, see Layer) or the
 * script an actor carries (Sprite2.script). MapLoader fills it from the object parts; EventQueue
 * schedules it and GameScreen.runScriptCell runs it.
 */
public class Cell {
    // Command code (map key -25390); -1 means no script.
    public short type = -1;
    // Trigger key (map key 2764): key in bits 0-1, flag in bit 2, unit index from bit 3.
    public int unitCode;
    // Script status (map key -12709); runScriptCell turns 1 into 2 and 3 into 0.
    public byte status;
    // Id of the item whose completion activates this one (map key -22949).
    public short parent;
    // Own id (map key 8576); when this item finishes, the items whose parent equals it start.
    public short id;
    // Command argument (map key 12785).
    public int arg;
    // Actor id the command acts on, -1 being the calling actor; for -3, the arrival marker (map key -3251).
    public short target = -1;
    // Branch taken by a type -6 item when its unit is in state 4 (map key 18377).
    public short altNext = -1;
    // Loop start id for the type -34 counter (map key -9478).
    public short loopStart;
}
