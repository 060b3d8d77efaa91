/*
 * Static helpers for orienting vectors and for building a sphere mesh on the rendering device.
 * GetIncludedAngle supplies the angle that GetRotateArgAndAxis turns into a rotation angle and
 * axis. Get3VRotateParm chains three such rotations so that a direction and its companion up
 * vector both land on a target pair. CanRotate keeps those chained rotations from turning a vector
 * about an axis parallel to it. CreateSphere stands apart: it fills a vertex array and a short
 * index array and uploads both through the DEVICE.
 */
package dorlavex.geometry3d;

import java.nio.ShortBuffer;

import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_FVF;
import dorlavex.gles.VERTEX;

public final class Utility 
{
    //********************************************************
    // 判斷向量V與旋轉軸是否不平行（可繞該軸旋轉）
    //********************************************************  
    public static boolean CanRotate (Geo3DPoint _Axis, Geo3DPoint _V)
    {
        Geo3DPoint Axis = new Geo3DPoint (_Axis);
        Geo3DPoint V = new Geo3DPoint (_V);
                
        Axis.Normalize ();
        V.Normalize ();
        
        // Both inputs are normalized copies, so the 2e-3 threshold is a distance between unit
        // vectors. The result is false when the axis lies within that distance of V or of -V.
        return (Axis.Distance (V) > 2e-3) && (Axis.Distance (V.Mul (-1)) > 2e-3);
    }   

    
    //********************************************************
    // 取得兩條直線夾角['0'~'180']
    //********************************************************  
    public static double GetIncludedAngle (Geo3DPoint V1, Geo3DPoint V2)
    {
        // The shortcuts compare the raw vectors, so they fire only for nearly equal or nearly
        // opposite vectors of similar length, and they keep those cases away from acos.
        if (V1.Distance (V2) < 1.0e-3)
        {
            return 0;
        }
        else if (V1.Distance (V2.Mul (-1)) < 1.0e-3)
        {
            return 180;
        }

        // Every other case takes acos of the normalized dot product, which is in radians, and
        // passes it through ARG_to_DEG. E.g. (1,0,0) and (0,1,0) give acos(0).
        return dorlavex.common.Utility.ARG_to_DEG (Math.acos (V1.DotProduct (V2) / (V1.GetLength () * V2.GetLength ())));
    }


