package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A localized message text.
 * 
 * The localized text is loaded lazily reading from one of multiple resource
 * bundles, depending on the message key's type.
 */
public class Message implements Serializable {

    public enum MessageType { EXCEPTION, ERROR, TASK_ERROR, END_TASK, WARNING, END_DOCUMENT, INFO, DEBUG };

    
    private static final Logger s_logger = new DECoreLogger(Message.class.getName());

    /**
     * Caches one bundle per bundle name and locale, filled by getResourceBundle.
     */
    private static Map<String,ResourceBundle> s_resourceBundleMap = new ConcurrentHashMap<String,ResourceBundle>();
    
    /**
     * One letter, four digits, severity E, W or I, a dot, then a name, e.g.
     * "T0014E.EXTERNAL_ERROR_MESSAGE". Keys that don't match are never looked up.
     */
    private static final String MESSAGE_KEY_CONVENTION = "[a-zA-Z][0-9][0-9][0-9][0-9][EWI]\\..+"; //$NON-NLS-1$
    private final static Pattern MessageKeyPattern = Pattern.compile(MESSAGE_KEY_CONVENTION);
     
	public static final String PRODUCT_CODE = "IQQ"; //$NON-NLS-1$
	public static final String RESOURCE_BUNDLE_PREFIX = "com.ibm.streamsx.document.extract.core.logging.messages." + PRODUCT_CODE;  //$NON-NLS-1$
   
	// Default message is an unknown error message.
	private static final String DEFAULT_MESSAGE = "T0001I.DEFAULT_MESSAGE"; //$NON-NLS-1$
	
	public static final String TRACE_MESSAGE = "T0002I.TRACE_MESSAGE"; //$NON-NLS-1$
 
	private static final long serialVersionUID = 7084319511074933149L;

	private String msgKey = DEFAULT_MESSAGE; // Message key.
	
	private ArrayList<Object> args = new ArrayList<Object>(4); // Arguments which can be substituted into the message.
	
	public Message() {
		super();
	}
	
	public Message(String key) {
		super();
		setKey(key);
	}
	
	public Message(String key, Object... arguments) {
		super();
		setKey(key);
		addArguments(arguments);
	}
	
	public Message(Message msg) {
		super();
		setMessage(msg);
	}
	
	/**
	 * A null throwable gives an empty argument.
	 */
	public Message(Throwable throwable) {
		super();
		setKey("T0014E.EXTERNAL_ERROR_MESSAGE"); //$NON-NLS-1$
		addArgument((throwable == null) ? "" : throwable.toString()); //$NON-NLS-1$
	}
	
	public boolean isValid() {
		return isValid(msgKey);
	}
	
	/**
	 * 
	 * @return True if the message key matches the positive naming convention.  False otherwise.
	 */
	public static boolean isValid(String key) {
		if (key == null)
			return false;
		Matcher matcher = MessageKeyPattern.matcher(key);
		return matcher.matches();
	}
	
	public void setMessage(Message msg) {
		if (msg == null)
			return;
		msgKey = msg.msgKey;
		// The key is replaced, but these arguments are appended to any already present.
		this.args.addAll(msg.args);
	}
	
	public void setKey(String key) {
		// A null or empty key falls back to DEFAULT_MESSAGE. Arguments are always cleared, so add
		// them after setting the key.
		if ((key != null) && (key.length() > 0)) {
			msgKey = key;
		} else {
			msgKey = Message.DEFAULT_MESSAGE;
		}
		// clear the arguments
		args.clear();
	}
	
	public String getKey() {
		return msgKey;
	}
	
	/**
	 * @return String version of the message key to present to the user
	 */
	public String getDisplayKey() {
		
		// Product code plus the key up to its first dot, e.g. "T0014E.EXTERNAL_ERROR_MESSAGE"
		// gives "IQQT0014E".
		StringBuilder sb = new StringBuilder(200);
		
			sb.append(PRODUCT_CODE);
			
			String fullKey = getKey();
			int dotIndex = fullKey.indexOf('.');
			if (dotIndex >= 0)
				sb.append(fullKey.substring(0, dotIndex));
			else 
				sb.append(fullKey);
		
		return sb.toString();
	}

