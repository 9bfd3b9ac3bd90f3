// Stands in for the Streams runtime API: an operator model annotation.
package com.ibm.streams.operator.internal.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ShadowClass {

	String value();
}
