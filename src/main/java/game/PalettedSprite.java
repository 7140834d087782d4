/*
 * Loads a sprite sheet from a stream as either a plain PNG or one PNG plus a set of palettes. For
 * paletted sheets setPalette() writes the chosen palette into the PNG's PLTE chunk, recomputes
 * that chunk's CRC, decodes the result and caches it per palette; once every palette has an image
 * the raw bytes are dropped. Frame rectangles are read from the stream or borrowed from another
 * sprite via shareFrameData(), and drawFrame() cuts each frame from the current image with them.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lt.resource.GRAS;

public final class PalettedSprite {
	public static PalettedSprite load(DataInputStream dis) {
		try {
			PalettedSprite sprite = new PalettedSprite();

			{ // 帧区域相关
				// A leading 0 byte means frame sizes and then offsets follow, each as frameCount
				// short pairs (w, h) or (x, y).
				sprite.hasFrameCoords = dis.readByte() == 0;
				sprite.frameCount = dis.readShort();

				if (sprite.hasFrameCoords) {
					sprite.frameSizes = new short[sprite.frameCount << 1];
					for (int i = 0; i < sprite.frameCount; i++) {
						sprite.frameSizes[i << 1] = dis.readShort();
						sprite.frameSizes[(i << 1) + 1] = dis.readShort();
					}

					sprite.frameOffsets = new short[sprite.frameCount << 1];
					for (int i = 0; i < sprite.frameCount; i++) {
						sprite.frameOffsets[i << 1] = dis.readShort();
						sprite.frameOffsets[(i << 1) + 1] = dis.readShort();
					}
				}
			}

			sprite.paletteCount = dis.readByte();
			sprite.paletteImages = new Image[sprite.paletteCount];

			// 使用调色板或直接PNG
			sprite.paletteStride = dis.readShort();

			// A positive stride selects the paletted layout: paletteCount * stride palette bytes,
			// then an int length and the PNG bytes.
			if (sprite.paletteStride > 0) {
				sprite.paletteData = new byte[sprite.paletteCount * sprite.paletteStride];
				GRAS.read(dis, sprite.paletteData);

				// 读取PNG数据
				sprite.pngData = new byte[dis.readInt()];
				GRAS.read(dis, sprite.pngData);

				sprite.frameImages = new Image[sprite.frameCount * sprite.paletteCount];
				// -1 keeps setPalette(0) from taking its same-index early return, so the first
				// image is built here.
				sprite.currentPalette = -1;
				sprite.setPalette(0);
			} else {
				byte[] buf = new byte[dis.readInt()];
				GRAS.read(dis, buf);

				sprite.currentImage = Image.createImage(buf, 0, buf.length);
			}

			return sprite;
		} catch (Throwable t) {
			// Rethrows the original exception unchanged, checked ones included, because
			// sneakyThrow's generic cast is erased.
			throw sneakyThrow(t);
		}
	}

	private void setPalette(int index) {
		if (this.paletteStride <= 0) {
			return;
		}

		if (index == this.currentPalette) {
			return;
		}

		if (index < 0 || index >= this.paletteCount) {
			throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
		}

		if (index != this.currentPalette) {
			this.currentPalette = index;
			this.currentImage = null;

			if (!this.singlePalette) {
				if (this.paletteImages[this.currentPalette] == null) {
					// 颜色替换
					replacePaletteInPng(this.pngData, this.paletteData, this.currentPalette, this.paletteStride);
					// pngData is patched in place, so each palette's image is decoded right after
					// its bytes are written; after the last palette is cached the buffers are
					// freed and later calls use the cached branch.
					this.currentImage = paletteImages[index] = Image.createImage(pngData, 0, this.pngData.length);

					for (int j = 0; j < this.paletteCount; j++) {
						if (this.paletteImages[j] == null) {
							return;
						}
					}

					this.paletteData = null;
					this.pngData = null;
				} else {
					this.currentImage = paletteImages[index];
				}
			}
		}
	}

	/**
	 * Walks PNG chunks from byte 8, past the signature, until the PLTE chunk; the PNG must contain
	 * one or indexing runs past the array. It copies chunkSize bytes from palette entry
	 * paletteIndex * stride, so stride must be at least the PLTE data length.
	 */
	private static void replacePaletteInPng(byte[] png, byte[] palette, int paletteIndex, int stride) {
		// 跳过 PNG 签名
		int offset = 8;

		final int PLTE_SIZE = 4; // 'PLTE' 的长度
		
		// Example: an IHDR chunk at offset 8 with length 13 moves offset to 8 + 13 + 12 = 33.
		while (true) {
			// 4 字节块长度 + 4 字节块类型 + 块内容 + 4 字节CRC
			int chunkSize = ((png[offset] & 0xFF) << 24) + ((png[offset + 1] & 0xFF) << 16)
					+ ((png[offset + 2] & 0xFF) << 8) + (png[offset + 3] & 0xFF);

			// 'P' 'L' 'T' 'E' (0x50 0x4C 0x54 0x45)
			if (png[offset + PLTE_SIZE] == 0x50 && png[offset + PLTE_SIZE + 1] == 0x4C
					&& png[offset + PLTE_SIZE + 2] == 0x54 && png[offset + PLTE_SIZE + 3] == 0x45) {

				// 替换此块为新的调色板
				System.arraycopy(palette, paletteIndex * stride, png, offset + PLTE_SIZE + PLTE_SIZE, chunkSize);

				int chunkEnd = offset + PLTE_SIZE + PLTE_SIZE + chunkSize;

				// Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) once and
				// keeps it static for all sprites.
				if (crcTable == null) {
					crcTable = new int[256];
					for (int n = 0; n < 256; n++) {
						int c = n;
						for (int k = 0; k < 8; k++) {
							if ((c & 1) == 1) {
								c = 0xEDB88320 ^ (c >>> 1);
							} else {
								c >>>= 1;
							}
						}
						crcTable[n] = c;
					}
				}

				// The CRC covers the 4 type bytes plus the data, not the length, and is written
				// big-endian after the data as PNG requires.
				int crc = 0xFFFFFFFF;
				for (int n = offset + PLTE_SIZE; n < chunkEnd; n++) {
					crc = crcTable[(crc ^ png[n]) & 0xFF] ^ (crc >>> 8);
				}

				crc = crc ^ 0xFFFFFFFF;

				png[chunkEnd + 0] = (byte) ((crc & 0xFF000000) >> 24);
				png[chunkEnd + 1] = (byte) ((crc & 0x00FF0000) >> 16);
				png[chunkEnd + 2] = (byte) ((crc & 0x0000FF00) >> 8);
				png[chunkEnd + 3] = (byte) (crc & 0x000000FF);

				break;
			}

			// 前进到下一个块:
			// 当前偏移量 + 当前块长度(4 字节) + 块类型(4 字节) + 块数据(n 字节) + CRC(4 字节)
			offset += chunkSize + 4 + 4 + 4;
		}
	}

	public final int getFrameWidth(int frame) {
		return this.frameSizes[frame << 1];
	}

	public final void release() {
		this.frameSizes = null;
		this.frameOffsets = null;
		this.paletteData = null;
		this.pngData = null;
		this.paletteImages = null; // 调色板图像数组
		this.frameImages = null; // 帧图像数组
		this.paletteData = null; // 调色板数据字节数组
		this.pngData = null; // PNG 数据字节数组
		this.currentImage = null; // 当前使用的图像
		this.frameImages = null; // 通过调色板/帧索引创建的图像
	}

	public final void shareFrameData(PalettedSprite source, int palette) {
		// Only sprites without their own rectangles borrow the source's arrays, which are then
		// shared by reference rather than copied.
		if (!this.hasFrameCoords) {
			this.frameSizes = source.frameSizes;
			this.frameOffsets = source.frameOffsets;
			this.setPalette(palette);
		}
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y, int anchor, int transform) {
		int width = this.frameSizes[frameIdx << 1];
		int height = this.frameSizes[(frameIdx << 1) + 1];

		if (this.currentImage == null) {
			// Always anchors at 20 (TOP | LEFT). Without a current image a per-frame image is
			// used: frameCount 8, palette 2, frame 3 gives index 19.
			CGame.drawImageRegion(g, frameImages[this.frameCount * this.currentPalette + frameIdx], 0, 0, width, height, x, y, 20, transform);
		} else {
			int sx = this.frameOffsets[frameIdx << 1];
			int sy = this.frameOffsets[(frameIdx << 1) + 1];

			CGame.drawImageRegion(g, this.currentImage, sx, sy, width, height, x, y, 20, transform);
		}
	}

	public final int getFrameHeight(int frame) {
		return this.frameSizes[(frame << 1) + 1];
	}

	// 原样抛出受检异常
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// 每帧的宽高 (w, h) 成对存放
	private short[] frameSizes;
	private short[] frameOffsets;

	private Image currentImage; // 当前使用的图像
	private Image[] frameImages; // 通过调色板/帧索引创建的图像
	private Image[] paletteImages; // 调色板图像数组

	private short frameCount;
	private byte paletteCount;

	// 调色板相关数据
	private byte[] paletteData; // 调色板数据字节数组
	private byte[] pngData; // PNG 数据字节数组
	
	// 当前调色板
	private int currentPalette;

	// 每个调色板的字节数
	private short paletteStride;
	private boolean singlePalette;
	
	// 为 true 时帧区域数据从资源中读取
	private boolean hasFrameCoords;

	private static int[] crcTable; // PNG 校验和表
}
