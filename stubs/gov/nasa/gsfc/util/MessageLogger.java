package gov.nasa.gsfc.util;

/**
 * Stand-in for the gsfc utility library's message logger: writes debug and error messages, with
 * the class of their source, to standard output.
 */
public class MessageLogger
{
    private static final MessageLogger sInstance = new MessageLogger();

    public static MessageLogger getInstance()
    {
        return sInstance;
    }

    public void writeDebug(Object source, String message)
    {
        write("DEBUG", source, message);
    }

    public void writeError(Object source, String message)
    {
        write("ERROR", source, message);
    }

    private void write(String level, Object source, String message)
    {
        System.out.println(level + " " + source.getClass().getSimpleName() + ": " + message);
    }
}
