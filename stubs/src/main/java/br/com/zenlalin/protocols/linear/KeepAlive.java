package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: the panel's keep-alive. */
public class KeepAlive extends ClientCommand {
}
