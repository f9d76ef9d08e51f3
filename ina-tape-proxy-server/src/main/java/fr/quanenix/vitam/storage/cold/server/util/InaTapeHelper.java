package fr.quanenix.vitam.storage.cold.server.util;

import fr.quanenix.vitam.common.retryable.ThrowingRunnable;
import fr.quanenix.vitam.common.security.IllegalPathException;
import fr.quanenix.vitam.common.security.SafeFileChecker;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyBadRequestException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyRepositoryException;

import java.nio.file.Path;

/**
 * Local files and drive bookkeeping of the tape proxy.
 */
public class InaTapeHelper {

    private final String localFolder;
    private final DriveRepository driveRepository;

    public InaTapeHelper(String localFolder, DriveRepository driveRepository) {
        this.localFolder = localFolder;
        this.driveRepository = driveRepository;
    }

    /**
     * @return the file's path in the local folder
     * @throws InaTapeProxyBadRequestException when the name leaves the local folder
     */
    public Path sanityCheckPath(String fileName) throws InaTapeProxyBadRequestException {
        try {
            return SafeFileChecker.checkSafeFilePath(localFolder, fileName).toPath();
        } catch (IllegalPathException e) {
            throw new InaTapeProxyBadRequestException("Illegal file name '" + fileName + "'", e);
        }
    }

    /**
     * Runs the write and, only when it succeeds, records that the drive moved one file further and wrote fileSize
     * more bytes.
     */
    public void tryWriteAndUpdateDatabase(long fileSize, int driveIndex, ThrowingRunnable<Exception> write)
        throws Exception {
        write.run();
        driveRepository.advance(driveIndex, fileSize);
    }

    /**
     * Records that the drive moved one file further.
     */
    public void advanceDrivePosition(int driveIndex) throws InaTapeProxyRepositoryException {
        driveRepository.advance(driveIndex, 0);
    }
}
