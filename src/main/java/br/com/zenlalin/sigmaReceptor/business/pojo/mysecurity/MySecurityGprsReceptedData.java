/*
 * Wraps a MySecurityCommand and a message as GPRSReceptedData.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;

public class MySecurityGprsReceptedData extends GPRSReceptedData{
    
    /**
     * Copies account, company and client from the command, and fixes message type 8 and port 0.
     */
    public MySecurityGprsReceptedData(MySecurityCommand command, String message, Integer idProtocol) {
        super.setIdCentral(command.getAccount());
        super.setMessage(message);
        super.setMessageType(8);
        super.setPort(0);
        super.setIdProtocol(idProtocol);
        super.setIdCompany(command.getCompanyId());
        super.setIdCustomer(command.getClientId());
    }
}
