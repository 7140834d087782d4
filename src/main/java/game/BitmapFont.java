/*
 * Measures and draws text with a bitmap font read from a resource file, or measures it with a
 * platform font when the bitmap path is off. loadFont fills the static height, sorted code table
 * and glyph bit arrays. drawText then measures the string with getStringWidth, shifts the origin
 * by the anchor flags, paints each glyph's set bits into one shared ARGB4444 buffer, and blits it
 * in a single drawPixels call. It paints in one of three styles: solid, outlined or a per-row
 * gradient. All state is static and shared, so loadFont must succeed before any bitmap drawing.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import lt.resource.GRAS;

public final class BitmapFont {
    /**
     * Glyph height in pixels; glyph cells are also this wide, while advances are half or full of
     * it.
     */
    private static byte charHeight;
    /**
     * Packed 1-bit glyph rows, most significant bit leftmost, each row padded to whole bytes.
     */
    private static byte[] fontPixelData;
    /**
     * Character codes in glyph order, searched by binary search, so they must be ascending as
     * signed shorts.
     */
    private static short[] unicodeTable;
    /**
     * Scratch ARGB4444 image for the current string; a zero entry has alpha 0 and draws as
     * transparent.
     */
    private static short[] fontBuffer;
    private static String fontPath = "/bin/font.bin";
    // 渐变色表，每行一种颜色
    private static int[] gradientColors = {12320512, 11206417, 10092322, 8978227, 7864132, 6750037, 5635942, 4521847, 3407752,
            2293657, 1179562, 65467};

    /**
     * Width in pixels, 0 for null; in the bitmap path codes below 127 advance charHeight/2 and
     * others charHeight, e.g. height 12 and "A中" give 6 + 12 = 18.
     */
    public static final int getStringWidth(String text) {
        int width = 0;
        if(text != null) {
            if(!TextRenderer.useNativeFont) {
                width = FontPalette.smallFont.stringWidth(text);
            } else {
                for(int index = text.length() - 1; index >= 0; --index) {
                    if(text.charAt(index) < 127) {
                        width += charHeight >> 1;
                    } else {
                        width += charHeight;
                    }
                }
            }
        }
        return width;
    }

    // 二分查找字符在码表中的索引
    private static int findGlyphIndex(short ch) {
        int low = 0;
        int high = unicodeTable.length - 1;
        int mid = -1;
        while (low <= high) {
            // Addition binds tighter than the shift, so this is (low + high) / 2.
            mid = low + high >> 1;
            if(unicodeTable[mid] == ch) {
                break;
            }
            if(unicodeTable[mid] > ch) {
                high = mid - 1;
                continue;
            }
            if(unicodeTable[mid] < ch) {
                low = mid + 1;
            }
        }

        return mid;
    }

    // 将ARGB8888颜色转换为4444格式
    private static short toArgb4444(int argb) {
        // A colour with zero alpha is taken as opaque, so plain RGB values like 0xFF8040 still
        // draw.
        if((argb & -16777216) == 0) {
            argb |= -16777216;
        }

        // Keeps the top 4 bits of each channel, e.g. 0xFFFF8040 gives 0xF, 0xF, 0x8, 0x4, packed
        // as 0xFF84.
        return (short)((argb & -16777216) >>> 24 >> 4 << 12 | (argb >> 16 & 255) >> 4 << 8 | (argb >> 8 & 255) >> 4 << 4 | (argb & 255) >> 4);
    }

    /**
     * Runs only when the bitmap path is enabled; any exception prints a message and leaves the
     * fields as far as they were filled.
     */
    public static void loadFont() {
        if(TextRenderer.useNativeFont) {
            DataInputStream stream = new DataInputStream(RandomUtil.openStream(fontPath));

            try {
                charHeight = stream.readByte();
                int glyphCount = stream.readShort();
                unicodeTable = new short[glyphCount];

                int index;
                for(index = 0; index < glyphCount; ++index) {
                    unicodeTable[index] = stream.readShort();
                }

                // Room for glyphCount glyphs of charHeight rows each, one byte per 8 pixels of
                // width, e.g. height 12 needs 2 bytes per row and 24 bytes per glyph.
                fontPixelData = new byte[charHeight * ((charHeight - 1 >> 3) + 1) * glyphCount];

                for(index = 0; index < glyphCount; ++index) {
                    GRAS.read(stream, fontPixelData);
                }

                stream.close();
            } catch (Exception e) {
                System.out.println("字库初始化失败！");
            }
        }

    }

    /**
     * align uses the MIDP anchor bits; layers selects the style, and any value other than 0, 1 or
     * 2 draws nothing.
     */
    protected static void drawText(Graphics graphics, String text, int x, int y, int align, int color, int secondColor, byte layers) {
        int fontDrawOffsetX = getStringWidth(text);
        // HCENTER moves the origin back by half the width, RIGHT by all of it, and any other
        // setting leaves it unchanged, as for LEFT.
        if ((align & 0x1) != 0) {
            fontDrawOffsetX >>= 1;
        } else if ((align & 0x8) == 0) {
            fontDrawOffsetX = 0;
        }

        int originX = x - fontDrawOffsetX;
        int fontDrawOffsetY = charHeight;
        // VCENTER and BASELINE both shift up by half the height, BOTTOM by the full height, and
        // TOP or none by nothing.
        if ((align & 0x2) != 0) {
            fontDrawOffsetY >>= 1;
        } else if ((align & 0x20) == 0) {
            if ((align & 0x40) != 0) {
                fontDrawOffsetY >>= 1;
            } else {
                fontDrawOffsetY = 0;
            }
        }
        int startY = y - fontDrawOffsetY;

        switch (layers) {
            // Solid style: every set bit gets the one converted colour.
            case 0: {
                // 单层绘制（单一颜色）
                int charOffsetX = 0;

                // 查找前一字符
                int previousChar = -1;
                int stringLength = text.length();
                int bufferWidth = getStringWidth(text);
                fontBuffer = null;

                // 创建缓冲区
                fontBuffer = new short[charHeight * bufferWidth];
                // 转换颜色为4444格式
                short color4444 = toArgb4444(color);
                for (int offsetInString = 0; offsetInString < stringLength; ++offsetInString) {
                    // 获取前一字符
                    if (offsetInString != 0) {
                        previousChar = text.charAt(offsetInString - 1);
                    }

                    // 查找glyph索引
                    int glyphIndex = findGlyphIndex((short) text.charAt(offsetInString));

                    // 计算字符位置
                    if (previousChar == -1) {
                        charOffsetX = 0;
                    } else if (previousChar < 127) {
                        // The advance depends on the previous character, matching getStringWidth,
                        // so the last glyph ends exactly at bufferWidth when it is wide.
                        charOffsetX += charHeight >> 1;
                    } else {
                        charOffsetX += charHeight;
                    }

                    // 计算每行字节数
                    int bytesPerLine = (charHeight - 1 >> 3) + 1;
                    // 从高到低遍历每一行
                    for (int pixelY = charHeight - 1; pixelY >= 0; --pixelY) {
                        // The glyph bits land at row pixelY of the string-wide buffer, offset by
                        // the running x position.
                        int rowOffset = pixelY * bufferWidth;
                        // 遍历每一字节
                        for (int byteIndex = 0; byteIndex < bytesPerLine; ++byteIndex) {
                            // 计算当前字节位置
                            int bytePosition = pixelY * bytesPerLine + byteIndex;
                            // 从高到低遍历每一位
                            for (int bit = 0; bit < 8 && (bytesPerLine - 1 != byteIndex || bit < charHeight - 8); ++bit) {
                                // 计算字符位图中的位置
                                int bitPosition = (charHeight << 1) * glyphIndex + bytePosition;
                                // 检查对应位是否为1
                                if ((fontPixelData[bitPosition] & 128 >> bit) != 0) {
                                    // 设置像素颜色
                                    fontBuffer[(byteIndex << 3) + bit + rowOffset + charOffsetX] = color4444;
                                }
                            }
                        }
                    }
                }

                // 绘制像素数组
                drawPixels(graphics, fontBuffer, 0, bufferWidth, originX, startY, bufferWidth, charHeight);
                break;
            }
            // Outlined style: the glyph colour is written over anything, and the outline colour
            // fills only empty neighbours.
            case 1: {
                // 带描边绘制
                int charOffsetX = 0;

                // 查找前一字符
                int previousChar = -1;
                int stringLength = text.length();
                int bufferWidth = getStringWidth(text);
                fontBuffer = null;

                // 创建缓冲区
                fontBuffer = new short[charHeight * bufferWidth];
                // 转换颜色为4444格式
                short color4444 = toArgb4444(color);
                // A zero outline colour still draws, because toArgb4444 turns it into opaque
                // black.
                short secondColor4444 = toArgb4444(secondColor);
                for (int offsetInString = 0; offsetInString < stringLength; ++offsetInString) {
                    // 获取前一字符
                    if (offsetInString != 0) {
                        previousChar = text.charAt(offsetInString - 1);
                    }

                    // With a stride of charHeight*2 bytes per glyph, the bit lookup below agrees
                    // with the loaded layout when charHeight is 9 to 16.
                    char currentChar = text.charAt(offsetInString);

                    // 计算字符位置
                    if (previousChar == -1) {
                        charOffsetX = 0;
                    } else if (previousChar < 127) {
                        charOffsetX += charHeight >> 1;
                    } else {
                        charOffsetX += charHeight;
                    }

                    // 查找glyph索引
                    int glyphIndex = findGlyphIndex((short) currentChar);
                    // 计算每行字节数
                    int bytesPerLine = (charHeight - 1 >> 3) + 1;
                    // 从低到高遍历每一行
                    for (int pixelY = 0; pixelY < charHeight; ++pixelY) {
                        int rowOffset = pixelY * bufferWidth;
                        // 遍历每一字节
                        for (int byteIndex = 0; byteIndex < bytesPerLine; ++byteIndex) {
                            // 计算当前字节位置
                            int bytePosition = pixelY * bytesPerLine + byteIndex;
                            // 从高到低遍历每一位
                            for (int bit = 0; bit < 8 && (bytesPerLine - 1 != byteIndex || bit < charHeight - 8); ++bit) {
                                // 计算字符位图中的位置
                                int bitPosition = (charHeight << 1) * glyphIndex + bytePosition;
                                // 检查对应位是否为1
                                if ((fontPixelData[bitPosition] & 128 >> bit) != 0) {
                                    // 计算像素位置
                                    int pixelIndex = (byteIndex << 3) + bit + rowOffset + charOffsetX;
                                    // 设置像素颜色
                                    fontBuffer[pixelIndex] = color4444;
                                    // The left neighbour is skipped for the glyph's first column,
                                    // and a neighbour already painted by the glyph or an outline
                                    // is not touched.
                                    if ((bit > 0 || byteIndex != 0) && fontBuffer[pixelIndex - 1] == 0) {
                                        fontBuffer[pixelIndex - 1] = secondColor4444;
                                    }

                                    // The right neighbour is skipped for the glyph's last column,
                                    // e.g. height 12 stops at bit 3 of the second byte.
                                    if ((bytesPerLine - 1 != byteIndex || bit < charHeight - 9) && fontBuffer[pixelIndex + 1] == 0) {
                                        fontBuffer[pixelIndex + 1] = secondColor4444;
                                    }

                                    // The pixel above is marked only while the index stays above
                                    // 0, keeping writes inside the buffer.
                                    if (pixelIndex - bufferWidth > 0 && fontBuffer[pixelIndex - bufferWidth] == 0) {
                                        fontBuffer[pixelIndex - bufferWidth] = secondColor4444;
                                    }

                                    // The pixel below is marked only within the buffer, so the
                                    // bottom row gets no lower outline.
                                    int belowIndex = pixelIndex + bufferWidth;
                                    if (belowIndex < fontBuffer.length && fontBuffer[pixelIndex + bufferWidth] == 0) {
                                        fontBuffer[pixelIndex + bufferWidth] = secondColor4444;
                                    }
                                }
                            }
                        }
                    }
                }

                // 绘制像素数组
                drawPixels(graphics, fontBuffer, 0, bufferWidth, originX, startY, bufferWidth, charHeight);
                break;
            }
            // Gradient style: the colour depends only on the row, so every glyph shares the same
            // top-to-bottom ramp.
            case 2: {
                // 多层绘制（线性渐变色）
                int charOffsetX = 0;

                // 查找前一字符
                int previousChar = -1;
                int stringLength = text.length();
                int bufferWidth = getStringWidth(text);
                fontBuffer = null;

                // 创建缓冲区
                fontBuffer = new short[charHeight * bufferWidth];
                for (int offsetInString = 0; offsetInString < stringLength; ++offsetInString) {
                    // 获取前一字符
                    if (offsetInString != 0) {
                        previousChar = text.charAt(offsetInString - 1);
                    }

                    char currentChar = text.charAt(offsetInString);
                    // 计算字符位置
                    if (previousChar == -1) {
                        charOffsetX = 0;
                    } else if (previousChar < 127) {
                        charOffsetX += charHeight >> 1;
                    } else {
                        charOffsetX += charHeight;
                    }

                    // 查找glyph索引
                    int glyphIndex = findGlyphIndex((short) currentChar);
                    // 计算每行字节数
                    int bytesPerLine = (charHeight - 1 >> 3) + 1;
                    // 从低到高遍历每一行
                    for (int pixelY = 0; pixelY < charHeight; ++pixelY) {
                        int rowOffset = pixelY * bufferWidth;
                        // 遍历每一字节
                        for (int byteIndex = 0; byteIndex < bytesPerLine; ++byteIndex) {
                            // 计算当前字节位置
                            int bytePosition = pixelY * bytesPerLine + byteIndex;
                            // 从高到低遍历每一位
                            for (int bit = 0; bit < 8 && (bytesPerLine - 1 != byteIndex || bit < charHeight - 8); ++bit) {
                                // 计算字符位图中的位置
                                int bitPosition = (charHeight << 1) * glyphIndex + bytePosition;
                                // 检查对应位是否为1
                                if ((fontPixelData[bitPosition] & 128 >> bit) != 0) {
                                    // 设置像素颜色
                                    fontBuffer[(byteIndex << 3) + bit + rowOffset + charOffsetX] = (short) gradientColors[pixelY];
                                }
                            }
                        }
                    }
                }

                // 绘制像素数组
                drawPixels(graphics, fontBuffer, 0, bufferWidth, originX, startY, bufferWidth, charHeight);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the Nokia DirectGraphics 4444 ARGB format with transparency on, so zero entries leave
     * the screen unchanged.
     */
    private static void drawPixels(Graphics graphics, short[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        DirectUtils.getDirectGraphics(graphics).drawPixels(rgbData, true, 0, scanlength, x, y, width, height, 0, 4444);
    }
}
