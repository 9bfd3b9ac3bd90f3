/*
 * Runs a document extractor in a separate Java child process and talks to it over the child's
 * standard input and output. The constructor builds the child's command line and starts it, and
 * init optionally starts a heartbeat thread. extract sends a request code and the serialized
 * DocumentContext, then reads a reply code followed by either a serialized error Message, which is
 * mapped to specific exceptions, or ExtractionHostResults, whose data is copied back into the
 * context. m_lock keeps extract calls apart from the heartbeat, which pings the child on a timed
 * executor task and restarts it when it is dead or silent. release asks the child to exit and
 * falls back to kill, which destroys it and, when the pid is known, sends SIGKILL.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.ExtractorInstantiationException;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.MalformedDocumentException;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;
import com.ibm.streamsx.document.extract.core.logging.ExtracterLogCounter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Proxies IExtractor calls to a child process; one instance owns one child at a time, and the
 * process, stream and pid fields are replaced whenever the heartbeat restarts it.
 */
public class ExtractorClient implements IExtractor {
	
	private static final DECoreLogger s_logger  = new DECoreLogger(ExtractorClient.class.getName());

	/**
	 * Milliseconds between exit checks in release and kill; with SHUT_DOWN_RETRY at 5, each
	 * polling loop waits at most about 5 seconds.
	 */
	private static final int SHUT_DOWN_WAIT_TIME = 1000;

	private static int SHUT_DOWN_RETRY = 5;

	/**
	 * Id taken from ExtracterLogCounter for this extractor name; it is still null if startup
	 * failed before getId ran, so it is only handed back when non-null.
	 */
	private Integer m_clientCounter = null;

	private ExtractorConfiguration m_extractorConf = null;

	/**
	 * Buffered wrappers over the child's stdout and stdin, used by extract and by the heartbeat's
	 * executor task, which runs while the heartbeat thread holds m_lock.
	 */
	private InputStream m_input = null;
	private OutputStream m_output = null;
	private Process m_extractorProcess = null;
	/**
	 * Child pid read by reflection; 0 means it is not known or was already handled by kill, and
	 * kill then skips its ps and kill -9 steps.
	 */
	private int m_extractorProcessId = 0;
	private ExtractionServiceConfiguration m_globalConfig = null;
	private ProcessBuilder m_builder = null;
	private HeartbeatThread m_heartbeatThread = null;
	/**
	 * Cleared by the heartbeat when a restart fails; from then on extract throws at once, with
	 * m_lastException as the cause.
	 */
	private boolean m_isRunning = true;
	private Throwable m_lastException = null;
	private String m_extractorName = null;
	private String m_extractorNameId = null;

	/**
	 * Set by release; afterwards extract returns null and resetExtractorProcess does nothing.
	 */
	private boolean m_shutdown = false;

	/**
	 * Shared monitor that keeps a heartbeat ping or restart from running between an extract
	 * request and its reply on the same streams.
	 */
	private Object m_lock = new Object();

