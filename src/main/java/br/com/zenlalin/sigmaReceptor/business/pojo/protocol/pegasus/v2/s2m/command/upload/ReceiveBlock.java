package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.upload;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.PegasusV2M2SUtil;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The target avoids progressing to the next file block by sending a NACK (i.e.)
 * reporting an error. An ACK will be sent if there are still file blocks to be received.
 * Each file block is composed by a Block Number (2 bytes), a Block Data Size (1 byte), a set of
 * Block Data Bytes (BDB) and the corresponding 16-bit CRC-16 calculated over the remaining bytes
 * of the block (with exception of the File Checksum data, which is also included).
 * The last file block may however be incomplete, having a smaller BDB field than the one
 * specified in the Max File Block Size of the ACK message previously sent. Common values for
 * this field are: 128, 256, 384
 */
public class ReceiveBlock {
	/**
	 * Block 0 layout: number (2), size (1), file size (4), CRC32 (4), data, CRC16 (2). Other
	 * blocks drop the file size and CRC32.
	 */
	private static final int FIRST_BLOCK_NUMBER = 0;
	/**
	 * 2 + 1 + 4 + 4 = 11.
	 */
	private static final int POS_START_DATA_BYTES_1ST_BLOCK = 11;
	private static final int POS_START_DATA_BYTES_BLOCK = 3;
	private static final int CRC16_LENGTH = 2;

	private final byte[] chunk;

	ReceiveBlock(byte[] chunk) {
		this.chunk = chunk;
	}

	/**
	 * CRC16 covers everything but the last two bytes. The stored value is low byte first, so it is
	 * swapped before the text compare.
	 */
	boolean isCrcValid() {
		final byte[] contentArray = ArrayUtils.subarray(chunk, 0, chunk.length
				- CRC16_LENGTH);
		final String crc16computed = StringUtils.leftPad(
				Integer.toHexString(Utils.calculateCRC16(contentArray))
						.toUpperCase(), 4, '0');

		final byte[] actualCrcArray = ArrayUtils.subarray(chunk,
				chunk.length - 2, chunk.length);
		final String crc16inBlockMsbLsb = Utils.toHexString(actualCrcArray);
		final String crc16inBlock = crc16inBlockMsbLsb.substring(2, 4)
				+ crc16inBlockMsbLsb.substring(0, 2);

		return crc16computed.equals(crc16inBlock);
	}

	byte[] getChunkDataBytes() {
		final int posStartData = isFirstBlock() ? POS_START_DATA_BYTES_1ST_BLOCK
				: POS_START_DATA_BYTES_BLOCK;

		// The data length comes from the chunk length; the size byte at position 2 is not read.
		return ArrayUtils.subarray(chunk, posStartData, chunk.length - 2);
	}
	
	private int getBlockNumber(){
		final byte[] bytesForBlockNumber = ArrayUtils.subarray(chunk, 0, 2);
		final String hexBlockNumberMsbLsb = Utils.toHexString(bytesForBlockNumber);
		//changes bytes
		final String hexBlockNumber = hexBlockNumberMsbLsb.substring(2, 4) +
				hexBlockNumberMsbLsb.substring(0, 2);
		
		// Little-endian: bytes 01 00 give block 1.
		return Integer.parseInt(hexBlockNumber, 16);
	}

	String getCrc32() {
		if (isFirstBlock()) {
			// Bytes 7 to 10 hold the file CRC32, low byte first. They are reversed to match
			// calculateCrc32.
			final byte[] actualCrcArray = ArrayUtils.subarray(chunk, 7, 11);
			final String crc32in1stBlockMsbLsb = Utils
					.toHexString(actualCrcArray);
			final String crc32in1stBlock = crc32in1stBlockMsbLsb.substring(6, 8)
					+ crc32in1stBlockMsbLsb.substring(4, 6)
					+ crc32in1stBlockMsbLsb.substring(2, 4)
					+ crc32in1stBlockMsbLsb.substring(0, 2);

			return crc32in1stBlock;
		} else {
			return null;
		}
	}

	private boolean isFirstBlock() {
		return getBlockNumber() == FIRST_BLOCK_NUMBER;
	}

	Integer getFileSize() {
		// Bytes 3 to 6 hold the file size. Blocks other than 0 return null.
		return isFirstBlock() ? PegasusV2M2SUtil.convertToInt(ArrayUtils.subarray(chunk, 3, 7)) : null;
	}
}
