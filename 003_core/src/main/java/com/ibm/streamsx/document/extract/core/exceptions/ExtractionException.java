package com.ibm.streamsx.document.extract.core.exceptions;

import com.ibm.streamsx.document.extract.core.infra.Message;

import java.util.Locale;

/**
 * <p>
 * The base class of the Log and Message framework exceptions.
 * </p>
 * <p>
 * Contains utility methods for recursive processing of the exceptions chain.
 * </p>
 *
 */

public class ExtractionException extends Exception {
	private static final long serialVersionUID = 8469400570967175420L;

	/**
	 * Line break and indent unit for plain text or HTML output; only Console is used by the
	 * methods shown.
	 */
	private enum IndentationType {
		Console(EndLine, "   "),
		Html("<br>" + EndLine, "&nbsp;&nbsp;&nbsp;");

		private final String lineSeparator;
		private final String indentUnit;

		IndentationType(String lineSeparator, String indentUnit) {
			this.lineSeparator = lineSeparator;
			this.indentUnit = indentUnit;
		}

		public String lineSeparator() {
			return lineSeparator;
		}
		
		public String getIndentUnit() {
			return indentUnit;
		}
	}

	/**
	 * Static fields are set up in text order, so the enum constants see this as null and Console
	 * keeps null as its line separator.
	 */
	private static final String EndLine = System.getProperty("line.separator");
	private static final String DefaultIndentation = "   ";

	// Message used as a prefix in multilingual formatted text.
	private static final Message CAUSES_OF_PROBLEM = new Message("T0043I.nested.exceptions"); // "Causes of the problem:"

	// Fall-back used when the message text cannot be resolved.
	private static final String CAUSES_OF_PROBLEM_FALL_BACK = "Causes of the problem:";

	/**
	 * <p>
	 * Stores all of the message elements.
	 * </p>
	 */
	protected Message m_message = null;
	protected String m_errorCode = null;

