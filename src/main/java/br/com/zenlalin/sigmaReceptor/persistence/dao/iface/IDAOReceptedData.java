/*
 * Writes received data either as accepted or as refused, with an integer refusal type carried
 * alongside the refused record.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;

import java.sql.SQLException;

public interface IDAOReceptedData extends IDAOBase {

    void insertReceptedData(ReceptedData data) throws SQLException;

    void insertRefusedData(ReceptedData data, int refuseType) throws SQLException, Exception;
}
