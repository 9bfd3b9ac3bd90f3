package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.configuration.ExtractionServiceConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfiguration;
import com.ibm.streamsx.document.extract.core.configuration.ExtractorConfigurationException;
import com.ibm.streamsx.document.extract.core.exceptions.ExtractionException;
import com.ibm.streamsx.document.extract.core.extractors.ExtractorInstantiationException;
import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ExtractorRegistry adds pooling support for Extractor objects. The registry includes for every available extractor object a stack
 * in which the objects are stored.
 */
public class ExtractorRegistry
{
	
	private static final int EXTRACTOR_IDLE_TIMEOUT = 4 * 60 * 1000;  // 4 minutes 
    private static final int EXTRACTOR_IDLE_TIMEOUT_GRACE = 30 * 1000;  // 30 seconds 
		
	
	private static final String s_className = ExtractorRegistry.class.getName();	
	private ExtractionServiceConfiguration m_globalConfig = null;    
    private ExtractorPoolCleaner m_cleaner = null;
	
    /**
     * Internal Logging facility for tracing and logging
     */
    private final static Logger s_logger =  new DECoreLogger(s_className);	
    
    /**
     * A map between extractor's name to stack of extractors
     */
	private Hashtable <String, ExtractorStack> m_extractorsMap   = new Hashtable<String ,ExtractorStack>();
	
	/**
	 * A map between extractor's name and an extractor factory
	 */
    Hashtable <String, ExtractorFactory> m_extractorsFactoryMap  = new Hashtable<String ,ExtractorFactory>();
    
    /**
     * True if tracing is on
     */
    private boolean debug = false;
      	
 
    public ExtractorRegistry(ExtractionServiceConfiguration globalConfig) throws ExtractorConfigurationException, ExtractionException
    {
    	this.m_globalConfig = globalConfig;
    	
    	// cache tracing state 
    	this.debug = s_logger.isLoggable(Level.FINEST);
    	
        // each of the configured extractors is instantiated
        // which will cause its modules to be loaded into the JVM.
        List <String> extractorNames = m_globalConfig.getPluginExtractorNames();
               
        for (int i=0; i<extractorNames.size(); i++)
        {
            // create an extractor factory 
        	String extName = extractorNames.get(i);
        	ExtractorFactory extFactory = getExtractorFactory(extName);   
        	
        	// Pooled extractors get a stack filled to the minimum. Non-pooled ones are created
        	// once and destroyed, only to load their modules.
        	if(extFactory.isExtractorPooled())
        	{
        		ExtractorStack stack = new ExtractorStack(extFactory.getExtractorConf());   
        		stack.m_extractorFactory = extFactory;
        		this.m_extractorsMap.put(extName, stack);
        		
        		// add min limit of extractors to stack
        		stack.adjustToMinimumLimit();
        	}
        	else
        	{
        		// instantiate extractor as it will cause its  module to be loaded
        		PooledExtractor pooledExt = new PooledExtractor(extFactory.getInstance());       
        		
        		// release and destroy
        		pooledExt.getExtractor().release(true);
        	}
        }
        
        // create pool cleaner
        m_cleaner = new ExtractorPoolCleaner();
    	// The cleaner is started only after every configured stack exists and holds its minimum.
    	m_cleaner.start();
          
    }
    
    
    
    /**
     * The ExtractorStack is a stack of Extractor objects.
     */
    class ExtractorStack
    { 

   	    
   	    // number of extractors that have been allocated and still not free for usage.
    	private int m_activeExtractors = 0;    	
        // the stack itself
        private Stack <PooledExtractor> m_stack = new Stack <PooledExtractor> ();	
        // mutex for safe access to stack
        private Semaphore m_mutex = new Semaphore(1);        
        // this even will be used when the stack is empty and we are waiting for some change to it 
        private Object m_event = new Object();	        
        // factory for creating extractors when needed
        private ExtractorFactory m_extractorFactory = null;
        // configuration used for creating extractors
        private ExtractorConfiguration m_config;
        private String m_extractorName;
        private boolean m_shutdown;
        
