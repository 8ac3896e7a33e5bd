import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The build's packer: writes the game's resource files from res/ (java tools/Pack.java res OUT).
 * res/bundles.txt names each bundle and its entries: WxH (a blank image of one flat colour),
 * N*WxH (N of them), a .txt file as a text (line count, char lengths, byte count, UTF-8),
 * bytes:F (the numbers of F as bytes), fans:F (the fan table: 80 rows of value then exclusions)
 * and sheet:F (a character's sprite sheet: the geometry of res/sheet.txt, then F's first line as
 * its trigger tiles and the rest as its text). A bundle is a count byte, count offsets from the
 * first entry (one more than there are entries) and the entries. Audio ids below 100 become
 * silent MIDI files, the others silent WAV files.
 */
public class Pack {
    static File res;
    static int images;

    public static void main(String[] args) throws Exception {
        res = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // A bundle may take several lines; each adds entries.
        LinkedHashMap<String, List<String>> bundles = new LinkedHashMap<>();
        for (String line : lines("bundles.txt")) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String name = line.substring(0, line.indexOf('=')).trim();
            bundles.computeIfAbsent(name, k -> new ArrayList<>());
            for (String part : line.replaceAll("#.*", "").substring(line.indexOf('=') + 1).trim().split("\\s+")) {
                bundles.get(name).add(part);
            }
        }
        for (String name : bundles.keySet()) {
            if (name.equals("audio")) {
                for (String id : bundles.get(name)) {
                    Files.write(new File(out, "a" + id).toPath(), Integer.parseInt(id) < 100 ? midi() : wav());
                }
                continue;
            }
            List<byte[]> entries = new ArrayList<>();
            for (String part : bundles.get(name)) {
                entry(part, entries);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(entries.size() + 1);
            int offset = 0;
            for (byte[] e : entries) {
                data.writeInt(offset);
                offset += e.length;
            }
            data.writeInt(offset);
            for (byte[] e : entries) {
                data.write(e);
            }
            Files.write(new File(out, name).toPath(), bytes.toByteArray());
        }
    }

    static List<String> lines(String file) throws Exception {
        return Files.readAllLines(new File(res, file).toPath(), StandardCharsets.UTF_8);
    }

    static void entry(String part, List<byte[]> entries) throws Exception {
        if (part.startsWith("bytes:")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String line : lines(part.substring(6))) {
                for (String n : numbers(line)) {
                    b.write(Integer.parseInt(n));
                }
            }
            entries.add(b.toByteArray());
        } else if (part.startsWith("fans:")) {
            byte[] table = new byte[80 * 81];
            int row = 0;
            for (String line : lines(part.substring(5))) {
                String[] n = numbers(line);
                if (n.length == 0) continue;
                table[row * 81] = (byte) Integer.parseInt(n[0]);
                for (int i = 1; i < n.length; i++) {
                    table[row * 81 + Integer.parseInt(n[i])] = 1;
                }
                row++;
            }
            entries.add(table);
        } else if (part.startsWith("sheet:")) {
            entries.add(sheet(lines(part.substring(6))));
        } else if (part.endsWith(".txt")) {
            entries.add(text(lines(part)));
        } else {
            int times = part.contains("*") ? Integer.parseInt(part.substring(0, part.indexOf('*'))) : 1;
            String[] size = part.substring(part.indexOf('*') + 1).split("x");
            for (int i = 0; i < times; i++) {
                entries.add(png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), entries.size()));
            }
        }
        images = entries.size();
    }

    /** The numbers of a line, before any '#'. */
    static String[] numbers(String line) {
        String s = line.replaceAll("#.*", "").trim();
        return s.isEmpty() ? new String[0] : s.split("[\\s,]+");
    }

    static byte[] text(List<String> lines) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(lines.size());
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            d.writeByte(line.length());
            all.append(line);
        }
        byte[] utf = all.toString().getBytes(StandardCharsets.UTF_8);
        d.writeInt(utf.length);
        d.write(utf);
        return b.toByteArray();
    }

    /**
     * sheet.txt holds one named row of numbers a line, in SpriteSheet.readSheet's order; the
     * extents get one entry per image; frameStarts are shorts.
     */
    static byte[] sheet(List<String> text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        String[] entryIds = numbers(text.get(0));
        d.writeByte(entryIds.length);
        for (String n : entryIds) {
            d.writeByte(Integer.parseInt(n));
        }
        for (String line : lines("sheet.txt")) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String key = line.substring(0, line.indexOf(':'));
            String[] n = numbers(line.substring(line.indexOf(':') + 1));
            if (key.equals("extents")) {
                d.writeByte(images);
                for (int k = 0; k < 2; k++) {
                    for (int i = 0; i < images; i++) {
                        d.writeByte(Integer.parseInt(n[k]));
                    }
                }
                continue;
            }
            // A row named "count ..." first writes its count, a byte (a short for "count cells").
            if (key.startsWith("count ")) {
                if (key.endsWith("cells")) d.writeShort(n.length);
                else d.writeByte(n.length);
            }
            for (String v : n) {
                if (key.equals("frameStarts")) d.writeShort(Integer.parseInt(v));
                else d.writeByte(Integer.parseInt(v));
            }
        }
        d.write(text(text.subList(1, text.size())));
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int index) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // One flat colour, another for each entry, so that the parts of a screen can be told apart.
        Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor(index * 0.618f % 1, 0.5f, 0.95f - index % 3 * 0.2f));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /** Format 0, one track that rests one beat and ends. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    }

    /** A tenth of a second of 16-bit mono silence. */
    static byte[] wav() throws Exception {
        byte[] samples = new byte[1600];
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 800), AudioFileFormat.Type.WAVE, b);
        return b.toByteArray();
    }
}
