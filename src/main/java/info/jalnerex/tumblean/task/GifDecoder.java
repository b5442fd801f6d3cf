package info.jalnerex.tumblean.task;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

/**
 * Class GifDecoder - Decodes a GIF file into one or more frames.
 */

public class GifDecoder {
	/**
	 * File read status: No errors.
	 */
	public static final int STATUS_OK = 0;

	/**
	 * File read status: Error decoding file (may be partially decoded)
	 */
	public static final int STATUS_FORMAT_ERROR = 1;

	/**
	 * File read status: Unable to open source.
	 */
	public static final int STATUS_OPEN_ERROR = 2;

	protected InputStream input;
	protected int status;

	private boolean headerRead = false;

	protected Bitmap previousFrame; // previous frame

	protected int width; // full image width
	protected int height; // full image height
	protected boolean hasGlobalColorTable; // global color table used
	protected int globalColorTableSize; // size of global color table
	protected int[] globalColorTable; // global color table
	protected int[] localColorTable; // local color table
	protected int[] activeColorTable; // current color table
	protected int backgroundIndex; // background color index
	protected int backgroundColor; // background color
	protected int savedBackgroundColor; // original background color
	protected int pixelAspectRatio; // pixel aspect ratio

	protected boolean hasTransparency; // transparent color flag
	protected int transparentIndex; // transparent color index
	protected int delay; // delay in milliseconds

	protected Vector<Frame> frames; // frames read from current file
	protected int frameCount;
    protected int loopCount = 1; // loop count

	/**
	 * Pairs a composed full-screen bitmap with the delay, in milliseconds, that was in force when
	 * it was read.
	 */
	static private class Frame {
		public Frame(Bitmap i, int d) {
			image = i;
			delay = d;
		}

