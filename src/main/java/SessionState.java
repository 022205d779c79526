/*
 * Mutable session holder of public flags, counters, a two-byte buffer and three Vectors, with no
 * methods; all access goes straight through the fields.
 */
import java.util.Vector;

public final class SessionState {
    public Vector itemsA;
    public boolean activeFlag;
    public boolean readyFlag;
    public byte modeD;

    public Vector itemsE;
    public byte flagF;
    public byte flagG;
    public byte flagH;
    public byte flagI;
    public Vector itemsJ;

    public byte flagK;
    public byte flagL;
    public byte morale;
    public byte flagN;
    /**
     * Two-byte buffer.
     */
    public byte[] bufferO = new byte[2];
    public int troops;
    public byte flagQ;
    public byte faction;

    /**
     * Each Vector starts empty, so no reference field is null after construction.
     */
    public SessionState() {
        itemsE = new Vector();
        itemsA = new Vector();
        itemsJ = new Vector();
    }
}
