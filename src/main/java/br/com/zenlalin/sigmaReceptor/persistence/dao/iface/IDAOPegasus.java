/*
 * Reads Pegasus records scoped by a company id, singly or as lists, each in a plain and a central
 * variant. It also lists associations without any company filter, saves or updates an association
 * with a central id and a validity date, and deletes one for a panel.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;

import java.util.Date;
import java.util.List;

public interface IDAOPegasus extends IDAOBase {

    public Pegasus get(Integer id, Integer companyId) throws Exception;

    public Pegasus getPegasusCentral(Integer id,  Integer companyId) throws Exception;

    public List<Pegasus> list(Integer companyId) throws Exception;

    public List<Pegasus> listPegasusCentral(Integer companyId) throws Exception;

    public List<Pegasus> listAssoc() throws Exception;

    public List<Pegasus> listAssocPegasusCentral() throws Exception;

    public void saveOrUpdateAssoc(Pegasus pegasus, Integer centralID, Date validade) throws Exception;

    public void deleteAssoc(Pegasus pegasus, Integer panel) throws Exception;
}
