/*
 * Unchecked exception for processing failures, carrying a message and the underlying cause.
 */
package ch.fendenix.lib.pdfforms.processing;

/**
 * Any Processing based Exception.
 */
public class ProcessorException extends RuntimeException {

	private static final long serialVersionUID = -7558136991835533951L;

	public ProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
