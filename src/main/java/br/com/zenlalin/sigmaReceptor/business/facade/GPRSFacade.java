/*
 * Ties live TCP panel connections, the database and pooled protocol handlers together. Most
 * methods borrow a JDBC connection from DataBaseConnectionPool and a DAO from DAOPool, do one read
 * or write, commit if they wrote, and then close the connection and return the DAO in a finally
 * block. Command methods instead borrow a TcpProtocol or Protocol from ProtocolPool, delegate to
 * it and return it. Disconnect and authentication-failure handling links socket state held by
 * TcpSocketListener to database rows: connection status columns, GPRSReceptedData rows tagged with
 * a receptor instance id, and failure records. processGPRSReceiveidEvents and
 * processCommandsInBuffer drain queued rows, so those rows must already carry the message type,
 * protocol id and instance id that their processing expects.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.ProtocolPool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandBufferEntry;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.PegasusCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.viaweb.ViawebGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.DefaultProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PegasusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100AbstractCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ViaWebReceptor;
import br.com.zenlalin.sigmaReceptor.business.thread.ViaWebMonitoringThread;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.PPAModel;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOAssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCellCarrier;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCommand;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSResponse;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.AccountHasPgmConfigured;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.ContaAssociadaOutroPainel;
import br.com.zenlalin.sigmaReceptor.util.exception.DifferentViaWebISEPException;
import br.com.zenlalin.sigmaReceptor.util.exception.ISEPAlreadyExistsException;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.MultipleAccountsFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.ReceptorGPRSInstanceNotFoundException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * Declares no fields of its own. All state it touches lives in the pools, the database and
 * TcpSocketListener's static lookups, so the only lock taken at instance level is the one on the
 * synchronized clientDisconnect.
 */
public class GPRSFacade extends Facade {

	/**
	 * Serves one client socket for its whole life on the calling thread. The receptor supplies a
	 * protocol instance bound to the socket, and processInput is called over and over. The loop
	 * has no exit condition, so control leaves it only through an exception. An
	 * InvalidEventException is logged and reading continues. An IOException, any other Exception
	 * or an Error ends the loop, and the finally block then closes the protocol streams and marks
	 * the connection down.
	 */
	public void handleClientCommunication(TcpReceptor receptor, Socket socket) {
		TcpProtocol protocol = null;
		try {
			protocol = receptor.getProtocolInstance();
			protocol.setSocket(socket);
			while (true) {
				try {
					// The thread name is read on every pass, so log lines are tagged with the name
					// current at the time of each event.
					ThreadContext.put("panel_identifier", Thread.currentThread().getName());
					protocol.processInput();
				} catch (InvalidEventException ex) {
					LOGGER.info("GPFCD01: " + ex.getMessage());
				}

			}

		} catch (IOException e) {
			LOGGER.info("GPFCD02: " + e.getMessage());
		} catch (Exception e) {
			LOGGER.error("GPFCD03: " + LogUtils.getExceptionMessage(e));
		} catch (Error er) {
			// Because Error is caught, it does not propagate out of the socket thread. The GPFCD02
			// log code is shared with the IOException branch.
			LOGGER.error("GPFCD02: " + er.getMessage());
		} finally {
			try {
				// protocol stays null if getProtocolInstance threw, and then only the disconnect
				// below runs.
				if (protocol != null) {
					protocol.closeReader();
					protocol.closeOutputStream();
				}

				// The central is passed as null, so clientDisconnect resolves it from the socket.
				// A null connection makes it borrow, commit and close its own.
				clientDisconnect(socket, receptor.getPort(), null, false, null);
			} catch (Exception e) {
				LOGGER.error("GPFCD04: " + LogUtils.getExceptionMessage(e));
			}
		}

	}

