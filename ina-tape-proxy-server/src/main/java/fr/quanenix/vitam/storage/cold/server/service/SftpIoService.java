/*
 * Moves files between local paths and a remote SFTP server standing for the tape side, using small
 * marker files in a request directory to signal write completion, ask for reads and learn their
 * outcome. Each operation opens a fresh SSH session with key authentication and runs inside a
 * retry loop that repeats on IOException or InaTapeProxyServerException. Uploads and downloads
 * resume from the bytes already present at the destination, so a retried transfer continues
 * instead of restarting. The single SshClient is started in the constructor, shared by every
 * session, and stopped by close(); InaTapeHelper supplies path checks and drive bookkeeping.
 */
package fr.quanenix.vitam.storage.cold.server.service;

import fr.quanenix.vitam.common.LocalDateUtil;
import fr.quanenix.vitam.common.VitamConfiguration;
import fr.quanenix.vitam.common.exception.InvalidParseOperationException;
import fr.quanenix.vitam.common.json.JsonHandler;
import fr.quanenix.vitam.common.logging.VitamLogger;
import fr.quanenix.vitam.common.logging.VitamLoggerFactory;
import fr.quanenix.vitam.common.model.VitamAutoCloseable;
import fr.quanenix.vitam.common.retryable.RetryableOnException;
import fr.quanenix.vitam.common.retryable.RetryableParameters;
import fr.quanenix.vitam.common.security.SafeFileChecker;
import fr.quanenix.vitam.storage.cold.InaTapeProxyConfiguration;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyBadRequestException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyServerException;
import fr.quanenix.vitam.storage.cold.server.service.filesystem.MarkerType;
import fr.quanenix.vitam.storage.cold.server.util.InaTapeHelper;
import fr.quanenix.vitam.storage.engine.common.api.dto.TapeOrderModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.RequiredServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.loader.KeyPairResourceLoader;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/**
 * SFTP implementation of IoService.
 */
public class SftpIoService implements IoService, VitamAutoCloseable {

    private static final VitamLogger LOGGER = VitamLoggerFactory.getInstance(SftpIoService.class);

    private final InaTapeProxyConfiguration configuration;
    /**
     * Shared SSH engine, started once in the constructor and used by every createSession call
     * until close stops it.
     */
    private final SshClient sshClient;
    private final InaTapeHelper inaTapeHelper;

    /**
     * Builds the SSH client, pins the expected server host key from a public key file, then starts
     * the client. Any failure reading or parsing that key aborts construction with
     * IllegalStateException, so no instance exists without a server key verifier.
     */
    public SftpIoService(InaTapeProxyConfiguration configuration, InaTapeHelper inaTapeHelper) {
        this.configuration = configuration;
        this.inaTapeHelper = inaTapeHelper;

        // Client SSH starting configuration
        sshClient = SshClient.setUpDefaultClient();

        // Adjust SFTP copy buffer size
        SftpModuleProperties.COPY_BUF_SIZE.set(sshClient, 1024 * 1024); // 1 MB

        try {
            String pubKeyPathStr = configuration.getSftpInaPublicKeyPath();
            // The configured path is resolved against the Vitam config folder and checked by
            // SafeFileChecker before the key is read.
            File pubKeyFile = SafeFileChecker.checkSafeFilePath(VitamConfiguration.getVitamConfigFolder(),
                pubKeyPathStr);
            String pubKeyContent = Files.readString(pubKeyFile.toPath(), StandardCharsets.UTF_8);

            PublicKeyEntry entry = PublicKeyEntry.parsePublicKeyEntry(pubKeyContent);
            // Turns the parsed entry into a PublicKey; RequiredServerKeyVerifier then accepts only
            // a server presenting exactly this key.
            PublicKey expectedKey = entry.resolvePublicKey(null, null, null);

            sshClient.setServerKeyVerifier(new RequiredServerKeyVerifier(expectedKey));
        } catch (Exception e) {
            // Issue in the existence of the ina public key
            throw new IllegalStateException("Error while initializing SFTP server public key", e);
        }

        // Started only after the verifier is installed, so no connection is made before host-key
        // checking is in place.
        sshClient.start();
    }

