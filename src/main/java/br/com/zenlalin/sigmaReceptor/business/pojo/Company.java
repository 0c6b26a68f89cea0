package br.com.zenlalin.sigmaReceptor.business.pojo;

import java.util.Objects;

/**
 * A company (EMPRESA). Equal by id, shown by its name. Id 0 (the "all companies" choice, and a NULL CD_EMPRESA read
 * with getLong) is kept as null, the "all companies" that the protocols and the account look-ups test for.
 */
public class Company {

	private final Long id;
	private final String name;

	public Company(Long id, String name) {
		// Only an id of exactly 0 is mapped. new Company(0L, name) has a null id, and it equals
		// every other company whose id is null.
		this.id = id != null && id == 0 ? null : id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Company && Objects.equals(id, ((Company) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return name;
	}
}