	/**
	 * 
	 * @param globalConfig
	 *            - note: this is the global configuration, super-set of the
	 *            selected extractor configuration
	 * 
	 * @throws RemoteProcessException
	 * @throws ExtractorInstantiationException
	 */
	public ExtractorClient(ExtractionServiceConfiguration globalConfig,
			ExtractorConfiguration extractorConf) throws RemoteProcessException,
			ExtractorInstantiationException {
		m_extractorConf = extractorConf;
		m_globalConfig = globalConfig;
		m_extractorName = extractorConf.getName();
		try {
			ClasspathBuilder cpBuilder  = new ClasspathBuilder();
			// The child's classpath is every entry in the lib folder that sits next to the
			// configuration folder.
			String libDir = m_globalConfig.getConfigurationFolder() + "/../lib";
			cpBuilder.addEverythingInDir(libDir,false);
			String javaPath =  null;
			// The child runs the java executable under this JVM's java.home, so parent and child
			// use the same runtime.
			if (ExtractionUtils.isWindows())
				javaPath = System.getProperty("java.home") +  File.separator + "bin" + File.separator + "java.exe ";
			else				
				javaPath = System.getProperty("java.home") +  File.separator + "bin" + File.separator + "java";
			// Example: extractor name "pdf" with counter 3 gives "pdf3", which is passed to the
			// child and tags log lines so concurrent instances can be told apart.
			m_clientCounter = ExtracterLogCounter.getId(m_extractorName);			
			m_extractorNameId = m_extractorName + Integer.toString(m_clientCounter);
			// Child command is java -cp <libs> -Xmx<heap>M ExtractorHost <configFolder> <name>
			// <nameId>; a heap size of 512 yields -Xmx512M.
			m_builder  = new ProcessBuilder(javaPath,"-cp",cpBuilder.toString(),"-Xmx" + extractorConf.getHeapSizeMB() + "M","com.ibm.streamsx.document.extract.core.infra.ExtractorHost",m_globalConfig.getConfigurationFolder(),m_extractorName,m_extractorNameId);

	        s_logger.info("Starting " +  m_extractorNameId  + " host.");
	        m_extractorProcess = m_builder.start();
	        m_output = new BufferedOutputStream(m_extractorProcess.getOutputStream());
	        m_input = new BufferedInputStream(m_extractorProcess.getInputStream());
			// get the process Id
	        setProcessID();
			// read and discard all the available bytes
			while (m_input.available() != 0) {
				byte[] buffer = new byte[m_input.available()];
				m_input.read(buffer, 0, m_input.available());
			}
			
			try {
				// The child's stderr is never consumed, so it is closed right after start.
				m_extractorProcess.getErrorStream().close();
			} catch (IOException e) {
				//ignore
			}
			// Fails if the child has already exited within about 200 ms of starting.
			verifyProcessIsUp();
		} catch (RemoteProcessException e) {
			// Only verifyProcessIsUp throws this, once the child has exited, so the id is returned
			// without destroying the process.
			ExtracterLogCounter.releaseId(m_extractorName, m_clientCounter);
			throw e;
		} catch (IOException e) {
			if (m_extractorProcess != null)
				m_extractorProcess.destroy();
			if (m_clientCounter != null)
				ExtracterLogCounter.releaseId(m_extractorName, m_clientCounter);
			// convert to remote process exception
			ExtractorInstantiationException ex = new ExtractorInstantiationException(
					e, m_extractorName);
			s_logger.severe(ex.getFormattedText());
			throw ex;
		}

		// Created here but started only by init, and only when a heartbeat frequency is
		// configured.
		m_heartbeatThread = new HeartbeatThread();

	}

	/**
	 * Process.exitValue throws IllegalThreadStateException while the process is alive, so that
	 * exception is the success path; a returned value means the child died and it is reported with
	 * that exit code.
	 */
	private void verifyProcessIsUp() throws RemoteProcessException {
		try {
			try {
				// might need to wait in order that the exit value will be set
				// up in any case below we will wait or exeception will be thrown
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}
			int exitValue = m_extractorProcess.exitValue();
			Message message = new Message(
					"T0049E.CHILD_PROCESS_HAS_BEEN_DIED");
			message.addArgument("Out of process extractor " + m_extractorName);
			message.addArgument(exitValue);
			throw new RemoteProcessException(
					message);

		} catch (IllegalThreadStateException e) {
			// ok - this is what we excpect
		}
	}

	private void setProcessID() {
		// The pid is only read when the process class is java.lang.UNIXProcess; on any other
		// class, or if reading the private field fails, m_extractorProcessId keeps its value,
		// which is 0 after construction or after kill.
		if (m_extractorProcess.getClass().getName().equals("java.lang.UNIXProcess")) {
		      /* get the PID on unix/linux systems */
		      try {
		         Field f = m_extractorProcess.getClass().getDeclaredField("pid");		         
		         f.setAccessible(true);
		         m_extractorProcessId = f.getInt(m_extractorProcess);
		      }catch (Throwable t) {
		    	  s_logger.info("Exception when trying to get process id: " + t);
		      }
		}
	}

	@Override
	public void init(ExtractionServiceConfiguration globalConf,
			ExtractorConfiguration extractorConf) {

		// The parameters are ignored; the heartbeat setting comes from the configuration given to
		// the constructor, and a started thread cannot be started a second time.
		if (extractorConf.getHeartbeatFrequencySec() > 0)
			m_heartbeatThread.start();
	}