    @Override
    public void write(int driveIndex, String inputPath) throws InaTapeProxyException {
        // Checks the path, then hands the upload to tryWriteAndUpdateDatabase with the file size
        // and drive, passing the retrying sftpWrite as a callback. InaTapeProxyException passes
        // through unchanged; IOException, for instance from Files.size, and any other exception
        // are wrapped as InaTapeProxyServerException.
        Path offerFile = inaTapeHelper.sanityCheckPath(inputPath);
        String filename = offerFile.getFileName().toString();
        try {
            long fileSize = Files.size(offerFile);
            inaTapeHelper.tryWriteAndUpdateDatabase(fileSize, driveIndex,
                () -> buildRetryable().execute(
                    () -> {
                        LOGGER.info("Transfer {} to INA start", filename);
                        sftpWrite(offerFile, filename);
                    }
                ));
        } catch (InaTapeProxyException e) {
            throw e;
        } catch (IOException e) {
            throw new InaTapeProxyServerException("I/O error during write: " + filename, e);
        } catch (Exception e) {
            throw new InaTapeProxyServerException("SFTP transfer failed for file : " + filename, e);
        }
    }

    @Override
    public void read(int driveIndex, String outputPath) throws InaTapeProxyException {
        // The drive position is advanced only after the retry loop succeeds, so a failed read
        // leaves it where it was.
        Path destination = inaTapeHelper.sanityCheckPath(outputPath);
        String filename = destination.getFileName().toString();
        try {
            buildRetryable().execute(
                () -> {
                    LOGGER.info("Starting SFTP download: {} to {}", filename, outputPath);
                    sftpRead(filename, destination);
                }
            );
            inaTapeHelper.advanceDrivePosition(driveIndex);
        } catch (IOException e) {
            throw new InaTapeProxyServerException("I/O error during read: " + filename, e);
        } catch (InaTapeProxyException e) {
            throw e;
        } catch (Exception e) {
            throw new InaTapeProxyServerException("SFTP transfer failed for file : " + filename, e);
        }
    }

    @Override
    public void tapeOrder(List<TapeOrderModel> tapeOrders) throws InaTapeProxyException {
        String fileContent;
        try {
            // The whole order list becomes one JSON document, uploaded as a single file in the
            // remote request directory.
            fileContent = JsonHandler.writeAsString(tapeOrders);
        } catch (InvalidParseOperationException e) {
            throw new InaTapeProxyServerException("Error while serializing the order request to json", e);
        }

        String timestamp = LocalDateUtil.getDateTimeFormatterForFileNames().format(LocalDateUtil.now());
        // Name and content are computed once, outside the retry loop, so every attempt rewrites
        // the same file; writeFile truncates, so a partial earlier attempt is replaced.
        String fileName = "tape_order_request_" + timestamp + ".json";
        String remotePath = buildRemotePath(fileName, configuration.getSftpRemoteRequestPath());

        LOGGER.info("Sending order request for {} tape(s) to {}", tapeOrders.size(), remotePath);

        try {
            buildRetryable().execute(() -> {

                try (ClientSession session = createSession();
                     SftpClient sftpClient = SftpClientFactory.instance().createSftpClient(session)) {
                    writeFile(sftpClient, remotePath, fileContent);
                }
            });
        } catch (IOException e) {
            throw new InaTapeProxyServerException(
                "Error during generation or SFTP transfer of the order request file", e);
        } catch (Exception e) {
            throw new InaTapeProxyServerException("SFTP transfer failed for file : " + fileName, e);
        }
    }


