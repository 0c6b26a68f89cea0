/*
 * Runs the receiver's background jobs one at a time against a test database: keep-alive failure,
 * purge of authentication failures and old GPRS responses, network check through an HTTP proxy,
 * oversized-log reporting and the idle-socket check. Setup opens the database, loads the
 * configuration into Config, creates the TOUpdateInterface instance the threads are given, adds
 * company 1701 and starts a PPA TCP receptor that several tests share. Each test starts the real
 * thread or task directly and observes it through client sockets closing, database rows or
 * messages captured from a logger. central inserts accounts tied to this run's instance id.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.task.CheckSocketTask;
import br.com.zenlalin.sigmaReceptor.business.thread.task.TaskScheduler;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.swing.worker.AutenticationFailureCommandsSwingWorker;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import com.sun.net.httpserver.HttpServer;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The worker threads and timers the receiver starts, each run through its own entry point against the stand-in database
class BackgroundJobsTest {

    private static final long COMPANY = 1701;
    /**
     * Hash id of the opened database instance; written into CD_RECEPTOR_GPRS_INSTANCE of every
     * central the tests insert.
     */
    private static String instance;
    private static int ppaPort;

    @BeforeAll
    static void start() throws Exception {
        instance = DatabaseTestSupport.open().getHashId();
        try (Connection con = DataBaseConnectionPool.getConnection()) {
            // Loads DBCONFIG into the static Config before any receptor is started.
            Config.setConfig(DAOPool.getInstance().borrowDAOConfig(con).getConfiguration());
        }
        // Created before the jobs below, each of which takes TOUpdateInterface.getInstance() as
        // its argument.
        TOUpdateInterface.createInstance(null);
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Threads')");
        ppaPort = startTcp(ReceptorType.PPA, COMPANY);
    }

    @Test
    void keepAliveFailureClosesTheSocketsAndTheRestoreFollows() throws Exception {
        // A second receptor, TECNATEL, so the job is seen acting on two protocols.
        int tecnatelPort = startTcp(ReceptorType.TECNATEL, COMPANY);
        // K171 identifies by IMEI 171001 over PPA, T172 by password 4321 over TECNATEL; both have
        // keep-alive on with zero check time and failure interval.
        central(171, "K171", 1, "'171001'", "NULL", 1);
        central(172, "T172", 2, "NULL", "'4321'", 1);
        try (Socket ppa = connect(ppaPort); Socket tecnatel = connect(tecnatelPort)) {
            // PPA logs in with '+' and the IMEI and gets '+'; TECNATEL sends ',AT', the account
            // and the password and gets ',OK;'.
            assertEquals("+", exchange(ppa, "+171001", 1));
            assertEquals(",OK;", exchange(tecnatel, ",AT1724321;", 4));
            // The keep-alive failure thread is expected to close both sockets, so each read
            // returns end of stream.
            new KeepAliveFailureThread(TOUpdateInterface.getInstance()).start();
            assertTrue(closed(ppa) && closed(tecnatel));
        }
        // Each central gets an E350 event on partition 01 with auxiliary 000, is marked
        // disconnected and has FALHAKEEPALIVE set.
        assertEquals(List.of("K171 E350 01 000", "T172 E350 01 000"), query("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR"
                + " FROM RECEPCAO WHERE CD_EMPRESA = " + COMPANY + " ORDER BY CD_CENTRAL", 2));
        assertEquals(List.of("0 TRUE", "0 TRUE"), query("SELECT STCONEXAOGPRS, FALHAKEEPALIVE IS NOT NULL FROM DBCENTRAL"
                + " WHERE CD_CLIENTE IN (171, 172)", 2));
        // A fresh PPA login after the failure produces the restore event R350 for K171.
        try (Socket ppa = connect(ppaPort)) {
            assertEquals("+", exchange(ppa, "+171001", 1));
            assertEquals(List.of("K171 R350"), query("SELECT CD_CENTRAL, NM_EVENTO FROM RECEPCAO WHERE NM_EVENTO = 'R350'", 1));
        }
    }

    @Test
    void oldAuthenticationFailuresArePurgedWithTheirSockets() throws Exception {
        // Two type-13 messages, one two hours old; the startup worker deletes the old one and
        // returns the count 1.
        sql("INSERT INTO DBRECEPCAOGPRS (MSGRECEBIDA, DATA, TIPOMSGRECEBIDA) VALUES ('old', DATEADD(HH, -2, GETDATE()), 13),"
                + " ('new', GETDATE(), 13)");
        AutenticationFailureCommandsSwingWorker startUp = new AutenticationFailureCommandsSwingWorker();
        startUp.execute();
        assertEquals(1, startUp.get());
        assertEquals(List.of("new"), query("SELECT MSGRECEBIDA FROM DBRECEPCAOGPRS WHERE TIPOMSGRECEBIDA = 13", 1));

        // An unknown IMEI is refused with '-' and recorded in FALHA_AUTENTIC_GPRS; backdating it
        // three days makes the cleanup thread delete the row and close the still-open socket.
        try (Socket unknown = connect(ppaPort)) {
            assertEquals("-", exchange(unknown, "+179999", 1));
            sql("UPDATE FALHA_AUTENTIC_GPRS SET DT_ULTIMA_CONEXAO = DATEADD(DD, -3, GETDATE()) WHERE IMEI = '179999'");
            new CleanUpAutenticationFailuresThread(TOUpdateInterface.getInstance()).start();
            assertTrue(closed(unknown));
        }
        assertEquals(List.of(), query("SELECT IMEI FROM FALHA_AUTENTIC_GPRS WHERE IMEI = '179999'", 0));
    }

    @Test
    void networkCheckAsksThroughTheProxyAndSurvivesUntranslatedErrors() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(10);
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Records each request URI so the test can wait for the first one.
        proxy.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Status 200 with length -1 sends headers and no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        proxy.start();
        sql("UPDATE DBCONFIG SET FG_PROXY = 1, NM_HOST_PROXY = 'localhost', NU_PORTA_PROXY = " + proxy.getAddress().getPort());
        NetworkVerificationThread check = new NetworkVerificationThread(TOUpdateInterface.getInstance());
        check.start();
        assertTrue(requests.poll(20, TimeUnit.SECONDS).startsWith("http://"));
        // Stops the check and the proxy once one request has been seen.
        check.interrupt();
        proxy.stop(0);

        // A message matching no known pattern comes back unchanged, while the missing-column
        // message is translated to Portuguese naming column FG_PROXY and table DBCONFIG.
        String message = "Connection is broken: \"java.net.SocketException\"";
        assertEquals(message, TranslateError.translateError(message));
        assertEquals("O campo 'FG_PROXY' da tabela 'DBCONFIG' não foi encontrado.", TranslateError.translateError("Column \"fg_proxy\" not found"));
    }

    @Test
    void aLogOverItsLimitIsReportedToSyslog(@TempDir Path dir) throws Exception {
        try (RandomAccessFile log = new RandomAccessFile(dir.resolve("big.log").toFile(), "rw")) {
            // 3221225473 bytes is 3 * 1073741824 + 1, one byte over the size reported as 3 Gb.
            log.setLength(3221225473L);
        }
        // logFileName is private static and set by reflection to the path without '.log'; the task
        // is expected to find big.log from it.
        Field logFileName = ReceptorsUI.class.getDeclaredField("logFileName");
        logFileName.setAccessible(true);
        logFileName.set(null, dir.resolve("big").toString());
        BlockingQueue<String> syslog = new ArrayBlockingQueue<>(10);
        // Appender on the SYSLOG-TCP logger that collects each formatted message the log-size task
        // writes.
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                syslog.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger("SYSLOG-TCP")).addAppender(appender);

        // Schedules all tasks; the log-size report is expected within 10 seconds.
        new TaskScheduler().scheduleTasks();
        assertTrue(syslog.poll(10, TimeUnit.SECONDS).endsWith("GPRS Receptor log file is too large: 3 Gb"));
    }

    @Test
    void oldGprsResponsesArePurged() throws Exception {
        // Rows three days old are deleted; today's row is kept.
        sql("INSERT INTO RESPOSTA_GPRS (CD_CLIENTE, DATA, MENSAGEM) VALUES (1705, DATEADD(DD, -3, GETDATE()), 'old'), (1705, GETDATE(), 'new')");
        new ResponseMessageDelete().start();
        assertEquals(List.of("new"), query("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 1705", 1));
    }

    @Test
    void socketsThatNeverIdentifyAreClosed() throws Exception {
        // K173 has keep-alive off.
        central(173, "K173", 1, "'173001'", "NULL", 0);
        // Two connections: 'silent' never sends anything, while 'panel' identifies as 173001.
        try (Socket silent = connect(ppaPort); Socket panel = connect(ppaPort)) {
            assertEquals("+", exchange(panel, "+173001", 1));
            // Sleeping past 1000 ms makes the silent socket older than the limit given to
            // CheckSocketTask.
            Thread.sleep(1100);
            new CheckSocketTask(1000).run();
            assertTrue(closed(silent));
            panel.setSoTimeout(500);
            // The identified socket stays open: the read times out after 500 ms instead of
            // returning -1.
            assertThrows(SocketTimeoutException.class, () -> panel.getInputStream().read());
        }
    }

    private static void central(int customer, String account, int type, String imei, String password, int keepAlive) throws Exception {
        // imei and password arrive as SQL literals, quoted text or NULL, and are pasted in
        // unchanged.
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SENHA_GPRS,"
                + " FG_KEEPALIVE_ATIVA, NU_TEMPO_CHECK_KEEPALIVE, NU_INTERVALO_FALHA_KEEP_ALIVE, CD_RECEPTOR_GPRS_INSTANCE) VALUES ("
                + customer + ", '" + account + "', " + COMPANY + ", '01', 1, " + type + ", " + imei + ", " + password + ", " + keepAlive
                + ", 0, 0, '" + instance + "')");
    }

    /**
     * Writes the frame and blocks until exactly answerLength bytes arrive; ISO-8859-1 maps each
     * char to one byte both ways.
     */
    private static String exchange(Socket socket, String frame, int answerLength) throws Exception {
        socket.getOutputStream().write(frame.getBytes(StandardCharsets.ISO_8859_1));
        return new String(socket.getInputStream().readNBytes(answerLength), StandardCharsets.ISO_8859_1);
    }

    private static boolean closed(Socket socket) throws Exception {
        // read returns -1 only at end of stream, that is, once the receptor has closed its side;
        // otherwise it blocks.
        return socket.getInputStream().read() == -1;
    }
}
