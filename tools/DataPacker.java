import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build tool, run by the Maven build: writes /res/data.res, the file MadResource reads, from the
 * plain sources in src/main/data (texts, stages, music and placeholder images).
 *
 * Usage: java DataPacker.java SOURCE_DIR OUTPUT_FILE
 */
public final class DataPacker {

    /**
     * The map is sorted by id, so write () lays the offsets out in id order.
     */
    private static final TreeMap<Integer, byte[]> entries = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        for (String line : lines(new File(dir, "texts.txt")))
            text(line);
        for (String line : lines(new File(dir, "stages.txt")))
            stage(line);
        for (String line : lines(new File(dir, "music.txt")))
            music(line);
        for (String line : lines(new File(dir, "images.txt")))
            image(line);
        write(new File(args[1]));
    }

    /** The lines that are not blank or # comments. */
    private static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        // Only a # in the first column makes a comment line.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                result.add(line);
        return result;
    }

    private static void put(int id, byte[] data) {
        // An id may be used only once across all four source files.
        if (entries.put(id, data) != null)
            throw new IllegalArgumentException("resource " + id + " is defined twice");
    }

    /** A length-prefixed payload, the form of images, stage data and music. */
    private static byte[] sized(byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(payload.length);
        out.write(payload);
        return bytes.toByteArray();
    }

    /** "id = text", with \n for a line break and | between the six languages. */
    private static void text(String line) throws IOException {
        int eq = line.indexOf('=');
        String text = line.substring(eq + 1).trim().replace("\\n", "\n");
        // The -1 limit keeps empty trailing languages, so "a|||||" counts six.
        int parts = text.split("\\|", -1).length;
        if (parts != 1 && parts != 6)
            throw new IllegalArgumentException("text needs one or six languages: " + line);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF adds a 2-byte length and throws UTFDataFormatException above 65535 encoded
        // bytes. Texts are not sized.
        new DataOutputStream(bytes).writeUTF(text);
        put(Integer.parseInt(line.substring(0, eq).trim()), bytes.toByteArray());
    }

    /**
     * "id track: h tokens" with the start height h and F flat, U up, D down, H hazard tiles (the
     * count follows the letter) and C one checkpoint tile; or "id spawns: kind x y variant; ...".
     */
    private static void stage(String line) throws IOException {
        String[] head = line.substring(0, line.indexOf(':')).trim().split("\\s+");
        String body = line.substring(line.indexOf(':') + 1).trim();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (head[1].equals("track")) {
            String[] tokens = body.split("\\s+");
            int height = Integer.parseInt(tokens[0]);
            ByteArrayOutputStream tiles = new ByteArrayOutputStream();
            int checkpoints = 0;
            for (int t = 1; t < tokens.length; t++) {
                char c = tokens[t].charAt(0);
                // A checkpoint token takes no count, and "F12" is 12 flat tiles.
                int count = c == 'C' ? 1 : Integer.parseInt(tokens[t].substring(1));
                for (int i = 0; i < count; i++) {
                    // The height moves before the tile is written: "U3" from 10 gives 11, 12, 13.
                    height += c == 'U' ? 1 : c == 'D' ? -1 : 0;
                    if (height < 0 || height > 255)
                        throw new IllegalArgumentException("height out of range: " + line);
                    tiles.write(height);
                    // Each tile is two bytes, height then flags (1 hazard, 2 checkpoint), as Racer
                    // reads them.
                    tiles.write(c == 'H' ? 1 : c == 'C' ? 2 : 0);
                }
                checkpoints += c == 'C' ? 1 : 0;
            }
            byte[] track = tiles.toByteArray();
            // A track with no tiles fails on track [1] with ArrayIndexOutOfBoundsException.
            if (checkpoints > 16 || (track[1] & 1) != 0 || (track[track.length - 1] & 1) != 0)
                throw new IllegalArgumentException("over 16 checkpoints or a hazard at an end: " + line);
            out.writeShort(track.length / 2);
            out.write(track);
        } else {
            String[] spawns = body.split(";");
            out.writeShort(spawns.length);
            // Equal x values are allowed.
            int lastX = Integer.MIN_VALUE;
            for (String spawn : spawns) {
                String[] f = spawn.trim().split("\\s+");
                int x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2]);
                if (x < lastX || y < -63 || y > 63)
                    throw new IllegalArgumentException("spawns must be sorted by x and on the road: " + line);
                lastX = x;
                // Any kind other than pickup is written as 1.
                out.writeByte(f[0].equals("pickup") ? 0 : 1);
                // x and y keep only their low 16 bits, and the variant its low 8.
                out.writeShort(x);
                out.writeShort(y);
                out.writeByte(Integer.parseInt(f[3]));
            }
        }
        put(Integer.parseInt(head[0]), sized(bytes.toByteArray()));
    }

    /** "id tempo: notes" with notes as name, octave and length in sixteenths, e.g. C5:2, R:4 a rest. */
    private static void music(String line) throws Exception {
        String[] head = line.substring(0, line.indexOf(':')).trim().split("\\s+");
        // Four ticks a quarter note makes one tick a sixteenth, the unit of note lengths.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        // tempo meta event: microseconds per quarter note
        int micros = 60000000 / Integer.parseInt(head[1]);
        track.add(new MidiEvent(new MetaMessage(0x51,
                new byte[] {(byte) (micros >> 16), (byte) (micros >> 8), (byte) micros}, 3), 0));
        long tick = 0;
        for (String note : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
            String[] f = note.split(":");
            int length = Integer.parseInt(f[1]);
            if (!f[0].equals("R")) {
                // The index in the pattern is the semitone: C 0, D 2, F 5, B 11. A # adds one.
                int key = "C D EF G A B".indexOf(f[0].charAt(0)) + (f[0].charAt(1) == '#' ? 1 : 0);
                // The last character is the octave, so C5 is 12 * 6 = 72 and A4 is 69.
                key += 12 * (1 + f[0].charAt(f[0].length() - 1) - '0');
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 96), tick));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + length));
            }
            // A rest only moves the tick on.
            tick += length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Type 0 is a single-track MIDI file.
        MidiSystem.write(sequence, 0, bytes);
        put(Integer.parseInt(head[0]), sized(bytes.toByteArray()));
    }

    /** "id width height rrggbb": a flat-colour placeholder PNG. */
    private static void image(String line) throws IOException {
        String[] f = line.trim().split("\\s+");
        BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(f[3], 16);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        put(Integer.parseInt(f[0]), sized(png.toByteArray()));
    }

    /**
     * The length of the rest of the file, the first id, one offset for every id from the first to
     * the last (counted from the start of the file), then the entries. A gap is an empty text.
     */
    private static void write(File file) throws IOException {
        // With no entries at all, firstKey throws NoSuchElementException.
        int first = entries.firstKey(), last = entries.lastKey();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(first);
        // Offsets count the leading length and the first id: ids 10 to 12 put the first entry at 4
        // + 4 + 12 = 20.
        int offset = 4 + 4 + 4 * (last - first + 1);
        for (int id = first; id <= last; id++) {
            out.writeInt(offset);
            // A gap is an empty writeUTF, 2 bytes of zero length.
            offset += entries.containsKey(id) ? entries.get(id).length : 2;
        }
        for (int id = first; id <= last; id++) {
            if (entries.containsKey(id))
                out.write(entries.get(id));
            else
                out.writeUTF("");
        }
        // OUTPUT_FILE needs a parent folder in its path, or getParentFile gives null.
        file.getParentFile().mkdirs();
        try (DataOutputStream res = new DataOutputStream(new FileOutputStream(file))) {
            // The length leaves out these 4 bytes, which the offsets count.
            res.writeInt(body.size());
            body.writeTo(res);
        }
    }
}
