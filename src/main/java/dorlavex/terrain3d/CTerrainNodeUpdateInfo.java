/*
 * Collects the net terrain node additions and removals, keyed by node Id, until a consumer drains
 * them. An add cancels a pending delete of the same Id, and a delete cancels a pending add, so
 * opposite changes to one node leave nothing behind. GetData hands over the pending changes as
 * lists and empties both maps. Append merges another instance's pending changes through the same
 * cancelling rules.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorlavex.geometry.GeoBoundary;

class CTerrainNodeUpdateInfo {
    HashMap<Long,CTerrainNodeInfo> DeletedNodes = new HashMap<Long,CTerrainNodeInfo>();
    HashMap<Long,CTerrainNodeInfo> AddNodes = new HashMap<Long,CTerrainNodeInfo>();

    CTerrainNodeUpdateInfo() {

    }

    /**
     * Same cancel-or-record rule as DeleteNode, but it stores the given node object itself; a
     * second delete of the same Id replaces the first.
     */
    void _DeleteNode(CTerrainNodeInfo Node) {
        {
            CTerrainNodeInfo ret = AddNodes.remove(Node.Id);
            if (ret == null) {
                DeletedNodes.put(Node.Id,Node);
            }
        }
    }

    /**
     * Example: AddNode(7, …) followed by DeleteNode(7, 3) leaves both maps empty, so GetData then
     * returns null.
     */
    void DeleteNode(long Id, long Level) {
        {
            CTerrainNodeInfo ret = AddNodes.remove(Id);
            if (ret == null) {
                CTerrainNodeInfo Node = new CTerrainNodeInfo();
                Node.Id = Id;
                Node.Level = Level;
                DeletedNodes.put(Id,Node);
            }
        }
    }

    void _AddNode(CTerrainNodeInfo Node) {
        {
            CTerrainNodeInfo ret = DeletedNodes.remove(Node.Id);
            if (ret == null) {
                AddNodes.put(Node.Id,Node);
            }
        }
    }

    /**
     * If Id has a pending delete, that delete is dropped and nothing is added, so removing a node
     * and adding it back yields no update.
     */
    void AddNode(long Id, long Level, double Resolution, GeoBoundary Boundary) {
        {
            CTerrainNodeInfo ret = DeletedNodes.remove(Id);
            if (ret == null) {
                CTerrainNodeInfo Node = new CTerrainNodeInfo();
                Node.Id = Id;
                Node.Level = Level;
                Node.Resolution = Resolution;
                Node.Boundary = new GeoBoundary(Boundary);
                AddNodes.put(Id,Node);
            }
        }
    }

    /**
     * Returns null when nothing is pending. List order follows HashMap iteration, not call order,
     * and no Id can appear in both lists because every add and delete first clears the other map.
     */
    CData GetData() {
        {
            if ((DeletedNodes.size() <= 0) && (AddNodes.size() <= 0)) return null;
        }
        dorlavex.terrain3d.CTerrainNodeUpdateInfo.CData Ret = new dorlavex.terrain3d.CTerrainNodeUpdateInfo.CData();

        if (DeletedNodes.size() > 0) {
            for(Map.Entry<Long, CTerrainNodeInfo> entry : DeletedNodes.entrySet()) {
                CTerrainNodeInfo value = entry.getValue();
                Ret.DeletedNodes.add(value);
            }
            DeletedNodes.clear();
        }
        if (AddNodes.size() > 0) {
            for(Map.Entry<Long, CTerrainNodeInfo> entry : AddNodes.entrySet()) {
                CTerrainNodeInfo value = entry.getValue();
                Ret.AddNodes.add(value);
            }
            AddNodes.clear();
        }
        return Ret;
    }

    /**
     * Deletions are merged before additions, and the source instance is only read.
     */
    void Append(dorlavex.terrain3d.CTerrainNodeUpdateInfo TerrainNodeUpdateInfo) {
        {
            if (TerrainNodeUpdateInfo.DeletedNodes.size() > 0) {
                for(Map.Entry<Long, CTerrainNodeInfo> entry : TerrainNodeUpdateInfo.DeletedNodes.entrySet()) {
                    CTerrainNodeInfo value = entry.getValue();
                    _DeleteNode(value);
                }
            }
            if (TerrainNodeUpdateInfo.AddNodes.size() > 0) {
                for(Map.Entry<Long, CTerrainNodeInfo> entry : TerrainNodeUpdateInfo.AddNodes.entrySet()) {
                    CTerrainNodeInfo value = entry.getValue();
                    _AddNode(value);
                }
            }
        }
    }

    class CData {
        ArrayList<CTerrainNodeInfo> DeletedNodes = new ArrayList<CTerrainNodeInfo>();
        ArrayList<CTerrainNodeInfo> AddNodes = new ArrayList<CTerrainNodeInfo>();

        CData() {

        }
    }

    class CTerrainNodeInfo {
        long Id = 0;
        long Level = 0;
        double Resolution = 0;
        GeoBoundary Boundary = new GeoBoundary();

        CTerrainNodeInfo() {

        }
    }
}
