/*
 * Holds one sprite resource. load opens a ResourceReader that keeps the entries below index in
 * memory with a cache of index/2 slots, reads the description entry that follows, then closes the
 * stream. The description gives six animation sequences (loop counts, start offsets and step
 * counts into frameIds and frameDurations), then, when index is positive, image sizes, per-frame
 * cell lists and padding, and last a TextLines block. The draw methods walk a frame's cells and
 * fetch each image through the reader, so after release they have no reader to draw from.
 */
import java.io.DataInputStream;

public final class SpriteSheet {
    public ResourceReader resources;
    public int imageCount;
    public byte[] imageWidths;
    public byte[] imageHeights;
    public int partCount;
    public byte[] partWidth;
    public byte[] partHeight;
    public byte[] partFlipX;
    public byte[] partFlipY;
    public byte[] cellCounts;
    public short[] frameStarts;
    public int cellCount;
    public byte[] cellImage;
    public byte[] cellX;
    public byte[] cellY;
    public byte[] cellKind;
    public byte[] partPadX;
    public byte[] partPadY;
    public TextLines textLines;
    private int entryCount;
    /**
     * Ids searched by indexOf, stored as signed bytes.
     */
    private byte[] entryIds;
    public byte[] loopCounts;
    public byte[] sequenceStarts;
    public byte[] stepCounts;
    public int frameTotal;
    public byte[] frameIds;
    public byte[] frameDurations;
    private int index;

    /**
     * Drops geometry, text and the reader but keeps the animation tables and counts, which
     * setPhase and step still read.
     */
    public final void release()
    {
        this.entryIds = null;
        if (this.textLines != null) {
            this.textLines.release();
        }
        this.textLines = null;
        this.imageWidths = null;
        this.imageHeights = null;
        this.partWidth = null;
        this.partHeight = null;
        this.partFlipX = null;
        this.partFlipY = null;
        this.cellCounts = null;
        this.frameStarts = null;
        this.cellImage = null;
        this.cellX = null;
        this.cellY = null;
        this.cellKind = null;
        this.partPadX = null;
        this.partPadY = null;
        if (this.resources != null) {
            this.resources.release();
            this.resources = null;
        }
    }

