/*
 * Evicts idle stream buffers from a SpeechFileSink: each run walks the sink's streamBuffers map
 * while holding its lock, and closes and removes entries whose last tuple is older than
 * idleTimeoutSeconds.
 */
package com.ibm.speech;

import java.util.Iterator;
import java.util.Map;

class ScheduledActionRunner implements Runnable
{

	
	private final SpeechFileSink speechFileSink;
	

	ScheduledActionRunner(SpeechFileSink speechFileSink)
	{
		this.speechFileSink = speechFileSink;
	}


	@Override
	public void run()
	{
		
		try
		{
			runScheduledAction();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Closes and removes every stream buffer that has been idle longer than the timeout.
	 */
	public void runScheduledAction()
	{

		synchronized (speechFileSink.streamBuffers)
		{
			Iterator<Map.Entry<String, IStreamBuffer>> it = speechFileSink.streamBuffers.entrySet().iterator();
			
			while (it.hasNext())
			{
				Map.Entry<String, IStreamBuffer> streamBufferEntry = it.next();
				String key = streamBufferEntry.getKey();
				IStreamBuffer streamBuffer = streamBufferEntry.getValue();
				
				long currentTime = System.currentTimeMillis() / 1000L;
				// Both times are compared in whole seconds: with a 60-second timeout, a buffer
				// stamped at 1000 is kept at 1060 and removed at 1061.
				if (currentTime - streamBuffer.getLastTupleTimestamp() > speechFileSink.idleTimeoutSeconds)
				{
					streamBuffer.close();
					// Removing through the iterator keeps the ongoing loop valid.
					it.remove();
				}
			}


		}


	}
	
	

}