        /**
         * Constructor, gets the extractor configuration
         * @param config
         */
        ExtractorStack(ExtractorConfiguration config)
        {
        	m_config = config;
        	m_extractorName = m_config.getName();
        }
        
        
    	/**
    	 * Adjust the extractors stack to minimum limit
    	 * @throws ExtractionException 
    	 */
        public void adjustToMinimumLimit() throws ExtractionException
        {
        	// With a minimum of 0, no instance is kept. One is still created and destroyed so that
        	// its module gets loaded.
        	if (m_config.getMinPoolSize() != 0)
        	{
                for (int i = 0; i < m_config.getMinPoolSize(); i++) 
                {
                	PooledExtractor pooledExt = new PooledExtractor(m_extractorFactory.getInstance()); 
                	m_stack.push(pooledExt);           		
                }
        	}
        	else
        	{
        		// instantiate extractor as it will cause its  module to be loaded
        		PooledExtractor pooledExt = new PooledExtractor(m_extractorFactory.getInstance());    
        		
        		// release and destroy
        		pooledExt.getExtractor().release(true);
        	}
        } 
        
        /**
         * Returns true if the active extractors reached the maximum limit
         * @return
         */
        private boolean areLimitsFull() 
        {
            // The active count alone is compared with the maximum. Idle extractors in the stack do
            // not count toward it.
            if (m_activeExtractors >= m_extractorFactory.getExtractorConf().getMaxPoolSize()) 
            {
                return true;
            }
            return false;
        }
        
        /**
         * return true if the number of active and idle extractors comply with the minimum limit
         * @return
         */
        private boolean isPoolSizeComplyWithMinimumLimit()
        {
        	// The minimum counts both handed-out and idle extractors.
        	if (m_activeExtractors + m_stack.size() >= m_extractorFactory.getExtractorConf().getMinPoolSize()) 
            {
                return true;
            }
            return false;
        	
        }
        
        /**
         * Acquire the next free extractor object in the stack, this method is guarded by a mutex so more than one extractor would not be
         * given to the same thread
         * 
         *  If the number of active extractors so far is as much as the maximum pool size limit
         *  then this method would block and wait for getting notification when an extractor is available  
         * @return
         * @throws ExtractionException 
         * @throws InterruptedException 
         */
        public PooledExtractor acquire() throws ExtractionException, InterruptedException
        {
        	PooledExtractor extractor = null;
        	boolean bMutexAcquired = false;
        	try
        	{
            	m_mutex.acquireUninterruptibly();
            	bMutexAcquired = true;
            	// After a wake-up the limit is checked again under the mutex, because another
            	// waiter may already have taken the slot that was freed.
            	while(true)
            	{
                	// limits are full, wait until an extractor is released
                	if (areLimitsFull() )
                	{
                		if(debug) { printDebugMessage("Limits are full", m_extractorName); }
                		// The waiter takes the event monitor before giving up the mutex, and
                		// release or destroy notify only under that same monitor. A notifyAll sent
                		// after the mutex is freed therefore cannot land between the release and
                		// the wait and be lost.
                		synchronized (m_event) 
                    	{
                			// release the mutex before waiting to allow other threads to acquire the mutex
                			m_mutex.release();
                			bMutexAcquired = false;
                			try
                			{
                    			m_event.wait();
                			}
                			catch(InterruptedException e)
                			{
                				// The mutex was given up before waiting, so bMutexAcquired is
                				// false here and the finally block does not release it a second
                				// time.
                				throw e;
                			}
                    	}
                		m_mutex.acquireUninterruptibly();
                		bMutexAcquired = true;
                	}
                	else
                	{
                		// stack is empty but still didn't reach the max limit - create a new extractor
                		if (m_stack.size() == 0)
                    	{               		
                    		// The new extractor is created while the mutex is held, so creation on
                    		// one stack is serialised with all other acquires on it.
                    		PooledExtractor pooledExt = new PooledExtractor(m_extractorFactory.getInstance());    
                    		m_activeExtractors++;
                    		
                    		if(debug) { printDebugMessage("acquire new extractor", m_extractorName); }
                    		return pooledExt;             		
                    	}
                		else // else, stack has extractors to offer
                		{                		
                			extractor = m_stack.pop();
                			++m_activeExtractors;
                			
                			if(debug) { printDebugMessage("acquire existing extractor", m_extractorName); }
                			
                			return extractor;
                		}                	
                	}            	
            	}
        	}
        	finally
        	{  
        		if(bMutexAcquired)
        		{
            		m_mutex.release();   
        		}
        	}
        }     

        
        /**
         * Destroys the extractor and refills the stack when it falls below the minimum limit
         * @param extractor
         * @throws ExtractionException 
         */
        public void destroy(PooledExtractor extractor) throws ExtractionException
        {
        	boolean bMutexAcquired = false;
            try
            {
                m_mutex.acquireUninterruptibly();
                bMutexAcquired = true;
                
                // During shutdown no replacement is created. Only the extractor itself is destroyed.
                if(m_shutdown)
                {
                	// completely destroy extractor 
                	if(debug) { printDebugMessage("During shutdown: destroying extractor " + extractor.getExtractor().getName() + " returned to stack and released.", m_extractorName); }
                	
            		extractor.getExtractor().release(true); // destroy extractor
            		m_activeExtractors--;
                }
                else
                {
                	// completly release extractor and destroy it
                	if(debug) { printDebugMessage("destroying extractor " + extractor.getExtractor().getName() + " therefore released forcely", m_extractorName); }
                	extractor.getExtractor().release(true); // destroy extractor
                	m_activeExtractors--;
                	
                    // add a new extractor when the minimum limit isn't satisfying
                	if(!isPoolSizeComplyWithMinimumLimit())
                	{
                		if(debug) { printDebugMessage("extractor " + extractor.getExtractor().getName() + " add another extractor to reach minimum limit", m_extractorName); }
                		PooledExtractor newExt = new PooledExtractor(m_extractorFactory.getInstance());                    	
                		m_stack.push(newExt);
                	}
                }
            }
            finally
            {
            	if(bMutexAcquired)
            	{
                	m_mutex.release();            		
            	}
            	
            	// Waiters are woken after the mutex is freed, so woken threads can take it
            	// immediately.
            	{
                	// notify that the stack has changed
                	synchronized(m_event)
                	{
                		m_event.notifyAll();
        				if(debug) { printDebugMessage("notifying all ", m_extractorName); }
                	}
            	}
            }        	
        }
        
