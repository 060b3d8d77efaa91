/*
 * Reference-counted base for GL objects: Release lowers Count and calls Destroy once it reaches
 * zero or below, so a Release without a matching AddRef destroys at once.
 */
package dorlavex.gles;

abstract public class RESOURCE {

	protected DEVICE Device;
	protected int Count=0;

	RESOURCE(DEVICE Device) {
		this.Device = Device;
	}
	public void AddRef()
	{
			this.Count++;
	}
	public void Release(){
		this.Count--;
		if(this.Count <= 0)
			Destroy();
	}
	abstract protected void Destroy();

	@Override
	public String toString() {
		return "Add Some Message For Debug";
	}


}
