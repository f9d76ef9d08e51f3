package fr.quanenix.vitam.storage.cold.server.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyRepositoryException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * The drive database: each drive's position (files passed) and written bytes, kept in one JSON file that is
 * rewritten whole on each change.
 */
public class DriveRepository {

    /**
     * State of one drive.
     */
    public record Drive(long position, long writtenBytes) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path databaseFile;
    private final Map<Integer, Drive> drives;

    public DriveRepository(Path databaseFile) throws InaTapeProxyRepositoryException {
        this.databaseFile = databaseFile.toAbsolutePath();
        try {
            Files.createDirectories(this.databaseFile.getParent());
            drives = Files.exists(this.databaseFile)
                ? MAPPER.readValue(this.databaseFile.toFile(), new TypeReference<TreeMap<Integer, Drive>>() {})
                : new TreeMap<>();
        } catch (IOException e) {
            throw new InaTapeProxyRepositoryException("Could not read drive database " + databaseFile, e);
        }
    }

    public synchronized Drive get(int driveIndex) {
        return drives.getOrDefault(driveIndex, new Drive(0, 0));
    }

    /**
     * Records that the drive moved one file further and wrote writtenBytes more.
     */
    public synchronized void advance(int driveIndex, long writtenBytes) throws InaTapeProxyRepositoryException {
        Drive drive = get(driveIndex);
        Drive moved = new Drive(drive.position() + 1, drive.writtenBytes() + writtenBytes);
        Map<Integer, Drive> updated = new TreeMap<>(drives);
        updated.put(driveIndex, moved);
        Path tmpFile = null;
        try {
            // Written beside the database and moved over it, so the file is never half written
            tmpFile = Files.createTempFile(databaseFile.getParent(), databaseFile.getFileName().toString(), ".tmp");
            MAPPER.writeValue(tmpFile.toFile(), updated);
            Files.move(tmpFile, databaseFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new InaTapeProxyRepositoryException("Could not update drive " + driveIndex, e);
        } finally {
            if (tmpFile != null) {
                FileUtils.deleteQuietly(tmpFile.toFile());
            }
        }
        drives.put(driveIndex, moved);
    }
}
