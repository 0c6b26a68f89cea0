// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

/** A frame sent by the panel, as CommandParser reads it. */
public abstract class PanelCommand {
}
