package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.download;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The target avoids progressing to the next file block by sending a NACK
 * (i.e.) reporting an error. An ACK will be sent if there are still file blocks to be sent.
 * Once the last file block is correctly transmitted , the transaction is considered completed
 * and, if the Download File command is not already executed in Unmemorized mode, a memorized transaction notifying that the file is memorized must be executed
 */
public class PegasusV2S2MSendFile {
	static final Logger LOGGER = LogManager.getLogger();

	private final static int BLOCK_LENGTH = 250;
	/**
	 * The first block also carries the file size and CRC32, 8 bytes in all. 242 + 8 keeps it at
	 * 250 bytes like the later blocks.
	 */
	private final static int FIRST_BLOCK_LENGTH = 242;

	private final byte[] bytes;
	private final List<byte[]> chunks;

	private int currentIndex;

	public PegasusV2S2MSendFile(byte[] bytes) {
		this.bytes = bytes;
		this.chunks = createChunks(bytes);
		this.currentIndex = 0;
	}

	private List<byte[]> createChunks(byte[] bytes) {
		List<byte[]> chunksCreated = new ArrayList<>();

		// A first chunk is always added, so empty input still yields one empty block. For example,
		// 600 bytes split into 242, 250 and 108.
		chunksCreated.add(ArrayUtils.subarray(bytes, 0, FIRST_BLOCK_LENGTH));

		byte[] bytesLeft = ArrayUtils.subarray(bytes, FIRST_BLOCK_LENGTH, bytes.length);
		while (bytesLeft.length > 0) {
			// Only the tail may be shorter than 250. A tail of exactly 250 bytes goes through the
			// else branch, which empties the rest and ends the loop.
			if (bytesLeft.length < BLOCK_LENGTH) {
				chunksCreated.add(bytesLeft);
				bytesLeft = ArrayUtils.EMPTY_BYTE_ARRAY;
			} else {
				chunksCreated.add(ArrayUtils.subarray(bytesLeft, 0, BLOCK_LENGTH));
				bytesLeft = ArrayUtils.subarray(bytesLeft, BLOCK_LENGTH, bytesLeft.length);
			}
		}

		return chunksCreated;
	}

	/**
	 * There is no bound check. Once the last block is acked, sendBlock would throw
	 * IndexOutOfBoundsException.
	 */
	public void ack() {
		currentIndex++;
	}
	
	public boolean hasMoreBlocks(){
		return currentIndex < chunks.size();
	}
	
	public int getCurrentIndex(){
		return currentIndex;
	}
	
	/**
	 * Lets the caller move back to resend a block or resume a transfer.
	 */
	public void setCurrentIndex(int currentIndex){
		this.currentIndex = currentIndex;
	}

	public void sendBlock(final OutputStream outputStreamToWriteTo) throws IOException {
		// The whole file is passed so block 0 can carry its size and CRC32.
		byte[] bytesToSend = new SendBlock(bytes, currentIndex, chunks.get(currentIndex)).getBytes();
		LOGGER.debug("Sending download file block (d): " + ArrayUtils.toString(bytesToSend));
		LOGGER.debug("Sending download file block (h): " + Utils.toHexString(bytesToSend));
		outputStreamToWriteTo.write(bytesToSend);
	}

}
