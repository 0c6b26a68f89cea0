/*
 * Drives a REDECAMP UDP receptor from one datagram socket on loopback and checks what it writes to
 * the database. Setup starts the receptor and registers accounts 7301 and 7302 under company 3201
 * before any test runs. Each test sends an ASCII datagram through exchange, expects the one-byte
 * acknowledgement within five seconds, and then queries RECEPCAO, DBCENTRAL or EVENTO_RECUSADO for
 * the row the receptor wrote. All tests share the socket and the rows, so each success test keeps
 * to its own account.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.receive;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.protocols.utils.Utils;
import br.com.zenlalin.sigmaReceptor.ReceptorTestSupport;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.enumeration.RefusingMotive;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Redecamp panels (datagrams in the stand-in library's Contact ID format) talking to a REDECAMP receptor on loopback
class RedecampProtocolTest {

    /**
     * Company code the receptor is started with; stored events are expected to carry it in
     * CD_EMPRESA.
     */
    private static final long COMPANY = 3201;
    /**
     * Single byte returned for every datagram in these tests, including the refused ones.
     */
    private static final byte[] ACK = { 0x06 };

    private static DatagramSocket panel;

    @BeforeAll
    static void startReceptor() throws Exception {
        // The returned socket plays the panel; every test sends and receives through it.
        panel = ReceptorTestSupport.startUdp(ReceptorType.REDECAMP, COMPANY);
        // One account per success test, so the zero-event count for 7302 is not disturbed by the
        // event stored for 7301.
        for (String account : new String[] { "7301", "7302" }) {
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS)"
                    + " VALUES (" + account + ", '" + account + "', " + COMPANY + ", 1, 32)");
        }
    }

    @Test
    void contactIdEventIsStoredAndTheCentralConnected() throws Exception {
        // The stored row splits the frame's digits into event 1130, partition 01 and auxiliary
        // 015; the digit before the CR is the check digit that the refusal test alters.
        assertArrayEquals(ACK, exchange("E7301181130010153\r"));
        assertEquals(List.of("1130 01 015 " + COMPANY), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, CD_EMPRESA"
                + " FROM RECEPCAO WHERE CD_CENTRAL = '7301'", 1));
        // The STCONEXAOGPRS = 1 filter makes the query return a row only if the event marked the
        // central connected.
        assertEquals(List.of("1"), query("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE ID_CENTRAL = '7301' AND STCONEXAOGPRS = 1", 1));
    }

    @Test
    void keepAliveUpdatesTheCentral() throws Exception {
        // A K frame for 7302 is acknowledged, marks the central connected and sets its last GPRS
        // reception, but adds no RECEPCAO row.
        assertArrayEquals(ACK, exchange("K73028\r"));
        assertEquals(List.of("1"), query("SELECT STCONEXAOGPRS FROM DBCENTRAL"
                + " WHERE ID_CENTRAL = '7302' AND STCONEXAOGPRS = 1 AND ULTIMARECEPCAOGPRS IS NOT NULL", 1));
        assertEquals(List.of("0"), query("SELECT COUNT(*) FROM RECEPCAO WHERE CD_CENTRAL = '7302'", 1));
    }

    // the refused input is stored as received, not padded to the receptor's buffer
    @Test
    void garbageAndBadCheckDigitAreAcknowledgedAndRefused() throws Exception {
        // Plain text and the first test's event frame with its last digit changed from 3 to 4;
        // both are still acknowledged but recorded with the GARBAGE motive.
        for (String datagram : new String[] { "hello", "E7301181130010154\r" }) {
            assertArrayEquals(ACK, exchange(datagram));
            // The refused row is looked up by the hex text of the exact bytes sent.
            assertEquals(List.of(RefusingMotive.GARBAGE.getValue() + ""), query("SELECT TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO"
                    + " WHERE NM_RECEBIDO = '" + Utils.toHexString(datagram.getBytes(StandardCharsets.US_ASCII)) + "'", 1));
        }
    }

    /**
     * Sends the ASCII bytes, then waits up to 5000 ms and returns whatever receive yields.
     */
    private static byte[] exchange(String datagram) throws Exception {
        send(panel, datagram.getBytes(StandardCharsets.US_ASCII));
        return receive(panel, 5000);
    }
}
