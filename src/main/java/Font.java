/*
 * Turns packed image resources into MIDP Image frames by building a PNG file in memory for each
 * frame. Each file gets a header with the frame size and its CRC, a palette chunk taken from the
 * resource or replaced according to the flags, and a data chunk holding the raw scanlines as one
 * stored deflate block. Checksums over pixel data are not computed but copied from the resource,
 * which keeps an 8-byte set for each stored mirror variant. The static loaders cache each Font in
 * GameUtil's tables by lowercased name and flags, and draw places a frame by its stored offsets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font {

	/**
	 * Tint settings from config bytes 22 to 27: a scale out of 256 per channel, and an offset
	 * equal to the remaining weight times the tint byte, shifted by 8 to match convertPixels'
	 * 16-bit fixed point.
	 */
	public static final int rScale, gScale, bScale, rOffset, gOffset, bOffset;

	static {
		rScale = (int)GameCanvas.readConfigByte(22) & 0xff;
		gScale = (int)GameCanvas.readConfigByte(23) & 0xff;
		bScale = (int)GameCanvas.readConfigByte(24) & 0xff;
		rOffset = (256 - rScale) * ((int)GameCanvas.readConfigByte(25) & 0xff) * 256;
		gOffset = (256 - gScale) * ((int)GameCanvas.readConfigByte(26) & 0xff) * 256;
		bOffset = (256 - bScale) * ((int)GameCanvas.readConfigByte(27) & 0xff) * 256;
	}

	// PNG signature followed by IHDR, tRNS, IDAT, IEND and PLTE chunk templates
	public static final byte pngHeader[] = new byte[] {
		(byte)0x89,(byte)0x50,(byte)0x4E,(byte)0x47,(byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x0D,(byte)0x49,(byte)0x48,(byte)0x44,(byte)0x52,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x08,(byte)0x03,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x01,(byte)0x74,(byte)0x52,(byte)0x4E,(byte)0x53,(byte)0x00,(byte)0x40,(byte)0xE6,(byte)0xD8,(byte)0x66,(byte)0x49,(byte)0x44,(byte)0x41,(byte)0x54,(byte)0x78,(byte)0xDA,
		(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x49,(byte)0x45,(byte)0x4E,(byte)0x44,(byte)0xAE,(byte)0x42,(byte)0x60,(byte)0x82,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x50,(byte)0x4C,(byte)0x54,(byte)0x45
	};
	public static byte paletteData[];
	/**
	 * Lets only the first Font(int, int) read paletteData, even if that read returns null.
	 */
	public static boolean paletteDataPending = true;
	/**
	 * Set by grayPalette and never cleared. It turns on shading of frames with attribute bit 1 and
	 * the use of paletteData for frame trailers.
	 */
	public boolean hasPalette;
	public byte lumaTable[];
	public Image frames[];
	public byte frameX[], frameY[];
	private int width, height;
	/**
	 * Start of this font's 8 bytes in paletteData, (num - 1) * 8; only the numbered constructor
	 * sets it.
	 */
	public int maskOffset;
	public static long crcTable[];

	// CRC-32 over data[start..end), as used by PNG chunks
	public static final int computeCrc(int start, int end, byte data[]) {
		// The table for the reflected polynomial is built on first use and shared by later calls.
		if(crcTable == null) {
			crcTable = new long[256];
			for(int i = 0; i < 256; i++) {
				long value = i;
				for(int bit = 7; bit >= 0; bit--) {
					boolean lowBit = ((value & 1L) == 1L);
					value >>= 1;
					if(lowBit) {
						value ^= 0xEDB88320L;
					}
				}
				crcTable[i] = value;
			}
		}
		long crc = 4294967295L;
		for(int i = start; i < end; i++) {
			// A negative byte's sign extension only touches bits above the low 8, which the mask
			// drops.
			crc = crcTable[(int)((crc ^ (long)data[i]) & 255L)] ^ crc >> 8;
		}
		crc ^= 4294967295L;
		return (int)crc;
	}

	public Font(int flags, int num) {

		if(paletteDataPending) {
			paletteDataPending = false;
			paletteData = GameUtil.readResource("/k85.hex", false);
		}

		// num 5 reads /k05.hex and num 12 reads /k12.hex.
		maskOffset = ((num-1) << 3);
		loadFrames(flags, "/k" + ((num < 10) ? "0" : "") + num + ".hex");
	}

	public Font(int flags, String resource) {
		loadFrames(flags, resource);
	}

	/**
	 * Returns a recoloured copy of the resource palette (count at data[3], 0 meaning 256, entries
	 * from data[4]). Type 16 blends each channel toward the tint as (c * scale + (256 - scale) *
	 * tint) / 256, so c 0, scale 128 and tint 255 give 127. Type 256 gives gray (38r + 75g + 14b)
	 * / 256, 126 for white. Types 4096 and 8192 write that gray into lumaTable, which grayPalette
	 * must allocate first, and return the copy unchanged.
	 */
	public final byte[] convertPixels(int type, byte data[]) {
		int paletteSize = (int)data[3] & 0xff;
		if(paletteSize == 0) {
			paletteSize = 256;
		}
		byte paletteCopy[] = new byte[3 * paletteSize];
		System.arraycopy(data, 4, paletteCopy, 0, paletteCopy.length);
		for(int idx = 0; idx < paletteCopy.length / 3; idx++) {
			int r = ((int)paletteCopy[3 * idx + 0] & 0xff) << 8;
			int g = ((int)paletteCopy[3 * idx + 1] & 0xff) << 8;
			int b = ((int)paletteCopy[3 * idx + 2] & 0xff) << 8;
			switch(type) {
				case 16:
					r *= rScale;
					g *= gScale;
					b *= bScale;
					r += rOffset;
					g += gOffset;
					b += bOffset;
					paletteCopy[3 * idx + 0] = (byte)(r >> 16);
					paletteCopy[3 * idx + 1] = (byte)(g >> 16);
					paletteCopy[3 * idx + 2] = (byte)(b >> 16);
					break;
				case 256:
					r = r * 38 + g * 75 + b * 14;
					paletteCopy[3 * idx + 0] = (byte)(r >> 16);
					paletteCopy[3 * idx + 1] = (byte)(r >> 16);
					paletteCopy[3 * idx + 2] = (byte)(r >> 16);
					break;
				case 8192:
				case 4096:
					lumaTable[idx] = (byte)((r * 38 + g * 75 + b * 14) >> 16);
					break;
			}
		}
		return paletteCopy;
	}

	public final byte[] grayPalette(int brightness) {
		byte paletteCopy[] = new byte[768];
		hasPalette = true;
		lumaTable = new byte[256];
		for(int idx = 0; idx < 256; idx++) {
			// The value is about three quarters of idx plus brightness: idx 255 with brightness 40
			// gives 127 + 63 + 40 = 230. This method also sets hasPalette, which changes how
			// loadFrames shades.
			byte value = (byte)((idx >> 1) + (idx >> 2) + brightness);
			paletteCopy[3 * idx + 0] = value;
			paletteCopy[3 * idx + 1] = value;
			paletteCopy[3 * idx + 2] = value;
		}
		return paletteCopy;
	}

	/**
	 * Scanlines are width + 1 bytes with a leading filter byte, so off starts one past it and each
	 * row swaps width / 2 pixel pairs; filter bytes and an odd width's middle pixel stay put.
	 */
	public final void mirrorHorizontal(byte data[], int off, int width, int height) {
		off++;
		int right = width / 2 - 1;
		for(int y = height - 1; y >= 0; y--, off += 1 + width) {
			int leftPos = off;
			int rightPos = off - 1 + width;
			for(int xx = right; xx >= 0; xx--) {
				byte tmp = data[leftPos];
				data[leftPos++] = data[rightPos];
				data[rightPos--] = tmp;
			}
		}
	}

	/**
	 * Swaps the pixel bytes of rows 0 and height - 1, 1 and height - 2, and so on, leaving filter
	 * bytes and an odd height's middle row in place.
	 */
	public final void mirrorVertical(byte data[], int off, int width, int height) {
		int top = off + 1;
		int bottom = off + 1 + (width+1) * (height-1);
		for(int y = height / 2 - 1; y >= 0; y--, top += width+1, bottom -= width+1) {
			int topPos = top;
			int bottomPos = bottom;
			for(int xx = width-1; xx >= 0; xx--) {
				byte tmp = data[topPos];
				data[topPos++] = data[bottomPos];
				data[bottomPos++] = tmp;
			}
		}
	}

	public final int getFrameCount() {
		return (frames == null) ? 0 : frames.length;
	}

	/**
	 * A frame of zero width or height has no Image and reports 0 here and in getFrameWidth.
	 */
	public final int getFrameHeight(int frame) {
		if(frames[frame] == null) {
			return 0;
		}
		return frames[frame].getHeight();
	}

	public final int getHeight() {
		return height;
	}

	public final Image getFrame(int frame) {
		return frames[frame];
	}

	public final int getFrameWidth(int frame) {
		if(frames[frame] == null) {
			return 0;
		}
		return frames[frame].getWidth();
	}

	public final int getWidth() {
		return width;
	}

	// A glyph advances past its x offset and one blank pixel, so glyphs never overlap.
	public final int glyphSpacing(int frame) {
		return (((int)frameX[frame]) & 255) + 1;
	}

	// Builds one PNG image per frame from the packed resource
	public final void loadFrames(int flags, String resource) {
		// An exception ends loading with frames filled only up to that point; a missing resource
		// returns before System.gc.
		try {
			byte newPalette[] = null;
			InputStream is = GameUtil.openResource(resource);
			if(is == null) {
				return;
			}
			// A 2-byte little-endian length comes first. In data, byte 0 holds attributes, bytes 1
			// and 2 the font width and height, byte 3 the palette entry count.
			byte data[] = new byte[(is.read()&0xff) | (is.read()<<8)];
			readFully(is, data);
			is.close();
			int attribs = data[0]&0xff;
			boolean flipHorizontal = (attribs & 32) == 32;
			width = data[1]&0xff;
			height = data[2]&0xff;
			boolean flipVertical = (attribs & 64) == 64;
			boolean useCustomPalette = (attribs & 4) == 0;
			// Each later match replaces newPalette, so 512 wins over 8192, then 4096, 16 and 256;
			// with 16 | 512 the /k42.hex palette is used.
			if((flags & 256) > 0) {
				newPalette = convertPixels(256, data);
			}
			if((flags&16) > 0) {
				newPalette = convertPixels(16, data);
			}
			if((flags&4096) > 0) {
				newPalette = grayPalette(0);
				convertPixels(4096, data);
			}
			if((flags&8192) > 0) {
				newPalette = grayPalette(BubbleGame.keypadMode ? 40 : 16);
				convertPixels(8192, data);
			}
			if((flags&512) > 0) {
				newPalette = GameUtil.readPalette("/k42.hex");
			}
			int paletteSize;
			if(newPalette == null) {
				paletteSize = ((int)data[3] & 0xff) * 3;
				if(paletteSize == 0) {
					paletteSize = 768;
				}
			} else {
				paletteSize = newPalette.length;
			}
			// The chunk is 8 template bytes, with bytes 2 and 3 set to the palette's byte length,
			// then the entries and a 4-byte CRC. An unchanged palette copies the resource's four
			// bytes after its entries into the CRC slot; a replacement gets a CRC computed from
			// offset 4.
			byte pngPalette[] = new byte[12 + paletteSize];
			System.arraycopy(pngHeader, 61, pngPalette, 0, 8);
			pngPalette[2] = (byte)((paletteSize >> 8) & 0xff);
			pngPalette[3] = (byte)(paletteSize & 0xff);
			if(newPalette == null) {
				System.arraycopy(data, 4, pngPalette, 8, paletteSize + 4);
			} else {
				System.arraycopy(newPalette, 0, pngPalette, 8, paletteSize);
				writeInt(pngPalette, 8 + paletteSize, computeCrc(4, 8 + paletteSize, pngPalette));
			}
			// Skipping the embedded palette must use the resource's own entry count, not the
			// length of a replacement.
			if(newPalette != null) {
				paletteSize = ((int)data[3] & 0xff) * 3;
				if(paletteSize == 0) {
					paletteSize = 768;
				}
			}
			// With attribute bit 4 clear, the resource palette and its four trailing bytes are
			// skipped before the frame count.
			int dataOffset = 4 + (useCustomPalette ? paletteSize + 4 : 0);
			frames = new Image[data[dataOffset++]];
			frameX = new byte[frames.length];
			frameY = new byte[frames.length];
			for(int idx = 0; idx < frames.length; idx++) {
				frameX[idx] = data[dataOffset++];
				int frameWidth = data[dataOffset++]&0xff;
				// A zero-width frame skips its two remaining header bytes and keeps a null Image.
				if(frameWidth == 0) {
					dataOffset += 2;
					continue;
				}
				frameY[idx] = data[dataOffset++];
				int frameHeight = data[dataOffset++]&0xff;
				int pixelDataSize = (frameWidth + 1) * frameHeight;
				if(frameHeight != 0) {
					// 68 is 29 header bytes, their 4-byte CRC, the data chunk's 4-byte length, 6
					// template bytes, the 5-byte block header, 8 trailer bytes and the last 12
					// template bytes; the other 13 template bytes are left out when flag 64 is
					// set.
					byte pngData[] = new byte[68 + pngPalette.length + pixelDataSize + ((flags & 64) == 0 ? 13 : 0)];
					int ptr = 33 + pngPalette.length;
					System.arraycopy(pngHeader, 0, pngData, 0, 29);
					// Only the low 16 bits of each 32-bit dimension are written, since frame sizes
					// come from single bytes.
					pngData[18] = (byte)((frameWidth >> 8) & 0xff);
					pngData[19] = (byte)(frameWidth & 0xff);
					pngData[22] = (byte)((frameHeight >> 8) & 0xff);
					pngData[23] = (byte)(frameHeight & 0xff);
					writeInt(pngData, 29, computeCrc(12, 29, pngData));
					System.arraycopy(pngPalette, 0, pngData, 33, pngPalette.length);
					if((flags & 64) == 0) {
						System.arraycopy(pngHeader, 29, pngData, ptr, 13);
						ptr += 13;
					}
					// 11 extra bytes: the zlib stream's 2-byte header and 4-byte Adler-32 plus the
					// stored block's 5-byte header.
					writeInt(pngData, ptr, 11 + pixelDataSize);
					ptr += 4;
					System.arraycopy(pngHeader, 42, pngData, ptr, 6);
					ptr += 6;
					int dataPtr = writeHeader(pngData, ptr, pixelDataSize, true);
					int dataStart = dataPtr;
					System.arraycopy(data, dataOffset, pngData, dataPtr, pixelDataSize);
					dataOffset += pixelDataSize;
					int offset = 0;
					int alphaOffset = 8;
					// Every mirror variant stored in the resource adds an 8-byte trailer after the
					// base one. offset picks the trailer matching the mirroring applied, and
					// alphaOffset counts all of them so dataOffset can skip them. With both flips
					// stored and flags 32 and 1024 set, offset ends at 24 and alphaOffset at 32.
					if(flipHorizontal) {
						if((flags & 32) != 0) {
							offset = alphaOffset;
							mirrorHorizontal(pngData, dataPtr, frameWidth, frameHeight);
							// Mirroring the offset keeps the frame in place within the font box:
							// width 32, frameX 4 and frameWidth 10 give 18.
							frameX[idx] = (byte)(width - frameX[idx] - frameWidth);
						}
						alphaOffset += 8;
					}
					if(flipVertical) {
						if((flags & 1024) != 0) {
							offset = alphaOffset;
							mirrorVertical(pngData, dataPtr, frameWidth, frameHeight);
							frameY[idx] = (byte)(height - frameY[idx] - frameHeight);
						}
						alphaOffset += 8;
						if(flipHorizontal) {
							if((flags & 32) != 0 && (flags & 1024) != 0) {
								offset = alphaOffset;
							}
							alphaOffset += 8;
						}
					}
					// Only after grayPalette: each pixel index becomes its /k83.hex entry plus its
					// lumaTable gray minus the table's first byte, clamped to 0..255. shadeIdx
					// also steps over filter bytes, advancing width + 1 per row.
					if((attribs & 1) == 1) {
						if(hasPalette) {
							offset = alphaOffset;
							int shadePtr = dataStart;
							byte shadeTable[] = GameUtil.readResource("/k83.hex", false);
							byte shadeBase = shadeTable[0];
							for(int rowIdx = 0, shadeIdx = 1; rowIdx < frameHeight; rowIdx++) {
								for(int colIdx = 0; colIdx < frameWidth + 1; colIdx++) {
									if(colIdx > 0) {
										int luma = ((int)shadeTable[shadeIdx] & 0xff) + ((int)lumaTable[(int)pngData[shadePtr] & 0xff]) - ((int)shadeBase);
										if(luma < 0) {
											luma = 0;
										}
										if(luma > 255) {
											luma = 255;
										}
										pngData[shadePtr] = (byte)luma;
									}
									shadePtr++;
									shadeIdx++;
								}
							}
						}
						alphaOffset += 8;
					}
					int pixPtr = dataPtr + pixelDataSize;
					// These 8 bytes close the data chunk, which by the zlib and PNG layouts hold
					// the Adler-32 and the chunk CRC. Once hasPalette is set and paletteData is
					// loaded, this font's 8 bytes at maskOffset replace them.
					System.arraycopy(data, offset + dataOffset, pngData, pixPtr, 8);
					if(hasPalette && paletteData != null) {
						System.arraycopy(paletteData, maskOffset, pngData, pixPtr, 8);
					}
					dataOffset += alphaOffset;
					pixPtr += 8;
					System.arraycopy(pngHeader, 49, pngData, pixPtr, 12);
					pixPtr += 12;
					frames[idx] = Image.createImage(pngData, 0, pngData.length); 
				}
			}
		} catch (Exception e) {	  }
		System.gc();
	}

	/**
	 * Reads until cnt bytes arrive or the stream ends; on end of stream or an exception the rest
	 * of data keeps what it held.
	 */
	public static final void readFully(InputStream is, byte data[], int ptr, int cnt) {
		try {
			do {
				int bytesRead = is.read(data, ptr, cnt);
				ptr += bytesRead;
				cnt -= bytesRead;
				if(bytesRead == -1) {
					break;
				}
			} while(cnt > 0);
		} catch (Exception e) {	  }
	}

	public static final void readFully(InputStream is, byte data[]) {
		readFully(is, data, 0, data.length);
	}

	/**
	 * Writes a final stored deflate block header: the flag byte, then LEN and its ones' complement
	 * NLEN, both little-endian, and returns where the data goes. For 330 bytes LEN is 0x014A and
	 * NLEN 0xFEB5.
	 */
	public final int writeHeader(byte data[], int ptr, int len, boolean flag) {
		data[ptr++] = flag ? (byte)0x01 : (byte)0x00;
		data[ptr++] = (byte)(len&255);
		data[ptr++] = (byte)((len>>8)&255);
		int complement = 65535 - len;
		data[ptr++] = (byte)(complement&255);
		data[ptr++] = (byte)((complement>>8)&255);
		return ptr;
	}

	/**
	 * Big-endian, as PNG lengths and CRCs require.
	 */
	private void writeInt(byte data[], int ptr, int val) {
		data[ptr++] = (byte)(val >> 24);
		data[ptr++] = (byte)(val >> 16);
		data[ptr++] = (byte)(val >> 8);
		data[ptr] = (byte)val;
	}

	/**
	 * frameX is applied unsigned (0..255) but frameY signed (-128..127). Null frames and indices
	 * past the end draw nothing.
	 */
	public final void draw(Graphics g, int idx, int x, int y) {
		if(frames == null || idx >= frames.length || frames[idx] == null) {
			return;
		}
		x += ((int)frameX[idx]) & 255;
		y += frameY[idx];
		g.drawImage(frames[idx], x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The name is lowercased first, so names differing only in case reach findEntry as one key. On
	 * a miss the new Font goes at the former keyNames length after GameUtil.growArrays; an
	 * exception returns whatever newFont held, possibly null.
	 */
	public static final Font loadCached(String resource, int flags) {
		Font newFont = null;
		try {
			resource = resource.toLowerCase();
			newFont = GameUtil.findEntry(resource, flags);
			if(newFont == null) {
				int idx = GameUtil.keyNames.length;
				GameUtil.growArrays(idx);
				GameUtil.keyNames[idx] = resource;
				newFont = new Font(flags, resource);
				GameUtil.fonts[idx] = newFont;
				GameUtil.fontFlags[idx] = flags;
			}
		} catch (Exception e) {	  }
		return newFont;
	}

	public static final Font load(String resource) {
		return loadCached(resource, 0);
	}

	/**
	 * Goes through the cache and the String constructor, so unlike Font(int, int) it leaves
	 * maskOffset at 0 and does not read paletteData.
	 */
	public static final Font load(int num, int flags) {
		return loadCached("/k" + ((num < 10) ? "0" : "") + num + ".hex", flags);
	}
}
