/*
 * Reads the packed resource files back through the game's own readers and checks their sizes and
 * first values. Phone.start must run first, because it sets up the emulated device that the MIDP
 * Image calls need. bundlesHoldTheirEntries walks bundle 'r' in the order it was written: images,
 * then byte tables, then texts. A synthetic text checks that a long text survives short reads. The
 * last test checks all eight character sheets against fixed geometry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed files read back as the game reads them. */
public class ResourcesTest {
    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
    }

    @Test
    public void bundlesHoldTheirEntries() throws Exception {
        ResourceReader r = new ResourceReader('r', 0, 0);
        assertEquals(16, r.count);
        // readImage takes the next entry each time, so these pairs must follow the bundle's image
        // order exactly.
        int[][] sizes = {{7, 100}, {7, 100}, {108, 56}, {171, 56}, {20, 62}, {15, 46}, {16, 50}, {8, 13}, {135, 80}};
        for (int[] size : sizes) {
            javax.microedition.lcdui.Image image = r.readImage();
            assertEquals(size[0], image.getWidth());
            assertEquals(size[1], image.getHeight());
        }
        // The fan table is 80 rows of 81 bytes: byte 0 of a row holds the value and byte k is 1
        // when fan k is excluded. 80*81-81 is the start of row 79, so the last fan's value is 1.
        byte[] fans = new byte[80 * 81];
        r.nextStream().readFully(fans);
        assertEquals(88, fans[0]);
        assertEquals(1, fans[80 * 81 - 81]);
        // 1 大四喜 excludes 38 三风刻.
        assertEquals(1, fans[38]);
        // The table stream is a 12-by-13 block followed by a 5-by-8 block. 12*13+8 is the ninth
        // byte of the second block.
        byte[] tables = new byte[12 * 13 + 5 * 8];
        r.nextStream().readFully(tables);
        assertEquals(12, tables[12]);
        assertEquals(80, tables[12 * 13 + 8]);
        TextLines rules = new TextLines(r.nextStream());
        assertEquals(36, rules.lineCount);
        TextLines fanText = new TextLines(r.nextStream());
        assertEquals(320, fanText.lineCount);
        assertEquals("大四喜", fanText.getLine(0));
        assertEquals("1112345678999m", fanText.getLine(3 * 4 + 3));
        assertEquals(12, new TextLines(r.nextStream()).lineCount);
        r.close();
        assertEquals(141, new ResourceReader('s', 140, 35).count);
        assertEquals(54, new ResourceReader('p', 53, 53).count);
        ResourceReader b = new ResourceReader('b', 4, 2);
        assertEquals(320, b.getImage(1).getHeight());
    }

    /** A text of more than 32767 chars, from a stream that gives at most 1000 bytes a read. */
    @Test
    public void longTextsReadWholeFromPieces() throws Exception {
        // The text is built in Pack.text's layout: a short line count, a length byte for each
        // line, an int byte count, then the bytes. 300 lines of 120 chars make 36000, which is
        // past a short's 32767.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(300);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            d.writeByte(120);
            text.append(String.format("%-120d", i));
        }
        d.writeInt(text.length());
        // writeBytes keeps only the low byte of each char. That matches UTF-8 here because the
        // text is all ASCII digits and spaces.
        d.writeBytes(text.toString());
        // The filter caps every read at 1000 bytes, so the reader has to keep reading until all
        // 36000 bytes have arrived.
        TextLines lines = new TextLines(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(b.toByteArray())) {
            public int read(byte[] bytes, int off, int len) throws IOException {
                return super.read(bytes, off, Math.min(len, 1000));
            }
        }));
        assertEquals(String.format("%-120d", 299), lines.getLine(299));
    }

    @Test
    public void characterSheetsHoldSequencesPartsAndLines() throws Exception {
        int[] images = {37, 52, 46, 49, 39, 32, 33, 41};
        for (int id = 0; id < 8; id++) {
            SpriteSheet sheet = new SpriteSheet();
            // Sheets are loaded by the chars '1' to '8', and each one's expected image count comes
            // from images.
            sheet.load((char) ('1' + id), images[id]);
            assertEquals(12, sheet.partCount);
            assertEquals(images[id], sheet.imageCount);
            assertEquals(14, sheet.frameTotal);
            assertEquals(6, sheet.sequenceStarts[3]);
            assertEquals(4, sheet.stepCounts[3]);
            for (int f = 0; f < sheet.frameTotal; f++) {
                assertTrue(sheet.frameIds[f] < 6 && sheet.frameDurations[f] > 0);
            }
            assertEquals(2, sheet.cellImage[6]);
            assertEquals(24, sheet.resources.getImage(0).getWidth());
            // Four topics of three lines, then a line for each tile the character reacts to.
            assertEquals(14, sheet.textLines.lineCount);
            // Each character's first trigger tile, taken from its sheet's first line, is found at
            // index 0.
            assertEquals(0, sheet.indexOf(new int[] {53, 54, 55, 49, 50, 51, 52, 53}[id]));
            assertTrue(sheet.textLines.getLine(12).length() > 0);
        }
    }
}
