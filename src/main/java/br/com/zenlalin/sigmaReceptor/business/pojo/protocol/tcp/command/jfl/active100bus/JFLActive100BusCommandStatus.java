/*
 * Decodes a JFL Active 100 Bus status frame and renders it as a localized, multi-line report. The
 * byte-array constructor slices fixed offsets into numbers and hex strings.
 * getCommandResponseMessage then joins the signal level, problem flag, partition count, sixteen
 * account codes, electrifier state and sixteen partition states, looking up each label through
 * I18NUtils. The report methods rely on the fields that constructor fills.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.jfl.active100bus;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.util.I18NUtils;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class JFLActive100BusCommandStatus {

	private int signal;
	private String prob;
	private int partitionNumber;
	private String account;
	private String eletrifier;
	private String partitionStatus;

	public JFLActive100BusCommandStatus() {

	}

	/**
	 * data must hold at least 38 bytes; with fewer, a start offset lies past its end and
	 * copyOfRange throws.
	 */
	public JFLActive100BusCommandStatus(final byte[] data) {
		initializeAttributes(data);
	}

	// Each field is read from a fixed byte range of the status frame
	private void initializeAttributes(final byte[] data) {
		// The byte's hex digits are read as a decimal number, so 0x25 yields signal 25.
		this.signal = Integer.valueOf(DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 2, 3)));
		this.prob = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 3, 4));
		// A Java byte is signed, so values from 0x80 up come out negative.
		this.partitionNumber = Arrays.copyOfRange(data, 4, 5)[0];
		// 32 bytes give 64 hex characters, which getAccountMessage cuts into sixteen 4-character
		// account codes.
		this.account = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 5, 37));
		this.eletrifier = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 37, 38));
		// Arrays.copyOfRange pads with zero bytes past the end of data, so a frame shorter than 54
		// bytes yields trailing "00" pairs, later reported as not configured.
		this.partitionStatus = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 38, 54));
	}

	public String getCommandResponseMessage() {
		final StringBuilder msg = new StringBuilder(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON)).append(" ").append(this.signal).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.PROBLEMS_COLON)).append(" ").append(getProblemsMessage()).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.NUMBER_OF_PARTITIONS_COLON)).append(" ").append(this.partitionNumber).append("\n");
		// No newline is appended here because getAccountMessage already starts with one and ends
		// every account line with one.
		msg.append(I18NUtils.getString(I18N_A_M.ACCOUNT_AND_PARTITIONS)).append(" ").append(getAccountMessage());
		msg.append(I18NUtils.getStringWithColon(I18N_A_M.ELECTRIFIER_STATUS)).append(" ").append(getEletrifierStatus()).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_STATUS)).append("\n").append(getPartitionStatusResponse());
		return msg.toString();
	}

	public int getSignal() {
		return this.signal;
	}

	public void setSignal(final int signal) {
		this.signal = signal;
	}

	private String getProblemsMessage() {
		// Any value other than "00" counts as a problem; for example, "04" reports yes.
		return this.prob.equals("00") ? I18NUtils.getString(I18N_N_Z.NO) : I18NUtils.getString(I18N_N_Z.YES);
	}

	private String getAccountMessage() {
		final StringBuilder msg = new StringBuilder("\n");
		int numberOfPartition = 1;
		// Four hex characters per account, so a 64-character string gives accounts tagged [001]
		// through [016].
		for (int i = 0; i < this.account.length(); i += 4) {
			msg.append("- ").append(I18NUtils.getStringWithColon(I18N_A_M.ACCOUNT)).append(" ");
			msg.append(this.account.substring(i, i + 4)).append(getPartitionString(numberOfPartition)).append("\n");
			numberOfPartition++;
		}

		return msg.toString();
	}

	protected String getEletrifierStatus() {
		final StringBuilder msg = new StringBuilder();
		// The two hex characters are parsed base 16; for example, "82" gives 130, armed and
		// triggering. Codes without a case, such as 3, leave the text empty.
		switch (Integer.valueOf(this.eletrifier, 16)) {
			case 0:
				msg.append(I18NUtils.getString(I18N_N_Z.NOT_CONFIGURED));
				break;
			case 1:
				msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.READY)).append(", ")
						.append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
				break;
			case 2:
				msg.append(I18NUtils.getString(I18N_A_M.ARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
				break;
			case 4:
				msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.NOT_READY)).append(", ")
						.append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
				break;
			case 129:
				msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
				break;
			case 130:
				msg.append(I18NUtils.getString(I18N_A_M.ARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
				break;
			case 131:
				msg.append(I18NUtils.getString(I18N_A_M.ARMED_STAY)).append(", ").append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
				break;
			case 132:
				msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.READY)).append(", ")
						.append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
				break;
		}

		return msg.toString();
	}

	protected String getPartitionStatusResponse() {
		final StringBuilder msg = new StringBuilder();
		int partitionNumber = 1;
		// Two hex characters per partition, so 32 characters give sixteen lines.
		for (int i = 0; i < this.partitionStatus.length(); i += 2) {
			msg.append("- ").append(I18NUtils.getString(I18N_N_Z.PARTITION)).append(" ").append(getPartitionString(partitionNumber++)).append(": ");
			// Takes the same codes as the electrifier plus 3, armed stay without triggering; an
			// unknown code leaves only the label on the line.
			switch (Integer.valueOf(this.partitionStatus.substring(i, i + 2), 16)) {
				case 0:
					msg.append(I18NUtils.getString(I18N_N_Z.NOT_CONFIGURED));
					break;
				case 1:
					msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.READY)).append(", ")
							.append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
					break;
				case 2:
					msg.append(I18NUtils.getString(I18N_A_M.ARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
					break;
				case 3:
					msg.append(I18NUtils.getString(I18N_A_M.ARMED_STAY)).append(", ").append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
					break;
				case 4:
					msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.NOT_READY)).append(", ")
							.append(I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING));
					break;
				case 129:
					msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
					break;
				case 130:
					msg.append(I18NUtils.getString(I18N_A_M.ARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
					break;
				case 131:
					msg.append(I18NUtils.getString(I18N_A_M.ARMED_STAY)).append(", ").append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
					break;
				case 132:
					msg.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(", ").append(I18NUtils.getString(I18N_N_Z.READY)).append(", ")
							.append(I18NUtils.getString(I18N_N_Z.TRIGGERING));
					break;
			}

			msg.append("\n");
		}

		return msg.toString();
	}

	private String getPartitionString(final int numberOfPartition) {
		// Pads to three digits for numbers below 100: 7 gives "[007]" and 12 gives "[012]".
		return "[" + (numberOfPartition > 9 ? "0" : "00") + numberOfPartition + "]";
	}

	public String getPartitionStatus() {
		return this.partitionStatus;
	}

	public void setPartitionStatus(final String partitionStatus) {
		this.partitionStatus = partitionStatus;
	}

	public String getEletrifier() {
		return this.eletrifier;
	}

	public void setEletrifier(final String eletrifier) {
		this.eletrifier = eletrifier;
	}

}
