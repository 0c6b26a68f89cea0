/*
 * Declares access to the command buffer. It reads pending and expired CommandBufferEntry lists,
 * inserts one entry, and updates or deletes entries in bulk by list. It also deletes commands for
 * panels given as Central objects, clears everything, and works on a single entry through a Long
 * code.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandBufferEntry;

import java.util.List;

public interface IDAOCommand extends IDAOBase{

	public List<CommandBufferEntry> getCommands() throws Exception;
	public List<CommandBufferEntry> getExpiredCommands() throws Exception;
	public void insertCommand(CommandBufferEntry commandBufferEntry) throws Exception;
	public void updateCommands(List<CommandBufferEntry> listCommands) throws Exception;
	public void deleteCommands(List<CommandBufferEntry> commands) throws Exception;
	public void deleteCommand(List<Central> centraisComComandosExpirados) throws Exception;
	public byte[] getFile(Long code) throws Exception;
	public void deleteAllCommands() throws Exception;
	public void updateDataUltimaTentativa(Long codigo) throws Exception;
	/**
	 * Declared without public, but interface methods are implicitly public.
	 */
	void deleteCommandById(Long codigo) throws Exception;
	
}
