/*
 * Encodes one download block as hex text, then decodes it to bytes. The block holds an LSB-first
 * index and a one-byte length, then, for block 0 only, the file length and CRC-32, then the chunk
 * and a CRC-16.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.download;

import br.com.zenlalin.sigmaReceptor.util.Crc32;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.StringUtils;

class SendBlock {
	private static final int BYTES_FOR_1ST_BLOCK_LENGTH = 8;
	private static final int BYTES_FOR_BLOCK_LENGTH = 2;

	private final byte[] bytes;
	private final int index;
	private final byte[] chunk;

	SendBlock(byte[] bytes, int index, byte[] chunk) {
		this.bytes = bytes;
		this.index = index;
		this.chunk = chunk;
	}

	byte[] getBytes() {
		final StringBuilder byteContent = new StringBuilder();

		// The index is padded to four hex digits, then swapped, so index 1 gives 0100.
		byteContent.append(changeToLsbMsb(StringUtils.leftPad(Integer.toHexString(index), 4, '0')));
		if (index == 0) {
			// This length counts the 8 bytes of file size and CRC-32, so a full 242-byte chunk
			// gives 250, hex fa.
			byteContent.append(StringUtils.leftPad(Integer.toHexString(chunk.length
					+ BYTES_FOR_1ST_BLOCK_LENGTH), BYTES_FOR_BLOCK_LENGTH, '0'));
			byteContent.append(changeToLsbMsb(StringUtils.leftPad(Integer.toHexString(bytes.length), 8, '0')));
			// The CRC-32 covers the whole file, not only this chunk.
			final int checksum = Crc32.calculateCRC32(bytes, bytes.length, -1);
			byteContent.append(changeToLsbMsb(StringUtils.leftPad(Integer.toHexString(checksum), 8, '0')));
		} else {
			byteContent.append(StringUtils.leftPad(Integer.toHexString(chunk.length), BYTES_FOR_BLOCK_LENGTH, '0'));
		}
		
		byteContent.append(Utils.toHexString(chunk));

		// The CRC-16 covers the decoded bytes of everything appended so far and is written LSB
		// first.
		final int blockCrc16 = Utils.calculateCRC16(Utils.hexToByteArray(byteContent.toString().toUpperCase()));
		byteContent.append(changeToLsbMsb(StringUtils.leftPad(Integer.toHexString(blockCrc16).toUpperCase(), 4, '0')));

		return Utils.hexToByteArray(byteContent.toString());
	}

	/**
	 * Reverses the byte order of 4 or 8 hex digits, so 12345678 becomes 78563412; any other length
	 * throws.
	 */
	private String changeToLsbMsb(String str) {
		if (str.length() == 4) {
			return String.format("%s%s", str.substring(2, 4), str.substring(0, 2));
		} else if (str.length() == 8) {
			return String.format("%s%s%s%s", 
					str.substring(6, 8), str.substring(4, 6), 
					str.substring(2, 4), str.substring(0, 2));
		}

		throw new IllegalArgumentException("Only 4 or 8 bytes can be changed.");
	}

}
