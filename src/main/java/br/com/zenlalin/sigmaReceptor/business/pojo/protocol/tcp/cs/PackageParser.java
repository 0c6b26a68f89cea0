/*
 * Turns a received text buffer into CSPackage values, one for each "&r"-separated piece and in
 * input order. Each piece becomes a key=value map and is classified by its keys: "ev" gives a
 * keepalive or an event, "zv" a panel status, and anything else a command response.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.cs;

import br.com.zenlalin.sigmaReceptor.business.pojo.Event;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackageParser {
	
	
	/**
	 * Splits the received text on &r and parses each package
	 * @param receive
	 * @return
	 */
	public static List<CSPackage> parseString(String receive) {
		List<CSPackage> list = new ArrayList<CSPackage>();
		String[] split = receive.trim().split("&r");
		
		for(String infoPackage : split){
			Map<String, String> data;
			// A trailing "&f" marks the final piece; it is cut off before parsing and becomes the
			// event's lastEvent flag.
			boolean lastPackage = infoPackage.endsWith("&f");
			
			if(lastPackage){
				data = getMappedData(infoPackage.substring(0, infoPackage.length()-2));
			}else{
				data = getMappedData(infoPackage);
			}
			
			if(data.containsKey("ev")){
				String ev = data.get("ev");
				
				if("FFFF00000".equals(ev)){
	                list.add(new CSPackage(CSPackage.KEEPALIVE, data.get("id"), data.get("seq"), true));
				}else{
					Event event = new Event();
					event.setAccount(data.get("ac"));
					// The ev value is sliced by position, so "113001005" gives code "1130",
					// partition "01" and aux "005"; a value shorter than nine characters makes
					// substring throw.
					event.setEventCode(ev.substring(0, 4));
					event.setPartition(ev.substring(4, 6));
					event.setAux(ev.substring(6, 9));
					list.add(new CSPackage(CSPackage.EVENT, data.get("id"),data.get("seq"), lastPackage, event));
				}
			}else if(data.containsKey("zv")){
				list.add(new CSPackage(CSPackage.PANEL_STATUS, data.get("seq"), new PanelStatus(data)));
			}else{
				list.add(new CSPackage(CSPackage.COMMAND_RESPONSE, data.get("seq"), new CommandResponse(data)));
			}
		}
		
		return list;
	}

	private static Map<String, String> getMappedData(String info) {
		// Guava's map splitter throws IllegalArgumentException on an entry without "=" or on a
		// repeated key.
		return Splitter.on("&").withKeyValueSeparator("=").split(info);
	}
	
}
