/*
 * Routes tape operations by file name: paths whose file name starts with the label prefix are
 * written to and read from a TapeLabelStore, others go to the wrapped IoService, and tape orders
 * always go to it. Label writes still pass through tryWriteAndUpdateDatabase and label reads still
 * advance the drive position, so drive bookkeeping matches the delegated path.
 */
package fr.quanenix.vitam.storage.cold.server.service;

import fr.quanenix.vitam.common.logging.VitamLogger;
import fr.quanenix.vitam.common.logging.VitamLoggerFactory;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyServerException;
import fr.quanenix.vitam.storage.cold.server.service.label.TapeLabelStore;
import fr.quanenix.vitam.storage.cold.server.util.InaTapeHelper;
import fr.quanenix.vitam.storage.engine.common.api.dto.TapeOrderModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Decorator for IoService supporting tape label files (starting with tape-Label-).
 * Their read/write operations are handled by a TapeLabelStore instead of the delegate.
 */
public class TapeLabelIoServiceDecorator implements IoService {
    private static final VitamLogger LOGGER = VitamLoggerFactory.getInstance(TapeLabelIoServiceDecorator.class);
    private static final String LABEL_FILE_PREFIX = "tape-Label-";

    private final IoService delegate;
    private final TapeLabelStore labelStore;
    private final InaTapeHelper inaTapeHelper;

    public TapeLabelIoServiceDecorator(IoService delegate, TapeLabelStore labelStore, InaTapeHelper inaTapeHelper) {
        this.delegate = delegate;
        this.labelStore = labelStore;
        this.inaTapeHelper = inaTapeHelper;
    }

    @Override
    public void write(int driveIndex, String inputPath) throws InaTapeProxyException {
        if (!isTapeLabel(inputPath)) {
            delegate.write(driveIndex, inputPath);
            return;
        }

        // Follows the delegate's steps (path check, file size, then the store call inside
        // tryWriteAndUpdateDatabase), wrapping non-proxy exceptions as
        // InaTapeProxyServerException, but with no retry loop.
        Path source = inaTapeHelper.sanityCheckPath(inputPath);
        try {
            long fileSize = Files.size(source);
            inaTapeHelper.tryWriteAndUpdateDatabase(fileSize, driveIndex, () -> labelStore.store(source));
            LOGGER.info("Tape label {} stored successfully", source.getFileName());
        } catch (InaTapeProxyException e) {
            throw e;
        } catch (IOException e) {
            throw new InaTapeProxyServerException("I/O error while writing " + source.getFileName(), e);
        } catch (Exception e) {
            throw new InaTapeProxyServerException("Could not write " + source.getFileName(), e);
        }
    }

    @Override
    public void read(int driveIndex, String outputPath) throws InaTapeProxyException {
        if (!isTapeLabel(outputPath)) {
            delegate.read(driveIndex, outputPath);
            return;
        }

        Path destination = inaTapeHelper.sanityCheckPath(outputPath);
        labelStore.retrieve(destination);
        // Reached only if retrieve returns normally, so a failed retrieval leaves the drive
        // position unchanged.
        inaTapeHelper.advanceDrivePosition(driveIndex);
        LOGGER.info("Tape label {} retrieved successfully", destination.getFileName());
    }


    @Override
    public void tapeOrder(List<TapeOrderModel> tapeOrders) throws InaTapeProxyException {
        delegate.tapeOrder(tapeOrders);
    }

    /**
     * Tests only the last path element, case-sensitively: "/data/tape-Label-01" matches while
     * "/tape-Label-dir/x" does not. A path with no file name, such as "/", is not a label.
     */
    private static boolean isTapeLabel(String path) {
        Path fileName = Paths.get(path).getFileName();
        return fileName != null && fileName.toString().startsWith(LABEL_FILE_PREFIX);
    }

}
