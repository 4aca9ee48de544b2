/*
 * Reference-counted image cache over parallel slot tables, decoding packed .rsp resources into PNG
 * images. acquireImageSlot() finds a slot by name and tag or claims an empty one, raising its
 * count, while releaseImageSlot() and releaseImageAt() lower it; a new holder and the last release
 * go through queueLoad() and queueUnload(), which cancel each other's pending entries.
 * decodeImage() rebuilds a PNG byte stream from the resource, optionally swapping in a palette,
 * and hands it to Image.createImage. The constructor allocates every table, so it must run before
 * the static methods are used.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Shared tables indexed by slot hold the name, palette tag, reference count and image. Loads and
 * frees are only queued here and take effect in loadImage(), loadImageNow() and freeAll().
 */
public final class ImageCache {
    private static InputStream resStream;
    private static InputStream palStream;
    /**
     * buffer holds the PNG being rebuilt and dataLength its size; decodeImage() sets both and
     * applyPalette() edits buffer in place.
     */
    private static int dataLength, readPos;
    private static byte[] buffer;
    private static final int HEADER_MAGIC = 0x30322E31;
    private static final int LINE_FEED = 0x0a;
    public static int maxImages;
    /**
     * Named slots, including those still queued to load or to be freed.
     */
    public static int imageCount = 0;
    public static Image []images = null;
    public static String []imageNames = null;
    public static int []imageTags = null;
    public static byte []refCounts = null;
    public static int loadCount = 0;
    /**
     * Slots waiting to be decoded; grows by 10 when full, as freeList does.
     */
    public static int []loadQueue = null;
    public static int freeCount = 0;
    public static int []freeList = null;
    // PNG signature followed by the IHDR chunk header
    private static byte[] PNG_HEADER = {(byte)-119, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52};

    /**
     * Reassigns the static tables, so a new instance discards every slot held before.
     */
    public ImageCache(){
        readPos = 0;
        maxImages = 71;
        imageCount = 0;
        images = new Image[maxImages];
        imageNames = new String[maxImages];
        imageTags = new int[maxImages];
        refCounts = new byte[maxImages];
		for (int i = maxImages - 1; i >= 0; i--) {
			refCounts[i] = 0;
		}
        loadCount = 0;
        loadQueue = new int[10];
        freeCount = 0;
        freeList = new int[10];
    }

    /**
     * Little-endian read that advances readPos by four; adding 0x100 and masking yields each byte
     * unsigned, e.g. 0x10 0x00 0x00 0x00 gives 16.
     */
    private int readInt(){
        return (buffer[readPos++]+0x100 & 0xFF)
             + ((buffer[readPos++]+0x100 & 0xFF) << 0x08)
             + ((buffer[readPos++]+0x100 & 0xFF) << 0x10)
             + ((buffer[readPos++]+0x100 & 0xFF) << 0x18);
    }
    
    /**
     * Leaves the queues in place; the tables are null until the constructor runs again.
     */
    public void release() {
        readPos = 0; dataLength= 0;buffer = null;
        images = null;
        imageNames = null;
        imageTags = null;
        refCounts = null;
    }

    /**
     * A slot waiting in freeList is taken off it and keeps its image; otherwise it is queued once,
     * repeats ignored.
     */
    static private void queueLoad(int slot){
        if (freeCount > 0){
            boolean found = false;
            int i = freeCount - 1;
            while (i >= 0){
                if (freeList[i] == slot){
                    found = true;
                    break;
                }
                i--;
            }
            if (found == true){
                while (i < freeCount - 1){
                    freeList[i] = freeList[i + 1];
                    i++;
                    
                }
                freeCount--;
                return;
            }
        }
        for (int i = loadCount - 1; i >= 0; i--){
            if (loadQueue[i] == slot){
                return;
            }
        }
        if (loadCount == loadQueue.length){
            int[] loadQueueNEW = new int[loadCount + 10];
            System.arraycopy(loadQueue, 0, loadQueueNEW, 0, loadCount);
            loadQueue = loadQueueNEW;
            loadQueueNEW = null;
        }
        loadQueue[loadCount++] = slot;
    }

    public static int acquireImage(String name){
        return acquireImageSlot(name, -1);
    }

