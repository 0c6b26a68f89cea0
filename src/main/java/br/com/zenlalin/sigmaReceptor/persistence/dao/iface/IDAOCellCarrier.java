/*
 * Finds a cell carrier's Long id by name, or inserts a carrier by name and returns a Long.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import java.sql.SQLException;

public interface IDAOCellCarrier extends IDAOBase {

	Long getCellCarrierIdByName(String name) throws Exception;
	
	Long insertCellCarrier(String name) throws SQLException;
}
