/*
 * Audit request as received: a traceability type, plus an optional date range as text, version,
 * threshold and log level. The helper validates it and rewrites its dates in place, so after
 * validation both dates are full date-times.
 */
package fr.quanenix.vitam.common.model.traceability.chainaudit;

/**
 * Request of a traceability chain audit.
 */
public class TraceabilityChainAuditRequest {

    /**
     * Level of the audit's report.
     */
    public enum LogLevel {
        INFO,
        WARNING,
        ERROR
    }

    private TraceabilityType type;
    /**
     * Accepts yyyy-MM-dd or a date-time; a null start becomes the epoch, and an end after now
     * becomes now.
     */
    private String startDate;
    private String endDate;
    private String version;
    /**
     * Boxed, so an unset threshold stays null and is left out of the event details.
     */
    private Integer threshold;
    private LogLevel logLevel;

    public TraceabilityType getType() {
        return type;
    }

    public void setType(TraceabilityType type) {
        this.type = type;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
