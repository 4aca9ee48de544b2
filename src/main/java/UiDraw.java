/*
 * Static drawing helpers for a 176 by 208 MIDP screen: framed panels, tabs, arrows, translucent
 * fills, loading bars, atlas icons and seven-segment numbers. Small utilities sit alongside them:
 * a bounded random, a rectangle overlap test, big-endian packing into byte arrays, and a sort of
 * GameState.entries whose order binarySearchEntry relies on. Several drawing methods read images
 * and counters from GameCanvas and ImageCache, and those that set a clip leave it changed for the
 * caller.
 */
import javax.microedition.lcdui.Graphics;

public final class UiDraw {
    /**
     * A limit of 0 returns 0 rather than dividing by zero; otherwise abs folds the signed
     * remainder into 0 to |limit|-1, so limit 6 gives 0 to 5.
     */
    public static int randomBelow(int limit) {
        return limit == 0 ? 0 : Math.abs(GameCanvas.random.nextInt() % limit);
    }

    /**
     * Arrays are {x, y, w, h}. Twice the corner gap plus the width difference is twice the gap
     * between centres, and it must be under the summed widths, and likewise for height. With
     * a={0,0,10,10} and b at x 10 this gives 20 < 20, false, so edges that only touch miss, while
     * b at x 9 gives 18 < 20.
     */
    public static byte rectsCollide(int[] a, int[] b) {
        if (a == null || b == null) return 0;
        return (Math.abs((a[0] - b[0] << 1) + a[2] - b[2]) < a[2] + b[2]
                && Math.abs((a[1] - b[1] << 1) + a[3] - b[3]) < a[3] + b[3]) ? (byte) 1 : 0;
    }

    /**
     * Four one-pixel offset copies in outlineColor under the final copy form the outline.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor,
                                          int textColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Expects a non-empty array in the order sortEntries leaves, where a negative compare means
     * the key lies to the left. With length 5 it probes 2, then 1, and returns -1 once min passes
     * max.
     */
    public static int binarySearchEntry(SlotEntry[] entries, SlotEntry key) {
        int idx = entries.length >> 1;
        int min = 0;
        int max = entries.length - 1;
        byte compare = SlotEntry.compare(entries[idx], key);
        while (compare != 0) {
            if (compare < 0) {
                max = idx - 1;
                idx = min + idx >> 1;
            } else {
                min = idx + 1;
                idx = min + max >> 1;
            }
            if (min > max) return -1;
            compare = SlotEntry.compare(entries[idx], key);
        }
        return idx;
    }

