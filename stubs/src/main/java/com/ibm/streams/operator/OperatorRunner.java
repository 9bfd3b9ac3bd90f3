// Stands in for the Streams runtime's host part: runs one operator from a shell.
package com.ibm.streams.operator;

import com.ibm.streams.operator.model.Parameter;
import com.ibm.streams.operator.types.ValueFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * java OperatorRunner &lt;operator class&gt; [parameter=value ...] &lt; tuples
 * <p>
 * Each input line is one tuple: the input stream's name, then attribute=value fields. A value
 * runs up to the next " name="; a value "@path" is a blob read from that file. Every submitted
 * tuple is printed as one line of attribute=value fields, blobs in hex.
 */
public class OperatorRunner implements OperatorContext, OperatorContext.PE, StreamingOutput<OutputTuple> {

	public final List<OutputTuple> submitted = new ArrayList<>();
	private final AbstractOperator operator;

	/** Sets the operator's parameters, then calls initialize and allPortsReady. */
	public OperatorRunner(AbstractOperator operator, String... parameters) throws Exception {
		this.operator = operator;
		Set<String> given = new HashSet<>();
		for (String parameter : parameters) {
			String name = parameter.substring(0, parameter.indexOf('='));
			String value = parameter.substring(name.length() + 1);
			Method setter = Arrays.stream(operator.getClass().getMethods())
					.filter(m -> m.isAnnotationPresent(Parameter.class)
							&& (m.getAnnotation(Parameter.class).name().equals(name) || m.getName().equalsIgnoreCase("set" + name)))
					.findFirst().orElseThrow(() -> new IllegalArgumentException("no parameter " + name));
			setter.invoke(operator, setter.getParameterTypes()[0] == int.class ? Integer.valueOf(value) : value);
			given.add(setter.getAnnotation(Parameter.class).name());
		}
		for (Method m : operator.getClass().getMethods()) {
			Parameter p = m.getAnnotation(Parameter.class);
			if (p != null && !p.optional() && !given.contains(p.name()))
				throw new IllegalArgumentException("missing parameter " + p.name());
		}
		operator.outputs = List.of(this);
		operator.initialize(this);
		operator.allPortsReady();
	}

	/** Parses one input line into a tuple and hands it to the operator. */
	public void process(String line) throws Exception {
		String[] fields = line.trim().split("\\s+(?=\\w+=)");
		Tuple tuple = new Tuple();
		for (int i = 1; i < fields.length; i++) {
			String name = fields[i].substring(0, fields[i].indexOf('='));
			String value = fields[i].substring(name.length() + 1);
			tuple.values.put(name, value.startsWith("@") ? ValueFactory.newBlob(Files.readAllBytes(Path.of(value.substring(1)))) : value);
		}
		operator.process(() -> fields[0], tuple);
	}

	public void shutdown() throws Exception {
		operator.shutdown();
	}

	@Override
	public String getName() {
		return operator.getClass().getSimpleName();
	}

	@Override
	public PE getPE() {
		return this;
	}

	@Override
	public long getPEId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public long getJobId() {
		// Always 0, where the Streams runtime gives the running job's id.
		return 0;
	}

	@Override
	public OutputTuple newTuple() {
		return new OutputTuple();
	}

	@Override
	public void submit(OutputTuple tuple) {
		submitted.add(tuple);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java " + OperatorRunner.class.getName() + " <operator class> [parameter=value ...] < tuples");
			System.exit(2);
		}
		OperatorRunner host = new OperatorRunner((AbstractOperator) Class.forName(args[0]).getConstructor().newInstance(),
				Arrays.copyOfRange(args, 1, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.isBlank())
					host.process(line);
				host.submitted.forEach(System.out::println);
				host.submitted.clear();
			}
		} finally {
			// The operator never gets processPunctuation here, whereas the Streams runtime passes
			// it the input's final marker.
			host.shutdown();
		}
	}
}