    //********************************************************
    // 將一個向量，轉到另一個向量位置的角度與參考軸，如果兩個向量反向，參數Ref有效
    //********************************************************  
    public static Object[] GetRotateArgAndAxis (Geo3DPoint V1, Geo3DPoint V2, Geo3DPoint pRefAxis)
    {
        double  Arg = 0;
        Geo3DPoint  Axis = null;

        // There are three cases. V1 and V2 that are neither equal nor opposite within kStdEpsilon
        // get the included angle and a cross-product axis. V1 and V2 a distance of 2 apart, which
        // for unit vectors means opposite, get DEG_to_ARG(180) about pRefAxis or the z axis.
        // Anything else, such as equal vectors, returns null, which the callers here treat as a
        // zero angle.
        if (V1.Distance (V2) > Geometry3DConst.kStdEpsilon && V1.Distance (V2.Mul (-1)) > Geometry3DConst.kStdEpsilon)
        {
            Arg = dorlavex.common.Utility.DEG_to_ARG (GetIncludedAngle (V1, V2));

            Axis = V1.CrossProduct (V2);
            Axis.Normalize ();

            // The sign of the cross-product axis relative to RotateBy's turning direction is
            // settled by trial: V1 is rotated both ways, and the axis is flipped if the negated
            // axis lands closer to V2.
            Geo3DPoint TestV1 = new Geo3DPoint (V1), TestV2 = new Geo3DPoint (V1);
            
            TestV1.RotateBy (Axis, Arg);
            TestV2.RotateBy (Axis.Mul (-1), Arg);
            
            double Dist1 = TestV1.Distance (V2), Dist2 = TestV2.Distance (V2);
            
            if (Dist1 > Dist2)
            {
                Axis.x = -Axis.x;
                Axis.y = -Axis.y;
                Axis.z = -Axis.z;
            }
        }
        else if (Math.abs (V1.Distance (V2) - 2) < Geometry3DConst.kStdEpsilon)
        {
            Arg = dorlavex.common.Utility.DEG_to_ARG (180);

            if (pRefAxis != null)
            {
                Axis = new Geo3DPoint (pRefAxis);
            }
            else
            {
                Axis = new Geo3DPoint (0, 0, 1);
            }
        }
        else
        {
            return null;
        }
    
        // Element 0 is a boxed double angle and element 1 a Geo3DPoint axis.
        return new Object[]{Arg, Axis};
    } 

    
    //********************************************************
    // 將一向量轉到另一向量位置的旋轉參數，且同時另一組向量也被轉到同一參照位置,
    // 參數:
    //     為空間中的向量
    //********************************************************  
    public static Object[] Get3VRotateParm (Geo3DPoint V1, Geo3DPoint Up1, Geo3DPoint V2, Geo3DPoint Up2)
    {
        double Arg1, Arg2, Arg3; 
        Geo3DPoint Axis1 = null, Axis2 = null, Axis3 = null;
        // Step 1 aligns only the xy projections of V1 and V2. Both lie in the xy plane, so the
        // axis found is along ±z. A projection shorter than 1e-3 skips this step.
        Geo3DPoint v1_in_xy_plant = new Geo3DPoint(V1.x, V1.y, 0);
        Geo3DPoint v2_in_xy_plant = new Geo3DPoint(V2.x, V2.y, 0);
        
        if (v1_in_xy_plant.GetLength() <= 1.0e-3 || v2_in_xy_plant.GetLength() <= 1.0e-3)
        {
            Arg1 = 0;
        }
        else
        {
            v1_in_xy_plant.Normalize();
            v2_in_xy_plant.Normalize();
            Object[] temp = GetRotateArgAndAxis(v1_in_xy_plant, v2_in_xy_plant, null);
            
            if (temp != null)
            {
                Arg1 = (double)temp[0];
                Axis1 = (Geo3DPoint)temp[1]; 
            }
            else
            {
                Arg1 = 0; 
            }
        }
        
        //********************)***********************
        // V1->(Arg1, Axis1)->V11
        //***************************)*****************      
        Geo3DPoint V11 = new Geo3DPoint (V1);
        
        // Axis1 is non-null whenever Arg1 is nonzero, because both come from the same non-null
        // result, so the Arg1 test also guards the CanRotate call.
        if (Arg1 != 0 && CanRotate(Axis1, V11))
        {
            V11.RotateBy(Axis1, Arg1);
        }

        // Step 2 takes the xy-aligned V11 the rest of the way onto V2.
        Object[] temp = GetRotateArgAndAxis(V11, V2, null);
        
        if (temp != null)
        {
            Arg2 = (double)temp[0];
            Axis2 = (Geo3DPoint)temp[1]; 
        }
        else
        {
            Arg2 = 0; 
        }
        
        //********************)***********************
        // Up1->(Arg1, Axis1)->(Arg2, Axis2)->Up12
        //***************************)*****************      
        Geo3DPoint Up11 = new Geo3DPoint (Up1);
        
        // Step 3 replays both earlier rotations on Up1, skipping each one when its angle is 0 or
        // Up is parallel to its axis, and then finds the rotation that takes the result onto Up2.
        if (Arg1 != 0 && CanRotate(Axis1, Up11))
        {
            Up11.RotateBy(Axis1, Arg1); 
        }


        Geo3DPoint Up12 = new Geo3DPoint (Up11);
        
        if (Arg2 != 0 && CanRotate(Axis2, Up12))
        {
            Up12.RotateBy(Axis2, Arg2); 
        }
        
        temp = GetRotateArgAndAxis(Up12, Up2, null);
        
        if (temp != null)
        {
            Arg3 = (double)temp[0];
            Axis3 = (Geo3DPoint)temp[1]; 
        }
        else
        {
            Arg3 = 0; 
        }
        
        // An axis can be null when its paired angle is 0.
        return new Object[]{Arg1, Axis1, Arg2, Axis2, Arg3, Axis3}; 
    }   

    
    //********************************************************
    // 產生一組vertex buffer and index buffer手動產生球
    //********************************************************  
    public static void CreateSphere(DEVICE Device, double Radius, int WidthCount, int HeightCount, Object[] BufferObjectID)
    {        
        CVertexArray VArray = new CVertexArray();
    	// Each cell of the WidthCount × HeightCount grid becomes two triangles, hence six indices
    	// per cell.
    	ShortBuffer IArray = ShortBuffer.allocate(WidthCount*HeightCount*6);
        
    	// Rows and columns include both ends, so the last column at +180 sits at the same position
    	// as the first at -180.
    	VArray.Init((WidthCount+1)*(HeightCount+1), 1);

        int VertexCounter = 0;  
        int IndexCounter = 0;  

        double dLon = 360.0 / WidthCount; 
        double dLat = 180.0 / HeightCount;
        int new_index = WidthCount + 1, first_index = 0;
        double Deg2Rad = Math.PI / 180;
       
        VERTEX v = new VERTEX();
        double x, y, z;
        
        for (int i = 0; i <= HeightCount; i++)
        {
            for (int j = 0; j <= WidthCount; j++)
            {
                // Latitude runs from -90 at i = 0 to +90 at i = HeightCount, and longitude from
                // -180 to +180. z1 is the ring height and _rad the ring radius. E.g. WidthCount 4
                // and HeightCount 2 give 15 vertices on rings at z = -R, 0 and R.
                double z1 = Math.sin((-90 + i * dLat) * Deg2Rad) * Radius;
                double _rad = Math.cos((-90 + i * dLat) * Deg2Rad) * Radius;
                x = Math.cos((-180 + j * dLon) * Deg2Rad) * _rad;
                y = Math.sin((-180 + j * dLon) * Deg2Rad) * _rad;
                z = z1;

                VArray.Set(VertexCounter++, v.SetX(x).SetY(y).SetZ(z));
            }
        }
                
        for (int i = 0; i < HeightCount; i++)
        {
            for (int j = 0; j < WidthCount; j++)
            {
                // Vertex (i, j) has index i*(WidthCount+1)+j. With WidthCount 4, cell (0,0) gives
                // the triangles 0,1,6 and 0,6,5.
                first_index = i * new_index + j;
                
                // Indices are stored as short, so the largest index, which is one less than
                // (WidthCount+1)*(HeightCount+1), must stay within 32767 or it wraps.
                IArray.put(IndexCounter++, (short)first_index);
                IArray.put(IndexCounter++, (short)(first_index+1));
                IArray.put(IndexCounter++, (short)(first_index + new_index+1));
                
                IArray.put(IndexCounter++, (short)first_index);
                IArray.put(IndexCounter++, (short)(first_index + new_index+1));
                IArray.put(IndexCounter++, (short)(first_index + new_index));                
            }
        }

        byte [] v_arr = VArray.Detach();
        // 35044 = GL_STATIC_DRAW
        BufferObjectID[0] = Device.CreateVertexBuffer(35044, ENUM_FVF.XYZ, v_arr);
        // The caller's array needs at least two slots: element 0 takes the vertex buffer result
        // and element 1 the index buffer result.
        BufferObjectID[1] = Device.CreateIndexBuffer(35044, IArray.array());
    }
}