    /**
     * cut is the slant width, 8 for h = 20, leaving a middle of w - 16 and a flat 4-pixel end at
     * each side. Layers go fill, highlight line, white inner border, then dark outer border.
     */
    public static void drawTab(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        int cut = ((h - 8) >> 1) + 2;
        int midW = w - (cut << 1);
        // (tickCount >> 1) & 7 minus 3 runs from -3 to 4, so anim cycles 3, 2, 1, 0, 1, 2, 3, 4
        // every 16 ticks. The highlighted fill pulses between green 66 and 102 and blue 90 and
        // 106.
        int anim = Math.abs((GameCanvas.tickCount >> 1 & 7) - 3);
        if (highlighted) g.setColor(0, 66 + 9 * anim, 90 + 4 * anim);
        else g.setColor(2886412);
        g.fillRect(x + cut, y + 2, midW, h - 4);
        g.fillTriangle(x + cut, y + 2, x + cut, y + h - 2, x + 2, y + cut);
        g.fillTriangle(x + 2, y + cut, x + 2, y + cut + 4, x + cut, y + h - 2);
        g.fillTriangle(x + w - cut - 1, y + 2, x + w - cut - 1, y + h - 2, x + w - 3, y + cut);
        g.fillTriangle(x + w - 3, y + cut, x + w - 3, y + cut + 4, x + w - cut - 1, y + h - 2);
        if (highlighted) g.setColor(9147286);
        else g.setColor(7560517);
        g.fillRect(x + cut, y + 3, midW, 1);
        g.drawLine(x + cut, y + 3, x + 2, y + cut + 1);
        g.drawLine(x + w - cut - 2, y + 3, x + w - 4, y + cut + 1);
        g.setColor(16777215);
        g.fillRect(x + cut, y + 1, midW, 1);
        g.fillRect(x + cut, y + h - 2, midW, 1);
        g.fillRect(x + 1, y + cut, 1, 4);
        g.fillRect(x + w - 2, y + cut, 1, 4);
        g.drawLine(x + cut, y + 1, x + 1, y + cut);
        g.drawLine(x + cut, y + h - 1, x + 1, y + cut + 4);
        g.drawLine(x + w - cut - 1, y + 1, x + w - 2, y + cut);
        g.drawLine(x + w - cut - 1, y + h - 1, x + w - 2, y + cut + 4);
        g.setColor(5455930);
        g.fillRect(x + cut, y, midW, 1);
        g.fillRect(x + cut, y + h - 1, midW, 1);
        g.fillRect(x, y + cut, 1, 4);
        g.fillRect(x + w - 1, y + cut, 1, 4);
        g.drawLine(x + cut, y, x, y + cut);
        g.drawLine(x + cut, y + h, x, y + cut + 4);
        g.drawLine(x + w - cut - 1, y, x + w - 1, y + cut);
        g.drawLine(x + w - cut - 1, y + h, x + w - 1, y + cut + 4);
    }

