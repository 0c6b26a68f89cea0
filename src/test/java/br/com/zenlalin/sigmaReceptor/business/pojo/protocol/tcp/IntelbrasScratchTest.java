package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class IntelbrasScratchTest {
    static final long COMPANY = 701;

    @Test
    void scratch() throws Exception {
        String instance = DatabaseTestSupport.open().getHashId();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Intelbras')");
        Config.setConfig(new SigmaSettingsFacade().get());
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SENHA_COMANDO_INTELBRAS)"
                + " VALUES (7011, '7010', " + COMPANY + ", '001', 1, 5, 'A1B2C3', '123450')");
        int port = start(ReceptorType.INTELBRAS);
        try (Socket p = connect(port)) {
            send(p, frame(0x94, hex("45 70 10 A1 B2 C3")));
            System.out.println("ID ANSWER " + HexFormat.of().formatHex(p.getInputStream().readNBytes(1)));
            System.out.println(rows("SELECT STCONEXAOGPRS, NM_MEIO_GPRS, CD_RECEPTOR_GPRS_INSTANCE FROM DBCENTRAL"));
            send(p, new byte[] { (byte) 0xF7 });
            System.out.println("KA " + HexFormat.of().formatHex(p.getInputStream().readNBytes(1)));
            send(p, frame(0xB0, hex("11 07 0A 01 0A 01 08 01 01 03 0A 0A 01 0A 0A 05")));
            System.out.println("EV " + HexFormat.of().formatHex(p.getInputStream().readNBytes(1)));
            System.out.println(rows("SELECT * FROM RECEPCAO"));
            send(p, frame(0x80));
            System.out.println("DATE " + HexFormat.of().formatHex(p.getInputStream().readNBytes(10)));
        }
        try (Socket p = connect(port)) {
            send(p, frame(0x94, hex("47 70 99 99 99 99")));
            System.out.println("ID ANSWER " + HexFormat.of().formatHex(p.getInputStream().readNBytes(1)));
            Thread.sleep(500);
            System.out.println(rows("SELECT * FROM FALHA_AUTENTIC_GPRS"));
        }
    }

    static byte[] frame(int cmd, byte... data) {
        byte[] f = new byte[data.length + 3];
        f[0] = (byte) (data.length + 1);
        f[1] = (byte) cmd;
        System.arraycopy(data, 0, f, 2, data.length);
        int x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = (byte) ~x;
        return f;
    }

    static byte[] hex(String s) { return HexFormat.of().parseHex(s.replace(" ", "")); }

    private static int start(ReceptorType type) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Receptor receptor = ReceptorFactory.createReceptor(type);
        receptor.setPort(port);
        receptor.setName(type.toString());
        receptor.setCompany(new Company(COMPANY, "Intelbras"));
        new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
        return port;
    }

    private static Socket connect(int port) throws Exception {
        for (int tries = 0;; tries++) {
            try {
                Socket socket = new Socket("localhost", port);
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void send(Socket s, byte[] b) throws Exception { s.getOutputStream().write(b); }
}
