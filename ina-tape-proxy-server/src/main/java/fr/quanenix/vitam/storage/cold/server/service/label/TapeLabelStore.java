/*
 * Keeps tape label files in one directory, created by the constructor, and copies them in and out
 * by file name. store copies a source file into the directory under its own name. It writes to a
 * temporary file there first, then moves it over any previous label. retrieve copies the stored
 * label that has the destination's name out to the destination, overwriting it. Both look names up
 * through getLabelPath, which turns names the path checker rejects into bad-request errors. I/O
 * failures and missing labels become server errors.
 */
package fr.quanenix.vitam.storage.cold.server.service.label;

import fr.quanenix.vitam.common.logging.VitamLogger;
import fr.quanenix.vitam.common.logging.VitamLoggerFactory;
import fr.quanenix.vitam.common.security.IllegalPathException;
import fr.quanenix.vitam.common.security.SafeFileChecker;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyBadRequestException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyServerException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class TapeLabelStore {

    private static final VitamLogger LOGGER = VitamLoggerFactory.getInstance(TapeLabelStore.class);

    private final Path labelsDirectory;

    public TapeLabelStore(String labelsDirectory) throws IOException {
        // Made absolute so the path given to the checker and to the log does not depend on the
        // working directory.
        this.labelsDirectory = Paths.get(labelsDirectory).toAbsolutePath();
        Files.createDirectories(this.labelsDirectory);
        LOGGER.info("Tape labels are stored in {}", this.labelsDirectory);
    }

    public void store(Path source) throws InaTapeProxyException {
        String fileName = source.getFileName().toString();
        Path destination = getLabelPath(fileName);
        try {
            // Copy to a temporary file first so the stored label is replaced atomically
            Path tmpFile = Files.createTempFile(labelsDirectory, fileName, ".tmp");
            try {
                Files.copy(source, tmpFile, StandardCopyOption.REPLACE_EXISTING);
                Files.move(
                    tmpFile,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                );
            } finally {
                // After a successful move the temporary file is gone, so this only removes
                // leftovers when the copy or the move fails.
                FileUtils.deleteQuietly(tmpFile.toFile());
            }
        } catch (IOException e) {
            throw new InaTapeProxyServerException("Could not store " + fileName, e);
        }
    }

    public void retrieve(Path destination) throws InaTapeProxyException {
        String fileName = destination.getFileName().toString();
        Path source = getLabelPath(fileName);
        // A missing label is reported as a server error, not as a bad request.
        if (Files.notExists(source)) {
            throw new InaTapeProxyServerException("No stored label named " + fileName);
        }
        try {
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new InaTapeProxyServerException("Could not retrieve " + fileName, e);
        }
    }

    private Path getLabelPath(String fileName) throws InaTapeProxyBadRequestException {
        try {
            SafeFileChecker.checkSafeFileSubPaths(labelsDirectory.toString(), fileName);
        } catch (IllegalPathException e) {
            throw new InaTapeProxyBadRequestException("Illegal label file name '" + fileName + "'", e);
        }
        return labelsDirectory.resolve(fileName);
    }
}
