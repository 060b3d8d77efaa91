/*
 * Caches one layout entry per program and FVF pair so that repeated requests share one object. An
 * entry leaves the list when its Release brings the count to zero.
 */
package dorlavex.gles;

import java.util.ArrayList;

final class CVertexFVFInfoSet {
	protected ArrayList<CVertexFVFInfo> Buffer = new ArrayList<CVertexFVFInfo>();

	void Remove(CVertexFVFInfo VertexFVFInfo) {
		if (this.Buffer.size() > 0) {
			for (int i = 0; i < this.Buffer.size(); i++) {
				if (this.Buffer.get(i) == VertexFVFInfo) {
					this.Buffer.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * A match gets AddRef; otherwise a new entry starts at count 1 and is appended, so each call
	 * needs one Release.
	 */
	public CVertexFVFInfo GetVertexFVFInfo(int program, int FVF) {
		CVertexFVFInfo pVertexFVFInfo = null;
		if (this.Buffer.size() > 0) {
			for (int i = 0; i < this.Buffer.size(); i++) {
				if (this.Buffer.get(i).FVF == FVF && this.Buffer.get(i).program == program) {
					pVertexFVFInfo = this.Buffer.get(i);
					pVertexFVFInfo.AddRef();
					break;
				}
			}
		}
		if (pVertexFVFInfo == null) {
			pVertexFVFInfo = new CVertexFVFInfo(this, program, FVF);
			pVertexFVFInfo.AddRef();
			this.Buffer.add(pVertexFVFInfo);
		}

		return pVertexFVFInfo;
	}
}
