/*
 * Platform-wide settings held in static state. The configuration folder comes from a system
 * property, and the per-tenant traceability versions come from a list that callers replace as a
 * whole. Each version getter scans that list in order for entries of the tenant and returns the
 * first non-null version of the requested type, falling back to V1 when none is found.
 */
package fr.quanenix.vitam.common;

import fr.quanenix.vitam.common.configuration.TenantTraceabilityVersionConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Platform-wide configuration.
 */
public final class VitamConfiguration {

    private static final String DEFAULT_TRACEABILITY_VERSION = "V1";
    private static final String CONFIG_FOLDER_PROPERTY = "vitam.config.folder";
    private static final String DEFAULT_CONFIG_FOLDER = "config";

    /**
     * Volatile and replaced by an immutable copy, so a reader sees either the old list or the new
     * one; it stays empty until set, which makes every version V1.
     */
    private static volatile List<TenantTraceabilityVersionConfiguration> tenantTraceabilityVersions = List.of();

    private VitamConfiguration() {
    }

    /**
     * @return the configuration folder: the system property vitam.config.folder, else "config"
     */
    public static String getVitamConfigFolder() {
        return System.getProperty(CONFIG_FOLDER_PROPERTY, DEFAULT_CONFIG_FOLDER);
    }

    public static void setTenantTraceabilityVersionConfiguration(
        List<TenantTraceabilityVersionConfiguration> configuration) {
        tenantTraceabilityVersions = List.copyOf(configuration);
    }

    public static String getLfcUnitTraceabilityVersion(Integer tenant) {
        return getTraceabilityVersion(tenant, TenantTraceabilityVersionConfiguration::getLfcUnitTraceabilityVersion);
    }

    public static String getLfcGotTraceabilityVersion(Integer tenant) {
        return getTraceabilityVersion(tenant, TenantTraceabilityVersionConfiguration::getLfcGotTraceabilityVersion);
    }

    public static String getLogbookOperationTraceabilityVersion(Integer tenant) {
        return getTraceabilityVersion(tenant,
            TenantTraceabilityVersionConfiguration::getLogbookOperationTraceabilityVersion);
    }

    private static String getTraceabilityVersion(Integer tenant,
        Function<TenantTraceabilityVersionConfiguration, String> version) {
        // Example: with entries (1, V2, null, null) then (1, V5, V3, null), tenant 1 gets V2 for
        // units, V3 for object groups and V1 for logbook operations. Objects.equals lets a null
        // tenant match an entry whose tenant is null.
        return tenantTraceabilityVersions.stream()
            .filter(configuration -> Objects.equals(configuration.getTenant(), tenant))
            .map(version)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(DEFAULT_TRACEABILITY_VERSION);
    }
}
