package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.xml.sax.Attributes;

@Timeout(60)
class SAXXMLToObjectMapperTest {

	/**
	 * Counts onStart calls across both parses.
	 */
	private int m_count;

	@Test
	void documentAfterAFailedParseIsMapped() {
		SAXXMLToObjectMapper mapper = new SAXXMLToObjectMapper() {
			@Override
			public ISAXElementTracker createSAXElementTrackerNetwork() {
				SAXElementTracker root = new SAXElementTracker();
				root.trackElement("a/b", new SAXElementTracker() {
					@Override
					public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
						m_count++;
					}
				});
				return root;
			}

			@Override
			public Object getObject() {
				return m_count;
			}
		};

		// An unterminated document yields null.
		assertNull(mapper.mapXMLFrom(new StringReader("<a>")));
		// The same mapper still maps the next document after the failed one; the tracker for a/b
		// fires once.
		assertEquals(1, mapper.mapXMLFrom(new StringReader("<a><b/></a>")));
	}
}
