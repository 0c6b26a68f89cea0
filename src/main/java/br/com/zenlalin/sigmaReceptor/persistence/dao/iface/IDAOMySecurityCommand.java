/*
 * Persistence contract for MySecurity commands: list those not yet sent for an instance name, mark
 * one as sent, and store a command response; DAOPool lends it under this interface's name.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public interface IDAOMySecurityCommand extends IDAOBase {

    void updateMySecurityCommandResponse(MySecurityCommandResponse cmdResponse) throws SQLException, IOException;

    List<MySecurityCommand> getNotSentCommands(String instanceName) throws SQLException;

    void markAsSent(MySecurityCommand command) throws SQLException;

}
