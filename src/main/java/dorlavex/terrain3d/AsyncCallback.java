package dorlavex.terrain3d;

/**
 * Called when an answer that was not ready at once (a tooltip, an attribute) arrives; Obj is the
 * answer or null.
 */
interface AsyncCallback
{
    void AsyncCallback(Object Obj);
}
