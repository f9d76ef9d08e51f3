package fr.quanenix.vitam.common.model.traceability.chainaudit;

/**
 * Status of a traceability operation in a chain audit.
 */
public enum TraceabilityProcessStatus {
    OK,
    WARNING,
    EMPTY,
    CONCURRENT_OPERATION,
    DEAD,
    ABORTED,
    KO_INVALID_DATA,
    IN_PROGRESS,
    PAUSED
}