	/**
	 * Restarts the child from the same ProcessBuilder, so the new child gets the same command and
	 * name id; called by the heartbeat thread while it holds m_lock.
	 */
	protected void resetExtractorProcess() throws ExtractionException {
		try {
			if (m_shutdown) {
				// is is likely to happen if a hang is detected while the extractor is released.
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.fine(m_extractorNameId + ":reset while shutdown - ignoring reset, " + m_extractorNameId);
				}
				return;
			}
			s_logger.info(m_extractorNameId + ":Destroying host from reset: " + m_extractorNameId);
			// kill resets the pid to 0, and setProcessID below records the new child's pid.
			kill();
			s_logger.info(m_extractorNameId + ":Starting host from reset: " + m_extractorNameId);
	        // Unlike the constructor, no startup output is drained here; the heartbeat calls
	        // verifyProcessIsUp right after this method returns.
	        m_extractorProcess = m_builder.start();
	        setProcessID();
	        m_output = new BufferedOutputStream(m_extractorProcess.getOutputStream());
	        m_input = new BufferedInputStream(m_extractorProcess.getInputStream());
			try {
				// As in the constructor, the child's stderr is never read.
				m_extractorProcess.getErrorStream().close();
			} catch (IOException e) {
				//ignore
			}
	        // TODO: should we validate process is up ? We might need to wait in order that the exit value will be set up
		} catch (IOException e) {
			
			// A failed restart becomes an ExtractionException, which makes the heartbeat mark this
			// client as not running.
			Message msg = new Message("T0058E.FAIL_RESET_CHILD_PROCESS",
					m_extractorName);
			ExtractionException ee = new ExtractionException(msg, e);
			throw ee;
		}
	}
	
	@Override
	public ExtractionResults extract(DocumentContext docContext) throws ExtractionException {
		// Holding m_lock for the whole round trip keeps the heartbeat from writing a ping or
		// swapping the streams mid-request.
		synchronized(m_lock) {
			if (m_shutdown) {
				// should never happen, but can happen...
				s_logger.severe(m_extractorNameId + ": " + docContext.getDocument().getId() + ": calling extract while released returning null");
				return null;
			}
			// After a failed restart every call fails here with the stored cause, without touching
			// the streams.
			if (!m_isRunning) {
				Message msg = new Message("T0058E.FAIL_RESET_CHILD_PROCESS",
						m_extractorName);
				s_logger.severe(m_extractorNameId + ": " + docContext.getDocument().getId() + ": Extractor process is not responding");
				throw new ExtractionException(msg,m_lastException);
			}
			return doExtract(docContext);
		}
		
	}

	/**
	 * Each request writes one code and one object and reads one code and one object, so the
	 * streams stay aligned for the next request or heartbeat.
	 */
	protected ExtractionResults doExtract(DocumentContext docContext) throws ExtractionException {
		
		
		try {
			// 1 = extract request
			ExtractionUtils.sendMessage(ExtractionConstants.EXTRACT, m_output);
		} catch (RemoteProcessException e) {
			// The send failure is replaced by a communication-failure exception naming the
			// extractor; the original exception is not attached.
			throw new RemoteProcessException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
					"Out of process extractor " + m_extractorName));
		}
		if (s_logger.isLoggable(Level.FINER)) {
			String path = "";
			if (docContext.getDocument().getFilePath() != null) {
				path = docContext.getDocument().getFilePath();
			} 
			s_logger.finer(docContext.getDocument().getId(), m_extractorNameId + ":Sending the document " + path );
		}

		try {
			// A new ObjectOutputStream per request writes its own stream header, and each reply is
			// read with a new ObjectInputStream in readExtractionResults or readErrorMessage.
			ObjectOutputStream oos = new ObjectOutputStream(m_output);
			oos.writeObject(docContext);
			oos.flush();
			m_output.flush();
		} catch (IOException e) {
			// An ExtractionException wrapped as the cause of the IOException is rethrown as is, so
			// callers see that error rather than a wrapped one.
			if (e.getCause() instanceof ExtractionException) {
				throw (ExtractionException)e.getCause();
			}
			throw new ExtractionException(e);
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer(docContext.getDocument().getId(), m_extractorNameId + ": Reading results");
		}

		int retMessage = 0;
		try {
			retMessage = ExtractionUtils.readMessage(m_input);
		}
		catch (RemoteProcessException e) {
			throw new RemoteProcessException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
					"Out of process extractor " + m_extractorName));
		}
		// anything but 5 (extraction results) means an error occurred and a message follows
		if (retMessage != ExtractionConstants.SUCCESS) {
			Message errMsg = null;
			try {
				// The error reply carries a serialized Message; failing to read it is treated as a
				// broken link to the child.
				errMsg = readErrorMessage(docContext.getDocument().getId());
			} catch (IOException e) {
				s_logger.severe(docContext.getDocument().getId(), m_extractorNameId + ":failed reading error message, " +m_extractorNameId + " " +  e.getMessage() + " " +    Arrays.toString(e.getStackTrace()));
				throw new RemoteProcessException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
						"Out of process extractor " + m_extractorName), e);
			} catch (ClassNotFoundException e) {
				s_logger.severe(docContext.getDocument().getId(), m_extractorNameId + ":failed reading error message, " +m_extractorNameId + " " +  e.getMessage() + " " +    Arrays.toString(e.getStackTrace()));
				throw new RemoteProcessException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
						"Out of process extractor " + m_extractorName), e);
			}
			// special handling needed for this type of error. This is the only supported  "protocol" for specallizing
			// remote exception for now.
			if (errMsg.getMessageCode().equals("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT")) {
				// The mapping keeps the extractor name only; the details in errMsg are dropped.
				throw new ProtectedOrEncryptedException(m_extractorName);
			}

			if (errMsg.getMessageCode().equals("T0073E.MALFORMED_DOCUMENT")) {
				throw new MalformedDocumentException(errMsg);
			}
			// A general extraction error may carry a specific code as the prefix of its text, e.g.
			// text starting with T0073E.MALFORMED_DOCUMENT still yields
			// MalformedDocumentException; anything else stays a plain ExtractionException.
			if (errMsg.getMessageCode().equals("T0006E.EXTRACT_DOCUMENT_ERROR")) {
				if (errMsg.getFormattedText().startsWith("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT")) {
					throw new ProtectedOrEncryptedException(m_extractorName);
				}
				if (errMsg.getFormattedText().startsWith("T0073E.MALFORMED_DOCUMENT")) {
					throw new MalformedDocumentException(errMsg);
				}

				throw new ExtractionException(errMsg);
			}		
			// Every other code is reported as a failure of the child process itself.
			throw new RemoteProcessException(errMsg);
	
		}
		
		ExtractionResults extractionResults = null;
		try {
			// Unlike the error-message path, read failures here become ExtractionException rather
			// than RemoteProcessException.
			extractionResults = readExtractionResults( docContext);
		} catch (IOException e) {
			s_logger.severe(docContext.getDocument().getId(), m_extractorNameId + ": failed reading extraction results, " +m_extractorNameId + " " +  e.getMessage() + " " +    Arrays.toString(e.getStackTrace()));
			throw new ExtractionException(e);
		}  catch (ClassNotFoundException e) {
			s_logger.severe(docContext.getDocument().getId(), m_extractorNameId + ": failed reading extraction results, " +m_extractorNameId + " " +  e.getMessage() + " " +    Arrays.toString(e.getStackTrace()));
			throw new ExtractionException(e);
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer(docContext.getDocument().getId(), m_extractorNameId + ":Extarction succeeded");
		}
		return extractionResults;
	}

	/**
	 * Copies the child's side effects into the caller's context: the detected MIME type as custom
	 * metadata, temp files, the original error builder and messages, each only when non-null;
	 * truncation and character count are always overwritten.
	 */
	private ExtractionResults readExtractionResults(DocumentContext docContext)
			throws IOException, ClassNotFoundException {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer(docContext.getDocument().getId(), m_extractorNameId + ":Reading extraction results");
		}
		ExtractionHostResults extractionHostResults = null;
		
		try {
			ObjectInputStream ois = new ObjectInputStream(m_input);
			extractionHostResults = (ExtractionHostResults) ois.readObject();
			
		}
		catch (IOException ex) {
			s_logger.severe(docContext.getDocument().getId(),m_extractorNameId + ":IOException in readExtractionResults: " + ExtractionException.getFormattedText(ex));
			throw ex;
		}

		String detectedMimeType = extractionHostResults
				.getDetectedMimeType();
		if (detectedMimeType != null) {
			docContext.getDocument().setCustomMetadata(
					ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE,
					detectedMimeType);
		}
		List<String> tempFilesAndFolders = extractionHostResults
				.getTempFilesAndFolders();

		if (tempFilesAndFolders != null) {
			docContext.setTempFilesAndFolders(tempFilesAndFolders);
		}
		
		ResultsBuilder originalResultBuilder = extractionHostResults.getOriginalErrorResultsBuilder();
		if (originalResultBuilder != null) {
			// The deserialized builder is pointed at the caller's context object before being
			// attached to it.
			originalResultBuilder.setDocumentContext(docContext);
			docContext.setOriginalErrorBuilder(originalResultBuilder);
		}
		List<DocumentContext.DocumentMessage> originalErrMessages = extractionHostResults.getOriginalErrorMessages();
		if (originalErrMessages != null) {
			docContext.setOriginalErrorMessages(originalErrMessages);
		}
		
		docContext.setTruncated(extractionHostResults.isTruncated());
		docContext.setNumberOfCharsWritten(extractionHostResults.getNumberOfCharsWritten());

		return extractionHostResults.getExtractionResults();

	}

	/**
	 * The id is used only to tag the log line when reading fails.
	 */
	private Message readErrorMessage(String id) throws IOException,
			ClassNotFoundException {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer( "Reading error message");
		}

		try {
			ObjectInputStream ois = new ObjectInputStream(m_input);
			return (Message) ois.readObject();
		} 
		catch (IOException ex) {

			s_logger.severe(id, m_extractorNameId + ": IOException in readErrorMessage: " + ExtractionException.getFormattedText(ex));
			throw ex;
		}

	}

	@Override
	public void release(boolean force) {
		// Set before anything else so that a reset requested by the heartbeat from now on is
		// ignored.
		m_shutdown = true;
		if (m_extractorConf.getHeartbeatFrequencySec() > 0) {
			m_heartbeatThread.stopHeartbeatThread();
		}
		boolean destroyNeeded = true;

		// A forced release skips the terminate request and the wait and goes straight to kill.
		if (!force) {
			try {

				// 2 = terminate request
				ExtractionUtils.sendMessage(
						ExtractionConstants.TERMINATE, m_output);
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.fine(m_extractorNameId + ": Sent terminate: " + m_extractorNameId);
				}
			} catch (Throwable e) {
				// ignore - but... log?

			}

			// Polls up to SHUT_DOWN_RETRY times with a 1000 ms sleep after each failed check, so a
			// child that exits within about 5 s is left alone; interrupts during the sleep are
			// ignored.
			int i = 0;
			while (i < SHUT_DOWN_RETRY) {
				try {
					// If valid then it means that the process has exited
					m_extractorProcess.exitValue();
					destroyNeeded = false;
					break;
				} catch (IllegalThreadStateException tse) {
					// not there wait and let's retry
					try {
						Thread.sleep(SHUT_DOWN_WAIT_TIME);
					} catch (InterruptedException e) {
					}
					i++;
				}
			}
		}
		// Reached when the release was forced or the child was still alive after the polling.
		if (destroyNeeded) {
			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("T0002I.TRACE_MESSAGE");
				s_logger.fine(msg.toString());
			}
			kill();
		}
		
		if (m_clientCounter != null) {
			ExtracterLogCounter.releaseId(m_extractorName,m_clientCounter);
		}
		s_logger.info(m_extractorNameId + " host is terminated");

	}

	@Override
	public String getName() {
		return m_extractorName;
	}

	/**
	 * One ping round trip, run on the heartbeat executor through HeartBeatTask; any reply other
	 * than ALIVE is reported together with the code received.
	 */
	private final void checkHeartBeatActual() throws RemoteProcessException {	
		
		int retMessage = 0;
		try {
			// 3 = heartbeat request
			ExtractionUtils.sendMessage(
					ExtractionConstants.HEARTBEAT, m_output);
		}
		catch (RemoteProcessException e) {
			throw new RemoteProcessException ( new Message(
						"T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
						"Out of process extractor " + m_extractorName));
		}
		
		try {
			retMessage = ExtractionUtils.readMessage(m_input);
		}
		catch (RemoteProcessException e) {
			throw new RemoteProcessException ( new Message(
					"T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
					"Out of process extractor " + m_extractorName));
		}
			
	
		// 4 = alive reply
		if (retMessage != ExtractionConstants.ALIVE) {
			Message message = new Message("T0051E.CHILD_PROCESS_UNEXPECTED_STATE");
			message.addArgument(retMessage);
			throw new RemoteProcessException(message );
		}

	}

	/**
	 * Every m_heartbeatInterval seconds, while holding m_lock, checks the child; if it is
	 * unavailable it restarts and verifies it, and a failed restart marks the client not running
	 * and ends the loop.
	 */
	private class HeartbeatThread extends Thread {

		private HeartBeatTask m_heartbeatTask = null;
		private int m_heartbeatInterval;
		private int m_heartbeatTimeout;
		private volatile boolean m_stop = false;
		private ExecutorService m_HeartbeatThreadExecutor = null;

		public HeartbeatThread() {
			super("HeartbeatThread: " + m_extractorName);
			m_heartbeatTask = new HeartBeatTask();
			// Both values are in seconds and are fixed at construction; an interval of 30 sleeps
			// 30000 ms between checks.
			m_heartbeatInterval = m_extractorConf.getHeartbeatFrequencySec();
			m_heartbeatTimeout = m_extractorConf.getHeartbeatTimeoutSec();
			// The ping runs on this single-thread executor so that a child that never replies can
			// be abandoned after the timeout instead of blocking this thread.
			m_HeartbeatThreadExecutor = Executors.newSingleThreadExecutor();

		}

		@Override
		public void run() {
			
			while (!m_stop) {

				try {
					// An interrupt here comes from stopHeartbeatThread and ends the thread.
					Thread.sleep(m_heartbeatInterval * 1000);
				} catch (InterruptedException e) {
					// Assume we were interrupted because we were terminated .. no exceptions please			
					return;
				}
				synchronized (m_lock) {	
					boolean available = false;
					try {
						// Checked again after taking the lock, because release may have stopped
						// the thread while it waited for an extract to finish.
						if (m_stop) {
							return;
						}
						available  = isAvailable();
					}
					catch (RemoteProcessException e) {
						// A communication failure counts the same as a dead or silent child.
						available = false;
					}
					if (!available) {
						try {			
							resetExtractorProcess();	
							verifyProcessIsUp();
						} catch (ExtractionException e) {
							m_isRunning = false;
							m_lastException = e;
						}			
					}
					// A failed restart stops the loop, so there is no further restart attempt.
					if (!m_isRunning) {
						stopHeartbeatThread();
					}
				}



			}

		}

		/**
		 * Called from release on another thread or from run itself; shutdownNow interrupts a
		 * running ping task and interrupt wakes the sleep.
		 */
		public void stopHeartbeatThread() {
			m_stop = true;
			m_HeartbeatThreadExecutor.shutdownNow();
			interrupt();
		}

		/**
		 * 
		 * @throws WorkerTimeoutException
		 * @throws RemoteProcessException  
		 */
		protected void checkHeartBeat() throws WorkerTimeoutException,
				RemoteProcessException {
			// Submits one ping and waits up to m_heartbeatTimeout seconds; a timeout becomes
			// WorkerTimeoutException and any other failure a RemoteProcessException.
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.finest( m_extractorNameId + ":sending heartbeat");
			}
			Future<Object> f = null;
			try {
				f = m_HeartbeatThreadExecutor.submit(m_heartbeatTask);
			}
			catch (RejectedExecutionException e) {
				// Rejection after the stop flag is set counts as a normal return; any other
				// rejection is rethrown.
				if (m_stop) {
					// ExecutoThreadPool was shutdown - we must have been released quickly after started
					return;
				}
				else {
					throw e;
				}
			}
			try {
				f.get(m_heartbeatTimeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RemoteProcessException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
						"Out of process extractor " + m_extractorName),e);
			} catch (ExecutionException e) {
				throw new RemoteProcessException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
						"Out of process extractor " + m_extractorName),e);
			} catch (TimeoutException e) {
				// timeout happened
				// cancel the task
				f.cancel(true);		
				throw new WorkerTimeoutException(new Message(  "T0048E.CHILD_PROCESS_COMMUNICATION_FAILED",
						"Out of process extractor " + m_extractorName),e);
			}
	
			
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.finest( m_extractorNameId + ":recieved alive");
			}
			
		}

		/**
		 * Returns false if the child has exited or a ping timed out, true if the ping got ALIVE or
		 * was rejected during stop; other ping failures propagate as RemoteProcessException, which
		 * run also treats as unavailable.
		 */
		public boolean isAvailable()
				throws RemoteProcessException {
			// check to see if the process has exit
			int exitValue = 0;
			try {
				exitValue = m_extractorProcess.exitValue();

			} catch (IllegalThreadStateException ex) {
				// This means that the process is still alive
				// now send a a ping mesage and wait
				try {
					checkHeartBeat();					
					return true;
					
				} catch (WorkerTimeoutException e) {
					if (s_logger.isLoggable(Level.FINER)) {
						Message msg = new Message("T0002I.TRACE_MESSAGE");
						msg.addArgument(m_extractorNameId + ":heartbeat failed due to timeout.");
						s_logger.finer(msg.toString());
					}
				}
				return false;

			}
			// we got an exit value means that the process has died
			// and will try to restart it
			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("T0002I.TRACE_MESSAGE");
				msg.addArgument(m_extractorNameId + ": Returning false (not available) due to the fenced process has exited. Exit code : " + exitValue);
				if (s_logger.isLoggable(Level.FINER)) {
				   s_logger.finer(msg.toString());
				}
			}
			return false;
		}

	}

	/**
	 * Wraps the ping as a Callable so it can run on the executor, with its exception surfacing
	 * through the Future as ExecutionException.
	 */
	private class HeartBeatTask implements Callable<Object> {

		@Override
		public Object call() throws RemoteProcessException {

			checkHeartBeatActual();

			return null;
		}

	}

	
	/**
	 * Destroys the child, then polls its exit status up to SHUT_DOWN_RETRY times at 1000 ms; when
	 * the pid is known, it also checks the process list and sends kill -9 up to the same number of
	 * times.
	 */
	public void kill() {
        if (s_logger.isLoggable(Level.FINE)) {
			s_logger.fine(m_extractorNameId + ": Calling process.destroy on child worker (pid " + m_extractorProcessId + ")");
		}	    
	    m_extractorProcess.destroy();

		int i = 0;
		while (i < SHUT_DOWN_RETRY) {
			try {
				// If valid then it means that the process has exited
				m_extractorProcess.exitValue();
		        if (s_logger.isLoggable(Level.FINE)) {
					s_logger.fine(m_extractorNameId + ": Managed to get an exit value from child worker (pid " + m_extractorProcessId + ")");
				}
		       
				break;
			} catch (IllegalThreadStateException tse) {
				// not there wait and let's retry
				try {
					Thread.sleep(SHUT_DOWN_WAIT_TIME);
				} catch (InterruptedException e) {
				}
				i++;
			}
		}
	    

	    // Only runs when setProcessID obtained a pid.
	    if (m_extractorProcessId != 0) {
			boolean childProcessRunning = false;
			for (int attempt = 0; attempt < SHUT_DOWN_RETRY; attempt++) {
            try {
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.fine(m_extractorNameId + ": Checking if child worker is listed in process list (pid " + m_extractorProcessId + ")");
		        }
				// ps prints a header line and, while the pid exists, one more line; the first
				// readLine skips the header, so a non-empty second line means the child is still
				// listed.
				Process p = Runtime.getRuntime().exec("ps -p " + m_extractorProcessId + " -o vsz");
				BufferedReader in =  new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
				in.readLine();
				String line = in.readLine();
				in.close();
				p.waitFor();
				if (line != null && line.length() > 0) {
					childProcessRunning = true;
					s_logger.info("Terminating child worker (pid " + m_extractorProcessId + ") using SIGKILL (time=" + attempt + ")");
					// After kill -9 it waits 1000 ms, and the next attempt checks the list again;
					// a child still listed after all attempts is logged as severe.
					Runtime.getRuntime().exec("kill -9 " + m_extractorProcessId).waitFor();
					try {
						Thread.sleep(SHUT_DOWN_WAIT_TIME);
					} catch (InterruptedException e) {
					}
                } else {
					childProcessRunning = false;
					if (s_logger.isLoggable(Level.FINE)) {
						if (attempt == 0)
                           s_logger.fine(m_extractorNameId + ": Child worker has exited properly (pid " + m_extractorProcessId + ")");
						else
							s_logger.info(m_extractorNameId + ": Child worker has exited properly (pid " + m_extractorProcessId + ")");
                    }
                    break;
                }
               				
			} catch (Throwable e) {
				// A failure running ps or kill is logged and the next attempt goes ahead.
				s_logger.warning(m_extractorNameId + ": Throwable while trying to find out if the child worker is running and terminating it: " + e);

			}
	         
	        }
			
			if (childProcessRunning) {
		        s_logger.severe(m_extractorNameId + ": Failed terminating child worker (pid " + m_extractorProcessId + ")");
			}
			
	     }
	    
	     m_extractorProcessId = 0; // in case this function is called again
		}

}
