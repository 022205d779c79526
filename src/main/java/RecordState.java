/*
 * Holds one record's byte flags, int counts and three Vectors as public fields with no logic of
 * its own; callers read and write the fields directly.
 */
import java.util.Vector;

public final class RecordState {
    public byte flagA;
    public byte flagB;
    public byte flagC;
    public int copper;
    public byte flagE;
    public int horses;
    public byte owner;
    public byte flagH;
    public byte flagI;
    public int money;
    public byte flagK;
    public int countL;
    public byte flagM;
    public int food;

    public Vector itemsO;
    public byte governor;
    public byte flagQ;
    public Vector itemsR;
    public byte flagS;
    public Vector itemsT = new Vector();
    public int wood;
    public byte growthRate;
    public int population;
    /**
     * Leaves every Vector empty and non-null, so callers can add to them without checking.
     */
    public RecordState() {
        itemsR = new Vector();
        itemsO = new Vector();
    }
}
