/*
 * Validates and normalizes traceability chain audit requests, and turns each logbook operation
 * document of a traceability run into an optional audit entry. parseEntry checks the required
 * fields and maps evType to a TraceabilityType. It takes the final outcome from the closing event
 * and a worst outcome from all events, then classifies the run into a TraceabilityProcessStatus.
 * Completed OK or WARNING runs have their evDetData parsed and checked against a target version,
 * empty runs are version-checked from their build event, and failed or unfinished runs get a bare
 * entry. The target version comes from the request or, when absent, from per-tenant configuration;
 * the class holds only constants and a logger.
 */
package fr.quanenix.vitam.common.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.quanenix.vitam.common.LocalDateUtil;
import fr.quanenix.vitam.common.ParametersChecker;
import fr.quanenix.vitam.common.VitamConfiguration;
import fr.quanenix.vitam.common.configuration.TenantTraceabilityVersionConfiguration;
import fr.quanenix.vitam.common.digest.DigestType;
import fr.quanenix.vitam.common.exception.BadRequestException;
import fr.quanenix.vitam.common.exception.InvalidParseOperationException;
import fr.quanenix.vitam.common.json.JsonHandler;
import fr.quanenix.vitam.common.logging.VitamLogger;
import fr.quanenix.vitam.common.logging.VitamLoggerFactory;
import fr.quanenix.vitam.common.model.traceability.chainaudit.LogbookTraceabilityOperationEntry;
import fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityChainAuditRequest;
import fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityProcessStatus;
import fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityType;
import fr.quanenix.vitam.common.thread.VitamThreadUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * UtilClass for LogbookTraceabilityOperationEntry
 */
public final class TraceabilityChainAuditHelper {

    /**
     * Keys of the flat JSON object that buildEvDetDataFromRequest builds from a request.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String TYPE = "type";
    private static final String VERSION = "version";

    private static final String THRESHOLD = "threshold";
    private static final String LOG_LEVEL = "logLevel";
    // LogbookOperation
    private static final String FIELD_EVENTS = "events";
    /**
     * Field names of a stored logbook operation and of its events; keys starting with '#' are
     * top-level metadata of the operation document.
     */
    private static final String FIELD_EV_DET_DATA = "evDetData";
    private static final String FIELD_ID = "#id";
    private static final String FIELD_EV_TYPE = "evType";
    private static final String STATUS_CODE_OK = "OK";
    private static final String FIELD_EV_DATE_TIME = "evDateTime";
    private static final String FIELD_LAST_PERSISTED_DATE = "#lastPersistedDate";
    private static final String STATUS_CODE_WARNING = "WARNING";
    private static final String STATUS_CODE_KO = "KO";
    // LfcTrace
    private static final String FIELD_START_DATE = "StartDate";
    /**
     * Keys read from the parsed evDetData of a traceability operation; lookups are case-sensitive,
     * so they must match the stored keys exactly.
     */
    private static final String FIELD_END_DATE = "EndDate";
    private static final String FIELD_FILE_NAME = "FileName";
    private static final String FIELD_NUMBER_OF_ELEMENTS = "NumberOfElements";
    private static final String FIELD_SECURISATION_VERSION = "SecurisationVersion";
    private static final String HASH = "Hash";
    private static final String TIME_STAMP_TOKEN = "TimeStampToken";
    private static final String FIELD_PREVIOUS_LOGBOOK_TRACEABILITY_DATE = "PreviousLogbookTraceabilityDate";
    private static final String FIELD_PREVIOUS_LOGBOOK_OPERATION_ID = "PreviousLogbookOperationId";
    private static final String FIELD_OUTCOME = "outcome";
    private static final String STATUS_CODE_FATAL = "FATAL";
    private static final String EV_TYPE_CHECK_CONCURRENT_WORKFLOW_LOCK = "CHECK_CONCURRENT_WORKFLOW_LOCK";
    private static final String EV_TYPE_BUILD_UNIT_LFC_TRACEABILITY = "BUILD_UNIT_LFC_TRACEABILITY";
    private static final String EV_TYPE_BUILD_OG_LFC_TRACEABILITY = "BUILD_OG_LFC_TRACEABILITY";
    /**
     * Margin that a run's secured end date must leave before the operation's last persisted date,
     * checked in extractTraceabilityData.
     */
    private static final Duration TEMPORIZATION_DELAY = Duration.ofMinutes(5);
    private static final String TENANT_ID_FIELD = "#tenant";
    /**
     * Marker text searched in the raw evDetData of a build event to recognize a lifecycle
     * traceability run that had nothing to secure.
     */
    private static final String NO_METADATA_ENTRIES_TO_SECURE = "No metadata entries to secure";
    private static final String DIGEST_ALGORITHM = "DigestAlgorithm";
    /**
     * Slack added to a limit before date comparisons, so small clock differences between servers
     * don't reject consistent operations.
     */
    private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofMinutes(2);

