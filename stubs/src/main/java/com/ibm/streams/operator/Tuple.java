// Stands in for the Streams runtime API: a tuple, holding its attributes by name (no schema).
package com.ibm.streams.operator;

import com.ibm.streams.operator.types.Blob;

import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Tuple {

	final Map<String, Object> values = new LinkedHashMap<>();

	public String getString(String name) {
		return (String) values.get(name);
	}

	// int16 from its text, wrapping like an SPL int16 does.
	public short getShort(String name) {
		return (short) Integer.parseInt(getString(name));
	}

	public Blob getBlob(String name) {
		return (Blob) values.get(name);
	}

	public Schema getStreamSchema() {
		return name -> values.containsKey(name) ? name : null;
	}

	public interface Schema {

		Object getAttribute(String name);
	}

	// name=value fields, blobs in hex.
	@Override
	public String toString() {
		return values.entrySet().stream()
				.map(e -> e.getKey() + "=" + (e.getValue() instanceof Blob b ? HexFormat.of().formatHex(b.getData()) : e.getValue()))
				.collect(Collectors.joining(" "));
	}
}
