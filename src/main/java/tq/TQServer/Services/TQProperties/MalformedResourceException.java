package tq.TQServer.Services.TQProperties;

import java.util.MissingResourceException;

/**
 * Signals that a resource of an unexpected form has been encountered.
 */
public class MalformedResourceException extends MissingResourceException
{
    /**
     * Constructs a MalformedResourceException with the specified detail message, type, and key.
     *
     * @param msg the detail message
     * @param type the type
     * @param key The resource key
     */
    public MalformedResourceException(String msg, String type, String key)
	{
	    // The type and key are kept for getClassName() and getKey(), as with
	    // MissingResourceException.
	    super(msg, type, key);
	}

    /**
     * Constructs a MalformedResourceException with a standardised detail message.
     *
     * @param type the type
     * @param key The resource key
     */
    public MalformedResourceException(String type, String key)
	{
	    // Example: ("int", "Port") gives the message "Malformed int resource: Port".
	    super("Malformed " + type + " resource: " + key, type, key);
	}

    /**
     * Constructs a MalformedResourceException with a standardised detail message.
     *
     * @param type the type
     * @param key The resource key
     */
    public MalformedResourceException(Class type, String key)
	{
	    // The fully qualified class name is used, e.g. "java.lang.Integer".
	    this(type.getName(), key);
	}
}