    private static final VitamLogger LOGGER = VitamLoggerFactory.getInstance(TraceabilityChainAuditHelper.class);

    /**
     * Checks the request and rewrites its start and end dates in place into the LocalDateUtil
     * formatted form. The start defaults to the epoch, and the end is clamped to the current time.
     * It throws BadRequestException on a null request or type, a malformed version, unparsable
     * dates, or an end before the start.
     */
    public static void validateAndAdaptChainAuditRequest(TraceabilityChainAuditRequest request)
        throws BadRequestException {
        ParametersChecker.checkParameter("Traceability Chain audit request not found.", request);
        ParametersChecker.checkParameter("Traceability type is mandatory ", request.getType());
        // A null version is allowed here; getTraceabilityVersion later resolves it from tenant
        // configuration.
        if (
            request.getVersion() != null &&
            !TenantTraceabilityVersionConfiguration.VERSION_PATTERN.matcher(request.getVersion()).matches()
        ) {
            throw new BadRequestException(
                "Version must follow the format V1, V2, V3, etc. Invalid version: " + request.getVersion()
            );
        }

        // The upper bound starts at now; a requested end can only lower it, never move it into the
        // future.
        LocalDateTime effectiveEndDate = LocalDateUtil.now();
        LocalDateTime startDate = null;
        if (request.getStartDate() != null) {
            try {
                // A value as long as "yyyy-MM-dd" (10 characters) is read as a day-only date; any
                // other length must be a full Mongo-formatted timestamp.
                if (request.getStartDate().length() == "yyyy-MM-dd".length()) {
                    startDate = LocalDateUtil.parseDate(request.getStartDate()).atStartOfDay();
                } else {
                    startDate = LocalDateUtil.parseMongoFormattedDate(request.getStartDate());
                }
            } catch (Exception e) {
                // Any parse failure, runtime ones included, is reported as a bad request with the
                // cause kept.
                throw new BadRequestException("Invalid start date", e);
            }
            request.setStartDate(LocalDateUtil.getFormattedDate(startDate));
        } else {
            // With no start date the lower bound is the epoch, so the audit covers everything up
            // to the end date.
            request.setStartDate(LocalDateUtil.getFormattedDate(LocalDateUtil.EPOCH));
        }

        if (request.getEndDate() != null) {
            try {
                LocalDateTime endDateTime;
                if (request.getEndDate().length() == "yyyy-MM-dd".length()) {
                    // A day-only end date covers the whole day, up to LocalTime.MAX.
                    endDateTime = LocalDateUtil.parseDate(request.getEndDate()).atTime(LocalTime.MAX);
                } else {
                    endDateTime = LocalDateUtil.parseMongoFormattedDate(request.getEndDate());
                }
                // Clamp: a future end date is ignored and now stays, while a past end date
                // replaces now.
                if (effectiveEndDate.isAfter(endDateTime)) {
                    effectiveEndDate = endDateTime;
                }
            } catch (Exception e) {
                throw new BadRequestException("Invalid end date", e);
            }
        }
        // The order check is skipped when the start defaulted to the epoch.
        if (startDate != null) {
            // The comparison uses the clamped end, so a start in the future is rejected even if
            // the requested end lies later still.
            if (effectiveEndDate.isBefore(startDate)) {
                throw new BadRequestException("EndDate is before StartDate");
            }
        }
        // The end date is written back even when none was supplied, so the request records the
        // instant that bounded this audit.
        request.setEndDate(LocalDateUtil.getFormattedDate(effectiveEndDate));
    }

    /**
     * Copies each non-null request field into a flat JSON object, storing enums by name. After
     * validateAndAdaptChainAuditRequest, both dates are present and already normalized.
     */
    public static ObjectNode buildEvDetDataFromRequest(TraceabilityChainAuditRequest request) {
        ObjectNode requestDataNode = JsonHandler.createObjectNode();
        if (!Objects.isNull(request.getType())) {
            requestDataNode.put(TYPE, request.getType().name());
        }
        if (!Objects.isNull(request.getStartDate())) {
            requestDataNode.put(START_DATE, request.getStartDate());
        }
        if (!Objects.isNull(request.getEndDate())) {
            requestDataNode.put(END_DATE, request.getEndDate());
        }
        if (!Objects.isNull(request.getVersion())) {
            requestDataNode.put(VERSION, request.getVersion());
        }
        if (!Objects.isNull(request.getThreshold())) {
            requestDataNode.put(THRESHOLD, request.getThreshold());
        }
        if (!Objects.isNull(request.getLogLevel())) {
            requestDataNode.put(LOG_LEVEL, request.getLogLevel().name());
        }
        return requestDataNode;
    }

