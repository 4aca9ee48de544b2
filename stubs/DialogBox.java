import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the third-party pay-by-SMS billing component (GameCanvas.dialog). It sends
 * nothing and always answers unpaid: open() ends at once as a failed send (isOpen() is false and
 * active stays false), so the game shows its own "send failed" message and grants nothing.
 * Features bought with in-game coins are read from GameCanvas.settingsBytes.
 *
 * The game's own records in the store start at id 2 and SaveFile appends when an id does not
 * exist yet, so record recordId (1) belongs to this component: the constructor creates it when missing.
 */
public class DialogBox {

    /** Result of the last request: true = paid. Never set here. */
    public static boolean active;
    public static int selection;

    public int sendTicks;
    public boolean done;

    public DialogBox(MIDlet midlet, String storeName, int recordId, int itemCount) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() < recordId) {
                store.addRecord(new byte[1], 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public void open(int product) {
    }

    public void hide() {
    }

    public boolean isOpen() {
        return false;
    }

    public String getPrice(int item) {
        return "本版本不能发送短信。";
    }

    /** Whether feature 4..8 has been unlocked (bought with coins). */
    public boolean isEnabled(int feature) {
        return GameCanvas.settingsBytes[feature - 4] != 0;
    }
}
