/*
 * Extracts text from documents by choosing a chain of extractors and running the chosen one on a
 * cached thread pool under a per-extractor timeout. The XML results are streamed into a buffered
 * stream, and the input side of that stream is returned to the caller. doExtractDocument is the
 * recursive core: identifyExtractor names the next candidate, checkInputSizeLimit rejects
 * oversized input, and a failed, null or retyped result makes it call itself again. handleResults
 * writes the output and recurses into each embedded document at its placeholder. A fair semaphore
 * sized by the worker-thread setting limits concurrent root work, and a synchronized list of
 * in-flight root contexts lets shutdown wait for them and delete their temp files.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.Document;
import com.ibm.streamsx.document.extract.core.OutputOptions;
import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.contentDetection.ContentDetector;
import com.ibm.streamsx.document.extract.core.exceptions.AlreadyShutdownException;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreIOException;
import com.ibm.streamsx.document.extract.core.exceptions.DECoreInterruptedException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.exceptions.InvalidParameterException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractionResults;
import com.ibm.streamsx.document.extract.core.extractors.IExtractor;
import com.ibm.streamsx.document.extract.core.extractors.MalformedDocumentException;
import com.ibm.streamsx.document.extract.core.extractors.ProtectedOrEncryptedException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtractionServiceHelper
{
    /**
     * Runs handleResults for a root document that has embedded documents, on a pool thread instead
     * of the caller's. doExtractDocument takes a permit from m_available before starting it, and
     * run gives that permit back in its finally block whatever happens. No caller waits on this
     * thread to catch an exception, so an ExtractionException is handed to the output stream with
     * setException instead of being thrown.
     */
    private class EmbeddedDocumentHandler implements Runnable
    {
        private ExtractionResults m_extractionResults = null;
        private OutputStream m_out = null;
        private DocumentContext m_docContext = null;
        /**
         * Passed unchanged to handleResults; when true, each placeholder in the content is
         * replaced by the extraction of the matching embedded document.
         */
        private boolean m_extractEmbedded = true;

        public EmbeddedDocumentHandler(ExtractionResults extractionResults, OutputStream out, DocumentContext docContext, boolean extractEmbedded)
        {
            m_extractionResults = extractionResults;
            m_out = out;
            m_docContext = docContext;
            m_extractEmbedded = extractEmbedded;
        }

        @Override
        public void run()
        {
            try
            {
                handleResults(m_extractionResults, m_out, m_docContext, m_extractEmbedded);
            }
            catch (ExtractionException e)
            {
                ((BufferedInputOutputStream)m_out).setException(e);
            }
            finally
            {
                m_available.release();
            }
        }
    }

    /**
     * Extracts an array of documents one after another into one shared stream, so a single results
     * element holds them all. Each document gets a root context marked as part of the collection,
     * with its 1-based position and the array length. handleResults writes the XML header only
     * where isFirstInCollection holds and the closing tag only where isLastInCollection holds. The
     * whole loop runs under the permit taken by extractMultiContentDocument, and doExtractDocument
     * takes no extra permit for collection members.
     */
    private class ExtractMultiContentDocumentHandler implements Runnable
    {
        private Document[] m_documents = null;
        private OutputOptions m_outputOptions = null;
        private BufferedInputOutputStream m_stream = null;

        public ExtractMultiContentDocumentHandler(Document[] documents, OutputOptions outputOptions, BufferedInputOutputStream stream)
        {
            m_documents = documents;
            m_outputOptions = outputOptions;
            m_stream = stream;
        }

        @Override
        public void run()
        {
            DocumentContext docContext = null;
            try
            {
                for (int i = 0; i < m_documents.length; i++)
                {
                    docContext = new DocumentContext(m_documents[i], m_outputOptions, true);
                    docContext.setSequenceInCollection(i + 1);
                    docContext.setNumberOfDocsInCollection(m_documents.length);
                    docContext.setIsPartOfCollection(true);
                    // Registered as in flight so that shutdown waits for this document and deletes
                    // its temp files if it is still running.
                    m_currentlyHandledRequests.add(docContext);
                    doExtractDocument(docContext, m_stream);
                    // Pushes this document's output to the stream before the next document in the
                    // array starts writing.
                    m_stream.flush();
                }
            }
            catch (IOException ioe)
            {
                // An IOException here can only come from flush; it is wrapped so the reader of the
                // stream gets an ExtractionException like any other failure.
                Message msg = new Message("T0027E.INTERNAL_ERROR", ioe.toString());
                s_logger.severe(msg.getFormattedText());
                m_stream.setException(new ExtractionException(msg));
            }
            catch (ExtractionException e)
            {
                m_stream.setException(e);
            }
            finally
            {
                // On success handleResults has already removed each root context when its output
                // ended. This removal matters for the document that was in progress when an
                // exception stopped the loop.
                if (docContext != null)
                    m_currentlyHandledRequests.remove(docContext);
                // Returns the permit taken in extractMultiContentDocument before this handler was
                // submitted.
                m_available.release();
            }
        }
    }

    /**
     * Wraps one extractor call as a Callable so doExtractDocument can run it on m_servicePool and
     * bound it with Future.get and a timeout. Any exception thrown by extract reaches the caller
     * as the cause of an ExecutionException.
     */
    private class ExtractTask implements Callable<ExtractionResults>
    {
        private final DocumentContext m_inputDoc;
        private IExtractor m_extractor;

        private ExtractTask(DocumentContext inputDoc, IExtractor extractor)
        {
            m_inputDoc = inputDoc;
            m_extractor = extractor;
        }

        @Override
        public ExtractionResults call() throws ExtractionException 
        {
            return m_extractor.extract(m_inputDoc);
        }
    }

    /**
     * Return value of identifyExtractor. A non-null name means that extractor should run next. A
     * null name means the chain is over, and m_errorResults then holds the error output to write
     * instead.
     */
    private class IdentifyExtractorResults
    {

        String m_extractorName;
        ExtractionResults m_errorResults;

        public IdentifyExtractorResults(String name, ExtractionResults errResults)
        {
            m_extractorName = name;
            m_errorResults = errResults;
        }
    }

    private static DECoreLogger s_logger = new DECoreLogger(ExtractionServiceHelper.class.getName());

    /**
     * The self-closing embedded-document tag in the results namespace; handleResults passes it to
     * SplitInputStream as the separator that marks where an embedded document's output goes.
     */
    private final static String s_placeholder = new StringBuilder("<").append(ExtractionConstants.NAMESPACE).append(":").append(ExtractionConstants.XML_TAG_EMBEDDED_DOCUMENT)
            .append("/>").toString();

    /**
     * Milliseconds per Thread.sleep in shutdown; with SHUT_DOWN_RETRY at 5, a graceful shutdown
     * waits at most about 500 × 5 = 2500 ms.
     */
    private final static int SHUT_DOWN_WAIT_TIME = 500;

    // wait for SHUT_DOWN_WAIT_TIME X this value for document handling to complete
    private static int SHUT_DOWN_RETRY = 5;

    private ExtractorRegistry m_extractorsRegistry = null;
    private ExtractionServiceConfiguration m_globalConfig = null;
    private String m_tempFolderPath = null;
    private ContentDetector m_contentDetector = null;
    /**
     * Cached pool, so it has no thread limit of its own; it runs extractor tasks and both handler
     * types, and concurrency of root work is bounded by m_available instead.
     */
    private final ExecutorService m_servicePool;
    /**
     * Fair semaphore with one permit per configured worker thread. A plain root document holds one
     * only while its extractor runs, while each handler holds one for its whole run.
     */
    private Semaphore m_available = null;
    /**
     * Volatile so a shutdown flag set on one thread is seen by request threads and pool threads
     * that check it before each attempt.
     */
    private volatile boolean m_shutdown = false;
    private TempFolderMonitor m_folderMonitor = null;
    /**
     * Root contexts in flight; a synchronized list because callers and pool threads add and remove
     * entries concurrently.
     */
    private List<DocumentContext> m_currentlyHandledRequests = null;

    private ExecutorService m_resultsIterationThreadPool = Executors.newCachedThreadPool();

    /**
     * Switches the configuration into runtime state, builds the content detector and extractor
     * registry, and sizes the semaphore from getNumWorkerThreads. If the temp-folder monitor
     * cannot start, the failure is only logged and m_folderMonitor is left null, which shutdown
     * checks before stopping it.
     */
    public ExtractionServiceHelper(ExtractionServiceConfiguration config)
            throws ExtractorConfigurationException, ExtractionException
    {
        m_globalConfig = config;
        m_tempFolderPath = m_globalConfig.getAbsolutePath(m_globalConfig.getTemporaryFolder());
        m_globalConfig.setRuntimeState(true);
        m_contentDetector = new ContentDetector(m_globalConfig);
        m_extractorsRegistry = new ExtractorRegistry(m_globalConfig);
        m_servicePool = Executors.newCachedThreadPool();
        m_available = new Semaphore(m_globalConfig.getNumWorkerThreads().intValue(), true);
        m_currentlyHandledRequests = Collections.synchronizedList(new LinkedList<DocumentContext>());
        m_folderMonitor = new TempFolderMonitor();

        try
        {
            m_folderMonitor.start(m_tempFolderPath, m_globalConfig.getTempFolderCleanIntervalSec(), m_globalConfig.getTempFileExpirationTimeoutSec());
        }
        catch (Exception e)
        {
            m_folderMonitor = null;
            s_logger.warning("Monitoring of temporary folder can't be started");
        }
    }

    /** extract document main function to support recursion */
    protected void doExtractDocument(DocumentContext docContext, OutputStream out) throws ExtractionException
    {
        // Checked on every attempt, retries and embedded documents included, so a shutdown stops
        // work partway through a document.
        if (m_shutdown)
        {
            AlreadyShutdownException e = new AlreadyShutdownException();
            s_logger.severe(docContext.getDocument().getId(), e.getFormattedText());
            throw e;
        }

        try
        {
            // Called before every attempt, retries included, with the temporary folder and the
            // flush-to-disk threshold in MB. An I/O failure here ends the request as a
            // DECoreIOException.
            docContext.resetDocument(m_tempFolderPath, m_globalConfig.getFlushToDiskThresholdMB());
        }
        catch (IOException e1)
        {
            DECoreIOException e = new DECoreIOException(e1.getMessage());
            s_logger.severe(docContext.getDocument().getId(), e.getFormattedText());
            throw e;
        }

        IdentifyExtractorResults extIdRes = identifyExtractor(docContext, out);
        String extractorName = extIdRes.m_extractorName;
        // A null name ends the recursion: the error results chosen by identifyExtractor are
        // written without embeddings.
        if (extractorName == null)
        {
            s_logger.info(docContext.getDocument().getId(), "no more extractors to try - sending original message");
            handleResults(extIdRes.m_errorResults, out, docContext, false);
            return;
        }

        ExtractorConfiguration extractorConf = m_globalConfig.getPluginExtractorConfiguration(extractorName);
        // False means handleFatalError has already written error output for this document, so
        // nothing is left to do.
        boolean inputSizeOK = checkInputSizeLimit(docContext, extractorConf, out);
        if (!inputSizeOK)
            return;

        PooledExtractor pooledExtractor = null;
        try
        {
            // An interrupt while waiting for a pooled instance is reported as
            // AlreadyShutdownException.
            pooledExtractor = m_extractorsRegistry.acquire(extractorName);
        }
        catch (InterruptedException e)
        {
            AlreadyShutdownException e1 = new AlreadyShutdownException(e.getMessage());
            s_logger.severe(docContext.getDocument().getId(), e1.getFormattedText());
            throw e1;
        }
        IExtractor extractor = pooledExtractor.getExtractor();

        ExtractionResults extractionResults = null;

        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer(docContext.getDocument().getId(), "Invoking extractor");
        
        ExtractTask extractTask = new ExtractTask(docContext, extractor);
        Future<ExtractionResults> f = null;
        try
        {
            // An executor that has been shut down rejects the task, so the pooled instance is
            // handed back to the registry before the exception is thrown.
            f = m_servicePool.submit(extractTask);
        }
        catch (RejectedExecutionException e)
        {
            m_extractorsRegistry.release(pooledExtractor);
            AlreadyShutdownException e1 = new AlreadyShutdownException(e.getMessage());
            s_logger.severe(docContext.getDocument().getId(), e1.getFormattedText());
            throw e1;
        }
        // The documents of a collection and embedded documents are extracted on a handler thread
        // that already holds a permit, so only the other root documents take one here.
        boolean takePermit = docContext.isRoot() && !docContext.getIsPartOfCollection();
        try
        {
            // The task is already running on the pool while the caller waits here for a permit.
            // The extract timeout therefore counts only from the moment a permit is held.
            if (takePermit)
                m_available.acquireUninterruptibly();
            // The wait is bounded by this extractor's own timeout in seconds; with a setting of
            // 30, a call still running after 30 s of waiting raises TimeoutException.
            extractionResults = f.get(extractorConf.getExtractTimeoutSec(), TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Only Future.get can throw InterruptedException here, because the permit is taken
            // uninterruptibly. The task is cancelled with an interrupt and the context leaves the
            // in-flight list before the error propagates.
            f.cancel(true);
            s_logger.severe(docContext.getDocument().getId(), new StringBuilder("InterruptedException in main: ").append(ExtractionException.getFormattedText(e)).toString());
            m_currentlyHandledRequests.remove(docContext);
            throw new DECoreInterruptedException(e);
        }
        catch (ExecutionException e)
        {
            f.cancel(true);

            // The extractor is recorded as failed before the cause is examined, so every branch
            // below sees it in the failed list.
            docContext.addFailedExtractor(extractor.getName());
            // Protected or encrypted and malformed documents are final: no other extractor is
            // tried and the error output is written at once. The finally block still releases the
            // permit and the pooled instance.
            if (e.getCause() instanceof ProtectedOrEncryptedException)
            {
                Message msg = new Message("T0004E.PROTECTED_OR_ENCRYPTED_DOCUMENT", extractor.getName());
                s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                handleFatalError(out, msg, docContext);
                return;
            }
            else

            if (e.getCause() instanceof MalformedDocumentException)
            {
                Message msg = new Message("T0073E.MALFORMED_DOCUMENT", extractor.getName());
                s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                handleFatalError(out, msg, docContext);
                return;
            }
            else

            if (e.getCause() instanceof RemoteProcessException)
            {
                // The instance is destroyed instead of released, and it is nulled so the finally
                // block does not release it too. The remote error message becomes the results,
                // which then go through the checks below like results from an extractor.
                m_extractorsRegistry.destroy(pooledExtractor);
                pooledExtractor = null;
                extractionResults = new ExtractionResults(m_tempFolderPath);
                ResultsBuilder resBuilder = new ResultsBuilder(docContext, m_globalConfig.getOutputSizeLimitChars(), m_tempFolderPath);
                resBuilder.buildErrorXML(((RemoteProcessException)e.getCause()).getErrorMessage(), extractionResults);
            }
            else
            {
                if (e.getCause() instanceof ExtractionException)
                {
                    // An extractor signals a size violation by this message key alone, without a
                    // byte count, so the size is reported as unknown.
                    if (e.getCause().getMessage().equals("T0064E.INPUT_SIZE_LIMITATION_VIOLATION"))
                    {
                        Message msg = new Message("T0064E.INPUT_SIZE_LIMITATION_VIOLATION", extractorConf.getName(), "unknown", extractorConf.getInputSizeLimitBytes());
                        s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                        handleFatalError(out, msg, docContext);
                        return;
                    }
                    
                    // Any other ExtractionException from the extractor is rethrown as is.
                    throw (ExtractionException)e.getCause();
                }

                // A root document leaves the in-flight list here, since handleResults will never
                // reach its end for this document.
                if (docContext.isRoot())
                {
                    m_currentlyHandledRequests.remove(docContext);
                }
                
                // The ExecutionException itself is wrapped when it carries no cause.
                if (e.getCause() == null)
                {
                    throw new ExtractionException(e);
                }
                
                throw new ExtractionException(e.getCause());
            }
        }
        catch (TimeoutException e)
        {
            // On timeout the task is cancelled with an interrupt and a time-out error becomes the
            // results. The instance is destroyed and nulled, so the finally block does not hand it
            // back to the pool.
            s_logger.severe(docContext.getDocument().getId(), new StringBuilder("TimeoutException in main: ").append(ExtractionException.getFormattedText(e)).toString());
            f.cancel(true);
            Message msg = new Message("T0007E.EXTRACTOR_TIME_OUT", extractor.getName(), extractorConf.getExtractTimeoutSec());
            extractionResults = new ExtractionResults(m_tempFolderPath);
            ResultsBuilder resBuilder = new ResultsBuilder(docContext, m_globalConfig.getOutputSizeLimitChars(), m_tempFolderPath);
            resBuilder.buildErrorXML(msg, extractionResults);
            m_extractorsRegistry.destroy(pooledExtractor);
            pooledExtractor = null;
        }
        finally
        {
            // The permit is returned right after the extractor call, before any output is written;
            // a root document with embeddings takes a fresh permit further down.
            if (takePermit)
                m_available.release();
            if (pooledExtractor != null)
            {
                m_extractorsRegistry.release(pooledExtractor);
            }
        }

        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer(docContext.getDocument().getId(), "After invoking extractor");

        /*
         * if the extracted document has a detected mime type, this means that we
         * need to check the type of the internal document and forward it to the
         * relevant extractor
         */
        String extractorDetectedMimeType = docContext.getDocument().getCustomMetadataValue(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE);
        // The extractor returned nothing but reported a different mime type. Its name goes to the
        // tried list, and identifyExtractor re-detects extractors for the reported type on the
        // next attempt.
        if (extractionResults == null && extractorDetectedMimeType != null && !extractorDetectedMimeType.equals(""))
        {
            /* mark current extractor as tried */
            docContext.addTriedExtractor(extractorName);
            doExtractDocument(docContext, out);
            return;
        }

        if (extractionResults == null)
        {
            // Null results without a reported mime type are kept as a warning on the context, and
            // the next candidate is tried.
            Message msg = new Message("T0027E.INTERNAL_ERROR", "null results returned by: " + extractorName);
            String warnMsg = msg.getFormattedText();
            s_logger.warning(docContext.getDocument().getId(), warnMsg);
            docContext.addWarningMessage(msg);
            doExtractDocument(docContext, out);
            return;
        }

        if (extractionResults.getStatus() == ExtractionConstants.Status.ERROR)
        {
            // An ERROR status counts as a failure of this extractor, and the next candidate is
            // tried.
            docContext.addFailedExtractor(extractor.getName());
            if (s_logger.isLoggable(Level.FINER))
                s_logger.finer(docContext.getDocument().getId(), new StringBuilder("extractor '").append(extractorName).append("' return error. trying another aextractor").toString());
            doExtractDocument(docContext, out);
            return;
        }

        boolean extractEmbedded = false;
        int embeddedSize = 0;

        // archive extractors always process their embedded documents
        if (docContext.getOutputOptions().getReturnEmbeddedDocuments() || extractorName.equals(ExtractionConstants.TRUE_ZIP_NAME)
                || extractorName.equals(ExtractionConstants.JUNRAR_NAME))
            extractEmbedded = true;

        // Embedded documents are counted only when they will be extracted; otherwise the count
        // stays 0 and the synchronous branch below is taken.
        if (extractEmbedded)
        {
            List<Document> embeddedDocs = extractionResults.getEmbeddedDocuments();
            embeddedSize = embeddedDocs == null ? 0 : embeddedDocs.size();
        }

        // a root document with embeddings is written out asynchronously
        if (embeddedSize > 0 && docContext.isRoot() && !docContext.getIsPartOfCollection())
        {
            EmbeddedDocumentHandler handler = new EmbeddedDocumentHandler(extractionResults, out, docContext, extractEmbedded);
            // The permit is taken on the calling thread, which blocks while all worker permits are
            // in use; EmbeddedDocumentHandler releases it when it finishes.
            m_available.acquireUninterruptibly();
            // From here extractDocument can return the stream to its caller while the handler is
            // still writing the output.
            m_servicePool.execute(handler);
        }
        else
        {
            // Embedded children write inline into their parent's stream at the placeholder, and
            // collection members write on their handler's thread.
            handleResults(extractionResults, out, docContext, extractEmbedded);
        }
    }

    /**
     * Takes the input size from the first source present: MD_FILE_SIZE metadata, then
     * MD_RESETABLE_INPUT_SIZE metadata, then available() on the document stream. For example, a
     * limit of 10000000 and a file size of "12000000" makes handleFatalError write the size error
     * and the method return false. A size equal to the limit passes.
     */
    private boolean checkInputSizeLimit(DocumentContext docContext, ExtractorConfiguration extractorConf, OutputStream out) throws ExtractionException
    {
        long inputSizeLimit = extractorConf.getInputSizeLimitBytes();
        
        String fileSizeStr = docContext.getDocument().getCustomMetadataValue(ExtractionConstants.MD_FILE_SIZE);
        if (fileSizeStr != null)
        {
            // A non-numeric metadata value makes parseLong throw NumberFormatException.
            long fileSize = Long.parseLong(fileSizeStr);
            if (fileSize > inputSizeLimit)
            {
                Message msg = new Message("T0064E.INPUT_SIZE_LIMITATION_VIOLATION", extractorConf.getName(), fileSize, inputSizeLimit);
                s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                handleFatalError(out, msg, docContext);
                return false;
            }
        }
        else
        {
            String isSizeStr = docContext.getDocument().getCustomMetadataValue(ExtractionConstants.MD_RESETABLE_INPUT_SIZE);
            if (isSizeStr != null)
            {
                int isSize = Integer.parseInt(isSizeStr);
                if (isSize > inputSizeLimit)
                {
                    Message msg = new Message("T0064E.INPUT_SIZE_LIMITATION_VIOLATION", extractorConf.getName(), isSize, inputSizeLimit);
                    s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                    handleFatalError(out, msg, docContext);
                    return false;
                }
            }
            else
            {
                int available;
                try
                {
                    // available() gives the bytes readable without blocking, and that figure is
                    // what gets compared when no size metadata exists.
                    available = docContext.getDocumentInputStream().available();
                }
                catch (IOException e)
                {
                    Message msg = new Message("T0027E.INTERNAL_ERROR", e.getMessage());
                    s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                    throw new ExtractionException(msg);
                }
                if (available > inputSizeLimit)
                {
                    Message msg = new Message("T0064E.INPUT_SIZE_LIMITATION_VIOLATION", extractorConf.getName(), available, inputSizeLimit);
                    s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                    handleFatalError(out, msg, docContext);
                    return false;
                }
            }
        }

        // A passing ResetFileInputStream is also given the limit through setMaxBytesToRead.
        if (docContext.getDocumentInputStream() instanceof ResetFileInputStream)
            ((ResetFileInputStream)docContext.getDocumentInputStream()).setMaxBytesToRead(extractorConf.getInputSizeLimitBytes());

        return true;
    }

    /**
     * Copies the extracted content to out as UTF-8, split at each placeholder, and extracts the
     * next embedded document in place of every placeholder. Placeholders and embeddings must match
     * in count unless the context is truncated. The last root document of a request closes the
     * writer, and so out; any other document only flushes it, keeping the shared stream open. From
     * getNextSection, FOUND_EOF ends the loop, a positive count means text was copied, and any
     * other value means a placeholder was reached.
     */
    private void handleResults(ExtractionResults extractionResults, OutputStream out, DocumentContext docContext, boolean extractEmbedded) throws ExtractionException
    {
        try
        {
            List<Document> embeddedDocs = extractionResults.getEmbeddedDocuments();
            int embeddedSize = 0;

            if (extractEmbedded)
                embeddedSize = embeddedDocs == null ? 0 : embeddedDocs.size();
            
            // Splitting is requested only when there are embedded documents to insert; with none,
            // the separator is null.
            String separator = embeddedSize == 0 ? null : s_placeholder;

            InputStreamReader inChars = new InputStreamReader(extractionResults.getExtractedContent().getInputStream(), "utf-8");
            OutputStreamWriter outChars = new OutputStreamWriter(out, "utf-8");

            SplitInputStream cbuffer = new SplitInputStream(inChars, outChars, separator);
            int charsNum;
            int currEmbedding = 0;

            // this is the first document - start results
            if (docContext.isRoot() && docContext.isFirstInCollection())
            {
                outChars.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                outChars
                        .write(new StringBuilder("<").append(ExtractionConstants.NAMESPACE).append(":").append(ExtractionConstants.XML_TAG_RESULTS).append(" xmlns:")
                                .append(ExtractionConstants.NAMESPACE).append("=\"").append(ExtractionConstants.NAMESPACE_URI).append("\">\n").toString());
            }

            while (true)
            {
                charsNum = cbuffer.getNextSection();
                if (charsNum == SplitInputStream.FOUND_EOF)
                {
                    // At the end every embedding must have been used; with 3 embedded documents
                    // but 2 placeholders, currEmbedding is 2 and an internal error is thrown. A
                    // truncated context is exempt.
                    if (currEmbedding != embeddedSize && !docContext.isTruncated())
                    {
                        Message errMsg = new Message("T0027E.INTERNAL_ERROR", "more embeddings than placeholders");
                        s_logger.severe(docContext.getDocument().getId(), errMsg.getFormattedText());
                        throw new ExtractionException(errMsg);
                    }
                    if (docContext.isRoot())
                        m_currentlyHandledRequests.remove(docContext);
                    // Temp files (and the files an extractor holds) are released before the
                    // reader can see the end of the results.
                    docContext.cleanTempFiles();
                    // this is the last document - close the results
                    if (docContext.isRoot() && docContext.isLastInCollection())
                    {
                        outChars.write(new StringBuilder("</").append(ExtractionConstants.NAMESPACE).append(":").append(ExtractionConstants.XML_TAG_RESULTS).append(">\n").toString());
                        outChars.close();
                    }
                    else
                        outChars.flush();
                    inChars.close();
                    return;
                }

                // Text was copied for this section, so the loop reads the next one.
                if (charsNum > 0)
                    continue;

                // A placeholder with no embedding left to insert is an internal error unless the
                // output was truncated.
                if (currEmbedding == embeddedSize && !docContext.isTruncated())
                {
                    Message msg = new Message("T0027E.INTERNAL_ERROR", "more placeholders than embeddings");
                    s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                    throw new ExtractionException(msg);
                }

                // handle placeholder
                outChars.flush();
                // Once truncated, remaining placeholders are skipped and no further children are
                // extracted.
                if (docContext.isTruncated())
                    continue;
                
                Document doc = embeddedDocs.get(currEmbedding);
                DocumentContext childDocContext = new DocumentContext(doc, docContext.getOutputOptions(), false);
                // The child starts from the parent's character count, so the output limit applies
                // across the whole tree. If the parent has written 4000 characters and the child
                // writes 1500, the parent continues from 5500 and inherits the child's truncated
                // flag.
                childDocContext.addNumberOfCharsWritten(docContext.getNumberOfCharsWritten());
                doExtractDocument(childDocContext, out);
                docContext.setNumberOfCharsWritten(childDocContext.getNumberOfCharsWritten());
                docContext.setTruncated(childDocContext.isTruncated());
                // The child's temp files are deleted as soon as its output is in the stream.
                childDocContext.cleanTempFiles();
                currEmbedding++;
            }
        }
        catch (IOException e)
        {
            Message msg = new Message("T0027E.INTERNAL_ERROR", e.toString());
            s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
            throw new ExtractionException(msg);
        }
    }

    /**
     * Writes error output in place of results, never with embeddings. An original error stored on
     * the context by an earlier attempt takes precedence over msg.
     */
    private void handleFatalError(OutputStream out, Message msg, DocumentContext docContext) throws ExtractionException
    {
        s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());

        if (docContext.hasOriginalError())
        {
            handleResults(docContext.getOriginalError(m_tempFolderPath), out, docContext, false);
        }
        else
        {
            ResultsBuilder resBuilder = new ResultsBuilder(docContext, m_globalConfig.getOutputSizeLimitChars(), m_tempFolderPath);
            ExtractionResults res = new ExtractionResults(m_tempFolderPath);
            resBuilder.buildErrorXML(msg, res);
            handleResults(res, out, docContext, false);
        }
    }

    
    /*
     * @param docContext the current document context which determines from which
     * stage we should take the extractors @return - the name of the next
     * extractor to invoke, or a null name together with the error results to
     * send when no extractor is left
     */
    private IdentifyExtractorResults identifyExtractor(DocumentContext docContext, OutputStream out) throws ExtractionException
    {
        List<String> docExtractors = docContext.getExtractors();
        Document document = docContext.getDocument();
        boolean fallbackMayInvoked = false;
        String extractorName = null;

        if (docExtractors == null)
        {
            String userGivenExtractor = document.getRequestedExtractor();

            // An empty requested name is treated like no request, and content detection is used.
            if (userGivenExtractor != null && userGivenExtractor.length() > 0)
            {
                if (s_logger.isLoggable(Level.FINER))
                    s_logger.finer("User provided an extractor");

                if (!m_globalConfig.getPluginExtractorNames().contains(userGivenExtractor))
                {
                    Message msg = new Message("T0025E.EXTRACTOR_NOT_EXIST", userGivenExtractor);
                    InvalidParameterException e = new InvalidParameterException(msg);
                    s_logger.severe(docContext.getDocument().getId(), e.getFormattedText());
                    throw e;
                }
                /* use the requested extractor, followed by the terminator */
                docExtractors = new LinkedList<String>();
                docExtractors.add(userGivenExtractor);
                docExtractors.add(ExtractionConstants.TERMINATOR);
            }
            else
            {
                /*
                 * detect content of the document using ContentDetector and find
                 * the initial extractor
                 */
                if (s_logger.isLoggable(Level.FINER))
                    s_logger.finer(docContext.getDocument().getId(), "Finding an extractor");
                // False keeps the document's mime type and extension as detection hints.
                docExtractors = m_contentDetector.getExtractorsForDoc(docContext, false);
                if (docExtractors == null)
                {
                    // With no detected extractors the default list is used; if there is no default
                    // list either, an unsupported-type error is returned without running any
                    // extractor.
                    docExtractors = m_contentDetector.getDefaultExtractorList();
                    if (docExtractors == null)
                    {
                        Message msg = new Message("T0022E.UNSUPPORTED_MIME_TYPE",
                                docContext.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE));
                        s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                        ResultsBuilder resBuilder = new ResultsBuilder(docContext, m_globalConfig.getOutputSizeLimitChars(), m_tempFolderPath);
                        ExtractionResults res = new ExtractionResults(m_tempFolderPath);
                        resBuilder.buildErrorXML(msg, res);
                        return new IdentifyExtractorResults(null, res);
                    }
                    else
                    {
                        if (s_logger.isLoggable(Level.FINER))
                            s_logger.finer(docContext.getDocument().getId(), "unrecogized content, using default extractor");
                    }
                }
            }
            docContext.setExtractors(docExtractors);
            extractorName = docContext.getNextExtractorName();
        }
        else
        {
            // The list already exists, so an earlier attempt has run; the next name can be null
            // when the list is exhausted.
            extractorName = docContext.getNextExtractorName();
            /*
             * check if requested extractor failed during its execution means
             * error
             */
            if (docContext.getDocument().getRequestedExtractor() != null)
            {
                /*
                 * do not try the extraction of the next extractor - return the
                 * error document we've kept aside. if original error is null
                 * the we are in a bug where we should have set it but not
                 */
                ExtractionResults orgErr = docContext.getOriginalError(m_tempFolderPath);
                if (orgErr != null)
                    return new IdentifyExtractorResults(null, orgErr);
                else
                {
                    Message msg = new Message("T0027E.INTERNAL_ERROR", "no original error when requested extractor failed");
                    s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                    throw new ExtractionException(msg);
                }
            }
            // Any name chosen from here on replaces a failed extractor and counts as a fallback,
            // unless the mime-type branch below clears this flag.
            fallbackMayInvoked = true;
            /*
             * if we already have an extractor name that means that the current
             * extractor finished its job and knows that the document is
             * currently at mime type although the mime type change from the
             * time we first calculated it to extract. let's also update that on
             * the original document.
             */
            String extractorDetectedMimetype = document.getCustomMetadataValue(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE);
            if (extractorDetectedMimetype != null && extractorDetectedMimetype.length() > 0)
            {
                // recalculate document the extractor in order to check if it
                // has different extractor in the list, considering that it was not manually chossen
                List<String> newExtractors = m_contentDetector.getExtractorsForDoc(docContext, false);
                // return a list of untried extractors
                List<String> untriedExtractors = returnUntriedExtractors(newExtractors, docContext.getTriedExtractorList());
                if (untriedExtractors != null && untriedExtractors.size() > 0)
                {
                    docContext.setExtractors(untriedExtractors);
                    extractorName = docContext.getNextExtractorName();
                }
                // set the reallity of the mime type.
                // considering becuase we are here, then de mime type we thought we had was wrong
                document.setCustomMetadata(ExtractionConstants.MD_DETECTED_MIME_TYPE, extractorDetectedMimetype);

                // reset field for upcoming embedded document in the future
                document.setCustomMetadata(ExtractionConstants.MD_EXTRACTOR_DETECTED_MIME_TYPE, "");
                if (s_logger.isLoggable(Level.FINER))
                    s_logger.finer(docContext.getDocument().getId(), new StringBuilder("detected mimetype by extractor - ").append(extractorDetectedMimetype).toString());
                // A corrected mime type is not treated as a fallback, so no fallback warning is
                // added for it.
                fallbackMayInvoked = false;
            }
        }

        if (extractorName == null)
        {
            List<String> availableExtractors = null;
            // Hints exist only when the document has a mime type or an extension. Detection is
            // then repeated without them, and the T0076W warning is added even when this finds
            // nothing new.
            if ((document.getMimeType() != null && document.getMimeType().length() > 0)
                    || (document.getExtension() != null && document.getExtension().length() > 0))
            {
                // mime type exists in whether extension that confuses the
                // extraction, try to return the list of extractors calculated
                // without those hints
                if (s_logger.isLoggable(Level.FINER))
                    s_logger.finer(docContext.getDocument().getId(), "try detecting content ignoring metadata.");
                List<String> extractorsComputedWithoutHints = m_contentDetector.getExtractorsForDoc(docContext, true);
                // remove out tried extractor from those suggestions
                availableExtractors = returnUntriedExtractors(extractorsComputedWithoutHints, docContext.getTriedExtractorList());
                docContext.addWarningMessage(new Message("T0076W.DETECT_CONTENT_IGNORING_METADATA"));
                if (availableExtractors != null && availableExtractors.size() > 0)
                {
                    if (s_logger.isLoggable(Level.FINER))
                        s_logger.fine(docContext.getDocument().getId(), "using extractors that are calculated after removing user hints");
                    // The new candidates are appended to docExtractors, the list taken from the
                    // context, before the context is asked for the next name.
                    docExtractors.addAll(availableExtractors);
                    extractorName = docContext.getNextExtractorName();

                }

            }
            if (availableExtractors == null || availableExtractors.size() == 0)
            {
                // no more calculated extractors for type - try the default
                // extractors
                List<String> defaultExtractors = m_contentDetector.getDefaultExtractorList();
                List<String> availableDefaultExtractors = returnUntriedExtractors(defaultExtractors, docContext.getTriedExtractorList());
                if (availableDefaultExtractors != null && availableDefaultExtractors.size() > 0)
                {
                    docExtractors.addAll(availableDefaultExtractors);
                    extractorName = docContext.getNextExtractorName();
                }
                else
                {
                    // tried all, even the default extractors. Or the previous
                    // exception in the null
                    fallbackMayInvoked = false;

                    ExtractionResults orgErr = docContext.getOriginalError(m_tempFolderPath);
                    if (orgErr != null)
                        return new IdentifyExtractorResults(null, orgErr);
                    else
                    {
                        // original error is null and didn't try default extractor
                        Message msg = new Message("T0027E.INTERNAL_ERROR", "no original error and no defualt etxrcator");
                        s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
                        throw new ExtractionException(msg);

                    }
                }
            }
        }
        /*
         * if the extractor is a terminator extractor - handle the error
         * internally
         */
        if (extractorName.equals(ExtractionConstants.TERMINATOR))
        {
            // set to false fallbackMayInvoked since event if it gets to the
            // Terminator extractor, we don't treat
            // it as a warning
            fallbackMayInvoked = false;
            // if the first error was a real text extraction failure -
            // change the exceptions to warnings
            docContext.changeErrorsToWarnings();
            // The error built here travels back with a null name, so doExtractDocument writes it
            // as the document's output and stops.
            Message msg = new Message("T0022E.UNSUPPORTED_MIME_TYPE", docContext.getDocument().getCustomMetadataValue(ExtractionConstants.MD_DETECTED_MIME_TYPE));
            s_logger.severe(docContext.getDocument().getId(), msg.getFormattedText());
            ResultsBuilder resBuilder = new ResultsBuilder(docContext, m_globalConfig.getOutputSizeLimitChars(), m_tempFolderPath);
            ExtractionResults res = new ExtractionResults(m_tempFolderPath);
            resBuilder.buildErrorXML(msg, res);
            return new IdentifyExtractorResults(null, res);
        }
        // isFallbackInvoked keeps the fallback warning to a single occurrence per document
        // context, however many fallbacks follow.
        if (fallbackMayInvoked && !docContext.isFallbackInvoked())
        {
            Message msg = new Message("T0074W.FALLBACK_EXTRACTOR_INVOKED");
            String warnMsg = msg.getFormattedText();
            s_logger.warning(docContext.getDocument().getId(), warnMsg);
            docContext.addWarningMessage(msg);
            docContext.setFallbackInvoked();
        }

        if (s_logger.isLoggable(Level.FINER))
            s_logger.fine(docContext.getDocument().getId(), new StringBuilder("detected extractor name: ").append(extractorName).toString());

        return new IdentifyExtractorResults(extractorName, null);
    }

    /**
     * return a new list of extractors that haven't been yet tried
     */
    List<String> returnUntriedExtractors(List<String> extractorsList, List<String> alreadyTriedExtractors)
    {
        LinkedList<String> availableExtractors = new LinkedList<String>();
        if (extractorsList != null)
        {
            for (String extractor : extractorsList)
            {
                if (!alreadyTriedExtractors.contains(extractor))
                {
                    availableExtractors.add(extractor);
                }
            }
            return availableExtractors;
        }
        else
            return availableExtractors;
    }

    /**
     * Public entry point for a single document. MD_EXTRACTED is set on the Document before
     * extraction starts, so a second call with the same object fails even if the first one failed.
     * Extraction runs on the calling thread until the results are written or handed to
     * EmbeddedDocumentHandler.
     */
    public InputStream extractDocument(Document document, OutputOptions outputOptions) throws ExtractorConfigurationException,
            ExtractionException
    {
        if (m_shutdown)
        {
            AlreadyShutdownException e = new AlreadyShutdownException();
            s_logger.severe(document.getId(), e.getFormattedText());
            throw e;
        }
        if (document.getCustomMetadataValue(ExtractionConstants.MD_EXTRACTED) != null)
        {
            Message err = new Message("T0079E.DOCUMENT_ALREADY_EXTRACTED");
            s_logger.severe(document.getId(), err.getFormattedText());
            throw new ExtractionException(err);
        }
        
        DocumentContext docContext = new DocumentContext(document, outputOptions, true);
        m_currentlyHandledRequests.add(docContext);

        // Output is collected in a buffered stream limited by BUFFER_SIZE_LIMIT and backed by the
        // temp folder; the caller reads its input side.
        BufferedInputOutputStream stream = new BufferedInputOutputStream(ExtractionConstants.BUFFER_SIZE_LIMIT, m_tempFolderPath);

        document.setCustomMetadata(ExtractionConstants.MD_EXTRACTED, "true");

        try
        {
            doExtractDocument(docContext, stream);
        }
        catch (ExtractionException e)
        {
            // Only the synchronous failure path removes the context here; on success handleResults
            // removes it when the output ends.
            m_currentlyHandledRequests.remove(docContext);
            throw e;
        }

        // For a document with embeddings, a handler thread may still be writing when this stream
        // is returned.
        return stream.getInputStream();

    }

    public void extractDocumentToFile(Document document, DataOutputStream out, String outputFilePath)
            throws ExtractorConfigurationException, IllegalAccessException, InstantiationException
    {
    }

    public ExtractionServiceConfiguration getGlobalConfig()
    {
        return m_globalConfig;
    }

    /**
     * DECoreLogger.setLoggerObject is static, so the logger set here applies to every service
     * instance in the JVM.
     */
    public static void setLogger(Logger logger)
    {
        DECoreLogger.setLoggerObject(logger);
    }

    public static void enableDefaultLogging()
    {
        DECoreLogger.enableDefaultLogging();
    }

    /**
     * The flag is set first, so new requests and the next attempt of any running document fail. A
     * non-forced shutdown then waits up to SHUT_DOWN_RETRY sleeps for the in-flight list to empty,
     * ignoring interrupts during the sleeps. After that both pools are stopped with shutdownNow,
     * which interrupts running tasks, and the registry and folder monitor are shut down.
     */
    public void shutdown(boolean forceShutdown)
    {
        m_shutdown = true;
        if (!forceShutdown)
        {
            int retryCount;
            for (retryCount = 0; m_currentlyHandledRequests.size() > 0 && retryCount < SHUT_DOWN_RETRY; retryCount++)
                try
                {
                    Thread.sleep(SHUT_DOWN_WAIT_TIME);
                }
                catch (InterruptedException e)
                {}
            if (m_currentlyHandledRequests.size() > 0)
            {
                s_logger.severe("not all extraction tasks were terminated");
            }
        }

        m_servicePool.shutdownNow();
        m_resultsIterationThreadPool.shutdownNow();
        m_extractorsRegistry.shutdown(forceShutdown);

        if (m_folderMonitor != null)
            m_folderMonitor.stop(true);
        
        // Iterating a Collections.synchronizedList needs its lock held by hand; the temp files of
        // contexts still listed are deleted here.
        synchronized (m_currentlyHandledRequests)
        {
            for (DocumentContext dc : m_currentlyHandledRequests)
            {
                dc.cleanTempFiles();
            }
        }

        try
        {
            // A failure to leave runtime state does not stop shutdown and is logged only at FINER.
            m_globalConfig.setRuntimeState(false);
        }
        catch (ExtractorConfigurationException e)
        {
            if (s_logger.isLoggable(Level.FINER))
                s_logger.finer(new StringBuilder("exception while changing config object to non runtime state: ").append(e.getFormattedText()).toString());
        }

        s_logger.info(new StringBuilder("Shutdown ExtractionService created from folder=").append(
                getGlobalConfig().getConfigurationFolder()).append(" terminated.").toString());
    }

    /**
     * Takes a permit on the calling thread, blocking while all worker permits are in use, then
     * hands the whole array to a handler on the pool and returns at once. Failures after this
     * point reach the reader through the stream rather than as exceptions from this method.
     */
    public InputStream extractMultiContentDocument(Document[] documents, OutputOptions outputOptions) throws ExtractionException
    {
        if (m_shutdown)
        {
            AlreadyShutdownException e = new AlreadyShutdownException();
            s_logger.severe(e.getFormattedText());
            throw e;
        }
        
        BufferedInputOutputStream stream = new BufferedInputOutputStream(ExtractionConstants.BUFFER_SIZE_LIMIT, m_tempFolderPath);
        ExtractMultiContentDocumentHandler multiDocsHandler = new ExtractMultiContentDocumentHandler(documents, outputOptions, stream);

        m_available.acquireUninterruptibly();
        m_servicePool.execute(multiDocsHandler);

        return stream.getInputStream();
    }

    public ExecutorService getResultsIterationThreadPool()
    {
        return m_resultsIterationThreadPool;
    }

}
