/*
 * Stores a programmer path with insert, replaces it with update for the same host and
 * ProgrammerType, and reads it back with get. The latest value comes back for that exact pair, and
 * null comes back when either the host or the type differs.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.enumeration.ProgrammerType;

import org.junit.jupiter.api.Test;

class ProgrammerPathFacadeTest {

	// the programmer software's path, kept per host and per programmer
	@Test
	void pathIsKeptPerHostAndProgrammer() throws Exception {
		DatabaseTestSupport.open();
		ProgrammerPathFacade facade = new ProgrammerPathFacade();
		facade.insert("host-36", "C:\\JFL\\programmer.exe", ProgrammerType.JFL);
		facade.update("host-36", "D:\\JFL\\programmer.exe", ProgrammerType.JFL);
		assertEquals("D:\\JFL\\programmer.exe", facade.get("host-36", ProgrammerType.JFL));
		assertNull(facade.get("host-36", ProgrammerType.VETTI));
		assertNull(facade.get("host-37", ProgrammerType.JFL));
	}
}