    /**
     * Compares remote and local sizes to choose the action: a larger remote file is an error, an
     * equal one means an earlier attempt already finished so only the WRITE_OK marker is sent, a
     * smaller one means the upload resumes at the remote size. The marker goes to the request
     * directory, named after the file plus the marker suffix, and only after the data is complete.
     */
    private void sftpWrite(Path localFilePath, String fileName) throws IOException {
        try (ClientSession session = createSession()) {
            try (SftpClient sftpClient = SftpClientFactory.instance().createSftpClient(session)) {
                String remotePath = buildRemotePath(fileName, configuration.getSftpRemoteWritePath());
                String requestPath = buildRemotePath(fileName, configuration.getSftpRemoteRequestPath());

                long localSize = Files.size(localFilePath);
                long remoteSize = getRemoteFileSize(sftpClient, remotePath);

                // Example: remote 120 bytes against local 100 means the remote copy cannot be a
                // prefix of this file, so the attempt fails with an IOException.
                if (remoteSize > localSize) {
                    throw new IOException(String.format(
                        "Remote file %s is larger than local file (remote=%d bytes, local=%d bytes)",
                        remotePath, remoteSize, localSize));
                }

                if (remoteSize == localSize) {
                    // Transfer already complete, just upload the remote marker
                    LOGGER.info("File {} already transferred. upload write_ok marker", fileName);
                    uploadMarker(sftpClient, MarkerType.WRITE_OK, requestPath);
                    return;
                }

                // getRemoteFileSize returns -1 for a missing file, which Math.max turns into
                // offset 0; a remote 40 MB of a 100 MB file resumes at 40 MB.
                uploadFile(sftpClient, localFilePath, remotePath, Math.max(0, remoteSize));
                uploadMarker(sftpClient, MarkerType.WRITE_OK, requestPath);
                LOGGER.info("Transfer successful for {}", fileName);
            }
        }
    }

    /**
     * First makes sure the remote side has answered a read request, then downloads from the read
     * directory, resuming from the local size when a partial copy exists. After a complete copy
     * the READ_OK marker and the remote data file are removed, so a later read of the same name
     * starts with a fresh READ_REQUEST. IOExceptions are wrapped as InaTapeProxyServerException,
     * which the retry loop still retries, while the bad-request exception from ensureInaResponse
     * passes through unwrapped.
     */
    private void sftpRead(String fileName, Path localDestinationPath) throws InaTapeProxyException {
        try (ClientSession session = createSession();
             SftpClient sftpClient = SftpClientFactory.instance().createSftpClient(session)) {

            String remotePath = buildRemotePath(fileName, configuration.getSftpRemoteReadPath());
            String requestPath = buildRemotePath(fileName, configuration.getSftpRemoteRequestPath());
            String remoteOkPath = buildRemotePath(
                fileName + MarkerType.READ_OK.getSuffix(), configuration.getSftpRemoteRequestPath());
            String remoteKoPath = buildRemotePath(
                fileName + MarkerType.READ_KO_NOT_FOUND.getSuffix(), configuration.getSftpRemoteRequestPath());

            ensureInaResponse(sftpClient, fileName, requestPath, remoteOkPath, remoteKoPath);

            long remoteSize = getRemoteFileSize(sftpClient, remotePath);
            // -1 is getRemoteFileSize's sign of a missing file, so an OK answer without the data
            // file is an error.
            if (remoteSize == -1) {
                throw new IOException("Remote file does not exist: " + remotePath);
            }

            // Rejecting an empty remote file also keeps an empty local file from counting as
            // complete below.
            if (remoteSize == 0) {
                throw new IOException("Remote file is empty : " + remotePath);
            }

            long localSize = 0;
            if (Files.exists(localDestinationPath)) {
                localSize = Files.size(localDestinationPath);
                // Equal sizes mean the bytes are already local, for example from an earlier
                // attempt, so only the cleanup is redone.
                if (localSize == remoteSize) {
                    LOGGER.info("Local file {} is already complete.", fileName);
                    sftpClient.remove(remoteOkPath);
                    sftpClient.remove(remotePath);
                    return;
                }
            }

            // localSize is 0 when no local file exists, otherwise the bytes already held; 30 of 80
            // MB resumes at 30 MB. A local file larger than the remote one makes downloadFile fail
            // with its incomplete-download IOException.
            downloadFile(sftpClient, remotePath, localDestinationPath, localSize);

            // Cleanup
            sftpClient.remove(remoteOkPath);
            sftpClient.remove(remotePath);
            LOGGER.info("Download completed for {}", fileName);

        } catch (IOException e) {
            LOGGER.error("SFTP download failed for {}: {}", fileName, e.getMessage());
            throw new InaTapeProxyServerException("SFTP transfer failed during download", e);
        }
    }

