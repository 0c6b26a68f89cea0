package br.com.zenlalin.standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the EBS OSM server, written from EBSClient's calls: a TCP server on loopback speaking the XML written
 * down in br.com.zenlalin.protocols.ebs.CommandParser, its devices in memory. Point DBCONFIG.EBS_OSM_IP at localhost
 * and EBS_OSM_PORTA at PORT.
 * Run: EbsOsmServer PORT DEVICE... with DEVICE = imei:outputs (outputs 1..outputs, all OFF at start).
 * Each request line gets one reply line. A command sets the output and answers success; a status answers the device.
 * Errors: "session not open" (the first request of a connection must open the session, the later ones continue it),
 * "unknown device", "unknown output N", "invalid request".
 */
public class EbsOsmServer {

	private final ServerSocket server;
	private final Map<String, boolean[]> devices = new HashMap<>();

	public static void main(String[] args) throws IOException {
		EbsOsmServer server = new EbsOsmServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] f = args[i].split(":");
			server.addDevice(f[0], Integer.parseInt(f[1]));
		}
		System.out.println("EBS OSM stand-in on localhost:" + server.getPort());
	}

	public EbsOsmServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		accept.start();
	}

	public synchronized void addDevice(String imei, int outputs) {
		devices.put(imei, new boolean[outputs + 1]);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			OutputStream out = s.getOutputStream();
			boolean open = false;
			String line;
			while ((line = in.readLine()) != null) {
				String reply;
				try {
					Element cs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
					if (!cs.getAttribute("session").equals(open ? "continue" : "open")) {
						reply = error("session not open");
					} else {
						open = true;
						reply = answer((Element) cs.getElementsByTagName("*").item(0));
					}
				} catch (Exception e) {
					reply = error("invalid request");
				}
				out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private synchronized String answer(Element request) {
		String imei = request.getAttribute("device");
		boolean[] outputs = devices.get(imei);
		if (outputs == null) {
			return error("unknown device");
		}
		if (!"command".equals(request.getTagName()) && !"status".equals(request.getTagName())) {
			return error("invalid request");
		}
		if ("command".equals(request.getTagName())) {
			int output = Integer.parseInt(request.getAttribute("output"));
			if (output < 1 || output >= outputs.length) {
				return error("unknown output " + output);
			}
			outputs[output] = "1".equals(request.getAttribute("state"));
			return "<osm><success>output " + output + (outputs[output] ? " ON" : " OFF") + "</success></osm>";
		}
		StringBuilder device = new StringBuilder("<osm><device id=\"" + imei + "\" type=\"" + request.getAttribute("type") + "\">");
		for (int o = 1; o < outputs.length; o++) {
			device.append("<output number=\"").append(o).append("\">").append(outputs[o] ? "ON" : "OFF").append("</output>");
		}
		return device.append("</device></osm>").toString();
	}

	private static String error(String text) {
		return "<osm><error>" + text + "</error></osm>";
	}
}