        /**
         * Release the extractor and returns it to the stack for reuse. 
         * @param extractor
         * @throws ExtractionException 
         */
        public void release(PooledExtractor extractor) throws ExtractionException
        {
        	boolean bMutexAcquired = false;
            try
            {
                m_mutex.acquireUninterruptibly();
                bMutexAcquired = true;
                
                // After shutdown, returned extractors are released rather than pushed, so the
                // drained stack stays empty.
                if(m_shutdown)
                {
                	// release extractor 
                	if(debug) { printDebugMessage("During shutdown: extractor returned to stack and released.", m_extractorName); }
                	
            		extractor.getExtractor().release(false); // using reuse flag
            		m_activeExtractors--;
                }
                else
                {
                	// set the last extractor release time
                	extractor.setLastReleasedTime(System.currentTimeMillis());
                	extractor.increaseRequestsNumber();
                	
                	// in case recycling rate is set and the number of requests exceeded the max for this
                	if(m_config.getRecycleRate()!=0 && extractor.getRequestsNumber() >= m_config.getRecycleRate())
                	{
                		// release extractor instead of returning it to the stack
                		if(debug) { printDebugMessage("extractor exceeded recycle rate " + m_config.getRecycleRate() + " therefore released", m_extractorName); }
                		extractor.getExtractor().release(false); // using reuse flag       

                    	m_activeExtractors--;
                    	
                        // add a new extractor when the minimum limit isn't satisfying
                    	if(!isPoolSizeComplyWithMinimumLimit())
                    	{
                    		if(debug) { printDebugMessage("extractor add another extractor to reach minimum limit", m_extractorName); }
                    		PooledExtractor newExt = new PooledExtractor(m_extractorFactory.getInstance());                    	
                    		m_stack.push(newExt);
                    	}
                	}
                	else
                	{
                    	// push extractor back to the stack
                    	if(debug) { printDebugMessage("extractor returned to stack for reuse", m_extractorName); }
                    	m_stack.push(extractor);
                    	m_activeExtractors--;                		
                	}
                }
            }
            finally
            {
            	if(bMutexAcquired)
            	{
                	m_mutex.release();           		          		
            	}
            	
        		{
                	// notify that the stack has changed             		
                	synchronized(m_event)
                	{
                		m_event.notifyAll();
        				if(debug) { printDebugMessage("notifying all ", m_extractorName); }
                	}
        		}
            }        
        }

        
        /**
         * Return the time needed until the next clean process running on this stack
         * @return
         */
        public long cleanConnections()
        {  
        	boolean bMutexAcquired = false;
        	long ageOfOldestExtractor = 0;
        	
        	try
        	{
            	m_mutex.acquireUninterruptibly();
            	bMutexAcquired = true;
            	PooledExtractor extractor = null;
            	if(debug) { printDebugMessage("ExtractorsPoolCleaner start clean process on extractorsStack=[ size=" + m_stack.size() + "]", m_extractorName); }
            	
            	while ( m_stack.size() > 0 )
            	{
            		// do not keep less extractors in the pool than the minimum set limit
            		if((m_stack.size() + m_activeExtractors) <= m_config.getMinPoolSize())
            		{
                		if(debug) {  printDebugMessage("ExtractorPoolCleaner stopped cleaning minimum number of extractors in the pool", m_extractorName); }
            			break;
            		}
            		
            		// Index 0 is the bottom of the stack, the extractor pushed back longest ago.
            		// Idle times only shrink toward the top, so the scan can stop at the first one
            		// still under the timeout.
            		extractor = m_stack.get(0);
                	if(debug) {  printDebugMessage("ExtractorPoolCleaner process extractor which idles for " + (System.currentTimeMillis() - extractor.getLastReleasedTime()) + " milliseconds", m_extractorName); }
            		
            		
            		// check when was the last time the connection was released 
            		// and close connections which exceeded the timeout specified
            		if((System.currentTimeMillis() - extractor.getLastReleasedTime()) <  (m_config.getIdleTimeoutSec() * 1000))
            		{
            			ageOfOldestExtractor = (System.currentTimeMillis() - extractor.getLastReleasedTime()); 
        				break;
            		}            		
            		
            		if(debug) { printDebugMessage("ExtractorPoolCleaner remove from ExtractorStack[" + m_stack + " size=" + m_stack.size() + "]", m_extractorName); }
        			m_stack.remove(0);	
        			

                	if(debug) {  printDebugMessage("ExtractorPoolCleaner close extractor which idle for " + (System.currentTimeMillis() - extractor.getLastReleasedTime()) + " milliseconds", m_extractorName); }
            		
            		extractor.getExtractor().release(false);
            	}          		
        	}
        	finally
        	{
        		if (bMutexAcquired)
        		{
        			m_mutex.release();
        		}
        	}
        	
        	// This is the time until the oldest remaining idle extractor reaches the timeout. With
        	// a 240 s timeout and an oldest idle time of 90 s, it returns 150000 ms. If nothing
        	// young was found, the age stays 0 and the full timeout is returned.
        	return m_config.getIdleTimeoutSec() * 1000 - ageOfOldestExtractor;
           
        } 
        
