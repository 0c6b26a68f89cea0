/*
 * Every five minutes borrows a database connection, reads the proxy configuration and checks
 * internet access, through the proxy when its flag is set and directly otherwise. Failed checks
 * are only logged. The process stops only when reading the proxy configuration fails with a
 * message that TranslateError changes. An interrupted sleep ends the thread.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.ProxyConfiguration;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaConfig.business.ProxyUtils;
import br.com.zenlalin.sigmaConfig.business.SigmaConfiguration;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;
import br.com.zenlalin.util.I18NUtils;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkVerificationThread extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    GPRSFacade facade = new GPRSFacade();
    TOUpdateInterface to;
    boolean proxyExist;

    public NetworkVerificationThread(TOUpdateInterface to) {
        this.to = to;
    }

    @Override
    public void run() {

        Connection con = null;

        try {

            while (true) {
                try {
                    // A new connection is taken on each pass and closed in the finally below.
                    con = DataBaseConnectionPool.getConnection();

                    ProxyConfiguration proxyConf = null;

                    // Se existir configuração de proxy, executa teste de conexao utilizando-o
                    try {

                        proxyConf = SigmaConfiguration.getProxyConfiguration(con);

                    } catch (Exception e) {

                        String translatedMsg = TranslateError.translateError(e.getMessage());

                        LOGGER.error("NVTHR01: " + LogUtils.getExceptionMessage(e));

                        // The dialog and exit happen only when the message is non-null and
                        // translateError changed it. Otherwise proxyConf stays null and this pass
                        // skips the connection test.
                        if (e.getMessage() != null && !e.getMessage().equals(translatedMsg)) {
                            to.showErrorMessageDialog(I18NUtils.getString(I18N_A_M.ERROR_INTERNET_CONNECTION_DATABASE) + "\n" + translatedMsg, I18NUtils.getString(I18N_A_M.INTERNET_CONNECTION_CHECKING));
                            LogManager.shutdown();
                            // This path exits with status 0, unlike
                            // CleanUpAutenticationFailuresThread and CommandSenderThread, which
                            // exit with 1.
                            System.exit(0);
                        }
                    }

                    if (proxyConf != null) {
                        if (proxyConf.isFgProxy()) {
                            int ret = ProxyUtils.verifyHttpProxyConnection(proxyConf);

                            // 407 is the HTTP Proxy Authentication Required status. The log line
                            // shows host, port and username but leaves the password out.
                            if (ret == -1 || ret == 407) {
                                LOGGER.error("NVTHR02: O teste de conexão a internet falhou. Proxy = (" + "host:" + proxyConf.getHost() + ", " + "porta:" + proxyConf.getPort() + ", " + "username=" + proxyConf.getUsername() + "" + "senha:* (nao exibida)");
                            }

                        } else {

                            // This runs when a proxy configuration exists but its flag is off.
                            // With no configuration at all, no test runs.
                            if (!ProxyUtils.verifyHttpConnection()) {
                                LOGGER.error("NVTHR03: O teste de conexão a internet falhou. O teste de conexão foi executado sem o uso de proxy.");
                            }
                        }
                    }

                } catch (Exception e) {
                    LOGGER.error("NVTHR04: " + LogUtils.getExceptionMessage(e));
                } finally {
                    if (con != null) {
                        try {
                            con.close();

                        } catch (Exception e) {
                            LOGGER.error("NVTHR05:" + LogUtils.getExceptionMessage(e));
                        }
                    }
                }
                // 5 * 60000 ms is 300000 ms. The sleep sits outside the inner try, so an
                // interruption escapes to the outer catch and ends the loop.
                this.sleep(5 * 60000);
            }
        } catch (InterruptedException e) {
            LOGGER.error("NVTHR06: " + LogUtils.getExceptionMessage(e));
        }
    }
}
