/*
 * Checks three tape proxy rules: how the label store handles bad and unknown names, how the drive
 * database records writes, and how the label I/O decorator and helper handle paths. Each test runs
 * on a fresh temporary folder. The drive test reopens the JSON file with new repository objects,
 * so it checks what was persisted rather than what one object holds in memory. Names that leave
 * the local folder, by ".." or by an absolute path, must be refused as bad requests.
 */
package fr.quanenix.vitam.storage.cold.server;

import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyBadRequestException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyServerException;
import fr.quanenix.vitam.storage.cold.server.service.TapeLabelIoServiceDecorator;
import fr.quanenix.vitam.storage.cold.server.service.label.TapeLabelStore;
import fr.quanenix.vitam.storage.cold.server.util.DriveRepository;
import fr.quanenix.vitam.storage.cold.server.util.InaTapeHelper;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TapeProxyRulesTest {

    @TempDir
    Path folder;

    @Test
    void labelStoreRefusesBadNamesAndUnknownLabels() throws Exception {
        TapeLabelStore store = new TapeLabelStore(folder.resolve("labels").toString());
        // ".." must be refused as a bad request, while a label that was never stored must fail as
        // a server error.
        assertThrows(InaTapeProxyBadRequestException.class, () -> store.store(Path.of("..")));
        assertThrows(InaTapeProxyServerException.class,
            () -> store.retrieve(folder.resolve("tape-Label-never-stored")));
    }

    @Test
    void driveDatabaseRecordsOnlySuccessfulWrites() throws Exception {
        Path database = folder.resolve("drives.json");
        InaTapeHelper helper = new InaTapeHelper(folder.toString(), new DriveRepository(database));

        assertThrows(IOException.class, () -> helper.tryWriteAndUpdateDatabase(10, 2, () -> {
            throw new IOException("tape unreachable");
        }));
        // The write action threw, so drive 2 must still read as its initial (0, 0) after the file
        // is reloaded.
        assertEquals(new DriveRepository.Drive(0, 0), new DriveRepository(database).get(2));

        helper.tryWriteAndUpdateDatabase(10, 2, () -> {
        });
        helper.advanceDrivePosition(2);
        assertEquals(new DriveRepository.Drive(2, 10), new DriveRepository(database).get(2));
        // A new helper over the same file must continue from the stored record: the second value
        // sums the sizes written (10 + 5 = 15), and the first grows from 2 to 3 with the one extra
        // write.
        new InaTapeHelper(folder.toString(), new DriveRepository(database)).tryWriteAndUpdateDatabase(5, 2, () -> {
        });
        assertEquals(new DriveRepository.Drive(3, 15), new DriveRepository(database).get(2));
    }

    @Test
    void fileNamesLeavingTheLocalFolderAreBadRequests() throws Exception {
        InaTapeHelper helper = new InaTapeHelper(folder.resolve("local").toString(),
            new DriveRepository(folder.resolve("drives.json")));
        TapeLabelIoServiceDecorator ioService =
            new TapeLabelIoServiceDecorator(null, new TapeLabelStore(folder.resolve("labels").toString()), helper);
        assertThrows(InaTapeProxyBadRequestException.class, () -> ioService.write(0, "../tape-Label-1"));
        assertThrows(InaTapeProxyBadRequestException.class, () -> ioService.read(0, "../tape-Label-1"));
        assertThrows(InaTapeProxyBadRequestException.class, () -> helper.sanityCheckPath("/etc/tape-Label-1"));
    }
}
