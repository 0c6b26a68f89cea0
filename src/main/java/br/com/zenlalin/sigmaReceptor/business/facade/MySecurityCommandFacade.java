/*
 * Moves MySecurity commands between the database and the devices. updateMySecurityResponse stores
 * one response and commits, logging SQL and I/O failures without rethrowing them.
 * sendPendingCommands loads this receptor instance's unsent commands and routes each by receptor
 * type. Panel-connected types are queued as GPRS data for the central's receptor instance;
 * Griffon, Visonic and EBS commands go to a sender thread. Each command is committed on its own
 * and marked as sent even when handling fails, except when the central has no receptor instance
 * id.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ebs.EBSClient;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.GriffonCommandSender;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.VisonicCommandSender;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOMySecurityCommand;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MySecurityCommandFacade extends Facade {

	/**
	 * Logger named after this class, since getLogger() takes no argument. It hides any LOGGER
	 * inherited from Facade.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public void updateMySecurityResponse(MySecurityCommandResponse mySecurityResponse) {
		
		IDAOMySecurityCommand dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOMySecurityCommmand(con);
			dao.updateMySecurityCommandResponse(mySecurityResponse);
			con.commit();
		}  catch (SQLException | IOException e) {
			LOGGER.error(LogUtils.getExceptionMessage(e));
		} finally {
			// Runs after success and after a logged failure alike. Exceptions other than
			// SQLException and IOException still propagate after cleanup.
			closeConnection(con);
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	public void sendPendingCommands() throws Exception {
		IDAOMySecurityCommand dao = null;
		Connection con = null;
		IDAOGPRSReceptedData gprsDao = null;
		IDAOCentral centralDao = null;
		try {
			// All three DAOs share this connection, so every con.commit() in the loop commits
			// whatever any of them has written so far.
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOMySecurityCommmand(con);
			gprsDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			centralDao = DAOPool.getInstance().borrowDAOCentral(con);
			
			// Only commands tied to the hash id of the running GPRS receptor instance are loaded.
			List<MySecurityCommand> commands = dao.getNotSentCommands(ReceptorsUI.getReceptorGPRSInstance().getHashId());
			
			for (MySecurityCommand command : commands) {
				try {
				if(command.getReceptorType().isNeedPanelConnection()){
					GPRSReceptedData data = command.getGPRSReceptedData();
					// With no GPRS data there is nothing to transmit, and the command is simply
					// marked as sent.
					if(data != null) {
						// If the central is null, the next line throws NullPointerException, which
						// the inner catch handles.
						Central central = centralDao.getCentralByIdCustomer(command.getClientId());
						if(central.getReceptorGprsInstanceId() != null) {
							// Routes the data to the receptor instance the central is registered
							// on.
							data.setReceptorGPRSInstanceId(central.getReceptorGprsInstanceId());
							LOGGER.info("Sending MySecurity command: " + command.toString() + " BYTES: " + ArrayUtils.toString(data.getMessage().getBytes()));
							gprsDao.insertGPRSReceptedData(data);
							dao.markAsSent(command);
							// Inserting the data and marking the command as sent are committed
							// together.
							con.commit();
						} else {
							// The command is not marked, so it stays unsent.
							LOGGER.warn("Central " + central.toString() + " não possui ReceptorGPRSId registrado");
						}
					} else {
						dao.markAsSent(command);
						con.commit();
					}
				} else {
					// The central is passed to whichever sender thread is started below.
					Central central = centralDao.getCentralByIdCustomer(command.getClientId());
					if(command.getReceptorType().equals(ReceptorType.GRIFFON)) {
						LOGGER.info("Sending MySecurity command to griffon: " + command.toString());
						(new GriffonCommandSender(command, central)).start();
					}
					if(command.getReceptorType().equals(ReceptorType.VISONIC_POWER_MANAGER)) {
						LOGGER.info("Sending MySecurity command to Visonic: " + command.toString());
						(new VisonicCommandSender(command, central)).start();
					}
					if(command.getReceptorType().equals(ReceptorType.EBS)) {
						LOGGER.info("Sending MySecurity command to EBS: " + command.toString());
						(new EBSClient(command, central)).start();
					}
					// Marked as sent right after the thread starts, before the device answers. A
					// type matching none of the three checks starts nothing but is still marked.
					dao.markAsSent(command);
					con.commit();

				}
				} catch (Exception e) {
					// Any failure for one command is logged, marked as sent and committed so the
					// loop moves on. If marking or committing fails here, the exception leaves the
					// method.
					LOGGER.error("MySecurity command refused: " + command.toString() + " - " + LogUtils.getExceptionMessage(e));
					dao.markAsSent(command);
					con.commit();
				}
			}
		} catch (Exception e) {
			// Rethrows unchanged, and finally still releases the connection and all three DAOs.
			throw e;
		} finally {
			closeConnection(con);
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(gprsDao);
			DAOPool.getInstance().returnDAO(centralDao);
		}
	}
}