        /**
         * Serialize the info
         */
        public String toString()
        {
        	try
        	{
            	// acquireUninterruptibly does not throw, so the finally block always pairs with a
            	// held permit.
            	m_mutex.acquireUninterruptibly();
            	return new StringBuilder("ExtractorStack (").append(m_extractorFactory.getExtractorConf().getName())
            	.append("): Active=").append(m_activeExtractors).append(",  Idle=").append(m_stack.size()).toString();
        	}
        	finally
        	{
        		m_mutex.release();
        	}
        }
        
        public void shutdown(boolean force)
        {
        	boolean bMutexAcquired = false;
     
            try
            {
            	m_mutex.acquireUninterruptibly();
            	bMutexAcquired = true;            	
            	// The flag is set under the mutex before draining, so any later release or destroy
            	// on this stack sees it.
            	m_shutdown = true;
            	PooledExtractor extractor = null;
            	if(debug) { printDebugMessage(new StringBuilder("Shutdown started on ExtractorStack. Active=").append(m_activeExtractors).append(",  Idle=").append(m_stack.size()).toString(), m_extractorName); }
            	
            	while ( m_stack.size() > 0 )
            	{
            		extractor = m_stack.pop();	
                	// Only idle extractors are released here. Those still handed out are released
                	// when they come back through release or destroy.
                	extractor.getExtractor().release(force);
            	}          		
        	}
        	finally
        	{
        		if (bMutexAcquired)
        		{
        			m_mutex.release();
        		}
        	}
        } 
        
    }   
    
