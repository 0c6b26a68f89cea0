/*
 * Immutable map key that pairs an account with a company id; two keys match only when both parts
 * are equal.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import java.util.Objects;

/**
 * Key of a DSC Fibro transmitter: its account within the receptor's company.
 */
public final class DscAccountIdentifier {

    private final String account;
    private final Long companyId;

    public DscAccountIdentifier(String account, Long companyId) {
        this.account = account;
        this.companyId = companyId;
    }

    public String getAccount() {
        return account;
    }

    public Long getCompanyId() {
        return companyId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DscAccountIdentifier)) {
            return false;
        }
        DscAccountIdentifier other = (DscAccountIdentifier) obj;
        // Nulls compare equal to nulls, so ("1234", null) matches only another ("1234", null),
        // never ("1234", 5).
        return Objects.equals(account, other.account) && Objects.equals(companyId, other.companyId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal keys always give the same hash.
        return Objects.hash(account, companyId);
    }

}
