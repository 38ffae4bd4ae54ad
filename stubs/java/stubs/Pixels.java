package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Helper of the stand-ins (it stands in for nothing itself): draws simple shapes into ARGB pixels
 * and encodes them as PNG, in plain Java, so the sample images do not depend on Robolectric's
 * graphics mode.
 */
public final class Pixels {
    public final int w;
    public final int h;
    public final int[] argb;

    public Pixels(int w, int h) {
        this.w = w;
        this.h = h;
        argb = new int[w * h];
    }

    /** Vertical gradient from top to bottom. */
    public Pixels gradient(int top, int bottom) {
        for (int y = 0; y < h; y++) {
            int c = mix(top, bottom, y / (float) Math.max(1, h - 1));
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = c;
            }
        }
        return this;
    }

    public Pixels circle(float cx, float cy, float r, int color) {
        for (int y = Math.max(0, (int) (cy - r)); y < Math.min(h, (int) (cy + r) + 1); y++) {
            for (int x = Math.max(0, (int) (cx - r)); x < Math.min(w, (int) (cx + r) + 1); x++) {
                float d = (float) Math.hypot(x + 0.5f - cx, y + 0.5f - cy);
                blend(x, y, color, Math.max(0f, Math.min(1f, r - d + 0.5f)));
            }
        }
        return this;
    }

    /** Rectangle from (l, t) to (r, b) with corners rounded by radius. */
    public Pixels roundRect(float l, float t, float r, float b, float radius, int color) {
        for (int y = Math.max(0, (int) t); y < Math.min(h, (int) Math.ceil(b)); y++) {
            for (int x = Math.max(0, (int) l); x < Math.min(w, (int) Math.ceil(r)); x++) {
                float px = x + 0.5f, py = y + 0.5f;
                float nx = Math.max(l + radius, Math.min(r - radius, px));
                float ny = Math.max(t + radius, Math.min(b - radius, py));
                float d = (float) Math.hypot(px - nx, py - ny);
                blend(x, y, color, Math.max(0f, Math.min(1f, radius - d + 0.5f)));
            }
        }
        return this;
    }

    /** Fills everything below the curve y = base + amp * sin(x * 2pi / period). */
    public Pixels hills(float base, float amp, float period, int color) {
        for (int x = 0; x < w; x++) {
            float top = base + amp * (float) Math.sin(x * 2 * Math.PI / period);
            for (int y = Math.max(0, (int) top); y < h; y++) {
                blend(x, y, color, 1f);
            }
        }
        return this;
    }

    private void blend(int x, int y, int color, float cover) {
        float a = (color >>> 24) / 255f * cover;
        if (a <= 0) {
            return;
        }
        int dst = argb[y * w + x];
        float da = (dst >>> 24) / 255f;
        float oa = a + da * (1 - a);
        int out = Math.round(oa * 255) << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            float s = (color >> shift) & 0xff, d = (dst >> shift) & 0xff;
            int c = oa == 0 ? 0 : Math.round((s * a + d * da * (1 - a)) / oa);
            out |= c << shift;
        }
        argb[y * w + x] = out;
    }

    static int mix(int c1, int c2, float t) {
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (c1 >>> shift) & 0xff, b = (c2 >>> shift) & 0xff;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    public byte[] png() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 4];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = argb[y * w + x];
                        row[1 + x * 4] = (byte) (p >> 16);
                        row[2 + x * 4] = (byte) (p >> 8);
                        row[3 + x * 4] = (byte) p;
                        row[4 + x * 4] = (byte) (p >>> 24);
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h)
                    .put(new byte[] {8, 6, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
            throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
