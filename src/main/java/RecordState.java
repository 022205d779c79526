import java.util.Vector;

public final class RecordState {
    public byte flagA;
    public byte flagB;
    public byte flagC;
    public int countD;
    public byte flagE;
    public int countF;
    public byte flagG;
    public byte flagH;
    public byte flagI;
    public int countJ;
    public byte flagK;
    public int countL;
    public byte flagM;
    public int countN;

    public Vector itemsO;
    public byte flagP;
    public byte flagQ;
    public Vector itemsR;
    public byte flagS;
    public Vector itemsT = new Vector();
    public int countU;
    public byte growthRate;
    public int population;
    /**
     * All three vectors are non-null once constructed; itemsT is created at its declaration and
     * the other two here.
     */
    public RecordState() {
        itemsR = new Vector();
        itemsO = new Vector();
    }
}