    /**
     * The 20-pixel header is kept inside the panel by the clip, and the framed body fills the
     * remaining h - 20 below it.
     */
    public static void drawTitledPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(ImageCache.images[GameCanvas.listTitleImageId], x, y, Graphics.TOP | Graphics.LEFT);
        // right half of the header is the left half mirrored (transform 2)
        g.drawRegion(ImageCache.images[GameCanvas.listTitleImageId], 0, 0, w >> 1, 20, 2, x + (w >> 1), y,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, w, h);
        drawPanelFrame(g, x, y + 20, w, h - 20);
    }

    /**
     * Centres a 168-wide column with margin (w - 168) >> 1. It gets a dark 20-pixel bar and an
     * outline whose every edge sits that margin inside the outer border, so w = 176 gives 4
     * pixels.
     */
    public static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(15919576);
        g.fillRect(x, y, w, h);
        g.setColor(5259833);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(11189147);
        g.drawRect(x + (w - 168 >> 1), y + 20, 167, h - 20 - (w - 168 >> 1) - 1);
        g.setColor(4796180);
        g.fillRect(x + (w - 168 >> 1), y, 168, 20);
        g.setColor(8543288);
        g.drawRect(x + (w - 168 >> 1) + 1, y + 1, 165, 17);
    }

    /**
     * The left strip's fill and the outline take their colours from style, which is 1 or anything
     * else. With innerPanel, a second panel is inset 2 pixels within the light part.
     */
    public static void drawSplitBox(Graphics g, int x, int y, int w, int h, int left, int style, boolean innerPanel) {
        int leftFillColor;
        int outlineColor;
        if (style == 1) {
            leftFillColor = 8543288;
            outlineColor = 4796180;
        } else {
            leftFillColor = 4796697;
            outlineColor = 4796697;
        }
        g.setColor(leftFillColor);
        g.fillRect(x, y, left, h);
        g.setColor(16514043);
        g.fillRect(x + left, y, w - left, h);
        if (innerPanel) {
            g.setColor(8308732);
            g.fillRect(x + left + 2, y + 2, w - left - 4, h - 4);
        }
        g.setColor(outlineColor);
        g.drawRect(x, y, w - 1, h);
    }

    /**
     * Draws a fixed 114-pixel-wide column: a dark 20-pixel header with an inset outline over a
     * light body, outlined in the header colour.
     */
    public static void drawSideHeader(Graphics g, int x, int y, int h) {
        g.setColor(16514043);
        g.fillRect(x, y + 20, 114, h - 20);
        g.setColor(1324873);
        g.fillRect(x, y, 114, 20);
        g.drawRect(x, y, 113, h - 1);
        g.setColor(3695746);
        g.drawRect(x + 1, y + 1, 111, 17);
    }

    /**
     * direction 1 points up, 2 right, 4 down and 8 left; any other value draws nothing. A colour
     * of exactly 1 skips that layer, and the outline includes a one-pixel base on the flat side.
     */
    public static void drawArrow(Graphics g, int x, int y, int w, int h, int direction, int fillColor, int lineColor) {
        switch (direction) {
            case 1:
                if (fillColor != 1) {
                    g.setColor(fillColor);
                    g.fillTriangle(x + (w >> 1), y, x, y + h, x + w, y + h);
                }
                if (lineColor != 1) {
                    g.setColor(lineColor);
                    g.drawLine(x + (w >> 1), y, x, y + h);
                    g.drawLine(x + (w >> 1), y, x + w, y + h);
                    g.fillRect(x, y + h, w, 1);
                }
                break;
            case 2:
                if (fillColor != 1) {
                    g.setColor(fillColor);
                    g.fillTriangle(x, y, x, y + h, x + w, y + (h >> 1));
                }
                if (lineColor != 1) {
                    g.setColor(lineColor);
                    g.drawLine(x, y, x + w, y + (h >> 1));
                    g.drawLine(x, y + h, x + w, y + (h >> 1));
                    g.fillRect(x, y, 1, h);
                }
                break;
            case 4:
                if (fillColor != 1) {
                    g.setColor(fillColor);
                    g.fillTriangle(x + (w >> 1), y + h, x, y, x + w, y);
                }
                if (lineColor != 1) {
                    g.setColor(lineColor);
                    g.drawLine(x + (w >> 1), y + h, x, y);
                    g.drawLine(x + (w >> 1), y + h, x + w, y);
                    g.fillRect(x, y, w, 1);
                }
                break;
            case 8:
                if (fillColor != 1) {
                    g.setColor(fillColor);
                    g.fillTriangle(x + w, y, x + w, y + h, x, y + (h >> 1));
                }
                if (lineColor != 1) {
                    g.setColor(lineColor);
                    g.drawLine(x + w, y, x, y + (h >> 1));
                    g.drawLine(x + w, y + h, x, y + (h >> 1));
                    g.fillRect(x + w, y, 1, h);
                }
        }
    }

    /**
     * steps 0 fills opaquely, and steps of 8 or more draw nothing. Steps 1 to 7 give alpha 36 * (8
     * - steps), from 252 down to 36. Steps -1 to -7 give 36 * -steps, from 36 up to 252. rgb is
     * ORed under the alpha byte, so only its low 24 bits should be set.
     */
    public static void fillTintedRect(Graphics g, int x, int y, int w, int h, int rgb, int steps) {
        int alpha = 0;
        g.setClip(x, y, w, h);
        int[] buffer = new int[w * h];
        if (steps > 0 && steps < 8) {
            for (int i = buffer.length - 1; i >= 0; i--) {
                alpha = 36 * (8 - steps);
                buffer[i] = alpha << 24 | rgb;
            }
            g.drawRGB(buffer, 0, w, x, y, w, h, true);
        } else if (steps == 0) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        } else if (steps < 0) {
            for (int i = buffer.length - 1; i >= 0; i--) {
                alpha = 36 * -steps;
                buffer[i] = alpha << 24 | rgb;
            }
            g.drawRGB(buffer, 0, w, x, y, w, h, true);
        }
    }

    /**
     * Returns a new array one longer with value last, treating null as empty; callers must keep
     * the returned array.
     */
    public static int[] appendInt(int[] src, int value) {
        int[] res = null;
        if (src == null) {
            res = new int[1];
            res[0] = value;
        } else {
            res = new int[src.length + 1];
            System.arraycopy(src, 0, res, 0, src.length);
            res[res.length - 1] = value;
        }
        return res;
    }

    /**
     * The clip resets to the full screen even when a total of 0 or less returns early, which skips
     * the division. The fill is (w - 4) * done / total wide, so w 104 at 30 of 100 gives 30.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int backColor,
                                       int border, int barColor, int progressDone, int progressTotal) {
        g.setClip(0, 0, 176, 208);
        if (progressTotal <= 0) return;
        g.setColor(backColor);
        g.fillRoundRect(x, y, w, h, 2, 2);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, 2, 2);
        g.setColor(barColor);
        g.fillRoundRect(x + 2, y + 2, (w - 4) * progressDone / progressTotal, h - 4, 2, 2);
    }

    /**
     * progressTotal must be non-zero. The centred white text is redrawn in four coloured bands,
     * each clipped to a width in proportion to progress, so colour spreads left to right.
     */
    public static void drawLoadingText(Graphics g, int progressDone, int progressTotal) {
        String text = "正在载入  " + (progressDone * 100 / progressTotal) + "%";
        int x = 176 - GameCanvas.loadingFont.stringWidth(text) >> 1;
        int y = 208 - GameCanvas.loadingFont.getHeight() >> 1;
        int drawWidth = GameCanvas.loadingFont.stringWidth(text) * progressDone / progressTotal;
        int clipHeight = GameCanvas.loadingFont.getHeight() >> 2;
        g.setClip(0, 0, 176, 208);
        g.setFont(GameCanvas.loadingFont);
        g.setColor(16777215);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        // Band i lies i quarters down with green 81 + 171 * i / 3, giving 81, 138, 195 and 252
        // from top to bottom. A 15-pixel font makes 3-row bands, leaving the last 3 rows white.
        for (int i = 3; i >= 0; i--) {
            g.setColor(0, 81 + 171 * i / 3, 255);
            g.setClip(x, y + clipHeight * i, drawWidth, clipHeight);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * iconInfo[id][0] picks a 16-pixel atlas cell: the low 3 bits are the column and the rest the
     * row, so 19 gives offset 48, 32. The shifted atlas is drawn under a 16 by 16 clip so only
     * that cell shows.
     */
    public static void drawItemIcon(Graphics g, SlotEntry entry, int x, int y) {
        if (entry.id > Colors.iconInfo.length - 1) return;
        int bodySize = 16;
        int atlasX = (Colors.iconInfo[entry.id][0] & 7) << 4;
        int atlasY = Colors.iconInfo[entry.id][0] >> 3 << 4;
        int bgColor = 0;
        if (entry.id >= Colors.iconInfo.length) {
            System.out.println("Icon color over flow:" + entry.id);
            return;
        }
        g.setClip(x, y, bodySize, bodySize);
        // -1 means no background, and a palette index is used directly. Larger codes use
        // entry.level: levels -10 and 5 map to palette 10 and level 4 to palette 9. Code 100 maps
        // to palette[level] and code 101 to palette[4 + level]; any other code returns without
        // drawing.
        if (Colors.iconInfo[entry.id][1] != -1) {
            if (Colors.iconInfo[entry.id][1] >= Colors.palette.length) {
                if (entry.level == -10 || entry.level == 5) {
                    bgColor = Colors.palette[10];
                } else if (entry.level == 4) {
                    bgColor = Colors.palette[9];
                } else if (Colors.iconInfo[entry.id][1] == 100) {
                    bgColor = Colors.palette[entry.level];
                } else if (Colors.iconInfo[entry.id][1] == 101) {
                    bgColor = Colors.palette[4 + entry.level];
                } else return;
            } else {
                bgColor = Colors.palette[Colors.iconInfo[entry.id][1]];
            }
            g.setColor(bgColor);
            g.fillRect(x + 1, y + 1, bodySize - 2, bodySize - 2);
        }
        g.drawImage(ImageCache.images[GameCanvas.itemImageId], x - atlasX, y - atlasY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Modes 0 and 10 give width 4, 1 and 9 give 12, 2 and 8 give 16, and any other mode gives 32,
     * centred on centerX.
     */
    public static void drawDivider(Graphics g, int centerX, int top, int height, int mode) {
        int width = 0;
        switch (mode) {
            case 0:
            case 10:
                width = 4;
                break;
            case 1:
            case 9:
                width = 12;
                break;
            case 2:
            case 8:
                width = 16;
                break;
            default:
                width = 32;
        }
        g.setColor(16777215);
        g.fillRect(centerX - (width >> 1), top, width, height);
        g.setColor(16304152);
        g.fillRect(centerX - (width >> 1), top, 1, height);
        g.fillRect(centerX + (width >> 1) - 1, top, 1, height);
        // Only modes above 0 add two paler columns inward on each side. At width 4 these land on
        // the middle columns, so mode 10 colours all four.
        if (mode > 0) {
            g.setColor(16312376);
            g.fillRect(centerX - (width >> 1) + 1, top, 1, height);
            g.fillRect(centerX + (width >> 1) - 2, top, 1, height);
            g.setColor(16316536);
            g.fillRect(centerX - (width >> 1) + 2, top, 1, height);
            g.fillRect(centerX + (width >> 1) - 3, top, 1, height);
        }
    }

    /**
     * Most significant byte first into out[offset] to out[offset + 3]; readInt reverses it.
     */
    public static void writeInt(int value, byte[] out, int offset) {
        for (int i = 3; i >= 0; i--) {
            out[offset++] = (byte) (value >>> (i << 3) & 255);
        }
    }

    public static void writeShort(short value, byte[] out, int offset) {
        out[offset++] = (byte) (value >>> 8 & 255);
        out[offset++] = (byte) (value & 255);
    }

    /**
     * The first byte keeps its sign for bit 31, and later bytes become unsigned by adding 256 and
     * masking. Bytes FF 00 00 01 read as -16777215.
     */
    public static int readInt(byte[] in, int offset) {
        int value = in[offset++] << 24;
        for (int i = 2; i >= 0; i--) {
            value |= (in[offset++] + 255 + 1 & 255) << (i << 3);
        }
        return value;
    }

    /**
     * High byte shifted, low byte masked unsigned, so this returns what writeShort wrote.
     */
    public static short readShort(byte[] in, int offset) {
        return (short) (in[offset++] << 8 | in[offset++] + 255 + 1 & 255);
    }

    /**
     * Swaps whenever comparing the earlier entry to the later one is negative. Each swap also
     * exchanges slotLinks values equal to i or j, so the links keep following their entries.
     */
    public static void sortEntries() {
        for (int i = 0; i < GameState.entries.length - 1; i++) {
            for (int j = i + 1; j < GameState.entries.length; j++) {
                if (SlotEntry.compare(GameState.entries[i], GameState.entries[j]) < 0) {
                    SlotEntry swap = GameState.entries[i];
                    GameState.entries[i] = GameState.entries[j];
                    GameState.entries[j] = swap;
                    for (int link = GameState.slotLinks.length - 1; link >= 0; link--) {
                        if (GameState.slotLinks[link] == i) {
                            GameState.slotLinks[link] = (short) j;
                        } else if (GameState.slotLinks[link] == j) {
                            GameState.slotLinks[link] = (short) i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one seven-segment digit given by digit: four vertical bars verticalBarWidth wide and three
     * horizontal bars horizontalBarHeight tall. With h = 20 and horizontalBarHeight = 4, barSpacing = 8, so the bars sit at y, y+8
     * and y+16 and each vertical bar is 10 tall. Each test lists the digits lacking that segment;
     * values outside 0-9 light all seven.
     */
    public static void drawDigit(Graphics g, int color, int x, int y, int w, int h,
                                          int horizontalBarHeight, int verticalBarWidth, int digit) {
        g.setColor(color);
        int barSpacing = h - horizontalBarHeight >> 1;
        if (digit != 1 && digit != 2 && digit != 3 && digit != 7) {
            // Upper-left bar; the next three are lower-left, upper-right and lower-right, and then
            // come the top, middle and bottom bars.
            g.fillRoundRect(x, y, verticalBarWidth, (horizontalBarHeight >> 1) + barSpacing, verticalBarWidth >> 1,
                    (horizontalBarHeight >> 1) + barSpacing >> 1);
        }
        if (digit != 1 && digit != 3 && digit != 4 && digit != 5
                && digit != 7 && digit != 9) {
            g.fillRoundRect(x, y + (horizontalBarHeight >> 1) + barSpacing, verticalBarWidth, (horizontalBarHeight >> 1) + barSpacing,
                    verticalBarWidth >> 1, (horizontalBarHeight >> 1) + barSpacing >> 1);
        }
        if (digit != 5 && digit != 6) {
            g.fillRoundRect(x + (w - verticalBarWidth), y, verticalBarWidth, (horizontalBarHeight >> 1) + barSpacing,
                    verticalBarWidth >> 1, (horizontalBarHeight >> 1) + barSpacing >> 1);
        }
        if (digit != 2) {
            g.fillRoundRect(x + (w - verticalBarWidth), y + (horizontalBarHeight >> 1) + barSpacing, verticalBarWidth,
                    (horizontalBarHeight >> 1) + barSpacing, verticalBarWidth >> 1, (horizontalBarHeight >> 1) + barSpacing >> 1);
        }
        if (digit != 1 && digit != 4) {
            g.fillRoundRect(x, y, w, horizontalBarHeight, w >> 1, horizontalBarHeight >> 1);
        }
        if (digit != 0 && digit != 1 && digit != 7) {
            g.fillRoundRect(x, y + barSpacing, w, horizontalBarHeight, w >> 1, horizontalBarHeight >> 1);
        }
        if (digit == 1 || digit == 4 || digit == 7) return;
        g.fillRoundRect(x, y + (barSpacing << 1), w, horizontalBarHeight, w >> 1, horizontalBarHeight >> 1);
    }

    /**
     * Draws value as a row of seven-segment cells, each w wide.
     */
    public static void drawNumber(Graphics g, int foreColor, int x, int y, int w, int h, int horizontalBarHeight,
                                  int verticalBarWidth, int value, int anchor, boolean outlined, int backColor) {
        // drawDigit sets no clip, so the full 176x208 screen clip is set here.
        g.setClip(0, 0, 176, 208);
        String text = value + "";
        // anchor uses the Graphics anchor bits: RIGHT (8) shifts by the full width, HCENTER (1) by
        // half, BOTTOM (32) up by h; RIGHT wins over HCENTER.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) x -= text.length() * w;
        else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) x -= text.length() * w >> 1;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) y -= h;
        // Digits are drawn from the rightmost cell leftwards, taking value % 10 each pass. With
        // outlined the foreground digit sits 1 px inside a full-size background digit with bars 2
        // px thinner, leaving an outline.
        for (int i = 1; i < text.length() + 1; i++) {
            if (outlined) {
                // Value 305 with w 10 and RIGHT at x 100 starts at 70, drawing 5 at 90, 0 at 80
                // and 3 at 70.
                drawDigit(g, backColor, x + w * (text.length() - i), y, w, h, horizontalBarHeight, verticalBarWidth, value % 10);
                drawDigit(g, foreColor, x + 1 + w * (text.length() - i), y + 1, w - 2, h - 2,
                        horizontalBarHeight - 2, verticalBarWidth - 2, value % 10);
            } else {
                drawDigit(g, foreColor, x + w * (text.length() - i), y, w, h, horizontalBarHeight, verticalBarWidth, value % 10);
            }
            value /= 10;
        }
    }
}
