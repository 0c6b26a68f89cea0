package br.com.zenlalin.sigmaReceptor.business.pojo;

import java.util.Objects;

/**
 * A company (EMPRESA). Equal by id, shown by its name.
 */
public class Company {

	private final Long id;
	private final String name;

	public Company(Long id, String name) {
		this.id = id;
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
