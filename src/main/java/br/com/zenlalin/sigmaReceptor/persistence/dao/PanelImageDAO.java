/*
 * Stores panel images in SYSTEM_5_IMAGEM under a unique id and a file number, for two message
 * types. Each insert overload first asks imageNotExists about the same pair. It writes the byte
 * stream only when no row matches; otherwise it logs and skips. Both overloads then close the
 * connection from getConnection, so a new one must be set before this instance is used again.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.protocols.visonic.VisNapFile;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasImage;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IPanelImageDAO;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PanelImageDAO extends DAOBase implements IPanelImageDAO {

	private static final Logger LOGGER = LogManager.getLogger();
	
	public PanelImageDAO() {
	}

	public PanelImageDAO(Connection con) {
		super(con);
	}

	@Override
	public void insertPanelImage(VisNapFile receiveImage, ByteArrayInputStream bis, Long companyId) throws Exception{
	
		// getCurrentProgress is a String that is parsed to int here and again for the insert. A
		// non-numeric value throws NumberFormatException before any query runs.
		if (imageNotExists(Integer.parseInt(receiveImage.getCurrentProgress()), receiveImage.getEvtRef())) {
			PreparedStatement pstmt = null;
	
			try {
				pstmt = getConnection()
						.prepareStatement(" INSERT INTO SYSTEM_5_IMAGEM (CD_SYSTEM_5_IMAGEM_UNIQUE_ID, NU_ARQUIVO, BL_IMAGEM, DT_IMAGEM, SOURCE) values (?, ?, ?, getDate(), 2)");
				pstmt.setString(1, receiveImage.getEvtRef());
				pstmt.setInt(2, Integer.parseInt(receiveImage.getCurrentProgress()));
				// The stream is bound without a length, so the driver reads it to its end.
				pstmt.setBinaryStream(3, bis);
				pstmt.execute();
			} catch (SQLException e) {
				LOGGER.error("S5ID001" + e.getMessage());
				// SQL errors log S5ID001 and other errors log S5ID002. Both are rethrown wrapped
				// in a new Exception, and the finally block closes the statement as they
				// propagate.
				throw new Exception(e);
			}catch( Exception ex ){
				LOGGER.error("S5ID002" + ex.getMessage());
				throw new Exception(ex);
			}finally {
				if (pstmt != null) pstmt.close();
			}
		}else{
			LOGGER.info("System 5 image with Unique ID \"" + receiveImage.getEvtRef() +  "\" and file numer \"" + receiveImage.getCurrentProgress() + " already exists and will not be inserted twice.");
		}

		// Reached after an insert or a skip, but not after a thrown error. An SQLException from
		// closing is ignored, so it cannot turn a stored image into a failure.
		try {
			if (!getConnection().isClosed()) getConnection().close();
		} catch (SQLException e) {
			//nÃ£o fazer nada
		} 
	}

	@Override
	public void insertPanelImage(IntelbrasImage receiveImage, ByteArrayInputStream bis, Long companyId) throws Exception
	{
		// The key comes from getEventId and the int getCurrentImage, so nothing is parsed here,
		// and this path writes SOURCE 3.
		if (imageNotExists(receiveImage.getCurrentImage(), receiveImage.getEventId())) {
			PreparedStatement pstmt = null;
	
			try {
				pstmt = getConnection()
						.prepareStatement(" INSERT INTO SYSTEM_5_IMAGEM (CD_SYSTEM_5_IMAGEM_UNIQUE_ID, NU_ARQUIVO, BL_IMAGEM, DT_IMAGEM, SOURCE) values (?, ?, ?, getDate(), 3)");
				pstmt.setString(1, receiveImage.getEventId());
				pstmt.setInt(2, receiveImage.getCurrentImage());
				pstmt.setBinaryStream(3, bis);
				pstmt.execute();
			} catch (SQLException e) {
				LOGGER.error("IPID001" + e.getMessage());
				throw new Exception(e);
			}catch( Exception ex){
				LOGGER.error("IPID002" + ex.getMessage());
				throw new Exception(ex);
			}finally {
				if (pstmt != null) pstmt.close();
			}
		}else{
			LOGGER.info("Intelbras 8000 image with Unique ID \"" + receiveImage.getEventId() +  "\" and file numer \"" + receiveImage.getCurrentImage() + " already exists and will not be inserted twice.");
		}

		try {
			if (!getConnection().isClosed()) getConnection().close();
		} catch (SQLException e) {
			//nÃ£o fazer nada
		}
	}

	/**
	 * Returns true only when COUNT for the pair is 0. For example, uniqueId "A" with file 1
	 * already stored counts 1 and gives false. WITH(NOLOCK) lets SQL Server read without taking
	 * shared locks.
	 */
	private boolean imageNotExists(int fileNumber, String uniqueId) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			
			pstmt = getConnection().prepareStatement("SELECT COUNT(CD_SYSTEM_5_IMAGEM) IMAGE_EXISTS FROM SYSTEM_5_IMAGEM WITH(NOLOCK) WHERE CD_SYSTEM_5_IMAGEM_UNIQUE_ID = ? AND NU_ARQUIVO = ?");
			pstmt.setString(1, uniqueId);
			pstmt.setInt(2, fileNumber);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) == 0;
			}
			// COUNT without GROUP BY always returns one row. This fallback would treat a missing
			// row as an image that is already stored.
			return false;

		} catch (Exception e) {
			LOGGER.error("S5ID003: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			releaseResources(rs, pstmt);
		}
	}
	
	private void releaseResources(ResultSet rs, Statement pstmt)
			throws SQLException {
		if (rs != null)
			rs.close();
		if (pstmt != null)
			pstmt.close();
	}
}
