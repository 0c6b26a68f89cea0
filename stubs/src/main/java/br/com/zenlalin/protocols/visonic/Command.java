package br.com.zenlalin.protocols.visonic;

/** Stand-in for the maker's Visonic vis_nap library: written from its callers in this program. One message of a panel. */
public abstract class Command {
}