    private ExtractorFactory getExtractorFactory (String extractorName) throws ExtractorConfigurationException
    {
    	// Lookup and creation happen under the map monitor, so only one factory is ever built per
    	// name. A failure throws without caching anything, so the next call tries again.
    	synchronized(m_extractorsFactoryMap)
		{
    		ExtractorFactory extFactory = m_extractorsFactoryMap.get(extractorName);
    		
    		if (extFactory == null)
    		{
    			ExtractorConfiguration extractorConf = null;
    			
    			// configuration for both pooled and non-pooled extractor is found in ExtractionService
    			extractorConf = m_globalConfig.getPluginExtractorConfiguration(extractorName);
    			
    			// A name with no plugin configuration fails here rather than yielding a factory.
    			if (extractorConf == null)
    			{
    				throw new ExtractorConfigurationException(
    						new Message("failed creating configuration for extractor" + extractorName));
    			}
    			
    			try
    			{
    				// this will cause extractor module to be loaded
    				extFactory = new ExtractorFactory (extractorConf, m_globalConfig);
    			}
    			catch(ExtractorInstantiationException e)
    			{
    				throw new ExtractorConfigurationException(e);
    			}
    			
    			// insert extractor factory to extractors  map 
    			m_extractorsFactoryMap.put(extractorName, extFactory);
    		}
    		return extFactory;
		}
    }
    
    
    /**
     * Retrieve an extractor instance out of its stack.
     * (or create new extractor if needed, which will be added to stack eventually)
     * @param extractorName
     * @return
     * @throws ExtractorConfigurationException 
     * @throws ExtractionException 
     * @throws InterruptedException 
     */
    public PooledExtractor acquire(String extractorName) throws ExtractorConfigurationException, ExtractionException, InterruptedException
    {       	
    	ExtractorFactory extFactory = getExtractorFactory(extractorName);
    	
    	// if the extractor is non pooled - create an extractor and return it,
    	// otherwise acquire extractor from pool     	
		if(!extFactory.isExtractorPooled())
		{
			// create extractor and return it
    		return new PooledExtractor(extFactory.getInstance());
		}
    	
    	ExtractorStack stack = null; 
    	
    	// The map monitor only covers the lookup. The blocking acquire below runs outside it, so
    	// waiting for one extractor does not block other names.
    	synchronized(m_extractorsMap)
    	{
    		stack = m_extractorsMap.get(extractorName);
    		
    		// A pooled name not configured at startup gets its stack here, empty. Its extractors
    		// are then created on demand by acquire.
    		if (stack == null)
    		{
    			// create stack
    			stack = new ExtractorStack(extFactory.getExtractorConf());    	
    			// set extractor factory
    			stack.m_extractorFactory = extFactory;
    			this.m_extractorsMap.put(extractorName, stack);
    		}
    	}
    	
    	// next, see whether we have an extractor that we can reuse in the stack
    	return stack.acquire();   	
    }
    

    /**
     * Returns the extractor to its stack, or releases it if it is not pooled
     * @param extractor
     * @throws ExtractionException 
     */
    public void release(PooledExtractor extractor) throws ExtractionException
    {
    	ExtractorStack stack = null; 
    	
    	synchronized(m_extractorsMap)
    	{
    		// The stack is found by the extractor's name. A name with no stack is treated as
    		// non-pooled and released directly.
    		stack = m_extractorsMap.get(extractor.getExtractor().getName());
    	}
    	
    	if(stack != null)
    		stack.release(extractor);
    	else
    	{
    		// extractor is Non pooled 
    		extractor.getExtractor().release(false);
    	}
    	
    }

    /**
     * Destroys the extractor through its stack, or directly if it is not pooled
     * @param extractor
     * @throws ExtractionException 
     */
    public void destroy(PooledExtractor extractor) throws ExtractionException
    {
    	ExtractorStack stack = null; 
    	
    	synchronized(m_extractorsMap)
    	{
    		stack = m_extractorsMap.get(extractor.getExtractor().getName());
    	}

    	// Destroy passes true to release, unlike release, which passes false.
    	if(stack != null)
    		stack.destroy(extractor);
    	else
    	{
    		// extractor is Non pooled 
    		extractor.getExtractor().release(true);
    	}   	
    }
    
    /**
     * The extractor pool cleaners responsible on cleaning unused extractor objects that are hold in the various stacks.
     */
    class ExtractorPoolCleaner extends Thread
    {
    	long waitForTheNextCleanInvocation;
    	
    	ExtractorPoolCleaner()
    	{
    		this.waitForTheNextCleanInvocation = EXTRACTOR_IDLE_TIMEOUT;
    		// As a daemon, the cleaner does not keep the JVM alive.
    		this.setDaemon(true);
    	}
    	
