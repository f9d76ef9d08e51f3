package fr.quanenix.vitam.storage.engine.common.api.dto;

/**
 * One tape order: the code of the tape.
 */
public class TapeOrderModel {

    private String tapeCode;

    public String getTapeCode() {
        return tapeCode;
    }

    public void setTapeCode(String tapeCode) {
        this.tapeCode = tapeCode;
    }
}
