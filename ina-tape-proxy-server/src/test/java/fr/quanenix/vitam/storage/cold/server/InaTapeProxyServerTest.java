/*
 * Runs the whole tape proxy over HTTP on free ports, with every folder under one temporary
 * directory and a TapeServiceStub serving SFTP for the tape side, and also calls SftpIoService
 * directly for upload and retry cases. The shipped configuration file is read, overridden with
 * this test's ports, folders and short retry waits, and written into a temporary configuration
 * folder beside two generated key pairs. The server, stub and drive database are shared by all
 * tests, so each HTTP test uses its own drive index and file names, while direct calls use drive 4
 * and a separate database.
 */
package fr.quanenix.vitam.storage.cold.server;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import fr.quanenix.stubs.tape.TapeServiceStub;
import fr.quanenix.vitam.common.json.JsonHandler;
import fr.quanenix.vitam.storage.cold.InaTapeProxyConfiguration;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyBadRequestException;
import fr.quanenix.vitam.storage.cold.server.exception.InaTapeProxyServerException;
import fr.quanenix.vitam.storage.cold.server.rest.AdminApplication;
import fr.quanenix.vitam.storage.cold.server.rest.BusinessApplication;
import fr.quanenix.vitam.storage.cold.server.service.SftpIoService;
import fr.quanenix.vitam.storage.cold.server.util.DriveRepository;
import fr.quanenix.vitam.storage.cold.server.util.InaTapeHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server, started from the shipped configuration file with this test's ports and folders, against the
 * stand-in of the tape service.
 */
class InaTapeProxyServerTest {

    private static final YAMLMapper YAML = new YAMLMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * One directory for the whole class, because the server and stub, started once, both use it.
     */
    @TempDir
    static Path folder;
    private static Path local;
    private static Path sftpRoot;
    private static Path store;
    private static Path labels;
    private static Path database;
    /**
     * The configuration as written for the server; post and sftpIoService read ports and values
     * from it.
     */
    private static Map<String, Object> settings;
    private static TapeServiceStub tapeService;
    private static InaTapeProxyServer server;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        Path config = Files.createDirectories(folder.resolve("config"));
        // Generates the stub's host key and the proxy's client key, each with a .pub file beside
        // it.
        writeKeyPair(config.resolve("tape_host_key"));
        writeKeyPair(config.resolve("proxy_client_key"));
        local = Files.createDirectories(folder.resolve("local"));
        sftpRoot = folder.resolve("sftp");
        store = folder.resolve("store");
        labels = folder.resolve("labels");
        database = folder.resolve("drives.json");
        // Picked before the settings and the stub so that both use the same SFTP port.
        int sftpPort = freePort();
        // Read relative to the working directory, so the test must run from the module folder; it
        // keeps shipped values such as sftpUser.
        settings = YAML.readValue(Path.of("config", InaTapeProxyServer.CONFIGURATION_FILE).toFile(), Map.class);
        // Retry waits of 10 ms, varying by up to 5, keep retried failures fast.
        settings.putAll(Map.of("port", freePort(), "adminPort", freePort(), "localFolder", local.toString(),
            "tapeLabelsFolder", labels.toString(), "driveDatabasePath", database.toString(), "sftpPort", sftpPort,
            "sftpVitamClientPrivateKeyPath", config.resolve("proxy_client_key").toString(),
            "sftpRetryFirstWaitMS", 10, "sftpRetryWaitMS", 10, "sftpRetryRandomRangeMS", 5));
        YAML.writeValue(config.resolve(InaTapeProxyServer.CONFIGURATION_FILE).toFile(), settings);
        System.setProperty("vitam.config.folder", config.toString());

