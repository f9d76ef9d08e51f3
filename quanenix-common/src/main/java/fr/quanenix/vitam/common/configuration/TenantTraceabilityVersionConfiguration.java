/*
 * Immutable holder of one tenant's traceability versions for units, object groups and logbook
 * operations; VitamConfiguration matches entries by tenant and treats a null version as absent,
 * falling back to V1. Values are stored as given. VERSION_PATTERN describes the form V followed by
 * a number without a leading zero, such as V1 or V12.
 */
package fr.quanenix.vitam.common.configuration;

import java.util.regex.Pattern;

/**
 * The traceability versions of one tenant, for each traceability type. A version left null is V1.
 */
public class TenantTraceabilityVersionConfiguration {

    /**
     * V1, V2, V3, etc.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("V[1-9][0-9]*");

    private final Integer tenant;
    private final String lfcUnitTraceabilityVersion;
    private final String lfcGotTraceabilityVersion;
    private final String logbookOperationTraceabilityVersion;

    public TenantTraceabilityVersionConfiguration(Integer tenant, String lfcUnitTraceabilityVersion,
        String lfcGotTraceabilityVersion, String logbookOperationTraceabilityVersion) {
        this.tenant = tenant;
        this.lfcUnitTraceabilityVersion = lfcUnitTraceabilityVersion;
        this.lfcGotTraceabilityVersion = lfcGotTraceabilityVersion;
        this.logbookOperationTraceabilityVersion = logbookOperationTraceabilityVersion;
    }

    public Integer getTenant() {
        return tenant;
    }

    public String getLfcUnitTraceabilityVersion() {
        return lfcUnitTraceabilityVersion;
    }

    public String getLfcGotTraceabilityVersion() {
        return lfcGotTraceabilityVersion;
    }

    public String getLogbookOperationTraceabilityVersion() {
        return logbookOperationTraceabilityVersion;
    }
}
