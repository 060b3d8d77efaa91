/*
 * Static geometry helpers for 3D terrain. They convert a rotation triple to a pair of direction
 * and up vectors and back, split a direction-and-up change into three successive axis turns,
 * triangulate polygons with Earcut into flat triangle-vertex arrays, and do map-to-latitude,
 * grid-index and scale arithmetic. GetRotateArgAndAxis is the shared step behind Get3VRotateParm
 * and Get_Rot_From_V_Up. CanRotate skips many RotateBy calls for vectors lying along the axis. No
 * state is kept between calls.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.List;

import dorlavex.earcut.Earcut;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry3d.Geo3DPlane;
import dorlavex.geometry3d.Geo3DPoint;

class Utility {
	/**
	 * Both vectors are normalized before comparing, so only direction counts. The result is false
	 * when V lies within 0.002 of the axis or of its reverse, meaning V is (nearly) parallel to
	 * the axis.
	 */
	static boolean CanRotate(Geo3DPoint _Axis, Geo3DPoint _V) {
		Geo3DPoint Axis = new Geo3DPoint(_Axis);
		Geo3DPoint V = new Geo3DPoint(_V);
		Axis.Normalize();
		V.Normalize();
		return Axis.Distance(V) > 0.002 && Axis.Distance(V.Mul(-1)) > 0.002;
	}

	/**
	 * The result is in degrees, from 0 to 180. The 1E-3 distance tolerance is absolute, so it
	 * suits unit vectors. Near-equal vectors give 0 and near-opposite ones give 180 without
	 * calling acos.
	 */
	static double GetIncludedAngle(Geo3DPoint V1, Geo3DPoint V2) {
		if (V1.Distance(V2) < 1E-3) {
			return 0;
		} else if (V1.Distance(V2.Mul(-1)) < 1E-3) {
			return 180;
		} else {
			return dorlavex.common.Utility.ARG_to_DEG(
					Math.acos(V1.DotProduct(V2) / (V1.GetLength() * V2.GetLength())));
		}
	}

	/**
	 * Writes the angle, in radians, to Arg[0] and the axis to Axis and returns true. Equal vectors
	 * need no turn: nothing is written and the result is false.
	 */
	static boolean GetRotateArgAndAxis(Geo3DPoint V1, Geo3DPoint V2, double[] Arg, Geo3DPoint Axis,
			Geo3DPoint pRefAxis) {
		boolean Ret = false;
		if (V1.Distance(V2) > 1E-6 && V1.Distance(V2.Mul(-1)) > 1E-6) {
			Double d = GetIncludedAngle(V1, V2);
			d = dorlavex.common.Utility.DEG_to_ARG(d);
			// The cross product gives an axis perpendicular to both vectors. Which way RotateBy
			// turns about it is settled by the trial below: V1 is turned both ways, and the axis
			// whose result lands nearer V2 is kept.
			Axis.CopyFrom(V1.CrossProduct(V2));
			Axis.Normalize();
			Geo3DPoint TestV1 = new Geo3DPoint(V1);
			Geo3DPoint TestV2 = new Geo3DPoint(V1);
			TestV1.RotateBy(Axis, d);
			TestV2.RotateBy(Axis.Mul(-1), d);
			double Dist1 = TestV1.Distance(V2);
			double Dist2 = TestV2.Distance(V2);

			if (Dist1 > Dist2) {
				Axis.x = -Axis.x;
				Axis.y = -Axis.y;
				Axis.z = -Axis.z;
			}
			Arg[0] = d;
			Ret = true;
		} else if (Math.abs(V1.Distance(V2) - 2) < 1E-6) {
			Double d = dorlavex.common.Utility.DEG_to_ARG(180);
			if (pRefAxis != null) {
				Axis.CopyFrom(pRefAxis);
			} else {
				double p1 = 0;
				double p2 = 0;
				double p3 = 1;
				Axis.CopyFrom(new Geo3DPoint(p1, p2, p3));
			}
			Arg[0] = d;
			Ret = true;
		}
		return Ret;
	}
	
	static void Get3VRotateParm(Geo3DPoint V1, Geo3DPoint Up1, Geo3DPoint V2, Geo3DPoint Up2, double[] Arg1,
			Geo3DPoint Axis1, double[] Arg2, Geo3DPoint Axis2, double[] Arg3, Geo3DPoint Axis3) {
		// Step one turns the horizontal (xy) projection of V1 onto that of V2. If either
		// projection is under 1E-3 long, the vector is near-vertical, so Arg1 is set to 0 and
		// Axis1 is left unwritten. Each later use is guarded by Arg1 != 0.
		Geo3DPoint v1_in_xy_plant = new Geo3DPoint(V1.x, V1.y, 0);
		Geo3DPoint v2_in_xy_plant = new Geo3DPoint(V2.x, V2.y, 0);
		if (v1_in_xy_plant.GetLength() > 1E-3 && v2_in_xy_plant.GetLength() > 1E-3) {
			v1_in_xy_plant.Normalize();
			v2_in_xy_plant.Normalize();
			if (!GetRotateArgAndAxis(v1_in_xy_plant, v2_in_xy_plant, Arg1, Axis1, null)) {
				Arg1[0] = 0.0;
			}
		} else {
			Arg1[0] = 0.0;
		}

		Geo3DPoint V11 = new Geo3DPoint(V1);
		if ((Arg1[0] != 0.0) && (CanRotate(Axis1, V11))) {
			V11.RotateBy(Axis1, Arg1[0]);
		}
		// Step two takes V1, already turned by step one, all the way onto V2.
		boolean b = GetRotateArgAndAxis(V11, V2, Arg2, Axis2, null);
		if (!b) {
			Arg2[0] = 0.0;
		}

		// Up1 is carried through both earlier turns, so Arg3/Axis3 only hold the remaining roll
		// that brings it onto Up2.
		Geo3DPoint Up11 = new Geo3DPoint(Up1);
		if ((Arg1[0] != 0.0) && (CanRotate(Axis1, Up11))) {
			Up11.RotateBy(Axis1, Arg1[0]);
		}
		Geo3DPoint Up12 = new Geo3DPoint(Up11);
		if ((Arg2[0] != 0.0) && (CanRotate(Axis2, Up12))) {
			Up12.RotateBy(Axis2, Arg2[0]);
		}
		b = GetRotateArgAndAxis(Up12, Up2, Arg3, Axis3, null);
		if (!b) {
			Arg3[0] = 0.0;
		}
	}

	/**
	 * V and Up start at (1,0,0) and (0,0,1), and AxisY is their cross product (0,1,0). The angles
	 * are applied about X, then the turned Y, then the twice-turned Z. Each turn carries the
	 * remaining axes along.
	 */
	static void Get_V_Up_From_Rot(Geo3DPoint Rot, Geo3DPoint V, Geo3DPoint Up) {
		V.CopyFrom(new Geo3DPoint(1, 0, 0));
		Up.CopyFrom(new Geo3DPoint(0, 0, 1));
		Geo3DPoint AxisX = new Geo3DPoint(V);
		Geo3DPoint AxisY = Up.CrossProduct(V);
		Geo3DPoint AxisZ = new Geo3DPoint(Up);
		if (Rot.x != 0) {
			if (CanRotate(AxisX, V)) {
				V.RotateBy(AxisX, Rot.x);
			}
			if (CanRotate(AxisX, Up)) {
				Up.RotateBy(AxisX, Rot.x);
			}
			AxisY.RotateBy(AxisX, Rot.x);
			AxisZ.RotateBy(AxisX, Rot.x);
		}
		if (Rot.y != 0) {
			if (CanRotate(AxisY, V)) {
				V.RotateBy(AxisY, Rot.y);
			}
			if (CanRotate(AxisY, Up)) {
				Up.RotateBy(AxisY, Rot.y);
			}
			AxisX.RotateBy(AxisY, Rot.y);
			AxisZ.RotateBy(AxisY, Rot.y);
		}
		if (Rot.z != 0) {
			if (CanRotate(AxisZ, V)) {
				V.RotateBy(AxisZ, Rot.z);
			}
			if (CanRotate(AxisZ, Up)) {
				Up.RotateBy(AxisZ, Rot.z);
			}
			AxisX.RotateBy(AxisZ, Rot.z);
			AxisY.RotateBy(AxisZ, Rot.z);
		}
		V.Normalize();
		Up.Normalize();
	}

	/**
	 * This undoes Get_V_Up_From_Rot in reverse order: Z, then Y, then X. It normalizes and rotates
	 * the caller's V and Up in place. Each stage measures the turn that brings the vector back to
	 * its reference. Negating that turn gives the stored angle.
	 */
	static void Get_Rot_From_V_Up(Geo3DPoint V, Geo3DPoint Up, Geo3DPoint Rot) {
		V.Normalize();
		Up.Normalize();
		Geo3DPoint AxisX = new Geo3DPoint(V);
		Geo3DPoint AxisY = Up.CrossProduct(V);
		Geo3DPoint AxisZ = new Geo3DPoint(Up);
		Rot.z = 0;
		Geo3DPlane Plane = new Geo3DPlane(AxisZ, 0);
		// Rot.z comes from the angle between V and the point of this plane nearest world X. If
		// that point is under 1E-3 from the origin, Rot.z stays 0.
		Geo3DPoint X_Axis_In_Plane = Plane.ClosestPt(new Geo3DPoint(1, 0, 0));
		if (X_Axis_In_Plane.GetLength() > 1E-3) {
			X_Axis_In_Plane.Normalize();
			Geo3DPoint RefAxis = new Geo3DPoint(Up);
			double[] Arg = {0};
			Geo3DPoint Axis = new Geo3DPoint();
			if (GetRotateArgAndAxis(V, X_Axis_In_Plane, Arg, Axis, RefAxis)) {
				Rot.z = Arg[0];
				// For unit axes, a distance over 0.9 from AxisZ means the found axis points away
				// from it. The angle is then negated so it reads as a turn about AxisZ.
				if (Axis.Distance(AxisZ) > 0.9) {
					Rot.z = -Rot.z;
				}
				if (CanRotate(AxisZ, V)) {
					V.RotateBy(AxisZ, Rot.z);
				}
				if (CanRotate(AxisZ, Up)) {
					Up.RotateBy(AxisZ, Rot.z);
				}
				if (CanRotate(AxisZ, AxisX)) {
					AxisX.RotateBy(AxisZ, Rot.z);
				}
				if (CanRotate(AxisZ, AxisY)) {
					AxisY.RotateBy(AxisZ, Rot.z);
				}
			}
		}
		Rot.z = -Rot.z;
		Rot.y = 0;
		Geo3DPoint RefAxis = Up.CrossProduct(V);
		double[] Arg = {0};
		Geo3DPoint Axis = new Geo3DPoint();
		if (GetRotateArgAndAxis(V, new Geo3DPoint(1, 0, 0), Arg, Axis, RefAxis)) {
			Rot.y = Arg[0];
			if (Axis.Distance(AxisY) > 0.9) {
				Rot.y = -Rot.y;
			}
			if (CanRotate(AxisY, V)) {
				V.RotateBy(AxisY, Rot.y);
			}
			if (CanRotate(AxisY, Up)) {
				Up.RotateBy(AxisY, Rot.y);
			}
			if (CanRotate(AxisY, AxisX)) {
				AxisX.RotateBy(AxisY, Rot.y);
			}
			if (CanRotate(AxisY, AxisZ)) {
				AxisZ.RotateBy(AxisY, Rot.y);
			}
		}
		Rot.y = -Rot.y;
		Rot.x = 0;
		Geo3DPoint RefAxis1 = new Geo3DPoint(V);
		double[] Arg1 = {0};
		Geo3DPoint Axis1 = new Geo3DPoint();
		if (GetRotateArgAndAxis(Up, new Geo3DPoint(0, 0, 1), Arg1, Axis1, RefAxis1)) {
			Rot.x = Arg1[0];
			// This uses the same sign test, with V (already turned back toward world X) as the
			// reference axis.
			if (Axis1.Distance(V) > 0.9) {
				Rot.x = -Rot.x;
			}
			if (CanRotate(AxisX, V)) {
				V.RotateBy(AxisX, Rot.x);
			}
			if (CanRotate(AxisX, Up)) {
				Up.RotateBy(AxisX, Rot.x);
			}
		}
		Rot.x = -Rot.x;
	}
	
	static GeoPoint[] Tess(Object Obj) {
		// Input must be a GeoPolygon or GeoPolygonSet; returns null otherwise.
		if (Obj instanceof GeoPolygon) {
			GeoPolygon Geo = (GeoPolygon) Obj;
			return TessPolygon(Geo);
		} else if (Obj instanceof GeoPolygonSet) {
			GeoPolygonSet Geo = (GeoPolygonSet) Obj;
			return TessPolygonSet(Geo);
		} else {
			return null;
		}
	}

	static GeoPoint[] TessPolygon(GeoPolygon Polygon) {
		if (Polygon == null) {
			return null;
		}

		// Coordinates are narrowed to float for Earcut. Earcut returns one float[3][2] per
		// triangle, which is flattened below into three points each.
		float[][][] EarcutInput = new float[1][][];
		EarcutInput[0] = new float[Polygon.size()][2];

		for (int i = 0; i < Polygon.size(); i++) {
			EarcutInput[0][i][0] = (float) Polygon.Buffer.get(i).x;
			EarcutInput[0][i][1] = (float) Polygon.Buffer.get(i).y;
		}

		List<float[][]> answer = Earcut.earcut(EarcutInput, false);

		if (answer != null && answer.size() > 0) {
			GeoPoint[] Ret = new GeoPoint[answer.size() * 3];
			for (int i = 0; i < answer.size(); i++) {
				float[][] triangle = answer.get(i);
				Ret[i * 3] = new GeoPoint(triangle[0][0], triangle[0][1]);
				Ret[i * 3 + 1] = new GeoPoint(triangle[1][0], triangle[1][1]);
				Ret[i * 3 + 2] = new GeoPoint(triangle[2][0], triangle[2][1]);
			}
			return Ret;
		} else {
			return null;
		}
	}

	/**
	 * Each bound is triangulated with every hole of the set, and the triangles of all bounds are
	 * concatenated. When no triangles result, including an empty set, the result is null.
	 */
	static GeoPoint[] TessPolygonSet(GeoPolygonSet PolygonSet) {
		ArrayList<GeoPoint> ReturnValue = new ArrayList<GeoPoint>();
		int HoleCounts = PolygonSet.Holes.size();
		for (int b = 0; b < PolygonSet.Bounds.size(); b++) {
			float[][][] EarcutInput = new float[HoleCounts + 1][][];
			GeoPolygon BoundPolygon = PolygonSet.Bounds.get(b);
			EarcutInput[0] = new float[BoundPolygon.size()][2];
			for (int i = 0; i < BoundPolygon.size(); i++) {
				EarcutInput[0][i][0] = (float) BoundPolygon.get(i).x;
				EarcutInput[0][i][1] = (float) BoundPolygon.get(i).y;
			}
			for (int h = 0; h < PolygonSet.Holes.size(); h++) {
				GeoPolygon HolePolygon = PolygonSet.Holes.get(h);
				EarcutInput[h + 1] = new float[HolePolygon.size()][2];
				for (int i = 0; i < HolePolygon.size(); i++) {
					EarcutInput[h + 1][i][0] = (float) HolePolygon.get(i).x;
					EarcutInput[h + 1][i][1] = (float) HolePolygon.get(i).y;
				}
			}
			List<float[][]> answer = Earcut.earcut(EarcutInput, false);
			if (answer != null && answer.size() > 0) {
				for (int i = 0; i < answer.size(); i++) {
					float[][] triangle = answer.get(i);
					ReturnValue.add(new GeoPoint(triangle[0][0], triangle[0][1]));
					ReturnValue.add(new GeoPoint(triangle[1][0], triangle[1][1]));
					ReturnValue.add(new GeoPoint(triangle[2][0], triangle[2][1]));
				}
			}

		}
		if (ReturnValue.size() > 0) {
			GeoPoint[] _ReturnValue = new GeoPoint[ReturnValue.size()];
			for (int i = 0; i < ReturnValue.size(); i++) {
				_ReturnValue[i] = ReturnValue.get(i);
			}
			return _ReturnValue;
		} else {
			return null;
		}
	}

	static double MapYToLatitude(double mapSize, double y) {
		// This is the inverse spherical Mercator with y growing downward. For example, y =
		// mapSize/2 gives 90 - 360·atan(1)/π = 0, and y = 0 gives about 85.05.
		return 90.0 - 360.0 * Math.atan(Math.exp(-(0.5 - (y / mapSize)) * 2.0 * Math.PI)) / Math.PI;
	}

	static double MapXToLongitude(double mapSize, double x) {
		// The map spans -180 to 180 linearly: x = 0 gives -180, and x = mapSize gives 180.
		return (x / mapSize - 0.5) * 360.0;
	}

	static int GetVertexIndex(int row, int col, int CELL_DEM_SIZE) {
		// This is a row-major grid with CELL_DEM_SIZE + 3 columns. With CELL_DEM_SIZE 16, row 2,
		// col 5 gives 19·2 + 5 = 43.
		return (CELL_DEM_SIZE + 3) * row + col;
	}

	static int GetExDemIndex(int row, int col, int CELL_DEM_SIZE) {
		// This uses the same width, but rows are counted from the bottom of a CELL_DEM_SIZE +
		// 3-row grid. With 16, row 0, col 0 gives 18·19 = 342, and row 18 gives 0.
		return (CELL_DEM_SIZE + 2 - row) * (CELL_DEM_SIZE + 3) + col;
	}
	
	static double GetMetersPerMap(double D2R, double lat, double mapSize, double maxLat, double earthRadius) {
		// Latitudes below -maxLat count as -maxLat, and latitudes above maxLat count as maxLat.
		if (lat<-maxLat) {
			lat=-maxLat;
		} else if (lat>maxLat) {
			lat = maxLat;
		}		
		// This is the parallel's circumference divided by mapSize, giving meters per map unit. D2R
		// converts degrees to radians. For example, lat 60, radius 6378137 and mapSize 256 give
		// 0.5·40075016.7/256 ≈ 78271.5.
		return Math.cos(lat * D2R) *2.0 * Math.PI * earthRadius / mapSize;
	}
}