        // The stub is given the host key, the proxy client's public key and the sftpUser left from
        // the shipped file.
        tapeService = new TapeServiceStub(sftpPort, sftpRoot, store, config.resolve("tape_host_key"),
            config.resolve("proxy_client_key.pub"), (String) settings.get("sftpUser"));
        server = new InaTapeProxyServer(InaTapeProxyConfiguration.class, InaTapeProxyServer.CONFIGURATION_FILE,
            BusinessApplication.class, AdminApplication.class);
        server.start();
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop();
        tapeService.close();
    }

    private static void writeKeyPair(Path privateKeyFile) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        try (OutputStream out = Files.newOutputStream(privateKeyFile)) {
            // A null options argument writes the private key without encryption, with test as its
            // comment.
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(keyPair, "test", null, out);
        }
        Files.writeString(Path.of(privateKeyFile + ".pub"), PublicKeyEntry.toString(keyPair.getPublic()));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port, which is read and then released for later
        // use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpResponse<String> post(String route, String json) throws Exception {
        HttpRequest.Builder request =
            HttpRequest.newBuilder(URI.create("http://localhost:" + settings.get("port") + "/tape-proxy/v1" + route));
        // A null json sends an empty POST; otherwise the body goes as JSON, which the tape-orders
        // route consumes.
        request = json == null
            ? request.POST(HttpRequest.BodyPublishers.noBody())
            : request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The stand-in archives a written file once it sees its marker.
     */
    private static String awaitFile(Path file) throws Exception {
        // Polls up to 100 times, 100 ms apart, about 10 s in all; if the file never comes,
        // readString throws and fails the test.
        for (int i = 0; i < 100 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file);
    }

    private static SftpIoService sftpIoService(Map<String, Object> overrides) throws Exception {
        Map<String, Object> values = new HashMap<>(settings);
        values.putAll(overrides);
        // convertValue maps the settings the way YAML loading would, and a separate database keeps
        // these writes from changing the server's drive counts.
        return new SftpIoService(YAML.convertValue(values, InaTapeProxyConfiguration.class),
            new InaTapeHelper(local.toString(), new DriveRepository(folder.resolve("rules-drives.json"))));
    }

    @Test
    void adminStatusAnswers() throws Exception {
        HttpRequest status = HttpRequest.newBuilder(
            URI.create("http://localhost:" + settings.get("adminPort") + "/admin/v1/status")).build();
        // The status method returns void, so success answers 204 with no body.
        assertEquals(204, HTTP.send(status, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void writeArchivesTheFileAndRecordsTheDrive() throws Exception {
        Files.writeString(local.resolve("write.tar"), "written to tape");
        assertEquals(204, post("/drives/1/write/write.tar", null).statusCode());
        assertEquals("written to tape", awaitFile(store.resolve("write.tar")));
        // One write moves drive 1 to position 1 and adds the 15 bytes of "written to tape".
        assertEquals(new DriveRepository.Drive(1, 15), new DriveRepository(database).get(1));
    }

    @Test
    void readBringsBackAWrittenFile() throws Exception {
        Files.writeString(local.resolve("read.tar"), "read from tape");
        assertEquals(204, post("/drives/2/write/read.tar", null).statusCode());
        awaitFile(store.resolve("read.tar"));
        // Deleted so the read has to bring the file back from the tape side.
        Files.delete(local.resolve("read.tar"));

        assertEquals(204, post("/drives/2/read/read.tar", null).statusCode());
        assertEquals("read from tape", Files.readString(local.resolve("read.tar")));
        // The write gives drive 2 position 1 and the 14 bytes of "read from tape"; the read moves
        // it to position 2 and adds no bytes.
        assertEquals(new DriveRepository.Drive(2, 14), new DriveRepository(database).get(2));

        HttpResponse<String> missing = post("/drives/2/read/missing.tar", null);
        // Nothing was written under this name, so the test expects a bad request, which
        // ErrorMapper turns into 400 with a message naming the file.
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("missing.tar"));
    }

    @Test
    void tapeOrderRequestHoldsTheOrders() throws Exception {
        assertEquals(204, post("/tape-orders", "[{\"tapeCode\":\"T001\"},{\"tapeCode\":\"T002\"}]").statusCode());
        try (Stream<Path> requests = Files.list(sftpRoot.resolve("request"))) {
            Path order = requests.filter(file -> file.getFileName().toString().startsWith("tape_order_request_"))
                .findFirst().orElseThrow();
            // findValuesAsText returns the tapeCode values in document order, so the orders must
            // keep the order they were posted in.
            assertEquals(List.of("T001", "T002"),
                JsonHandler.getFromString(Files.readString(order)).findValuesAsText("tapeCode"));
        }
    }

    @Test
    void tapeLabelsStayInTheLabelStore() throws Exception {
        Files.writeString(local.resolve("tape-Label-0001"), "label");
        // A tape-Label- name is expected to go to the label store, not over SFTP.
        assertEquals(204, post("/drives/3/write/tape-Label-0001", null).statusCode());
        assertEquals("label", Files.readString(labels.resolve("tape-Label-0001")));
        Files.delete(local.resolve("tape-Label-0001"));

        assertEquals(204, post("/drives/3/read/tape-Label-0001", null).statusCode());
        assertEquals("label", Files.readString(local.resolve("tape-Label-0001")));
        // Write and read each move drive 3 one file, and only the write adds the 5 bytes of
        // "label", giving position 2 and 5 bytes.
        assertEquals(new DriveRepository.Drive(2, 5), new DriveRepository(database).get(3));
        // Both tape-side trees are walked to prove that no label file reached the SFTP root or the
        // store.
        try (Stream<Path> tapeServiceFiles = Stream.concat(Files.walk(sftpRoot), Files.walk(store))) {
            assertTrue(tapeServiceFiles.noneMatch(file -> file.getFileName().toString().startsWith("tape-Label-")));
        }
    }

    @Test
    void uploadResumesFromWhatTheRemoteSideHolds() throws Exception {
        Files.writeString(local.resolve("resume.tar"), "0123456789");
        // The remote write folder already holds 4 bytes, so the upload is expected to send only
        // bytes 4 to 9 of "0123456789" and keep the remote "ABCD", giving "ABCD456789".
        Files.writeString(sftpRoot.resolve("write").resolve("resume.tar"), "ABCD");
        try (SftpIoService sftp = sftpIoService(Map.of())) {
            sftp.write(4, "resume.tar");
        }
        assertEquals("ABCD456789", awaitFile(store.resolve("resume.tar")));
    }

    @Test
    void remoteFileLargerThanLocalIsAnError() throws Exception {
        Files.writeString(local.resolve("larger.tar"), "012");
        Files.writeString(sftpRoot.resolve("write").resolve("larger.tar"), "0123456");
        // The remote copy, 7 bytes, is longer than the 3 local ones, and with no retries the
        // failure comes at once.
        try (SftpIoService sftp = sftpIoService(Map.of("sftpMaxRetries", 0))) {
            assertThrows(InaTapeProxyServerException.class, () -> sftp.write(4, "larger.tar"));
        }
    }

    @Test
    void koMarkerIsNotRetried() throws Exception {
        // Named after the file plus the READ_KO_NOT_FOUND suffix and placed before the read, so
        // the answer is already waiting.
        Files.writeString(sftpRoot.resolve("request").resolve("gone.tar.read_ko_not_found"), "");
        long start = System.nanoTime();
        try (SftpIoService sftp = sftpIoService(Map.of())) {
            assertThrows(InaTapeProxyBadRequestException.class, () -> sftp.read(4, "gone.tar"));
        }
        // A retry would send a read request and wait at least one 5 s poll for its answer
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() < 5000);
    }

    @Test
    void failedKeyLoadingOrAuthenticationIsRetriedAndClosesEachSession() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        // Accepts TCP connections but never speaks SSH, counting each connection and each close,
        // whether by end of stream or by reset.
        try (ServerSocket silent = new ServerSocket(0)) {
            // This accept loop ends when the socket closes at the end of the try.
            Thread.ofVirtual().start(() -> {
                try {
                    while (true) {
                        var connection = silent.accept();
                        attempts.incrementAndGet();
                        Thread.ofVirtual().start(() -> {
                            try (connection) {
                                connection.getInputStream().transferTo(OutputStream.nullOutputStream());
                                closed.incrementAndGet();
                            } catch (IOException reset) {
                                closed.incrementAndGet();
                            }
                        });
                    }
                } catch (IOException over) {
                    // the test is over
                }
            });
            for (Map<String, Object> failure : List.<Map<String, Object>>of(
                Map.of("sftpVitamClientPrivateKeyPath", folder.resolve("no_key").toString()),
                Map.of("sftpAuthTimeoutMS", 200))) {
                Map<String, Object> overrides = new HashMap<>(failure);
                // Copied into a HashMap because Map.of is immutable; 2 retries mean 3 connections
                // for each failure case.
                overrides.putAll(Map.of("sftpPort", silent.getLocalPort(), "sftpMaxRetries", 2));
                try (SftpIoService sftp = sftpIoService(overrides)) {
                    assertThrows(InaTapeProxyServerException.class, () -> sftp.tapeOrder(List.of()));
                    // Closes are seen on the handler threads after the call returns, so this waits
                    // up to 5 s for all 3.
                    for (int i = 0; i < 50 && closed.get() < 3; i++) {
                        Thread.sleep(100);
                    }
                    // getAndSet(0) resets both counters for the next failure case.
                    assertEquals(3, attempts.getAndSet(0));
                    assertEquals(3, closed.getAndSet(0));
                }
            }
        }
    }
}