    /**
     * Returns the position of key among the ids, or -1; ids are signed bytes, so only keys
     * -128..127 can match.
     */
    public final int indexOf(int key) {
        for (int i = 0; i < this.entryCount; i++) {
            if (this.entryIds[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public final void load(char name, int index) throws Exception
    {
        this.index = index;
        // The reader leaves the stream at entry index, which nextStream hands over; index 0 gives
        // no images and no cache.
        this.resources = new ResourceReader(name, index, index / 2);
        this.readSheet(this.resources.nextStream());
        this.resources.close();
    }

    private void readSheet(DataInputStream stream) throws Exception {
        // entryCount and frameTotal are read as signed bytes, so they must stay within 0..127.
        this.entryCount = stream.readByte();
        this.entryIds = new byte[this.entryCount];
        stream.readFully(this.entryIds);
        this.loopCounts = new byte[6];
        this.sequenceStarts = new byte[6];
        this.stepCounts = new byte[6];
        stream.readFully(this.loopCounts);
        stream.readFully(this.sequenceStarts);
        stream.readFully(this.stepCounts);
        this.frameTotal = stream.readByte();
        this.frameIds = new byte[this.frameTotal];
        this.frameDurations = new byte[this.frameTotal];
        stream.readFully(this.frameIds);
        stream.readFully(this.frameDurations);
        // Geometry comes only with images, so a sheet loaded with index 0 keeps partCount at 0.
        if (this.index > 0) {
            this.imageCount = stream.readUnsignedByte();
            this.imageWidths = new byte[this.imageCount];
            this.imageHeights = new byte[this.imageCount];
            stream.readFully(this.imageWidths);
            stream.readFully(this.imageHeights);
            this.partCount = stream.readUnsignedByte();
            this.partWidth = new byte[this.partCount];
            this.partHeight = new byte[this.partCount];
            this.partFlipX = new byte[this.partCount];
            this.partFlipY = new byte[this.partCount];
            this.cellCounts = new byte[this.partCount];
            stream.readFully(this.partWidth);
            stream.readFully(this.partHeight);
            stream.readFully(this.partFlipX);
            stream.readFully(this.partFlipY);
            stream.readFully(this.cellCounts);
            this.frameStarts = new short[this.partCount];
            // Each start is the first index into the cell arrays for that frame.
            for (int part = 0; part < this.partCount; part++) {
                this.frameStarts[part] = stream.readShort();
            }
            this.cellCount = stream.readUnsignedShort();
            this.cellImage = new byte[this.cellCount];
            this.cellX = new byte[this.cellCount];
            this.cellY = new byte[this.cellCount];
            this.cellKind = new byte[this.cellCount];
            stream.readFully(this.cellImage);
            stream.readFully(this.cellX);
            stream.readFully(this.cellY);
            stream.readFully(this.cellKind);
            this.partPadX = new byte[this.partCount];
            stream.readFully(this.partPadX);
            this.partPadY = new byte[this.partCount];
            stream.readFully(this.partPadY);
        }
        this.textLines = new TextLines(stream);
    }

    public final void drawFrame(int frame, int x, int y) {
        // The frame's cells are cellCounts[frame] consecutive entries from here; a cell image of 0
        // marks an empty cell, others are 1-based image entries read unsigned.
        int i = this.frameStarts[frame];
        for (int cell = 0; cell < this.cellCounts[frame]; cell++, i++)
        {
            int imageIndex;
            if ((0xFF & this.cellImage[i]) == 0) continue;
            imageIndex = 0xFF & this.cellImage[i];
            GameCanvas.drawSprite(this.resources.getImage(imageIndex - 1), x + this.cellX[i], y + this.cellY[i], this.cellKind[i]);
        }
    }

    // The constants below are nibble tables mapping a cell's transform to the transformed one
    public final void drawFrameMirrorX(int frame, int x, int y) {
        // Mirrors each cell about x as x - cellX - width + 1. With x 100, cellX 5 and width 10
        // that is 86, so a cell that covered 105..114 now covers 86..95. Kinds below 4 take the
        // width from imageWidths, others from imageHeights. Kind must be 0..7 to pick a nibble:
        // kind 0 gives 2, kind 1 gives 3.
        int index = this.frameStarts[frame];
        for (int cell = 0; cell < this.cellCounts[frame]; cell++, index++)
        {
            int imageIndex;
            if ((0xFF & this.cellImage[index]) == 0) continue;
            imageIndex = 0xFF & this.cellImage[index];
            GameCanvas.drawSprite(this.resources.getImage(imageIndex - 1), x - this.cellX[index] - (0xFF & (this.cellKind[index] < 4 ? this.imageWidths[imageIndex - 1] : this.imageHeights[imageIndex - 1])) + 1, y + this.cellY[index], 0x67451032 >> (this.cellKind[index] << 2) & 0xF);
        }
    }

    /**
     * Like drawFrameMirrorX with the axes swapped: the cell's y offset becomes a mirrored x offset
     * and its x offset the y offset, with height and width trading roles. Kind 0 maps to 5 and
     * kind 1 to 4.
     */
    public final void drawFrameMirrorY(int frame, int x, int y)
    {
        int index = this.frameStarts[frame];
        for (int cell = 0; cell < this.cellCounts[frame]; cell++, index++)
        {
            int imageIndex;
            if ((0xFF & this.cellImage[index]) == 0) continue;
            imageIndex = 0xFF & this.cellImage[index];
            GameCanvas.drawSprite(this.resources.getImage(imageIndex - 1), x - this.cellY[index] - (0xFF & (this.cellKind[index] < 4 ? this.imageHeights[imageIndex - 1] : this.imageWidths[imageIndex - 1])) + 1, y + this.cellX[index], 0x10326745 >> (this.cellKind[index] << 2) & 0xF);
        }
    }

    /**
     * Mirrors both axes after the swap. With x 100, y 50, cellX 5, cellY 3 and a kind 0 image 10
     * wide and 8 high, the cell lands at 100-3-8+1 = 90 and 50-5-10+1 = 36 with kind 7.
     */
    public final void drawFrameRotated(int frame, int x, int y) {
        int index = this.frameStarts[frame];
        for (int cell = 0; cell < this.cellCounts[frame]; cell++, index++)
        {
            int imageIndex;
            if ((0xFF & this.cellImage[index]) == 0) continue;
            imageIndex = 0xFF & this.cellImage[index];
            GameCanvas.drawSprite(this.resources.getImage(imageIndex - 1), x - this.cellY[index] - (0xFF & (this.cellKind[index] < 4 ? this.imageHeights[imageIndex - 1] : this.imageWidths[imageIndex - 1])) + 1, y - this.cellX[index] - (0xFF & (this.cellKind[index] < 4 ? this.imageWidths[imageIndex - 1] : this.imageHeights[imageIndex - 1])) + 1, 0x01234567 >> (this.cellKind[index] << 2) & 0xF);
        }
    }
}
