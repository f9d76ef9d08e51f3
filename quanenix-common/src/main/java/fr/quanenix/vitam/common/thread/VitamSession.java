package fr.quanenix.vitam.common.thread;

/**
 * What a thread works for: its tenant.
 */
public class VitamSession {

    private Integer tenantId;

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }
}
