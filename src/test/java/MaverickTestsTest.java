/*
 * Starts one SFTP server on a loopback port for all tests and counts in a shared map what each
 * client request did to it. Each test then runs MaverickTests with chosen options, either in this
 * JVM with System.out captured, or as a child java process when an exit code or per-process system
 * properties matter. Before each test the counts are cleared and the server's home is pointed at a
 * fresh temporary folder. The test then compares the printed output and the counts with the
 * workload, pooling scope, thread count and file count it asked for.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs MaverickTests as a user does, against a real SFTP server (Apache MINA SSHD) on loopback, and checks what the server saw. */
public class MaverickTestsTest {

	/**
	 * Started once for the whole class, so every test talks to the same server and port.
	 */
	private static SshServer sshd;
	private static final VirtualFileSystemFactory FILES = new VirtualFileSystemFactory();
	/** What the server saw: "auth", "sftp", "mkdir|write|read|rm|rmdir <path>" (bytes for write and read), "kex ...", "window ...". */
	private static final Map<String,Integer> SEEN = new ConcurrentHashMap<String,Integer>();
	/**
	 * Volatile because the test thread sets it while the server's own threads read it in the
	 * writing callback.
	 */
	private static volatile boolean corruptWrites;

	/**
	 * JUnit gives each test a new folder, which reset makes the server's home, so files left by
	 * one test never show up in the next.
	 */
	@TempDir
	Path home;

