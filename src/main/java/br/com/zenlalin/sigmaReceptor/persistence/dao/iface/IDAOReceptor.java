/*
 * Manages Receptor records by id and by server port, and lists all companies. getReceptorByPort is
 * the only method here with no declared checked exception, while insert and update declare
 * PortAlreadyUsedException.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;

import java.util.List;

public interface IDAOReceptor extends IDAOBase {

    Receptor getReceptorByPort(Integer serverPort);

    public List<Receptor> getAllReceptors() throws Exception;

    public void insertReceptor(Receptor Receptor) throws PortAlreadyUsedException, Exception;

    public void updateReceptor(Receptor Receptor, Integer oldPort) throws PortAlreadyUsedException, Exception;

    public void deleteReceptor(Long receptorId) throws Exception;

    public List<Company> getAllCompanies() throws Exception;
}
