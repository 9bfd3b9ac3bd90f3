// Stands in for the Streams runtime API: what an operator learns of its place in the job.
package com.ibm.streams.operator;

public interface OperatorContext {

	String getName();

	PE getPE();

	interface PE {

		long getPEId();

		long getJobId();
	}
}
