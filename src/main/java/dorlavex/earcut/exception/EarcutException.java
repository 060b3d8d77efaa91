/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package dorlavex.earcut.exception;

public class EarcutException extends RuntimeException
{
    public EarcutException(String pMessage)
    {
        super(pMessage);
    }
}