	/**
	 * @return The name of the resource bundle associated with this message.
	 */
	public String getResourceBundleName() {
		// The key's first letter picks the bundle, e.g. a key starting with "T" loads the name
		// ending in "IQQT".
		return RESOURCE_BUNDLE_PREFIX + msgKey.charAt(0);
	}
	
	/**
	 * @param locale
	 *            Locale for the resource bundle. Can be <code>null</code>
	 * @return Resource bundle associated with this message.
	 */
	public synchronized ResourceBundle getResourceBundle(Locale locale) {
		ResourceBundle rb;

		if (locale == null) {
			locale = Locale.getDefault();
		}
		
		String cacheKey = getResourceBundleName() + "_" + locale;
		rb = s_resourceBundleMap.get(cacheKey);
		if (rb == null) {
			try {
				rb = ResourceBundle.getBundle(getResourceBundleName(), locale);
				s_resourceBundleMap.put(cacheKey, rb);
			} catch (MissingResourceException mre) {
				// can't find it so log that this resource bundle is missing
				if (s_logger.isLoggable(Level.FINE)) {
					Message msg = new Message("T0043W.FAIL_LOAD_RESOURCE_BUNDLE", getResourceBundleName(), locale.toString()); //$NON-NLS-1$ 
					String msgStr = msg.getFormattedTextWithDisplayKey(Locale.ENGLISH);
					s_logger.fine(msgStr);
				}
				// If we can't find it, then return an English resource bundle
				// for this message.
				rb = ResourceBundle.getBundle(getResourceBundleName(), Locale.ENGLISH);
				try {
					s_resourceBundleMap.put(cacheKey, rb);
				} catch (Exception e) {
				}
			}
		}
		return rb;
	}
	
	/**
	 * @param locale
	 * @return Reads the message text from its associated resource bundle.
	 */
	public String getText(Locale locale) {
		// Returns null for an invalid key or a missing bundle or key; getFormattedText treats null
		// as a cue to try the next locale.
		String msgText = null;
		if (isValid()) {
			try {
				ResourceBundle resBundle = getResourceBundle(locale);
				if (resBundle != null) {
					msgText = resBundle.getString(msgKey);
				}
			} catch (MissingResourceException mre) {
				// do nothing here
			}
		}
		return msgText;
	}
	
	/**
	 * @param key
	 * @param locale
	 * @return Reads the message text from the resource bundle.
	 */
	public static String getText(String key, Locale locale) {
		return new Message(key).getText(locale);
	}
	
	public String getFormattedTextWithDisplayKey() {
		return getFormattedTextWithDisplayKey(Locale.getDefault());
	}
	
