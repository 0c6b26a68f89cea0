/*
 * Holds one path string per branch and ProgrammerType; insert and update are separate methods, so
 * the caller chooses which one applies.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.enumeration.ProgrammerType;

public interface IDAOProgrammerPath extends IDAOBase{

    public String get(String branch, ProgrammerType type) throws Exception;

    public void insert(String branch, String path, ProgrammerType type) throws Exception;

    public void update(String branch, String path, ProgrammerType type) throws Exception;
}
