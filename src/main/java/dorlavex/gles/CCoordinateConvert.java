/*
 * Converts points, rectangles and direction vectors between three frames on a sphere of radius
 * Radius: map coordinates (x, y angles in degrees, z height), world-map coordinates (those angles
 * scaled by DegLength, shifted for MapType 1) and world XYZ (Cartesian, sphere centred at the
 * origin). Point conversions between world map and XYZ always pass through map coordinates.
 * Directions move between a local frame at a surface point and XYZ through rotation matrices built
 * from that point's angles. The Move methods use these frames to travel over the sphere, and every
 * method reads the Radius, DegLength and MapType set by SetSphericalRadius.
 */
package dorlavex.gles;

import java.util.ArrayList;

import dorlavex.common.Utility;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry3d.Geo3DPoint;

public class CCoordinateConvert {
	public double EccentricitySquared = 0.0;
	public double Radius = 0.0;
	/**
	 * World-map units per degree of arc, kept in step with Radius by SetSphericalRadius and used
	 * to scale x and y between map and world map.
	 */
	public double DegLength = 0.0;
	/**
	 * Only 0 and 1 are handled by TopCoor and BottomCoor; any other value makes them throw.
	 */
	public int MapType = 0;

	// return a vertical axis coordinates of earth.
	protected double TopCoor()
	{
		// Upper world-map y limit, i.e. latitude 90 times DegLength: Radius*PI/2 for MapType 0,
		// and Radius*PI for MapType 1 because the 90-degree shift doubles it.
		switch(MapType)
		{
		case 0: return Radius*Math.PI/2.0;
		case 1: return Radius*Math.PI;
		default: throw new RuntimeException("CCoordinateConvert::TopCoor err1");
		}
	}

	/**
	 * Lower limit matching latitude -90: -Radius*PI/2 for MapType 0, and 0 for MapType 1 since -90
	 * plus the shift is 0.
	 */
	protected double BottomCoor()
	{
		switch(MapType)
		{
		case 0: return -Radius*Math.PI/2.0;
		case 1: return 0;
		default: throw new RuntimeException("CCoordinateConvert::TopCoor err1");
		}
	}

	public CCoordinateConvert()
	{
		// With radius 0, DegLength is 0, so WorldMapToMap_3DPoint divides by zero (infinity or NaN
		// in double) until SetSphericalRadius gets a real radius.
		SetSphericalRadius( 0.0, 0 );
	}

	// earth spherical radius.
	// map type:
	// 0:equator is 0, means the latitude (-90degree~ +90degree) is (-Radius*PI/2~ +Radius*PI/2)
	// 1:equator is 0, latitude (-90degree~ +90degree) is (0~ +Radius*PI)
	public void SetSphericalRadius(double Radius, int MapType)
	{
		this.Radius = Radius;
		this.MapType = MapType;
		// Circumference over 360; for Radius 6378137 this is about 111319.49, so 180 degrees span
		// about 20037508 units.
		DegLength = (2.0*Math.PI)*Radius/360.0F;
	}

	// get the sphere radius of coordinate system.
	public double GetSphericalRadius()
	{
		return Radius;
	}

    public int GetMapType()
    {
    	return MapType;
    }

    // get how many m is a degree.
	public double GetDegLength()
	{
		return DegLength;
	}

	//Map to WorldMap coordinate system. [0m,m]
	public Geo3DPoint MapToWorldMap_3DPoint(Geo3DPoint _p)
	{
		Geo3DPoint p = new Geo3DPoint(_p);
		// MapType 1 shifts before scaling, so (-180,-90) becomes (0,0) and (0,0) becomes
		// (180*DegLength, 90*DegLength); z is untouched.
		if(MapType==1)
		{
			p.x += 180.0F;
			p.y += 90.0F;
		}
		p.x *= DegLength;
		p.y *= DegLength;
		return p;
	}