    /**
     * Returns the explicit request version if set. Otherwise it returns the configured version for
     * the request type, for the tenant of the VitamSession bound to the calling thread.
     */
    public static String getTraceabilityVersion(TraceabilityChainAuditRequest traceabilityChainAuditRequest) {
        if (traceabilityChainAuditRequest.getVersion() != null) {
            return traceabilityChainAuditRequest.getVersion();
        }

        String traceabilityVersion;
        switch (traceabilityChainAuditRequest.getType()) {
            case UNIT:
                traceabilityVersion = VitamConfiguration.getLfcUnitTraceabilityVersion(
                    VitamThreadUtils.getVitamSession().getTenantId()
                );
                break;
            case OBJECT_GROUP:
                traceabilityVersion = VitamConfiguration.getLfcGotTraceabilityVersion(
                    VitamThreadUtils.getVitamSession().getTenantId()
                );
                break;
            case LOGBOOK_OPERATION:
                traceabilityVersion = VitamConfiguration.getLogbookOperationTraceabilityVersion(
                    VitamThreadUtils.getVitamSession().getTenantId()
                );
                break;
            default:
                throw new MatchException(null, null);
        }
        return traceabilityVersion;
    }

    // FIELD EXISTENCE
    private static void validateRequiredFields(JsonNode parent, String... fields) {
        // Throws IllegalArgumentException for the first listed field that is absent or JSON null;
        // any present value, even an empty string, passes.
        for (String field : fields) {
            JsonNode node = parent.get(field);
            if (node == null || node.isNull()) {
                throw new IllegalArgumentException("Missing or invalid field: " + field);
            }
        }
    }

    /**
     * Passes empty process-id sets, so an unfinished lifecycle run parsed this way is always
     * classified ABORTED.
     */
    public static Optional<LogbookTraceabilityOperationEntry> parseEntry(
        JsonNode logbookOperation,
        String traceabilityVersion
    ) throws InvalidParseOperationException {
        return parseEntry(logbookOperation, Collections.emptySet(), Collections.emptySet(), traceabilityVersion);
    }

