/*
 * Static helpers for seeded random numbers and clamping, plus readers for the text resources on
 * the classpath. Each table load reopens name.txt as UTF-8, reads down to the requested line and
 * splits it on whitespace before converting the words to shorts, bytes, ints or a single string.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * The game's data and messages. Each data resource name.txt holds table n on its line n, values
 * separated by spaces.
 */
public final class GameUtil {
    /**
     * Builds a fresh Random on each call, so the same n and seed always give the same result.
     */
    public static int randomInt(int n, long seed) {
        return new Random(seed).nextInt(n);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Clamps the sum to 0 through 100: 95 plus 10 gives 100, and 3 minus 10 gives 0.
     */
    public static byte adjust(byte value, int delta) {
        int result = value + delta;
        return (byte) Math.max(0, Math.min(100, result));
    }

    public static BufferedReader open(String name) {
        return new BufferedReader(new InputStreamReader(
            GameUtil.class.getResourceAsStream("/" + name + ".txt"), StandardCharsets.UTF_8));
    }

    /**
     * table counts from 1, so table 1 is the first line of the file.
     */
    private String[] loadTable(String name, int table) {
        try (BufferedReader in = open(name)) {
            String line = null;
            for (int i = 0; i < table; i++)
                line = in.readLine();
            return line.trim().split("\\s+");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public short[] loadShortTable(String name, int table) {
        String[] values = loadTable(name, table);
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = Short.parseShort(values[i]);
        return result;
    }

    public byte[] loadByteTable(String name, int table) {
        String[] values = loadTable(name, table);
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = Byte.parseByte(values[i]);
        return result;
    }

    public int[] loadIntTable(String name, int table) {
        String[] values = loadTable(name, table);
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = Integer.parseInt(values[i]);
        return result;
    }

    /**
     * index counts words from 0 within the chosen line.
     */
    public String loadText(String name, int table, int index) {
        return loadTable(name, table)[index];
    }

    public void showMessage(String text) {
        System.out.println(text);
    }
}
