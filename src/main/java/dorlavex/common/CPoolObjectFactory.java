/*
 * Declares one method that creates a new CPoolObject.
 */
package dorlavex.common;

public interface CPoolObjectFactory 
{
	public CPoolObject CreatePoolObject();
}
