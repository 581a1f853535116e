/*
 * Draws one textured rectangle with a small OpenGL ES 2 shader pair, sampling the texture whose id
 * is passed in. The constructor compiles and links the shaders and fills direct, native-order
 * buffers with corners, texture coordinates and indices. draw then binds the texture, points the
 * attributes at those buffers, uploads the matrix and issues the draw. Both make GL calls, so they
 * must run on a thread with a current GL context.
 */
package it.app3.android.ar.gl.camera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DirectVideo {

	private final String vertexShaderCode = "uniform mat4 projection_matrix;\n"
			+ "attribute vec3 vertex;\n" + "attribute vec2 tex_coord_0;\n"
			+ "varying vec2 tex;\n" + "void main()\n" + "{\n"
			+ "    gl_Position = projection_matrix * vec4(vertex, 1.0);\n"
			+ "    tex = tex_coord_0;\n" + "}\n";

	private final String fragmentShaderCode = "precision mediump float;"
			+ "uniform sampler2D texture_unit_0;\n" + "varying vec2 tex;\n"
			+ "void main()\n"
			+ "{\n" + "    vec4 texel = texture2D(texture_unit_0, tex);\n"
			+ "    gl_FragColor = texel;\n" + "}";

	private float w = 0.75f;
	private float h = 1;

	/**
	 * Four corners, three floats each, with x at ±w and y at ±h.
	 */
	private float v[] = new float[] { w, h, 0.0f, -w, h, 0.0f, -w, -h, 0.0f, w,
			-h, 0.0f };

	/**
	 * One u,v pair per corner in the same order as v.
	 */
	private float vt[] = new float[] { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,
			1.0f, 1.0f };

	private float videoTextureRatio;

	/**
	 * Two triangles, 0-1-2 and 0-2-3, sharing the 0-2 diagonal to cover the rectangle.
	 */
	private short f[] = new short[] { 0, 1, 2, 0, 2, 3 };

	private int videoTextureId;

	private FloatBuffer v_buf;
	private ShortBuffer f_buf;
	private FloatBuffer vt_buf;

	public DirectVideo(int videoTextureId) {

		this.videoTextureId = videoTextureId;

		int vertexShader = CameraGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
				vertexShaderCode);

		int fragmentShader = CameraGLRenderer.loadShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

		programId = GLES20.glCreateProgram();

		GLES20.glAttachShader(programId, vertexShader);
		GLES20.glAttachShader(programId, fragmentShader);

		GLES20.glLinkProgram(programId);

		// Four bytes per float; GL reads native byte order from direct buffers.
		ByteBuffer vbb = ByteBuffer.allocateDirect(v.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		v_buf = vbb.asFloatBuffer();
		v_buf.put(v);
		v_buf.position(0);

		// Two bytes per short index, matching GL_UNSIGNED_SHORT in draw.
		ByteBuffer fbb = ByteBuffer.allocateDirect(f.length * 2);
		fbb.order(ByteOrder.nativeOrder());
		f_buf = fbb.asShortBuffer();
		f_buf.put(f);
		f_buf.position(0);

		ByteBuffer vtbb = ByteBuffer.allocateDirect(vt.length * 4);
		vtbb.order(ByteOrder.nativeOrder());
		vt_buf = vtbb.asFloatBuffer();
		vt_buf.put(vt);
		vt_buf.position(0);

	}

	private int programId;

	public void draw(float[] mvpMatrix) {

		GLES20.glUseProgram(programId);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, videoTextureId);

		int vertex = GLES20.glGetAttribLocation(programId, "vertex");
		GLES20.glEnableVertexAttribArray(vertex);
		// The stride of 12 is three floats of 4 bytes.
		GLES20.glVertexAttribPointer(vertex, 3, GLES20.GL_FLOAT, false, 12,
				v_buf);

		int tex_coord_0 = GLES20.glGetAttribLocation(programId, "tex_coord_0");
		GLES20.glEnableVertexAttribArray(tex_coord_0);
		// The stride of 8 is two floats of 4 bytes.
		GLES20.glVertexAttribPointer(tex_coord_0, 2, GLES20.GL_FLOAT, false, 8,
				vt_buf);

		GLES20.glUniformMatrix4fv(
				GLES20.glGetUniformLocation(programId, "projection_matrix"), 1,
				false, mvpMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, f.length,
				GLES20.GL_UNSIGNED_SHORT, f_buf);

		GLES20.glDisableVertexAttribArray(vertex);
		GLES20.glDisableVertexAttribArray(tex_coord_0);

	}
}