    /**
     * Returns an empty Optional only when a completed OK, WARNING or EMPTY run was secured under a
     * different version than traceabilityVersion; every other classified run yields an entry. It
     * throws IllegalArgumentException for missing fields or inconsistent dates, and
     * InvalidParseOperationException when evType is not a traceability type.
     */
    public static Optional<LogbookTraceabilityOperationEntry> parseEntry(
        JsonNode logbookOperationNode,
        Set<String> activeOperations,
        Set<String> pausedOperations,
        String traceabilityVersion
    ) throws InvalidParseOperationException {
        // validating root level fields

        validateRequiredFields(
            logbookOperationNode,
            FIELD_ID,
            FIELD_EV_TYPE,
            TENANT_ID_FIELD,
            FIELD_EV_DATE_TIME,
            FIELD_LAST_PERSISTED_DATE
        );

        // Every event must carry evType and outcome, because the outcome and status helpers read
        // both without null checks.
        if (logbookOperationNode.has(FIELD_EVENTS) && !logbookOperationNode.get(FIELD_EVENTS).isEmpty()) {
            for (JsonNode event : logbookOperationNode.get(FIELD_EVENTS)) {
                validateRequiredFields(event, FIELD_EV_TYPE, FIELD_OUTCOME);
            }
        }

        // An evType that TraceabilityType does not recognize means the document is not a
        // traceability operation at all.
        Optional<TraceabilityType> traceabilityTypeOpt =
            TraceabilityType.fromEvType(logbookOperationNode.get(FIELD_EV_TYPE).asText());

        if (traceabilityTypeOpt.isEmpty()) {
            throw new InvalidParseOperationException("Invalid logbook operation: " + logbookOperationNode);
        }

        TraceabilityType traceabilityType = traceabilityTypeOpt.get();
        final String id = logbookOperationNode.get(FIELD_ID).asText();
        // The operation's start is its evDateTime and its end is its #lastPersistedDate.
        final LocalDateTime startDate = LocalDateUtil.parseMongoFormattedDate(
            logbookOperationNode.get(FIELD_EV_DATE_TIME).asText()
        );
        final LocalDateTime endDate = LocalDateUtil.parseMongoFormattedDate(
            logbookOperationNode.get(FIELD_LAST_PERSISTED_DATE).asText()
        );

        // Rejects a start more than two minutes after the end; a start slightly after the end,
        // within that tolerance, is accepted.
        if (isAfterWithClockSkewTolerance(startDate, endDate)) {
            throw new IllegalArgumentException("Invalid operation '" + id + "' endDate must not be before startDate");
        }

        // Taken once, so the same instant decides whether a logbook run is still young enough to
        // be in progress and serves as the export date of unfinished entries.
        final LocalDateTime exportProcessInstant = LocalDateUtil.now();

        // A null logbookOutcome means the run did not close properly, and actualOutcome is then
        // null too.
        final String logbookOutcome = getLogbookFinalOutcome(logbookOperationNode, traceabilityType.getEvType());
        final String actualOutcome = computeActualOutcome(logbookOperationNode, logbookOutcome);

        Optional<LogbookTraceabilityOperationEntry> auditEntryOpt;
        final TraceabilityProcessStatus status;
        // A non-null outcome means a closing event exists, so status comes from outcomes;
        // otherwise it comes from whether the process is running, paused or too old.
        if (actualOutcome != null) {
            status = extractCompletedProcessStatus(logbookOperationNode, traceabilityType, actualOutcome);
        } else {
            status = extractUncompletedProcessStatus(
                traceabilityType,
                id,
                startDate,
                activeOperations,
                pausedOperations,
                exportProcessInstant
            );
        }

        // OK and WARNING need the full evDetData, and EMPTY needs only a version check. Failed
        // runs keep their end date; running and paused runs drop it and record the export instant
        // instead.
        switch (status) {
            case OK:
            case WARNING:
                auditEntryOpt =
                    extractTraceabilityData(
                        id,
                        logbookOperationNode,
                        startDate,
                        endDate,
                        traceabilityVersion,
                        traceabilityType,
                        status,
                        logbookOutcome,
                        actualOutcome
                    );
                break;
            case EMPTY:
                auditEntryOpt =
                    parseEmptyOperation(
                        traceabilityType,
                        traceabilityVersion,
                        logbookOperationNode,
                        id,
                        startDate,
                        endDate,
                        status,
                        logbookOutcome,
                        actualOutcome
                    );
                break;
            case CONCURRENT_OPERATION:
            case DEAD:
            case ABORTED:
            case KO_INVALID_DATA:
                auditEntryOpt = createIncompleteOperationEntry(
                    id,
                    status,
                    startDate,
                    endDate,
                    logbookOutcome,
                    actualOutcome,
                    null
                );
                break;
            case IN_PROGRESS:
            case PAUSED:
                auditEntryOpt = createIncompleteOperationEntry(
                    id,
                    status,
                    startDate,
                    null,
                    logbookOutcome,
                    actualOutcome,
                    exportProcessInstant
                );
                break;
            default:
                throw new MatchException(null, null);
        }

        return auditEntryOpt;
    }

    /**
     * Builds a bare entry with no operation type, secured window, hash or file data; only
     * identity, status, dates and both outcomes are set. It always returns a present Optional.
     */
    private static Optional<LogbookTraceabilityOperationEntry> createIncompleteOperationEntry(
        String id,
        TraceabilityProcessStatus status,
        LocalDateTime startDate,
        LocalDateTime endDate,
        String logbookOutcome,
        String actualOutcome,
        LocalDateTime exportDate
    ) {
        LogbookTraceabilityOperationEntry entry = new LogbookTraceabilityOperationEntry();
        entry.setOperationId(id);
        entry.setStatus(status);
        entry.setEndDate(endDate);
        entry.setStartDate(startDate);
        entry.setLogbookOutcome(logbookOutcome);
        entry.setActualOutcome(actualOutcome);
        entry.setExportDate(exportDate);
        return Optional.of(entry);
    }