	@BeforeAll
	static void startServer(@TempDir Path dir) throws IOException {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which run and the child commands read back with
		// getPort after start.
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey"));
		// RSA keys let the negotiation test expect rsa-sha2-256 as the server host key algorithm.
		hostKeys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKeys);
		// Only this pair is accepted, so the "wrong" password run fails authentication on every
		// connection.
		sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pass".equals(password));
		sshd.setFileSystemFactory(FILES);
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		sftp.addSftpEventListener(new SftpEventListener() {
			public void initialized(ServerSession session, int version) {
				see("sftp", 1);
			}
			public void created(ServerSession session, Path path, Map<String,?> attrs, Throwable thrown) {
				see("mkdir " + path, 1);
			}
			public void writing(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data, int dataOffset, int dataLen) {
				for (int i=0 ; i<dataLen ; i++) {
					// Expects each byte to equal its offset in the file modulo 256; for example a
					// chunk written at offset 300 must start with byte 44.
					if (data[dataOffset+i] != (byte)(offset+i)) {
						see("bad content " + localHandle.getFile(), 1);
					}
				}
				if (corruptWrites) {
					// Runs after the check, so the byte at index 7 of the chunk is stored changed
					// and only a later read-back by the client can notice it.
					data[dataOffset+7]++;
				}
			}
			public void written(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data, int dataOffset, int dataLen, Throwable thrown) {
				// Adds dataLen per call, so the counts for a path total its bytes written, 1024
				// for each file in the normal workload.
				see("write " + localHandle.getFile(), dataLen);
			}
			public void read(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data, int dataOffset, int dataLen, int readLen, Throwable thrown) {
				// A negative readLen is clamped to 0 so that the count stays a byte total.
				see("read " + localHandle.getFile(), Math.max(readLen, 0));
			}
			public void removed(ServerSession session, Path path, boolean isDirectory, Throwable thrown) {
				see((isDirectory ? "rmdir " : "rm ") + path, 1);
			}
		});
		sshd.setSubsystemFactories(List.of(sftp));
		sshd.addSessionListener(new SessionListener() {
			public void sessionEvent(Session session, Event event) {
				// Only successful logins are counted, so failed password attempts leave "auth" at
				// 0.
				if (event == Event.Authenticated) {
					see("auth", 1);
				}
			}
			public void sessionNegotiationEnd(Session session, Map<KexProposalOption,String> client, Map<KexProposalOption,String> server, Map<KexProposalOption,String> negotiated, Throwable reason) {
				// Joins both ciphers, both MACs and the host key algorithm into one key, so a
				// single lookup checks the whole negotiation.
				see("kex " + negotiated.get(KexProposalOption.C2SENC) + " " + negotiated.get(KexProposalOption.S2CENC) + " " + negotiated.get(KexProposalOption.C2SMAC)
						+ " " + negotiated.get(KexProposalOption.S2CMAC) + " " + negotiated.get(KexProposalOption.SERVERKEYS), 1);
			}
		});
		sshd.addChannelListener(new ChannelListener() {
			public void channelOpenSuccess(Channel channel) {
				// The remote window is the one the client announced, so this records the client's
				// window size and packet size.
				see("window " + channel.getRemoteWindow().getSize() + " " + channel.getRemoteWindow().getPacketSize(), 1);
			}
		});
		sshd.start();
	}

	@AfterAll
	static void stopServer() throws IOException {
		sshd.stop(true);
	}

	@BeforeEach
	void reset() {
		FILES.setDefaultHomeDir(home);
		SEEN.clear();
		corruptWrites = false;
	}

	private static void see(String what, int n) {
		// merge is atomic on a ConcurrentHashMap, which matters because callbacks from several
		// sessions arrive at the same time.
		SEEN.merge(what, n, Integer::sum);
	}

	private static int seen(String what) {
		return SEEN.getOrDefault(what, 0);
	}

	/** Runs main in this JVM, with every option its static fields depend on, and returns what it printed. */
	private static String run(String password, String workload, String scope, int debug, int threads, int files) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so every println lands in the buffer before the output is inspected.
		System.setOut(new PrintStream(out, true));
		try {
			MaverickTests.main(new String[] {"--workload-type", workload, "--pooling-scope", scope, "--debug", String.valueOf(debug), "--dummy-sleep-millis", "400",
					"127.0.0.1", String.valueOf(sshd.getPort()), "user", password, String.valueOf(threads), String.valueOf(files)});
		} finally {
			// Restored in finally, so a run that throws still gives System.out back to later
			// tests.
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("Done."), out.toString());
		return out.toString();
	}

	/** Starts main in a JVM of its own, for System.exit and for the system properties read once per process. */
	private static Process child(String... command) throws IOException {
		// Uses the same java binary and classpath as this JVM, so the child sees the same classes.
		List<String> line = new ArrayList<String>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path")));
		line.addAll(Arrays.asList(command));
		// Standard error is merged into the output that finish reads and puts in its failure
		// messages.
		return new ProcessBuilder(line).redirectErrorStream(true).start();
	}

	private static String finish(Process process, int exitCode) throws Exception {
		// If the child is still running after 60 seconds, it is killed and the test fails rather
		// than hanging.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("the program did not end");
		}
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(exitCode, process.exitValue(), out);
		return out;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 100 ms apart (about 10 seconds), then asserts the condition one
		// last time.
		for (int i=0 ; i<100 && !condition.getAsBoolean() ; i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void helpExitsOneAndWrongArgumentCountExitsNine() throws Exception {
		assertTrue(finish(child("MaverickTests", "--help"), 1).contains("Usage: MaverickTests [options] <host> <port>"));
		assertTrue(finish(child("MaverickTests", "-h"), 1).contains("--pooling-scope <scope>"));
		// Five positional arguments instead of six gives exit code 9 along with the usage text.
		assertTrue(finish(child("MaverickTests", "host", "22", "user", "pass", "1"), 9).contains("Usage: MaverickTests"));
	}

	@Test
	void badInputNamesTheOption() {
		// Bad values are expected to throw from main in this JVM, so no child process is needed.
		assertEquals("Illegal value for option '--pooling-scope'", assertThrows(IllegalArgumentException.class,
				() -> MaverickTests.main(new String[] {"--pooling-scope", "GLOBAL", "host", "22", "user", "pass", "1", "1"})).getMessage());
		assertEquals("Illegal value for option '--workload-type'", assertThrows(IllegalArgumentException.class,
				() -> MaverickTests.main(new String[] {"--workload-type", "HEAVY", "host", "22", "user", "pass", "1", "1"})).getMessage());
		assertEquals("No value found for option '--debug'", assertThrows(IllegalArgumentException.class,
				() -> MaverickTests.main(new String[] {"host", "22", "user", "pass", "1", "1", "--debug"})).getMessage());
	}

	@Test
	void normalWorkloadWritesReadsChecksAndDeletesEachFile() throws Exception {
		// Debug 3, 2 threads and 3 files give tasks 0 and 1, each with files 0 to 2: each file is
		// written once (1024 bytes), read back once (1024 bytes) and removed once, and each task
		// folder is created and removed once.
		String out = run("pass", "NORMAL", "PROCESS", 3, 2, 3);
		assertFalse(out.contains("ERROR"), out);
		assertTrue(out.contains("Reading file Maverick-Tests/task-1/file-2 done in"), out);
		for (int task=0 ; task<2 ; task++) {
			String directory = "/Maverick-Tests/task-" + task;
			assertEquals(1, seen("mkdir " + directory));
			assertEquals(1, seen("rmdir " + directory));
			for (int file=0 ; file<3 ; file++) {
				String path = directory + "/file-" + file;
				assertEquals(List.of(1024, 1024, 1), List.of(seen("write " + path), seen("read " + path), seen("rm " + path)), path);
			}
		}
		assertFalse(SEEN.keySet().stream().anyMatch(what -> what.startsWith("bad content")), SEEN.toString());
		// The top folder is expected to remain, but empty.
		try (var left = Files.list(home.resolve("Maverick-Tests"))) {
			assertEquals(0, left.count());
		}
	}

	@Test
	void normalWorkloadReportsContentThatDiffers() {
		corruptWrites = true;
		String out = run("pass", "NORMAL", "NONE", 0, 1, 1);
		// One thread and one file means a single write starting at offset 0, so the changed byte
		// is reported at offset 7.
		assertTrue(out.contains("ERROR: content differs at offset 7"), out);
		// After a mismatch the file is expected not to be removed.
		assertEquals(0, seen("rm /Maverick-Tests/task-0/file-0"));
	}

	@Test
	void noneWorkloadTakesAndGivesBackOneConnectionPerFile() {
		run("pass", "NONE", "NONE", 0, 2, 3);
		// Scope NONE gives no reuse: 2 threads × 3 files is 6 logins and 6 SFTP starts, and the
		// NONE workload writes nothing.
		assertEquals(6, seen("auth"));
		assertEquals(6, seen("sftp"));
		assertFalse(SEEN.keySet().stream().anyMatch(what -> what.startsWith("mkdir") || what.startsWith("write")), SEEN.toString());
	}

	@Test
	void dummyWorkloadHoldsEachConnection() {
		long start = System.currentTimeMillis();
		run("pass", "DUMMY", "NONE", 0, 1, 2);
		// Two files on one thread, each holding its connection for the 400 ms dummy sleep, take at
		// least 800 ms.
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertEquals(2, seen("auth"));
	}

	@Test
	void pooledConnectionsAreReusedAndFlushedAtTheEnd() throws Exception {
		for (String scope : List.of("PROCESS", "PROCESS_FIFO", "THREAD")) {
			SEEN.clear();
			run("pass", "NONE", scope, 0, 3, 4);
			// Twelve file uses served by at most one login per thread show that connections were
			// reused; THREAD scope must log in exactly once per thread.
			assertTrue(seen("auth") >= 1 && seen("auth") <= 3, scope + " " + SEEN);
			if (scope.equals("THREAD")) {
				assertEquals(3, seen("auth"));
			}
			// Waits for every session to close, which shows the pool was emptied at the end and
			// keeps this scope's sessions out of the next scope's counts.
			await(() -> sshd.getActiveSessions().isEmpty());
		}
	}

	@Test
	void pooledConnectionThatIsNoLongerUsableIsReplaced() throws Exception {
		// Runs on another thread so the test can act while the first file's dummy sleep holds the
		// pooled connection.
		Thread main = new Thread(() -> run("pass", "DUMMY", "PROCESS", 0, 1, 2));
		main.start();
		await(() -> seen("sftp") == 1);
		// Closes the server side of the pooled connection; two logins in total then show that it
		// was replaced rather than reused for the second file.
		sshd.getActiveSessions().forEach(session -> session.close(true));
		main.join();
		assertEquals(2, seen("auth"));
	}

	@Test
	void debugLevelsChooseTheLines() {
		String out = run("pass", "NORMAL", "NONE", 0, 1, 1);
		// Debug 0 still prints the workload entry and exit lines but no connect lines; debug 2
		// adds connect and disconnect but not the per-file lines seen at level 3.
		assertTrue(out.contains("-> workload(0, 1)") && out.contains("<- workload(0, 1)"), out);
		assertFalse(out.contains("connect:"), out);
		out = run("pass", "NORMAL", "NONE", 2, 1, 1);
		assertTrue(out.contains("] connect: ") && out.contains("]  disconnect: "), out);
		assertFalse(out.contains("Writing file"), out);
	}

	@Test
	void connectionSettingsComeFromSystemProperties() throws Exception {
		// The 1500 ms dummy sleep keeps the connection open long enough for ss to inspect its
		// socket.
		Process process = child("-D_ima.sftp.j2ssh.cipher=aes256-ctr", "-D_ima.sftp.j2ssh.mac=hmac-sha1", "-D_ima.sftp.j2ssh.preferredPublicKeyType=rsa-sha2-256",
				"-D_ima.sftp.j2ssh.windowSize=65536", "-D_ima.sftp.j2ssh.packetSize=8192", "-D_ima.sftp.j2ssh.tcpBufferSize=48000",
				"MaverickTests", "--workload-type", "DUMMY", "--dummy-sleep-millis", "1500", "127.0.0.1", String.valueOf(sshd.getPort()), "user", "pass", "1", "1");
		await(() -> seen("sftp") == 1);
		// Linux reports the buffer that a socket was given doubled
		Process ss = new ProcessBuilder("ss", "-tmnH", "dport", "=", ":" + sshd.getPort()).start();
		// Read while the child still holds its connection, before finish waits for it to end.
		String sockets = new String(ss.getInputStream().readAllBytes());
		finish(process, 0);
		// The 48000-byte buffer size is expected as 96000 for both the receive and the send
		// buffer.
		assertTrue(sockets.contains("rb96000") && sockets.contains("tb96000"), sockets);
		assertEquals(1, seen("kex aes256-ctr aes256-ctr hmac-sha1 hmac-sha1 rsa-sha2-256"), SEEN.toString());
		assertEquals(1, seen("window 65536 8192"), SEEN.toString());
	}

	@Test
	void wrongPasswordFailsEachThreadAndTheProgramEnds() {
		String out = run("wrong", "NORMAL", "PROCESS", 0, 2, 1);
		// Pieces minus one counts the error lines: one per thread for the 2 threads.
		assertEquals(2, out.split("ERROR: auth failed").length - 1, out);
		assertEquals(0, seen("auth"));
	}
}
