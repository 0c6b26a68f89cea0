/*
 * Each second, when keep-alive is enabled in Config, asks GPRSFacade to check keep-alive failures
 * since the thread started. The start time comes from ReceptorFacade.getCurrentDate and falls back
 * to the local machine clock if that call fails. Every exception and Error is logged and the loop
 * continues.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.SQLException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeepAliveFailureThread extends Thread {
	
	static Logger LOGGER = LogManager.getLogger();
	GPRSFacade facade = new GPRSFacade();
	ReceptorFacade receptorFacade = new ReceptorFacade();
	TOUpdateInterface to;
	Date dataInicializacao;

	public KeepAliveFailureThread(TOUpdateInterface to) {
		this.to = to;
	}

	@Override
	public void run() {
		try {
			// The start time is taken once before the loop, so every check uses the same reference
			// point for the whole life of the thread.
			dataInicializacao = receptorFacade.getCurrentDate();
		} catch (Exception e) {
			LOGGER.error("erro ao recuperar data/hora de inicialização. utilizando data da maquina atual: " + LogUtils.getExceptionMessage(e));
			dataInicializacao = new Date();
		}
		
		while (true) {
			try {
				// Config.isKeepAliveEnabled is read on each pass, so turning keep-alive on or off
				// takes effect within a second without restarting the thread.
				this.sleep(1000);
				
				//verifica se o keep alive está ativo
				if (Config.isKeepAliveEnabled()) {
					//verifica falhas de keep alive desde a inicialização
					facade.checkKeepAliveFailures(dataInicializacao);	
				}				
				
			} catch (InterruptedException e) {
				LOGGER.error("KATHR01: " + LogUtils.getExceptionMessage(e));
			} catch (SQLException ex) {
				LOGGER.error("KATHR02: " + LogUtils.getExceptionMessage(ex));
			} catch (Exception ex) {
				LOGGER.error("KATHR03: " + LogUtils.getExceptionMessage(ex));
			} catch (Error er) {
				LOGGER.error("KATHR04: " + er.getMessage());
			}
		}
	}

}
