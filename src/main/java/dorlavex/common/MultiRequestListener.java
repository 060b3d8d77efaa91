/*
 * Callback interface that passes the listener a response of type T together with an int index.
 */
package dorlavex.common;

interface MultiRequestListener<T>
{
	public abstract void onResponse(T response, int Index);
}
