package br.com.zenlalin.protocols.ebs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Stand-in for the maker's EBS library: written from this program's calls (EBSClient).
 *
 * Wire format (designed plainly): one XML element per line (UTF-8, ended by '\n') each way, over a TCP connection
 * to the EBS OSM server (DBCONFIG.EBS_OSM_IP / EBS_OSM_PORTA).
 *   central station -> OSM
 *     <cs session="S"><command device="IMEI" type="lx" output="N" state="1|0"/></cs>  turn output N on (1) or off (0)
 *     <cs session="S"><status device="IMEI" type="lx"/></cs>                          ask for the device's outputs
 *     S is "open" on the first request of a connection (EBSClient's started false), "continue" on the later ones.
 *   OSM -> central station
 *     <osm><success>TEXT</success></osm>                                  SuccessMessage, type SUCCESS
 *     <osm><error>TEXT</error></osm>                                      ErrorMessage, type ERROR
 *     <osm><device id="IMEI" type="lx"><output number="N">ON|OFF</output>...</device></osm>
 *                                                                         Device, type DEVICE (message: the IMEI)
 */
public class CommandParser {

	public String getXMLCommand(String imei, String deviceType, Integer output, int state, boolean started) {
		return request(started, "<command device=\"" + escape(imei) + "\" type=\"" + escape(deviceType) + "\" output=\"" + output
				+ "\" state=\"" + state + "\"/>");
	}

	public String getXMLDeviceStatus(String imei, String deviceType, boolean started) {
		return request(started, "<status device=\"" + escape(imei) + "\" type=\"" + escape(deviceType) + "\"/>");
	}

	public static Message parseCSResponse(String xml) throws IOException {
		Element reply;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reply = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("EBS: invalid reply " + xml, e);
		}
		NodeList children = reply.getElementsByTagName("*");
		Element body = children.getLength() == 0 ? null : (Element) children.item(0);
		if (!"osm".equals(reply.getTagName()) || body == null) {
			throw new IOException("EBS: invalid reply " + xml);
		}
		switch (body.getTagName()) {
			case "success":
				return new SuccessMessage(body.getTextContent());
			case "error":
				return new ErrorMessage(body.getTextContent());
			case "device":
				Map<Integer, String> outputs = new TreeMap<>();
				NodeList list = body.getElementsByTagName("output");
				for (int i = 0; i < list.getLength(); i++) {
					Element output = (Element) list.item(i);
					outputs.put(Integer.valueOf(output.getAttribute("number")), output.getTextContent());
				}
				return new Device(body.getAttribute("id"), outputs);
			default:
				throw new IOException("EBS: invalid reply " + xml);
		}
	}

	private static String request(boolean started, String body) {
		return "<cs session=\"" + (started ? "continue" : "open") + "\">" + body + "</cs>\n";
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