    	public void run()
    	{
    		while(true)
    		{
				try
				{  					
					if(debug) { printDebugMessage("start waiting for " + (waitForTheNextCleanInvocation + EXTRACTOR_IDLE_TIMEOUT_GRACE) + " miliseconds", "ExtractorsPoolCleaner"); }
					
					// The first sleep is 4 min plus 30 s grace, so 270000 ms. The grace lets
					// extractors whose timeout falls due right at the wake-up already count as
					// expired.
					Thread.sleep(waitForTheNextCleanInvocation + EXTRACTOR_IDLE_TIMEOUT_GRACE);
					
					//set to initial state
					waitForTheNextCleanInvocation = EXTRACTOR_IDLE_TIMEOUT;					
					
				}
				catch(InterruptedException e)
				{
					// shutdown interrupts the cleaner to end it
					return;
				}
				
				if(debug) { printDebugMessage("start clean process", "ExtractorsPoolCleaner"); }
    			
				// take exclusive lock on the extractors map
				synchronized(m_extractorsMap) 
				{
					if(debug) { printDebugMessage("entered synchronized section", "ExtractorsPoolCleaner"); }
    				
    				// go over all stacks in the map
    	    		Collection <ExtractorStack> extractorStackStack = m_extractorsMap.values();
    	    		Iterator <ExtractorStack> itr = extractorStackStack.iterator();
    	    		    	    		
    	    		while( itr.hasNext() )
    	    		{ 
    	    			ExtractorStack extractorStack = itr.next();
    	    			
    	    			long timeForNextExtractorClean = extractorStack.cleanConnections();
    	    			// The next sleep is the shortest time any stack needs before its oldest
    	    			// idle extractor expires. It is never longer than EXTRACTOR_IDLE_TIMEOUT.
    	    			waitForTheNextCleanInvocation = Math.min(waitForTheNextCleanInvocation, timeForNextExtractorClean);
    	    			
    	    			if(debug) { printDebugMessage("stop clean process on extractorStack=[" + extractorStack + "]", "ExtractorsPoolCleaner");
    					}
     				}     	    		
	    		}
				
				if(debug) { printDebugMessage("exit synchronized section with next wait interval=[" + waitForTheNextCleanInvocation + "]", "ExtractorsPoolCleaner"); }
    		}
    	}
    }
    
    /**
	 * @param message
	 * @param extractorName
	 */
	public static void printDebugMessage(String message, String extractorName)
	{
		// append extractor name for debugging
		if(extractorName != null)
		{
			// The extractor name is prefixed, and the thread id is appended below, so interleaved
			// pool activity can be traced.
			message =  new StringBuilder(extractorName).append( ":").append(message).toString();
		}
		
		// The level is checked again here because callers may invoke this without the cached debug
		// flag.
		if (s_logger.isLoggable(Level.FINEST))
		{		
			s_logger.finest(new StringBuilder(String.valueOf(message)).append(",threadID[").append(Thread.currentThread().getId()).append ("]").toString());			
		}
		
	}
	
    /**
     * Serialize the info
     */
    public String toString()
    {
    	String str = "";
    	
    	synchronized(m_extractorsMap) 
		{
    		Collection <ExtractorStack> serversPoolStack = m_extractorsMap.values();
    		Iterator <ExtractorStack> itr = serversPoolStack.iterator();   	    		
    		
    		while( itr.hasNext() )
    		{ 
    			ExtractorStack extractorStack = itr.next();
    			
    			// Each stack takes its own mutex inside the map monitor, following the same lock
    			// order as the cleaner.
    			str += new StringBuilder(extractorStack.toString()).append("\n").toString();
    		}    		
		}
    	return str;
    }
    
	
	public void shutdown(boolean force)
	{
		// Stacks are shut down first, so their flag is set before the cleaner thread is stopped.
		synchronized(m_extractorsMap)
		{
			Collection <ExtractorStack> extractorStackStack = m_extractorsMap.values();
			Iterator <ExtractorStack> itr = extractorStackStack.iterator();   			
			
			while( itr.hasNext() )
			{ 
				ExtractorStack extractorStack = itr.next();
				extractorStack.shutdown(force);
			}  
		}
		
		if(m_cleaner != null)
		{
			m_cleaner.interrupt();
			
		}
	} 
}
