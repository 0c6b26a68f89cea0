/*
 * Parses incoming Visonic event text into one VisonicReceptedData, which is seeded with the
 * receptor's port and the default receptor type. The unencrypted populate method reads the length
 * field, sequence, account prefix and account ids from the header. The encrypted method reads the
 * event code, partition, aux and timestamp from the payload. Callers fetch the filled object
 * through getEvent.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.VisonicReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VisonicReceptor;

import java.util.Date;
import java.util.GregorianCalendar;

public class VisonicEventMessage extends VisonicMessage{

	private final VisonicReceptedData event = new VisonicReceptedData();

	public VisonicEventMessage(VisonicReceptor receptor) {
		event.setPort(receptor.getPort());
		event.setIdReceptor(Config.getDefaultReceptorType());
	}

	public void populateEventMessageWithEncryptedData(String input){
		String[] tokens = input.trim().split("\\|");
		// The third '|' field must hold space-separated event code, partition and a data part;
		// fewer tokens throw ArrayIndexOutOfBoundsException.
		String[] eventTokens = tokens[2].split(" ");		
		String[] dataTokens = eventTokens[2].split("\\[");

		event.setEvent(eventTokens[0]);
		event.setPartition(eventTokens[1]);
		event.setAux(dataTokens[0].substring(0, 3));
		event.setTimestamp(getTimestampFromInput(dataTokens));
	}

	public void populateEventMessageWithUnencryptedData(String input){
		String tokens[] = input.trim().split("#");
		event.setLengthField(getLengthField(tokens[0]));
		event.setSeq(getSeq(input));
		event.setAccountPrefix(getAccountPrefix(input));
		event.setIdCentral(getAccountId(tokens[1]));
		event.setOriginalAccountId(getOriginalAccountId(tokens[1]));	
	}

	private String getLengthField(String field) {
		// Takes the four characters just before the first quote; a quote within the first four
		// characters throws.
		int endIndex = field.indexOf("\"");
		return field.substring(endIndex - 4, endIndex);
	}

	private String getSeq(String token) {
		// Searches the whole input, not a '#' token, and takes the four characters after its last
		// quote.
		int seqStart = token.lastIndexOf("\"") + 1;
		return token.substring(seqStart, seqStart + 4);
	}

	private String getAccountPrefix(String token) {
		int accountPrefixIndex = token.indexOf("L");
		return token.substring(accountPrefixIndex, accountPrefixIndex + 7);
	}

	private String getAccountId(String tokens) {
		// Drops the last character, then strips at most two leading zeros, so "001234]" becomes
		// "1234" and "0001234]" becomes "01234".
		String idCentral = tokens.substring(0, tokens.length() - 1);
		idCentral = removeMostSignificativesIfZero(idCentral);
		idCentral = removeMostSignificativesIfZero(idCentral);
		return idCentral;
	}

	private String getOriginalAccountId(String tokens) {
		return tokens.substring(0, tokens.length() - 1);
	}

	private String removeMostSignificativesIfZero(String accountId) {
		// An empty id throws StringIndexOutOfBoundsException here.
		if (accountId.charAt(0) == '0')
			accountId = accountId.substring(1);
		return accountId;
	}
	
	final Date getTimestampFromInput(String[] dataTokens){
		String lastDataToken = dataTokens[dataTokens.length-1];
		// Skips the ']' and the character after it; the rest must read "HH:mm:ss,MM-dd-yyyy", and
		// the month is lowered by one because GregorianCalendar months start at zero.
		int timestampIndex = lastDataToken.indexOf((char) 93) + 2;
		String timestamp = lastDataToken.substring(timestampIndex);
		String[] dayAndTime = timestamp.split(",");
		String[] day = dayAndTime[1].split("-");
		String[] time = dayAndTime[0].split(":");
		
		return new GregorianCalendar(
			Integer.valueOf(day[2]), Integer.valueOf(day[0]) - 1,
			Integer.valueOf(day[1]),Integer.valueOf(time[0]),Integer.valueOf(time[1]),Integer.valueOf(time[2])
		).getTime();
	}

	public VisonicReceptedData getEvent() {
		return event;
	}
}
