package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.upload;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.PegasusV2M2SPacketType;
import br.com.zenlalin.sigmaReceptor.util.Crc32;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The target avoids progressing to the next file block by sending a NACK (i.e.)
 * reporting an error. An ACK will be sent if there are still file blocks to be
 * received.Each file block is composed by a Block Number (2 bytes), a Block
 * Data Size (1 byte), a set of Block Data Bytes (BDB) and the corresponding
 * 16-bit CRC-16 calculated over the remaining bytes of the block (with
 * exception of the File Checksum data, which is also included). The last file
 * block may however be incomplete, having a smaller BDB field than the one
 * specified in the Max File Block Size of the ACK message previously sent.
 * Common values for this field are: 128, 256, 384
 */
public class PegasusV2S2MReceiveFile {
	static Logger LOGGER = LogManager.getLogger();

	private final List<ReceiveBlock> blocks = new ArrayList<ReceiveBlock>();

	/**
	 * A block that fails its CRC16 is answered with NACK and not stored. Valid blocks are appended
	 * in arrival order without checking their number, so a repeated block is appended again.
	 */
	public PegasusV2M2SPacketType receiveBlock(byte[] chunk) throws IOException {
		final ReceiveBlock block = new ReceiveBlock(chunk);

		if (!block.isCrcValid()) {
			return PegasusV2M2SPacketType.NACK;
		}

		blocks.add(block);

		return PegasusV2M2SPacketType.ACK;
	}

	/**
	 * The file is written only when the joined data matches the CRC32 from block 0. An existing
	 * file is truncated.
	 */
	public void createFile(File file) throws IOException {
		final byte[] fileContent = joinFileBytes();

		if (!isFileCrcValid(fileContent)) {
			System.out.println("O CRC do arquivo não confere.");
			throw new IllegalStateException("O CRC do arquivo não confere.");
		}

		Files.write(file.toPath(), fileContent, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}

	/**
	 * Concatenates data bytes in the order blocks were accepted. Headers and CRC16 are excluded.
	 */
	private byte[] joinFileBytes() {
		byte[] fileContent = ArrayUtils.EMPTY_BYTE_ARRAY;
		for (final ReceiveBlock receiveBlock : blocks) {
			fileContent = ArrayUtils.addAll(fileContent,
					receiveBlock.getChunkDataBytes());
		}

		return fileContent;
	}

	private boolean isFileCrcValid(byte[] bytes) {
		// The first stored block must be block number 0. Otherwise getCrc32 returns null and the
		// check fails.
		final String crc32in1stBlock = blocks.get(0).getCrc32();
		final String crc32computed = calculateCrc32(bytes);

		return crc32computed.equals(crc32in1stBlock);
	}

	/**
	 * Compared as text, so padding and case must agree with ReceiveBlock.getCrc32.
	 */
	public String calculateCrc32(byte[] bytes) {
		final int crc32 = Crc32.calculateCRC32(bytes, bytes.length, -1);
		return StringUtils.leftPad(Integer.toHexString(crc32).toUpperCase(), 8,
				'0');
	}

	public boolean isEntireFileReceived() {
		// Throws IndexOutOfBoundsException when no block has been accepted yet.
		final Integer expectedFileSize = blocks.get(0).getFileSize();
		if (expectedFileSize == null) {
			throw new IllegalStateException(
					"No header was found to get the file size.");
		}

		final byte[] joinFileBytes = joinFileBytes();
		final int bytesReceived = joinFileBytes.length;

		LOGGER.debug("expected is:\n" + expectedFileSize);
		LOGGER.debug("received is:\n" + bytesReceived);

		// Receiving more than the size announced in block 0 is treated as an error, not as
		// completion.
		if (bytesReceived > expectedFileSize) {
			throw new IllegalStateException(
					String.format(
							"Received more bytes than expected! Received: %d, expected: %d.",
							bytesReceived, expectedFileSize));
		}

		return expectedFileSize == bytesReceived;
	}

}
