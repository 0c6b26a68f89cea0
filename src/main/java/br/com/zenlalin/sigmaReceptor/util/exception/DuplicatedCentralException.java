package br.com.zenlalin.sigmaReceptor.util.exception;

/**
 * This exception is thrown in case we try to insert a Central that already exists in database.
 *
 */
public class DuplicatedCentralException extends Exception {
}
