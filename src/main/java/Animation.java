import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a tile set: frames, and sequences of those frames. The file "name.ani" holds
 * <pre>
 * short frameCount, then per frame: short offsetX, short offsetY, short pngLength, PNG bytes
 * short sequenceCount, then per sequence: short flag, short frameTime (ms), byte length,
 *       length x short frameId (-1 = nothing drawn)
 * </pre>
 * A frame is drawn at (x + offsetX, y + offsetY). The flag is the tile type of a tile set's
 * sequence (Level.isWalkable). Animations made from another one share its frames and keep their
 * own playing state.
 */
public final class Animation {

    /**
     * Shared by every Animation loaded by name, so a second Animation of the same name reads no
     * file and takes the first one's arrays.
     */
    private static Hashtable cache = new Hashtable();

    public String name;
    public int[][] sequences;
    private int[] flags;
    private int[] frameTimes;
    public ImageSet[] frames;
    public int[][] offsetsX;
    public int[][] offsetsY;

    /** Current sequence, the position in it, and the frame ids of that sequence. */
    public int sequence;
    public int frameIndex;
    public int[] frameIds;
    /** Set when a sequence played a limited number of times has ended on its last frame. */
    public boolean finished;
    /** Set for looping sequences, which never finish. */
    public boolean frameLocked;
    public boolean visible = true;
    /** Position in map pixels, set by Actor.setX and setY. */
    public int x;
    public int y;
    /** Clip window in screen pixels (left, top, right, bottom); all 0 draws unclipped. */
    public int scrollX;
    public int scrollY;
    public int pinX;
    public int pinY;
    private int elapsed;
    private int playsLeft;

    public Animation(String name) {
        // A cached load shares frames, offsets and sequences; only the playing state below is new.
        Animation loaded = (Animation) cache.get(name);
        if (loaded != null) {
            share(loaded);
            return;
        }
        this.name = name;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceReader.readResource(name + ".ani")));
            int frameCount = in.readShort();
            frames = new ImageSet[frameCount];
            // Each frame's offset is kept in a one-element array; draw reads only index 0.
            offsetsX = new int[frameCount][1];
            offsetsY = new int[frameCount][1];
            for (int i = 0; i < frameCount; i++) {
                offsetsX[i][0] = in.readShort();
                offsetsY[i][0] = in.readShort();
                byte[] png = new byte[in.readShort()];
                in.readFully(png);
                frames[i] = new ImageSet(png);
            }
            int sequenceCount = in.readShort();
            sequences = new int[sequenceCount][];
            flags = new int[sequenceCount];
            frameTimes = new int[sequenceCount];
            for (int i = 0; i < sequenceCount; i++) {
                flags[i] = in.readShort();
                frameTimes[i] = in.readShort();
                // readByte is signed, so a sequence holds at most 127 frame ids.
                sequences[i] = new int[in.readByte()];
                for (int j = 0; j < sequences[i].length; j++) {
                    sequences[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Cached before setSequence, so later Animations of this name share these arrays.
        cache.put(name, this);
        setSequence(0, 0);
    }

    public Animation(Animation shared) {
        share(shared);
    }

    private void share(Animation shared) {
        name = shared.name;
        sequences = shared.sequences;
        flags = shared.flags;
        frameTimes = shared.frameTimes;
        frames = shared.frames;
        offsetsX = shared.offsetsX;
        offsetsY = shared.offsetsY;
        setSequence(0, 0);
    }

    /**
     * Mode 0 loops; any other mode plays the sequence that many times and then sets finished.
     */
    public void setSequence(int seq, int mode) {
        sequence = seq;
        // frameIds is the sequence's own array, not a copy, so it is shared with every Animation
        // of this file.
        frameIds = sequences[seq];
        frameIndex = 0;
        elapsed = 0;
        playsLeft = mode;
        finished = false;
        // Mode 0 loops forever, so finished never becomes true for it.
        frameLocked = mode == 0;
    }

    public void advance(int ms) {
        if (finished) {
            return;
        }
        elapsed += ms;
        // A loop, so one long step can pass several frames: with frameTime 100 and ms 250, two
        // frames pass and 50 is kept.
        while (elapsed >= frameTimes[sequence]) {
            elapsed -= frameTimes[sequence];
            if (frameIndex + 1 < frameIds.length) {
                frameIndex++;
            } else if (playsLeft == 0 || --playsLeft > 0) {
                frameIndex = 0;
            } else {
                finished = true;
                return;
            }
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        int frame;
        // A -1 frame id draws nothing but still lasts its frame time.
        if (!visible || (frame = frameIds[frameIndex]) == -1) {
            return;
        }
        // The clip is on when pinX + pinY is non-zero. With scroll (10, 20) and pin (100, 80), the
        // clip is 90x60 at (10, 20).
        boolean clipped = pinX + pinY != 0;
        if (clipped) {
            Engine.setClipRect(g, scrollX, scrollY, pinX - scrollX, pinY - scrollY);
        }
        frames[frame].draw(g, x + offsetX + offsetsX[frame][0], y + offsetY + offsetsY[frame][0]);
        if (clipped) {
            Engine.restoreClip(g);
        }
    }

    /**
     * The tile type of sequence index.
     */
    public int flagAt(int index) {
        return flags[index];
    }

    public void dispose() {
        // Only this instance loses its frames; Animations sharing them keep drawing, and the next
        // load of this name reads the file again.
        cache.remove(name);
        frames = null;
    }

    public static void clearCache() {
        cache.clear();
    }
}
