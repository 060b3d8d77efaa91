/*
 * Caches tile images per zoom level, keyed by "row_col" within a level, evicting first-in
 * first-out beyond 64 tiles per level. A separate flag map keyed "level_row_col" marks requested
 * tiles, and IsImageExist counts a flagged tile as present before it checks the cache. GetImage
 * falls back to coarser levels and returns an ancestor tile along with the sub-rectangle of it
 * that covers the requested tile.
 */
package dorlavex.terrain3d;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorlavex.common.RawBitmap;

class CWMTSImageStorage
{
    final Map<Integer, Map<String, RawBitmap>> ImageStorageMap = new HashMap<>();
    final SparseArray<ArrayList<String>> ImageStorageKeyQueue = new SparseArray<>();
    final int MaxStorageSizePerLevel = 64;
    final Map<String, Boolean> ImageRequestFlag;
    
    CWMTSImageStorage()
    {
        ImageRequestFlag = new HashMap<String, Boolean>();
    }

    void SetImageRequestFlag(int Level, int Row, int Col)
    {        
        ImageRequestFlag.put(Level + "_" + Row + "_" + Col, true);
    }

    void RemoveImageRequestFlag(int Level, int Row, int Col)
    {
        ImageRequestFlag.remove(Level + "_" + Row + "_" + Col);
    }

    /**
     * True if a true request flag is set or the tile is cached at exactly this level; there is no
     * fallback to coarser levels.
     */
    boolean IsImageExist(int Level, int Row, int Col)
    {
    	Object o = ImageRequestFlag.get(Level + "_" + Row + "_" + Col);

        // The null check avoids unboxing a missing Boolean.
        if (o != null && ImageRequestFlag.get(Level + "_" + Row + "_" + Col))
            return true;

        if (ImageStorageMap.get(Level) != null)
        {
            RawBitmap Get = ImageStorageMap.get(Level).get(Row + "_" + Col);
            if (Get == null) return false;
            else return true;
        }
        else return false;
    }
    
    /**
     * At depth d the ancestor is at Level-d, with row and col divided by 2^d and floored. On a
     * hit, TpInfo gets the column offset in [0], the row offset in [1], the scale 1/2^d in [2] and
     * [3], and the ancestor level in [4]. Example: level 5, row 13, col 6 at depth 2 finds level
     * 3, row 3, col 1, with offsets (6-4)/4=0.5 and (13-12)/4=0.25 and scale 0.25. Returns null
     * once Level-d drops below 0.
     */
    RawBitmap GetImage(int Level, int Row, int Col, double[] TpInfo, int Depth)
    {   
        if (Level - Depth < 0) return null;

        int NowLevel = Level - Depth;

        double dDistance = Math.pow(2, Depth);
        int NowRow = (int)Math.floor(Row / dDistance);
        int NowCol = (int)Math.floor(Col / dDistance);

        if (ImageStorageMap.get(NowLevel) != null)
        {
        	RawBitmap Get = ImageStorageMap.get(NowLevel).get(NowRow + "_" + NowCol);

        	// A hit with TpInfo shorter than 5 is treated as a miss, and the search moves one
        	// level coarser.
        	if (Get != null && TpInfo.length >= 5)
            {
                TpInfo[1] = ((double)Row - (double)NowRow * dDistance) / dDistance;
                TpInfo[0] = ((double)Col - (double)NowCol * dDistance) / dDistance;
                TpInfo[2] = 1.0 / dDistance;
                TpInfo[3] = 1.0 / dDistance;
                TpInfo[4] = (double)NowLevel;
                return Get;
            }
        	else return GetImage(Level, Row, Col, TpInfo, Depth + 1);
        }
        else
        {
            // A level with no map sets [4] to -1 before recursing; a later hit overwrites it.
            TpInfo[4] = -1;
            return GetImage(Level, Row, Col, TpInfo, Depth + 1);
        }
    }

    //Will NOT clone image
    RawBitmap GetImageNotBorrow(int Level, int Row, int Col)
    {
    	return ImageStorageMap.get(Level) != null ? ImageStorageMap.get(Level).get(Row + "_" + Col) : null;
    }

    //Will NOT clone image
    void PushImage(int Level, int Row, int Col, RawBitmap TileImage)
    {
    	if (ImageStorageMap.get(Level) == null)
            ImageStorageMap.put(Level, new HashMap<String, RawBitmap>());

        if (ImageStorageKeyQueue.get(Level) == null)
            ImageStorageKeyQueue.put(Level, new ArrayList<String>());

        if (ImageStorageKeyQueue.get(Level).indexOf(Row + "_" + Col) == -1)
        {
            ImageStorageMap.get(Level).put(Row + "_" + Col, TileImage);
            ImageStorageKeyQueue.get(Level).add(Row + "_" + Col);
        }

        if (ImageStorageKeyQueue.get(Level).size() > MaxStorageSizePerLevel)
        {
        	String First = ImageStorageKeyQueue.get(Level).remove(0);
            ImageStorageMap.get(Level).remove(First);
        }
    }

    /**
     * Empties the cache, the key queues and the request flags together.
     */
    void Clear()
    {
        ImageStorageMap.clear();
        ImageStorageKeyQueue.clear();
        ImageRequestFlag.clear();
    }

}
