/*
 * Periodically stores GPRS data for centrals held in a static synchronized map shared by all
 * instances. Each construction adds an entry. run waits 120 seconds, inserts every entry's data,
 * and repeats until the map is empty, so an entry is inserted again each cycle until remove takes
 * it out.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntelbrasConnectionHandler extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    private static final int COMMAND_WAIT_TIMEOUT = 120000;
    /**
     * Keyed by Central, so adding a key equal to one already present replaces its data instead of
     * adding a second entry.
     */
    private static Map<Central, GPRSReceptedData> map = Collections.synchronizedMap(new HashMap<Central, GPRSReceptedData>());

    public IntelbrasConnectionHandler(Central central, GPRSReceptedData data) {
        add(central, data);
    }

    @Override
    public void run() {
        try {
            sleep(COMMAND_WAIT_TIMEOUT);

            while (!map.isEmpty()) {
                Map<Central, GPRSReceptedData> temp;
                synchronized (map) {
                    // The copy is made under the map's lock because iterating a synchronizedMap,
                    // which the copy constructor does, is not synchronized by itself. The inserts
                    // then run without holding the lock.
                    temp = new HashMap<Central, GPRSReceptedData>(map);
                }

                for (Central central : temp.keySet()) {
                    insertData(temp.get(central), central);
                }

                sleep(COMMAND_WAIT_TIMEOUT);
            }

        } catch (Exception e) {
            // Any failure, including a single insert, ends the loop and this thread.
            LOGGER.error("ICHTHR01: " + LogUtils.getExceptionMessage(e));
        }
    }

    /**
     * This is final because the constructor calls it, so a subclass cannot override it.
     */
    public final void add(Central central, GPRSReceptedData data) {
        map.put(central, data);
    }

    public void remove(Central central) {
        map.remove(central);
    }

    private void insertData(GPRSReceptedData data, Central central) throws Exception {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.insertGPRSReceptedData(data, central);
        } catch (Exception e) {
            throw e;
        } finally {
            // The facade goes back to the pool in finally, whether the insert succeeded or threw.
            FacadePool.getInstance().returnFacade(facade);
        }
    }

}
