package br.com.zenlalin.protocols.ebs;

import java.util.Map;

/** Stand-in for the maker's EBS library (see CommandParser): a device's outputs, number to "ON" or "OFF". */
public class Device extends Message {

	private final Map<Integer, String> outputs;

	Device(String imei, Map<Integer, String> outputs) {
		super("DEVICE", imei);
		this.outputs = outputs;
	}

	public Map<Integer, String> getOutputs() {
		return outputs;
	}
}
