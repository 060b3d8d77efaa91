/*
 * Shares the attribute layout and stride that Utility.DecompositionFVF derives for one program and
 * FVF pair. AddRef and Release keep a count, and when the count drops to zero or below, the entry
 * removes itself from its set.
 */
package dorlavex.gles;

public final class CVertexFVFInfo {
	public CVertexFVFInfoSet VertexFVFInfoSet = null;
	public int program = 0;
	public int FVF = 0;
	public int Count = 0;
	public VERTEX_ATTR_POINTER_INFO[] VertexAttribPointerInfo = new VERTEX_ATTR_POINTER_INFO[9];
	public int VertexStride = 0;

	public CVertexFVFInfo(CVertexFVFInfoSet VertexFVFInfoSet, int program, int FVF) {
		this.VertexFVFInfoSet = VertexFVFInfoSet;
		this.VertexStride = Utility.DecompositionFVF(new VERTEX_ATTR_DEFINE(program), FVF, this.VertexAttribPointerInfo);
		this.program = program;
		this.FVF = FVF;
	}

	public void AddRef() {
		this.Count++;
	}

	public void Release() {
		this.Count--;
		if (this.Count <= 0)
			this.VertexFVFInfoSet.Remove(this);
	}
}