	/**
	 * Marks a central, and every central that shares its credential, as disconnected. For a socket
	 * that never authenticated, it marks that socket's failure record as disconnected instead. The
	 * method is synchronized on this instance, so concurrent disconnects through the same facade
	 * run one at a time. When con is supplied, the caller keeps ownership: it is committed here
	 * but not closed. Errors are logged as GPFCD05 and rethrown after the finally block runs.
	 */
	public synchronized void clientDisconnect(Socket socket, Integer port, Central central, boolean keepalive,
			Connection con) throws Exception {
		IDAOCentral dao = null;
		List<Central> centrals;

		boolean releaseConnection = false;
		try {
			// With only a socket known, TcpSocketListener maps it back to the central it
			// authenticated as. The result may be null, and then the failure branch below is
			// taken.
			if (central == null) {
				central = TcpSocketListener.getIdCentralBySocket(socket);
			}

			GPRSReceptedData data = null;

			if (central != null) {
				if (con == null) {
					con = DataBaseConnectionPool.getConnection();
					releaseConnection = true;
				}
				dao = DAOPool.getInstance().borrowDAOCentral(con);
				// Authentication type 1 groups centrals by IMEI, and any other type groups them by
				// password. Only the centrals this query returns are updated, so the central
				// passed in changes only if the query includes it.
				if (TcpReceptor.getAutenticationType(central.getReceptorType()) == 1) {
					centrals = dao.getCentralsSameImei(central.getId(), central.getIdCompany());
				} else {
					centrals = dao.getCentralsSamePassword(central.getId(), central.getIdCompany());
				}

				if (port == null) {
					port = Config.getDefaultPort();
				}

				for (Central c : centrals) {
					// Each listed central gets status 0 and is saved with setKeepAliveFailure
					// false before the listener is told to drop it. A listener error for one
					// central is logged as GPFCD34, and the loop moves on to the next central.
					c.setStatusConexaoGPRS(0);
					dao.updateConnectionStatus(c, false);

					try {
						TcpSocketListener.clientDisconnect(c, socket);
					} catch (Exception e) {
						LOGGER.error("GPFCD34: " + LogUtils.getExceptionMessage(e));
					}
				}
			} else {
				// No authenticated central exists for this socket. If the listener holds a failure
				// record for it, that record's status becomes 0. The change is saved through
				// updateGPRSFailureConnectionStatus, which uses its own connection and
				// transaction, independent of con.
				GPRSAutenticationFailure failure = TcpSocketListener.getFailureBySocket(socket);
				if (failure != null) {
					failure.setConnectionStatus(0);
					updateGPRSFailureConnectionStatus(failure);
				}
				try {
					// central is null on this path, so the listener identifies the connection by
					// the socket alone.
					TcpSocketListener.clientDisconnect(central, socket);
				} catch (Exception e) {
					LOGGER.error("GPFCD34: " + LogUtils.getExceptionMessage(e));
				}
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD05: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			// The connection is committed whether or not an exception is leaving the method, so
			// status updates made before a failure are kept. Only a connection borrowed here is
			// closed. A caller's connection, such as the one from
			// clientDisconnectByKeepAliveFailures, stays open.
			if (con != null) {
				con.commit();
				if (releaseConnection)
					con.close();
			}
			if (dao != null)
				DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Resolves the carrier name to an id, inserting a new carrier row when the lookup returns
	 * null. It then stores that id on the central. The insert and the update share one connection
	 * and are committed together.
	 */
	public void updateCarrierOperator(Long cdCentral, String sigmaOperatorName) throws Exception {
		IDAOCellCarrier cellCarrierDAO = null;
		IDAOCentral daoCentral = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			cellCarrierDAO = DAOPool.getInstance().burrowDAOCellCarrier(con);
			Long cellCarrierId;
			cellCarrierId = cellCarrierDAO.getCellCarrierIdByName(sigmaOperatorName);
			if (cellCarrierId == null) {
				cellCarrierId = cellCarrierDAO.insertCellCarrier(sigmaOperatorName);
			}
			LOGGER.debug("Updating cell carrier to: " + sigmaOperatorName);
			daoCentral.updateCarrierOperator(cdCentral, cellCarrierId);
			con.commit();

		} catch (Exception e) {
			LOGGER.error("GPFCD05: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (null != daoCentral)
				DAOPool.getInstance().returnDAO(daoCentral);
			if (null != cellCarrierDAO) {
				DAOPool.getInstance().returnDAO(cellCarrierDAO);
			}
			if (null != con) {
				con.close();
			}
		}
	}

	/**
	 * A version string of exactly two characters gets a dot between them, so "27" becomes "2.7".
	 * Any other length is stored unchanged. A null version throws NullPointerException before a
	 * connection is taken.
	 */
	public void updatePanelVersionAndModel(String panelModel, String version, Long cdCentral) throws Exception {

		if (version.length() == 2)
			version = version.charAt(0) + "." + version.charAt(1); // format
																	// version
																	// to 1.4

		IDAOCentral dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updatePanelVersionAndModel(panelModel, version, cdCentral);
			LOGGER.debug("Updating panel version and model: " + version + " " + panelModel);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("GPFCD05: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (null != dao)
				DAOPool.getInstance().returnDAO(dao);
			if (null != con)
				con.close();
		}
	}

	/**
	 * Makes a single update on its own connection and commits it. Errors are logged as GPFCD06 and
	 * rethrown.
	 */
	public void updatePanelSerialNumber(String numeroSerialPainel, Long cdCentral) throws Exception {
		IDAOCentral dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updatePanelSerialNumber(numeroSerialPainel, cdCentral);
			LOGGER.debug("Updating panel Serial Number: " + numeroSerialPainel + "cdCentral: " + cdCentral);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("GPFCD06: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (null != dao)
				DAOPool.getInstance().returnDAO(dao);
			if (null != con)
				con.close();
		}
	}

	/**
	 * Variant of the disconnect used by clientDisconnect(Central). Instead of writing connection
	 * status, it queues a GPRSReceptedData row for each central that shares the credential, with
	 * message "FALSE", type 0 and DefaultProtocol.ID. It then asks TcpSocketListener to disconnect
	 * each central. Each queued row is committed inside insertGPRSReceptedData on the shared
	 * connection.
	 */
	private void clientRemoteDisconnect(Socket socket, Integer port, Central central, boolean keepalive)
			throws Exception {
		IDAOCentral dao = null;
		Connection con = null;
		try {
			if (central == null) {
				central = TcpSocketListener.getIdCentralBySocket(socket);
			}

			GPRSReceptedData data = null;

			if (central != null) {
				con = DataBaseConnectionPool.getConnection();
				dao = DAOPool.getInstance().borrowDAOCentral(con);
				List<Central> centrals = null;
				// The grouping rule is the same as in clientDisconnect: authentication type 1
				// matches by IMEI, and anything else by password.
				if (TcpReceptor.getAutenticationType(central.getReceptorType()) == 1) {
					centrals = dao.getCentralsSameImei(central.getId(), central.getIdCompany());
				} else {
					centrals = dao.getCentralsSamePassword(central.getId(), central.getIdCompany());
				}

				// The default port is applied only on this branch. It is then written into every
				// queued row.
				if (port == null) {
					port = Config.getDefaultPort();
				}

				for (Central c : centrals) {
					// With keepalive false, every listed central gets a row. With keepalive true
					// and a list [A, B] where A equals central, only B gets a row. Both A and B
					// are still passed to the listener.
					if (!central.equals(c) || !keepalive) {
						data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "FALSE", 0, port,
								DefaultProtocol.ID);
						insertGPRSReceptedData(data, con, central);
					}
					try {
						TcpSocketListener.clientDisconnect(c, socket);
					} catch (Exception e) {
						LOGGER.error("GPFCD34: " + LogUtils.getExceptionMessage(e));
					}
				}
			} else {
				// For an unauthenticated socket with a failure record, a type 11 row is queued
				// whose message is built by mountCentralImeiMessage. The instance id is set from
				// this process's receptor instance. The central found from the failure's ids is
				// passed on, so insertGPRSReceptedData overwrites the row's central, company and
				// instance id with that central's values when it exists.
				GPRSAutenticationFailure failure = TcpSocketListener.getFailureBySocket(socket);
				if (failure != null) {
					String message = mountCentralImeiMessage(failure);
					con = DataBaseConnectionPool.getConnection();
					dao = DAOPool.getInstance().borrowDAOCentral(con);
					Central failureCentral = dao.getCentralById(failure.getIdCentral(), failure.getIdCompany());
					data = new GPRSReceptedData(null, null, message, 11, port, DefaultProtocol.ID);
					data.setReceptorGPRSInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
					insertGPRSReceptedData(data, con, failureCentral);
				}
				try {
					TcpSocketListener.clientDisconnect(central, socket);
				} catch (Exception e) {
					LOGGER.error("GPFCD34: " + LogUtils.getExceptionMessage(e));
				}
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD05: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (dao != null)
				DAOPool.getInstance().returnDAO(dao);
			if (con != null)
				con.close();
		}
	}

	/**
	 * Builds "<idCentral>;<imei>;" and uses an empty string for either null part, so id "1234"
	 * with no IMEI gives "1234;;". The string built in
	 * requestAutenticationFailuredSocketDisconnection differs: it has no trailing separator.
	 */
	private String mountCentralImeiMessage(GPRSAutenticationFailure failure) {
		String message = (failure.getIdCentral() != null ? failure.getIdCentral() : "");
		message += ";";
		message += (failure.getImei() != null ? failure.getImei() : "");
		message += ";";
		return message;
	}

	/**
	 * The socket is looked up from the central, and the central's own port is used. keepalive
	 * false means the central itself also gets a queued row.
	 */
	public void clientDisconnect(Central central) throws Exception {
		clientRemoteDisconnect(TcpSocketListener.getSocketByIdCentral(central), central.getPort(), central, false);
	}

	/**
	 * Passes the caller's connection through, so the status updates join the caller's transaction.
	 * clientDisconnect commits that connection but leaves it open.
	 */
	public void clientDisconnectByKeepAliveFailures(Central central, Connection con) throws Exception {
		clientDisconnect(null, null, central, true, con);
	}

	public void sendToTrash(String data) {
	}

	/**
	 * An IOException from close is logged as GPFCD07 and not rethrown.
	 */
	public void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			LOGGER.error("GPFCD07: " + LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * Passing a null connection makes the full overload borrow, commit and close its own.
	 */
	public void insertGPRSReceptedData(GPRSReceptedData receptedData, Central central) throws Exception {
		insertGPRSReceptedData(receptedData, null, central);
	}

	/**
	 * Persists one queued row. Type 13 rows carry a failure id as their text and take their
	 * instance id from that failure record. Every other type takes central id, company and
	 * instance id from the given central through setCentralDataInReceptedData, which does nothing
	 * when central is null. The connection is committed even when the caller supplied it, so the
	 * caller's pending work is committed at this point as well.
	 */
	public void insertGPRSReceptedData(GPRSReceptedData receptedData, Connection con, Central central)
			throws Exception {
		IDAOGPRSReceptedData dao = null;
		IDAOGPRSAutenticationFailure daoFailure = null;
		boolean releaseConnection = false;
		try {
			if (con == null) {
				con = DataBaseConnectionPool.getConnection();
				releaseConnection = true;
			}
			dao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);

			if (receptedData.getMessageType() == 13) {
				// the message holds the id of an authentication failure
				daoFailure = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
				GPRSAutenticationFailure failure = daoFailure
						.getGPRSAutenticationFailuresById(Long.parseLong(receptedData.getMessage()));
				receptedData.setReceptorGPRSInstanceId(failure.getReceptorGRPSInstance().getHashId());
			} else {
				setCentralDataInReceptedData(central, receptedData);
			}

			dao.insertGPRSReceptedData(receptedData);
			con.commit();

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Only a connection borrowed here is closed. Both DAOs are handed back without a
				// null check, including daoFailure, which is borrowed only for type 13.
				if (con != null && releaseConnection) {
					con.close();
				}
			} catch (SQLException e) {
				LOGGER.error("GPPRO09: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(daoFailure);
		}
	}

	/**
	 * Copies the id and company first, then requires an instance id. A central without one throws
	 * ReceptorGPRSInstanceNotFoundException with the id and company already set on the row. A null
	 * central leaves the row unchanged.
	 */
	public void setCentralDataInReceptedData(Central central, GPRSReceptedData receptedData)
			throws ReceptorGPRSInstanceNotFoundException {
		if (central != null) {
			receptedData.setIdCentral(central.getId());
			receptedData.setIdCompany(central.getIdCompany());
			if (central.getReceptorGprsInstanceId() == null) {
				LOGGER.warn("Central does not have ReceptorGPRSID");
				throw new ReceptorGPRSInstanceNotFoundException();
			}
			receptedData.setReceptorGPRSInstanceId(central.getReceptorGprsInstanceId());
		}
	}

	/**
	 * Read-only lookup, so there is no commit. Lookup errors are logged as GPFCD10 and rethrown.
	 * Close errors are only logged.
	 */
	public List<Central> getCentralsByImei(String IMEI, Long idCompany) throws Exception {
		Connection con = null;
		List<Central> list = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.getCentralsByImei(IMEI, idCompany);
		} catch (Exception ex) {
			LOGGER.error("GPFCD10: " + LogUtils.getExceptionMessage(ex));
			throw ex;
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				LOGGER.error("GPFCD11: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return list;
	}

	/**
	 * Same shape as getCentralsByImei, keyed by serial number, with the log codes GPFCD18 and
	 * GPFCD19.
	 */
	public List<Central> getCentralsBySerialNumber(String serialNumber, Long idCompany) throws Exception {
		Connection con = null;
		List<Central> list = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.getCentralsBySerialNumber(serialNumber, idCompany);
		} catch (Exception ex) {
			LOGGER.error("GPFCD18: " + LogUtils.getExceptionMessage(ex));
			throw ex;
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				LOGGER.error("GPFCD19: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return list;
	}

	/**
	 * Drains the received-data queue. Every row is read, handed to the Protocol registered for its
	 * idProtocol, and the whole list is deleted and committed in the finally block. An exception
	 * while processing one row is logged as GPFCD12 and the loop continues, so a row whose handler
	 * failed is still deleted with the rest.
	 */
	public void processGPRSReceiveidEvents() throws SQLException, Exception {
		Connection con = null;
		IDAOGPRSReceptedData dao = null;
		List<GPRSReceptedData> receivedEvents = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			receivedEvents = dao.getAllGPRSReceivedEvents();

			Protocol prot = null;

			for (GPRSReceptedData data : receivedEvents) {
				try {
					prot = ProtocolPool.getInstance().getProtocolByIdProtocol(data.getIdProtocol());
					prot.processGPRSReceivedEvent(data);
				} catch (Exception e) {
					LOGGER.error("GPFCD12: " + LogUtils.getExceptionMessage(e));
				} finally {
					// The protocol goes back to the pool after each row, whether or not processing
					// succeeded.
					ProtocolPool.getInstance().returnProtocol(prot);
				}
			}

		} catch (SQLException e) {
			LOGGER.error("GPFCD31: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			LOGGER.error("GPFCD13: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				// The delete sits in the finally block, so the loaded rows are removed even when
				// an exception escapes outside the per-row catch. Errors during the delete or
				// commit are logged as GPFCD14 and not rethrown.
				if (dao != null)
					dao.deleteGPRSReceptedData(receivedEvents);
				if (con != null) {
					con.commit();
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD14: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Answers the question by loading the full list and checking whether its size is above zero.
	 * The commit ends the read transaction before the connection is closed.
	 */
	public boolean existEventsToProcess() throws Exception {
		Connection con = null;
		IDAOGPRSReceptedData dao = null;
		List<GPRSReceptedData> receivedEvents = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			receivedEvents = dao.getAllGPRSReceivedEvents();
			return receivedEvents.size() > 0;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (con != null) {
					con.commit();
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD14: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Returns the central, or null. The CentralNotFoundException thrown for a missing row is
	 * caught by this method's own catch, logged as GPFCD16 and not rethrown, so callers get null
	 * despite the throws clause. Database errors end the same way.
	 */
	public Central getCentralById(String idCentral, Long idCompany) throws CentralNotFoundException {
		Connection con = null;
		IDAOCentral daoCentral = null;
		Central central = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			central = daoCentral.getCentralById(idCentral, idCompany);
			if (central == null) {
				throw new CentralNotFoundException("GPFCD15: Central nï¿½o encontrada(ID_CENTRAL=" + idCentral + ")");
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD16: " + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD17: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(daoCentral);
		}
		return central;
	}

	/**
	 * try-with-resources closes the connection. A null list, or any error, is logged and returns
	 * null. An empty list is returned as it is, which differs from getPartitionedCentrals.
	 */
	public List<Central> getCentralsById(String idCentral, Long idCompany) throws CentralNotFoundException {
		IDAOCentral daoCentral = null;
		List lista = null;
		try (Connection con = DataBaseConnectionPool.getConnection()) {
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			lista = daoCentral.getCentralsById(idCentral, idCompany);
			if (lista == null) {
				throw new CentralNotFoundException("GPFCD15: Central nï¿½o encontrada(ID_CENTRAL=" + idCentral + ")");
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD16: " + LogUtils.getExceptionMessage(e));
		} finally {
			DAOPool.getInstance().returnDAO(daoCentral);
		}
		return lista;
	}

	/** The centrals that updateCentralImeiOrPassword counts, released or not. */
	public List<Central> listCentrais(String idCentral, Long idCompany) throws Exception {
		IDAOCentral daoCentral = null;
		try (Connection con = DataBaseConnectionPool.getConnection()) {
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			// A null company id switches to listCentraisComEmpresaConsideradaNaReceptoraTodas,
			// which takes only the account id. Otherwise listCentrais also filters by company.
			// Exceptions propagate to the caller.
			return idCompany != null ? daoCentral.listCentrais(idCentral, idCompany) : daoCentral.listCentraisComEmpresaConsideradaNaReceptoraTodas(idCentral);
		} finally {
			DAOPool.getInstance().returnDAO(daoCentral);
		}
	}

	/**
	 * Unlike the other lookups here, any failure is wrapped in a RuntimeException, so callers have
	 * no checked exception to handle.
	 */
	public List<Central> getByCompanyIdAndReceptorType(String idCentral, Long idCompany, ReceptorType receptorType) {
		IDAOCentral daoCentral = null;
		try (Connection con = DataBaseConnectionPool.getConnection()) {
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			return daoCentral.getByCompanyIdAndReceptorType(idCentral, idCompany, receptorType);
		} catch (Exception e) {
			LOGGER.error("GPFCD16: " + LogUtils.getExceptionMessage(e));
			throw new RuntimeException(e);
		} finally {
			DAOPool.getInstance().returnDAO(daoCentral);
		}
	}

	/**
	 * Both a null result and an empty result raise CentralNotFoundException. It is caught locally
	 * and logged, so the caller gets back the null or empty list the DAO produced. A database
	 * error also yields null.
	 */
	public List<Central> getPartitionedCentrals(String idCentral, Long idCompany) throws CentralNotFoundException {
		Connection con = null;
		IDAOCentral daoCentral = null;
		List<Central> list = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			list = daoCentral.getPartitionedCentrals(idCentral, idCompany);
			if (list == null || list.size() == 0) {
				throw new CentralNotFoundException("GPFCD15: Central nï¿½o encontrada(ID_CENTRAL=" + idCentral + ")");
			}
		} catch (Exception e) {
			LOGGER.error("GPRSFacade.getPartitionedCentrals 1: " + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPRSFacade.getPartitionedCentrals 2: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(daoCentral);
		}
		return list;
	}

	/**
	 * setKeepAliveFailure is passed to the DAO unchanged. Errors are rethrown, and close errors
	 * are logged as GPFCD19.
	 */
	public void updateConnectionStatus(Central central, boolean setKeepAliveFailure) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updateConnectionStatus(central, setKeepAliveFailure);
			con.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD19:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Loads the connections matching the filter and sets each central's receptor name from its
	 * receptor type's toString. Centrals without a type keep their current name. An SQLException
	 * propagates. Any other exception is logged as GPFCD20, and whatever list was loaded, possibly
	 * null, is returned.
	 */
	public List<Central> getConnections(ConnectionListFilter filter) throws SQLException {
		Connection con = null;
		IDAOCentral dao = null;
		ReceptorFacade receptorFacade = null;

		List<Central> connections = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			receptorFacade = FacadePool.getInstance().borrowReceptorFacade();

			connections = dao.getConnections(filter);

			for (Central c : connections) {
				if (c.getReceptorType() != null) {
					c.setReceptorName(c.getReceptorType().toString());
				}
			}

		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("GPFCD20:" + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD21:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
			FacadePool.getInstance().returnFacade(receptorFacade);
		}

		return connections;
	}

	/**
	 * Gathers centrals from getKeepAliveFailures and getKeepAliveFailuresViaWeb for
	 * dataInicializacao. For each one it flags the central and passes a built event to the
	 * processKeepAliveFailure method of protocol id 1, using the same connection. Everything
	 * commits together after the loop. An SQLException inside the loop rolls the work back. Any
	 * other exception there is logged as GPFCD72, with neither a commit nor a rollback.
	 */
	public void checkKeepAliveFailures(Date dataInicializacao) throws SQLException, Exception {
		Connection con = null;
		IDAOCentral dao = null;
		IDAOGPRSReceptedData daoGprs = null;
		Protocol prot = null;
		try {
			prot = ProtocolPool.getInstance().getProtocolByIdProtocol(1);
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			daoGprs = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			List<Central> failures = dao.getKeepAliveFailures(dataInicializacao);
			// addAll changes the list the first DAO call returned, so that list must accept
			// additions.
			failures.addAll(dao.getKeepAliveFailuresViaWeb(dataInicializacao));
			try {
				for (Central c : failures) {
					dao.updateKeepAliveFailure(c.getId(), c.getIdCompany());

					// Forces the partition to exactly two characters. Longer values go through
					// Utils.truncatePartition, and shorter ones through Utils.completeWithZeros. A
					// value such as "03" is already two characters and stays as it is, so the
					// event text becomes the configured failure code + "03" + "000".
					String partition = c.getPartition();
					if (partition.length() > 2) {
						partition = Utils.truncatePartition(c.getPartition(), 2);
					} else {
						partition = Utils.completeWithZeros(c.getPartition(), 2);
					}

					// Protocol id 1 is written on the row unless the receptor type matches the one
					// checked below, which gets 2. Message type 4 and the default port are fixed.
					int protocol = 1;

					if (c.getReceptorType() == ReceptorType.TECNATEL) {
						protocol = 2;
					}

					GPRSReceptedData gprsReceptedData = new GPRSReceptedData(c.getId(), c.getIdCompany(),
							Config.getKeepAliveFailureEvent() + partition + "000", 4, Config.getDefaultPort(),
							protocol);

					// This facade and the open connection are passed along. Anything the protocol
					// writes through con is covered by the commit after the loop.
					prot.processKeepAliveFailure(gprsReceptedData, this, con);
				}
				con.commit();
			} catch (SQLException e) {
				try {
					con.rollback();
				} catch (Exception re) {
					LOGGER.error("GPFCD23: " + LogUtils.getExceptionMessage(e));
				}
				LOGGER.error("GPFCD24: " + LogUtils.getExceptionMessage(e));
			} catch (Exception e) {
				LOGGER.error("GPFCD72: " + LogUtils.getExceptionMessage(e));
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();

			} catch (Exception e) {
				LOGGER.error("GPFCD25: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(daoGprs);
			ProtocolPool.getInstance().returnProtocol(prot);
		}

	}

	/**
	 * Resolves the protocol by the numeric id the caller gives, not by receptor type. It then
	 * delegates and returns the protocol to the pool. Errors are logged as GPFCD26 and rethrown.
	 */
	public void generatPGMEvent(Central central, String command, Integer idProtocol) throws Exception {
		Protocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().getProtocolByIdProtocol(idProtocol);
			protocol.generatePGMEvent(central, command);
		} catch (Exception e) {
			LOGGER.error("GPFCD26: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Borrows the 1000UN-specific protocol for that receptor type and the PPA protocol for every
	 * other type. The borrow, delegate and return-in-finally pattern is repeated by the command
	 * methods below; only the pool method, the call and the log code change.
	 */
	public void generatDownloadEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			if (ReceptorType.INTELBRAS_1000UN.equals(central.getReceptorType())) {
				protocol = ProtocolPool.getInstance().borrowIntelbras1000UNProtocol();
			} else {
				protocol = ProtocolPool.getInstance().borrowPPAProtocol();
			}
			protocol.generateDownloadEvent(central);
		} catch (Exception e) {
			LOGGER.error("GPFCD27: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Every receptor type goes to the PPA protocol here, and nothing is sent if the pool yields
	 * null. Errors are logged under the shared GPFCD27 code and rethrown.
	 */
	public void generatNivelSinalEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowPPAProtocol();
			if (protocol != null) {
				protocol.generateNivelSinalEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD27: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * ip, porta, senha and tipoConexao are forwarded unchanged to the PPA protocol.
	 */
	public void generateCallBackProgramadorEvent(Central central, String ip, Integer porta, String senha,
			ConnectionType tipoConexao) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowPPAProtocol();
			if (protocol != null) {
				protocol.generateCallbackProgramadorEvent(central, ip, porta, senha, tipoConexao);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD27: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateTipoConexaoEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowPPAProtocol();
			if (protocol != null) {
				protocol.generateTipoConexaoEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD27: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The password is forwarded unchanged. This method and the next two use only the base protocol
	 * from borrowIntelbrasProtocol, whatever the central's receptor type.
	 */
	public void generateVerificarSenhaEvent(Central central, String senha) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateVerificarSenhaEvent(central, senha);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD73: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateRefreshConexaoEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateRefreshConexaoEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD74: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateFinalizaConexaoEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateFinalizaConexaoEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD75: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The protocol comes from getIntelbrasTypeProtocol. A receptor type outside its switch yields
	 * null, and the method returns normally without sending anything.
	 */
	public void generateStatusProblemasEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = getIntelbrasTypeProtocol(central);
			if (protocol != null) {
				protocol.generateStatusProblemasEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD76: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Uses the pooled Vetti protocol. Errors are logged as GPFCD95 and rethrown.
	 */
	public void vettiGeneralStatusCommand(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowVettiProtocol();
			if (protocol != null) {
				protocol.vettiGeneralStatusCommand(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD95: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * armCommand and partitionNumber are passed unchanged to vettiArmDisarmPartitionCommand.
	 */
	public void vettiArmDisarmCommand(Central central, int armCommand, int partitionNumber) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowVettiProtocol();
			if (protocol != null) {
				protocol.vettiArmDisarmPartitionCommand(central, armCommand, partitionNumber);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD96: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateAtivacaoDesativacaoRemotaEvent(Central central, String comando) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateAtivacaoDesativacaoRemotaEvent(central, comando);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD77: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Chooses among three pools: one for each of the two receptor types checked, and the base
	 * protocol for every other type.
	 */
	public void generateStatusGeralEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			if (ReceptorType.INTELBRAS_1000UN.equals(central.getReceptorType())) {
				protocol = ProtocolPool.getInstance().borrowIntelbras1000UNProtocol();
			} else if (ReceptorType.INTELBRAS_8000.equals(central.getReceptorType())) {
				protocol = ProtocolPool.getInstance().borrowIntelbras8000Protocol();
			} else {
				protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			}
			if (protocol != null) {
				protocol.generateStatusGeralEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD78: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The date is forwarded unchanged to the base protocol, whatever the central's receptor type.
	 */
	public void generateAjusteDataHoraEvent(Central central, Date date) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateAjusteDataHoraEvent(central, date);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD79: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateControlePGMSireneEvent(Central central, String comando) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = getIntelbrasTypeProtocol(central);
			if (protocol != null) {
				protocol.generateControlePGMSireneEvent(central, comando);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD80: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Maps four receptor types to their own pooled protocol and returns null for any other, so
	 * callers must check for null. The caller owns the borrowed instance and has to return it to
	 * ProtocolPool. A null receptor type throws NullPointerException from the switch.
	 */
	public TcpProtocol getIntelbrasTypeProtocol(Central central) {
		switch (central.getReceptorType()) {
		case INTELBRAS:
			return ProtocolPool.getInstance().borrowIntelbrasProtocol();

		case INTELBRAS_1000UN:
			return ProtocolPool.getInstance().borrowIntelbras1000UNProtocol();

		case INTELBRAS_4010SMART:
			return ProtocolPool.getInstance().borrowIntelbras4010SmartProtocol();

		case INTELBRAS_8000:
			return ProtocolPool.getInstance().borrowIntelbras8000Protocol();
		default:
			return null;
		}
	}

	/**
	 * The zone positions are passed unchanged to the protocol picked by receptor type.
	 */
	public void generateAnulacaoTemporariaZonasEvent(Central central, List<Integer> possitionZonesInBinary)
			throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = getIntelbrasTypeProtocol(central);
			if (protocol != null) {
				protocol.generateAnulacaoTemporariaZonasEvent(central, possitionZonesInBinary);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD81: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateStatusZonasAnuladasEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateStatusZonasAnuladasEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD82: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateLimpaMemoriaZonasVioladasEvent(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.generateLimpaMemoriaZonasVioladasEvent(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD83: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The automatic flag is forwarded unchanged. The GPFCD83 log code is shared with the two
	 * methods around this one.
	 */
	public void requestICCID(Central central, boolean automatic) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowIntelbrasProtocol();
			if (protocol != null) {
				protocol.requestICCID(central, automatic);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD83: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * pgm is forwarded unchanged to the protocol picked by receptor type.
	 */
	public void generateAcionamentoPGMs(Central central, String pgm) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = getIntelbrasTypeProtocol(central);
			if (protocol != null) {
				protocol.generateAcionamentoPGMs(central, pgm);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD83: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The command number goes unchanged to the M300 ETH protocol.
	 */
	public void generateM300ETHCommand(Central central, int command) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLM300ETHProtocol();
			if (protocol != null) {
				protocol.generateM300ETHCommand(central, command);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD84: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateIP500GStatusCommand(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowCAFIP500GProtocol();
			if (protocol != null) {
				protocol.generateIP500GStatusCommand(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD85: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The output flags, the phone line and the minutes string go unchanged to the IP500G protocol.
	 */
	public void generateIP500GAcionamentoCommand(Central central, int saida1, int saida2, int linhaTelefonica,
			String minutos) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowCAFIP500GProtocol();
			if (protocol != null) {
				protocol.generateIP500GAcionamentoCommand(central, saida1, saida2, linhaTelefonica, minutos);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD86: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateIP500GIPCommand(Central central, String ip, String porta) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowCAFIP500GProtocol();
			if (protocol != null) {
				protocol.generateIP500GIPCommand(central, ip, porta);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD87: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Queries by the central's customer id and company, not by its account id. Errors are logged
	 * as GPFCD28, and null is returned.
	 */
	public String getCentralPassword(Central central) {
		Connection con = null;
		IDAOCentral dao = null;
		String password = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			password = dao.getCentralPassword(central.getIdCustomer(), central.getIdCompany());
		} catch (Exception e) {
			LOGGER.error("GPFCD28:" + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD29:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return password;
	}

	/**
	 * Returns the DAO's answer directly. Any exception propagates after the connection is closed.
	 */
	public boolean checkCentralPassword(Long idEmpresa, String idCentral, String password) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			return dao.checkCentralPassoword(idEmpresa, idCentral, password);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPRSFacade.checkCentralPassword:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Not scoped by company. Errors are logged as GPFCD69 and return null.
	 */
	public List<Central> getCentralsByPassword(String password) {
		Connection con = null;
		IDAOCentral dao = null;
		List<Central> list = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.getCentralsByPassword(password);
		} catch (Exception e) {
			LOGGER.error("GPFCD69:" + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD70:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return list;
	}

	/**
	 * When the command carries a file, the whole file is read into the command's byte array before
	 * the protocol is resolved. The array is sized from the file length cast to int, so a
	 * 2048-byte file gives new byte[2048], filled by a single read call.
	 */
	public void generateCommand(Central central, GPRSCommand command, Integer idProtocol) throws Exception {
		Protocol prot = null;
		try {
			if (command.getFile() != null) {
				try (FileInputStream fis = new FileInputStream(command.getFile())) {
					command.setBytes(new byte[(int) command.getFile().length()]);
					fis.read(command.getBytes());
				}
			}
			// The protocol is chosen from the idProtocol argument and is returned to the pool in
			// the finally block.
			prot = ProtocolPool.getInstance().getProtocolByIdProtocol(idProtocol);
			prot.generateCommand(central, command);
		} catch (Exception e) {
			throw e;
		} finally {
			if (prot != null)
				ProtocolPool.getInstance().returnProtocol(prot);

		}
	}

	/**
	 * The DAO is returned only inside the con != null branch. That holds whenever it was borrowed,
	 * because the borrow happens after the connection is obtained.
	 */
	public List<GPRSAutenticationFailure> getAllGPRSAutenticationFailures(ConnectionListFilter filter)
			throws SQLException, Exception {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		List<GPRSAutenticationFailure> list = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			list = dao.getAllGPRSAutenticationFailures(filter);
		} catch (SQLException e) {
			LOGGER.error("GPFCD40: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			LOGGER.error("GPFCD35: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOGGER.error("GPFCD36: " + LogUtils.getExceptionMessage(e));
				}
				DAOPool.getInstance().returnDAO(dao);
			}
		}
		return list;
	}

	/**
	 * Same shape as getAllGPRSAutenticationFailures, filtered by port.
	 */
	public List<GPRSAutenticationFailure> getAllGPRSAutenticationFailuresByPort(Integer port) throws SQLException, Exception {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		List<GPRSAutenticationFailure> list = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			list = dao.getAllGPRSAutenticationFailuresByPort(port);
		} catch (SQLException e) {
			LOGGER.error("GPFCD40: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			LOGGER.error("GPFCD35: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOGGER.error("GPFCD36: " + LogUtils.getExceptionMessage(e));
				}
				DAOPool.getInstance().returnDAO(dao);
			}
		}
		return list;
	}

	/**
	 * Upserts a failure record. The record is stamped with this process's receptor instance and
	 * updated first, and it is inserted only when the update returns a null id. The id from either
	 * path is stored on the failure and returned. On any error the transaction is rolled back and
	 * logged, and the id the failure already had, possibly null, is returned.
	 */
	public Long updateGPRSAutenticationFailures(GPRSAutenticationFailure failure, TOUpdateInterface to) {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			failure.setReceptorGPRSInstanceAttributes(ReceptorsUI.getReceptorGPRSInstance());
			Long affectedRowId = dao.updateGPRSAutenticationFailure(failure);
			if (affectedRowId == null) {
				failure.setId(dao.insertGPRSAutenticationFailure(failure));
			} else {
				failure.setId(affectedRowId);
			}
			con.commit();

		} catch (Exception e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				LOGGER.error("GPFCD37: " + LogUtils.getExceptionMessage(ex));
			}
			LOGGER.error("GPFCD38: " + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD39: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return failure.getId();
	}

	/**
	 * Queues a type 11 row whose message is "<idCentral>;<imei>", with no trailing separator, so
	 * id "1234" with no IMEI gives "1234;". The row is tagged with the instance that recorded the
	 * failure. Without that instance the method throws ReceptorGPRSInstanceNotFoundException and
	 * nothing is queued.
	 */
	public void requestAutenticationFailuredSocketDisconnection(GPRSAutenticationFailure failure) throws Exception {
		String message = (failure.getIdCentral() != null ? failure.getIdCentral() : "");
		message += ";";
		message += (failure.getImei() != null ? failure.getImei() : "");

		// Uses the failure's own port when present, and the configured default otherwise.
		Integer port = (failure.getPort() != null ? failure.getPort() : Config.getDefaultPort());
		GPRSReceptedData data = new GPRSReceptedData(null, null, message, 11, port, DefaultProtocol.ID);
		if (failure.getReceptorGRPSInstance() != null) {
			data.setReceptorGPRSInstanceId(failure.getReceptorGRPSInstance().getHashId());
			// central is null here, so setCentralDataInReceptedData leaves the instance id set
			// above in place.
			insertGPRSReceptedData(data, null);
		} else {
			LOGGER.warn("Cannot get ReceptorGPRS Instance from failure");
			throw new ReceptorGPRSInstanceNotFoundException();
		}
	}

	/**
	 * Errors are rolled back and logged, not thrown, so a caller such as clientDisconnect carries
	 * on even if this update fails.
	 */
	public void updateGPRSFailureConnectionStatus(GPRSAutenticationFailure failure) {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			dao.updateConnectionStatus(failure);
			con.commit();
		} catch (Exception e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				LOGGER.error("GPFCD42: " + LogUtils.getExceptionMessage(ex));
			}
			LOGGER.error("GPFCD43: " + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD44: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Deletes every failure the DAO returns as old and commits before any socket is touched. Only
	 * failures whose connection status is above 0 then have their socket disconnected through the
	 * listener. An exception from the listener reaches the catch after the delete is already
	 * committed, and it is rethrown.
	 */
	public void deleteFailures() throws Exception {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			List<GPRSAutenticationFailure> failures = dao.getOldAutenticationFailures();
			dao.deleteFailures(failures);
			con.commit();
			for (GPRSAutenticationFailure f : failures) {
				if (f.getConnectionStatus() > 0) {
					TcpSocketListener.clientDisconnect(null, TcpSocketListener.getSocketByFailure(f));
				}
			}
		} catch (Exception e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				LOGGER.error("GPFCD45: " + LogUtils.getExceptionMessage(ex));
			}
			throw e;
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD47: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}

	}

	/**
	 * Deletes one failure by id and disconnects its socket if its status is above 0. An id with no
	 * record is logged at info level and the method returns normally.
	 */
	public void deleteFailure(Long idFailure) throws Exception {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			GPRSAutenticationFailure failure = dao.getGPRSAutenticationFailuresById(idFailure);
			if (failure != null) {
				List<GPRSAutenticationFailure> list = new ArrayList<GPRSAutenticationFailure>();
				list.add(failure);
				dao.deleteFailures(list);
				con.commit();
				if (failure.getConnectionStatus() > 0) {
					TcpSocketListener.clientDisconnect(null, TcpSocketListener.getSocketByFailure(failure));
				}
			} else {
				LOGGER.info("Failure already deleted: " + idFailure);
			}

		} catch (Exception e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				LOGGER.error("GPFCD55: " + LogUtils.getExceptionMessage(ex));
			}
			throw e;
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD57: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}

	}

	/**
	 * Performs the same sequence as deleteFailures, with its own log codes GPFCD48 and GPFCD50.
	 */
	public void deleteOldFailures(Long idLastFailure) throws Exception {
		IDAOGPRSAutenticationFailure dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			List<GPRSAutenticationFailure> failures = dao.getOldAutenticationFailures();
			dao.deleteFailures(failures);
			con.commit();
			for (GPRSAutenticationFailure f : failures) {
				if (f.getConnectionStatus() > 0) {
					TcpSocketListener.clientDisconnect(null, TcpSocketListener.getSocketByFailure(f));
				}
			}
		} catch (Exception e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				LOGGER.error("GPFCD48: " + LogUtils.getExceptionMessage(ex));
			}
			throw e;
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("GPFCD50: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}

	}

	/**
	 * Queues a type 13 row whose message is the failure id in decimal, so 42 becomes "42".
	 * insertGPRSReceptedData then replaces the instance id set here with the one stored on that
	 * failure record. The protocol id slot receives Config.getDefaultReceptorType().
	 */
	public void requestFailureDelete(Long idFailure) throws Exception {
		GPRSReceptedData data = new GPRSReceptedData(null, null, idFailure.toString(), 13, Config.getDefaultPort(),
				Config.getDefaultReceptorType());
		data.setReceptorGPRSInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
		insertGPRSReceptedData(data, null);
	}

	/**
	 * Report errors are logged as GPFCD51 and return null.
	 */
	public List<ConnectionStatusReport> getConnectionStatusReport() {
		Connection con = null;
		IDAOCentral dao = null;
		List<ConnectionStatusReport> report = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			report = dao.getConnectionStatusReport();
		} catch (Exception e) {
			LOGGER.error("GPFCD51:" + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD52:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return report;
	}

	/**
	 * Same as getConnectionStatusReport, but read from the failure DAO. The log codes are shared.
	 */
	public List<ConnectionStatusReport> getFailuresStatusReport() {
		Connection con = null;
		IDAOGPRSAutenticationFailure dao = null;
		List<ConnectionStatusReport> report = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			report = dao.getConnectionStatusReport();
		} catch (Exception e) {
			LOGGER.error("GPFCD51:" + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD52:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return report;
	}

	/**
	 * Applies one failure's credential to several centrals in one transaction. Each central is
	 * tried on its own, and one whose saveCentralImei throws is added to the result as " - <name>"
	 * plus a newline while the rest continue. So if A succeeds and B throws, the result is " - B"
	 * and a newline. An empty result means no central raised an error.
	 */
	public String updateCentraisImeiOrPassword(List<Central> centrais, GPRSAutenticationFailure failure) {
		Connection con = null;
		IDAOCentral dao = null;
		IDAOGPRSAutenticationFailure daoFailure = null;
		IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;

		int affectedRows = 0;
		String result = "";
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			daoFailure = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);

			for (Central central : centrais) {
				try {
					affectedRows += saveCentralImei(failure, central, null, dao, associacaoCentralPainelDAO);
				} catch (Exception e) {
					LOGGER.error("UCIOPSCI:" + LogUtils.getExceptionMessage(e));
					result += " - " + central.getFantasiaRazaoSocial() + "\n";
				}

			}

			// When at least one row changed, the failure record is deleted. For receptor types
			// other than VIAWEB, a disconnect of the failed socket is also queued. That queued row
			// goes through its own connection and commit, outside this transaction.
			if (affectedRows > 0) {
				List<GPRSAutenticationFailure> list = new ArrayList<GPRSAutenticationFailure>();
				list.add(failure);
				daoFailure.deleteFailures(list);
				if (failure.getReceptorType() != ReceptorType.VIAWEB) {
					requestAutenticationFailuredSocketDisconnection(failure);
				}
			}
			con.commit();
		} catch (Exception e) {
			LOGGER.error("UCIOPE:" + LogUtils.getExceptionMessage(e));
			try {
				if (con != null)
					con.rollback();
			} catch (SQLException ex) {
				LOGGER.error("UCIOPR:" + LogUtils.getExceptionMessage(ex));
			}
			// An outer error rolls back the shared work and rebuilds the result so that it lists
			// every central, not only those that failed individually.
			result = "";
			for (Central central : centrais) {
				result += " - " + central.getFantasiaRazaoSocial() + "\n";
			}
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("UCIOPF:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(daoFailure);
			DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
		}

		return result;
	}

	/**
	 * Counts the centrals matching newIdCentral. The count is scoped by the failure's company when
	 * that id is positive, and otherwise uses countCentraisComEmpresaConsideradaNaReceptoraTodas,
	 * so company 0 or null takes the second path. A count of 0 changes nothing and returns false,
	 * 1 applies the credential, and more than 1 throws MultipleAccountsFoundException.
	 */
	public boolean updateCentralImeiOrPassword(GPRSAutenticationFailure failure, String newIdCentral) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		IDAOGPRSAutenticationFailure daoFailure = null;
		IDAOAssociacaoCentralPainel associacaoCentralPainelDAO = null;

		boolean ret = false;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			daoFailure = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
			associacaoCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);

			int affectedRows = 0;
			int centrais = 0;

			if (failure.getIdCompany() != null && failure.getIdCompany() > 0) {
				centrais = dao.countCentraisComEmpresa(newIdCentral, failure.getIdCompany());
			} else {
				centrais = dao.countCentraisComEmpresaConsideradaNaReceptoraTodas(newIdCentral);
			}

			if (centrais == 0) {
				affectedRows = 0;

			} else if (centrais == 1) {
				affectedRows = saveCentralImei(failure, null, newIdCentral, dao, associacaoCentralPainelDAO);
			} else {
				throw new MultipleAccountsFoundException();
			}

			ret = affectedRows > 0;
			// On success the failure is deleted and, for types other than VIAWEB, a socket
			// disconnect is queued, as in updateCentraisImeiOrPassword. Errors are logged as
			// GPFCD53 and rethrown, and this method issues no rollback.
			if (ret) {
				List<GPRSAutenticationFailure> list = new ArrayList<GPRSAutenticationFailure>();
				list.add(failure);
				daoFailure.deleteFailures(list);
				if (failure.getReceptorType() != ReceptorType.VIAWEB) {
					requestAutenticationFailuredSocketDisconnection(failure);
				}
			}
			con.commit();
		} catch (Exception e) {
			LOGGER.error("GPFCD53:" + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD54:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
			DAOPool.getInstance().returnDAO(daoFailure);
			DAOPool.getInstance().returnDAO(associacaoCentralPainelDAO);
		}
		return ret;
	}

	/**
	 * Loads the target central by newIdCentral when none is given, and throws
	 * CentralNotFoundException if it is still missing. Returns true only when the central's
	 * receptor type value differs from the failure's and the DAO reports a configured PGM for the
	 * central's customer. A central with no receptor type counts as the same module.
	 */
	private boolean oldModuleHasPgmConfiguredAndNotSameModule(GPRSAutenticationFailure failure, Central central,
			String newIdCentral, IDAOCentral dao) throws Exception {
		boolean notSameModule = false;
		if (central == null) {
			central = dao.getCentralSemVerificarGPRSAtivo(newIdCentral, failure.getIdCompany());
		}

		if (central == null) {
			throw new CentralNotFoundException();
		}

		if (central.getReceptorType() != null) {
			notSameModule = central.getReceptorType().getValue() != failure.getReceptorType().getValue();
		}

		boolean oldCentralHasConfiguredPgm = dao.centralHasConfiguredPgm(central.getIdCustomer());
		return notSameModule && oldCentralHasConfiguredPgm;
	}

	/**
	 * Writes the failure's IMEI or password to one central and returns the DAO's affected-row
	 * count. The target is either central or newIdCentral. A PGM conflict aborts first with
	 * AccountHasPgmConfigured. TCP receptor types branch on VIAWEB versus authentication type 1 or
	 * 2. POWER_SERIES updates by id, and every other type calls updateGprsForAccount with the
	 * failure's own account, company and type.
	 */
	private int saveCentralImei(GPRSAutenticationFailure failure, Central central, String newIdCentral, IDAOCentral dao,
			IDAOAssociacaoCentralPainel associacaoCentralPainelDAO) throws Exception {
		int affectedRows = 0;

		if (oldModuleHasPgmConfiguredAndNotSameModule(failure, central, newIdCentral, dao)) {
			throw new AccountHasPgmConfigured();
		}

		if (failure.getReceptorType().getCommunicationProtocol() == CommunicationProtocol.TCP) {
			if (ReceptorType.VIAWEB.equals(failure.getReceptorType())) {
				if (central == null) {
					central = dao.getCentralSemVerificarGPRSAtivo(newIdCentral, failure.getIdCompany());
				}

				// A target account that does not resolve returns 0 rows instead of throwing.
				if (central == null) {
					return 0;
				}

				// Any central already holding this IMEI under a different customer blocks the
				// update with ISEPAlreadyExistsException. A match on the same customer is allowed.
				List<Central> centrais = dao.getCentralsByImei(failure.getImei(), failure.getIdCompany());

				if (centrais != null && centrais.size() > 0) {
					for (Central ce : centrais) {
						if (!ce.getIdCustomer().equals(central.getIdCustomer())) {
							throw new ISEPAlreadyExistsException();
						}
					}
				}

				// Applies only when the target has the same type. A non-zero getPainelAssociadoId
				// throws ContaAssociadaOutroPainel. An identical IMEI deletes the central's
				// association and continues, a different non-blank IMEI throws
				// DifferentViaWebISEPException, and a blank IMEI passes.
				if (ReceptorType.VIAWEB.equals(central.getReceptorType())) {
					if (central.getPainelAssociadoId() != null && central.getPainelAssociadoId() != 0) {
						throw new ContaAssociadaOutroPainel();
					}
					if (failure.getImei().equals(central.getIMEI())) {
						associacaoCentralPainelDAO.deleteAssociacaoCentralPainelByCentral(central);
					} else if (StringUtils.isNotBlank(central.getIMEI())) {
						throw new DifferentViaWebISEPException();
					}
				}

				// If the monitoring thread on the failure's port still holds this failure as its
				// protocol's last failure, that reference is cleared before the IMEI is written.
				ViaWebMonitoringThread thread = ViaWebMonitoringThread
						.getViaWebMonitoringThreadByReceptorPort(failure.getPort());
				if (thread != null) {
					ViaWebReceptor receptor = thread.getReceptorGPRSBase();
					if (receptor != null) {
						ViaWebProtocol protocol = receptor.getActiveProtocol();
						if (protocol != null && protocol.getLastFailure() != null
								&& protocol.getLastFailure().equals(failure)) {
							protocol.setLastFailure(null);
						}
					}
				}

				affectedRows = dao.updateCentralImei(central, failure.getImei(), failure.getReceptorType());
			} else {
				// Type 1 writes the IMEI and type 2 writes the failure's IMEI value as the
				// password. Any other authentication type leaves affectedRows at 0.
				if (TcpReceptor.getAutenticationType(failure.getReceptorType()) == 1) {
					if (central != null) {
						affectedRows = dao.updateCentralImei(central, failure.getImei(), failure.getReceptorType());
					} else {
						affectedRows = dao.updateCentralImei(newIdCentral, failure.getImei(), failure.getIdCompany(),
								failure.getReceptorType());
					}

				} else if (TcpReceptor.getAutenticationType(failure.getReceptorType()) == 2) {
					if (central != null) {
						affectedRows = dao.updateCentralPassword(central, failure.getImei(), failure.getIdCompany());
					} else {
						affectedRows = dao.updateCentralPassword(newIdCentral, failure.getImei(), failure.getIdCompany());

					}
				}
			}
		} else if (failure.getReceptorType() == ReceptorType.POWER_SERIES) {
			// A non-blank newIdCentral takes precedence. With a blank one, the central's customer
			// id is used, so central must not be null on that path.
			if (StringUtils.isNotBlank(newIdCentral)) {
				affectedRows = dao.updateCentralImei(newIdCentral, failure.getImei(), failure.getIdCompany(),
						failure.getReceptorType());
			} else {
				affectedRows = dao.updateCentralImei(central.getIdCustomer(), failure.getImei(), failure.getIdCompany(),
						failure.getReceptorType());

			}
		} else {
			affectedRows = dao.updateGprsForAccount(failure.getIdCentral(), failure.getIdCompany(),
					failure.getReceptorType());
		}
		return affectedRows;
	}

	/**
	 * ids is handed to the DAO as a single string, and the model is applied to whatever it
	 * selects. Errors are logged and rethrown.
	 */
	public void updateModelPPA(String ids, PPAModel model) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updateModelPPA(ids, model);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("updateModelPPA 1:" + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("updateModelPPA 2:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Same pattern as updateModelPPA, applied to the signal level.
	 */
	public void updateSignLevel(String ids, Integer level) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updateSignLevel(ids, level);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("updateSignLevel 1:" + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("updateSignLevel 2:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Same pattern as updateModelPPA, applied to the communication mean.
	 */
	public void updateCommunicationMean(String ids, String mean) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updateCommunicationMean(ids, mean);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("updateCommunicationMean 1:" + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("updateCommunicationMean 2:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Runs one pass over the GPRS command buffer. Expired commands are deleted first, and for
	 * receptor id 4 the central's protocol is told that each one failed. Then the pending commands
	 * are fetched and marked through updateCommands, and that marking is committed before anything
	 * is sent, so a send failure does not undo it. Finally each command goes to its central's
	 * protocol.
	 */
	public void processCommandsInBuffer() throws Exception {
		IDAOCommand dao = null;
		Connection con = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			List<CommandBufferEntry> expiredCommands = dao.getExpiredCommands();
			for (CommandBufferEntry command : expiredCommands) {
				// Only the id and company are filled in, and that is all the protocol lookup
				// receives.
				Central central = new Central();
				central.setId(command.getIdCentral());
				central.setIdCompany(command.getIdCompany());
				Protocol prot = TcpProtocol.getCentralProtocol(central);
				// Only receptor id 4 gets a failure notification, and any exception from building
				// or sending it is discarded.
				switch (command.getIdReceptor()) {
				case 4:
					if (prot != null) {
						try {
							PegasusCommand pc = new PegasusCommand(command.getCommand().getCommand());
							((PegasusProtocol) prot).notifyCommandExecutionFailure(pc);
						} catch (Exception er) {
						}
					}
				}
			}
			// The expired rows are deleted whether or not their notification succeeded.
			dao.deleteCommands(expiredCommands);

			List<CommandBufferEntry> list = dao.getCommands();
			dao.updateCommands(list);

			con.commit();

			for (CommandBufferEntry command : list) {
				Central central = new Central();
				central.setId(command.getIdCentral());
				central.setIdCompany(command.getIdCompany());
				Protocol prot = TcpProtocol.getCentralProtocol(central);
				String cmd = command.getCommand().getCommand();

				// Commands with file content get ";" plus the buffer id appended, so command "ABC"
				// with id 57 is sent as "ABC;57".
				if (command.getFileContent() != null) {
					cmd += ";" + command.getId();
				}

				// Commands are sent only for receptor ids 4 and 16. Other ids, and centrals for
				// which getCentralProtocol returns null, are skipped; their rows have already been
				// marked and committed.
				if (prot != null) {
					switch (command.getIdReceptor()) {
					case 4:
						((PegasusProtocol) prot).sendCommandToGprsReception(command.getIdCentral(), cmd,
								command.getIdCompany());
						break;
					case 16:
						((PegasusV2TcpProtocol) prot).sendCommandToGprsReception(command.getIdCentral(), cmd,
								command.getIdCompany());
						break;
					}
				}
			}

		} catch (Exception e) {
			// An error whose message mentions BUFFER_COMANDOS_GPRS is rethrown as an SQLException
			// without a rollback. Any other error is logged and rolled back, and the method
			// returns normally.
			if (e.getMessage() != null && e.getMessage().indexOf("BUFFER_COMANDOS_GPRS") > -1) {
				throw new SQLException(e);
			}
			LOGGER.error("GPFCD58: " + LogUtils.getExceptionMessage(e));
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException re) {
				LOGGER.error("GPFCD59: " + LogUtils.getExceptionMessage(re));
			}
		} finally {
			if (null != dao) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
					LOGGER.error("GPFCD60: " + LogUtils.getExceptionMessage(e));
				}
			}
		}

	}

	/**
	 * Deletes buffered commands for the given centrals. Errors are logged and rolled back, not
	 * thrown.
	 */
	public void deleteCommand(List<Central> list) {
		IDAOCommand dao = null;
		Connection con = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			dao.deleteCommand(list);
			con.commit();

		} catch (Exception e) {
			LOGGER.error("GPFCD61: " + LogUtils.getExceptionMessage(e));
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException re) {
				LOGGER.error("GPFCD62: " + LogUtils.getExceptionMessage(re));
			}
		} finally {
			if (null != dao) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
					LOGGER.error("GPFCD63: " + LogUtils.getExceptionMessage(e));
				}
			}
		}
	}

	/**
	 * Records a new last-try time for one buffered command. Errors are logged and rolled back, not
	 * thrown.
	 */
	public void updateLastTryDate(Long id) {
		IDAOCommand dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			dao.updateDataUltimaTentativa(id);
			con.commit();

		} catch (Exception e) {
			LOGGER.error("updateLastTryDate: " + LogUtils.getExceptionMessage(e));
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException re) {
				LOGGER.error("updateLastTryDate: " + LogUtils.getExceptionMessage(re));
			}
		} finally {
			if (null != dao) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
					LOGGER.error("updateLastTryDate: " + LogUtils.getExceptionMessage(e));
				}
			}
		}
	}

	/**
	 * Inserts one buffered command for the next processCommandsInBuffer pass. Errors are logged
	 * and rolled back, not thrown.
	 */
	public void insertCommand(CommandBufferEntry command) {
		IDAOCommand dao = null;
		Connection con = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			dao.insertCommand(command);
			con.commit();

		} catch (Exception e) {
			LOGGER.error("GPFCD64: " + LogUtils.getExceptionMessage(e));
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException re) {
				LOGGER.error("GPFCD65: " + LogUtils.getExceptionMessage(re));
			}
		} finally {
			if (null != dao) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (null != con) {
				try {
					con.close();
				} catch (SQLException e) {
					LOGGER.error("GPFCD66: " + LogUtils.getExceptionMessage(e));
				}
			}
		}

	}

	/**
	 * The same IMEI grouping query clientDisconnect uses. Errors are logged as GPFCD67 and return
	 * null.
	 */
	public List<Central> getCentralsSameImei(String idCentral, Long idCompany) {
		Connection con = null;
		List<Central> list = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.getCentralsSameImei(idCentral, idCompany);
		} catch (Exception ex) {
			LOGGER.error("GPFCD67: " + LogUtils.getExceptionMessage(ex));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				LOGGER.error("GPFCD68: " + LogUtils.getExceptionMessage(e));
			}
			if (dao != null)
				DAOPool.getInstance().returnDAO(dao);
		}
		return list;
	}

	/**
	 * The password counterpart of getCentralsSameImei, with the same null-on-error behaviour.
	 */
	public List<Central> getCentralsSamePassword(String idCentral, Long idCompany) {
		Connection con = null;
		List<Central> list = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			list = dao.getCentralsSamePassword(idCentral, idCompany);
		} catch (Exception ex) {
			LOGGER.error("GPFCD67: " + LogUtils.getExceptionMessage(ex));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				LOGGER.error("GPFCD71: " + LogUtils.getExceptionMessage(e));
			}
			if (dao != null)
				DAOPool.getInstance().returnDAO(dao);
		}
		return list;
	}

	/**
	 * Errors from the delete are logged and swallowed. Only a failure of con.close in the finally
	 * block, which is not wrapped in a try, can reach the caller.
	 */
	public void deleteAllCommands() throws Exception {
		IDAOCommand dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			dao.deleteAllCommands();
			con.commit();

		} catch (Exception e) {
			LOGGER.error("GPRSFacade.deleteAllComands: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Lookup errors are logged and the method returns null. A close failure still propagates.
	 */
	public List<GPRSResponse> getGPRSResponseByReceptorTypes(List<ReceptorType> receptorTypes) throws Exception {
		IDAOGPRSResponse dao = null;
		Connection con = null;
		List<GPRSResponse> list = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSResponse(con);
			list = dao.getByReceptorTypes(receptorTypes);
		} catch (Exception e) {
			LOGGER.error("GPRSFacade.getGPRSResponseByReceptorTypes: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (dao != null)
				DAOPool.getInstance().returnDAO(dao);
			if (con != null)
				con.close();
		}
		return list;
	}

	/**
	 * Insert errors are logged without a rollback and are not rethrown. A close failure
	 * propagates.
	 */
	public void insertGPRSResponse(GPRSResponse response) throws Exception {
		IDAOGPRSResponse dao = null;
		Connection con = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSResponse(con);
			dao.insert(response);
			con.commit();

		} catch (Exception e) {
			LOGGER.error("GPRSFacade.insertGPRSResponse: " + LogUtils.getExceptionMessage(e));

		} finally {
			if (dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Same error handling as insertGPRSResponse.
	 */
	public void deleteGPRSResponse() throws Exception {
		IDAOGPRSResponse dao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSResponse(con);
			dao.delete();
			con.commit();

		} catch (Exception e) {
			LOGGER.error("GPRSFacade.deleteGPRSResponse: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Uses the PPA protocol for every receptor type. Errors are logged and rethrown.
	 */
	public void generateSimCardIdentifierCommand(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowPPAProtocol();
			if (protocol != null) {
				protocol.generateSimCardIdentifierCommand(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPRSFacade.generateSimCardIdentifierCommand: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * centralsIds is passed to the DAO as one string. Errors are logged and rethrown.
	 */
	public void updateSimCardIdentifier(String centralsIds, String simCard) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updateSimCardIdentifier(centralsIds, simCard);
			con.commit();
		} catch (Exception e) {
			LOGGER.error("updateSimCardIdentifier 1:" + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("updateSimCardIdentifier 2:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * The Command object goes to the ECP protocol's generic generateCommand.
	 */
	public void generateECPCommand(Central central, Command command) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowECPProtocol();
			if (protocol != null) {
				protocol.generateCommand(central, command);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD88: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Same as generateECPCommand, but with the pooled JFL M300 protocol.
	 */
	public void generateJFLM300Command(Central central, Command command) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLM300Protocol();
			if (protocol != null) {
				protocol.generateCommand(central, command);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD89: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The type and the four command strings are forwarded unchanged.
	 */
	public void generateJFLActive20Command(Central central, String tipo, String cmd1, String cmd2, String cmd3,
			String cmd4) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLActive20Protocol();
			if (protocol != null) {
				protocol.generateJFLActive20Command(central, tipo, cmd1, cmd2, cmd3, cmd4);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD90: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * The parameter order differs from the other command methods: the command type and number come
	 * before the central.
	 */
	public void generateJFLM300PlusCommand(MySecurityCommandType commandType, Integer partitionOrPgmNumber, Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLM300PlusProtocol();
			if (protocol != null) {
				protocol.generateJFLM300PlusCommand(commandType, partitionOrPgmNumber, central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD90: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
		
	}
	
	/**
	 * The Calendar is passed unchanged to the Active20 protocol.
	 */
	public void generateJFLActive20DateCommand(Central central, Calendar cal) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLActive20Protocol();
			if (protocol != null) {
				protocol.generateJFLActive20DateCommand(central, cal);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD91: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	public void generateJFLActive20InfoCommand(Central central) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLActive20Protocol();
			if (protocol != null) {
				protocol.generateJFLActive20InfoCommand(central);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD92: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}
	
	/**
	 * The prebuilt Active100 command object is forwarded unchanged.
	 */
	public void generateJFLActive100BusCommand(Central central, JflActive100AbstractCommand command) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowJFLActive100BusProtocol();
			if (protocol != null) {
				protocol.generateJFLActive100BusCommand(central, command);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD92: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * Returns the DAO's answer directly. Any exception is logged and rethrown after cleanup.
	 */
	public boolean isAmtMobileEnabled(Central central) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);

			return dao.isAmtMobileEnabled(central);

		} catch (Exception e) {
			LOGGER.error("updateSimCardIdentifier 1:" + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("updateSimCardIdentifier 2:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * Returns the central or null. A missing row and database errors are both logged as GPFCD93
	 * and not rethrown, despite the throws clause.
	 */
	public Central getCentralByIdCustomer(Long idCustomer) throws CentralNotFoundException {
		Connection con = null;
		IDAOCentral daoCentral = null;
		Central central = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			daoCentral = DAOPool.getInstance().borrowDAOCentral(con);
			central = daoCentral.getCentralByIdCustomer(idCustomer);
			if (central == null) {
				throw new CentralNotFoundException("GPFCD93: Central nï¿½o encontrada(CD_CLIENTE=" + idCustomer + ")");
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD93: " + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD93: " + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(daoCentral);
		}
		return central;
	}

	/**
	 * Writes the ICCID held on the central and commits. Errors are rethrown.
	 */
	public void updateICCID(Central central) throws Exception {
		Connection con = null;
		IDAOCentral dao = null;

		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);

			dao.updateICCID(central);

			con.commit();

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("GPFCD94:" + LogUtils.getExceptionMessage(e));
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}

	/**
	 * pgmCommand and pgmNumber are passed unchanged to the Vetti protocol.
	 */
	public void vettiPgmActivateDeactivateCommand(Central central, int pgmCommand, int pgmNumber) throws Exception {
		TcpProtocol protocol = null;
		try {
			protocol = ProtocolPool.getInstance().borrowVettiProtocol();
			if (protocol != null) {
				protocol.vettiPgmActivateDeactivateCommand(central, pgmCommand, pgmNumber);
			}
		} catch (Exception e) {
			LOGGER.error("GPFCD99: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}

	}

	/**
	 * Queues the command rather than sending it. The bytes built by ViaWebProtocol.buildCommand
	 * become the message of a type 8 row with protocol id 20 and port 0, carrying the central's
	 * customer and receptor instance. There is no explicit commit in this method; the connection
	 * goes to closeConnection from Facade.
	 */
	public void sendCommandToViaWeb(byte commandByteType, int partitionPgm, Central central, String password)
			throws Exception {
		IDAOGPRSReceptedData gprsDao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			gprsDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			ViaWebProtocol protocol = new ViaWebProtocol();
			GPRSReceptedData data = new GPRSReceptedData();
			data.setIdCentral(central.getId());
			data.setMessageType(8);
			data.setPort(0);
			data.setIdProtocol(20);
			data.setIdCompany(central.getIdCompany());
			data.setIdCustomer(central.getIdCustomer());
			data.setReceptorGPRSInstanceId(central.getReceptorGprsInstanceId());
			data.setMessage(protocol.buildCommand(commandByteType, partitionPgm, password, null));
			gprsDao.insertGPRSReceptedData(data);
		} catch (Exception e) {
			throw (e);
		} finally {
			DAOPool.getInstance().returnDAO(gprsDao);
			closeConnection(con);
		}
	}

	/**
	 * Builds a status request as a MySecurityCommand whose last argument is 0, with password,
	 * company and account set. It is turned into a row by ViawebGprsReceptedDataFactory, the
	 * central's instance id is set on it, and it is inserted like sendCommandToViaWeb, with no
	 * explicit commit.
	 */
	public void generateStatusViaWeb(Central central, String password) throws Exception {
		MySecurityCommand command = new MySecurityCommand(central.getIdCustomer(), MySecurityCommandType.STATUS,
				ReceptorType.VIAWEB, 0);
		command.setPassword(password);
		command.setCompanyId(central.getIdCompany());
		command.setAccount(central.getId());
		ViawebGprsReceptedDataFactory factory = new ViawebGprsReceptedDataFactory();
		GPRSReceptedData data = factory.getGprsReceptedData(command);
		data.setReceptorGPRSInstanceId(central.getReceptorGprsInstanceId());
		IDAOGPRSReceptedData gprsDao = null;
		Connection con = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			gprsDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			gprsDao.insertGPRSReceptedData(data);
		} catch (Exception e) {
			throw (e);
		} finally {
			DAOPool.getInstance().returnDAO(gprsDao);
			closeConnection(con);
		}
	}
	
	/**
	 * armType and partition are passed unchanged to generateArmByType. Errors are logged and
	 * rethrown.
	 */
	public void generateArmByType(Central central, Integer armType, Integer partition) throws Exception {
		TcpProtocol protocol = null;
		try {
			if (ReceptorType.INTELBRAS_8000.equals(central.getReceptorType())) {
				protocol = ProtocolPool.getInstance().borrowIntelbras8000Protocol();
			}
			protocol.generateArmByType(central, armType, partition);
		} catch (Exception e) {
			LOGGER.error("GPRSFacade.generateArmByType: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

	/**
	 * partitionDisarm is passed unchanged to generateDisarm. Errors are logged and rethrown.
	 */
	public void generateDisarm(Central central, Integer partitionDisarm) throws Exception {
		TcpProtocol protocol = null;
		try {
			if (ReceptorType.INTELBRAS_8000.equals(central.getReceptorType())) {
				protocol = ProtocolPool.getInstance().borrowIntelbras8000Protocol();
			}
			protocol.generateDisarm(central, partitionDisarm);
		} catch (Exception e) {
			LOGGER.error("GPRSFacade.generateDisarm: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (protocol != null) {
				ProtocolPool.getInstance().returnProtocol(protocol);
			}
		}
	}

}
