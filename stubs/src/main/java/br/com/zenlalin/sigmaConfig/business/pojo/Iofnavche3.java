// Stand-in for the maker's Sigma configuration library: licence-key data that names the licensed client. No key
// format is implemented (no key ships with this project), so nothing creates one.
package br.com.zenlalin.sigmaConfig.business.pojo;

public abstract class Iofnavche3 extends Iofnavche {

    public abstract int getNumCliente();
}
