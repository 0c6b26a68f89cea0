/*
 * Periodically turns configured Pegasus rules into synthetic receiver events. Each round, about
 * once per second, it reads the current time, generates an event for every due Pegasus association
 * and records the generation time through the delegate. It then checks the GPRS communication
 * timeout of each central and raises an offline event when the last GPRS contact is too old.
 * Events are written through a pooled ReceptedDataFacade, and generating one also closes any TCP
 * socket registered for that central.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.delegate.PegasusDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusTimeout;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.util.I18NUtils;

import java.net.Socket;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PegasusEventFrequencyHandler extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    private final PegasusDelegate delegate = new PegasusDelegate();
    private final ReceptorFacade receptorFacade = new ReceptorFacade();
    private final SigmaSettingsFacade settingsFacade = new SigmaSettingsFacade();

    @Override
    public void run() {
        Pegasus p;
        // The same Calendar is reused every round, and setCurrentTime overwrites it before
        // anything reads it, so every check in one round shares a single timestamp.
        Calendar current = Calendar.getInstance();
        while (true) {
            try {
                setCurrentTime(current);
                List<Pegasus> list = delegate.listAssoc(current.getTime());
                if (!list.isEmpty()) {
                    Central c;
                    // The centrals are fetched in one call and keyed by customer id, so each
                    // Pegasus entry finds its central through getCdCliente.
                    Map<Integer, Central> map = delegate.listCentralsByIds(this.getIds(list));
                    Iterator<Pegasus> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        p = iterator.next();
                        c = map.get(p.getCdCliente());
                        this.generateEvent(p, c, current.getTime());
                        // The association is saved with this round's time right after its event,
                        // recording when it was generated for this customer.
                        this.delegate.saveOrUpdateAssoc(p, p.getCdCliente(), current.getTime());
                    }
                }
                // The entry returned for key 2 is the fallback offline rule used in the loop below
                // for centrals that have no usable timeout rule of their own.
                Pegasus gprsOffline = delegate.get(2, null);
                List<CentralPegasusTimeout> gprsTimeout = delegate.listByGPRSTimeout();
                for (CentralPegasusTimeout cpt : gprsTimeout) {
                    Central c = cpt.getCentral();
                    Pegasus p1 = cpt.getPegasusTimeout();
                    // Centrals with Pegasus disabled or with no own timeout rule fall back to the
                    // global timeout in minutes from settings. For example, a last GPRS contact at
                    // 10:00 with a 15-minute setting adds 15 × 60000 ms, so the event fires once
                    // the current time passes 10:15.
                    if (!c.isPegasusAtivo() || p1 == null) { // set inativity event
                        if (gprsOffline.isAtivo() && c.getLastCommunicationViaGPRS() != null
                                && c.getLastCommunicationViaGPRS().getTime() + settingsFacade.get().getPegasusTimeoutGprs() * 60000 < current.getTime().getTime()) {
                            generateEvent(gprsOffline, c, current.getTime());
                            this.delegate.saveOrUpdateAssoc(gprsOffline, c.getIdCustomer().intValue(), current.getTime());
                        }
                    } else if (p1.isAtivo() && c.getLastCommunicationViaGPRS() != null
                            && c.getLastCommunicationViaGPRS().getTime() + c.getPegasusTimeoutGprs().intValue() * 60000 < current.getTime().getTime()) {
                        generateEvent(p1, c, current.getTime());
                        this.delegate.saveOrUpdateAssoc(p1, c.getIdCustomer().intValue(), current.getTime());
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("PEFHTHR01: " + LogUtils.getExceptionMessage(ex));
            } finally {
                this.waitForNextRound();
            }
        }
    }

    /**
     * Joins customer ids into a comma list; for example, ids 5 and 9 give "5,9". The trailing
     * comma is cut off, so the list must be non-empty, which run ensures by checking isEmpty
     * first.
     */
    private String getIds(List<Pegasus> list) {
        String ids = "";
        for (Pegasus p : list) {
            ids = ids + p.getCdCliente() + ",";
        }
        ids = ids.substring(0, ids.length() - 1);

        return ids;
    }

    /**
     * Prefers the time from the receptor facade and falls back to the machine clock if that call
     * fails, so a round always has a time.
     */
    private void setCurrentTime(Calendar current) {
        try {
            current.setTime(this.receptorFacade.getCurrentDate());
        } catch (Exception e) {
            LOGGER.error("erro ao recuperar data/hora, utilizando data da maquina atual: " + LogUtils.getExceptionMessage(e));
            current.setTime(new Date());
        }
    }

    private void waitForNextRound() {
        try {
            this.sleep(1000L);
        } catch (Exception ex) {
            LOGGER.error(LogUtils.getExceptionMessage(ex));
        }
    }

    /**
     * Builds a ReceptedData for the central and inserts it. The event code is "E" plus the Pegasus
     * event number, with aux "001", the central's partition and company, and the default port and
     * receptor type. An SQLException propagates unchanged; any other failure is logged and turned
     * into InvalidEventException. The facade is returned to the pool in every case.
     */
    private void generateEvent(Pegasus pegasus, Central central, Date date) throws SQLException, InvalidEventException {
        ReceptedDataFacade facade = null;
        try {
            ReceptedData rd = new ReceptedData();
            rd.setData(date);
            rd.setIdCentral(central.getId());
            rd.setPort(Config.getDefaultPort());
            rd.setIdReceptor(Config.getDefaultReceptorType());
            rd.setAux("001");
            rd.setPartition(central.getPartition());
            rd.setEvent("E" + pegasus.getEvento());
            rd.setIdCompany(central.getIdCompany());
            rd.setReceptorName(I18NUtils.getString(I18N_A_M.AUTOMATIC_GENERATION));
            facade = FacadePool.getInstance().borrowReceptedDataFacade();
            facade.insertReceptedData(rd);
            // Once the event is stored, the central's open TCP socket, if any, is closed.
            Socket s = TcpSocketListener.getSocketByIdCentral(central);
            if (s != null) {
                s.close();
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("PEFHTHR02: " + LogUtils.getExceptionMessage(e));
            throw new InvalidEventException();
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }
}
