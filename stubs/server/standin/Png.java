// Stand-in for the app's backend (see stubs/server/README.md): draws the small PNG pictures the
// stand-in serves as portraits and seeded attachments, with a minimal PNG encoder.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {
    }

    /** "#RRGGBB" to {r, g, b}; grey for anything else. */
    static int[] rgb(String hex) {
        try {
            int v = Integer.parseInt(hex.replace("#", ""), 16);
            return new int[]{(v >> 16) & 255, (v >> 8) & 255, v & 255};
        } catch (RuntimeException e) {
            return new int[]{128, 128, 128};
        }
    }

    /** A square portrait: a light head and shoulders on the given colour. */
    static byte[] portrait(String hex, int size) {
        int[] bg = rgb(hex);
        int[] fg = {245, 245, 245};
        byte[][] rows = new byte[size][size * 3];
        double cx = size / 2.0;
        double headY = size * 0.38;
        double headR = size * 0.2;
        double bodyY = size * 1.02;
        double bodyR = size * 0.42;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double px = x + 0.5;
                double py = y + 0.5;
                boolean head = sq(px - cx) + sq(py - headY) <= sq(headR);
                boolean body = sq(px - cx) + sq(py - bodyY) <= sq(bodyR);
                int[] c = head || body ? fg : bg;
                rows[y][x * 3] = (byte) c[0];
                rows[y][x * 3 + 1] = (byte) c[1];
                rows[y][x * 3 + 2] = (byte) c[2];
            }
        }
        return encode(size, size, rows);
    }

    /** A landscape "document": white page with ruled lines and a coloured header band. */
    static byte[] document(String hex, int width, int height) {
        int[] band = rgb(hex);
        byte[][] rows = new byte[height][width * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] c;
                if (y < height / 5) {
                    c = band;
                } else if (x > width / 10 && x < width * 9 / 10 && (y - height / 5) % 8 == 4) {
                    c = new int[]{170, 170, 170};
                } else {
                    c = new int[]{255, 255, 255};
                }
                rows[y][x * 3] = (byte) c[0];
                rows[y][x * 3 + 1] = (byte) c[1];
                rows[y][x * 3 + 2] = (byte) c[2];
            }
        }
        return encode(width, height, rows);
    }

    private static double sq(double v) {
        return v * v;
    }

    /** 8-bit RGB, no interlace, filter 0 on every row. */
    static byte[] encode(int width, int height, byte[][] rows) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (byte[] row : rows) {
                    z.write(0);
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8);   // bit depth
            d.writeByte(2);   // colour type RGB
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