	public String getFormattedTextWithDisplayKey(Locale locale) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(getDisplayKey());
		sb.append(" "); //$NON-NLS-1$
		sb.append(getFormattedText(locale));
		return sb.toString();
	}
	
	public String getFormattedText() {
		return getFormattedText(Locale.getDefault());
	}
	
	/**
	 * 
	 * @return The localized message text with parameters filled in.
	 */
	public String getFormattedText(Locale locale) {
		String msgText = null;
		Message msgToUse = this;
		// An invalid key is wrapped in the external error message, with this message's toString as
		// its argument, so the original key and arguments still appear.
		if (!isValid()) {
			msgToUse = new Message("T0014E.EXTERNAL_ERROR_MESSAGE"); //$NON-NLS-1$
			msgToUse.addArgument(toString());
		}

		// try the given locale, fall back to the default locale, fall back again to English
		if (locale != null) {
			msgText = msgToUse.getText(locale);
		}
		if (msgText == null) {
			// fall back to the default locale
			locale = Locale.getDefault();
			msgText = msgToUse.getText(locale);
			if (msgText == null) {
				// fall back again to English
				locale = Locale.ENGLISH;
				msgText = msgToUse.getText(locale);
			}
		}
		
		// Arguments are formatted with the locale that actually supplied the text. A pattern that
		// MessageFormat rejects falls back to toString.
		if (msgText != null) {
			MessageFormat msgFormat = new MessageFormat(msgText, locale);
			try {
				StringBuffer buffer = new StringBuffer(msgText.length());
				msgFormat.format(msgToUse.getArguments(), buffer, null);
				msgText = buffer.toString();
			} catch (IllegalArgumentException iae) {
				msgText = null;
			}
		}
		if (msgText == null) {
			msgText = msgToUse.toString();
		}
		return msgText;
	}

	public void addArgument(long arg) {
		args.add(Long.valueOf(arg));
	}
	
	public void addArgument(Long arg) {
		if (arg == null)
			arg = Long.valueOf(0L);
		args.add(arg);
	}
	
	public void addArgument(double arg) {
		args.add(Double.valueOf(arg));
	}
	
	public void addArgument(Double arg) {
		if (arg == null)
			arg = Double.valueOf(0.0);
		args.add(arg);
	}
	
	public void addArgument(String arg) {
		if (arg == null)
			arg = ""; //$NON-NLS-1$
		args.add(arg);
	}
	
	/**
	 * Double, Long and String are stored as they are; any other type, including Integer, is stored
	 * as its toString.
	 */
	public void addArgument(Object arg) {
		if (arg == null) {
			addArgument(""); //$NON-NLS-1$
		} else {
			if (arg instanceof Double) {
				// If it's a Double
				addArgument((Double) arg);
			} else if (arg instanceof Long) {
				// If it's a Long
				addArgument((Long) arg);
			} else if (arg instanceof String) {
				// If it's a String
				addArgument((String) arg);
			} else {
				// Object as the argument.  Pass its toString().
				addArgument(arg.toString());
			}
		}
	}
	
	/**
	 * Adds all non-null arguments; string arguments are cleaned up first.
	 */
	public void addArguments(Object[] arguments) {
		// Null elements are skipped, not stored as "" the way addArgument does, so later arguments
		// move to lower positions.
		if (arguments == null)
			return;

		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] != null) {
				if (arguments[i] instanceof String) {
					String updatedMessage = cleanupArgument(arguments[i]);
					addArgument(updatedMessage);
				} else {
					addArgument(arguments[i]);
				}
			}
		}
	}

	/**
	 * Removes the last '@' followed by letters or digits from the argument,
	 * so it does not break the tokenized message.
	 * 
	 * @param argument A String argument
	 * @return The cleaned up argument
	 */
	private String cleanupArgument(Object argument) {

		String msgToClean = (String) argument;
		Pattern p = Pattern.compile("@[0-9a-zA-Z]+"); //$NON-NLS-1$
		Matcher m = p.matcher(msgToClean);
		boolean found = false;
		Integer start = 0;
		Integer end = 0;
		// Only the last match is removed, e.g. "a@1b and c@ff" becomes "a@1b and c".
		while (m.find()) {
			start = m.start();
			end = m.end();
			found = true;
		}
		if (found) {
			String newMsg = msgToClean.substring(0, start)
					+ msgToClean.substring(end, msgToClean.length());

			return newMsg;
		} else {
			return msgToClean;
		}
	}

	public Object[] getArguments() {
		// Returns a new array; changing it doesn't affect this message.
		return args.toArray();
	}
	

	/**
	 * Appends the properties of this instance to the <code>StringBuffer</code> input.  
	 * 
	 * @param toAppend A <code>StringBuffer</code> to which information about this object is appended.
	 * @return <code>toAppend</code> with the appended information about this object. 
	 * @throws NullPointerException if input is null
	 */
	public StringBuffer toString(StringBuffer toAppend) {
		
		// Produces the key followed by each argument in brackets, e.g. "K [a] [b]"; used when no
		// text can be formatted.
		toAppend.append(msgKey);
		
		Object[] params = getArguments();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				toAppend.append(' ').append('[');
				toAppend.append(params[i] == null ? "" : params[i].toString());
				toAppend.append(']');
			}
		}
		
		return toAppend;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		return toString(buffer).toString();
	}

	/**
	 * Test driver
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Only exercises setKey; nothing is printed.
		Message msg = new Message();
		msg.setKey(DEFAULT_MESSAGE);
		msg.setKey(TRACE_MESSAGE);
		msg.setKey("UNDEFINED_KEY");
	}

	public String getMessageCode() {
		return getKey();
	}
}
