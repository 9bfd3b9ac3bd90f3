// Stand-in for com.ibm.json.java.JSONObject (the maker's JSON library, not available here): only the
// members CreateMultipartRequest calls; the parsing is handed to org.json.
package com.ibm.json.java;

import java.io.Reader;

import org.json.JSONTokener;

public class JSONObject {
	private final org.json.JSONObject m_json;

	private JSONObject(org.json.JSONObject json) {
		m_json = json;
	}

	public static JSONObject parse(Reader reader) {
		return new JSONObject(new org.json.JSONObject(new JSONTokener(reader)));
	}

	@Override
	public String toString() {
		return m_json.toString();
	}
}
