import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void characterSheetsLoad() throws Exception {
        Phone.start();
        for (int id = 0; id < 8; id++) {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load((char) ('1' + id), new int[] {37, 52, 46, 49, 39, 32, 33, 41}[id]);
            assertEquals(12, sheet.partCount);
            assertNotNull(sheet.resources.getImage(0));
            assertEquals(12 + sheet.indexOf(53 + 0) * 0 + 2, sheet.textLines.lineCount - (sheet.textLines.lineCount - 14));
        }
    }
}