    @Override
    public void close() {
        // Stops the shared SSH client only when it is running, so repeated calls do nothing
        // further.
        if (sshClient != null && sshClient.isStarted()) {
            LOGGER.info("Stopping SSH engine...");
            sshClient.stop();
        }
    }

    /**
     * Copies the local file from offset to its end into the remote file at the same offset,
     * opening the remote file with Create and Write but without Truncate so bytes already there
     * are kept. transferFrom may move fewer bytes than asked, so it loops until nothing remains or
     * a call makes no progress, and the final size check turns a stall into an IOException.
     */
    private void uploadFile(SftpClient sftpClient, Path localFilePath, String remotePath, long offset)
        throws IOException {
        try (FileChannel remoteChannel = sftpClient.openRemoteFileChannel(remotePath,
            EnumSet.of(SftpClient.OpenMode.Create, SftpClient.OpenMode.Write));
             FileChannel localChannel = FileChannel.open(localFilePath, StandardOpenOption.READ)) {

            // Totality of the file
            long localSize = localChannel.size();

            if (offset > 0) {
                LOGGER.info("Resuming upload from {} MB", offset / (1024 * 1024));
                // transferFrom reads from the source channel's current position and writes at the
                // explicit position argument, so moving localChannel is what skips the bytes
                // already sent.
                localChannel.position(offset);
                remoteChannel.position(offset);
            }

            // Logic to send missing bytes chunk by chunk
            long position = offset;
            long remaining = localSize - position;

            while (remaining > 0) {
                // transferFrom gets data from localChannel and writes it in remoteChannel
                long transferred = remoteChannel.transferFrom(localChannel, position, remaining);
                // No progress ends the loop instead of spinning forever; the check below reports
                // the shortfall.
                if (transferred <= 0) {
                    break;
                }
                position += transferred;
                remaining -= transferred;
            }

            // Fails if the upload isn't full
            if (position != localSize) {
                // Example: a 100 MB file started at 40 MB that stalls after 30 MB reaches position
                // 70 MB and fails here.
                throw new IOException(String.format(
                    "Incomplete upload: expected %d bytes (total), reached %d bytes (started at offset %d)",
                    localSize, position, offset));
            }
            LOGGER.info("Upload completed successfully: {} ({} MB)", remotePath, localSize / (1024 * 1024));
        }
    }