	/**
	 * <p>
	 * Constructs a new instance of the <code>ExtractionException</code> exception with message.
	 * </p>
	 *
	 * @param messageIn A <code>Message</code> object.
	 */
	public ExtractionException(Message messageIn) {
		// With no message the generic key becomes the Throwable message, and the error code stays
		// null.
		super((messageIn == null) ? "T0014E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey());
		this.m_message = new Message(messageIn);
		if(messageIn != null)
			m_errorCode = messageIn.getKey();
	}

	/**
	 * <p>
	 * Constructs a new instance of the <code>ExtractionException</code> exception with message and cause.
	 * </p>
	 *
	 * @param messageIn A <code>Message</code> object.
	 * @param cause The <code>Throwable</code> cause of this exception.
	 */
	public ExtractionException(Message messageIn, Throwable cause) {
		super((messageIn == null) ? "T0014E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey(), cause);
		this.m_message = new Message(messageIn);
		if(messageIn != null)
			m_errorCode = messageIn.getKey();
	}

	/**
	 * <p>
	 * Constructs a new instance of the <code>ExtractionException</code> exception with cause.
	 * </p>
	 *
	 * @param cause The <code>Throwable</code> cause of this exception.
	 */
	public ExtractionException(Throwable cause) {
		// A null cause gives an empty detail string under the generic key.
		this((cause == null) ? "" : cause.toString(), cause);
	}

	/**
	 * <p>
	 * Constructs a new instance of the <code>ExtractionException</code> exception with message and cause.
	 * </p>
	 *
	 * @param messageStr A string representation of the message or details of the exception.
	 * @param cause The <code>Throwable</code> cause of this exception.
	 */
	public ExtractionException(String messageStr, Throwable cause) {
		this(new Message("T0014E.EXTERNAL_ERROR_MESSAGE", messageStr), cause);
	}

	/**
	 * <p>
	 * Constructs a new instance of the <code>ExtractionException</code> exception.
	 * </p>
	 * <p>
	 * The message is emitted with the <code>T0014E.EXTERNAL_ERROR_MESSAGE</code> key.
	 * </p>
	 *
	 * @param messageStr A string representation of the message or details of the exception.
	 */
	public ExtractionException(String messageStr) {
		this(new Message("T0014E.EXTERNAL_ERROR_MESSAGE", messageStr));
	}

	/**
	 * <p>
	 * Returns error code of the message.
	 * The error code represents the externally visible id of the message.
	 * </p>
	 *
	 * @return Returns error code of the message.
	 */
	public String getErrorCode() {
		return m_errorCode;
	}

	/**
	 * <p>
	 * Returns a <code>Message</code> object associated with this <code>ExtractionException</code>.
	 * </p>
	 *
	 * @return A <code>Message</code> object.
	 */
	public Message getErrorMessage() {
		return m_message;
	}

	/**
	 * <p>
	 * Returns formatted exception text that includes the causation exceptions.
	 * The stack trace of the original, usually the most specific, cause of the actual problem is appended last.
	 * </p>
	 *
	 * @return String the formatted exception text.
	 */
	public String getFormattedText() {
		return getFormattedText(true);
	}

	@Override
	public String getLocalizedMessage() {
		return getFormattedText(false);
	}

	/**
	 * <p>
	 * Returns formatted exception text that includes the causation exceptions.
	 * The original, usually the most specific, cause of the actual problem is appended last.
	 * </p>
	 *
	 * @param printOriginalCauseStackTrace If true the stack trace of the original cause is appended.
	 * Default is true.
	 * @return String the formatted exception text.
	 */
	public String getFormattedText(boolean printOriginalCauseStackTrace) {
		StringBuilder toAppend = new StringBuilder();
		appendFormattedText(toAppend, this, Locale.getDefault(), false, true, IndentationType.Console,
				printOriginalCauseStackTrace);
		return toAppend.toString();
	}

	/**
	 * <p>
	 * Returns formatted exception text that includes the causation exceptions.
	 * The stack trace of the original, usually the most specific, cause of the actual problem is appended last.
	 * </p>
	 *
	 * @param th A <code>Throwable</code> object.
	 * @return The multiline formatted text.
	 */
	public static String getFormattedText(Throwable th) {
		StringBuilder toAppend = new StringBuilder();
		appendFormattedText(toAppend, th, Locale.getDefault(), false, true, IndentationType.Console, true);
		return toAppend.toString();
	}

	/**
	 * Walks the cause chain, printing each message in turn; an ExtractionException is used as is,
	 * other throwables are wrapped only to reuse the message formatting.
	 */
	private static void appendFormattedText(StringBuilder toAppend, Throwable thrown, Locale locale,
			boolean printStackTrace, boolean withDisplayKey, IndentationType indentType, boolean printOriginalCauseStackTrace) {
		boolean printedCausedBy = false;
		Throwable lastThrown = null;
		while (thrown != null) {
			lastThrown = thrown;
			ExtractionException ee = null;
			if (!(thrown instanceof ExtractionException)) {
				ee = new ExtractionException(thrown.toString());
				// The wrapper takes on the stack and cause of the original, so the walk goes on
				// through the chain without change.
				ee.setStackTrace(thrown.getStackTrace());
				ee.initCause(thrown.getCause());
			} else
				ee = (ExtractionException)thrown;
			if (withDisplayKey)
				toAppend.append(ee.m_message.getFormattedTextWithDisplayKey(locale));
			else
				toAppend.append(ee.m_message.getFormattedText(locale));
			if (printStackTrace) {
				StackTraceElement[] stes = ee.getStackTrace();
				for(int i = 0; i < stes.length; i++) {
					toAppend.append(indentType.lineSeparator());
					toAppend.append(indentType.getIndentUnit());
					if(printedCausedBy)
						toAppend.append(indentType.getIndentUnit()); // provide one more level of indentation for the cause.
					toAppend.append(stes[i]);
				}
			}
			// A cause chain that loops back on itself makes this loop never end.
			thrown = ee.getCause();
			if (thrown != null) {
				// The heading is written once, before the first cause; every later cause only gets
				// a new line and one indent.
				if (!printedCausedBy) {
					printedCausedBy = true;
					String causedByText = CAUSES_OF_PROBLEM.getFormattedText(locale);
					// Falls back to the fixed English text when the message key has no text.
					if (causedByText == null)
						causedByText = CAUSES_OF_PROBLEM_FALL_BACK;
					toAppend.append(indentType.lineSeparator());
					toAppend.append(causedByText);
				}
				toAppend.append(indentType.lineSeparator());
				toAppend.append(indentType.getIndentUnit());
			}
		}

		// The per-level trace path and this one are exclusive, so the stack is never printed
		// twice; lastThrown is the deepest cause.
		if(printOriginalCauseStackTrace && lastThrown != null && !printStackTrace) {
			StackTraceElement[] stes = lastThrown.getStackTrace();
			for(int i = 0; i < stes.length; i++) {
				toAppend.append(indentType.lineSeparator());
				toAppend.append(indentType.getIndentUnit());
				if(printedCausedBy)
					toAppend.append(indentType.getIndentUnit()); // provide one more level of indentation for the cause.
				toAppend.append(stes[i]);
			}
		}
	}

}
