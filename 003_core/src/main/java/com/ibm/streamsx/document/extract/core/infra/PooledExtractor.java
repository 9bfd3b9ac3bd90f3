package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.extractors.IExtractor;

/**
 *  This class contains the Extractor instance, and information regarding 
 *  the times it has been requested and the last time it was released.
 *  
 */
public class PooledExtractor {
	
	private IExtractor m_extractor = null;
	/**
	 * Zero until setLastReleasedTime is first called; the unit is whatever the caller passes.
	 */
	private long m_lastReleasedTime = 0;
	private long m_requestsNumber = 0;
	
	/**
	 * Creates a pooled wrapper for the given extractor
	 * @param extractor Instance of IExtractor to keep
	 */
	public PooledExtractor(IExtractor extractor) {
		// Stored as given; null is not checked.
		this.m_extractor = extractor;
	}
	
	/**
	 * Return the last time that this extractor was released back 
	 * to the pool
	 * @return Last time that this extractor was released back to the pool
	 */
	public long getLastReleasedTime() {
		return m_lastReleasedTime;
	}
	
	/**
	 * Sets the last time that this extractor was released back to the pool
	 * @param lastReleasedTime The last time that this extractor was released back to 
	 * the pool
	 */
	public void setLastReleasedTime(long lastReleasedTime) {
		this.m_lastReleasedTime = lastReleasedTime;
	}
	
	/**
	 * Return the extractor 
	 * @return The extractor that was registered to this PooledExtractor
	 */
	public IExtractor getExtractor() {
		return m_extractor;
	}
	
	/**
	 * Returns the number of times that this extractor has been requested
	 * @return Number of requests to this extractor
	 */
	public long getRequestsNumber() {
		return m_requestsNumber;
	}
	
	/**
	 * Increase the number of times that this extractor has been signaled 
	 * to be used
	 */
	public void increaseRequestsNumber() {
		// Counts requests only and is never reset here; releasing does not change it.
		m_requestsNumber++;
	}
}
