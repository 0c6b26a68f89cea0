// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

/** The wanted state of every partition: bit i set = partition i+1 armed. */
public class ArmDisarmPartition extends ServerCommand {

	private final byte partitions;

	public ArmDisarmPartition(byte partitions) {
		this.partitions = partitions;
	}

	@Override
	public byte[] getBytes() {
		return frame(CommandParser.ARM_DISARM, partitions);
	}
}
