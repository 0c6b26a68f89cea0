// Stand-in for the maker's Sigma configuration library: licence-key data (base of the key formats).
package br.com.zenlalin.sigmaConfig.business.pojo;

public class Iofnavche {
}