	//WorldMap to map coordinate system. [0m,m]
	public Geo3DPoint WorldMapToMap_3DPoint(Geo3DPoint _p)
	{
		Geo3DPoint p = new Geo3DPoint(_p);
		// Undoes the scale first and the shift second, the reverse of MapToWorldMap_3DPoint.
		p.x /= DegLength;
		p.y /= DegLength;
	    if(MapType==1)
	    {
	    	p.x -= 180.0F;
	    	p.y -= 90.0F;
	    }
		return p;
	}

	//Map rect to WorldMap rect. [0m,m]
	public GeoBoundary MapToWorldMap_RealRect(GeoBoundary _Rect)
	{
		// Only the south-west and north-east corners are converted; for a positive DegLength both
		// mappings increase in x and y, so corners keep their roles. The input rectangle is not
		// modified.
		GeoBoundary Rect = new GeoBoundary(_Rect);
		Geo3DPoint p = new Geo3DPoint();
		p.x = Rect.west;
		p.y = Rect.south;
		p = MapToWorldMap_3DPoint(p);
		Rect.west = p.x;
		Rect.south = p.y;
		p.x = Rect.east;
		p.y = Rect.north;
		p = MapToWorldMap_3DPoint(p);
		Rect.east = p.x;
		Rect.north = p.y;
		return Rect;
	}

	//WorldMap rect to Map rect. [0m,m]
    public GeoBoundary WorldMapToMap_RealRect(GeoBoundary _Rect)
    {
    	GeoBoundary Rect = new GeoBoundary(_Rect);
    	Geo3DPoint p = new Geo3DPoint();
		p.x = Rect.west;
		p.y = Rect.south;
		p = WorldMapToMap_3DPoint(p);
		Rect.west = p.x;
		Rect.south = p.y;
		p.x = Rect.east;
		p.y = Rect.north;
		p = WorldMapToMap_3DPoint(p);
		Rect.east = p.x;
		Rect.north = p.y;
		return Rect;
    }

    //MapToWorldXYZ. [0m,m]
    public Geo3DPoint MapToWorldXYZ_3DPoint(Geo3DPoint _p)
    {
		Geo3DPoint p = new Geo3DPoint(_p);
		Geo3DPoint Ret = new Geo3DPoint();

		p.x = Utility.DEG_to_ARG(p.x);
		p.y = Utility.DEG_to_ARG(p.y);

		double CosX = Math.cos(p.x);
		double SinX = Math.sin(p.x);
		double CosY = Math.cos(p.y);
		double SinY = Math.sin(p.y);

		// Height adds to the radius, so (0,0,0) gives (Radius,0,0), (90,0,0) gives (0,Radius,0)
		// and (0,90,0) gives (0,0,Radius).
		double Length = Radius+p.z;

		Ret.x = Length*CosX*CosY;
		Ret.y = Length*SinX*CosY;
		Ret.z = Length*SinY;

		return Ret;
    }

    //WorldXYZToMap. [0m,m]
    public Geo3DPoint WorldXYZToMap_3DPoint(Geo3DPoint p)
    {
		Geo3DPoint Ret = new Geo3DPoint();
		// atan2 gives longitude in (-180,180] and latitude in [-90,90] in every quadrant; the
		// origin yields (0,0). Height is GetLength minus Radius, negative inside the sphere.
		Ret.x = Utility.ARG_to_DEG( Math.atan2(p.y, p.x) );
		Ret.y = Utility.ARG_to_DEG( Math.atan2(p.z, Math.sqrt(p.x*p.x+p.y*p.y)) );
		Ret.z = p.GetLength() - Radius;
		return Ret;
    }

    //WorldXYZToWorldMap. [0m,m]
    public Geo3DPoint WorldXYZToWorldMap_3DPoint(Geo3DPoint p)
    {
		return (MapToWorldMap_3DPoint(WorldXYZToMap_3DPoint(p)));
    }

