/*
 * Receives vis_nap XML messages over TCP and collects characters across calls until a closing tag
 * completes a message. Each message is parsed into commands, which are handled in order. Alive
 * commands get an alive reply; events are stored as received data and then acknowledged by id. A
 * file whose MIME part holds a JPEG is decoded and stored as a panel image, and every file is
 * acknowledged. The only state between calls is the lazily built reader and the leftover text
 * after the last returned message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.protocols.visonic.Command;
import br.com.zenlalin.protocols.visonic.CommandParser;
import br.com.zenlalin.protocols.visonic.VisNapAlive;
import br.com.zenlalin.protocols.visonic.VisNapAliveToVisonic;
import br.com.zenlalin.protocols.visonic.VisNapEvent;
import br.com.zenlalin.protocols.visonic.VisNapEventAckToVisonic;
import br.com.zenlalin.protocols.visonic.VisNapFile;
import br.com.zenlalin.protocols.visonic.VisNapFileAckToVisonic;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IPanelImageDAO;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;

public class VisonicPowerManagerProtocol extends TcpProtocol {

    public static final int ID = 29;
    /**
     * Closing tag that marks a complete message in the accumulated text.
     */
    private static final String END_READ_VIS_NAP = "</vis_nap>";
    private BufferedReader reader = null;
    /**
     * Holds text read but not yet returned: a partial message or anything after the last closing
     * tag.
     */
    private String resto = "";

    public VisonicPowerManagerProtocol(TcpReceptor receptor) {
        super(receptor);
    }

    @Override
    public void processInput() throws InvalidEventException, IOException {
        try {

            String input = readInput();
            if (input != null) {
                logger.info("RECEIVED: " + input);

                // Parse failures are logged and yield an empty list, so a malformed message is
                // dropped without an exception.
                List<Command> commands = executeProtocolsParse(input);

                for (Command command : commands) {

                    if (command instanceof VisNapAlive) {
                        handleVisNapAlive();
                    }
                    if (command instanceof VisNapEvent) {
                        handleVisNapEvent((VisNapEvent) command);
                    }
                    if (command instanceof VisNapFile) {
                        handleVisNapFile((VisNapFile) command);
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException();
        }


    }

    private List<Command> executeProtocolsParse(String input) {
        try {
            return CommandParser.parse(input);
        } catch (Exception ex) {
            logger.error(ex);
        }
        return Collections.<Command>emptyList();
    }

    /**
     * Failures while writing the reply are swallowed, and the keep-alive interface message is
     * added either way.
     */
    private void handleVisNapAlive() {
        VisNapAliveToVisonic vis = new VisNapAliveToVisonic();
        try {
            OutputStream out = getSocket().getOutputStream();
            out.write(vis.toXML().getBytes());
            out.flush();
        } catch (Exception e) {
        }
        addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_IN_PORT,
                new Object[]{getReceptor().getPort()}));
    }

    private void handleVisNapEvent(VisNapEvent visNapEvent) {                
        try{
            Event e = new Event();
            String account = visNapEvent.getEventProtocol().getAccount();
            // Keeps the last four characters of the account, e.g. "0012345" becomes "2345". An
            // account shorter than four throws, is logged as PPPRO07, and the event is dropped
            // without an acknowledgement.
            e.setAccount(account.substring(account.length()-4,account.length()));
            e.setEventCode(visNapEvent.getEventProtocol().getCode());
            e.setPartition(visNapEvent.getEventProtocol().getGroup());
            e.setAux(visNapEvent.getEventProtocol().getZone());
            this.setEvent(e);
        }catch(Exception ex){
            logger.error("PPPRO07: ");
            return;
        }
        
        try {
            // The acknowledgement is written only after the row is stored, so a storage failure
            // leaves the event unacknowledged.
            processEvent(visNapEvent);
            VisNapEventAckToVisonic vis = new VisNapEventAckToVisonic(visNapEvent.getId());
            OutputStream out = getSocket().getOutputStream();
            out.write(vis.toXML().getBytes());
            out.flush();
            addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARGS,
                new Object[]{getEvent().getAccount(), "", getEvent().getEventCode(), getEvent().getAux()}));
        } catch (SQLException ex) {
            Logger.getLogger(VisonicPowerManagerProtocol.class.getName()).log(Level.SEVERE, null, ex);        } catch (InvalidEventException ex) {
            Logger.getLogger(VisonicPowerManagerProtocol.class.getName()).log(Level.SEVERE, null, ex);        } catch (Exception ex) {
            Logger.getLogger(VisonicPowerManagerProtocol.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Both DAOs share one pooled connection. The insert is committed on that connection, and in
     * finally the connection is closed and both DAOs are returned. The central id is the 4-char
     * account from handleVisNapEvent, and the message id is kept as the unique id.
     */
    public void processEvent(VisNapEvent visNapEvent) throws SQLException, InvalidEventException {
        IDAOReceptedData dao = null;
        IDAOCentral centralDao = null;
        Connection con = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptedData(con);
            centralDao = DAOPool.getInstance().borrowDAOCentral(con);

            ReceptedData rd = new ReceptedData();
            rd.setIdCentral(getEvent().getAccount());
            rd.setPort(getReceptor().getPort());
            rd.setIdReceptor(Config.getDefaultReceptorType());
            rd.setAux(getEvent().getAux());
            rd.setIdCompany(getReceptor().getCompanyId());
            rd.setPartition(getEvent().getPartition());
            rd.setEvent(getEvent().getEventCode());
            rd.setReceptorName(getReceptor().getName());
            rd.setSystem5UniqueId(visNapEvent.getId());

            dao.insertReceptedData(rd);

            con.commit();

        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Non-SQL failures become an InvalidEventException without the original cause.
            throw new InvalidEventException();
        } finally {
            if (con != null) {
                con.close();
            }
            DAOPool.getInstance().returnDAO(dao);
            DAOPool.getInstance().returnDAO(centralDao);
        }
    }

    /**
     * Does nothing here; events arrive through the VisNapEvent overload instead.
     */
    @Override
    public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
    }

    /**
     * Expects exactly five newline-separated lines, with the second line's value after ": " equal
     * to "image/jpeg". For example, "Content-Type: image/jpeg" gives "image/jpeg" at index 1, and
     * the fifth line, the encoded payload, is returned. Any other shape returns null, and a second
     * line without ": " throws.
     */
    private String getImageFromMime(String mime) {
        String[] parts = mime.split("\n");
        if (parts.length == 5
                && "image/jpeg".equals(parts[1].split(": ")[1])) {
            return parts[4];
        }
        return null;
    }

    private void handleVisNapFile(VisNapFile visNapFile) throws IOException {
        IPanelImageDAO dao = null;
        ByteArrayInputStream bis = null;
        Connection connection = null;
        try {            
            String mime = getImageFromMime(visNapFile.getMime());
            if (mime != null) {
                // The MIME decoder accepts line breaks inside the Base64 payload.
                byte[] imageByte = Base64.getMimeDecoder().decode(getImageFromMime(visNapFile.getMime()));
                bis = new ByteArrayInputStream(imageByte);
                connection = DataBaseConnectionPool.getConnection();
                dao = DAOPool.getInstance().borrowDAOSystem5Image(connection);
                dao.insertPanelImage(visNapFile, bis, getReceptor().getCompanyId());
            }

            // Sent even when no JPEG was found, so non-image files are acknowledged but not
            // stored.
            VisNapFileAckToVisonic vis = new VisNapFileAckToVisonic(visNapFile.getId());
            OutputStream out = getSocket().getOutputStream();
            out.write(vis.toXML().getBytes());
            out.flush();

            addInterfaceMessage("Imagem recebida, Evento de referência: "
                    + visNapFile.getEvtRef() + ", parte "
                    + visNapFile.getCurrentProgress() + "  de "
                    + visNapFile.getTotalProgress() + ",  camera id: "
                    + visNapFile.getCamerId() + ", file: "
                    + visNapFile.getId());
        } catch (Exception e) {
            // Errors are logged and not passed on; a failure before the acknowledgement leaves the
            // file unacknowledged.
            logger.error("processImage", e);
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (dao != null) {
                DAOPool.getInstance().returnDAO(dao);
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.error("processImage", e);
                }
            }
        }
    }

    /**
     * Blocks for one character, then takes whatever is ready, up to 100 more. Once the accumulated
     * text holds a closing tag, it returns everything up to and including the first one and keeps
     * the rest. For example, "<vis_nap>..</vis_nap><vis" returns the first message and leaves
     * "<vis" for the next call. Until the tag arrives, it returns null.
     */
    public String readInput() throws IOException {
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
        }
        int charCode = reader.read();
        if (charCode < 0) {
            throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
        }
        resto = resto + (char) charCode;

        if (reader.ready()) {
            char[] buffer = new char[100];
            int length = reader.read(buffer);

            // Keeps only the characters actually read, not the unused tail of the buffer.
            resto += String.valueOf(buffer).substring(0, length);
        }

            if (resto.contains(END_READ_VIS_NAP)) {
                int indexOf = resto.indexOf(END_READ_VIS_NAP);
                int endOf = -1;
                if (indexOf > 0) {
                    endOf = indexOf + END_READ_VIS_NAP.length();
                }
                String toProcess = resto.substring(0, endOf);
                resto = resto.substring(endOf, resto.length());
                return toProcess;
            }

        return null;
    }

    @Override
    public Integer getId() {
        return ID;
    }

    @Override
    public void closeReader() {
        try {
            // Closes the socket's input stream directly rather than the reader.
            this.getSocket().getInputStream().close();
        } catch (IOException e) {
            logger.error(LogUtils.getExceptionMessage(e));
        }
    }
}
