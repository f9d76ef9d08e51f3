/*
 * STAND-IN, not the real service: it stands in for the remote tape service that the tape proxy reaches over SFTP,
 * which can't be had here. It serves one root folder over SFTP with Apache MINA SSHD and plays the tape service's
 * side of the marker exchange, with a folder as its tape store.
 */
package fr.quanenix.stubs.tape;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Under its SFTP root: "write" receives data files, "read" gets back the files asked for, "request" holds the
 * markers and tape order requests. A data file name followed by ".write_ok" archives that file of the write folder
 * into the store; one followed by ".read_request" copies the archived file into the read folder and answers
 * ".read_ok", or ".read_ko_not_found" for a name never archived. Tape order requests are left as received.
 */
public class TapeServiceStub implements AutoCloseable {

    private static final String WRITE_OK = ".write_ok";
    private static final String READ_REQUEST = ".read_request";
    private static final String READ_OK = ".read_ok";
    private static final String READ_KO_NOT_FOUND = ".read_ko_not_found";

    private final Path writeFolder;
    private final Path readFolder;
    private final Path requestFolder;
    private final Path store;
    private final SshServer sshServer = SshServer.setUpDefaultServer();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor();

    /**
     * Serves root over SFTP on the port of localhost, with the host key of hostKeyFile, to user alone, who logs in
     * with the private half of authorizedKeyFile's public key.
     */
    public TapeServiceStub(int port, Path root, Path store, Path hostKeyFile, Path authorizedKeyFile, String user)
        throws IOException, GeneralSecurityException {
        this.writeFolder = Files.createDirectories(root.resolve("write"));
        this.readFolder = Files.createDirectories(root.resolve("read"));
        this.requestFolder = Files.createDirectories(root.resolve("request"));
        this.store = Files.createDirectories(store);
        PublicKey authorizedKey = PublicKeyEntry.parsePublicKeyEntry(Files.readString(authorizedKeyFile).trim())
            .resolvePublicKey(null, null, null);

        sshServer.setHost("localhost");
        sshServer.setPort(port);
        sshServer.setKeyPairProvider(new FileKeyPairProvider(hostKeyFile));
        sshServer.setPublickeyAuthenticator(
            (username, key, session) -> user.equals(username) && KeyUtils.compareKeys(authorizedKey, key));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshServer.start();
        watcher.scheduleWithFixedDelay(this::answerRequests, 0, 200, TimeUnit.MILLISECONDS);
    }

    private void answerRequests() {
        try (DirectoryStream<Path> requests = Files.newDirectoryStream(requestFolder)) {
            for (Path request : requests) {
                String name = request.getFileName().toString();
                if (name.endsWith(WRITE_OK)) {
                    archive(name.substring(0, name.length() - WRITE_OK.length()));
                    Files.delete(request);
                } else if (name.endsWith(READ_REQUEST)) {
                    restore(name.substring(0, name.length() - READ_REQUEST.length()));
                    Files.delete(request);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not answer a request: " + e);
        }
    }

    private void archive(String fileName) throws IOException {
        Path written = writeFolder.resolve(fileName);
        if (Files.exists(written)) {
            Files.move(written, store.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Archived " + fileName);
        }
    }

    private void restore(String fileName) throws IOException {
        Path archived = store.resolve(fileName);
        if (Files.exists(archived)) {
            Files.copy(archived, readFolder.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(requestFolder.resolve(fileName + READ_OK), LocalDateTime.now().toString());
            System.out.println("Restored " + fileName);
        } else {
            Files.writeString(requestFolder.resolve(fileName + READ_KO_NOT_FOUND), LocalDateTime.now().toString());
            System.out.println("Not found: " + fileName);
        }
    }

    @Override
    public void close() throws IOException {
        watcher.shutdownNow();
        sshServer.stop(true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("Usage: <port> <sftp root> <store> <host key> <authorized public key> <user>");
            System.exit(2);
        }
        new TapeServiceStub(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3]),
            Path.of(args[4]), args[5]);
        System.out.println("Tape service stand-in: SFTP on localhost:" + args[0] + ", user " + args[5]);
        Thread.currentThread().join();
    }
}
