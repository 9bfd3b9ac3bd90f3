// Stands in for the Streams runtime API: an operator model annotation.
package com.ibm.streams.operator.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InputPortSet {

	String description();

	int cardinality() default -1;

	boolean optional();

	WindowMode windowingMode();

	WindowPunctuationInputMode windowPunctuationInputMode();

	enum WindowMode { NonWindowed }

	enum WindowPunctuationInputMode { Oblivious }
}
