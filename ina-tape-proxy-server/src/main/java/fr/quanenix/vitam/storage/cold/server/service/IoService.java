package fr.quanenix.vitam.storage.cold.server.service;

import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyException;
import fr.quanenix.vitam.storage.engine.common.api.dto.TapeOrderModel;

import java.util.List;

/**
 * Interface to handle tape read/write/order requests.
 */
public interface IoService {
    /**
     * Writes the file to the tape. <br/>
     * The tape has to be loaded in <code>driveIndex</code> index before calling this method.
     *
     * @param driveIndex the index of the drive associated with a tape
     * @param inputPath  the basename of the input file to read
     * @throws InaTapeProxyException on server error
     */
    void write(int driveIndex, String inputPath) throws InaTapeProxyException;

    /**
     * Reads the file from the specified drive.
     *
     * @param driveIndex the index of the drive associated with a tape
     * @param outputPath the basename of the file to fill in
     * @throws InaTapeProxyException on server error
     */
    void read(int driveIndex, String outputPath) throws InaTapeProxyException;

    /**
     * Execute the tape order request.
     *
     * @param tapeOrders the list of tape order
     */
    void tapeOrder(List<TapeOrderModel> tapeOrders) throws InaTapeProxyException;
}
