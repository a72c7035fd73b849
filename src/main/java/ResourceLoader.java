import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The game's packed resources. Images and sounds are numbered (0x1xxxx images, 0x2xxxx sounds)
 * and stored in the jar under the id in hex, for example "10020" or "20003". The tables of
 * "arrays.bin" are kept here while a level is loaded.
 */
public final class ResourceLoader {

    /** Number of int arguments of each script opcode, indexed by opcode. */
    public static byte[] sizes;
    /** Time limit of each level in units of 600 ticks; 0 means none. */
    public static byte[] levelTimes;
    /** Actor kinds drawn on the ground layer, under the others. */
    public static byte[] kindTable;
    /** Tile ids that the tiger's jumps and Sid's climbs and slides look for. */
    public static short[] fixedTiles;

    /**
     * Static tables only; there are no instances.
     */
    private ResourceLoader() {
    }

    /**
     * Reads the tables. The file holds four lists, each a short count then its values: sizes,
     * levelTimes and kindTable as bytes, fixedTiles as shorts.
     */
    public static void load(String name) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceReader.readResource(name)));
            // The four lists have no markers, so they must be read in file order, and a wrong
            // count shifts every later list.
            sizes = new byte[in.readShort()];
            in.readFully(sizes);
            levelTimes = new byte[in.readShort()];
            in.readFully(levelTimes);
            kindTable = new byte[in.readShort()];
            in.readFully(kindTable);
            fixedTiles = new short[in.readShort()];
            for (int i = 0; i < fixedTiles.length; i++) {
                fixedTiles[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * name is not used; all four tables are dropped together.
     */
    public static void unload(String name) {
        sizes = null;
        levelTimes = null;
        kindTable = null;
        fixedTiles = null;
    }

    /**
     * The bytes of a packed resource, or null when the jar does not hold it.
     */
    public static byte[] load(int resId) {
        // Integer.toHexString gives lowercase digits with no leading zeros, so 0x1002a is read
        // from "1002a".
        return ResourceReader.readResource(Integer.toHexString(resId));
    }
}
