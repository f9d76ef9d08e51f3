/*
 * Mutable bean holding what a chain audit learns about one traceability operation: its identity
 * and type, and the status computed for it. It also holds the logbook and actual outcomes and its
 * run dates. From its event details it takes the secured window, the link to the previous
 * operation, the digest, file, hash, element count and timestamp token. Fields start null, or 0
 * for the element count, and are filled only through setters. Readers must therefore expect null
 * wherever the parser found nothing, as for an empty or unfinished operation.
 */
package fr.quanenix.vitam.common.model.traceability.chainaudit;

import fr.quanenix.vitam.common.digest.DigestType;

import java.time.LocalDateTime;

/**
 * One traceability operation, as a chain audit reads it from the logbook.
 */
public class LogbookTraceabilityOperationEntry {

    private String operationId;
    private TraceabilityType operationType;
    /**
     * Chosen by the parser from the operation's events, dates and run state rather than copied
     * from one logbook field.
     */
    private TraceabilityProcessStatus status;
    private LocalDateTime startDate;
    /**
     * Taken from the operation's last persisted date; the helper tests expect it to be null while
     * the operation is in progress.
     */
    private LocalDateTime endDate;
    /**
     * Set even for an unfinished operation whose endDate is still null.
     */
    private LocalDateTime exportDate;
    /**
     * Outcome of the final step event as the logbook records it.
     */
    private String logbookOutcome;
    /**
     * Outcome of the work itself: a final OK over a WARNING build step gives logbookOutcome OK and
     * actualOutcome WARNING.
     */
    private String actualOutcome;
    /**
     * Bounds of the secured window, read from StartDate and EndDate of the event details; parsing
     * refuses an end that is not after the start or that is too late against the persisted date.
     */
    private LocalDateTime traceabilityStartDate;
    private LocalDateTime traceabilityEndDate;
    /**
     * Link to the operation this one chains to, read from PreviousLogbookTraceabilityDate and
     * PreviousLogbookOperationId.
     */
    private LocalDateTime previousLogbookTraceabilityDate;
    private String previousLogbookOperationId;
    /**
     * Read by enum constant name, such as SHA512.
     */
    private DigestType digestAlgorithm;
    private String fileName;
    private String traceabilityHash;
    /**
     * Primitive, so it reads 0 when the details give no count.
     */
    private long numberOfElements;
    private String traceabilityTimestampToken;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public TraceabilityType getOperationType() {
        return operationType;
    }

    public void setOperationType(TraceabilityType operationType) {
        this.operationType = operationType;
    }

    public TraceabilityProcessStatus getStatus() {
        return status;
    }

    public void setStatus(TraceabilityProcessStatus status) {
        this.status = status;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }

    public LocalDateTime getExportDate() {
        return exportDate;
    }

    public void setExportDate(LocalDateTime exportDate) {
        this.exportDate = exportDate;
    }

    public String getLogbookOutcome() {
        return logbookOutcome;
    }

    public void setLogbookOutcome(String logbookOutcome) {
        this.logbookOutcome = logbookOutcome;
    }

    public String getActualOutcome() {
        return actualOutcome;
    }

    public void setActualOutcome(String actualOutcome) {
        this.actualOutcome = actualOutcome;
    }

    public LocalDateTime getTraceabilityStartDate() {
        return traceabilityStartDate;
    }

    public void setTraceabilityStartDate(LocalDateTime traceabilityStartDate) {
        this.traceabilityStartDate = traceabilityStartDate;
    }

    public LocalDateTime getTraceabilityEndDate() {
        return traceabilityEndDate;
    }

    public void setTraceabilityEndDate(LocalDateTime traceabilityEndDate) {
        this.traceabilityEndDate = traceabilityEndDate;
    }

    public LocalDateTime getPreviousLogbookTraceabilityDate() {
        return previousLogbookTraceabilityDate;
    }

    public void setPreviousLogbookTraceabilityDate(LocalDateTime previousLogbookTraceabilityDate) {
        this.previousLogbookTraceabilityDate = previousLogbookTraceabilityDate;
    }

    public String getPreviousLogbookOperationId() {
        return previousLogbookOperationId;
    }

    public void setPreviousLogbookOperationId(String previousLogbookOperationId) {
        this.previousLogbookOperationId = previousLogbookOperationId;
    }

    public DigestType getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(DigestType digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTraceabilityHash() {
        return traceabilityHash;
    }

    public void setTraceabilityHash(String traceabilityHash) {
        this.traceabilityHash = traceabilityHash;
    }

    public long getNumberOfElements() {
        return numberOfElements;
    }

    public void setNumberOfElements(long numberOfElements) {
        this.numberOfElements = numberOfElements;
    }

    public String getTraceabilityTimestampToken() {
        return traceabilityTimestampToken;
    }

    public void setTraceabilityTimestampToken(String traceabilityTimestampToken) {
        this.traceabilityTimestampToken = traceabilityTimestampToken;
    }
}
