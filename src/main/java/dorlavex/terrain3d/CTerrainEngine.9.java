package dorlavex.terrain3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.VERTEXBUFFER;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider
{

	/**
	 * Holds the vertex buffers for one polyline and draws them with the engine's polyline shader.
	 * TerrainEngine must be set before Draw, because Draw reaches PolylineShader through it.
	 */
	static class CDrawPolyline
	{
		CTerrainEngine TerrainEngine = null;
		final Geo3DPoint Offset = new Geo3DPoint();
		int primitive = 8;
		int VertexCount = 0;
		VERTEXBUFFER OffsetBuffer = null;
		VERTEXBUFFER PositionBuffer = null;
		VERTEXBUFFER OtherPointBuffer = null;
		double TotalDistance = 0;

		/**
		 * Builds the three vertex streams for a polyline. The Offset parameter shadows the field
		 * Offset, and Draw translates by the field, so both must hold the same point for the line
		 * to land in place.
		 */
		private void MakePolyline(DEVICE Device, Geo3DPolyline Polyline, GLCOLOR Color, Geo3DPoint Offset)
		{
			primitive = 8;
			// six vertices per segment plus six per inner joint
			this.VertexCount = (Polyline.size() - 2) * 12 + 6;

			// Position and other-point streams have four floats per vertex (x, y, z and distance
			// along the line); the offset stream has three. These widths must match the component
			// counts given to VertexAttribPointer in Draw.
			ByteBuffer PositionArray = ByteBuffer.allocate(VertexCount * 4 * 4).order(ByteOrder.nativeOrder());
			ByteBuffer OtherPointArray = ByteBuffer.allocate(VertexCount * 4 * 4).order(ByteOrder.nativeOrder());
			ByteBuffer OffsetArray = ByteBuffer.allocate(VertexCount * 3 * 4).order(ByteOrder.nativeOrder());

			FloatBuffer tempPositionArray = PositionArray.asFloatBuffer();
			FloatBuffer tempOtherPointArray = OtherPointArray.asFloatBuffer();
			FloatBuffer tempOffsetArray = OffsetArray.asFloatBuffer();

			int red = (int)(Color.r * 255);
			int green = (int)(Color.g * 255);
			int blue = (int)(Color.b * 255);
			int alpha = (int)(Color.a * 255);

			int PositionArrayIndex = 0;
			int OffsetArrayIndex = 0;

			double TotalDistance = 0;

			Geo3DPoint currentPoint = new Geo3DPoint();
			Geo3DPoint previousPoint = new Geo3DPoint();
			Geo3DPoint nextPoint = new Geo3DPoint();


			for (int i = 0; i < Polyline.size() - 1; i++)
			{
				// Coordinates are taken relative to Offset while still in double, so the later
				// float cast keeps precision for large world coordinates.
				currentPoint.x = Polyline.GetAt(i).x - Offset.x;
				currentPoint.y = Polyline.GetAt(i).y - Offset.y;
				currentPoint.z = Polyline.GetAt(i).z - Offset.z;

				nextPoint.x = Polyline.GetAt(i + 1).x - Offset.x;
				nextPoint.y = Polyline.GetAt(i + 1).y - Offset.y;
				nextPoint.z = Polyline.GetAt(i + 1).z - Offset.z;

				double nextDistance = nextPoint.Distance(currentPoint);

				// Joint vertices exist only at inner points, because the first point has no
				// predecessor. All six sit at currentPoint; their other point alternates between
				// previous and next, and offset x gives the side (+1 or -1).
				if (i != 0)
				{
					previousPoint.x = Polyline.GetAt(i - 1).x - Offset.x;
					previousPoint.y = Polyline.GetAt(i - 1).y - Offset.y;
					previousPoint.z = Polyline.GetAt(i - 1).z - Offset.z;

					double previousDistance = previousPoint.Distance(currentPoint);

					// The other-point write must come before the position write on the next line,
					// since that write advances the index both arrays share.
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					// The previous point's distance along the line is the current total minus the
					// length of the incoming segment.
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)previousPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance - previousDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);

					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
					tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
					tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
					tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
					tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
					tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
					tempOffsetArray.put(OffsetArrayIndex++, 0);
				}

				// Six vertices per segment. Those at currentPoint look toward nextPoint, and those
				// at nextPoint look back at currentPoint with the two distances swapped. The
				// offset triples tell the corners apart.
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0);
				tempOffsetArray.put(OffsetArrayIndex++, 0);

				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
				tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0);

				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)(TotalDistance + nextDistance));
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);

				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)nextPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)currentPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance + nextDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)TotalDistance);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0);
				tempOffsetArray.put(OffsetArrayIndex++, 0);

				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)(TotalDistance + nextDistance));
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);

				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.x);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.x);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.y);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.y);
				tempOtherPointArray.put(PositionArrayIndex, (float)currentPoint.z);
				tempPositionArray.put(PositionArrayIndex++, (float)nextPoint.z);
				tempOtherPointArray.put(PositionArrayIndex, (float)(TotalDistance));
				tempPositionArray.put(PositionArrayIndex++, (float)(TotalDistance + nextDistance));
				tempOffsetArray.put(OffsetArrayIndex++, -1.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 0.0f);
				tempOffsetArray.put(OffsetArrayIndex++, 1.0f);

				// Accumulates only after the segment is written, so every vertex above sees the
				// distance at the segment's start.
				TotalDistance += nextDistance;
			}

			// Stored after the loop for Draw's dash scaling.
			this.TotalDistance = TotalDistance;

			PositionBuffer = Device.CreateVertexBuffer(0, 0, PositionArray.array());
			OtherPointBuffer = Device.CreateVertexBuffer(0, 0, OtherPointArray.array());
			OffsetBuffer = Device.CreateVertexBuffer(0, 0, OffsetArray.array());
		}

		/**
		 * Draws the prebuilt strip. It must follow MakePolyline, which creates the buffers and
		 * sets VertexCount.
		 */
		void Draw(DEVICE Device, Geo3DPoint DrawPos, Matrix4 WorldMatrix, GLCOLOR PrimaryColor, GLCOLOR SecondaryColor, float Width)
		{
			Matrix4 RTC = new Matrix4();
			// Vertices are stored relative to Offset, so this shifts them by Offset minus DrawPos.
			// The shift is small near the view, which keeps the float matrix precise.
			RTC.setTranslate((float)(Offset.x - DrawPos.x), (float)(Offset.y - DrawPos.y), (float)(Offset.z - DrawPos.z));

			Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
			_WorldMatrix.multiply(RTC);
			
			// A power of ten that keeps TotalDistance / DashScale at about 100 or less. For
			// example, 5000 gives ceil(3.70 - 2) = 2, so 100; 50 gives 1. A zero-length line
			// yields log = -Infinity, which max clamps to 0, so 1.
			double DashScale = Math.pow(10,Math.max(0,Math.ceil(Math.log(TotalDistance) / Math.log(10) - 2)));

			// The program must be in use before its uniforms are set below.
			TerrainEngine.PolylineShader.UseProgram();
			Device.SetWorldMatrix(_WorldMatrix);

			TerrainEngine.PolylineShader.Uniforms.SetUniform("LineWidth", new float[]{ Width });
			TerrainEngine.PolylineShader.Uniforms.SetUniform("DashScale", new double[]{ DashScale });

			// Clears attributes left enabled by earlier draws, so only the three streams below
			// feed this draw.
			TerrainEngine.PolylineShader.DisableAllVertexAttrib();

			// 5126 is GL_FLOAT
			Device.BindVertexBuffer(PositionBuffer);
			TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_p"), 4, 5126, false, 0, 0);

			Device.BindVertexBuffer(OtherPointBuffer);
			TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_otherP"), 4, 5126, false, 0, 0);

			Device.BindVertexBuffer(OffsetBuffer);
			TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_offset"), 3, 5126, false, 0, 0);

			TerrainEngine.PolylineShader.Uniforms.SetUniform("PrimaryColor", new float[] { PrimaryColor.r, PrimaryColor.g, PrimaryColor.b, PrimaryColor.a });
			TerrainEngine.PolylineShader.Uniforms.SetUniform("SecondaryColor", new float[] { SecondaryColor.r, SecondaryColor.g, SecondaryColor.b, SecondaryColor.a });

			Device.DrawArrays(primitive, 0, VertexCount);
		}
	}

}
