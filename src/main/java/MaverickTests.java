/*
 * Runs a multi-threaded SFTP load test against one server and times its steps. main parses options
 * and six positional arguments into static settings, builds a connection pool for the chosen
 * scope, then starts one thread per task and waits for them all. Each thread repeatedly takes a
 * connection from the pool, runs the chosen workload on it and hands it back. Pools reuse a
 * connection only after isUsable probes it, and otherwise open a new one through connect. After
 * every thread is joined, main calls flush to close whatever the pool still holds.
 */
import com.maverick.sftp.SftpFileOutputStream;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.maverick.ssh2.Ssh2Session;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SshException;
import com.sshtools.net.SocketTransport;
import com.sshtools.sftp.SftpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class MaverickTests {

	/**
	 * Shared by every thread to format timestamps for debug output; set once in the static block
	 * below.
	 */
	private static DatatypeFactory DATATYPE_FACTORY;
	static {
		setLicense();
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			// Wrapping the checked exception makes class initialisation fail, so the program stops
			// before main runs if no XML datatype factory is available.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	/**
	 * Used as the SSH socket timeout in milliseconds; read once from a system property and
	 * defaults to 5000.
	 */
	protected static final int TIMEOUT = Integer.getInteger("ima.archive.sftp.timeout", 5000);
	private static final String PREFERRED_PUBLIC_KEY_TYPE = System.getProperty("_ima.sftp.j2ssh.preferredPublicKeyType", "ssh-rsa");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * A value of 0, the default, leaves the socket buffer sizes untouched because setTcpOptions
	 * only applies sizes greater than zero.
	 */
	private static final int TCP_BUFFERSIZE = Integer.getInteger("_ima.sftp.j2ssh.tcpBufferSize", 0);//$NON-NLS-1$
	private static final boolean TCP_NODELAY = Boolean.getBoolean("_ima.sftp.j2ssh.tcpNoDelay");//$NON-NLS-1$
	private static final int WINDOWSIZE = Integer.getInteger("_ima.sftp.j2ssh.windowSize", 1024*1024);//$NON-NLS-1$
	private static final int PACKETSIZE = Integer.getInteger("_ima.sftp.j2ssh.packetSize", 16*1024);//$NON-NLS-1$ //$NON-NLS-2$
	private static final String CIPHER = System.getProperty("_ima.sftp.j2ssh.cipher", "aes128-ctr");//$NON-NLS-1$ //$NON-NLS-2$
	private static final String MAC = System.getProperty("_ima.sftp.j2ssh.mac", "hmac-md5");//$NON-NLS-1$ //$NON-NLS-2$
	private static final int CONTENT_SIZE = 1024;
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Not final because main overwrites it from --dummy-sleep-millis before any worker thread
	 * starts.
	 */
	private static long DUMMY_SLEEP_MILLIS = 100;

	/**
	 * Selects which IConnectionPool implementation ConnectionPoolFactory.makePool builds. PROCESS
	 * and PROCESS_FIFO share one pool across all threads, THREAD keeps a separate pool per thread,
	 * and NONE opens and closes a connection on every use.
	 */
	private static enum PoolingScope { NONE, PROCESS, PROCESS_FIFO, THREAD };
	private static PoolingScope POOLING_SCOPE = PoolingScope.PROCESS;

	private static enum WorkloadType { NORMAL, NONE, DUMMY };
	private static WorkloadType WORKLOAD_TYPE = WorkloadType.NORMAL;

	private static String HOST;
	private static int PORT;
	private static String USER;
	private static String PASS;

	private static String ROOT_DIRECTORY = "Maverick-Tests";
	private static int DEBUG_LEVEL = 0;


	/**
	 * Contract between the workloads and the pooling strategies: create returns a connected,
	 * authenticated Connection, destroy hands it back (to be kept or closed, depending on the
	 * pool), and flush closes everything still held.
	 */
	private interface IConnectionPool {
		Connection create() throws Exception;
		void destroy(Connection conn);
		void flush();
	}

	private static void usage(String programName) {
		System.out.println("Usage: " + programName + " [options] <host> <port> <user> <password> <#threads> <#files-per-thread>");
		System.out.println("Options:");
		System.out.println("  -h, --help:                   Print usage information.");
		System.out.println("  --debug <level>:              Set debug level. You can set a level from 0 (least/off) to 9 (most).");
		System.out.println("                                Default is not set is " + DEBUG_LEVEL + ".");
		System.out.println("  --workload-type <type>:       Set the desired type of workload.");
		System.out.println("                                Available types are {NORMAL, NONE, DUMMY}.");
		System.out.println("                                Default is not set is " + WORKLOAD_TYPE + ".");
		System.out.println("                                NORMAL writes some, files, reads them and deletes them afterwards.");
		System.out.println("                                NONE does nothing, only acquires and releases the connection.");
		System.out.println("                                DUMMY acquires the connection, sleeps for some time releases the connection.");
		System.out.println("  --dummy-sleep-millis <millis>: Set the sleep milliseconds for the DUMMY workload.");
		System.out.println("                                Default is not set is " + DUMMY_SLEEP_MILLIS + ".");
		System.out.println("  --pooling-scope <scope>:      Set desired scope for connection pooling.");
		System.out.println("                                Available scopes are {NONE, PROCESS, THREAD}.");
		System.out.println("                                Default is not set is " + POOLING_SCOPE + ".");
		System.out.println("                                PROCESS sets the pooling scope to the java process.");
		System.out.println("                                THREAD sets the pooling scope to the java thread.");
		System.out.println("                                NONE will disable connection pooling.");
	}

	/**
	 * Every option must be applied to the static fields before makePool, because the factory reads
	 * POOLING_SCOPE and the workers read the other fields. Exit code 1 follows a help request and
	 * 9 follows a wrong count of positional arguments.
	 */
	public static void main(String[] args) {
		CommandParser parser = new CommandParser(args, "workload-type:", "dummy-sleep-millis:", "pooling-scope:", "help", "h", "debug:");
		List<String> parsedArgs = parser.getArgs();
		System.out.println("parsedArgs = " + parsedArgs);
		if (parser.hasOption("help") || parser.hasOption("h")) {
			usage("MaverickTests");
			System.exit(1);
		}
		if (parser.hasOption("debug")) {
			// A non-numeric value throws NumberFormatException here, and the program ends before
			// any connection is made.
			DEBUG_LEVEL = new Integer(parser.getOptionValue("debug"));
		}
		if (parser.hasOption("dummy-sleep-millis")) {
			DUMMY_SLEEP_MILLIS = new Long(parser.getOptionValue("dummy-sleep-millis"));
		}
		if (parser.hasOption("pooling-scope")) {
			POOLING_SCOPE = getPoolingScope(parser.getOptionValue("pooling-scope"));
		}
		if (parser.hasOption("workload-type")) {
			WORKLOAD_TYPE = getWorkloadType(parser.getOptionValue("workload-type"));
		}
		if (parsedArgs.size() != 6) {
			usage("MaverickTests");
			System.exit(9);
		}
		HOST = parsedArgs.get(0);
		PORT = new Integer(parsedArgs.get(1));
		USER = parsedArgs.get(2);
		PASS = parsedArgs.get(3);
		int numThreads = new Integer(parsedArgs.get(4));
		int numFiles = new Integer(parsedArgs.get(5));
		IConnectionPool pool = ConnectionPoolFactory.makePool();
		System.out.println("Starting MaverickTests...");
		runAll(pool, numThreads, numFiles);
		System.out.println("Done.");
		// Runs only after runAll has joined every worker, so no thread can still be using a pooled
		// connection while it is closed.
		pool.flush();
	}

	/**
	 * The match ignores case, so "process_fifo" selects PROCESS_FIFO. Any other text throws
	 * IllegalArgumentException out of main.
	 */
	private static PoolingScope getPoolingScope(String optValue) {
		for (PoolingScope scope : PoolingScope.values()) {
			if (optValue.equalsIgnoreCase(scope.toString())) {
				return scope;
			}
		}
		throw new IllegalArgumentException("Illegal value for option '--pooling-scope'");
	}

	private static WorkloadType getWorkloadType(String optValue) {
		for (WorkloadType type : WorkloadType.values()) {
			if (optValue.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Illegal value for option '--workload-type'");
	}

	/**
	 * Minimal option parser. Specs ending in ":" take the following argument as their value.
	 * Parsing happens once, lazily, on the first query, and every argument that matches no spec is
	 * kept in order as a positional argument.
	 */
	static class CommandParser {

		private final String[] args;
		private final List<String> options = new ArrayList<String>();
		private Map<String,String> optValuesFound = new HashMap<String,String>();
		private List<String> optsFound = new ArrayList<String>();
		private List<String> strippedArgs = new ArrayList<String>();
		private boolean parsed = false;

		public CommandParser(String[] args, String ...opts) {
			this.args = args;
			for (String opt : opts) {
				options.add(opt);
			}
		}

		/**
		 * Each argument is compared with every spec. A matched value spec consumes the next
		 * argument by advancing i, so "--debug 3 host" yields option debug=3 and positional
		 * [host]. A repeated option appears twice in optsFound, and its value map entry keeps the
		 * last value.
		 */
		private void parse() {
			if (parsed) {
				return;
			}
			parsed = true;
			for (int i=0 ; i<args.length ; i++) {
				boolean isOption = false;
				for (String opt : options) {
					boolean hasValue = false;
					String strippedOpt = opt;
					if (opt.endsWith(":")) {
						hasValue = true;
						strippedOpt = opt.substring(0, opt.length()-1);
					}
					String optToken;
					// The length check uses the spec before the ":" is removed. So "h" becomes
					// "-h", "help" becomes "--help", and "debug:" becomes "--debug".
					if (opt.length() == 1) {
						optToken = "-" + strippedOpt;
					} else {
						optToken = "--" + strippedOpt;
					}
					if (args[i].equals(optToken)) {
						isOption = true;
						optsFound.add(strippedOpt);
						if (hasValue) {
							if (i+1 < args.length) {
								optValuesFound.put(strippedOpt, args[i+1]);
								i++;
							} else {
								// A value option given as the final argument has nothing to
								// consume, so parsing fails instead of recording a null value.
								throw new IllegalArgumentException("No value found for option '" + optToken + "'");
							}
						}
					}
				}
				if (!isOption) {
					strippedArgs.add(args[i]);
				}
			}
		}

		public String getOptionValue(String optName) {
			parse();
			return optValuesFound.get(optName);
		}

		public boolean hasOption(String optName) {
			parse();
			return optsFound.contains(optName);
		}

		public List<String> getArgs() {
			parse();
			return strippedArgs;
		}

	}

	/**
	 * Produces the current local time in XML dateTime lexical form, for example
	 * 2000-01-01T12:00:00.000+01:00.
	 */
	private static String getDateString() {
		GregorianCalendar cal = new GregorianCalendar();
		return DATATYPE_FACTORY.newXMLGregorianCalendar(cal).toString();
	}

	/**
	 * A message prints only when its level is at or below DEBUG_LEVEL. With the default of 0, only
	 * level-0 messages such as workload entry, exit and errors appear.
	 */
	private static void debug(int level, String message) {
		String dateString = getDateString();
		if (level <= DEBUG_LEVEL) {
			System.out.println("[" + Thread.currentThread().getName() + ", " + dateString + "] " + message);
		}
	}

	/**
	 * Dispatches on the global WORKLOAD_TYPE. Every thread runs the same kind of workload with its
	 * own taskNo.
	 */
	private static void workLoad(IConnectionPool pool, int taskNo, int numFiles) {
		debug(0, "-> workload(" + taskNo + ", " + numFiles + ")");
		switch (WORKLOAD_TYPE) {
		case NORMAL: {
			work(pool, taskNo, numFiles);
			break;
		}
		case NONE: {
			noWork(pool, taskNo, numFiles);
			break;
		}
		case DUMMY: {
			dummyWork(pool, taskNo, numFiles);
			break;
		}
		default: {
			throw new IllegalStateException("illegal workload type '" + WORKLOAD_TYPE + "'.");
		}
		}
		debug(0, " <- workload(" + taskNo + ", " + numFiles + ")");
	}

	private static Runnable makeRunnable(final IConnectionPool pool, final int taskNo, final int numFiles) {
		return new Runnable() {
			@Override
			public void run() {
				workLoad(pool, taskNo, numFiles);
			}
		};
	}

	/**
	 * All threads are created first and then started in a separate loop, so the start times are
	 * close together. The final loop joins each thread in turn; an interrupt while joining is only
	 * logged, and the method moves on to the next thread.
	 */
	private static void runAll(final IConnectionPool pool, int numThreads, final int numFiles) {
		List<Thread> threads = new ArrayList<Thread>();
		for (int i=0 ; i<numThreads ; i++) {
			Thread thread = new Thread(makeRunnable(pool, i, numFiles));
			threads.add(thread);
		}
		for (int i=0 ; i<numThreads ; i++) {
			Thread thread = threads.get(i);
			thread.start();
		}
		for (int i=0 ; i<numThreads ; i++) {
			Thread thread = threads.get(i);
			try {
				thread.join();
			} catch (InterruptedException e) {
				debug(0, "Error joining thread #" + i + ": " + e);
			}
		}
	}

	/**
	 * Uses its own directory per task, so concurrent tasks never touch each other's files. It runs
	 * four passes (write all, read and verify all, delete all, remove the directory) and takes a
	 * fresh connection from the pool for every single file operation. Each connection is returned
	 * right after use, which makes the pool's reuse path the main thing being measured.
	 */
	private static void work(IConnectionPool pool, int taskNo, int numFiles) {
		Connection conn = null;
		try {
			String directory = ROOT_DIRECTORY + "/task-" + taskNo;
			conn = pool.create();
			makeDirectory(conn.sftpClient, directory);
			// Setting conn to null straight after returning it means the finally block only
			// disconnects a connection that was taken but not yet returned when an exception
			// occurred.
			pool.destroy(conn); conn = null;
			List<String> fileNames = new ArrayList<String>();
			for (int i=0 ; i<numFiles ; i++) {
				String fileName = directory + "/file-" + i;
				fileNames.add(fileName);
			}
			for (int i=0 ; i<numFiles ; i++) {
				conn = pool.create();
				String fileName = fileNames.get(i);
				InputStream is = makeContent(CONTENT_SIZE);
				TimeCounter tc = new TimeCounter();
				OutputStream os = openWrite(conn.sftpClient, fileName);
				debug(3, "Writing file " + fileName);
				write(is, os);
				os.close();
				is.close();
				debug(3, "Writing file " + fileName + " done in " + tc);
				pool.destroy(conn); conn = null;
			}
			for (int i=0 ; i<numFiles ; i++) {
				conn = pool.create();
				String fileName = fileNames.get(i);
				TimeCounter tc = new TimeCounter();
				InputStream is = openRead(conn.sftpClient, fileName);
				debug(3, "Reading file " + fileName);
				readAndCheck(is);
				is.close();
				debug(3, "Reading file " + fileName + " done in " + tc);
				pool.destroy(conn);conn = null;
			}
			for (int i=0 ; i<numFiles ; i++) {
				conn = pool.create();
				String fileName = fileNames.get(i);
				TimeCounter tc = new TimeCounter();
				debug(3, "Deleting file " + fileName);
				delete(conn.sftpClient, fileName);
				debug(3, "Deleting file " + fileName + " done in " + tc);
				pool.destroy(conn); conn = null;
			}
			conn = pool.create();
			delete(conn.sftpClient, directory);
			pool.destroy(conn); conn = null;
		}
		catch (Exception e) {
			debug(0, " ERROR: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				disconnect(conn);
			}
		}
	}

	/**
	 * Measures only the cost of taking and returning connections, numFiles times, without any SFTP
	 * traffic.
	 */
	private static void noWork(IConnectionPool pool, int taskNo, int numFiles) {
		Connection conn = null;
		try {
			for (int i=0 ; i<numFiles ; i++) {
				conn = pool.create();
				pool.destroy(conn); conn = null;
			}
		} catch (Exception e) {
			debug(0, " ERROR: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (conn != null) {
				disconnect(conn);
			}
		}
	}

	/**
	 * Holds each connection for DUMMY_SLEEP_MILLIS before returning it, so with several threads,
	 * pools must open extra connections while others are held.
	 */
	private static void dummyWork(IConnectionPool pool, int taskNo, int numFiles) {
		Connection conn = null;
		try {
			for (int i=0 ; i<numFiles ; i++) {
				conn = pool.create();
				Thread.sleep(DUMMY_SLEEP_MILLIS);
				pool.destroy(conn); conn = null;
			}
		} catch (Exception e) {
			debug(0, " ERROR: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (conn != null) {
				disconnect(conn);
			}
		}
	}

	/**
	 * Pairs the SSH session with the SFTP client opened on it. Both are closed together through
	 * cleanup.
	 */
	private static class Connection {
		public SshClient sshClient;
		public SftpClient sftpClient;
		public Connection(SshClient sshClient, SftpClient sftpClient) {
			this.sshClient = sshClient;
			this.sftpClient = sftpClient;
		}
	}

	private static class ConnectionPoolFactory {
		public static IConnectionPool makePool() {
			switch (POOLING_SCOPE) {
			case NONE: 			return new NoPooling();
			case PROCESS: 		return new ProcessConnectionPool(false);
			case PROCESS_FIFO:  return new ProcessConnectionPool(true);
			case THREAD: 		return new ThreadConnectionPool();
			default: throw new IllegalArgumentException("bad value for pooing scope: " + POOLING_SCOPE);
			}
		}
	}

	/**
	 * One deque shared by all threads. destroy always appends at the tail. With the flag set,
	 * create takes from the tail, so the connection returned most recently is reused; without it,
	 * create takes from the head, so the one waiting longest is reused.
	 */
	private static class ProcessConnectionPool implements IConnectionPool {
		private final Deque<Connection> POOL = new LinkedList<Connection>();
		private final boolean fifo;
		public ProcessConnectionPool(boolean fifo) {this.fifo = fifo;}
		@Override
		public Connection create() throws Exception {
			Connection conn = null;
			// Only taking from the deque is locked. The slower usability probe and any new connect
			// run outside the lock, so threads do not wait on each other's network round trips.
			synchronized (POOL) {
				if (fifo) {
					conn = POOL.peekLast();
					if (conn != null) {
						POOL.removeLast();
					}
				} else {
					conn = POOL.peekFirst();
					if (conn != null) {
						POOL.removeFirst();
					}
				}
			}
			// A pooled connection that fails the probe is closed and replaced by a new one, so a
			// stale connection never reaches a workload.
			if (conn != null && !isUsable(conn.sshClient, conn.sftpClient)) {
				debug(0, "isUsable = false");
				disconnect(conn);
				conn = null;
			}
			if (conn == null) {
				conn = connect();
			}
			return conn;
		}

		@Override
		public void destroy(Connection conn) {
			synchronized (POOL) {
				POOL.addLast(conn);
			}
		}

		@Override
		public void flush() {
			synchronized (POOL) {
				Iterator<Connection> connectionIt = POOL.iterator();
				while (connectionIt.hasNext()) {
					Connection conn = connectionIt.next();
					connectionIt.remove();
					disconnect(conn);
				}
			}
		}
	}

	/**
	 * Keeps a separate deque per thread inside one map guarded by a single lock. A connection
	 * returned by one thread is only ever reused by that same thread.
	 */
	private static class ThreadConnectionPool implements IConnectionPool {
		private final Map<Thread,Deque<Connection>> POOL = new HashMap<Thread,Deque<Connection>>();

		@Override
		public Connection create() throws Exception {
			Connection conn = null;
			Thread currentThread = Thread.currentThread();
			synchronized (POOL) {
				Deque<Connection> connections = POOL.get(currentThread);
				if (connections != null) {
					// pop removes from the head while destroy appends at the tail, so each thread
					// reuses its longest-idle connection first.
					conn = connections.peek();
					if (conn != null) {
						connections.pop();
					}
				}
			}
			if (conn != null && !isUsable(conn.sshClient, conn.sftpClient)) {
				disconnect(conn);
				conn = null;
			}
			if (conn == null) {
				conn = connect();
			}
			return conn;
		}

		@Override
		public void destroy(Connection conn) {
			Thread currentThread = Thread.currentThread();
			synchronized (POOL) {
				Deque<Connection> connections = POOL.get(currentThread);
				if (connections == null) {
					connections = new LinkedList<Connection>();
					POOL.put(currentThread, connections);
				}
				connections.addLast(conn);
			}
		}

		@Override
		public void flush() {
			synchronized (POOL) {
				// Closes every connection of every thread and removes the thread entries through
				// their iterators, leaving the map empty.
				Iterator<Thread> threadIt = POOL.keySet().iterator();
				while (threadIt.hasNext()) {
					Thread t = threadIt.next();
					Deque<Connection> connections = POOL.get(t);
					Iterator<Connection> connectionIt = connections.iterator();
					while (connectionIt.hasNext()) {
						Connection conn = connectionIt.next();
						connectionIt.remove();
						disconnect(conn);
					}
					threadIt.remove();
				}
			}
		}
	}

	/**
	 * Gives each create call a new connection and closes it on destroy, which is the baseline that
	 * the pooled scopes are compared with.
	 */
	private static class NoPooling implements IConnectionPool {
		@Override
		public Connection create() throws Exception {
			return connect();
		}
		@Override
		public void destroy(Connection conn) {
			disconnect(conn);
		}
		@Override
		public void flush() {
			/* NOP */
		}
	}

	/**
	 * Builds a connection in a fixed order: configure cipher, MAC, host key type and timeout on
	 * the connector context, open the TCP transport, run the SSH handshake, authenticate with the
	 * password, then open SFTP. The TimeCounter is never reset, so each debug line shows the total
	 * time since the start, not the time of that step.
	 */
	private static Connection connect() throws Exception {
		SshClient sshClient = null;
		SftpClient sftpClient = null;
		boolean success = false;
		try {
			TimeCounter tc = new TimeCounter();
			SshConnector con = SshConnector.createInstance();
			debug(2, "SshConnector.getInstance(): " + tc);
			setPreferredCipherAndMac(con);
			setPreferredPublicKey(con);
			setTimeout(con);
			SocketTransport transport = new SocketTransport(HOST, PORT);
			setTcpOptions(transport);
			sshClient = con.connect(transport, USER);
			debug(2, "con.connect(transport, USER): " + tc);
			SshAuthentication auth = makePasswordAuthentication(PASS);
			int authResult = sshClient.authenticate(auth);
			debug(2, "sshClient.authenticate(auth): " + tc);
			// Any result other than COMPLETE, such as a rejected password or a request for further
			// authentication, is treated as a failure.
			if (authResult != SshAuthentication.COMPLETE) {
				throw new Exception("auth failed");
			}
			sftpClient = makeSftpClient(sshClient);
			debug(2, "makeSftpClient(sshClient): " + tc);
			success = true;
			debug(2, "connect: " + tc);
			return new Connection(sshClient, sftpClient);
		} finally {
			// If any step threw, the success flag is still false, so the partially built session
			// is torn down instead of leaking. The exception still propagates to the pool's
			// caller.
			if (!success) {
				cleanup(sshClient, sftpClient);
			}
		}
	}

	private static void disconnect(Connection conn) {
		TimeCounter tc = new TimeCounter();
		if (conn != null) {
			cleanup(conn.sshClient, conn.sftpClient);
		}
		debug(2, " disconnect: " + tc);
	}

	/**
	 * SFTP is exited before the SSH session is disconnected. An SshException from exit is only
	 * logged, so the disconnect still runs.
	 */
	private static void cleanup(SshClient sshClient, SftpClient sftpClient) {
		if (sftpClient != null) {
			try {
				sftpClient.exit();
			} catch (SshException e) {
				debug(1, " ERROR: " + e.getMessage());
				e.printStackTrace();
			}
		}
		if (sshClient != null) {
			sshClient.disconnect();
		}
	}

	/**
	 * Applies the same algorithm in both directions: client-to-server and server-to-client.
	 */
	private static void setPreferredCipherAndMac(SshConnector con) throws SshException {
		Ssh2Context context = con.getContext();
		if (CIPHER != null) {
			context.setPreferredCipherCS(CIPHER);
			context.setPreferredCipherSC(CIPHER);
		}
		if (MAC != null) {
			context.setPreferredMacCS(MAC);
			context.setPreferredMacSC(MAC);
		}
	}

	private static void setTcpOptions(SocketTransport transport) throws SocketException {
		if (TCP_BUFFERSIZE > 0) {
			transport.setSendBufferSize(TCP_BUFFERSIZE);
			transport.setReceiveBufferSize(TCP_BUFFERSIZE);
		}
		// Boolean.getBoolean is true only when the property equals "true" ignoring case, so
		// Nagle's algorithm stays on by default.
		transport.setTcpNoDelay(TCP_NODELAY);
	}

	private static void setPreferredPublicKey(SshConnector con) throws SshException {
		Ssh2Context ssh2Context = con.getContext();
		ssh2Context.setPreferredPublicKey(PREFERRED_PUBLIC_KEY_TYPE);
	}

	private static void setTimeout(SshConnector con) throws SshException {
		Ssh2Context ssh2Context = con.getContext();
		ssh2Context.setSocketTimeout(TIMEOUT);
	}

	private static SshAuthentication makePasswordAuthentication(String password) throws Exception {
		PasswordAuthentication pwdAuth = new PasswordAuthentication();
		pwdAuth.setPassword(password);
		return pwdAuth;
	}

	/**
	 * For an SSH2 client, the session channel is opened with the configured window size (default 1
	 * MiB) and packet size (default 16 KiB), and the sftp subsystem is started on it before it is
	 * wrapped. Other clients are passed straight to SftpClient.
	 */
	private static SftpClient makeSftpClient(SshClient client) throws ChannelOpenException, SshException, SftpStatusException {
		SftpClient sftpClient;
		if (client instanceof Ssh2Client) {
			Ssh2Session session = ((Ssh2Client)client).openSessionChannel(WINDOWSIZE, PACKETSIZE, null);
			session.startSubsystem("sftp");
			sftpClient = new SftpClient(session); 
		} else {
			sftpClient = new SftpClient(client);
		}
		return sftpClient;
	}
	
	private static OutputStream openWrite(SftpClient sftpClient, String fileName) throws Exception {
		// 42 = write | create | truncate
		return new SftpFileOutputStream(sftpClient.getSubsystemChannel().openFile(fileName, 42));
	}

	private static void delete(SftpClient sftpClient, String fileName) throws Exception {
		sftpClient.rm(fileName);
	}

	private static void makeDirectory(SftpClient sftpClient, String directory) throws Exception {
		sftpClient.mkdirs(directory);
	}

	private static InputStream openRead(SftpClient sftpClient, String fileName) throws Exception {
		return sftpClient.getInputStream(fileName);
	}

	private static String makeFileName(String directory, int taskNo, int fileNo) {
		return directory + "/" + taskNo + "-" + fileNo;
	}

	/**
	 * Fills the buffer with the repeating pattern from makeByte. For the 1024 bytes used by work,
	 * the values 0 to 255 appear four times.
	 */
	private static InputStream makeContent(int size) {
		byte[] bytes = new byte[size];
		for (int i=0 ; i<size ; i++) {
			bytes[i] = makeByte(i);
		}
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Copies in chunks of up to BUFFER_SIZE until end of stream. The caller closes both streams.
	 */
	private static void write(InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead;
		while ((bytesRead = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * offset counts across all reads, so the expected value does not depend on how the stream
	 * splits its data. For example, the byte at offset 300 must be 44, even if it arrives at index
	 * 0 of a later read.
	 */
	private static void readAndCheck(InputStream is) throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		int offset = 0;
		int bytesRead;
		while ((bytesRead = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
			for (int i=0 ; i<bytesRead ; i++) {
				byte byteExpected = makeByte(offset);
				byte byteFound = buffer[i];
				if (byteFound != byteExpected) {
					throw new Exception("content differs at offset " + offset);
				}
				offset++;
			}
		}
	}

	/**
	 * Offset modulo 256 before the narrowing cast. Offset 200 gives (byte)200, stored as -56, and
	 * readAndCheck compares against the same signed value.
	 */
	private static byte makeByte(int offset) {
		return (byte)(offset % 256);
	}

	/**
	 * A connection counts as usable only if the SSH layer still reports itself connected and a
	 * full SFTP round trip (pwd, then stat of that path) succeeds. Any exception along the way
	 * yields false instead of propagating.
	 */
	public static boolean isUsable(SshClient sshClient, SftpClient sftpClient) {
		try {
			if (!sshClient.isConnected()) {
				return false;
			}
			String cwd = sftpClient.pwd();
			sftpClient.stat(cwd);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void setLicense() {
	}

	/**
	 * Wall-clock stopwatch started at construction. Printing it gives the milliseconds elapsed
	 * since then.
	 */
	private static class TimeCounter {

		private long startTime;

		public TimeCounter() {
			startTime = System.currentTimeMillis();
		}

		public long getElapsed() {
			long now = System.currentTimeMillis();
			return now - startTime;
		}

		public void reset() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Called implicitly by string concatenation in the debug messages, for example "connect:
		 * 153ms".
		 */
		public String toString() {
			return getElapsed() + "ms";
		}
	}

}
