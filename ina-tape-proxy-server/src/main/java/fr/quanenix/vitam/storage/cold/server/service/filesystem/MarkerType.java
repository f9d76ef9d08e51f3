package fr.quanenix.vitam.storage.cold.server.service.filesystem;

/**
 * Marker files exchanged with the remote tape service, named after the data file plus the suffix.
 */
public enum MarkerType {
    READ_REQUEST(".read_request"),
    READ_OK(".read_ok"),
    READ_KO_NOT_FOUND(".read_ko_not_found"),
    WRITE_OK(".write_ok");

    private final String suffix;

    MarkerType(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
