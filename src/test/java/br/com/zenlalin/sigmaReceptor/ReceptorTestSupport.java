/*
 * Drives receptors in tests the way the program does. startTcp and startUdp build a receptor with
 * ReceptorFactory, put it on a free loopback port under a company and start it through
 * ReceptorFacade. Each then polls the listener registry until the port is active. The socket and
 * datagram helpers play the panel's side, query re-reads the database until the receptor's rows
 * arrive, and connectionsTab, find and shown reach the Swing views. startUdp also opens the test
 * database, loads the configuration and inserts the company row itself; startTcp does none of
 * these.
 */
package br.com.zenlalin.sigmaReceptor;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;

import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.UsuarioGprs;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpPortManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.sigmaReceptor.view.panel.ConnectionPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** A TCP or UDP receptor of a company started through the program's own code on a loopback port, and what it answers, stores and shows. */
public final class ReceptorTestSupport {

    private ReceptorTestSupport() {
    }

    /** @return the port of the new TCP receptor, once it listens */
    public static int startTcp(ReceptorType type, long company) throws Exception {
        // The port is found free by binding and releasing it, then handed to the receptor to bind.
        int port = freePort();
        Receptor receptor = ReceptorFactory.createReceptor(type);
        receptor.setPort(port);
        receptor.setName(type.toString());
        receptor.setCompany(new Company(company, type.toString()));
        new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
        // Waits at most 100 × 100 ms = 10 s and leaves early once TcpSocketListener reports the
        // port active; the port is returned either way.
        for (int tries = 0; tries < 100 && !TcpSocketListener.isActiveReceptor(port); tries++) {
            Thread.sleep(100);
        }
        return port;
    }

