/*
 * Loads an animation set from a binary stream and draws its frames using the Part objects shared
 * through setParts. load reads every table in a fixed order that must match the file layout. Each
 * animation's frames are pairs of shorts in partData starting at frameStarts[anim]. The first
 * short holds an entry-group index in bits 0-9 and a tick duration in bits 10-14; the second holds
 * four 4-bit trigger fields. drawFrame walks the packed entries of one frame and draws each
 * through the Part chosen by currentPartIds, which drawWithVariants rewrites first. advanceFrame
 * and isLastFrame step a caller-owned [frame, tick] pair.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationData {
	/**
	 * Static table indexed by part id and shared by every instance, so setParts must run before
	 * any drawing.
	 */
	private static Part[] parts;
	private short partCount;
	private short[] partIds;
	private short[][] variants;
	private short frameTableSize;
	private int[] frameTable;
	private short entryCount;
	private byte[] entryData;
	private byte[] entryLengths;
	private short[] entryStarts;
	private short packedCount;
	private int[] packedParts;
	private short frameCount;
	private byte[] spriteIds;
	private byte[] loopCounts;
	private short[] frameStarts;
	private short partDataCount;
	private short[] partData;
	private short modeACount;
	private short modeBCount;
	private short[] modeA;
	private short[] modeB;
	private short spriteCount;
	private byte[] spriteTable;
	private short[] defaultPartIds;
	private short[][] altIds;

	public final void drawWithVariants(Graphics g, int anim, int frame, int baseX, int baseY, boolean flipH, short[] partModes) {
		if (partModes == null) {
			partModes = defaultPartIds;
		}
		for (int i = 0; i < partCount; i++) {
			// high byte selects the variant (0 = base part), low byte is handed to the part
			int variantIdx = (partModes[i] >> 8) & 0xFF;
			int modeByte = partModes[i] & 0xFF;
			// A high byte of 0 keeps the base id; n selects variants[i][n - 1]. For example,
			// 0x0203 picks variants[i][1] and hands mode byte 3 to setSource.
			currentPartIds[i] = variantIdx == 0 ? partIds[i] : variants[i][variantIdx - 1];
			Part part = parts[currentPartIds[i]];
			part.setSource(parts[partIds[i]], modeByte);
		}
		drawFrame(g, anim, frame, baseX, baseY, flipH);
	}

	/**
	 * Static scratch buffers returned by getFrameParts; the next call on any instance overwrites
	 * them, so callers that keep the values must copy them.
	 */
	private static short[] tmpA = new short[4];
	private static short[] tmpB = new short[4];
	/**
	 * Starts equal to partIds in load and is otherwise written only by drawWithVariants, so a
	 * later plain drawFrame keeps the last variant choice.
	 */
	private short[] currentPartIds;

	public final int getPartVariant(int animIdx, int frame) {
		// Bits 4-7 of the frame's second short; getPartLayer reads bits 0-3, getPartShift bits
		// 8-11 and getPartMode bits 12-15.
		return (partData[frameStarts[animIdx] + (frame << 1) + 1] & 0xF0) >> 4;
	}

	public final int getLoopCount(int animIdx) {
		// Number of frames in the animation; advanceFrame wraps back to frame 0 at this bound.
		return loopCounts[animIdx];
	}

	public final void drawFrame(Graphics g, int anim, int frame, int baseX, int baseY, boolean flipH) {
		// The low 10 bits pick an entry group; entryStarts and entryLengths give its slice of
		// packedParts.
		int partsIndex = partData[frameStarts[anim] + (frame << 1)] & 1023;
		for (int i = 0; i < entryLengths[partsIndex]; i++) {
			int entryIndex = entryStarts[partsIndex] + i;
			// packed entry: transform (bits 28-30), frame table index (18-27), x (9-17), y (0-8)
			int packedIdx = (packedParts[entryIndex] >> 18) & 1023;
			int offsetX = (packedParts[entryIndex] >> 9) & 511;
			int offsetY = packedParts[entryIndex] & 511;
			int modifier = (packedParts[entryIndex] >> 28) & 7;
			// sign-extend the 9-bit offsets
			if ((offsetX & 256) != 0) {
				// For example, a raw 496 has bit 8 set, and OR-ing with -512 yields -16.
				offsetX |= -512;
			}

			if ((offsetY & 256) != 0) {
				offsetY |= -512;
			}

			// The high 16 bits hold a base part id and the low 16 bits an image index within that
			// part.
			int sprite = frameTable[packedIdx];
			int sh = (sprite >> 16) & 65535;
			int idx = sprite & 65535;
			int part;
			// Finds the slot whose base id matches, so that currentPartIds can supply that slot's
			// current variant.
			for (part = 0; part < partCount && partIds[part] != sh; part++) {
			}

			Part partObj = parts[currentPartIds[part]];
			if (flipH) {
				int sw = partObj.getWidth(idx);
				// Horizontal flip remaps the transform: 0 and 4 swap, 2 and 5 swap, 1 becomes 6, 3
				// becomes 7, and any other value is kept.
				modifier = modifier == 0 ? 4 : (modifier == 4 ? 0 : (modifier == 2 ? 5 : (modifier == 5 ? 2 : (modifier == 1 ? 6 : (modifier == 3 ? 7 : modifier)))));
				if (modifier == 6 || modifier == 7) {
					sw = partObj.getHeight(idx);
				}

				// Mirrors around baseX: an image at offset 10 with width 20 moves to -30, so its
				// right edge sits at -10.
				offsetX = -offsetX - sw;
			}

			// 20 equals Graphics.TOP | Graphics.LEFT (16 + 4).
			partObj.draw(g, idx, baseX + offsetX, baseY + offsetY, 20, modifier);
		}
	}

	public final short[] getFrameParts(byte layer, int anim, int frame) {
		int partsIndex = partData[frameStarts[anim] + (frame << 1)] & 1023;
		switch (layer) {
		case 1:
			// entryData stores two bytes per entry group; the first selects a block of four shorts
			// in modeA (byte 3 gives modeA[12..15]), and the second selects one in modeB.
			System.arraycopy(modeA, (entryData[partsIndex << 1] & 255) << 2, tmpB, 0, 4);
			return tmpB;
		case 2:
			System.arraycopy(modeB, (entryData[(partsIndex << 1) + 1] & 255) << 2, tmpA, 0, 4);
			return tmpA;
		default:
			return null;
		}
	}

	public final int getSpriteWidth(int spriteIdx) {
		return spriteTable[spriteIds[spriteIdx] * 5];
	}

	public final int getSpriteHeight(int spriteIdx) {
		return spriteTable[spriteIds[spriteIdx] * 5 + 1];
	}

	public final int getPartLayer(int animIdx, int frameIdx) {
		return partData[frameStarts[animIdx] + (frameIdx * 2) + 1] & 15;
	}

	public final int getPartMode(int animIdx, int frame) {
		return (partData[frameStarts[animIdx] + (frame << 1) + 1] & 61440) >> 12;
	}

	public final int getPartShift(int animIdx, int frame) {
		return (partData[frameStarts[animIdx] + (frame << 1) + 1] & 3840) >> 8;
	}

	public final boolean isLastFrame(int anim, short[] state) {
		// Compares tick positions rather than frame numbers. With durations 2 and 3 the total is
		// 5, and state [1, 2] gives 2 + 2 = 4, which is 5 - 1, so the result is true only on the
		// final tick.
		int totalFrames = mathUtil(anim, 0, loopCounts[anim]);
		int currentFrame = mathUtil(anim, 0, state[0]) + state[1];
		return currentFrame == totalFrames - 1;
	}

	/** Sums the tick durations of the frames in the given range. */
	private int mathUtil(int anim, int startLoop, int endLoop) {
		int total = 0;

		for (int i = startLoop; i < endLoop; i++) {
			total += (partData[frameStarts[anim] + (i * 2)] >> 10) & 31;
		}

		return total;
	}

	public final void advanceFrame(short animIdx, short[] state) {
		state[1]++;
		// Moves to the next frame once the tick reaches that frame's duration. With a duration of
		// 3, ticks 0, 1 and 2 are shown; a duration of 0 advances after a single tick.
		if (state[1] >= ((partData[frameStarts[animIdx] + (state[0] << 1)] >> 10) & 31)) {
			state[1] = 0;
			state[0]++;
			if (state[0] >= loopCounts[animIdx]) {
				state[0] = 0;
			}

		}
	}

	public static AnimationData load(DataInputStream dis) throws IOException {
		AnimationData sprite = new AnimationData();
		sprite.partCount = dis.readShort();
		sprite.partIds = new short[sprite.partCount];
		sprite.currentPartIds = new short[sprite.partCount];
		sprite.altIds = new short[sprite.partCount][];
		sprite.variants = new short[sprite.partCount][];

		for (int i = 0; i < sprite.partCount; i++) {
			sprite.partIds[i] = dis.readShort();
			sprite.currentPartIds[i] = sprite.partIds[i];
		}

		for (int i = 0; i < sprite.partCount; i++) {
			int altCount = dis.readShort();
			sprite.altIds[i] = new short[altCount];

			for (int j = 0; j < altCount; j++) {
				sprite.altIds[i][j] = dis.readShort();
			}
		}

		for (int i = 0; i < sprite.partCount; i++) {
			int variantCount = dis.readByte();
			sprite.variants[i] = new short[variantCount];

			for (int j = 0; j < variantCount; j++) {
				sprite.variants[i][j] = dis.readShort();
			}
		}

		sprite.frameTableSize = dis.readShort();
		sprite.frameTable = new int[sprite.frameTableSize];

		for (int i = 0; i < sprite.frameTableSize; i++) {
			sprite.frameTable[i] = dis.readInt();
		}

		sprite.entryCount = dis.readShort();
		// Two bytes per entry group, read in pairs by getFrameParts.
		sprite.entryData = new byte[sprite.entryCount << 1];
		dis.readFully(sprite.entryData);
		sprite.entryLengths = new byte[sprite.entryCount];
		dis.readFully(sprite.entryLengths);
		// One more start than the entry count is read, so the stream must contain entryCount + 1
		// shorts here.
		sprite.entryStarts = new short[sprite.entryCount + 1];

		for (int i = 0; i < sprite.entryStarts.length; i++) {
			sprite.entryStarts[i] = dis.readShort();
		}

		sprite.packedCount = dis.readShort();
		sprite.packedParts = new int[sprite.packedCount];

		for (int i = 0; i < sprite.packedCount; i++) {
			sprite.packedParts[i] = dis.readInt();
		}

		sprite.frameCount = dis.readShort();
		sprite.spriteIds = new byte[sprite.frameCount];
		dis.readFully(sprite.spriteIds);
		sprite.loopCounts = new byte[sprite.frameCount];
		dis.readFully(sprite.loopCounts);
		sprite.frameStarts = new short[sprite.frameCount + 1];

		for (int i = 0; i < sprite.frameStarts.length; i++) {
			sprite.frameStarts[i] = dis.readShort();
		}

		sprite.partDataCount = dis.readShort();
		// Two shorts per counted frame record, matching the frame << 1 indexing.
		sprite.partData = new short[sprite.partDataCount << 1];

		for (int i = 0; i < sprite.partData.length; i++) {
			sprite.partData[i] = dis.readShort();
		}

		sprite.modeACount = dis.readShort();
		sprite.modeBCount = dis.readShort();
		sprite.modeA = new short[sprite.modeACount << 2];
		sprite.modeB = new short[sprite.modeBCount << 2];

		for (int i = 0; i < sprite.modeA.length; i++) {
			sprite.modeA[i] = dis.readShort();
		}

		for (int i = 0; i < sprite.modeB.length; i++) {
			sprite.modeB[i] = dis.readShort();
		}

		sprite.spriteCount = dis.readShort();
		sprite.spriteTable = new byte[sprite.spriteCount * 5];
		dis.readFully(sprite.spriteTable);
		// On a fresh instance this is always null, so the defaults are all zero: drawWithVariants
		// with null partModes uses base parts and mode byte 0.
		if (sprite.defaultPartIds == null) {
			sprite.defaultPartIds = new short[sprite.partCount];
		}
		short[] modesCopy = new short[sprite.partCount];
		System.arraycopy(sprite.defaultPartIds, 0, modesCopy, 0, sprite.partCount);
		return sprite;
	}

	public final void markUsedParts(long[] out) {
		for (int i = 0; i < partIds.length; i++) {
			// Sets bit id % 64 of word id / 64; id 70 sets bit 6 of out[1]. The caller must size
			// out to cover the largest id.
			out[partIds[i] / 64] |= (long) (1L << (partIds[i] % 64));

			for (int j = 0; j < variants[i].length; j++) {
				out[variants[i][j] / 64] |= (long) (1L << (variants[i][j] % 64));
			}
		}
	}

	/**
	 * Keeps partIds and variants, so markUsedParts still works afterwards, while drawing and frame
	 * lookups need the cleared tables.
	 */
	public final void release() {
		frameTable = null;
		entryData = null;
		entryLengths = null;
		packedParts = null;
		spriteIds = null;
		loopCounts = null;
		partData = null;
		modeA = null;
		modeB = null;
		spriteTable = null;
	}

	public static void setParts(Part[] vec) {
		parts = vec;
	}
}
