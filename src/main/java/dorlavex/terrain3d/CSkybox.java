/*
 * Draws a textured, alpha-blended cube around the camera as a sky backdrop, using six images
 * fetched over HTTP. Init sends one loader request for all six faces and picks the shader.
 * DataCallback later stores the decoded bitmaps in Imgs. On its first call after that, Draw turns
 * them into textures, builds a 36-vertex cube buffer once, scales the cube between the frustum's
 * near and far planes and, in spherical mode, rotates it to the camera position. DeInit releases
 * the GPU objects, and Draw draws nothing until bitmaps have arrived.
 */
package dorlavex.terrain3d;

import android.opengl.GLES30;

import dorlavex.common.CFileLoader;
import dorlavex.common.RawBitmap;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CSkybox {
    /**
     * Global switch read by every instance; when it is false, Draw returns false without touching
     * device state.
     */
    public static boolean Show = true;
    CTerrainEngine TerrainEngine = null;
    /**
     * Bitmaps delivered by DataCallback, one per URL in Init's order; Draw converts them into
     * Textures and then sets this back to null.
     */
    RawBitmap[] Imgs = null;
    /**
     * Created lazily in Draw; entry i textures the i-th group of six vertices in the cube buffer,
     * and DeInit releases them all.
     */
    TEXTURE[]	Textures = null;
    VERTEXBUFFER pVertexBuffer = null;
    CTerrainEngine.CDefaultDrawShader SkyShader = null;

    CSkybox(CTerrainEngine TerrainEngine) {
        this.TerrainEngine = TerrainEngine;
    }

    /**
     * The fetch runs through a callback, so Draw keeps returning false until the bitmaps are
     * stored. The fixed order of the six URLs decides which cube face each image lands on in Draw.
     */
    void Init(String IP, long Port) {
        String[] Urls = new String[] {
                "http://" + IP + ":" + String.valueOf(Port) + "/resource?type=SKYBOX&name=SKYBOX_FRONT",
                "http://" + IP + ":" + String.valueOf(Port) + "/resource?type=SKYBOX&name=SKYBOX_RIGHT",
                "http://" + IP + ":" + String.valueOf(Port) + "/resource?type=SKYBOX&name=SKYBOX_LEFT",
                "http://" + IP + ":" + String.valueOf(Port) + "/resource?type=SKYBOX&name=SKYBOX_BACK",
                "http://" + IP + ":" + String.valueOf(Port) + "/resource?type=SKYBOX&name=SKYBOX_BOTTOM",
                "http://" + IP + ":" + String.valueOf(Port) + "/resource?type=SKYBOX&name=SKYBOX_TOP" };
        CFileLoader.FILELOADER_DATA[] Types = new CFileLoader.FILELOADER_DATA[] {
                CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB,
                CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB,
                CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB,
                CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB,
                CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB,
                CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB };
        TerrainEngine.TerrainView.FileLoader_GetData(Urls, Types, new DataCallback(this), null, false);

        // A shader assigned before Init is kept; the engine's default shader is used only when
        // none is set.
        if (SkyShader == null) {
            SkyShader = TerrainEngine.DefaultShader;
        }
    }

    /**
     * Imgs is not touched here, and Draw has already nulled it after converting, so a Draw after
     * DeInit returns false until a new callback delivers bitmaps; the vertex buffer is simply
     * rebuilt on that draw.
     */
    void DeInit() {
        if (Textures != null) {
            for(int i=0;i < Textures.length;i++) {
                if (Textures[i] != null) {
                    Textures[i].Release();
                    Textures[i] = null;
                }
            }
            Textures = null;
        }
        if (pVertexBuffer != null) {
            pVertexBuffer.Release();
            pVertexBuffer = null;
        }
    }

    /**
     * Returns true only when the cube was drawn. Alpha fades the whole sky through the constant
     * color, and 0 skips drawing entirely.
     */
    boolean Draw(DEVICE Device, Geo3DFrustum Frustum, boolean IsSpherical, float Alpha) {
        if (!Show) {
            return false;
        }

        if (Alpha == 0.0f) {
            return false;
        }

        if (Imgs == null && Textures == null) {
            return false;
        }

        // Textures are created here through the Device passed to Draw, not in the callback. New
        // Imgs are ignored while Textures exists, and a null bitmap leaves its texture slot null.
        if (Imgs != null && Textures == null) {
            Textures = new TEXTURE[Imgs.length];
            for(int i=0;i < Imgs.length;i++) {
                if (Imgs[i] != null) {
                    Textures[i] = Device.CreateTexture(Imgs[i]);
                    Textures[i].SetAddress(3, 3);
                    Textures[i].SetFilter(2, 2);
                }
            }
            Imgs = null;
        }

        // Built once and reused: 6 faces × 2 triangles × 3 vertices = 36 vertices in a unit cube
        // from -0.5 to 0.5, all with white, opaque vertex color.
        if (pVertexBuffer == null) {
            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(6 * 6, 81);
            VERTEX vertex = new VERTEX();
            vertex.r = 255.0f;
            vertex.g = 255.0f;
            vertex.b = 255.0f;
            vertex.a = 255.0f;

            {
                // Vertices 0–5 lie in the plane y = +0.5, 6–11 in x = +0.5, 12–17 in x = -0.5,
                // 18–23 in y = -0.5, 24–29 in z = -0.5 and 30–35 in z = +0.5. Draw's loop
                // therefore pairs these groups with the FRONT, RIGHT, LEFT, BACK, BOTTOM and TOP
                // images, in that order.
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(0, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(1, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(2, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(3, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(4, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(5, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(6, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(7, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(8, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(9, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(10, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(11, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(12, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(13, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(14, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(15, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(16, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(17, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(18, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(19, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(20, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(21, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(22, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(23, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(24, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(25, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(26, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(27, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(28, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = -0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(29, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(30, vertex);
                vertex.x = -0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(31, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(32, vertex);
                vertex.x = -0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 0.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(33, vertex);
                vertex.x = 0.5f;
                vertex.y = 0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 1.0f;
                VertexArray.Set(34, vertex);
                vertex.x = 0.5f;
                vertex.y = -0.5f;
                vertex.z = 0.5f;
                vertex.u1 = 1.0f;
                vertex.v1 = 0.0f;
                VertexArray.Set(35, vertex);
            }
            byte[] Buffer = VertexArray.Detach();
            // The format code 81 must match the one given to VertexArray.Init, because it fixes
            // the 24-byte layout that the attribute pointers below read.
            pVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 81, Buffer);
        }

        if (pVertexBuffer != null) {
            // Places the cube's half-width one fifth of the way from near to far. Example: znear 1
            // and zfar 101 give Dist 21, so the corners sit at √3 × 21 ≈ 36.4, which the next
            // check finds between the two planes.
            double Dist = Frustum.znear + (Frustum.zfar - Frustum.znear) / 5;
            double ScaleVal = Math.sqrt(3) * Dist;
            // This only warns; drawing still goes ahead when the corner distance falls outside the
            // depth range.
            if (ScaleVal < Frustum.znear || ScaleVal > Frustum.zfar) {
                dorlavex.common.Utility.alert("Error", "CSkyBox.prototype.Draw err1");
            }
            // the cube spans -0.5..0.5, so scale by Dist / 0.5
            Dist = Dist / 0.5;


            // wm is kept so the caller's matrix can be restored after drawing, while NewMat
            // becomes world × scale, plus the rotations below.
            Matrix4 wm = Device.GetWorldMatrix();
            Matrix4 sm = new Matrix4();
            sm.setScale((float)Dist,(float)Dist,(float)Dist);
            Matrix4 NewMat = new Matrix4(wm);
            NewMat.multiply(sm);

            // Orients the cube by the look line from vt (Geo3DPoint's default constructor) to the
            // camera position. rLon is the line's angle out of the xy-plane, and rLat is its
            // direction within that plane; the y < 0 branch maps the asin result onto the other
            // half of the circle.
            if (IsSpherical) {
                Geo3DPoint vf = new Geo3DPoint(Frustum.Pos);
                Geo3DPoint vt = new Geo3DPoint();
                Geo3DPoint LookLine = new Geo3DPoint(vf);
                LookLine.SubSelf(vt);
                Geo3DPoint nl = new Geo3DPoint(LookLine);
                nl.Normalize();
                // Example: nl = (0.6, 0, 0.8) gives asin(0.8) ≈ 53.13°, so the x-rotation below is
                // 90 − 53.13 ≈ 36.87°.
                double rLon = Math.asin(nl.z);
                rLon = rLon * DEFINE.RADTODEG;
                nl.z = 0;
                nl.Normalize();
                double rLat = DEFINE.PIDIV2 - Math.asin(nl.x);
                if (nl.y < 0) {
                    rLat = DEFINE.PI2 - rLat;
                }
                rLat = rLat * DEFINE.RADTODEG;

                Matrix4 rzm = new Matrix4();
                // Each multiply appends on the right, so vertices are rotated about x first, then
                // about z, then scaled, and finally the caller's world transform applies.
                rzm.setRotate((float)(rLat + 90.0),0,0,(float)1.0);
                NewMat.multiply(rzm);
                Matrix4 rxm = new Matrix4();
                rxm.setRotate((float)(90.0 - rLon),(float)1.0,(float)0.0,(float)0.0);
                NewMat.multiply(rxm);
            }
            Device.SetWorldMatrix(NewMat);
            // Culling is off because the camera sits inside the cube and sees the inner sides of
            // the faces.
            Device.SetCullType(ENUM_CULL_TYPE.NONE);
            Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);
            // Color comes only from the texture, while alpha comes only from this constant
            // (TFACTOR), so Alpha fades every face evenly.
            Device.SetConstColor(0, new GLCOLOR(1.0f, 1.0f, 1.0f, Alpha));
            Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
            Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);
            Device.EnableAlphaBlend(true);
            // With depth test and depth writes off, the sky neither hides other geometry nor is
            // hidden by it through the depth buffer; only draw order decides what covers it.
            Device.EnableDepthTest(false);
            Device.EnableDepthWritable(false);
            Device.EnableLight(false);
            Device.BindVertexBuffer(pVertexBuffer);

            SkyShader.UseProgram();

            // A stride of 24 bytes covers one vertex of format 81: position floats at 0, color at
            // 12 and texture coordinate at 16.
            int Offset = 0;
            // 0 >> position(x,y,z)
            SkyShader.VertexAttribPointer(
                    SkyShader.AttribLocations.get("Input_p"),
                    3, GLES30.GL_FLOAT, false, 24, Offset);
            Offset += 12;

            // 1 >> color(r,g,b,a)
            SkyShader.VertexAttribPointer(
                    SkyShader.AttribLocations.get("Input_color"),
                    4, GLES30.GL_UNSIGNED_BYTE, true, 24, Offset);
            Offset += 4;

            // 2 >> texture coord 1   (u,v)
            SkyShader.VertexAttribPointer(
                    SkyShader.AttribLocations.get("Input_tp1"),
                    2, GLES30.GL_FLOAT, false, 24, Offset);

            SkyShader.UseProgram();

            // Each pass draws one face: six vertices starting at i × 6, textured with Textures[i],
            // so the loop reads six texture entries.
            for(int i = 0;i < 6;i++) {
                Device.BindTexture(0, Textures[i]);
                Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLES, i * 6, 6);
            }

            // Only the world matrix and the stage-0 alpha op are put back here; the blend, depth,
            // cull and light settings made above stay in effect for the next draw.
            Device.SetWorldMatrix(wm);
            Device.SetAlphaOp(0, ENUM_TSS_OP.DISABLE);
            return true;
        }

        return false;
    }

    /**
     * Receives the loader's result for Init's request and only stores the bitmaps, leaving all GPU
     * work to Draw.
     */
    class DataCallback implements CFileLoader.CFileLoaderCallback {
        CSkybox Skybox = null;

        DataCallback(CSkybox Skybox) {
            this.Skybox = Skybox;
        }

        @Override
        public void FileLoader_Callback(Object Data, Object Obj) {
            // Data is cast to an Object[] with one entry per requested URL; null entries stay null
            // in Imgs.
            Object[] Buffer = (Object[])Data;

            Skybox.Imgs = new RawBitmap[Buffer.length];
            for(int i = 0;i < Buffer.length;i++) {
                if (Buffer[i] != null) {
                    Skybox.Imgs[i] = (RawBitmap)Buffer[i];
                }
            }
        }
    }
}
