// Stand-in for the maker's Sigma configuration library: the licence key could not be read.
package br.com.zenlalin.sigmaConfig.exception;

public class LeituraChaveException extends Exception {

    private static final long serialVersionUID = 1L;

    public LeituraChaveException(String message) {
        super(message);
    }
}
