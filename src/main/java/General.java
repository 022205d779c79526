/*
 * Plain data record for one general, filled by BattleCanvas.load from a general line.
 */
import java.util.Vector;

public final class General {
    public byte number;
    public byte faction;
    public byte cityIndex;
    public boolean attached;
    public byte[] position = new byte[2];
    public Vector units = new Vector();
    public int troops;
    public byte morale;
}
