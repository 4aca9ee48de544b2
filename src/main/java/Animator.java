import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation data of the sprite ids a map needs. The goto table lists the ids; an id's animId is
 * its position in that table, and each animation maps sequence numbers 0..63 to sequences of
 * frames. A frame has a duration in ticks, image pieces drawn around the anchor (the actor's
 * feet) and boxes (type 51 body, 50 attack) relative to the anchor.
 *
 * Resource /ani/<spriteId>.ani, read with DataInputStream (big-endian):
 *   u8 imageCount, then imageCount x UTF image name (an .rsp name, acquired through ImageCache)
 *   u8 seqCount, then per sequence:
 *     u8 seqNo (0..63), u8 frameCount, then per frame:
 *       u8 ticks, u8 pieceCount, u8 boxCount,
 *       pieceCount x (u8 image, s16 srcX, s16 srcY, s16 w, s16 h, s16 dx, s16 dy,
 *                     u8 transform (a game.Sprite TRANS_* value for drawRegion)),
 *       boxCount x (u8 type, s16 x, s16 y, s16 w, s16 h)
 * A sequence number the animation lacks plays sequence number 0. Ids without a resource get
 * animId -1, which has no frames, no boxes and draws nothing.
 */
public class Animator {
    private short[] ids;
    private int count;
    // [animId][image] ImageCache slot
    private int[][] imageSlots;
    // [animId][seqNo] sequence index, -1 when absent
    private byte[][] seqByNo;
    // [animId][seq][frame] tick at which the frame ends
    private short[][][] frameEnds;
    // [animId][seq][frame] 8 values per piece: image, srcX, srcY, w, h, dx, dy, transform
    private short[][][][] pieces;
    // [animId][seq][frame] 5 values per box: type, x, y, w, h
    private short[][][][] boxes;

    public Animator() {
    }

    public void setGotoTable(int count, short[] ids) {
        release();
        this.count = count;
        this.ids = new short[count];
        imageSlots = new int[count][];
        seqByNo = new byte[count][];
        frameEnds = new short[count][][];
        pieces = new short[count][][][];
        boxes = new short[count][][][];
        for (int a = 0; a < count; a++) {
            this.ids[a] = ids[a];
            load(a);
        }
    }