    /**
     * Strips from the first dot, so "hero.png" and "hero" share a slot; acquireImage() passes tag
     * -1.
     */
    public static int acquireImageSlot(String name, int tag){
        int occupiedSeen=0;
        int slot = 0;
        int freeSlot = -1;
        int dotpos = name.indexOf(".");
        if (dotpos > -1) name = name.substring(0, dotpos);
        // Stops at a match, once every named slot is seen, or at the table end, remembering the
        // first empty slot passed.
        while (occupiedSeen < imageCount){
            if ((imageNames[slot] != null) && (name.equals(imageNames[slot])
            && tag == imageTags[slot])){
                break;
            }else if (imageNames[slot] == null){
                if (freeSlot == -1){
                    freeSlot = slot;
                 }
            } else {
                occupiedSeen++;
            }
            slot++;
            if (slot == maxImages){
                break;
            }
        }
        // The table end means no match: the first empty slot is claimed, or -1 is returned when
        // all 71 are named.
        if (slot == maxImages){
            if (freeSlot != -1){
                imageNames[freeSlot] = name;
                imageTags[freeSlot] = tag;
                refCounts[freeSlot] = 1;
                imageCount++;
                queueLoad(freeSlot);
                return freeSlot;
            }else{        
                System.out.println("Error: Image buffer overflow.");
                return -1;
            }
        } else if (occupiedSeen == imageCount){
            if (freeSlot != -1){

                imageNames[freeSlot] = name;
                imageTags[freeSlot] = tag;
                refCounts[freeSlot] = 1;
                queueLoad(freeSlot);
                imageCount++;               
                return freeSlot;

            }
            imageNames[occupiedSeen] = name;
            imageTags[occupiedSeen] = tag;
            refCounts[occupiedSeen] = 1;
            queueLoad(occupiedSeen);

            imageCount++;
            return occupiedSeen;
        }
        // A match with count zero is waiting in freeList, since slots leaving the load queue lose
        // their name, so queueLoad() only cancels the free.
        if (refCounts[slot] == 0){
            queueLoad(slot);
        }
        refCounts[slot] = (byte)(refCounts[slot] + 1);
        return slot;
    }

    /**
     * Mirrors queueLoad(): a slot still waiting to load is dropped from the load queue and freed.
     */
    static private void queueUnload(int slot){
        if (loadCount > 0){
            boolean found = false;
            int i = loadCount - 1;
            while (i >= 0){
                if (loadQueue[i] == slot){
                    found = true;
                    break;
                }
                i--;
            }
            if (found == true){
                while (i < loadCount - 1){
                    loadQueue[i] = loadQueue[i + 1];
                    i++;
                }
                loadCount--;
                // The slot is freed at once, so its name no longer holds it.
                images[slot] = null;
                imageNames[slot] = null;
                imageCount--;
                return;
            }
        }
        // Otherwise the slot waits for freeAll(), listed once however often it is released.
        for (int i = freeCount - 1; i >= 0; i--){
            if (freeList[i] == slot){
                return;
            }
        }
        if (freeCount == freeList.length){
            int[] freeListNEW = new int[freeCount + 10];
            System.arraycopy(freeList, 0, freeListNEW, 0, freeCount);
            freeList = freeListNEW;
            freeListNEW = null;
        }
        freeList[freeCount++] = slot;
    }

    public static void releaseImage(String name){
        releaseImageSlot(name, -1);
    }

    /**
     * Same name stripping and scan as acquireImageSlot(); seeing every named slot without a match
     * is reported and ignored.
     */
    public static void releaseImageSlot(String name, int tag){
        int occupiedSeen=0;
        int slot = 0;
        int dotposition = name.indexOf(".");
        if (dotposition > -1){
            name = name.substring(0, dotposition);
        }
        while (occupiedSeen < imageCount){
            if ((imageNames[slot] != null) && (name.equals(imageNames[slot])
            && tag == imageTags[slot])){
                break;
            } else if (imageNames[slot] != null){
                occupiedSeen++;
            }
            slot++;
            if (slot == maxImages){
                break;
            }
        }
        if (occupiedSeen == imageCount){
            System.out.println(new StringBuffer().append("Error: ").append(name)
            .append(".rsp not exist when deleteImage.").toString());
            return;
        }
        refCounts[slot] = (byte)(refCounts[slot] - 1);
        // The image is queued for unloading only at zero, so each acquire needs its own release.
        if (refCounts[slot] > 0){
            return;
        }
        queueUnload(slot);
    }

    public static void releaseImageAt(int slot){
        // Out-of-range slots, such as the -1 from an overflowing acquire, are ignored.
        if ((slot < 0) || (slot >= refCounts.length)) return;
        refCounts[slot] = (byte)(refCounts[slot] - 1);
        if (refCounts[slot] > 0){
            return;
        }
        queueUnload(slot);
    }

    /**
     * Position counts from 1: 0 runs freeAll() and p decodes loadQueue[p-1]. Calling it with 0,
     * then 1 through loadCount, frees pending slots and decodes the queue in order, the last call
     * emptying it; higher positions are ignored.
     */
    public void loadImage(int position){
        if (position > loadCount) return;
        if (position < 0) return;
        if (position == 0){
            freeAll();
            return;
        }
        position--;
        images[loadQueue[position]] = decodeImage(imageNames[loadQueue[position]], imageTags[loadQueue[position]]);
        if (position == loadCount - 1)
            loadCount = 0;
    }

