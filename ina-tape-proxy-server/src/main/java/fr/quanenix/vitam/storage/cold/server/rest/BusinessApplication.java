/*
 * Wires the tape proxy's business side from its configuration: a drive repository loaded from the
 * drive database file, a helper over the local folder, a label store and an SFTP service, joined
 * behind one resource with its error mapper. The singletons are built once, so each getSingletons
 * call returns the same instances, and close releases only the SFTP service.
 */
package fr.quanenix.vitam.storage.cold.server.rest;

import fr.quanenix.vitam.common.model.VitamAutoCloseable;
import fr.quanenix.vitam.storage.cold.InaTapeProxyConfiguration;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyException;
import fr.quanenix.vitam.storage.cold.server.service.SftpIoService;
import fr.quanenix.vitam.storage.cold.server.service.TapeLabelIoServiceDecorator;
import fr.quanenix.vitam.storage.cold.server.service.label.TapeLabelStore;
import fr.quanenix.vitam.storage.cold.server.util.DriveRepository;
import fr.quanenix.vitam.storage.cold.server.util.InaTapeHelper;

import jakarta.ws.rs.core.Application;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * Business application: tape labels go to the local label store, all other files over SFTP.
 */
public class BusinessApplication extends Application implements VitamAutoCloseable {

    /**
     * Kept as a field because close must reach it.
     */
    private final SftpIoService sftpIoService;
    private final Set<Object> singletons;

    /**
     * Any failure here aborts construction, and VitamStarter.serve then fails with it wrapped in
     * InvocationTargetException.
     */
    public BusinessApplication(InaTapeProxyConfiguration configuration) throws IOException, InaTapeProxyException {
        InaTapeHelper inaTapeHelper = new InaTapeHelper(configuration.getLocalFolder(),
            new DriveRepository(Path.of(configuration.getDriveDatabasePath())));
        TapeLabelStore labelStore = new TapeLabelStore(configuration.getTapeLabelsFolder());
        sftpIoService = new SftpIoService(configuration, inaTapeHelper);
        singletons = Set.of(
            new InaTapeProxyResource(new TapeLabelIoServiceDecorator(sftpIoService, labelStore, inaTapeHelper)),
            new InaTapeProxyResource.ErrorMapper());
    }

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }

    @Override
    public void close() {
        sftpIoService.close();
    }
}