    //WorldMapToWorldXYZ. [0m,m]
    public Geo3DPoint WorldMapToWorldXYZ_3DPoint(Geo3DPoint p)
    {
		return (MapToWorldXYZ_3DPoint(WorldMapToMap_3DPoint(p)));
    }

    //WorldXYZToWorldMap_Matrix. [0m,m]
    public void GetWorldXYZToWorldMapMatrix(Geo3DPoint p, Matrix4 Matrix)
    {
		//-90.0 in Y axis
		//-90.0 in Z axis
		//-Lon in Y axis
		//Lat in X axis

		Geo3DPoint point = WorldXYZToMap_3DPoint(p);

		// Each rotation is placed in front of the accumulated matrix via
		// TempMatrix.multiply(Matrix). The sequence is that of GetWorldMapToWorldXYZMatrix
		// reversed, with negated angles. Only p's angles are used, so its height has no effect.
		Matrix.setIdentity();

        Matrix4 TempMatrix = new Matrix4();

        TempMatrix.setRotate( -90, 0, 1, 0 );

        Matrix.set( (TempMatrix.multiply(Matrix)) );

	    TempMatrix.setRotate( -90, 0, 0, 1 );

	    Matrix.set( (TempMatrix.multiply(Matrix)) );

	    TempMatrix.setRotate( (float)(-point.x), 0, 1, 0 );

	    Matrix.set( (TempMatrix.multiply(Matrix)) );

	    TempMatrix.setRotate( (float)(point.y), 1, 0, 0 );

	    Matrix.set( (TempMatrix.multiply(Matrix)) );
    }

    //WorldMapToWorldXYZ_Matrix. [0m,m]
    public void GetWorldMapToWorldXYZMatrix(Geo3DPoint p, Matrix4 Matrix)
    {
	    //-Lat in X axis
	    //Lon in Y axis
	    //90.0 in Z axis
	    //90.0 in Y axis

		Geo3DPoint point = WorldMapToMap_3DPoint(p);

		// p is in world-map coordinates and only its angles matter, which is why
		// GetCoordinateDirection can pass height 0.
		Matrix.setIdentity();

        Matrix4 TempMatrix = new Matrix4();

	    TempMatrix.setRotate( (float)(-point.y), 1, 0, 0 );

	    Matrix.set( (TempMatrix.multiply(Matrix)) );

	    TempMatrix.setRotate( (float)(point.x), 0, 1, 0 );

	    Matrix.set( (TempMatrix.multiply(Matrix)) );

	    TempMatrix.setRotate( 90, 0, 0, 1 );

	    Matrix.set( (TempMatrix.multiply(Matrix)) );

        TempMatrix.setRotate( 90, 0, 1, 0 );

        Matrix.set( (TempMatrix.multiply(Matrix)) );
    }

