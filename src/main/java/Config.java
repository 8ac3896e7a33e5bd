/**
 * Packs seat Y offsets one per byte: 30, 80, 30, top byte 0xfc.
 */
public final class Config {
    private static int nearSeatY = 80;
    private static int sideSeatY = 30;
    public static final int seatOffsetsY = sideSeatY | nearSeatY << 8 | sideSeatY << 16 | 0xfc000000;
}
