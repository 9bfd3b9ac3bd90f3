/*
 * Plain holder for one extraction-result message: level, code, argument strings and description,
 * stored as given and rendered by toString.
 */
package com.ibm.streamsx.document.extract.core.extractionResults;

import java.util.List;

public class Message {

	private String m_level;
	private String m_code;
	private List<String> m_arguments;
	private String m_description;

	public Message(String level, String code, List<String> arguments, String description) {
		m_level = level;
		m_code = code;
		m_arguments = arguments;
		m_description = description;
	}

	public String getLevel() {
		return m_level;
	}
	public String getCode() {
		return m_code;
	}
	public List<String> getArguments() {
		return m_arguments;
	}
	public String getDescription() {
		return m_description;
	}

	public String toString() {
		// Arguments appear only when the list is non-empty: level E, code C, arguments [a, b] and
		// description D give E-C-[a, b]-D, while no arguments give E-C-D.
		if ((m_arguments!= null) && (m_arguments.size() > 0))
		{
			return new String(m_level+"-"+m_code+"-"+m_arguments.toString()+"-"+m_description);
		}
		else
		{
			return new String(m_level+"-"+m_code+"-"+m_description);
		}

	}

}
