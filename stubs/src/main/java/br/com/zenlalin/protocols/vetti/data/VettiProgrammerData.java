// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti.data;

import br.com.zenlalin.protocols.vetti.PanelCommand;

/** A programmer frame (lead 0x02) sent by the panel; VettiProtocol relays the bytes it read. */
public class VettiProgrammerData extends PanelCommand {
}
