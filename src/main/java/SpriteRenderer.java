/*
 * Loads sprite frame tables from a resource and draws frames from one image with MIDP drawRegion,
 * placing each frame by its stored offsets and one of eight transforms. loadSpriteData needs
 * setCanvas to have run first, since it opens the resource through the canvas's class. Every draw
 * routine turns a frame and an anchor point into a top-left destination the same way transformX
 * and transformY do. Each one sets the clip to 176 by 220, skips frames wholly outside it, and
 * anchors with TOP|LEFT (20). Entries come either as 7-int records in an array or as nodes linked
 * by the int at offset 9. The Until variants stop at the first frame whose bottom passes maxY, so
 * a later call can resume there.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

    /**
     * Mirror base for flipped axes: a flipped offset o and size s become flipBase - o - s, which
     * reflects the span o to o + s within 0 to flipBase.
     */
    private static int flipBase = 168;
    /**
     * Used only to reach getResourceAsStream in loadSpriteData; it is null until setCanvas runs,
     * so loading before that throws NullPointerException.
     */
    private static GameContext canvas = null;

    public static void setCanvas(GameContext c) { canvas = c; }

    // Each sprite record is 6 big-endian shorts: srcX, srcY, width, height, offsetX, offsetY.
    public static int[] loadSpriteData(String name) throws IOException {
        DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream(name));
        // The record count is an unsigned big-endian 16-bit value rebuilt from two read() calls,
        // so it ranges 0 to 65535 and is never sign-extended; reading past the end of the stream
        // gives -1 bytes instead of throwing.
        int count = (dis.read() << 8) | dis.read();
        int[] data = new int[count * 6];
        // Two header bytes after the count are skipped unread.
        dis.read(); dis.read();
        // Each record fills six ints, so record k starts at index k * 6, the same offset the other
        // methods compute as spriteId * 6.
        for (int i = 0; i < data.length; i += 6) {
            data[i] = (dis.read() << 8) | dis.read();
            data[i+1] = (dis.read() << 8) | dis.read();
            data[i+2] = (dis.read() << 8) | dis.read();
            data[i+3] = (dis.read() << 8) | dis.read();
            data[i+4] = (dis.read() << 8) | dis.read();
            data[i+5] = (dis.read() << 8) | dis.read();
        }
        return data;
    }

    /**
     * Returns the destination left edge for anchor x. Transforms 0 and 1 keep offsetX, 2 and 3
     * mirror it with the width, 4 and 6 use offsetY, and 5 and 7 mirror offsetY with the height,
     * since transforms 4 to 7 swap the axes. Example: flip 2, offsetX 10 and width 20 give x +
     * (168 - 10 - 20) = x + 138. Any flip outside 0 to 7 returns 0 and ignores x.
     */
    public static int transformX(int[] data, int offset, int x, int flip) {
        switch (flip) {
            case 0: return x + data[offset+4];
            case 1: return x + data[offset+4];
            case 2: return x + (flipBase - data[offset+4] - data[offset+2]);
            case 3: return x + (flipBase - data[offset+4] - data[offset+2]);
            case 4: return x + data[offset+5];
            case 5: return x + (flipBase - data[offset+5] - data[offset+3]);
            case 6: return x + data[offset+5];
            case 7: return x + (flipBase - data[offset+5] - data[offset+3]);
            default: return 0;
        }
    }

    /**
     * The same choice for the top edge: 1 and 3 mirror offsetY with the height, 4 and 5 take
     * offsetX, and 6 and 7 mirror offsetX with the width.
     */
    public static int transformY(int[] data, int offset, int y, int flip) {
        switch (flip) {
            case 0: return y + data[offset+5];
            case 1: return y + (flipBase - data[offset+5] - data[offset+3]);
            case 2: return y + data[offset+5];
            case 3: return y + (flipBase - data[offset+5] - data[offset+3]);
            case 4: return y + data[offset+4];
            case 5: return y + data[offset+4];
            case 6: return y + (flipBase - data[offset+4] - data[offset+2]);
            case 7: return y + (flipBase - data[offset+4] - data[offset+2]);
            default: return 0;
        }
    }

    /**
     * Bottom edge (top plus stored height) of the frame at nodeId, which is the node's start index
     * in nodes, not a record number; -1 means no node and gives Integer.MAX_VALUE, above any real
     * bottom.
     */
    public static int getLinkedSpriteBottom(int[] nodes, int nodeId, int[] def) {
        if (nodeId == -1) return Integer.MAX_VALUE;
        int offset = nodes[nodeId] * 6;
        return transformY(def, offset, nodes[nodeId+2], nodes[nodeId+3]) + def[offset+3];
    }

    /**
     * Array form of the same: the record starts at index * 7, so index 3 reads from 21. An index
     * at or past count gives Integer.MAX_VALUE.
     */
    public static int getSpriteBottom(int[] entries, int index, int count, int[] def) {
        int tOffset = index * 7;
        if (index >= count) return Integer.MAX_VALUE;
        int offset = entries[tOffset] * 6;
        return transformY(def, offset, entries[tOffset+2], entries[tOffset+3]) + def[offset+3];
    }

    // Entries are 7 ints each: sprite index, x, y, transform, ...
    public static void drawSprites(Graphics g, Image img, int[] def, int[] entries, int count) {
        // The clip is reset on every call, replacing any clip the caller set.
        g.setClip(0, 0, 176, 220);
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int srcIdx = entries[offset], x = entries[offset+1], y = entries[offset+2], flip = entries[offset+3];
            int srcOffset = srcIdx * 6;
            int dx = 0, dy = 0;
            int sw = def[srcOffset+2], sh = def[srcOffset+3];
            // Inlined copy of transformX and transformY; an unknown flip leaves dx and dy at 0.
            switch (flip) {
                case 0: dx = x + def[srcOffset+4]; dy = y + def[srcOffset+5]; break;
                case 1: dx = x + def[srcOffset+4]; dy = y + (flipBase - def[srcOffset+5] - sh); break;
                case 2: dx = x + (flipBase - def[srcOffset+4] - sw); dy = y + def[srcOffset+5]; break;
                case 3: dx = x + (flipBase - def[srcOffset+4] - sw); dy = y + (flipBase - def[srcOffset+5] - sh); break;
                case 4: dx = x + def[srcOffset+5]; dy = y + def[srcOffset+4]; break;
                case 5: dx = x + (flipBase - def[srcOffset+5] - sh); dy = y + def[srcOffset+4]; break;
                case 6: dx = x + def[srcOffset+5]; dy = y + (flipBase - def[srcOffset+4] - sw); break;
                case 7: dx = x + (flipBase - def[srcOffset+5] - sh); dy = y + (flipBase - def[srcOffset+4] - sw); break;
            }
            // Draws only if some part falls inside the clip: left and top edges below 176 and 220,
            // and right and bottom edges not negative.
            if (dx < 176 && dy < 220) {
                if (flip <= 3) {
                    if (dx + sw >= 0 && dy + sh >= 0) g.drawRegion(img, def[srcOffset], def[srcOffset+1], sw, sh, flip, dx, dy, 20);
                } else {
                    // Transforms 4 to 7 rotate the region, so its on-screen width is sh and its
                    // height is sw.
                    if (dx + sh >= 0 && dy + sw >= 0) g.drawRegion(img, def[srcOffset], def[srcOffset+1], sw, sh, flip, dx, dy, 20);
                }
            }
            // Skips the whole 7-int record, of which only the first four fields are read here.
            offset += 7;
        }
    }

    // Draws entries from startIdx until one reaches below maxY; returns the index where drawing stopped.
    public static int drawSpritesUntil(Graphics g, Image img, int[] def, int[] entries, int startIdx, int count, int maxY) {
        g.setClip(0, 0, 176, 220);
        // offset stays equal to i * 7, so offset / 7 below is the current index.
        int offset = startIdx * 7;
        int i;
        for (i = startIdx; i < count; i++) {
            int srcIdx = entries[offset], x = entries[offset+1], y = entries[offset+2], flip = entries[offset+3];
            int srcOffset = srcIdx * 6;
            int dx = 0, dy = 0;
            int sw = def[srcOffset+2], sh = def[srcOffset+3];
            switch (flip) {
                case 0: dx = x + def[srcOffset+4]; dy = y + def[srcOffset+5]; break;
                case 1: dx = x + def[srcOffset+4]; dy = y + (flipBase - def[srcOffset+5] - sh); break;
                case 2: dx = x + (flipBase - def[srcOffset+4] - sw); dy = y + def[srcOffset+5]; break;
                case 3: dx = x + (flipBase - def[srcOffset+4] - sw); dy = y + (flipBase - def[srcOffset+5] - sh); break;
                case 4: dx = x + def[srcOffset+5]; dy = y + def[srcOffset+4]; break;
                case 5: dx = x + (flipBase - def[srcOffset+5] - sh); dy = y + def[srcOffset+4]; break;
                case 6: dx = x + def[srcOffset+5]; dy = y + (flipBase - def[srcOffset+4] - sw); break;
                case 7: dx = x + (flipBase - def[srcOffset+5] - sh); dy = y + (flipBase - def[srcOffset+4] - sw); break;
            }
            // Stops before drawing the first entry whose bottom exceeds maxY and returns its
            // index, so a later call given that startIdx draws it. If no entry stops the loop,
            // count is returned, or startIdx when that is already at or past count.
            if (dy + sh > maxY) return offset / 7;
            if (dx < 176 && dy < 220) {
                if (flip <= 3) {
                    if (dx + sw >= 0 && dy + sh >= 0) g.drawRegion(img, def[srcOffset], def[srcOffset+1], sw, sh, flip, dx, dy, 20);
                } else {
                    if (dx + sh >= 0 && dy + sw >= 0) g.drawRegion(img, def[srcOffset], def[srcOffset+1], sw, sh, flip, dx, dy, 20);
                }
            }
            offset += 7;
        }
        return i;
    }

    // Walks a linked list of entries; the next entry's index is stored at offset 9, -1 ends the list.
    public static void drawLinkedSprites(Graphics g, Image img, int[] def, int[] entries, int head) {
        g.setClip(0, 0, 176, 220);
        int p = head;
        while (p != -1) {
            // p is a start index into entries, not a record number; the field offsets match the
            // array records.
            int defIdx = entries[p], x = entries[p+1], y = entries[p+2], flip = entries[p+3];
            int o = defIdx * 6;
            int dx = 0, dy = 0;
            int sw = def[o+2], sh = def[o+3];
            switch (flip) {
                case 0: dx = x + def[o+4]; dy = y + def[o+5]; break;
                case 1: dx = x + def[o+4]; dy = y + (flipBase - def[o+5] - sh); break;
                case 2: dx = x + (flipBase - def[o+4] - sw); dy = y + def[o+5]; break;
                case 3: dx = x + (flipBase - def[o+4] - sw); dy = y + (flipBase - def[o+5] - sh); break;
                case 4: dx = x + def[o+5]; dy = y + def[o+4]; break;
                case 5: dx = x + (flipBase - def[o+5] - sh); dy = y + def[o+4]; break;
                case 6: dx = x + def[o+5]; dy = y + (flipBase - def[o+4] - sw); break;
                case 7: dx = x + (flipBase - def[o+5] - sh); dy = y + (flipBase - def[o+4] - sw); break;
            }
            if (dx < 176 && dy < 220) {
                if (flip <= 3) {
                    if (dx + sw >= 0 && dy + sh >= 0) g.drawRegion(img, def[o], def[o+1], sw, sh, flip, dx, dy, 20);
                } else {
                    if (dx + sh >= 0 && dy + sw >= 0) g.drawRegion(img, def[o], def[o+1], sw, sh, flip, dx, dy, 20);
                }
            }
            // The next node's index sits at p + 9, so each node spans at least 10 ints; a cycle in
            // these links keeps the loop running.
            p = entries[p + 9];
        }
    }

    public static int drawLinkedSpritesUntil(Graphics g, Image img, int[] def, int[] entries, int head, int maxY) {
        g.setClip(0, 0, 176, 220);
        int p = head;
        while (p != -1) {
            int defIdx = entries[p], x = entries[p+1], y = entries[p+2], flip = entries[p+3];
            int o = defIdx * 6;
            int dx = 0, dy = 0;
            int sw = def[o+2], sh = def[o+3];
            switch (flip) {
                case 0: dx = x + def[o+4]; dy = y + def[o+5]; break;
                case 1: dx = x + def[o+4]; dy = y + (flipBase - def[o+5] - sh); break;
                case 2: dx = x + (flipBase - def[o+4] - sw); dy = y + def[o+5]; break;
                case 3: dx = x + (flipBase - def[o+4] - sw); dy = y + (flipBase - def[o+5] - sh); break;
                case 4: dx = x + def[o+5]; dy = y + def[o+4]; break;
                case 5: dx = x + (flipBase - def[o+5] - sh); dy = y + def[o+4]; break;
                case 6: dx = x + def[o+5]; dy = y + (flipBase - def[o+4] - sw); break;
                case 7: dx = x + (flipBase - def[o+5] - sh); dy = y + (flipBase - def[o+4] - sw); break;
            }
            // Returns the start index of the first node whose bottom exceeds maxY, left undrawn
            // for a later call, or -1 once the list ends.
            if (dy + sh > maxY) return p;
            if (dx < 176 && dy < 220) {
                if (flip <= 3) {
                    if (dx + sw >= 0 && dy + sh >= 0) g.drawRegion(img, def[o], def[o+1], sw, sh, flip, dx, dy, 20);
                } else {
                    if (dx + sh >= 0 && dy + sw >= 0) g.drawRegion(img, def[o], def[o+1], sw, sh, flip, dx, dy, 20);
                }
            }
            p = entries[p + 9];
        }
        return p;
    }

    public static void drawSprite(Graphics g, Image img, int[] def, int spriteId, int x, int y, int flip) {
        g.setClip(0, 0, 176, 220);
        // The clip is set even when a negative spriteId returns without drawing.
        if (spriteId < 0) return;
        int offset = spriteId * 6;
        int sw = def[offset+2], sh = def[offset+3];
        // Unlike the loops, this calls transformX and transformY, so an unknown flip puts the
        // frame at 0,0.
        int dx = transformX(def, offset, x, flip);
        int dy = transformY(def, offset, y, flip);
        if (dx < 176 && dy < 220) {
            if (flip <= 3) {
                if (dx + sw >= 0 && dy + sh >= 0) g.drawRegion(img, def[offset], def[offset+1], sw, sh, flip, dx, dy, 20);
            } else {
                if (dx + sh >= 0 && dy + sw >= 0) g.drawRegion(img, def[offset], def[offset+1], sw, sh, flip, dx, dy, 20);
            }
        }
    }
}
