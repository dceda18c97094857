/*
 * Reads codewords from the bit input, corrects the leading 20-byte block, uses its low nibble to
 * choose layout 2–4 or 5 (any other value throws), corrects the remaining bytes as two interleaved
 * halves, and parses the data bytes with check bytes removed.
 */
package app.decode;

import f2.e_2;

import v1.d_2;
import v1.h_2;

public final class CardDataDecoder {
	private final f2.c_2 reedSolomon = new f2.c_2(f2.a_2.o);

	public d2.e_2 decode(d2.b_2 bits) throws h_2, d_2 {
		var blocks = (new CodewordReader(bits)).readCodewords();
		// Must run before byte 0 is read, since that byte decides the layout.
		this.correctErrors(blocks, 0, 10, 10, 0);
		int layerNo = blocks[0] & 0x0f;
		byte[] b;

		if (layerNo == 2 || layerNo == 3 || layerNo == 4) {
			correctErrors(blocks, 20, 84, 40, 1);
			correctErrors(blocks, 20, 84, 40, 2);
			b = new byte[94];
		} else if (layerNo != 5) {
			throw h_2.a();
		} else {
			correctErrors(blocks, 20, 68, 56, 1);
			correctErrors(blocks, 20, 68, 56, 2);
			b = new byte[78];
		}
		System.arraycopy(blocks, 0, b, 0, 10);
		// Skips bytes 10–19, so layouts 2–4 give 10 + 84 = 94 bytes.
		System.arraycopy(blocks, 20, b, 10, b.length - 10);
		return CodewordParser.parse(b, layerNo);
	}

	private void correctErrors(byte[] blocks, int start, int dataBlocks, int ecBlocks, int offset) throws d_2 {
		int codewords = dataBlocks + ecBlocks;
		int divisor = offset == 0 ? 1 : 2;
		int[] codewordsInts = new int[codewords / divisor];

		int i;
		for (i = 0; i < codewords; ++i) {
			// Offset 1 takes even positions and offset 2 odd ones, each half getting ecBlocks / 2
			// check values; only data positions are written back.
			if (offset == 0 || i % 2 == offset - 1) {
				codewordsInts[i / divisor] = blocks[i + start] & 255;
			}
		}

		try {
			reedSolomon.a(codewordsInts, ecBlocks / divisor);
		} catch (e_2 e) {
			throw d_2.a();
		}

		for (i = 0; i < dataBlocks; ++i) {
			if (offset == 0 || i % 2 == offset - 1) {
				blocks[i + start] = (byte) codewordsInts[i / divisor];
			}
		}

	}
}