		public Bitmap image;
		public int delay;
	}

	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * An index outside 0..frameCount-1 gives -1. The call also overwrites the delay field with the
	 * value it returns.
	 */
	public int getDelay(int n) {
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = frames.elementAt(n).delay;
		}
		return delay;
	}

	public int read(InputStream is) {
		init();
		if (is != null) {
			input = is;
			readHeader();
			if (!hasError()) {
				readContents();
				if (frameCount < 0) {
					status = STATUS_FORMAT_ERROR;
				}
			}
		} else {
			status = STATUS_OPEN_ERROR;
		}
		// headerRead is still false during the first readContents, so read() stops after the first
		// image. Later readContents calls, from close(), run on to the terminator.
		headerRead = true;
		return status;
	}

	/**
	 * Gets the "Netscape" iteration count, if any. A count of 0 means repeat
	 * indefinitely. Returns 1 if no other count was read.
	 */
	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * Gets the image of frame n (wrapped around the frame count), or null if
	 * no frames were read.
	 */
	public Bitmap getFrame(int n) {
		Bitmap im = null;
		// The index wraps around the frame count: with 3 frames, n = 4 returns frame 1.
		if (frameCount > 0) {
			n = n % frameCount;
			im = frames.elementAt(n).image;
		}
		return im;
	}

	/**
	 * Creates new frame image from current data (and previous frames as
	 * specified by their disposition codes).
	 */
	protected void composeFrame() {
		// frameCount already counts the frame being composed, so the disposal logic below reads
		// earlier frames relative to it.
		int[] pixels = new int[width * height];
		if (prevDisposalMethod > 0) {
			// Disposal 3 restores the frame before the previous one. With frameCount 4 the current
			// frame is index 3, so n = 2 and index 1 is used. When n <= 0 there is no such frame
			// and the canvas starts empty.
			if (prevDisposalMethod == 3) {
				// Use previous frame
				int n = frameCount - 2;
				if (n > 0) {
					previousFrame = getFrame(n - 1);
				} else {
					previousFrame = null;
				}
			}

			if (previousFrame != null) {
				// Fill in background bits.
				previousFrame
						.getPixels(pixels, 0, width, 0, 0, width, height);
				// Disposal 2 clears the previous frame's rectangle. It uses 0 if the current frame
				// has transparency, otherwise the saved background. Rows and columns past the
				// screen edge are clipped.
				if (prevDisposalMethod == 2) {
					// Fill last image rect area with background color.
					int c = 0;
					if (!hasTransparency) {
						c = savedBackgroundColor;
					}

					for (int i = 0; i < prevFrameHeight; i++) {
						int row = prevFrameY + i;
						if (row >= height) {
							break;
						}
						int n3 = row * width + prevFrameX;
						int n4 = n3 + prevFrameWidth;
						if (n4 > row * width + width) {
							n4 = row * width + width;
						}
						for (int n5 = n3; n5 < n4; n5++) {
							pixels[n5] = c;
						}
					}
				}
			}
		}

		// Copy each source line to the appropriate place in the dest.
		int current_pass = 1;
		int inc = 8;
		int iline = 0;

		int set_pixel;

		// Source rows are read in order, and destination rows follow the GIF interlace passes:
		// start 0 step 8, 4 step 8, 2 step 4, 1 step 2. For 8 rows the order is 0,4,2,6,1,3,5,7.
		for (int i = 0; i < frameHeight; i++) {
			int ii;
			if (interlaced) {
				if (iline >= frameHeight) {
					current_pass++;
					switch (current_pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
						break;
					default:
						break;
					}
				}
				ii = iline;
				iline += inc;
			} else {
				ii = i;
			}
			ii += frameY;
			if (ii < height) {
				int pixel_offset = ii * width;
				int dest_offset = frameX + pixel_offset;
				int dest_end = dest_offset + frameWidth;
				// Clips the line at the right edge of the logical screen.
				if (dest_end > pixel_offset + width) {
					dest_end = pixel_offset + width;
				}
				int line_width = dest_end - dest_offset;
				set_pixel = i * frameWidth;

				for (int j = 0; j < line_width; j++) {

					int color = activeColorTable[(indexPixels[set_pixel] & 0xff)];
					// A 0 entry is the transparent color, so the pixel below, taken from the
					// previous frame, stays visible.
					if (color != 0) {
						pixels[dest_offset] = color;
					}
					dest_offset++;
					set_pixel++;
				}

			}
		}
		// Replaces the blank bitmap that readImage allocated for this frame.
		currentFrame = Bitmap
				.createBitmap(pixels, width, height, Bitmap.Config.ARGB_4444);
	}

	protected Bitmap currentFrame;

	/**
	 * Returns null and sets a format error when the stream ends inside the table. Otherwise every
	 * entry is opaque: r=0x12, g=0x34, b=0x56 gives 0xff123456.
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			// read may deliver fewer bytes than asked, so it is repeated until the table is full.
			int count = 0;
			while (n < nbytes) {
				count = input.read(c, n, nbytes - n);
				if (count == -1) {
					break;
				}
				n += count;
			}
		} catch (Exception e) {
		    e.printStackTrace();
        }
		if (n < nbytes) {
			status = STATUS_FORMAT_ERROR;
		} else {
			// 256 entries, so any byte-sized pixel or background index stays in range whatever
			// ncolors is.
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = (c[j++] & 0xff);
				int g = (c[j++] & 0xff);
				int b = (c[j++] & 0xff);
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Decodes the frames left over from read() before the stream is closed.
	 */
	public void close() {
		readContents();
		try {
			input.close();
		} catch (Exception e) {
		}
	}

	protected byte[] indexPixels; // current frame
	protected short[] prefix;
	protected byte[] suffix;
	protected byte[] pixelStack;

	/**
	 * LZW decoder. prefix, suffix and pixelStack are reused across frames, and indexPixels only
	 * ever grows.
	 */
	protected void decodePixels() {
		final int MaxStackSize = 4096;
		final int NullCode = -1;
		int npix = frameWidth * frameHeight;

		if ((indexPixels == null) || (indexPixels.length < npix)) {
			indexPixels = new byte[npix]; // allocate new frame pixel array
		}
		if (prefix == null) {
			prefix = new short[MaxStackSize];
		}
		if (suffix == null) {
			suffix = new byte[MaxStackSize];
		}
		if (pixelStack == null) {
			pixelStack = new byte[MaxStackSize + 1];
		}

		//  Initialize GIF data stream decoder.
		int data_size = readByte();
		// Code sizes of 12 or more are rejected, because codes above 12 bits would not fit the
		// 4096-entry tables.
		if (data_size < 0 || data_size >= 12) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		// For data_size 8: clear 256, end 257, first new code 258, first code width 9 bits.
		int clear = 1 << data_size;
		int end_i = clear + 1;
		int available_i = clear + 2;
		int old_code = NullCode;
		int code_size = data_size + 1;
		int code_mask = (1 << code_size) - 1;
		for (int i = 0; i < clear; i++) {
			prefix[i] = 0; // An entry can be built directly from the hash
							// table by setting prefix to 0 and suffix to its
							// character.
			suffix[i] = (byte) i;
		}

		//  Decode GIF pixel stream.
		int datum = 0; // bits not yet consumed
		int bits = 0; // number of bits in datum
		int count = 0; // bytes left in the current block
		int first = 0;
		int top = 0;
		int pi = 0;
		int bi = 0;
		for (int i = 0; i < npix;) {
			if (top == 0) {
				if (bits < code_size) {
					// Load bytes until there are enough bits for a code.
					if (count == 0) {
						// Read a new data block.
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0;
					}
					// Bytes are appended above the bits already held, because GIF packs codes LSB
					// first.
					datum += (block[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}

				//  Get the next code.
				int code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;

				// Interpret the code
				if ((code > available_i) || (code == end_i)) {
					break;
				}
				if (code == clear) {
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available_i = clear + 2;
					old_code = NullCode;
					continue;
				}
				// The first code after a clear is emitted as-is and becomes old_code.
				if (old_code == NullCode) {
					pixelStack[top] = suffix[code];
					top++;
					old_code = code;
					first = code;
					continue;
				}
				int in_code = code;
				// The code is not in the table yet. Its string is the previous string plus that
				// string's first character.
				if (code == available_i) {
					pixelStack[top] = (byte) first;
					top++;
					code = old_code;
				}
				// The chain is walked back to a root code, pushing suffixes in reverse. Popping
				// the stack yields them in forward order.
				while (code > clear) {
					pixelStack[top] = suffix[code];
					top++;
					code = prefix[code];
				}
				first = ((int) suffix[code]) & 0xff;

				// Add a new string to the table; stop decoding once the table is full.
				if (available_i >= MaxStackSize) {
					break;
				}
				pixelStack[top] = (byte) first;
				top++;
				prefix[available_i] = (short) old_code;
				suffix[available_i] = (byte) first;
				available_i++;
				// The code width grows when the next free code reaches a power of two. Mask 511
				// plus 512 gives 1023, a width of 10 bits. The width stops at 12.
				if (((available_i & code_mask) == 0)
						&& (available_i < MaxStackSize)) {
					code_size++;
					code_mask += available_i;
				}
				old_code = in_code;
			}

			//  Pop a pixel off the pixel stack.
			top--;
			indexPixels[pi] = pixelStack[top];
			pi++;
			i++;

		}

		// If the data ends early, the remaining pixels use index 0.
		for (int i = pi; i < npix; i++) {
			indexPixels[i] = 0; // clear missing pixels
		}

	}

	protected boolean hasError() {
		return status != STATUS_OK;
	}

	/**
	 * Initializes or re-initializes reader
	 */
	protected void init() {
		status = STATUS_OK;
		frameCount = 0;
		frames = new Vector<Frame>();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Reads a single byte from the input stream.
	 */
	protected int readByte() {
		// At end of stream this returns -1. An exception sets a format error and returns 0.
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (Exception e) {
			status = STATUS_FORMAT_ERROR;
		}
		return curByte;
	}

	protected byte[] block = new byte[256]; // current data block
	protected int blockSize = 0; // block size

	// Reads next variable length block from input.
	// @return number of bytes stored in "buffer"
	protected int readBlock() {
		// The length byte is at most 255, so the data fits in block. The loop repeats because read
		// may deliver fewer bytes than asked. The return value is the count actually read.
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			try {
				int count = 0;
				while (n < blockSize) {
					count = input.read(block, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (n < blockSize) {
				status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}

	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		while (!(done || hasError())) {
			// End of stream (-1) falls to the default case, flags a format error and ends the
			// loop.
			int code = readByte();
			switch (code) {
			case 0x21: // extension
				code = readByte();
				switch (code) {
				case 0xf9: // graphics control extension
					readGraphicControl();
					break;

				case 0xff: // application extension
					readBlock();
					String app = "";
					// The first 11 bytes of the block are the application identifier.
					for (int i = 0; i < 11; i++) {
						app += (char) block[i]; // don't care
					}
					if (app.equals("NETSCAPE2.0")) {
						readNetscapeExt();
					} else {
						skipBlocks(); // don't care
					}
					break;

				default: // uninteresting extension
					skipBlocks();
					break;
				}
				break;

			case 0x2c: // image separator
				readImage();
				if(!headerRead) done = true;
				break;

			case 0x3b: // terminator
				done = true;
				break;

			default:
				status = STATUS_FORMAT_ERROR;
			}
		}
	}

	protected int disposalMethod = 0;
	protected int prevDisposalMethod = 0;

	protected void readGraphicControl() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		// Bits 2-4 hold the disposal method. 0 (unspecified) is treated as 1, which leaves the
		// frame in place.
		disposalMethod = (packed & 0x1c) >> 2; // disposal method
		if (disposalMethod == 0) {
			disposalMethod = 1; // elect to keep old image if discretionary
		}
		hasTransparency = ((packed & 1) != 0);
		// The field is in hundredths of a second: 5 gives 50 ms.
		delay = readShort() * 10; // delay in milliseconds
		transparentIndex = readByte();
		readByte(); // block terminator
	}

	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		// Only the "GIF" prefix is checked; the version characters are not.
		if (!id.startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		readLogicalScreen();
		if (hasGlobalColorTable && !hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			// A short table is null, with the format error already set.
			if (globalColorTable != null) {
				backgroundColor = globalColorTable[backgroundIndex];
			}
		}
	}

	protected int frameX;
	protected int frameY;
	protected int frameWidth;
	protected int frameHeight;
	protected int prevFrameX;
	protected int prevFrameY;
	protected int prevFrameWidth;
	protected int prevFrameHeight;
	protected boolean hasLocalColorTable;
	protected boolean interlaced;
	protected int localColorTableSize;

	protected void readImage() {
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		// At end of stream readShort yields a negative value (-1 | (x << 8)), so this check also
		// catches truncated input.
		if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
				|| (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
			status = STATUS_FORMAT_ERROR;
			return;
		}

		int packed = readByte();
		hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table 
		// Bits 0-2 give 2^(n+1) entries: n = 7 gives 256.
		localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);

		interlaced = (packed & 0x40) != 0; // 2 - interlace flag

		if (hasLocalColorTable) {
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		} else {
			activeColorTable = globalColorTable; // make local desired
			if (backgroundIndex == transparentIndex) {
				backgroundColor = 0;
			}
		}
		int save = 0;
		boolean applyTransparency = hasTransparency && activeColorTable != null
				&& transparentIndex >= 0 && transparentIndex < activeColorTable.length;
		// The transparent entry is set to 0 in the active table only while this frame is composed,
		// and restored after it is stored.
		if (applyTransparency) {
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0; // set transparent color if specified
		}

		if (activeColorTable == null) {
			status = STATUS_FORMAT_ERROR; // no color table defined
		}

		if (hasError()) {
			return;
		}

		decodePixels(); // decode pixel data
		skipBlocks();

		if (hasError()) {
			return;
		}

		// Incremented before composeFrame, which uses the count for disposal 3.
		frameCount++;

		// create new image to receive frame data
		currentFrame = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);

		composeFrame();

		frames.addElement(new Frame(currentFrame, delay)); // add image to frame list

		if (applyTransparency) {
			activeColorTable[transparentIndex] = save;
		}
		// Must run after composition, since it turns this frame's position, disposal and bitmap
		// into the "previous" values.
		resetFrameState();

	}

	/**
	 * Reads Logical Screen Descriptor
	 */
	protected void readLogicalScreen() {
		// logical screen size
		width = readShort();
		height = readShort();
		if (width <= 0 || height <= 0
				|| (long) width * height > Integer.MAX_VALUE) {
			status = STATUS_FORMAT_ERROR;
		}

		// packed fields
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
		// 2-4 : color resolution
		// 5 : gct sort flag
		globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size

		backgroundIndex = readByte(); // background color index
		pixelAspectRatio = readByte(); // pixel aspect ratio
	}

	/**
	 * Reads Netscape extension to obtain iteration count
	 */
	protected void readNetscapeExt() {
		do {
			readBlock();
			// Sub-block id 1 carries a little-endian loop count: bytes 1, 0x10, 0x00 give 16. The
			// loop ends at the zero-length block.
			if (block[0] == 1) {
                // loop count sub-block
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
				loopCount = (b2 << 8) | b1;
            }
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * Java evaluates operands left to right, so the first byte read is the low byte: 0x40, 0x01
	 * gives 320.
	 */
	protected int readShort() {
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
	}

	/**
	 * Resets frame state for reading next image.
	 */
	protected void resetFrameState() {
		prevDisposalMethod = disposalMethod;
		prevFrameX = frameX;
		prevFrameY = frameY;
		prevFrameWidth = frameWidth;
		prevFrameHeight = frameHeight;
		previousFrame = currentFrame;
		savedBackgroundColor = backgroundColor;

		disposalMethod = 0;
		hasTransparency = false;
		delay = 0;
		localColorTable = null;
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && !hasError());
	}

}