    /**
     * For unit and object group runs, a version differing from the target yields an empty
     * Optional, so runs of other versions stay out of the audited chain. Logbook operation runs
     * are kept without any version check. The entry carries no operation type or secured data.
     */
    private static Optional<LogbookTraceabilityOperationEntry> parseEmptyOperation(
        TraceabilityType operationType,
        String traceabilityVersion,
        JsonNode entry,
        String id,
        LocalDateTime startDate,
        LocalDateTime endDate,
        TraceabilityProcessStatus status,
        String logbookOutcome,
        String actualOutcome
    ) throws InvalidParseOperationException {
        // Only lifecycle traceability operations carry a version to check
        if (operationType == TraceabilityType.UNIT || operationType == TraceabilityType.OBJECT_GROUP) {
            // Throws IllegalStateException when the build event is missing or did not end in
            // WARNING.
            final String entryTraceabilityVersion = parseEmptyOperationTraceabilityVersion(entry);
            if (!traceabilityVersion.equals(entryTraceabilityVersion)) {
                LOGGER.debug(
                    "Empty traceability operation {} skipped. Traceability version {} does not match target version {}",
                    id,
                    entryTraceabilityVersion,
                    traceabilityVersion
                );
                return Optional.empty();
            }
        }

        LogbookTraceabilityOperationEntry logbookTraceabilityOperationEntry = new LogbookTraceabilityOperationEntry();
        logbookTraceabilityOperationEntry.setOperationId(id);
        logbookTraceabilityOperationEntry.setStartDate(startDate);
        logbookTraceabilityOperationEntry.setEndDate(endDate);
        logbookTraceabilityOperationEntry.setStatus(status);
        logbookTraceabilityOperationEntry.setLogbookOutcome(logbookOutcome);
        logbookTraceabilityOperationEntry.setActualOutcome(actualOutcome);
        return Optional.of(logbookTraceabilityOperationEntry);
    }

    /**
     * Reads SecurisationVersion from the evDetData of the most recent BUILD_*_LFC_TRACEABILITY
     * event, which must have a WARNING outcome. When that event has no usable evDetData or no
     * version key, "V1" is returned.
     */
    private static String parseEmptyOperationTraceabilityVersion(JsonNode entry)
        throws InvalidParseOperationException {
        // Parse version number from BUILD_*_LFC_TRACEABILITY.WARNING event
        final JsonNode events = entry.get(FIELD_EVENTS);
        // This check guards selectBuildLfcTraceabilityEvent, which iterates the events without
        // checking them.
        if (events == null || events.isEmpty()) {
            throw new IllegalStateException("Missing logbook events for empty operation");
        }
        JsonNode event = selectBuildLfcTraceabilityEvent(entry);
        if (
            event == null ||
            !STATUS_CODE_WARNING.equals(event.get(FIELD_OUTCOME).asText())
        ) {
            throw new IllegalStateException("Missing BUILD_*_LFC_TRACEABILITY.WARNING event for empty operation");
        }

        JsonNode evDetData = getEvDetData(event);
        if (evDetData != null && evDetData.has(FIELD_SECURISATION_VERSION)) {
            // textValue gives null for a non-string node, so a version stored as a number never
            // equals the target and the run is skipped.
            return evDetData.get(FIELD_SECURISATION_VERSION).textValue();
        }

        return "V1";
    }

    /**
     * evDetData is stored as JSON text and parsed here. Null is returned when the field is
     * missing, not a string, empty, or parses to a node with no children, such as an empty object,
     * an empty array or a scalar.
     */
    private static JsonNode getEvDetData(JsonNode entry) throws InvalidParseOperationException {
        if (entry.has(FIELD_EV_DET_DATA) && StringUtils.isNotEmpty(entry.get(FIELD_EV_DET_DATA).textValue())) {
            final String evDetDataStr = entry.get(FIELD_EV_DET_DATA).textValue();
            final JsonNode jsonNode = JsonHandler.getFromString(evDetDataStr);
            return jsonNode.isEmpty() ? null : jsonNode;
        }
        return null;
    }

