/*
 * Stores a panel image stream for a company, with one overload taking VisNapFile metadata and one
 * taking IntelbrasImage; DAOPool lends it through borrowDAOSystem5Image.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.protocols.visonic.VisNapFile;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasImage;

import java.io.ByteArrayInputStream;

public interface IPanelImageDAO extends IDAOBase {

    public void insertPanelImage(VisNapFile data, ByteArrayInputStream image, Long companyId) throws Exception;

	void insertPanelImage(IntelbrasImage data, ByteArrayInputStream image, Long companyId) throws Exception;
}
