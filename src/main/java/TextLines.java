/*
 * Reads a block of strings: an unsigned short line count, one unsigned byte length per line, an
 * int byte count, then that many bytes of UTF-8 text, decoded once and cut into lines. The running
 * sums of the lengths serve as character positions in the decoded string, so lengths 3 and 5 give
 * spans 0..3 and 3..8. getLine returns an empty string for an index out of range.
 */
import java.io.DataInputStream;

public final class TextLines {
    public int lineCount;
    private String[] lines;

    public TextLines(DataInputStream stream) throws Exception
    {
        this.lineCount = stream.readUnsignedShort();
        int[] offsets = new int[this.lineCount + 1];
        for (int i = 1; i <= this.lineCount; i++) {
            offsets[i] = stream.readUnsignedByte() + offsets[i - 1];
        }
        int byteCount;
        byte[] bytes = new byte[byteCount = stream.readInt()];
        stream.readFully(bytes, 0, byteCount);
        String text = new String(bytes, 0, byteCount, "UTF-8");
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = text.substring(offsets[i], offsets[i + 1]);
        }
        System.gc();
    }

    public final void release() {
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = null;
        }
        this.lines = null;
    }

    public final String getLine(int index) {
        if (index >= 0 && index < this.lineCount)
        {
            return this.lines[index];
        }
        return "";
    }
}