    private static TraceabilityProcessStatus extractCompletedProcessStatus(
        JsonNode entry,
        TraceabilityType operationType,
        String actualOutcome
    ) {
        // OK maps to OK, and WARNING maps to EMPTY or WARNING. KO maps to CONCURRENT_OPERATION if
        // any lock-check event is KO, else KO_INVALID_DATA if a build event is KO, else ABORTED;
        // the lock check wins when both are present. The default branch is unreachable from
        // parseEntry, because computeActualOutcome only yields OK, WARNING or KO.
        switch (actualOutcome) {
            case STATUS_CODE_OK:
                return TraceabilityProcessStatus.OK;
            case STATUS_CODE_WARNING:
                return isEmptyLogbookOperation(operationType, entry)
                    ? TraceabilityProcessStatus.EMPTY
                    : TraceabilityProcessStatus.WARNING;
            case STATUS_CODE_KO:
                // The events array exists here, since a non-null actual outcome implies a
                // non-empty events list.
                for (JsonNode event : entry.get(FIELD_EVENTS)) {
                    if (
                        STATUS_CODE_KO.equals(event.get(FIELD_OUTCOME).asText()) &&
                        EV_TYPE_CHECK_CONCURRENT_WORKFLOW_LOCK.equals(event.get(FIELD_EV_TYPE).asText())
                    ) {
                        return TraceabilityProcessStatus.CONCURRENT_OPERATION;
                    }
                }

                for (JsonNode event : entry.get(FIELD_EVENTS)) {
                    String eventType = event.get(FIELD_EV_TYPE).asText();
                    if (
                        STATUS_CODE_KO.equals(event.get(FIELD_OUTCOME).asText()) &&
                        (
                            EV_TYPE_BUILD_UNIT_LFC_TRACEABILITY.equals(eventType) ||
                            EV_TYPE_BUILD_OG_LFC_TRACEABILITY.equals(eventType)
                        )
                    ) {
                        return TraceabilityProcessStatus.KO_INVALID_DATA;
                    }
                }

                return TraceabilityProcessStatus.ABORTED;
            default:
                throw new IllegalStateException("Unexpected value: " + actualOutcome);
        }
    }

    /**
     * Returns the outcome of the last event only when its evType is the type's closing evType. It
     * returns null when there are no events, the last event is another step, or that outcome is
     * FATAL, and the run is then treated as unfinished.
     */
    private static String getLogbookFinalOutcome(JsonNode entry, String evType) {
        JsonNode events = entry.get(FIELD_EVENTS);
        if (events != null && !events.isEmpty()) {
            JsonNode lastEvent = entry.get(FIELD_EVENTS).get(entry.get(FIELD_EVENTS).size() - 1);
            if (!lastEvent.get(FIELD_EV_TYPE).asText().equals(evType)) {
                // Last event must match process final type (e.g STP_*, EVTYPE_AUDIT_... events)
                return null;
            }
            // Already guaranteed when called from parseEntry; kept so that a missing outcome fails
            // explicitly rather than with a NullPointerException.
            validateRequiredFields(lastEvent, FIELD_OUTCOME);
            String finalOutcome = lastEvent.get(FIELD_OUTCOME).asText();
            if (finalOutcome.equals(STATUS_CODE_FATAL)) {
                // Invalid LogbookOperation entry
                return null;
            }
            return finalOutcome;
        }
        return null;
    }

    /**
     * The logbook outcome only gates the scan; its value is otherwise unused. The first KO wins,
     * FATAL events are skipped, and any WARNING gives WARNING, else OK. Example: outcomes OK,
     * WARNING, FATAL, OK yield WARNING, while a closing OK after an earlier KO step yields KO.
     */
    private static String computeActualOutcome(JsonNode entry, String logbookOutcome) {
        if (logbookOutcome == null) {
            return null;
        }

        boolean hasWarnings = false;
        for (JsonNode event : entry.get(FIELD_EVENTS)) {
            final String outcome = event.get(FIELD_OUTCOME).asText();
            if (STATUS_CODE_FATAL.equals(outcome)) {
                // FATAL events are ignored
                continue;
            }
            if (STATUS_CODE_KO.equals(outcome)) {
                // KO event is the most prioritary error level
                return STATUS_CODE_KO;
            }
            if (STATUS_CODE_WARNING.equals(outcome)) {
                hasWarnings = true;
            }
        }

        if (hasWarnings) {
            return STATUS_CODE_WARNING;
        }

        return STATUS_CODE_OK;
    }

    /**
     * For unit and object group runs, empty means the most recent build event ended in WARNING and
     * its raw evDetData text contains the marker. The text is searched without parsing.
     */
    private static boolean isEmptyLogbookOperation(TraceabilityType operationType, JsonNode entry) {
        switch (operationType) {
            case UNIT, OBJECT_GROUP -> {
                JsonNode buildTraceabilityEvent = selectBuildLfcTraceabilityEvent(entry);
                return (
                    buildTraceabilityEvent != null &&
                    STATUS_CODE_WARNING.equals(buildTraceabilityEvent.get(FIELD_OUTCOME).asText()) &&
                    buildTraceabilityEvent.has(FIELD_EV_DET_DATA) &&
                    buildTraceabilityEvent.get(FIELD_EV_DET_DATA).asText().contains(NO_METADATA_ENTRIES_TO_SECURE)
                ); // TODO: Check event data instead of string match
            }
            case LOGBOOK_OPERATION -> {
                // A logbook operation traceability ending in WARNING is always considered empty
                return true;
            }
            default -> throw new MatchException(null, null);
        }
    }

