/*
 * Declares two hooks a pooled object implements: setup from a caller-supplied parameter, and
 * teardown.
 */
package dorlavex.common;

public interface CPoolObject 
{
	public void InitializePoolObject(Object Param);
	public void FinalizePoolObject();
}