    public static int freePort() throws Exception {
        // Port 0 makes the system choose a free port; the socket closes on return, releasing the
        // port for the caller to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** A socket to the port, retried for 5 s while nothing listens there yet. */
    public static Socket connect(int port) throws Exception {
        // Tries run from 0 to 50: 51 attempts with 50 pauses of 100 ms, about 5 s, and the 51st
        // ConnectException is thrown; any other IOException ends the loop at once.
        for (int tries = 0;; tries++) {
            try {
                Socket socket = new Socket("localhost", port);
                // A 10 s read timeout makes reads fail with SocketTimeoutException instead of
                // blocking a test for good when the receptor stays silent.
                socket.setSoTimeout(10000);
                return socket;
            } catch (ConnectException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static void send(Socket socket, byte[] bytes) throws Exception {
        socket.getOutputStream().write(bytes);
    }

    public static byte[] read(Socket socket, int length) throws Exception {
        // readNBytes blocks until length bytes have come or the stream ends, and returns fewer
        // only at end of stream; the socket's 10 s timeout bounds each wait.
        return socket.getInputStream().readNBytes(length);
    }

    /** @return a panel socket aimed at the new UDP receptor */
    public static DatagramSocket startUdp(ReceptorType type, long company) throws Exception {
        // Opens the test database and loads the stored configuration into the static Config before
        // the receptor starts, so both are in place when it runs.
        DatabaseTestSupport.open();
        try (Connection con = DataBaseConnectionPool.getConnection()) {
            Config.setConfig(DAOPool.getInstance().borrowDAOConfig(con).getConfiguration());
        }
        // The company row is named after the receptor type, matching the Company given to the
        // receptor below.
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + company + ", '" + type + "')");
        int port;
        // A UDP port is picked the way freePort picks a TCP one: it is bound on loopback with port
        // 0 and released before the receptor binds it.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Receptor receptor = ReceptorFactory.createReceptor(type);
        receptor.setPort(port);
        receptor.setName(type.toString());
        receptor.setCompany(new Company(company, type.toString()));
        new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
        // Polls every 20 ms, with no time limit, until UdpPortManager reports the port active.
        while (!UdpPortManager.isActiveReceptor(port)) {
            Thread.sleep(20);
        }
        DatagramSocket panel = new DatagramSocket();
        // Connecting fixes the destination, so datagrams can be sent without an address; the
        // socket then only receives datagrams from the receptor's address and port.
        panel.connect(InetAddress.getLoopbackAddress(), port);
        return panel;
    }

    public static void send(DatagramSocket panel, byte[] datagram) throws Exception {
        // The packet carries no address; the socket's connect supplies it.
        panel.send(new DatagramPacket(datagram, datagram.length));
    }

    /** The next datagram from the receptor, or null when none comes in time. */
    public static byte[] receive(DatagramSocket panel, int millis) throws Exception {
        // A datagram longer than the 2048-byte buffer is cut to the buffer size, and the rest is
        // discarded.
        panel.setSoTimeout(millis);
        DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
        try {
            panel.receive(answer);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Only getLength bytes, the datagram's real size, are copied out of the 2048-byte buffer.
        return Arrays.copyOf(answer.getData(), answer.getLength());
    }

    /** The rows, waiting up to 5 s for the expected number (the receptor stores after answering). */
    public static List<String> query(String query, int count) throws Exception {
        // Reads once, then up to 50 more times 100 ms apart until the count matches; the last rows
        // are returned even if it never does, so the caller's assertion shows what was found.
        List<String> rows = rows(query);
        for (int tries = 0; tries < 50 && rows.size() != count; tries++) {
            Thread.sleep(100);
            rows = rows(query);
        }
        return rows;
    }

    /** The Connections tab as user "operator" works it (set as ReceptorsUI sets its user): the account searched, its first row ticked. On the event thread. */
    public static ConnectionPanel connectionsTab(String account) throws Exception {
        UsuarioGprs user = new UsuarioGprs();
        user.setLoginUsuario("operator");
        user.setGprsApplicationPermissions();
        // ReceptorsUI keeps its user in a static field, set here by reflection so the panel runs
        // as an operator with GPRS application permissions.
        Field field = ReceptorsUI.class.getDeclaredField("usuarioGprs");
        field.setAccessible(true);
        field.set(null, user);
        ConnectionPanel panel = new ConnectionPanel(false, null);
        // The first JTextField in find's order is taken as the account search field.
        JTextField accountField = find(panel, JTextField.class).findFirst().get();
        accountField.setText(account);
        // postActionEvent fires the field's action listeners as pressing Enter would.
        accountField.postActionEvent();
        JTable table = panel.getConnectionsTable();
        // Selects the first row, then hands a one-click release at (1, 1) to each mouse listener
        // directly, so whatever the table does on a click runs for that row.
        table.changeSelection(0, 0, false, false);
        for (MouseListener l : table.getMouseListeners()) {
            l.mouseReleased(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
        }
        return panel;
    }

    /** The component and every one below it of that type, in screen order. */
    public static <T> Stream<T> find(Component component, Class<T> type) {
        // Depth-first walk: each component comes before its children, and the children come in
        // container order.
        Stream<T> children = component instanceof Container
                ? Arrays.stream(((Container) component).getComponents()).flatMap(child -> find(child, type)) : Stream.empty();
        return Stream.concat(type.isInstance(component) ? Stream.of(type.cast(component)) : Stream.empty(), children);
    }

    /** Whether the Messages tab shows the message within 5 s. */
    public static boolean shown(String message) throws Exception {
        // The area is never displayed; it only collects what flushMessageSwing writes into it.
        JTextArea messages = new JTextArea();
        // At most 50 tries of 100 ms, about 5 s, and each try pauses before it flushes.
        for (int tries = 0; tries < 50 && !messages.getText().contains(message); tries++) {
            Thread.sleep(100);
            TOUpdateInterface.getInstance().flushMessageSwing(messages, 500);
            // Waits until the event thread has run everything queued before it, so any update
            // posted there is in place before the text is checked; invokeAndWait throws an Error
            // on the event thread, so shown must be called from another thread.
            EventQueue.invokeAndWait(() -> { });
        }
        return messages.getText().contains(message);
    }
}
