package br.com.zenlalin.protocols.ebs;

/** Stand-in for the maker's EBS library (see CommandParser): a reply of the OSM server. */
public class Message {

	private final String msgType;
	private final String msg;

	Message(String msgType, String msg) {
		this.msgType = msgType;
		this.msg = msg;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getMsg() {
		return msg;
	}
}
