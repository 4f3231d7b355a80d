package org.eltevia.rhsso.providers.custom.trace;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

public class SpanProcessor {

	/**
	 * The tracer registered with OpenTracing's utilities class; a no-op one when none is.
	 */
	public static Tracer tracer() {
		return GlobalTracer.get();
	}
}
