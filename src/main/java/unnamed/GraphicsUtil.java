/*
 * Static helpers for a MIDP game: integer and 16.16 fixed-point arithmetic, big-endian byte
 * packing, reading bit-packed values from a stream, and bitmap-font text measured and drawn from a
 * font image plus a metrics block in a byte array. Fonts are registered per slot with setSlot and
 * picked with setCurrentSlot, which must happen before measureText or drawText run. The clip
 * fields mirror the last clip set through setClipRect, and saveClip, intersectClip and drawText
 * read that mirror instead of querying the Graphics, so clips set directly on the Graphics are not
 * seen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GraphicsUtil
{
	/**
	 * Together with clipWidth, clipX and clipY, holds the last rectangle passed to g.setClip by
	 * setClipRect (or set by resetClip), in translated coordinates.
	 */
	private static int clipHeight;

	private static int clipWidth;

	private static int clipX;

	private static int clipY;

	/**
	 * Scratch clip copy overwritten by every drawText and saveState call.
	 */
	private static int savedClip[] = new int[4];

	private static int charSpacing;

	/**
	 * One array shared by all slots: setSlot replaces it, so every slot's offset must point into
	 * the most recently passed array.
	 */
	private static byte data[];

	private static int dataOffsets[];

	private static Image images[];

	/**
	 * Stays -1 until setCurrentSlot is called, so font methods called earlier index dataOffsets
	 * with -1.
	 */
	private static int currentSlot = -1;

	private static int slotCount = 4;

	private static byte[] buffer;

	private static MIDlet midlet;

	public static GameScreen game;

	public static Random random;

	private static StringBuffer textBuffer;

	static
	{
		GraphicsUtil.charSpacing = 1;
		GraphicsUtil.images = new Image[GraphicsUtil.slotCount];
		GraphicsUtil.dataOffsets = new int[GraphicsUtil.slotCount];
		GraphicsUtil.buffer = new byte[1024];
		GraphicsUtil.random = new Random(System.currentTimeMillis());
		GraphicsUtil.textBuffer = new StringBuffer(25);
	}

	/**
	 * Remainder shifted into 0..mod-1 for positive mod: -7 % 5 gives -2, plus 5 is 3.
	 */
	public static int positiveMod(final int n, final int mod) {
		int result = n % mod;
		if (result < 0) {
			result += mod;
		}
		return result;
	}

	/**
	 * Java division truncates toward zero, so when the signs differ and there is a remainder the
	 * result is lowered by one: -7 / 2 gives -3, corrected to -4.
	 */
	public static int floorDivide(final int n, final int div) {
		int result = n / div;
		if (n * div < 0 && n % div != 0) {
			result--;
		}
		return result;
	}

	/**
	 * Shortest signed step on a ring of size mod: current 350, target 10, mod 360 gives -340,
	 * which exceeds 180 and becomes 360 - 340 = 20.
	 */
	public static int wrappedDelta(final int current, final int target, final int mod) {
		int delta = target - current;
		final int half = mod / 2;
		if (Math.abs(delta) > half) {
			delta = -sign(delta) * mod + delta;
		}
		return delta;
	}

	public static int sign(final int x) {
		if (x > 0) {
			return 1;
		}
		if (x < 0) {
			return -1;
		}
		return 0;
	}

	public static void loadResource(final String filename, final byte[] arrayToFill, boolean parse) {
		// Resolved through the String class, so a name without a leading slash is looked up
		// relative to the java.lang package.
		final InputStream in = filename.getClass().getResourceAsStream(filename);
		try {
			byte[] headerBuffer = new byte[4];
			int value;
			int count;
			// When parse is set the first four bytes are read and discarded as a header.
			if (parse) {
				in.read(headerBuffer, 0, 4);
			}
			value = 0;
			count = 0;
			// Bytes are copied until end of stream; arrayToFill must be at least as long as the
			// remaining data, and any IOException ends the load silently.
			while (value != -1) {
				if ((value = in.read()) != -1) {
					arrayToFill[count] = (byte)value;
				}
				++count;
			}
			in.close();
		}
		catch (IOException ex) {}
	}

	public static int readInt(final byte[] arr, final int offset) {
		// Big-endian: arr[offset] is the most significant byte.
		return ((0xFF & arr[offset]) << 24) + ((0xFF & arr[offset + 1]) << 16) + ((0xFF & arr[offset + 2]) << 8) + (0xFF & arr[offset + 3]);
	}

	public static short readShort(final byte[] arr, final int offset) {
		return (short)(256 * (0xFF & arr[offset]) + (0xFF & arr[offset + 1]));
	}

	/**
	 * Writes the decimal digits of a non-negative number and returns how many were written.
	 */
	public static int writeNumber(final int n, final byte[] arr, final int offset) {
		// A negative n gives zero digits, writes nothing and returns 0; no terminator is written.
		// 407 gives 3 digits, stored as '4', '0', '7'.
		int digits = n == 0 ? 1 : 0;
		for (int rest = n; rest > 0; rest /= 10) {
			digits++;
		}
		int rest = n;
		for (int i = digits - 1; i >= 0; i--) {
			arr[offset + i] = (byte)(48 + rest % 10);
			rest /= 10;
		}
		return digits;
	}

	public static void copyBytes(final byte[] src, final int srcOffset, final int count, final byte[] dst, final int dstOffset) {
		for (int i = 0; i < count; i++) {
			dst[dstOffset + i] = src[srcOffset + i];
		}
	}

	/**
	 * Writes the characters of the string followed by a zero terminator.
	 */
	public static void writeString(final String s, final byte[] arr, final int offset) {
		final int length = s.length();
		int i;
		for (i = 0; i < length; i++) {
			// The cast keeps only the low eight bits of each char; arr needs length + 1 bytes from
			// offset.
			arr[offset + i] = (byte)s.charAt(i);
		}
		arr[offset + i] = 0;
	}

	/**
	 * Font block layout at the slot offset: byte 0 height, 1 padding, 2 flags, 3 row count R, then
	 * R per-row glyph counts; from 4 + R come 2-byte (x, width) entries for lower, upper and
	 * digits present, then 3-byte punctuation entries (char, x, width) ended by -1. Returns the
	 * width byte, 4 for a space, 0 for an unknown character.
	 */
	private static int charAdvance(byte c) {
		int baseOffset = dataOffsets[GraphicsUtil.currentSlot];
		int fontFlags = data[baseOffset + 2];
		int charTableStart = 4 + data[baseOffset + 3];
		int advance = 0;
		if (c != 0) {
			boolean hasLower = (fontFlags & 0x1) != 0x0;
			boolean hasUpper = (fontFlags & 0x2) != 0x0;
			boolean hasDigits = (fontFlags & 0x4) != 0x0;
			boolean hasPunct = (fontFlags & 0x8) != 0x0;
			int lowerCount = hasLower ? 26 : 0;
			int upperCount = hasUpper ? 26 : 0;
			int alphaCount = lowerCount + upperCount + (hasDigits ? 10 : 0);
			// Scanned even when the punctuation flag is off, so the -1 terminator must be present
			// in every font.
			int punctPos = indexOfChar(c, charTableStart + 2 * alphaCount);
			// Offset from 'a': 'A'..'Z' map to -32..-7, '0'..'9' to -49..-40, space to -65.
			int char_index = c - 97;
			boolean is_lower = hasLower && char_index >= 0 && char_index < 26;
			boolean is_upper = hasUpper && char_index >= -32 && char_index < -6;
			boolean is_digit = hasDigits && char_index >= -49 && char_index <= -40;
			boolean is_punct = hasPunct && punctPos != -1;
			if (is_lower || is_upper || is_digit || is_punct) {
				int advanceIndex;
				if (is_lower) {
					advanceIndex = 2 * char_index + 1;
				}
				else if (is_upper) {
					// 'C' in a font with lowercase: 2 * (26 - 30 + 32) + 1 = 57, the width byte of
					// glyph 28.
					advanceIndex = 2 * (lowerCount + char_index + 32) + 1;
				}
				else if (is_digit) {
					advanceIndex = 2 * (lowerCount + upperCount + char_index + 49) + 1;
				}
				else {
					// punctPos points at the entry's character byte, so +2 reaches its width byte.
					advanceIndex = 2 * alphaCount + punctPos + 2;
				}
				advance = data[baseOffset + charTableStart + advanceIndex];
			}
			else if (char_index == -65) {
				advance = 4;
			}
		}
		return advance;
	}

	/**
	 * Searches the punctuation table (3-byte entries, ended by -1) for the character
	 * and returns its byte position relative to the table start, or -1.
	 */
	private static int indexOfChar(final int c, final int tableOffset) {
		final int baseOffset = dataOffsets[GraphicsUtil.currentSlot];
		int i = tableOffset;
		while (data[baseOffset + i] != -1) {
			if (c == data[baseOffset + i]) {
				return i - tableOffset;
			}
			i += 3;
		}
		return -1;
	}

	/**
	 * Each character adds its advance plus charSpacing; a space then takes back twice the spacing,
	 * and the trailing spacing is dropped unless the text ends in a space. With spacing 1 and
	 * widths 5 and 6, "ab" gives 6 + 7 - 1 = 12.
	 */
	public static int measureText(final byte[] text, int offset) {
		int width = 0;
		boolean prevWasSpace = false;
		byte c = text[offset];
		while (c != 0) {
			width += charAdvance(c) + GraphicsUtil.charSpacing;
			prevWasSpace = (c == 32);
			if (prevWasSpace) {
				width -= 2 * GraphicsUtil.charSpacing;
			}
			c = text[++offset];
		}
		return width - ((!prevWasSpace && width > 0) ? GraphicsUtil.charSpacing : 0);
	}

	/**
	 * Each glyph is drawn by clipping to its cell and drawing the whole font image shifted so that
	 * the glyph's x and row land at (x, y - padding); y is the top of the glyph without padding.
	 */
	public static void drawText(final Graphics g, final byte[] text, int offset, int x, int y, final int colorRow, final int align) {
		saveClip(g, GraphicsUtil.savedClip);
		final int fontOffset = GraphicsUtil.dataOffsets[GraphicsUtil.currentSlot];
		final Image fontImage = GraphicsUtil.images[GraphicsUtil.currentSlot];
		final byte height = data[fontOffset];
		final byte padding = data[fontOffset + 1];
		final byte fontFlags = data[fontOffset + 2];
		byte headerExtra = data[fontOffset + 3];
		final int tableData = 4 + headerExtra;
		final boolean hasLower = (fontFlags & 0x1) != 0x0;
		final boolean hasUpper = (fontFlags & 0x2) != 0x0;
		final boolean hasDigits = (fontFlags & 0x4) != 0x0;
		final boolean hasPunct = (fontFlags & 0x8) != 0x0;
		final int lowerCount = hasLower ? 26 : 0;
		final int upperCount = hasUpper ? 26 : 0;
		final int digitCount = hasDigits ? 10 : 0;
		final int totalGlyphs = lowerCount + upperCount + digitCount;
		boolean afterGlyph = false;
		byte c = text[offset];
		while (c != 0) {
			final int punctIndex = indexOfChar(c, tableData + 2 * totalGlyphs);
			final int char_index = c - 97;
			final boolean is_lower = hasLower && char_index >= 0 && char_index < 26;
			final boolean is_upper = hasUpper && char_index >= -32 && char_index < -6;
			final boolean is_digit = hasDigits && char_index >= -49 && char_index <= -40;
			final boolean is_punct = hasPunct && punctIndex != -1;
			if (is_lower || is_upper || is_digit || is_punct) {
				int tableIndex;
				int fontTableIndex;
				if (is_lower) {
					tableIndex = char_index;
					fontTableIndex = 2 * tableIndex;
				}
				else if (is_upper) {
					tableIndex = lowerCount + char_index + 32;
					fontTableIndex = 2 * tableIndex;
				}
				else if (is_digit) {
					tableIndex = lowerCount + upperCount + char_index + 49;
					fontTableIndex = 2 * tableIndex;
				}
				else {
					tableIndex = totalGlyphs + punctIndex / 3;
					fontTableIndex = 2 * totalGlyphs + punctIndex + 1;
				}
				// find the image row holding the glyph
				int rowOffset = 0;
				int r = 0;
				// Row counts are consumed in order: with rows of 26 and 36 glyphs, 'B' has index
				// 27, skips the first row and becomes index 1 in row 1. An index past every row
				// leaves rowOffset at R.
				while (r < headerExtra) {
					final byte rowCount = data[fontOffset + 4 + r];
					if (tableIndex < rowCount) {
						break;
					}
					++rowOffset;
					tableIndex -= rowCount;
					++r;
				}
				final int charX = 0xFF & data[fontOffset + tableData + fontTableIndex];
				// Each colour row spans two image rows of glyph height plus padding above and
				// below, so colorRow 1 with rowOffset 1 starts at 3 * (height + 2 * padding).
				final int charY = (2 * colorRow + rowOffset) * (height + 2 * padding);
				final byte charWidth = data[fontOffset + tableData + fontTableIndex + 1];
				// Restoring the saved clip first keeps each glyph's cell from being intersected
				// with the previous glyph's cell.
				setClipArray(g, GraphicsUtil.savedClip);
				intersectClip(g, x, y - padding, charWidth, height + 2 * padding);
				g.drawImage(fontImage, x - charX, y - padding - charY, Graphics.LEFT | Graphics.TOP);
				x += charWidth + GraphicsUtil.charSpacing;
				afterGlyph = true;
			}
			else if (char_index == -65) {
				// After a glyph, which already added charSpacing, a space adds 3, otherwise 4;
				// with spacing 1 both total 4 beyond the glyph, as in measureText.
				x += (afterGlyph ? 3 : 4);
				afterGlyph = false;
			}
			c = text[++offset];
		}
		setClipArray(g, GraphicsUtil.savedClip);
	}

	public static void writeShort(final byte[] arr, final int offset, final short value) {
		arr[offset] = (byte)(value >> 8);
		arr[offset + 1] = (byte)(value & 0xFF);
	}

	/**
	 * The int passed to readBits selects the array type: 1 byte, 2 short, 3 int.
	 */
	public static void readBytes(final InputStream in, final byte[] arr, final int count, final int bitsPer) {
		readBits(in, 1, arr, count, bitsPer);
	}

	public static void readShorts(final InputStream in, final short[] arr, final int count, final int bitsPer) {
		readBits(in, 2, arr, count, bitsPer);
	}

	public static void readInts(final InputStream in, final int[] arr, final int count, final int bitsPer) {
		readBits(in, 3, arr, count, bitsPer);
	}

	/**
	 * Reads count values packed with bitsPer bits each (most significant bit first)
	 * into a byte (type 1), short (type 2) or int (type 3) array.
	 */
	private static void readBits(final InputStream in, final int type, final Object output, final int count, final int bitsPer) {
		// One byte more than a value needs, so a value starting at any bit 0..7 of the first byte
		// fits in the ring buffer.
		final int bytesNeeded = (bitsPer + 7) / 8;
		final int bufferSize = bytesNeeded + 1;
		final int totalBits = bufferSize * 8;
		byte[] arrB = null;
		short[] arrS = null;
		int[] arrI = null;
		switch (type) {
			case 1: {
				arrB = (byte[])output;
				break;
			}
			case 2: {
				arrS = (short[])output;
				break;
			}
			case 3: {
				arrI = (int[])output;
				break;
			}
			default: {
				return;
			}
		}
		try {
			final int mask = (1 << bitsPer) - 1;
			final int[] bitBuffer = new int[bufferSize];
			int bitBufferOffset = 0;
			int bitOffset = 0;
			int bitsInBitBuffer = 0;
			// With bitsPer 5 (two buffered bytes, 16 bits): value 0 is bits 0..4 of byte 0; value
			// 1 reads byte 1 and takes bits 5..9; value 2 drops byte 0, moves the window start to
			// byte 1 and takes its bits 2..6 without reading.
			for (int i = 0; i < count; ++i) {
				bitBufferOffset = (bitBufferOffset + bitOffset / 8) % bufferSize;
				bitsInBitBuffer -= 8 * (bitOffset / 8);
				bitOffset %= 8;
				while (bitsInBitBuffer < bitOffset + bitsPer) {
					bitBuffer[(bitBufferOffset + bitsInBitBuffer / 8) % bufferSize] = in.read();
					bitsInBitBuffer += 8;
				}
				int value = 0;
				for (int j = 0; j < bufferSize; ++j) {
					value <<= 8;
					value += bitBuffer[(bitBufferOffset + j) % bufferSize];
				}
				// Shifts the wanted bits down from the top of the assembled bufferSize-byte
				// window, then masks them to bitsPer bits.
				value = (value >> totalBits - bitOffset - bitsPer & mask);
				bitOffset = (bitOffset + bitsPer) % totalBits;
				try {
					switch (type) {
						case 1: {
							arrB[i] = (byte)value;
							break;
						}
						case 2: {
							arrS[i] = (short)value;
							break;
						}
						case 3: {
							arrI[i] = value;
							break;
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException ex) {
					// Values past the end of the output array are still read from the stream but
					// discarded.
					continue;
				}
			}
		}
		catch (IOException ex2) {}
	}

	public static short readShortAt(final byte[] arr, final int offset) {
		return readShort(arr, offset);
	}

	// 16.16 fixed-point helpers

	public static final int fixedDivide(final int n, final int div) {
		// Equals (n << 16) / div, a 16.16 quotient when n and div share a scale: fixedDivide(1, 4)
		// is 16384, i.e. 0.25. A zero div throws ArithmeticException.
		return (int)(((long)n << 32) / div >> 16);
	}

	public static final int fixedFloor(final int x) {
		// Clears the fraction bits, rounding toward negative infinity: -1.5 (0xFFFE8000) becomes
		// -2.
		return x & 0xFFFF0000;
	}

	public static final int toFixed(final int n) {
		return n << 16;
	}

	public static final int fixedToInt(final int n) {
		return n >> 16;
	}

	public static final int scaleFixed(final int n, final int whole, final int thousandths) {
		// n * whole plus n * thousandths / 10000, as 16.16: n 3, whole 1, thousandths 5000 gives
		// 196608 + 98304, which is 4.5.
		return toFixed(n * whole) + fixedDivide(n * thousandths, 10000);
	}

	public static final int fixedMul(final int x, final int y) {
		// The product is taken in long so the 32 fraction bits survive before the shift back to
		// 16.
		return (int)((long)x * y >> 16);
	}

	/**
	 * arr needs six entries: translation x and y, then clip x, y, width and height taken from the
	 * stored fields.
	 */
	public static void saveState(final Graphics g, final int[] arr) {
		arr[0] = g.getTranslateX();
		arr[1] = g.getTranslateY();
		saveClip(g, GraphicsUtil.savedClip);
		arr[2] = GraphicsUtil.savedClip[0];
		arr[3] = GraphicsUtil.savedClip[1];
		arr[4] = GraphicsUtil.savedClip[2];
		arr[5] = GraphicsUtil.savedClip[3];
	}

	public static void restoreState(final Graphics g, final int[] arr) {
		// Translates by the difference, so the saved absolute translation comes back; the clip
		// then passes through setClipRect and is re-clamped to the viewport.
		g.translate(arr[0] - g.getTranslateX(), arr[1] - g.getTranslateY());
		setClipRect(g, arr[2], arr[3], arr[4], arr[5]);
	}

	/**
	 * Copies the stored fields, not g's own clip.
	 */
	public static void saveClip(final Graphics g, final int[] arr) {
		arr[0] = GraphicsUtil.clipX;
		arr[1] = GraphicsUtil.clipY;
		arr[2] = GraphicsUtil.clipWidth;
		arr[3] = GraphicsUtil.clipHeight;
	}

	public static void setClipArray(final Graphics g, final int[] arr) {
		setClipRect(g, arr[0], arr[1], arr[2], arr[3]);
	}

	public static void setCurrentSlot(final int slot) {
		GraphicsUtil.currentSlot = slot;
	}

	/**
	 * Sets the clip to the intersection of the given rectangle and the current clip.
	 */
	public static void intersectClip(final Graphics g, final int x, final int y, final int width, final int height) {
		final int left = Math.max(x, GraphicsUtil.clipX);
		final int top = Math.max(y, GraphicsUtil.clipY);
		setClipRect(g, left, top, Math.min(x + width, GraphicsUtil.clipX + GraphicsUtil.clipWidth) - left, Math.min(y + height, GraphicsUtil.clipY + GraphicsUtil.clipHeight) - top);
	}

	/**
	 * The viewport in translated coordinates runs from minus the translation over SpriteLayer's
	 * view size. With translate x of -10 and a view wide enough, a clip from x 5 with width 20
	 * becomes x 10 with width 15.
	 */
	public static void setClipRect(final Graphics g, int globalX, int globalY, int width, int height) {
		final int viewportLeft = -g.getTranslateX();
		final int viewportTop = -g.getTranslateY();
		final int viewportRight = viewportLeft + SpriteLayer.viewWidth;
		final int viewportBottom = viewportTop + SpriteLayer.viewHeight;
		int x1 = Math.max(globalX, viewportLeft);
		int y1 = Math.max(globalY, viewportTop);
		int x2 = Math.min(globalX + width, viewportRight);
		int y2 = Math.min(globalY + height, viewportBottom);
		width = x2 - x1;
		height = y2 - y1;
		// An empty intersection becomes a zero-size clip at the viewport's corner, so the stored
		// fields never hold negative sizes.
		if (width <= 0 || height <= 0) {
			x1 = viewportLeft;
			y1 = viewportTop;
			width = 0;
			height = 0;
		}
		GraphicsUtil.clipX = x1;
		GraphicsUtil.clipY = y1;
		GraphicsUtil.clipWidth = width;
		GraphicsUtil.clipHeight = height;
		g.setClip(GraphicsUtil.clipX, GraphicsUtil.clipY, GraphicsUtil.clipWidth, GraphicsUtil.clipHeight);
	}

	public static void setCharSpacing(final int spacing) {
		GraphicsUtil.charSpacing = spacing;
	}

	/**
	 * Only the stored fields change; the device clip stays as is until setClipRect is next called.
	 */
	public static void resetClip(final Canvas c) {
		GraphicsUtil.clipX = 0;
		GraphicsUtil.clipY = 0;
		GraphicsUtil.clipWidth = SpriteLayer.viewWidth;
		GraphicsUtil.clipHeight = SpriteLayer.viewHeight;
	}

	/**
	 * Dropping the old image and calling System.gc before the new one is stored lets the old image
	 * be collected first.
	 */
	public static void setSlot(final Image img, final byte[] data, final int offset, final int slot) {
		if (GraphicsUtil.images[slot] != null) {
			GraphicsUtil.images[slot] = null;
			System.gc();
		}
		GraphicsUtil.images[slot] = img;
		GraphicsUtil.data = data;
		GraphicsUtil.dataOffsets[slot] = offset;
	}

	public static MIDlet getMidlet() {
		return GraphicsUtil.midlet;
	}

	public static void setMidlet(final MIDlet mid) {
		// Only the first MIDlet set is kept.
		if (GraphicsUtil.midlet == null) {
			GraphicsUtil.midlet = mid;
		}
	}

	public static int getCurrentSlot() {
		return GraphicsUtil.currentSlot;
	}

	/**
	 * Byte 0 of the slot's font block, which drawText reads as the glyph height.
	 */
	public static int getSlotByte(final int slot) {
		return data[dataOffsets[slot]];
	}
}
