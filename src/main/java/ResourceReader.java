/*
 * Reads an indexed resource file: one unsigned byte of entry count, a table of int offsets, then
 * the entry bodies. The constructor reads the header and, when cacheIdx is positive, loads the
 * bodies of entries below cacheIdx into one byte array, from which getImage decodes images,
 * through a small LRU cache when capacity is positive. Later entries are taken in order from the
 * stream with nextStream or readImage, which keep current in step. close drops the stream while
 * getImage keeps working from the array.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
    public int count = 0;
    private int cacheIndex = 0;  // entries before this index are read into data
    private byte[] data;
    private int[] offsets;
    public Image currentImage;
    private DataInputStream stream;
    /**
     * Entry the stream is positioned at; it starts at cacheIndex after the header and each
     * nextStream or readImage call moves it on by one.
     */
    private int current;
    private short capacity = 0;   // image cache capacity
    private Image[] images;
    private short[] keys;    // image id held by each cache slot
    private short[] ages;    // LRU rank per slot, 0 = least recently used

    /**
     * The path is "/" plus the one char name, e.g. 'a' gives "/a". A capacity of 0 disables the
     * image cache, as does a cacheIdx of 0, since the cache decodes only entries held in data.
     */
    public ResourceReader(char name, int cacheIdx, int cap) throws Exception {
        this.cacheIndex = cacheIdx;
        this.capacity = (short) (cacheIdx > 0 ? cap : 0);
        this.stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        this.readHeader();
    }

    public final void release() {
        this.reset();
        this.data = null;
        this.offsets = null;
    }

    private void readHeader() throws Exception
    {
        this.current = 0;
        this.count = this.stream.readUnsignedByte();
        this.offsets = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.offsets[i] = this.stream.readInt();
        }
        if (this.cacheIndex <= 0) {
            return;
        }
        // Offsets count from the byte after the table, so entry cacheIndex begins where this array
        // ends; cacheIndex must be below count.
        this.data = new byte[this.offsets[this.cacheIndex]];
        this.stream.readFully(this.data);
        if (this.capacity > 0) {
            this.images = new Image[this.capacity];
            this.keys = new short[this.capacity];
            this.ages = new short[this.capacity];
            this.reset();
        }
        this.current = this.cacheIndex;
    }

    public final void close() {
        try {
            this.stream.close();
        } catch (Exception e) {  }
        this.stream = null;
    }

    public final DataInputStream nextStream() {
        this.current++;
        return this.stream;
    }

    public final Image readImage() throws Exception {
        // The size is the gap to the next offset, so current plus one must be below count.
        byte[] bytes = new byte[this.offsets[this.current + 1] - this.offsets[this.current]];
        this.stream.readFully(bytes);
        Image image = Image.createImage(bytes, 0, bytes.length);
        this.current++;
        return image;
    }

    /**
     * Returns the slot holding key, or on a miss evicts the slot ranked 0 (least recent) and
     * decodes key into it; loadImage then updates the ranks.
     */
    private short findSlot(int key) {
        int slot, k;
        int free;
        for (slot = 0; slot < this.capacity; ++slot) {
            if (this.keys[slot] != key) continue;
            return (short) slot;
        }
        free = 0;
        for (k = 0; k < this.capacity; ++k) {
            if (this.ages[k] != 0) continue;
            free = k;
            break;
        }
        this.images[free] = this.createRawImage(key);
        this.keys[free] = (short) key;
        return (short) free;
    }

    public final void reset() {
        this.currentImage = null;
        for (short i = 0; i < this.capacity; ++i) {
            this.keys[i] = -1;
            this.ages[i] = i;
            this.images[i] = null;
        }
    }

    public final Image getImage(int key) {
        return this.loadImage(key, null, -1);
    }

    /**
     * Ranks stay a permutation of 0..capacity-1: the touched slot goes to the top and every rank
     * above its old one drops by one. With ranks [0,1,2], touching slot 0 sets it to 3, then slots
     * 1 and 2 drop, giving [2,0,1].
     */
    private Image loadImage(int key, byte[] bytes, int extra) {
        short slot, k;
        short age;
        this.currentImage = null;
        if (this.capacity > 0) {
            slot = this.findSlot(key);
            age = this.ages[slot];
            this.ages[slot] = this.capacity;
            k = 0;
            while (k < this.capacity) {
                if (this.ages[k] > age) {
                    --this.ages[k];
                }
                ++k;
            }
            this.currentImage = this.images[slot];
        } else {
            // Without a cache every call decodes the bytes again.
            this.currentImage = this.createRawImage(key);
        }
        return this.currentImage;
    }

    private Image createRawImage(int key) {
        Image image = null;
        try {
            int length;
            int start = this.offsets[key];
            // An empty entry gives null, as does any decoding failure caught below.
            if ((length = this.offsets[key + 1] - this.offsets[key]) == 0) {
                return null;
            }
            image = Image.createImage(this.data, start, length);
        } catch (Exception e) {
        }
        return image;
    }
}
