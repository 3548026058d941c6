/*
 * Loads a sprite sheet from a stream and draws single frames of it. The stream holds two flag
 * bytes, image sizes, per-frame source x, offsets, widths and heights, optionally the same tables
 * for an alternate image, optional frame data kept in Level.frameData, then the encoded image
 * bytes. draw shows one frame by clipping to its rectangle and shifting the whole sheet left by
 * its source x. Any exception in the constructor is swallowed, and loaded becomes true only when
 * every step has completed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public int frame;
	public int centerX;
	public int anchorY;
	public int frameCount;
	private Image image;
	public int altMode;

	private Image altImage;
	private short[] srcX;
	public byte[] offsetX;
	public byte[] offsetY;
	public short[] widths;
	public short[] heights;

	private short[] altSrcX;
	public byte[] altOffsetX;
	public byte[] altOffsetY;
	public short[] altWidths;
	public short[] altHeights;

	public int posY;
	public int posX;
	public boolean loaded;

	public Sprite(InputStream inputstream, int type) {
		try {
			boolean hasAlt = false;
			boolean hasFrameData = false;
			int imageSize = 0;
			int altImageSize = 0;
			if(inputstream.read() != 0) {
				hasAlt = true;
			}
			if(inputstream.read() != 0) {
				hasFrameData = true;
			}
			imageSize = inputstream.read();
			// Image sizes are 16-bit little-endian; frameCount is a single byte.
			imageSize = inputstream.read() << 8 | imageSize;
			if(hasAlt) {
				altImageSize = inputstream.read();
				altImageSize = inputstream.read() << 8 | altImageSize;
			}
			frameCount = inputstream.read();
			srcX = new short[frameCount];
			widths = new short[frameCount];
			heights = new short[frameCount];
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			int idx = 0;
			do {
				srcX[idx] = (short)(inputstream.read() + (inputstream.read() << 8));
			} while(++idx < frameCount);
			inputstream.read(offsetX);
			inputstream.read(offsetY);
			idx = 0;
			do {
				widths[idx] = (short)inputstream.read();
			} while(++idx < frameCount);
			idx = 0;
			do {
				heights[idx] = (short)inputstream.read();
			} while(++idx < frameCount);
			if(hasAlt) {
				// One byte before the alternate tables is read and discarded.
				inputstream.read();
				altSrcX = new short[frameCount];
				altWidths = new short[frameCount];
				altHeights = new short[frameCount];
				altOffsetX = new byte[frameCount];
				altOffsetY = new byte[frameCount];
				idx = 0;
				do {
					altSrcX[idx] = (short)(inputstream.read() + (inputstream.read() << 8));
				} while(++idx < frameCount);
				inputstream.read(altOffsetX);
				inputstream.read(altOffsetY);
				idx = 0;
				do {
					altWidths[idx] = (short)inputstream.read();
				} while(++idx < frameCount);
				idx = 0;
				do {
					altHeights[idx] = (short)inputstream.read();
				} while(++idx < frameCount);
			}
			if(hasFrameData) {
				// Frame data holds a group count, centerX, anchorY, a 32-bit little-endian size,
				// then the data, which is kept twice in Level.frameData[type]: index 0 as read and
				// index 1 rewritten.
				int groupCount = inputstream.read();
				centerX = inputstream.read();
				anchorY = inputstream.read();
				int dataSize = inputstream.read();
        dataSize = dataSize |(( inputstream.read() ) << 8)|((( inputstream.read() ) << 16)|(( inputstream.read() ) << 24));
				Level.frameData[type][0] = new byte[dataSize];
				inputstream.read(Level.frameData[type][0]);
				Level.frameData[type][1] = new byte[dataSize];
				System.arraycopy(Level.frameData[type][0], 0, Level.frameData[type][1], 0, dataSize);
				byte data[] = Level.frameData[type][1];
				// data[0] gives the start of the groups; in copy 1 the first byte of each
				// four-byte entry becomes centerX minus that byte minus the byte two places on, so
				// centerX 32 with bytes 5 and 10 gives 17; the scan stops once pos reaches
				// dataSize.
				int pos = data[0];
				for(int group = 0; group < groupCount; group++) {
					int entryCount = data[pos++];
					for(int entry = 0; entry < entryCount; entry++) {
						data[pos] = (byte)(centerX - data[pos] - data[pos + 2]);
						pos += 4;
					}

					if(pos >= dataSize) {
						break;
					}
				}

			} else {
				// Without frame data the anchor is the size of frame 0.
				centerX = widths[0];
				anchorY = heights[0];
			}
			byte imageBytes[] = new byte[imageSize];
			inputstream.read(imageBytes);
			image = Image.createImage(imageBytes, 0, imageSize);
			imageBytes = null;
			System.gc();
			if(hasAlt) {
				imageBytes = new byte[altImageSize];
				inputstream.read(imageBytes);
				altImage = Image.createImage(imageBytes, 0, altImageSize);
				imageBytes = null;
				System.gc();
			}
			posY = 0;
			posX = 0;
			frame = 0;
			loaded = true;
		}
		catch(Exception exception) { }
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	
	/**
	 * Clamps the index into 0..frameCount-1, so 12 with 10 frames shows frame 9 and -1 shows frame
	 * 0.
	 */
	public void setFrame(int index) {
		frame = index;
		if(frame >= frameCount) {
			frame = frameCount - 1;
		}
		if(frame < 0) {
			frame = 0;
		}
	}

	/**
	 * Skips frames that start right of x 176; clipRect intersects with the caller's clip, and
	 * errors are swallowed before the clip is reset to the full 176 by 208 screen, so a caller
	 * needing a smaller clip must set it again.
	 */
	public void draw(Graphics graphics) {
		try {
			int x = posX;
			if(altMode == 0) {
				x += offsetX[frame];
			} else {
				x += altOffsetX[frame];
			}
			if(x > 176) {
				return;
			}
			int y = posY + (altMode == 0 ? offsetY[frame] : altOffsetY[frame]);
			if(altMode == 0) {
				graphics.clipRect(x, y, widths[frame], heights[frame]);
				graphics.drawImage(image, x - srcX[frame], y, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.clipRect(x, y, altWidths[frame], altHeights[frame]);
				graphics.drawImage(altImage, x - altSrcX[frame], y, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch(Exception exception) { }
		graphics.setClip(0, 0, 176, 208);
	}

}
