/*
 * Collects centrals whose GPRS connection status changed and writes them to the database in
 * batches every two seconds. Callers add centrals through addBatch on the shared instance from
 * getInstance. Under the instance lock, run swaps the pending list for a fresh one, then sends one
 * JDBC batch update for the list it took and commits.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLCentral;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateStatusThread extends Thread {

	static Logger LOGGER = LogManager.getLogger();

	List<Central> list = Collections.synchronizedList(new ArrayList<Central>());

	static UpdateStatusThread _instance = null;

	/**
	 * Synchronized on the instance, which is the same lock run takes when it swaps lists, so each
	 * added central lands either in the list being written or in the next one.
	 */
	public synchronized void addBatch(Central central) {
		this.list.add(central);
	}

	@Override
	public void run() {
		Connection con = null;
		PreparedStatement pstmt = null;
		while (true) {
			try {
				List<Central> batchList;
				// Swapping the list rather than clearing it lets addBatch keep adding while the
				// taken list is written outside the lock.
				synchronized (this) {
					batchList = this.list;
					this.list = Collections.synchronizedList(new ArrayList<Central>());
				}

				con = DataBaseConnectionPool.getConnection();
				pstmt = con.prepareStatement(SQLCentral.udpateGPRSConnectionStatus2());

				for (Central central : batchList) {
					if (central.getKeepAliveFailure() != null) {
						pstmt.setTimestamp(1, new Timestamp(central.getKeepAliveFailure().getTime()));
					} else {
						// A missing keep-alive failure time is written as SQL NULL.
						pstmt.setNull(1, java.sql.Types.DATE);
					}

					// The status is true when it is unset or equal to 1, and false for any other
					// value.
					pstmt.setBoolean(2,
							central.getStatusConexaoGPRS() == null || central.getStatusConexaoGPRS() == 1);
					pstmt.setString(3, central.getId());
					if (central.getIdCompany() != null) {
						pstmt.setLong(4, central.getIdCompany().longValue());
					} else {
						pstmt.setLong(4, -5L); // fallback id when the central has no company
					}

					pstmt.addBatch();
				}

				// All rows are sent and committed together; if this round fails, the error is
				// logged and the taken centrals are not added back to the pending list.
				pstmt.executeBatch();
				con.commit();
			} catch (Exception e) {
				LOGGER.error("UpdateStatusThread.run: " + LogUtils.getExceptionMessage(e));
			} finally {
				// The statement and connection are closed after every round, and errors while
				// closing are ignored.
				try {
					if (pstmt != null) {
						pstmt.close();
					}
					if (con != null) {
						con.close();
					}
				} catch (SQLException e) {

				}
			}
			try {
				sleep(2000);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Creates the single shared instance on first use; the method is synchronized, so concurrent
	 * callers get the same object.
	 */
	public static synchronized UpdateStatusThread getInstance() {
		if (_instance == null) {
			_instance = new UpdateStatusThread();
		}
		return _instance;
	}

}
