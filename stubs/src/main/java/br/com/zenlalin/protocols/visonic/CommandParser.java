package br.com.zenlalin.protocols.visonic;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the maker's Visonic vis_nap library: written from its callers in this program
 * (VisonicPowerManagerProtocol). The wire format, designed plainly since the callers fix only the parts noted:
 *
 * A message is one UTF-8 XML document with root element vis_nap, ending with "</vis_nap>" (the receptor reads up
 * to it). Each child element of the root is one command; unknown elements are ignored.
 *
 * Panel to receiver:
 *   <vis_nap><alive/></vis_nap>
 *   <vis_nap><event id="EVENT-ID"><protocol account="ACCOUNT" code="E130" group="01" zone="003"/></event></vis_nap>
 *       account: at least 4 characters, the last 4 are the Sigma account; code: the Sigma event code;
 *       group: the partition; zone: the zone or user (aux).
 *   <vis_nap><file id="FILE-ID" evt_ref="EVENT-ID" current_progress="1" total_progress="3" camera_id="2">
 *       <mime>MIME-Version: 1.0
 *       Content-Type: image/jpeg
 *       Content-Transfer-Encoding: base64
 *
 *       BASE64 OF THE JPEG ON ONE LINE</mime></file></vis_nap>
 *       one image (current_progress of total_progress) of event EVT-REF: the mime text is a MIME entity of exactly
 *       five lines, the second one "Content-Type: image/jpeg" and the fifth the picture in base64.
 *
 * Receiver to panel (answers, one per command):
 *   <vis_nap><alive_ack/></vis_nap>
 *   <vis_nap><event_ack id="EVENT-ID"/></vis_nap>
 *   <vis_nap><file_ack id="FILE-ID"/></vis_nap>
 */
public class CommandParser {

	private static final String ROOT = "vis_nap";

	private CommandParser() {
	}

	/** @param input text ending with "</vis_nap>", possibly after leftovers of earlier traffic. */
	public static List<Command> parse(String input) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		String message = input.substring(input.lastIndexOf("<" + ROOT));
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message))).getDocumentElement();

		List<Command> commands = new ArrayList<>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) children.item(i);
			switch (e.getTagName()) {
				case "alive":
					commands.add(new VisNapAlive());
					break;
				case "event":
					Element p = (Element) e.getElementsByTagName("protocol").item(0);
					commands.add(new VisNapEvent(e.getAttribute("id"), new VisNapEvent.EventProtocol(p.getAttribute("account"),
							p.getAttribute("code"), p.getAttribute("group"), p.getAttribute("zone"))));
					break;
				case "file":
					Element mime = (Element) e.getElementsByTagName("mime").item(0);
					commands.add(new VisNapFile(e.getAttribute("id"), e.getAttribute("evt_ref"), e.getAttribute("current_progress"),
							e.getAttribute("total_progress"), e.getAttribute("camera_id"), mime.getTextContent()));
					break;
				default:
					break;
			}
		}
		return commands;
	}

	static String toXML(String element, String id) {
		String attribute = id == null ? "" : " id=\"" + id.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
		return "<" + ROOT + "><" + element + attribute + "/></" + ROOT + ">";
	}
}