    /**
     * Walks the events backwards, so the most recent build event, unit or object group, is
     * returned, or null if there is none. The events field must be present.
     */
    private static JsonNode selectBuildLfcTraceabilityEvent(JsonNode entry) {
        // for unit or GOT, we rely on these events for :
        // - emptyOp status (empty = BUILD_xx_LFC_TRACEABILITY.WARNING)
        // - traceabilityVersion
        final JsonNode events = entry.get(FIELD_EVENTS);
        for (int i = events.size() - 1; i >= 0; i--) {
            JsonNode event = events.get(i);
            final String eventType = event.get(FIELD_EV_TYPE).asText();
            if (
                EV_TYPE_BUILD_UNIT_LFC_TRACEABILITY.equals(eventType) ||
                EV_TYPE_BUILD_OG_LFC_TRACEABILITY.equals(eventType)
            ) {
                return event;
            }
        }

        return null;
    }

    // activeOperations and pausedOperations hold the ids of running and paused processes
    private static TraceabilityProcessStatus extractUncompletedProcessStatus(
        TraceabilityType operationType,
        String id,
        LocalDateTime startDate,
        Set<String> activeOperations,
        Set<String> pausedOperations,
        LocalDateTime exportProcessInstant
    ) {
        // For lifecycle runs, the given id sets decide: running is checked before paused, and any
        // other id is ABORTED. For logbook operation runs the sets are ignored: a run started less
        // than one hour before the export instant is IN_PROGRESS, else DEAD. Example: 59 minutes
        // gives IN_PROGRESS, and exactly 60 minutes gives DEAD.
        TraceabilityProcessStatus status;

        switch (operationType) {
            case OBJECT_GROUP, UNIT -> {
                status =
                    activeOperations.contains(id)
                        ? TraceabilityProcessStatus.IN_PROGRESS
                        : pausedOperations.contains(id)
                            ? TraceabilityProcessStatus.PAUSED
                            : TraceabilityProcessStatus.ABORTED;
            }
            case LOGBOOK_OPERATION -> {
                status =
                    durationLessThan(startDate, exportProcessInstant, Duration.ofHours(1))
                        ? TraceabilityProcessStatus.IN_PROGRESS
                        : TraceabilityProcessStatus.DEAD;
            }
            default -> {
                throw new MatchException(null, null);
            }
        }

        return status;
    }