    private void load(int a) {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/ani/").append(ids[a]).append(".ani").toString());
        if (in == null) {
            return;
        }
        DataInputStream data = new DataInputStream(in);
        try {
            int n = data.readUnsignedByte();
            int[] slots = new int[n];
            for (int i = 0; i < n; i++) {
                slots[i] = ImageCache.acquireImage(data.readUTF());
            }
            imageSlots[a] = slots;
            byte[] byNo = new byte[64];
            for (int i = 0; i < 64; i++) {
                byNo[i] = -1;
            }
            int seqCount = data.readUnsignedByte();
            short[][] ends = new short[seqCount][];
            short[][][] seqPieces = new short[seqCount][][];
            short[][][] seqBoxes = new short[seqCount][][];
            for (int s = 0; s < seqCount; s++) {
                byNo[data.readUnsignedByte()] = (byte) s;
                int frames = data.readUnsignedByte();
                ends[s] = new short[frames];
                seqPieces[s] = new short[frames][];
                seqBoxes[s] = new short[frames][];
                int tick = 0;
                for (int f = 0; f < frames; f++) {
                    tick += data.readUnsignedByte();
                    ends[s][f] = (short) tick;
                    short[] p = new short[data.readUnsignedByte() * 8];
                    short[] b = new short[data.readUnsignedByte() * 5];
                    for (int i = 0; i < p.length; i += 8) {
                        p[i] = (short) data.readUnsignedByte();
                        for (int j = 1; j < 7; j++) {
                            p[i + j] = data.readShort();
                        }
                        p[i + 7] = (short) data.readUnsignedByte();
                    }
                    for (int i = 0; i < b.length; i += 5) {
                        b[i] = (short) data.readUnsignedByte();
                        for (int j = 1; j < 5; j++) {
                            b[i + j] = data.readShort();
                        }
                    }
                    seqPieces[s][f] = p;
                    seqBoxes[s][f] = b;
                }
            }
            seqByNo[a] = byNo;
            frameEnds[a] = ends;
            pieces[a] = seqPieces;
            boxes[a] = seqBoxes;
            data.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("ani ").append(ids[a]).append(": ").append(e).toString());
        }
    }

    public void release() {
        for (int a = 0; a < count; a++) {
            if (imageSlots[a] != null) {
                for (int i = 0; i < imageSlots[a].length; i++) {
                    ImageCache.releaseImageAt(imageSlots[a][i]);
                }
            }
        }
        count = 0;
        ids = null;
        imageSlots = null;
        seqByNo = null;
        frameEnds = null;
        pieces = null;
        boxes = null;
    }

    public int getAnimIndex(short spriteId) {
        for (int a = 0; a < count; a++) {
            if (ids[a] == spriteId) {
                if (seqByNo[a] == null) {
                    return -1;
                }
                return a;
            }
        }
        return -1;
    }

    public int getSequenceIndex(int animId, int seqNo) {
        if (animId < 0) {
            return -1;
        }
        if (seqNo < 0 || seqNo > 63 || seqByNo[animId][seqNo] == -1) {
            seqNo = 0;
        }
        return seqByNo[animId][seqNo];
    }

    public int getFrameCount(int animId, int seqIndex) {
        if (animId < 0 || seqIndex < 0) {
            return 0;
        }
        return frameEnds[animId][seqIndex].length;
    }

    /**
     * The frame covering this tick, or the frame count once the tick is past the last frame.
     */
    public short getFrameAt(int animId, int seqIndex, short tick) {
        if (animId < 0 || seqIndex < 0) {
            return 0;
        }
        short[] ends = frameEnds[animId][seqIndex];
        short f = 0;
        while (f < ends.length && tick >= ends[f]) {
            f++;
        }
        return f;
    }

    // Frames past the end show the last frame.
    private int clampFrame(int animId, int seqIndex, int frame) {
        int last = frameEnds[animId][seqIndex].length - 1;
        if (frame > last) {
            return last;
        }
        if (frame < 0) {
            return 0;
        }
        return frame;
    }

    public void drawFrame(Graphics g, int x, int y, int animId, int seqIndex, short frame) {
        if (getFrameCount(animId, seqIndex) == 0) {
            return;
        }
        short[] p = pieces[animId][seqIndex][clampFrame(animId, seqIndex, frame)];
        for (int i = 0; i < p.length; i += 8) {
            int slot = imageSlots[animId][p[i]];
            if (slot == -1) {
                continue;
            }
            g.drawRegion(ImageCache.images[slot], p[i + 1], p[i + 2], p[i + 3], p[i + 4], p[i + 7],
                    x + p[i + 5], y + p[i + 6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Position of the frame's first box of this type, or -1.
     */
    public int findBoxSlot(int animId, int seqIndex, short frame, int boxType) {
        if (getFrameCount(animId, seqIndex) == 0) {
            return -1;
        }
        short[] b = boxes[animId][seqIndex][clampFrame(animId, seqIndex, frame)];
        for (int i = 0; i < b.length; i += 5) {
            if (b[i] == boxType) {
                return i / 5;
            }
        }
        return -1;
    }

    private short boxValue(int animId, int seqIndex, short frame, int slot, int field) {
        return boxes[animId][seqIndex][clampFrame(animId, seqIndex, frame)][slot * 5 + field];
    }

    public int getBoxX(int animId, int seqIndex, short frame, int slot) {
        return boxValue(animId, seqIndex, frame, slot, 1);
    }

    public int getBoxY(int animId, int seqIndex, short frame, int slot) {
        return boxValue(animId, seqIndex, frame, slot, 2);
    }

    public int getBoxWidth(int animId, int seqIndex, short frame, int slot) {
        return boxValue(animId, seqIndex, frame, slot, 3);
    }

    public int getBoxHeight(int animId, int seqIndex, short frame, int slot) {
        return boxValue(animId, seqIndex, frame, slot, 4);
    }

    public int effectAnimIndex(short spriteId) {
        return getAnimIndex(spriteId);
    }

    public int effectSequenceIndex(int effectId, int seqNo) {
        return getSequenceIndex(effectId, seqNo);
    }

    public int effectFrameCount(int effectId, int seqIndex) {
        return getFrameCount(effectId, seqIndex);
    }

    public short effectFrameAt(int effectId, int seqIndex, short tick) {
        return getFrameAt(effectId, seqIndex, tick);
    }

    public void drawEffect(Graphics g, int x, int y, int effectId, int seqIndex, short frame) {
        drawFrame(g, x, y, effectId, seqIndex, frame);
    }
}