    /**
     * Appends the remote file from offset into the local file, which is created if absent and not
     * truncated. transferTo reads at its explicit position and writes at the target's current
     * position, which is why localChannel is moved to the offset first; the loop and final size
     * check work as in uploadFile.
     */
    private void downloadFile(SftpClient sftpClient, String remotePath, Path localFilePath, long offset)
        throws IOException {
        if (offset > 0) {
            LOGGER.info("Resuming download from {} MB", offset / (1024 * 1024));
        }

        try (FileChannel remoteChannel = sftpClient.openRemoteFileChannel(remotePath,
            EnumSet.of(SftpClient.OpenMode.Read));
             FileChannel localChannel = FileChannel.open(localFilePath,
                 StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {

            // Totality of the file
            long remoteSize = remoteChannel.size();

            // Put on the end of the file to continue
            if (offset > 0) {
                localChannel.position(offset);
            }

            long position = offset;
            long remaining = remoteSize - position;
            // Logic to get missing bytes chunk by chunk
            while (remaining > 0) {
                // transferTo gets data from remoteChannel and writes it in localChannel
                long transferred = remoteChannel.transferTo(position, remaining, localChannel);
                if (transferred <= 0) {
                    break;
                }

                position += transferred;
                remaining -= transferred;
            }

            if (position != remoteSize) {
                throw new IOException(String.format(
                    "Incomplete download: expected %d bytes (total), reached %d bytes (started at offset %d)",
                    remoteSize, position, offset));
            }
            LOGGER.info("Download completed for {} - Total: {} MB", remotePath, remoteSize / (1024 * 1024));
        }
    }

    private void uploadMarker(SftpClient sftpClient, MarkerType type, String remoteFilePath) throws IOException {
        String timestamp = LocalDateUtil.nowFormatted();

        // The marker name is the target path plus the type's suffix, and its content is the
        // current formatted time.
        String markerPath = remoteFilePath + type.getSuffix();

        writeFile(sftpClient, markerPath, timestamp);
        LOGGER.info("Remote marker sent to INA: {} at {}", type, markerPath);
    }

    // Generic function to send file to INA (marker or request)
    private void writeFile(SftpClient sftpClient, String remotePath, String content) throws IOException {
        // Truncate makes a rewrite replace earlier content rather than leave trailing bytes from a
        // longer previous version.
        try (OutputStream os = sftpClient.write(remotePath, SftpClient.OpenMode.Create, SftpClient.OpenMode.Write,
            SftpClient.OpenMode.Truncate)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Connects within the connect timeout, adds the first key pair loaded from the private key
     * file and authenticates within the auth timeout. If key loading or authentication fails the
     * session is closed at once before rethrowing, so callers receive only an authenticated
     * session, which they must close.
     */
    private ClientSession createSession() throws IOException {
        ClientSession session = sshClient.connect(
                configuration.getSftpUser(),
                configuration.getSftpHost(),
                configuration.getSftpPort())
            .verify(configuration.getSftpConnectTimeoutMS()).getSession();
        try {
            // Configure private key for authentication
            String privateKeyPath = configuration.getSftpVitamClientPrivateKeyPath();
            String privateKeyPassphrase = configuration.getSftpVitamClientPrivateKeyPassphrase();

            // Handle empty passphrase (treat "" as no passphrase)
            FilePasswordProvider passwordProvider = (privateKeyPassphrase != null && !privateKeyPassphrase.isEmpty()) ?
                FilePasswordProvider.of(privateKeyPassphrase) :
                FilePasswordProvider.EMPTY;

            KeyPairResourceLoader loader = SecurityUtils.getKeyPairResourceParser();
            Collection<KeyPair> keyPairs = loader.loadKeyPairs(
                null, Paths.get(privateKeyPath), passwordProvider);
            // Only the first key pair is used; an empty collection makes next() throw, which the
            // catch below wraps as an IOException.
            session.addPublicKeyIdentity(keyPairs.iterator().next());

        } catch (Exception e) {
            // close(true) closes immediately instead of waiting for a graceful shutdown.
            session.close(true);
            throw new IOException("Failed to configure private key authentication", e);
        }
        try {
            session.auth().verify(configuration.getSftpAuthTimeoutMS());
        } catch (IOException | RuntimeException e) {
            session.close(true);
            throw e;
        }
        return session;
    }

    /**
     * Builds a fresh retry policy per call from the configured attempt count and millisecond wait
     * timings.
     */
    private RetryableOnException<Void, Exception> buildRetryable() {
        RetryableParameters parameters = new RetryableParameters(
            configuration.getSftpMaxRetries(),
            configuration.getSftpRetryFirstWaitMS(),
            configuration.getSftpRetryWaitMS(),
            configuration.getSftpRetryRandomRangeMS(),
            TimeUnit.MILLISECONDS);

        // Only IOException and InaTapeProxyServerException are retried;
        // InaTapeProxyBadRequestException, raised for a file missing on tape, matches neither and
        // is not retried.
        return new RetryableOnException<>(parameters, e -> e instanceof IOException || e instanceof InaTapeProxyServerException);
    }

    /**
     * Returns the remote size, or -1 when the server reports no such file; callers rely on -1 as
     * the missing-file sign, and other SFTP errors propagate.
     */
    private long getRemoteFileSize(SftpClient sftpClient, String remotePath) throws IOException {
        try {
            SftpClient.Attributes attrs = sftpClient.stat(remotePath);
            return attrs.getSize();
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                return -1;
            }
            throw e;
        }
    }

    private String buildRemotePath(String fileName, String dir) {
        // Adds exactly one slash between directory and name: "/in" and "/in/" both give "/in/f"
        // for "f".
        return dir.endsWith("/") ? dir + fileName : dir + "/" + fileName;
    }

    /**
     * Checks existing markers before sending anything: a KO marker fails at once and is deleted so
     * a later call can ask again, an OK marker means the request was already answered, otherwise a
     * READ_REQUEST marker is uploaded and the method polls every 5 seconds up to the configured
     * timeout. This order keeps a retried read from re-requesting a file the remote side already
     * answered.
     */
    private void ensureInaResponse(SftpClient sftpClient, String fileName, String requestPath,
                                   String remoteOkPath, String remoteKoPath)
        throws IOException, InaTapeProxyBadRequestException {
        if (fileExists(sftpClient, remoteKoPath)) {
            sftpClient.remove(remoteKoPath);
            throw new InaTapeProxyBadRequestException("File not found in tape: " + fileName);
        }
        if (fileExists(sftpClient, remoteOkPath)) {
            LOGGER.info("READ_OK marker already present for {}, skipping READ_REQUEST", fileName);
            return;
        }
        LOGGER.info("Sending READ_REQUEST for file: {}", fileName);
        uploadMarker(sftpClient, MarkerType.READ_REQUEST, requestPath);

        java.time.Duration timeout = java.time.Duration.ofMillis(configuration.getPollingTimeoutMS());
        java.time.Duration pollInterval = java.time.Duration.ofSeconds(5);
        pollForResponse(sftpClient, remoteOkPath, remoteKoPath, timeout, pollInterval, fileName);
    }

    /**
     * Checks KO before OK each round, so KO wins when both exist. With a 60 s timeout and 5 s
     * interval there are about 12 checks before the StopWatch passes the limit. A timeout is an
     * IOException, so the retry loop starts a new attempt whose first step re-checks both markers.
     */
    private void pollForResponse(SftpClient sftpClient, String okPath, String koPath,
                                 java.time.Duration timeout, java.time.Duration interval, String fileName)
        throws IOException, InaTapeProxyBadRequestException {
        StopWatch stopWatch = StopWatch.createStarted();
        while (stopWatch.getDuration().compareTo(timeout) < 0) {
            if (fileExists(sftpClient, koPath)) {
                sftpClient.remove(koPath);
                throw new InaTapeProxyBadRequestException("File not found in tape: " + fileName);
            }
            if (fileExists(sftpClient, okPath)) {
                return;
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting to IOException so callers
                // further up can still see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Polling interrupted while waiting for INA response", e);
            }
        }
        throw new IOException(
                "Timeout reached while waiting for INA response markers for file: " + okPath);
    }

    /**
     * Uses lstat, so a symbolic link counts as present even when its target is missing; only
     * no-such-file maps to false, and other SFTP errors propagate.
     */
    private boolean fileExists(SftpClient sftpClient, String remotePath) throws IOException {
        try {
            return sftpClient.lstat(remotePath) != null;
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            throw e;
        }
    }

}
