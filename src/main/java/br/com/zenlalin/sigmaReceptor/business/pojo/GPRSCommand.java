package br.com.zenlalin.sigmaReceptor.business.pojo;

import java.io.File;

/**
 * A text command for a panel (Pegasus, Pegasus V2, Vias 2000), optionally with a file to upload.
 */
public class GPRSCommand {

	private String command;
	private File file;
	private byte[] bytes;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return the name of the file to upload, as announced to the module.
	 */
	public String getModuleFileName() {
		// Only the last name component is announced, never the path. The result is null when no
		// file is set, even if bytes are.
		return file == null ? null : file.getName();
	}
}