    /**
     * The base fields and version are checked before the digest, hash and timestamp fields. Runs
     * of another version are therefore skipped rather than rejected, even when they lack those
     * later fields.
     */
    private static Optional<LogbookTraceabilityOperationEntry> extractTraceabilityData(
        String id,
        JsonNode logbookOperation,
        LocalDateTime startDate,
        LocalDateTime endDate,
        String traceabilityVersion,
        TraceabilityType traceabilityType,
        TraceabilityProcessStatus status,
        String logbookOutcome,
        String actualOutcome
    ) throws InvalidParseOperationException {
        LogbookTraceabilityOperationEntry parsedEntry = new LogbookTraceabilityOperationEntry();
        parsedEntry.setOperationId(id);
        parsedEntry.setOperationType(traceabilityType);
        parsedEntry.setStartDate(startDate);
        parsedEntry.setEndDate(endDate);
        parsedEntry.setLogbookOutcome(logbookOutcome);
        parsedEntry.setActualOutcome(actualOutcome);

        final JsonNode evDetData = getEvDetData(logbookOperation);
        if (evDetData == null) {
            throw new IllegalArgumentException("Missing evDetData for " + status + " LogbookOperation " + id);
        }

        validateRequiredFields(
            evDetData,
            FIELD_START_DATE,
            FIELD_END_DATE,
            FIELD_SECURISATION_VERSION,
            FIELD_FILE_NAME,
            FIELD_NUMBER_OF_ELEMENTS
        );

        // A version stored as a non-string node reads as null here and so never matches a non-null
        // target.
        final String entryTraceabilityVersion = evDetData.get(FIELD_SECURISATION_VERSION).textValue();

        if (!Objects.equals(entryTraceabilityVersion, traceabilityVersion)) {
            LOGGER.debug(
                "Traceability operation {} skipped. Traceability version {} does not match target version {}",
                id,
                entryTraceabilityVersion,
                traceabilityVersion
            );
            return Optional.empty();
        }

        // field assertion required fields
        validateRequiredFields(evDetData, DIGEST_ALGORITHM, HASH, TIME_STAMP_TOKEN);

        LocalDateTime traceabilityStartDate = LocalDateUtil.parseMongoFormattedDate(
            evDetData.get(FIELD_START_DATE).asText()
        );
        LocalDateTime traceabilityEndDate = LocalDateUtil.parseMongoFormattedDate(
            evDetData.get(FIELD_END_DATE).asText()
        );

        // The secured window must not be empty: equal start and end dates are rejected.
        if (!traceabilityEndDate.isAfter(traceabilityStartDate)) {
            throw new IllegalArgumentException("traceabilityEndDate must be after traceabilityStartDate");
        }

        // Example: an operation persisted at 12:10 gives a limit of 12:05, or 12:07 with the
        // tolerance, so a secured end at 12:06 passes and one at 12:08 is rejected.
        if (isAfterWithClockSkewTolerance(traceabilityEndDate, endDate.minus(TEMPORIZATION_DELAY))) {
            throw new IllegalArgumentException(
                "Invalid operation '" + id + "' traceabilityEndDate must be before endDate - temporization Delay"
            );
        }

        parsedEntry.setTraceabilityStartDate(traceabilityStartDate);
        parsedEntry.setTraceabilityEndDate(traceabilityEndDate);
        // The link to the previous traceability run is optional; an absent, JSON null or empty
        // value leaves it unset.
        if (
            evDetData.has(FIELD_PREVIOUS_LOGBOOK_TRACEABILITY_DATE) &&
            !evDetData.get(FIELD_PREVIOUS_LOGBOOK_TRACEABILITY_DATE).isNull() &&
            StringUtils.isNotEmpty(evDetData.get(FIELD_PREVIOUS_LOGBOOK_TRACEABILITY_DATE).asText())
        ) {
            parsedEntry.setPreviousLogbookTraceabilityDate(
                LocalDateUtil.parseMongoFormattedDate(evDetData.get(FIELD_PREVIOUS_LOGBOOK_TRACEABILITY_DATE).asText())
            );
        }
        if (
            evDetData.has(FIELD_PREVIOUS_LOGBOOK_OPERATION_ID) &&
            !evDetData.get(FIELD_PREVIOUS_LOGBOOK_OPERATION_ID).isNull() &&
            StringUtils.isNotEmpty(evDetData.get(FIELD_PREVIOUS_LOGBOOK_OPERATION_ID).asText())
        ) {
            parsedEntry.setPreviousLogbookOperationId(evDetData.get(FIELD_PREVIOUS_LOGBOOK_OPERATION_ID).asText());
        }

        final String digestAlgorithm = evDetData.get(DIGEST_ALGORITHM).asText();
        // Empty text or the literal string "null" leaves the digest algorithm unset; any other
        // value must be a DigestType name.
        if (StringUtils.isNotEmpty(digestAlgorithm) && !digestAlgorithm.equals("null")) {
            parsedEntry.setDigestAlgorithm(DigestType.valueOf(digestAlgorithm));
        }
        parsedEntry.setFileName(evDetData.get(FIELD_FILE_NAME).asText());
        parsedEntry.setTraceabilityHash(evDetData.get(HASH).asText());
        // longValue returns 0 for a non-numeric node, so a count stored as text is recorded as
        // zero.
        parsedEntry.setNumberOfElements(evDetData.get(FIELD_NUMBER_OF_ELEMENTS).longValue());
        parsedEntry.setTraceabilityTimestampToken(evDetData.get(TIME_STAMP_TOKEN).asText());
        parsedEntry.setStatus(status);

        return Optional.of(parsedEntry);
    }

    /**
     * Strict: true only when the span from from to to exceeds duration. A negative span, where to
     * is before from, is never more.
     */
    public static boolean durationMoreThan(LocalDateTime from, LocalDateTime to, Duration duration) {
        return Duration.between(from, to).compareTo(duration) > 0;
    }

    /**
     * Strict: true only when the span is shorter than duration. A negative span counts as less
     * than any positive duration.
     */
    public static boolean durationLessThan(LocalDateTime from, LocalDateTime to, Duration duration) {
        return Duration.between(from, to).compareTo(duration) < 0;
    }

    /**
     * True only when date is more than two minutes after limit. Example: with a limit of 10:00, a
     * date of 10:02 gives false and 10:02:01 gives true.
     */
    public static boolean isAfterWithClockSkewTolerance(LocalDateTime date, LocalDateTime limit) {
        return date.isAfter(limit.plus(CLOCK_SKEW_TOLERANCE));
    }
}
