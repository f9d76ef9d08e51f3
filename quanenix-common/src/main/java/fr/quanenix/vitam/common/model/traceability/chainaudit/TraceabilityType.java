package fr.quanenix.vitam.common.model.traceability.chainaudit;

import java.util.Arrays;
import java.util.Optional;

/**
 * The traceability processes, each with the evType of its final event.
 */
public enum TraceabilityType {
    UNIT("STP_UNIT_LFC_TRACEABILITY"),
    OBJECT_GROUP("STP_OG_LFC_TRACEABILITY"),
    LOGBOOK_OPERATION("STP_OP_TRACEABILITY");

    private final String evType;

    TraceabilityType(String evType) {
        this.evType = evType;
    }

    public String getEvType() {
        return evType;
    }

    /**
     * @return the type whose process has this evType, empty for any other evType
     */
    public static Optional<TraceabilityType> fromEvType(String evType) {
        return Arrays.stream(values()).filter(type -> type.evType.equals(evType)).findFirst();
    }
}