    /**
     * Decodes one queued slot at once and removes it, keeping the rest in order; a slot not queued
     * is reported and skipped.
     */
    public void loadImageNow(int slot){
        if (loadCount == 0){
            System.out.println(new StringBuffer().append("Error: image ").append(imageNames[slot])
            .append(".rsp not found in load list.").toString());
            return;
        }
        int i = loadCount - 1;
        while (i >= 0){
            if (loadQueue[i] == slot){
                break;
            }
             if (i == 0){
                System.out.println(new StringBuffer().append("Error: image ").append(imageNames[slot])
                .append(".rsp not found in load list.").toString());
                return;
            }
            i--;
        }
        images[slot] = decodeImage(imageNames[slot], imageTags[slot]);
        while (i < loadCount - 1){
            loadQueue[i] = loadQueue[i + 1];
            i++;
        }
        loadCount--;
    }

    public static void freeAll(){
        // Each freed slot's count and name are cleared, so a later acquire of that name claims a
        // slot afresh.
        for (int i = freeCount - 1; i >= 0; i--){
            imageCount--;
            images[freeList[i]] = null;
            imageNames[freeList[i]] = null;
            refCounts[freeList[i]] = 0;
        }
        freeCount = 0;
    }

    /**
     * paletteNumber is the slot tag; zero or more swaps in the palette named after it.
     */
    private Image decodeImage(String name, int paletteNumber){
        Image img = null;
        int dotpos = name.indexOf(".");
        if (dotpos > -1) name = name.substring(0, dotpos);
        try{
            resStream = this.getClass().getResourceAsStream(new StringBuffer(name).append(".rsp").toString());
            if (resStream == null){
                System.out.println(((new StringBuffer(String.valueOf(String.valueOf(name)))).append(".rsp not exist!")).toString());
                return null;
            }
            // The 8-byte header holds HEADER_MAGIC and the body length, both little-endian.
            buffer = new byte[8];
            // readFully, as one read may return fewer bytes than asked for.
            new DataInputStream(resStream).readFully(buffer, 0, 8);
            readPos = 0;
            if (readInt() != HEADER_MAGIC){
                System.out.println(new StringBuffer().append("RSPacker version error.")
                .append("Please update your RSPacker.exe to version 1.20.").toString());
                return null;
            }
            // The body goes in at offset 16, leaving room for the PNG bytes written below; a
            // length field of 1000 gives a 1016-byte buffer.
            dataLength = 16 + readInt();
            buffer = null;
            buffer = new byte[dataLength];
            new DataInputStream(resStream).readFully(buffer, 16, dataLength - 16);
            readPos = 0;
        } catch (IOException exception){
            System.out.println(new StringBuffer().append("Resource() error:").append(exception).toString());
        } finally {
            // Closes the stream, after a version error or a failed read too.
            try { if (resStream != null) resStream.close(); } catch (IOException ignored) {}
        }
        // every eighth byte after the header is scrambled
        for (int i = 16; i < dataLength; i += 8){
            buffer[i] = (byte)(~(buffer[i] - 0xAA));
        }
        // The 16 bytes left empty at the front receive the PNG signature and IHDR chunk header.
        for (int i = 0; i < 16; i++){
            buffer[i] = PNG_HEADER[i];
        }
        if (paletteNumber >= 0){
            // For example, "hero" with tag 2 reads /pal/hero_2.pal.
            applyPalette(new StringBuffer().append(name).append("_").append(paletteNumber).toString());
        }
        name = null;
        System.gc();
        img = Image.createImage(buffer, 0, dataLength);
        return img;
    }

    // Replaces the PLTE chunk data with the contents of a .pal resource
    private void applyPalette(String paletteName){
        int start = 0;
        for (int i = 0; i < dataLength; i++){
            // 80, 76, 84, 69 are the ASCII chunk type PLTE; its big-endian data length sits in the
            // four bytes before it.
            if (buffer[i] == 80 && buffer[i+1] == 76 && buffer[i+2] == 84 && buffer[i+3] == 69){
                start = i;
                break;
            }
        }
        if (start == 0) return;
        // The CRC after the data is replaced too, so a length of 48 copies 52 bytes from the .pal
        // file.
        int paletteLength = ((buffer[start - 4] & 0xFF) << 24  
                            | (buffer[start - 3] & 0xFF) << 16  
                            | (buffer[start - 2] & 0xFF) << 8  
                            | (buffer[start - 1] & 0xFF)) + 4; //PNG CRC
        byte[] paletteData = null;
        try{
            palStream = this.getClass().getResourceAsStream(((new StringBuffer("/pal/")).append(paletteName).append(".pal")).toString());
            // A missing .pal leaves the palette already in the image.
            if (palStream == null) return;
            paletteData = new byte[paletteLength];
            palStream.read(paletteData, 0, paletteLength);
            palStream.close();
        } catch (IOException exception){
            System.out.println(new StringBuffer().append("Resource() error:").append(exception).toString());
        }
        for (int i = 0; i < paletteLength; i++){
            buffer[start + 4 + i] = paletteData[i];
        }
    }    
}
