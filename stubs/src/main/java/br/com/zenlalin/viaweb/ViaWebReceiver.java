// Stand-in for the vendor's ViaWeb receiver program, which ViaWebMonitoringThread launches with the command line of
// BrandingLoader.getViaWebReceiver(): written from ViaWebProtocol, the receptor side of its link.
package br.com.zenlalin.viaweb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run: ViaWebReceiver RECEPTOR_PORT VIAWEB_PORT PASSWORD ACTIVE_PORT. It listens for ViaWeb panels on VIAWEB_PORT,
 * connects to the receptor on localhost:ACTIVE_PORT and relays between them; it ends when the receptor closes the link.
 * RECEPTOR_PORT and PASSWORD are taken and not used. Bytes are carried as they are (ISO-8859-1 text).
 * Panel to receptor: text records, each ended by "#END#" ("TTTTISEP..."; TTTT the type, ISEP the panel's 4-character
 * code, e.g. "STON1234#END#"), passed on one whole record per write. A panel is known by the ISEP of its records.
 * Receptor to panel: replies "[TTTT]ISEP#payload\n" ("EXEC1234#" + command bytes + "\n", "1234#0\n"), each sent to
 * the panel of the four characters before its first '#'. A reply ends at a '\n' that is the last byte read so far or
 * is followed by the next reply's header (command bytes may hold a '\n').
 * Every 5 minutes it sends its own keep-alive record "TR#END#": the receptor drops a link silent for 30 minutes.
 */
public class ViaWebReceiver {

	private static final String END = "#END#";
	private static final long KEEP_ALIVE_MILLIS = 5 * 60 * 1000;

	private final Map<String, Socket> panels = new ConcurrentHashMap<>();
	private final OutputStream toReceptor;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
		// the last argument: the command line is split at spaces, so an empty or spaced password changes the count
		Socket receptor = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[args.length - 1]));
		ViaWebReceiver receiver = new ViaWebReceiver(receptor.getOutputStream());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket panel = server.accept();
					new Thread(() -> receiver.relayRecords(panel)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				receiver.forward("TR" + END);
			}
		}, KEEP_ALIVE_MILLIS, KEEP_ALIVE_MILLIS);
		receiver.relayReplies(receptor.getInputStream());
		System.exit(0);
	}

	private ViaWebReceiver(OutputStream toReceptor) {
		this.toReceptor = toReceptor;
	}

	private void relayRecords(Socket panel) {
		StringBuilder pending = new StringBuilder();
		try (panel; InputStream in = panel.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				pending.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				for (int end; (end = pending.indexOf(END)) >= 0; pending.delete(0, end + END.length())) {
					String record = pending.substring(0, end + END.length());
					if (record.length() >= 8) {
						panels.put(record.substring(4, 8), panel);
					}
					forward(record);
				}
			}
		} catch (IOException e) {
			// the panel went away
		}
		panels.values().removeIf(p -> p == panel);
	}

	private void forward(String record) {
		synchronized (toReceptor) {
			try {
				toReceptor.write(record.getBytes(StandardCharsets.ISO_8859_1));
				toReceptor.flush();
			} catch (IOException e) {
				// the link is gone: relayReplies ends the program
			}
		}
	}

	private void relayReplies(InputStream fromReceptor) {
		String pending = "";
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = fromReceptor.read(buffer)) > 0;) {
				String text = pending + new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
				int start = 0;
				for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
					if (i == text.length() - 1 || panelOf(text.substring(i + 1)) != null) {
						send(text.substring(start, i + 1));
						start = i + 1;
					}
				}
				pending = text.substring(start);
			}
		} catch (IOException e) {
			// the receptor closed the link
		}
	}

	private Socket panelOf(String reply) {
		int hash = reply.indexOf('#');
		return hash >= 4 && hash <= 8 ? panels.get(reply.substring(hash - 4, hash)) : null;
	}

	private void send(String reply) {
		Socket panel = panelOf(reply);
		if (panel != null) {
			try {
				panel.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				panels.values().removeIf(p -> p == panel);
			}
		}
	}
}
