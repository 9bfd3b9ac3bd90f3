/*
 * Holds an input stream together with a size supplied by the caller; both are stored as given,
 * with no check that the size matches the stream.
 */
package com.ibm.streamsx.document.extract.core.infra;

import java.io.InputStream;

public class InputStreamData
{
	private int m_inputStreamSize;
	private InputStream m_inputStream;
	
	public InputStreamData(InputStream inputStream, int inputStreamSize)
	{
		m_inputStream = inputStream;
		m_inputStreamSize = inputStreamSize;
	}
	
	public int getInputStreamSize()
	{
		return m_inputStreamSize;
	}
	
	public InputStream getInputStream()
	{
		return m_inputStream;
	}

}
