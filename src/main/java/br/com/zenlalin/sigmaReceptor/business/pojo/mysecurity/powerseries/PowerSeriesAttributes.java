/*
 * Holds the session state for one UDP peer of a PowerSeries panel, fixed to the address and port
 * given at construction. Two counters are kept as two-digit lowercase hex strings: the outgoing
 * sequence number and the app sequence number. Incoming sequence numbers are recorded so that
 * repeats can be rejected. resetCommunication clears the status, the sequences and both keys,
 * while the bound central and the central lists survive it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.powerseries;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.PowerSeriesProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.PowerSeriesNEOReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class PowerSeriesAttributes {
		
	public Integer connectionStatus = 0;
	private Integer sequenceNumber = 0;
	private String panelSequence = "00";
	private String appSequenceNumber ="00"; // will be used from 00 to FF (hex) and after that reset
	private String myEncryptKey = null;
	private String panelEncryptKey = null;
	/**
	 * Incoming sequence numbers seen since the last 00; key and value are the same string, so it
	 * works as a set.
	 */
	private final HashMap<String, String> arrived = new HashMap<String, String>();
	private final Integer port;
	private final InetAddress address;
	private String awaitingResponse = "00";
	private List<Central> centrals = null;
	private ArrayList<String> notifiedCentrals;
	private Central central;
	private boolean identified;
	
	Logger logger = Logger.getLogger(LogUtils.class);
	
	public PowerSeriesAttributes(InetAddress address, Integer port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * Leaves appSequenceNumber, awaitingResponse, the arrived record and the bound central as they
	 * are, so these carry over into the next exchange.
	 */
	public void resetCommunication() {
		this.connectionStatus = 0;		
		this.panelSequence = "00";
		this.sequenceNumber = 0;
		
		this.myEncryptKey = null;
		this.panelEncryptKey = null;
	}
	
	/**
	 * Formats the counter as lowercase hex padded to two digits, e.g. 5 gives 05 and 255 gives ff.
	 */
	public String currentSequenceNumber() {
		String hex = Integer.toHexString(sequenceNumber);
		return (hex.length() > 1 ? hex : ("0" + hex));
	}
	
	/**
	 * Advances before returning, so the result is the new value: from 254 (fe) it returns ff, and
	 * the next call sees ff, resets to 0 and returns 00.
	 */
	public String nextSequenceNumber() {
		if (currentSequenceNumber().toLowerCase().equals("ff"))
			sequenceNumber = 0;
		else
			sequenceNumber++;
		String hex = Integer.toHexString(sequenceNumber);
		return (hex.length() > 1 ? hex : ("0" + hex));
	}
	
	/**
	 * Parses the stored string as hex and formats it again, so a stored 0A comes back as 0a; a
	 * non-hex value makes Integer.valueOf throw NumberFormatException.
	 */
	public String currentAppSequenceNumber() {
		String hex = Integer.toHexString(Integer.valueOf(appSequenceNumber, 16));
		return (hex.length() > 1 ? hex : ("0" + hex));
	}
	
	/**
	 * Stores and returns the incremented value, e.g. 09 becomes 0a; when the current value is ff
	 * it is first set to 00 and then incremented in the same way.
	 */
	public String nextAppSequenceNumber() {
		int sequence = 0;
		if (currentAppSequenceNumber().toLowerCase().equals("ff"))
		{
			this.appSequenceNumber = "00";
			sequence = Integer.valueOf(Utils.hexToDec(appSequenceNumber)) + 1;
		} else
			sequence = Integer.valueOf(Utils.hexToDec(appSequenceNumber)) + 1;
		String hex = Integer.toHexString(sequence);
		this.appSequenceNumber = (hex.length() > 1 ? hex : ("0" + hex));
		return this.appSequenceNumber;		
	}
	
	/**
	 * Returns false for a number already seen in this cycle and records it otherwise; 00 clears
	 * the record first, so 00, 01, 01 gives true, true, false.
	 */
	public boolean validatePacketSequence(String sequenceNumber) {
		if ("00".equals(sequenceNumber))
			arrived.clear();
		if (arrived.containsKey(sequenceNumber))
			return false;
		arrived.put(sequenceNumber, sequenceNumber);
		return true;
	}
	
	/**
	 * True when any central's customer id, as a string, equals panelId; with no list set it
	 * returns false.
	 */
	public boolean getAttribute(String panelId, PowerSeriesAttributes attribute){
		for (Central centralAttribute : centrals == null ? new ArrayList<Central>() : centrals)
		{
			if (centralAttribute.getIdCustomer().toString().equals(panelId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first call has an effect; once a central is bound, later calls are ignored even
	 * with a different central.
	 */
	public void setCentral(Central central, PowerSeriesNEOReceptor receptor, DatagramSocket datagramSocket, PowerSeriesProtocol ps)
	{
		if (this.central == null) {
			this.central = central;
			central.setReceptorType(receptor.getType());
			UdpSocketListener.identifyClient(datagramSocket,  central);
			PowerSeriesProtocol.setCentralProtocol(central, ps);
		}
		
	}	

	public Integer getPort()
	{
		return port;
	}

	public InetAddress getAddress() 
	{
		return address;
	}

	
	public void setIdentified(boolean identified) {
		this.identified = identified;
	}

	public boolean isIdentified() {
		return identified;
	}

	/**
	 * A null list counts as not notified, so this may be called before setNotifiedCentrals.
	 */
	public boolean isNotified(String c) 
	{
		return (notifiedCentrals != null && notifiedCentrals.contains(c));
	}

	/**
	 * Needs setNotifiedCentrals first, since the list starts null and is not created here.
	 */
	public void addNotifiedCentral(String c) 
	{
		notifiedCentrals.add(c);
	}

	public ArrayList<String> getNotifiedCentrals()
	{
		return notifiedCentrals;
	}

	public void setNotifiedCentrals(ArrayList<String> notifiedCentrals) {
		this.notifiedCentrals = notifiedCentrals;
	}

	public void setCentrals(List<Central> centrals) {
		this.centrals = centrals;
	}		
	
	public Central getCentral()
	{
		return central;
	}

	public String getMyEncryptKey() {
		return myEncryptKey;
	}

	public void setMyEncryptKey(String myEncryptKey) {
		this.myEncryptKey = myEncryptKey;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getPanelSequence() {
		return panelSequence;
	}

	public void setPanelSequence(String panelSequence) {
		this.panelSequence = panelSequence;
	}

	public String getAppSequenceNumber() {
		return appSequenceNumber;
	}

	public void setAppSequenceNumber(String appSequenceNumber) {
		this.appSequenceNumber = appSequenceNumber;
	}

	public List<Central> getCentrals()
	{
		return centrals;
	}

	public String getPanelEncryptKey() {
		return panelEncryptKey;
	}

	public void setPanelEncryptKey(String panelEncryptKey) {
		this.panelEncryptKey = panelEncryptKey;
	}

	public String getAwaitingResponse() {
		return awaitingResponse;
	}

	public void setAwaitingResponse(String awaitingResponse) {
		this.awaitingResponse = awaitingResponse;
	}

	/**
	 * Gives the central's IMEI in square brackets, or [UNKNOWN] before a central is bound.
	 */
	public String getCentralImei()
	{
		return  (central == null) ? "[UNKNOWN]" : new StringBuilder().append("[").append(central.getIMEI()).append("]").toString();
	}		
}
