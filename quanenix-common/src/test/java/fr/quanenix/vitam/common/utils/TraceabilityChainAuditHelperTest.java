/*
 * Exercises the chain audit helper in four areas. It validates a request and rewrites its dates,
 * copies a request into event details, chooses a traceability version, and turns logbook operation
 * JSON into a LogbookTraceabilityOperationEntry with a status. Small builders produce operations
 * with the logbook fields the helper reads, always with the same persisted date, so status cases
 * differ only by their events, start date and event details. The version test sets the static
 * tenant configuration and the session of the test thread, which the helper reads instead of
 * taking them as arguments.
 */
package fr.quanenix.vitam.common.utils;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.quanenix.vitam.common.LocalDateUtil;
import fr.quanenix.vitam.common.VitamConfiguration;
import fr.quanenix.vitam.common.configuration.TenantTraceabilityVersionConfiguration;
import fr.quanenix.vitam.common.digest.DigestType;
import fr.quanenix.vitam.common.exception.BadRequestException;
import fr.quanenix.vitam.common.exception.InvalidParseOperationException;
import fr.quanenix.vitam.common.json.JsonHandler;
import fr.quanenix.vitam.common.model.traceability.chainaudit.LogbookTraceabilityOperationEntry;
import fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityChainAuditRequest;
import fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityProcessStatus;
import fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityType;
import fr.quanenix.vitam.common.thread.VitamThreadUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityType.LOGBOOK_OPERATION;
import static fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityType.OBJECT_GROUP;
import static fr.quanenix.vitam.common.model.traceability.chainaudit.TraceabilityType.UNIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceabilityChainAuditHelperTest {

    /**
     * START is ten minutes before PERSISTED; every built operation carries PERSISTED as its last
     * persisted date, and the tests expect it back as the entry's end date.
     */
    private static final String START = "2024-03-01T10:00:00.000";
    private static final String PERSISTED = "2024-03-01T10:10:00.000";

    /**
     * The type defaults to UNIT; a test changes it afterwards when another type matters.
     */
    private static TraceabilityChainAuditRequest request(String startDate, String endDate, String version) {
        TraceabilityChainAuditRequest request = new TraceabilityChainAuditRequest();
        request.setType(UNIT);
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        request.setVersion(version);
        return request;
    }

    @Test
    void validateAndAdaptNormalisesDates() throws Exception {
        // Day-only dates widen to the whole day: the start goes to 00:00:00.000 and the end to
        // 23:59:59.999 of that day.
        TraceabilityChainAuditRequest dayOnly = request("2024-01-01", "2024-01-31", "V2");
        TraceabilityChainAuditHelper.validateAndAdaptChainAuditRequest(dayOnly);
        assertEquals("2024-01-01T00:00:00.000", dayOnly.getStartDate());
        assertEquals("2024-01-31T23:59:59.999", dayOnly.getEndDate());

        // A missing start and an end far in the future are both accepted; a null version is also
        // valid.
        TraceabilityChainAuditRequest open = request(null, "2999-01-01T00:00:00", null);
        LocalDateTime before = LocalDateUtil.now().minusSeconds(1);
        TraceabilityChainAuditHelper.validateAndAdaptChainAuditRequest(open);
        assertEquals(LocalDateUtil.getFormattedDate(LocalDateUtil.EPOCH), open.getStartDate());
        LocalDateTime cappedEnd = LocalDateUtil.parseMongoFormattedDate(open.getEndDate());
        // The end is capped at the current time, so it must fall between one second before the
        // call and the moment after it.
        assertTrue(cappedEnd.isAfter(before) && !cappedEnd.isAfter(LocalDateUtil.now()));
    }

    @Test
    void validateAndAdaptRefusesBadRequests() {
        // A lowercase version is expected to be refused.
        assertThrows(BadRequestException.class,
            () -> TraceabilityChainAuditHelper.validateAndAdaptChainAuditRequest(request(null, null, "v2")));
        // A start after the end is refused, and so is a date that is not in ISO form.
        assertThrows(BadRequestException.class, () -> TraceabilityChainAuditHelper
            .validateAndAdaptChainAuditRequest(request("2024-02-01", "2024-01-31", null)));
        assertThrows(BadRequestException.class,
            () -> TraceabilityChainAuditHelper.validateAndAdaptChainAuditRequest(request("01/02/2024", null, null)));
        // A missing type fails with IllegalArgumentException rather than the BadRequestException
        // of the other bad inputs.
        TraceabilityChainAuditRequest noType = request(null, null, null);
        noType.setType(null);
        assertThrows(IllegalArgumentException.class,
            () -> TraceabilityChainAuditHelper.validateAndAdaptChainAuditRequest(noType));
    }

    @Test
    void buildEvDetDataCopiesOnlySetFields() {
        TraceabilityChainAuditRequest request = request("2024-01-01T00:00:00.000", null, "V1");
        request.setThreshold(5);
        request.setLogLevel(TraceabilityChainAuditRequest.LogLevel.WARNING);
        ObjectNode evDetData = TraceabilityChainAuditHelper.buildEvDetDataFromRequest(request);
        assertEquals("UNIT", evDetData.get("type").asText());
        assertEquals("2024-01-01T00:00:00.000", evDetData.get("startDate").asText());
        assertEquals("V1", evDetData.get("version").asText());
        assertEquals(5, evDetData.get("threshold").asInt());
        assertEquals("WARNING", evDetData.get("logLevel").asText());
        // The end date was null in the request, so its key must be absent rather than present with
        // a null value.
        assertFalse(evDetData.has("endDate"));
    }

    @Test
    void traceabilityVersionComesFromRequestElseTenant() {
        // Tenant 1 gets a different version per type, V2, V3 and V4, so each assertion proves that
        // the type selects the matching field.
        VitamConfiguration.setTenantTraceabilityVersionConfiguration(
            List.of(new TenantTraceabilityVersionConfiguration(1, "V2", "V3", "V4")));
        VitamThreadUtils.getVitamSession().setTenantId(1);
        TraceabilityChainAuditRequest request = request(null, null, null);
        assertEquals("V2", TraceabilityChainAuditHelper.getTraceabilityVersion(request));
        request.setType(OBJECT_GROUP);
        assertEquals("V3", TraceabilityChainAuditHelper.getTraceabilityVersion(request));
        request.setType(LOGBOOK_OPERATION);
        assertEquals("V4", TraceabilityChainAuditHelper.getTraceabilityVersion(request));
        // A version given in the request wins over the tenant configuration.
        request.setVersion("V7");
        assertEquals("V7", TraceabilityChainAuditHelper.getTraceabilityVersion(request));
        VitamThreadUtils.getVitamSession().setTenantId(2);
        // Tenant 2 has no configuration entry, so the default V1 applies.
        assertEquals("V1", TraceabilityChainAuditHelper.getTraceabilityVersion(request(null, null, null)));
    }

    /**
     * A logbook operation; each event is "EVTYPE:OUTCOME".
     */
    private static ObjectNode operation(TraceabilityType type, String start, ObjectNode evDetData, String... events) {
        ObjectNode operation = JsonHandler.createObjectNode();
        operation.put("#id", "op1");
        operation.put("evType", type.getEvType());
        operation.put("#tenant", 0);
        operation.put("evDateTime", start);
        operation.put("#lastPersistedDate", PERSISTED);
        if (evDetData != null) {
            operation.put("evDetData", evDetData.toString());
        }
        ArrayNode eventNodes = operation.putArray("events");
        for (String event : events) {
            String[] parts = event.split(":");
            eventNodes.addObject().put("evType", parts[0]).put("outcome", parts[1]);
        }
        return operation;
    }

    /**
     * The window always starts at 09:00 and the previous link always points to op0 at 08:00; only
     * the version and the end date vary between tests.
     */
    private static ObjectNode traceabilityData(String version, String endDate) {
        return JsonHandler.createObjectNode()
            .put("StartDate", "2024-03-01T09:00:00.000")
            .put("EndDate", endDate)
            .put("SecurisationVersion", version)
            .put("FileName", "traceability.zip")
            .put("NumberOfElements", 12)
            .put("DigestAlgorithm", "SHA512")
            .put("Hash", "hash")
            .put("TimeStampToken", "token")
            .put("PreviousLogbookTraceabilityDate", "2024-03-01T08:00:00.000")
            .put("PreviousLogbookOperationId", "op0");
    }

    /**
     * Expects version V1 and fails the test if the helper skips the entry instead of returning it.
     */
    private static LogbookTraceabilityOperationEntry parse(ObjectNode operation) throws Exception {
        return TraceabilityChainAuditHelper.parseEntry(operation, "V1").orElseThrow();
    }

    @Test
    void parseEntryReadsTraceabilityDataOfOkAndWarning() throws Exception {
        // The window ends at persisted end - 5 minutes + 2 minutes of clock skew: the latest accepted.
        ObjectNode ok = operation(UNIT, START, traceabilityData("V1", "2024-03-01T10:07:00.000"),
            "BUILD_UNIT_LFC_TRACEABILITY:OK", "STP_UNIT_LFC_TRACEABILITY:OK");
        LogbookTraceabilityOperationEntry entry = parse(ok);
        assertEquals(TraceabilityProcessStatus.OK, entry.getStatus());
        assertEquals("op1", entry.getOperationId());
        assertEquals(UNIT, entry.getOperationType());
        // The end date comes from the persisted date, not from the secured window end.
        assertEquals(LocalDateUtil.parseMongoFormattedDate(PERSISTED), entry.getEndDate());
        assertEquals(LocalDateUtil.parseMongoFormattedDate("2024-03-01T10:07:00"), entry.getTraceabilityEndDate());
        assertEquals(LocalDateUtil.parseMongoFormattedDate("2024-03-01T08:00:00"),
            entry.getPreviousLogbookTraceabilityDate());
        assertEquals("op0", entry.getPreviousLogbookOperationId());
        assertEquals(DigestType.SHA512, entry.getDigestAlgorithm());
        assertEquals("traceability.zip", entry.getFileName());
        assertEquals("hash", entry.getTraceabilityHash());
        assertEquals(12, entry.getNumberOfElements());
        assertEquals("token", entry.getTraceabilityTimestampToken());

        // A WARNING build step under a final OK makes the entry WARNING while keeping both
        // outcomes apart.
        ObjectNode warning = operation(OBJECT_GROUP, START, traceabilityData("V1", "2024-03-01T10:00:00.000"),
            "BUILD_OG_LFC_TRACEABILITY:WARNING", "STP_OG_LFC_TRACEABILITY:OK");
        entry = parse(warning);
        assertEquals(TraceabilityProcessStatus.WARNING, entry.getStatus());
        assertEquals("OK", entry.getLogbookOutcome());
        assertEquals("WARNING", entry.getActualOutcome());

        // A version other than the expected one skips the entry with an empty result instead of an
        // error.
        ObjectNode otherVersion = operation(UNIT, START, traceabilityData("V2", "2024-03-01T10:00:00.000"),
            "STP_UNIT_LFC_TRACEABILITY:OK");
        assertEquals(Optional.empty(), TraceabilityChainAuditHelper.parseEntry(otherVersion, "V1"));
    }

    @Test
    void parseEntryRefusesInvalidDates() throws Exception {
        // 10:07:01 is one second past the 10:10 − 5 + 2 = 10:07 limit, so it is refused.
        ObjectNode lateWindow = operation(UNIT, START, traceabilityData("V1", "2024-03-01T10:07:01.000"),
            "STP_UNIT_LFC_TRACEABILITY:OK");
        assertThrows(IllegalArgumentException.class, () -> parse(lateWindow));

        // An end equal to the 09:00 start leaves an empty window, which is refused.
        ObjectNode emptyWindow = operation(UNIT, START, traceabilityData("V1", "2024-03-01T09:00:00.000"),
            "STP_UNIT_LFC_TRACEABILITY:OK");
        assertThrows(IllegalArgumentException.class, () -> parse(emptyWindow));

        // With no event details and a final WARNING, a logbook operation is EMPTY. Its start may
        // be at most 2 minutes after the 10:10 persisted date, so 10:12 passes and 10:12:01 fails.
        ObjectNode withinSkew = operation(LOGBOOK_OPERATION, "2024-03-01T10:12:00.000", null,
            "STP_OP_TRACEABILITY:WARNING");
        assertEquals(TraceabilityProcessStatus.EMPTY, parse(withinSkew).getStatus());
        ObjectNode beyondSkew = operation(LOGBOOK_OPERATION, "2024-03-01T10:12:01.000", null,
            "STP_OP_TRACEABILITY:WARNING");
        assertThrows(IllegalArgumentException.class, () -> parse(beyondSkew));

        // An evType that matches no TraceabilityType is a parse error, not a skipped entry.
        ObjectNode unknownType = operation(UNIT, START, null);
        unknownType.put("evType", "STP_OTHER");
        assertThrows(InvalidParseOperationException.class, () -> parse(unknownType));
    }

    @Test
    void parseEntryOfEmptyOperationChecksItsVersion() throws Exception {
        // With no operation-level details, the version of an empty operation is read from its
        // first event's details. This entry is kept when V2 is expected and skipped when V1 is
        // expected.
        ObjectNode empty = operation(UNIT, START, null,
            "BUILD_UNIT_LFC_TRACEABILITY:WARNING", "STP_UNIT_LFC_TRACEABILITY:WARNING");
        ((ObjectNode) empty.get("events").get(0)).put("evDetData",
            "{\"SecurisationVersion\":\"V2\",\"msg\":\"No metadata entries to secure\"}");
        LogbookTraceabilityOperationEntry entry =
            TraceabilityChainAuditHelper.parseEntry(empty, "V2").orElseThrow();
        assertEquals(TraceabilityProcessStatus.EMPTY, entry.getStatus());
        assertEquals("WARNING", entry.getActualOutcome());
        assertEquals(Optional.empty(), TraceabilityChainAuditHelper.parseEntry(empty, "V1"));
    }

    @Test
    void parseEntryOfKoOperations() throws Exception {
        // A KO on the concurrent workflow lock check marks the whole operation as
        // CONCURRENT_OPERATION, whatever the later steps say.
        assertEquals(TraceabilityProcessStatus.CONCURRENT_OPERATION, parse(operation(UNIT, START, null,
            "CHECK_CONCURRENT_WORKFLOW_LOCK:KO", "BUILD_UNIT_LFC_TRACEABILITY:KO", "STP_UNIT_LFC_TRACEABILITY:KO"))
            .getStatus());
        // A KO build step under a final OK is invalid data; it still gets the persisted end date
        // and keeps KO as its actual outcome.
        LogbookTraceabilityOperationEntry invalidData = parse(operation(OBJECT_GROUP, START, null,
            "BUILD_OG_LFC_TRACEABILITY:KO", "STP_OG_LFC_TRACEABILITY:OK"));
        assertEquals(TraceabilityProcessStatus.KO_INVALID_DATA, invalidData.getStatus());
        assertEquals("KO", invalidData.getActualOutcome());
        assertEquals(LocalDateUtil.parseMongoFormattedDate(PERSISTED), invalidData.getEndDate());
        // A final KO with no build step event counts as ABORTED.
        assertEquals(TraceabilityProcessStatus.ABORTED, parse(operation(LOGBOOK_OPERATION, START, null,
            "STP_OTHER:KO", "STP_OP_TRACEABILITY:KO")).getStatus());
    }

    @Test
    void parseEntryOfUnfinishedOperations() throws Exception {
        // Without a final event the operation is unfinished. Listed in both id sets it is
        // IN_PROGRESS with no end date; listed only in the second set it is PAUSED.
        ObjectNode running = operation(UNIT, START, null, "BUILD_UNIT_LFC_TRACEABILITY:OK");
        LogbookTraceabilityOperationEntry inProgress =
            TraceabilityChainAuditHelper.parseEntry(running, Set.of("op1"), Set.of("op1"), "V1").orElseThrow();
        assertEquals(TraceabilityProcessStatus.IN_PROGRESS, inProgress.getStatus());
        assertNull(inProgress.getEndDate());
        assertTrue(inProgress.getExportDate() != null);
        assertEquals(TraceabilityProcessStatus.PAUSED,
            TraceabilityChainAuditHelper.parseEntry(running, Set.of(), Set.of("op1"), "V1").orElseThrow()
                .getStatus());
        // A FATAL final event means ABORTED.
        ObjectNode fatal = operation(UNIT, START, null, "STP_UNIT_LFC_TRACEABILITY:FATAL");
        assertEquals(TraceabilityProcessStatus.ABORTED, parse(fatal).getStatus());

        LocalDateTime now = LocalDateUtil.now();
        ObjectNode recent = operation(LOGBOOK_OPERATION, LocalDateUtil.getFormattedDate(now.minusMinutes(59)), null);
        // The persisted date moves to now so that the start stays within the 2-minute skew allowed
        // after it.
        recent.put("#lastPersistedDate", LocalDateUtil.getFormattedDate(now));
        // With no events and no id sets, age decides: a start 59 minutes ago is IN_PROGRESS, and a
        // start one hour ago is DEAD.
        assertEquals(TraceabilityProcessStatus.IN_PROGRESS, parse(recent).getStatus());
        recent.put("evDateTime", LocalDateUtil.getFormattedDate(now.minus(Duration.ofHours(1))));
        assertEquals(TraceabilityProcessStatus.DEAD, parse(recent).getStatus());
    }
}
