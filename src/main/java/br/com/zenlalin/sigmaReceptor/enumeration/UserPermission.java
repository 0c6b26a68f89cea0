package br.com.zenlalin.sigmaReceptor.enumeration;

/**
 * Permissions of a GPRS receiver user (UsuarioGprs); the receiver's own user has them all.
 */
public enum UserPermission {
	/**
	 * ConnectionPanel checks SEND_COMMAND before any command and DISCONNECT_CENTRAL before
	 * disconnecting.
	 */
	SEND_COMMAND,
	DISCONNECT_CENTRAL
}
