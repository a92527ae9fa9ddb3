/*
 * Plays a sprite animation from the loader's byte table, drawing each frame as several image parts
 * at their own offsets, optionally mirrored. The constructor selects a sequence, which finds it in
 * the table, measures its horizontal extent and starts the first frame's timer. Each update call
 * then draws the current frame through the shared static graphics, which must be set beforehand.
 * Once the frame's delay has passed, it steps to the next frame, looping or stopping at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    public Image[] frames;
    public int anchor, anchorX, originX, originY, width;

    public SpriteSheetLoader source;

    // animation control fields
    public byte[] frameData;
    public int currentSequence;
    public int sequenceStart, sequenceCount;
    public int dataIndex, frameDelay;
    public long nextFrameTime;
    public int sequenceIndex;
    public boolean looping, finished, playing;
    public static Graphics graphics;
    // =============================================================
    /**
     * Creates a new instance of Animation.
     * 
     * @param spriteSheetLoader
     *            definition of the original animation
     * @param x
     *            horizontal origin
     * @param y
     *            vertical origin
     * @param seqIndex
     *            sequence to play
     * @param looping
     *            whether the sequence restarts when it ends
     */
    public Animation(SpriteSheetLoader spriteSheetLoader, int x, int y,
	    int seqIndex, boolean looping) {

	frameData = spriteSheetLoader.extraData;

	source = spriteSheetLoader;

	sequenceIndex = 0;
	nextFrameTime = 0;
	// -1 matches no sequence index, so the selectSequence call below always loads one.
	currentSequence = -1;

	setAlignment(1);
	setOrigin(x, y);
	selectSequence(seqIndex, looping);

	// Must follow selectSequence, which computes width; mirrored drawing reflects parts across
	// this value.
	anchorX = width; // default anchorX is animation width instead
    }

    private void setAlignment(int alignment) {

	anchor = alignment;

	if (alignment == 1) {
	    frames = source.frames;
	} else {
	    frames = source.mirroredFrames;
	}

    }

    // ============================================================

    public final void setOrigin(int x, int y) {
	// set the new origin
	originX = x;
	originY = y;

    }

    // ============================================================

    private void drawFrame() {

	int srcFrame, x = originX, y = originY, dest = dataIndex;

	// frameData[dataIndex - 1] is the current frame's part count; each part takes three bytes:
	// image index, x offset, y offset.
	for (int i = 0; i < frameData[dataIndex - 1]; ++i) {
	    srcFrame = frameData[dest++];

	    // Only one branch of the conditional runs, so dest advances once either way; mirrored, a
	    // part at offset 5 and width 8 in a 16-wide animation lands at x + 3.
	    graphics.drawImage(frames[srcFrame], x
		    + ((anchor == 1) ? frameData[dest++] : (anchorX
			    - frameData[dest++] - (frames[srcFrame]
			    .getWidth()))), y + frameData[dest++], Graphics.TOP | Graphics.LEFT);
	}
    }

    // ============================================================

    public final void update() {
	if (frameData != null) {
	    drawFrame();

	    if (System.currentTimeMillis() >= nextFrameTime && !finished
		    && playing) {
		if (sequenceIndex == sequenceCount - 1) {
		    if (looping) {
			sequenceIndex = 0;
			// Points at the first frame's delay byte, so the shared step below reads it and then
			// skips its delay and count bytes.
			dataIndex = sequenceStart - 2;
		    } else {
			finished = true;
		    }
		} else {
		    dataIndex += frameData[dataIndex - 1] * 3;
		    sequenceIndex++;
		}

		// ...then to the next frame in the sequence
		if (!finished) {
		    // Delays are stored in 50 ms units, so a byte of 4 waits 200 ms.
		    frameDelay = frameData[dataIndex] * 50;
		    dataIndex += 2;

		    nextFrameTime = System.currentTimeMillis() + frameDelay;

		}
	    }
	}
    }

    // ============================================================

    private void selectSequence(int index, boolean looping) {
	if (currentSequence != index) {
	    currentSequence = index;
	    sequenceIndex = 0;
	    dataIndex = 0;
	    this.looping = looping;
	    finished = false;
	    playing = true;

	    while (true) {
		// A sequence is its frame count followed by each frame as delay, part count and parts;
		// adding 3 skips the count, the first delay and the first part count.
		sequenceCount = frameData[dataIndex];
		frameDelay = frameData[dataIndex + 1] * 50;

		dataIndex += 3; // point to first index

		if (index == 0) {
		    // loop through the frames and frame positions
		    int dest = dataIndex, frameIndex, frameWidth;
		    int xOffset;
		    int leftMost = 255, rightMost = -255;

		    for (int i = 0; i < sequenceCount; ++i) {
			int count = frameData[dest - 1];

			for (int j = 0; j < count; ++j) {
			    frameIndex = frameData[dest];
			    frameWidth = frames[frameIndex].getWidth();

			    if ((xOffset = frameData[dest + 1]) < leftMost)
				leftMost = xOffset;

			    if (xOffset + frameWidth > rightMost)
				rightMost = xOffset + frameWidth;

			    dest += 3;
			}

			dest += 2;
		    }

		    // Span from the leftmost part edge to the rightmost; offsets -3 (width 10) and 5
		    // (width 8) give 13 - (-3) = 16.
		    width = rightMost - leftMost;

		    sequenceStart = dataIndex;
		    nextFrameTime = System.currentTimeMillis() + frameDelay;
		    return;
		}

		--index;

		// skip every frame of this sequence
		for (int i = 0; i < sequenceCount; ++i)
		    dataIndex += frameData[dataIndex - 1] * 3 + 2;

		// The skip loop ends two bytes past the next sequence's start; backing up lands on its
		// frame count.
		dataIndex -= 2; // don't include the "length" values
	    }
	}
    }
}