    //WorldXYZToWorldMap_PosVUp. [0m,m]
    public void WorldXYZToWorldMap_PosVUp(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up)
    {
		Matrix4 Matrix = new Matrix4();

        // The matrix must come from Pos while it is still XYZ, before the next line overwrites
        // Pos. V and Up are then rotated in place, rounded through float.
        GetWorldXYZToWorldMapMatrix(Pos, Matrix);

		Pos.CopyFrom( WorldXYZToWorldMap_3DPoint(Pos) );

		float[] Out = Matrix.multiplyVector(new float[]{(float)V.x, (float)V.y, (float)V.z});
		V.x = Out[0];
		V.y = Out[1];
		V.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)Up.x, (float)Up.y, (float)Up.z});
		Up.x = Out[0];
		Up.y = Out[1];
		Up.z = Out[2];
    }

    //WorldMapToWorldXYZ_PosVUp. [0m,m]
    public void WorldMapToWorldXYZ_PosVUp(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up)
    {
    	Matrix4 Matrix = new Matrix4();

        // Same ordering rule: the matrix is built from the world-map Pos before Pos becomes XYZ.
        GetWorldMapToWorldXYZMatrix(Pos, Matrix);

		Pos.CopyFrom( WorldMapToWorldXYZ_3DPoint(Pos) );

		float[] Out = Matrix.multiplyVector(new float[]{(float)V.x, (float)V.y, (float)V.z});
		V.x = Out[0];
		V.y = Out[1];
		V.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)Up.x, (float)Up.y, (float)Up.z});
		Up.x = Out[0];
		Up.y = Out[1];
		Up.z = Out[2];
    }

    //WorldXYZToWorldMap_V. [0m,m]
    public void WorldXYZToWorldMap_V(Geo3DPoint p, Geo3DPoint V)
    {
		Matrix4 Matrix = new Matrix4();

        GetWorldXYZToWorldMapMatrix(p, Matrix);

		float[] Out = Matrix.multiplyVector(new float[]{(float)V.x, (float)V.y, (float)V.z});
		V.x = Out[0];
		V.y = Out[1];
		V.z = Out[2];
    }

    //WorldMapToWorldXYZ_V. [0m,m]
    public void WorldMapToWorldXYZ_V(Geo3DPoint p, Geo3DPoint V)
    {
    	Matrix4 Matrix = new Matrix4();

        GetWorldMapToWorldXYZMatrix(p, Matrix);

        float[] Out = Matrix.multiplyVector(new float[]{(float)V.x, (float)V.y, (float)V.z});
		V.x = Out[0];
		V.y = Out[1];
		V.z = Out[2];
    }

    //WorldXYZToWorldMap_Vs. [0m,m]
    public void WorldXYZToWorldMap_Vs(Geo3DPoint p, ArrayList<Geo3DPoint> Vs)
    {
		// An empty list builds no matrix; otherwise one matrix at p rotates every element in
		// place.
		if(Vs.size()>0)
		{
			Matrix4 Matrix = new Matrix4();

	        GetWorldXYZToWorldMapMatrix(p, Matrix);

	        for(int i=0;i<Vs.size();i++)
	        {
	            float[] Out = Matrix.multiplyVector(new float[]{(float)Vs.get(i).x, (float)Vs.get(i).y, (float)Vs.get(i).z});
	            Vs.get(i).x = Out[0];
	            Vs.get(i).y = Out[1];
	            Vs.get(i).z = Out[2];
	        }
		}
    }

    //WorldMapToWorldXYZ_Vs. [0m,m]
    public void WorldMapToWorldXYZ_Vs(Geo3DPoint p, ArrayList<Geo3DPoint> Vs)
    {
		if(Vs.size()>0)
		{
			Matrix4 Matrix = new Matrix4();

	        GetWorldMapToWorldXYZMatrix(p, Matrix);

	        for(int i=0;i<Vs.size();i++)
	        {
	            float[] Out = Matrix.multiplyVector(new float[]{(float)Vs.get(i).x, (float)Vs.get(i).y, (float)Vs.get(i).z});
	            Vs.get(i).x = Out[0];
	            Vs.get(i).y = Out[1];
	            Vs.get(i).z = Out[2];
	        }
		}
    }

    /**
     * Moves Pos (world-map coordinates) by Length along V, given in the local frame at Pos with z
     * up: the horizontal part of V*Length becomes great-circle travel, the vertical part a height
     * change. Pos ends in world-map coordinates; V is not changed.
     */
    public void MoveWorldXYZFromWorldMap_PosV(Geo3DPoint Pos, Geo3DPoint V, double Length)
    {
		Geo3DPoint TotalV = V.Mul(Length);
		double LengthXY = Math.sqrt(TotalV.x*TotalV.x + TotalV.y*TotalV.y );
		double LengthZ = TotalV.z;

		Geo3DPoint CalcV = new Geo3DPoint(V.x, V.y, 0.0);
		Geo3DPoint CalcUp = new Geo3DPoint(0.0, 0.0, 1.0);

		boolean HaveXYMove = true;

		// A purely vertical V has no heading to normalize or rotate about, so only the height
		// changes.
		if( (CalcV.x==0)&&(CalcV.y==0)&&(CalcV.z==0) )
			HaveXYMove = false;

		if(HaveXYMove)
		{
			CalcV.Normalize();
		}

		WorldMapToWorldXYZ_PosVUp(Pos, CalcV, CalcUp);

		// Degrees turned are 360*LengthXY over the circumference; LengthXY of Radius*PI/2 is a
		// 90-degree turn about the centre.
		double RotArg = Utility.DEG_to_ARG(360.0*LengthXY/(Radius*(2.0*Math.PI)));
		double Distance = Pos.GetLength();

		Geo3DPoint v = new Geo3DPoint(Pos);
		v.Normalize();

		if(HaveXYMove)
		{
			// The axis is perpendicular to local up and heading, so rotating the position about it
			// moves it along the heading.
			Geo3DPoint Axis = CalcUp.CrossProduct(CalcV);

			v.RotateBy(Axis, RotArg);
		}

		Distance += LengthZ;

		Pos.CopyFrom(v.Mul(Distance) );

		// set back to spherical
		Pos.CopyFrom(WorldXYZToWorldMap_3DPoint(Pos));
    }

    /**
     * Same move as MoveWorldXYZFromWorldMap_PosV, but V and Up are carried along and updated in
     * place. All four vectors leave the local frame through one matrix built at the starting Pos
     * before Pos is converted.
     */
    public void MoveWorldXYZFromWorldMap_PosVUp(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double Length)
    {
		Geo3DPoint TotalV = V.Mul(Length);
		double LengthXY = Math.sqrt(TotalV.x*TotalV.x + TotalV.y*TotalV.y );
		double LengthZ = TotalV.z;

		Geo3DPoint CalcV = new Geo3DPoint(V.x, V.y, 0.0);
		Geo3DPoint CalcUp = new Geo3DPoint(0.0, 0.0, 1.0);

		CalcV.Normalize();

		Matrix4 Matrix = new Matrix4();
        float[] Out;

        GetWorldMapToWorldXYZMatrix(Pos, Matrix);

        Out = Matrix.multiplyVector(new float[]{(float)V.x, (float)V.y, (float)V.z});
		V.x = Out[0];
		V.y = Out[1];
		V.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)Up.x, (float)Up.y, (float)Up.z});
		Up.x = Out[0];
		Up.y = Out[1];
		Up.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)CalcV.x, (float)CalcV.y, (float)CalcV.z});
		CalcV.x = Out[0];
		CalcV.y = Out[1];
		CalcV.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)CalcUp.x, (float)CalcUp.y, (float)CalcUp.z});
		CalcUp.x = Out[0];
		CalcUp.y = Out[1];
		CalcUp.z = Out[2];

        Pos.CopyFrom(WorldMapToWorldXYZ_3DPoint(Pos));

        double RotArg = Utility.DEG_to_ARG(LengthXY*360.0/(Radius*(2.0*Math.PI)));

	    Geo3DPoint Axis = CalcUp.CrossProduct(CalcV);

	    // V and Up turn by the same axis and angle as the position; each turn is skipped when
	    // dorlavex.geometry3d.Utility.CanRotate rejects that pair.
	    if( dorlavex.geometry3d.Utility.CanRotate(Axis, V) )
			V.RotateBy(Axis, RotArg);

	    if( dorlavex.geometry3d.Utility.CanRotate(Axis, Up) )
		    Up.RotateBy(Axis, RotArg);

		double Distance = Pos.GetLength();

		Geo3DPoint v = new Geo3DPoint(Pos);
		v.Normalize();

		v.RotateBy(Axis, RotArg);
		Distance += LengthZ;

		Pos.CopyFrom( v.Mul(Distance) );

	    // The matrix here is built at the new position, so V and Up come back relative to the
	    // frame where Pos arrived.
	    WorldXYZToWorldMap_PosVUp(Pos, V, Up);
    }

    /**
     * Motion follows Vector; V and Up, and Vector itself, are turned with the position and
     * returned in the local frame at the new Pos.
     */
    public void MoveWorldXYZFromWorldMap_PosVectorVUp(Geo3DPoint Pos, Geo3DPoint Vector, Geo3DPoint V, Geo3DPoint Up, double Length)
    {
		Geo3DPoint TotalV = Vector.Mul(Length);
		double LengthXY = Math.sqrt(TotalV.x*TotalV.x + TotalV.y*TotalV.y );
		double LengthZ = TotalV.z;

		Geo3DPoint CalcV = new Geo3DPoint(Vector.x, Vector.y, 0.0);
		Geo3DPoint CalcUp = new Geo3DPoint(0.0, 0.0, 1.0);

		CalcV.Normalize();

		Matrix4 Matrix = new Matrix4();
        float[] Out;

        GetWorldMapToWorldXYZMatrix(Pos, Matrix);

        Out = Matrix.multiplyVector(new float[]{(float)Vector.x, (float)Vector.y, (float)Vector.z});
        Vector.x = Out[0];
        Vector.y = Out[1];
        Vector.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)V.x, (float)V.y, (float)V.z});
		V.x = Out[0];
		V.y = Out[1];
		V.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)Up.x, (float)Up.y, (float)Up.z});
		Up.x = Out[0];
		Up.y = Out[1];
		Up.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)CalcV.x, (float)CalcV.y, (float)CalcV.z});
		CalcV.x = Out[0];
		CalcV.y = Out[1];
		CalcV.z = Out[2];

		Out = Matrix.multiplyVector(new float[]{(float)CalcUp.x, (float)CalcUp.y, (float)CalcUp.z});
		CalcUp.x = Out[0];
		CalcUp.y = Out[1];
		CalcUp.z = Out[2];

        Pos.CopyFrom(WorldMapToWorldXYZ_3DPoint(Pos));

        double RotArg = Utility.DEG_to_ARG(360.0*LengthXY/(Radius*(2.0*Math.PI)));

	    Geo3DPoint Axis = CalcUp.CrossProduct(CalcV);

		if( dorlavex.geometry3d.Utility.CanRotate(Axis, Vector) )
			Vector.RotateBy(Axis, RotArg);

		if( dorlavex.geometry3d.Utility.CanRotate(Axis, V) )
			V.RotateBy(Axis, RotArg);

		if( dorlavex.geometry3d.Utility.CanRotate(Axis, Up) )
			Up.RotateBy(Axis, RotArg);

		double Distance = Pos.GetLength();

		Geo3DPoint v = new Geo3DPoint(Pos);
		v.Normalize();

		v.RotateBy(Axis, RotArg);
		Distance += LengthZ;

		Pos.CopyFrom(v.Mul(Distance));

	    // This conversion must run while Pos is still XYZ, since the final line replaces Pos with
	    // world-map coordinates.
	    ArrayList<Geo3DPoint> Vs = new ArrayList<Geo3DPoint>();

	    Vs.add(new Geo3DPoint(Vector));
	    Vs.add(new Geo3DPoint(V));
	    Vs.add(new Geo3DPoint(Up));

	    WorldXYZToWorldMap_Vs(Pos, Vs);

	    Vector.CopyFrom( Vs.get(0) );
	    V.CopyFrom( Vs.get(1) );
	    Up.CopyFrom( Vs.get(2) );

	    Pos.CopyFrom(WorldXYZToWorldMap_3DPoint(Pos));
    }

    /**
     * Replaces p with whichever of p and its ten shifted images is nearest BasePoint. Images move
     * x by PI*Radius or 2*PI*Radius; those crossing a pole also mirror y about TopCoor or
     * BottomCoor. Example: BasePoint.x = -PI*Radius+100, p.x = PI*Radius-100, equal y and z: the
     * image at p.x-2*PI*Radius is 200 away in x, so p moves there.
     */
    public void AdjustPoint(Geo3DPoint BasePoint, Geo3DPoint p /*changed*/)
    {
    	double PI_R = Math.PI*Radius;
		double PI_R_2 = PI_R*2.0;
		double top_coor = TopCoor();
		double bottom_coor = BottomCoor();

		Geo3DPoint[] Points =
	    {
	        new Geo3DPoint(p),
	        new Geo3DPoint(p.x+PI_R,        top_coor+top_coor-p.y,             p.z),
	        new Geo3DPoint(p.x+PI_R,     bottom_coor-p.y+bottom_coor,          p.z),
	        new Geo3DPoint(p.x-PI_R,        top_coor+top_coor-p.y,             p.z),
	        new Geo3DPoint(p.x-PI_R,     bottom_coor-p.y+bottom_coor,          p.z),
	        new Geo3DPoint(p.x+PI_R_2,      p.y,                               p.z),
	        new Geo3DPoint(p.x+PI_R_2-PI_R, top_coor+top_coor-p.y,             p.z),
	        new Geo3DPoint(p.x+PI_R_2-PI_R, bottom_coor-p.y+bottom_coor,       p.z),
	        new Geo3DPoint(p.x-PI_R_2,      p.y,                               p.z),
	        new Geo3DPoint(p.x-PI_R_2+PI_R, top_coor+top_coor-p.y,             p.z),
	        new Geo3DPoint(p.x-PI_R_2+PI_R, bottom_coor-p.y+bottom_coor,       p.z)
	    };

		int index = 0;
		double MinDist = 0.0;

	    for(int i=0;i<Points.length;i++)
	    {
			double Dist = BasePoint.Distance(Points[i]);

			// Later candidates win only when strictly closer, so ties keep the earliest, p itself
			// first.
			if(i==0)
			{
				MinDist = Dist;
				index = i;
			}
			else
			{
				if(Dist<MinDist)
				{
					MinDist = Dist;
					index = i;
				}
			}
		}
		p.CopyFrom(Points[index]);
    }

    /**
     * Writes the XYZ directions of local (0,0,1) and (0,1,0) at PlanePos, a world-map point, into
     * UpVector and NorthVector.
     */
    public void GetCoordinateDirection(Geo3DPoint PlanePos, Geo3DPoint UpVector, Geo3DPoint NorthVector)
    {
    	ArrayList<Geo3DPoint> Vs = new ArrayList<Geo3DPoint>();

    	Vs.add(new Geo3DPoint(0.0,0.0,1.0));
    	Vs.add(new Geo3DPoint(0.0,1.0,0.0));

    	WorldMapToWorldXYZ_Vs(new Geo3DPoint(PlanePos.x, PlanePos.y, 0.0), Vs);

    	UpVector.CopyFrom( Vs.get(0) );
    	NorthVector.CopyFrom( Vs.get(1) );
    }

    public Geo3DPoint GetSurfaceNormalByWorldXYZ(Geo3DPoint Pos)
    {
	    Geo3DPoint pos_map = WorldXYZToMap_3DPoint(Pos);
	    return GetSurfaceNormalByMap_Self(pos_map);
    }
    /**
     * Overwrites Pos and returns the same object, using the cosine/sine layout of
     * MapToWorldXYZ_3DPoint with no height; cos²cos² + sin²cos² + sin² = 1, so the result has unit
     * length within rounding.
     */
    public Geo3DPoint GetSurfaceNormalByMap_Self(/*changed*/Geo3DPoint Pos)
    {
		double COSA = Math.cos(Pos.x*0.0174532925199433);
		double SINA = Math.sin(Pos.x*0.0174532925199433);
		double COSB = Math.cos(Pos.y*0.0174532925199433);
		double SINB = Math.sin(Pos.y*0.0174532925199433);

		Pos.x = COSA*COSB;
		Pos.y = SINA*COSB;
		Pos.z = SINB;
		return Pos;
    }
}
