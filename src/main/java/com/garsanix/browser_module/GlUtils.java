/*
 * Creates textures, builds the two column-major 4x4 matrices the default vertex shader uses, keeps
 * quad geometry in direct buffers, and compiles and links shader programs while caching their
 * locations. A draw needs a current GL context, a ShaderProgram made active by enable(), and the
 * texture bound to unit 0. drawQuad then points the attributes at the Quad's buffers, uploads both
 * matrices and issues one indexed draw.
 */
package com.garsanix.browser_module;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlUtils {

	/**
	 * Binds the new name to target with clamp-to-edge wrapping and nearest filtering. Only
	 * GL_TEXTURE_2D gets uninitialized RGBA storage, so for other targets width and height are
	 * ignored. Returns 0 if no name was generated; otherwise the texture is left bound.
	 */
	public static int createTexture(int target, int width, int height)
	{
		int[] textureHandle = new int[1];
		GLES20.glGenTextures (1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			Log.e("sdf", "Failed to create texture");
			return 0;
		}

		GLES20.glBindTexture(target, textureHandle[0]);
		GLES20.glTexParameterf (target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf (target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf (target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf (target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		if (target == GLES20.GL_TEXTURE_2D)
		{
			GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		}

		return textureHandle[0];
	}

	/**
	 * Keeps x and y, sets w to (z - near) / (far - near) and scales z so that after the divide
	 * depthStart maps to -1 and depthEnd to +1. Example: near 1, far 11, depthStart 2, depthEnd 6
	 * give a33 0.15 and a34 -0.4, so z 2 yields -0.1 / 0.1 = -1 and z 6 yields 0.5 / 0.5 = 1.
	 */
	public static void buildOrthoMatrix (float near, float far, float depthStart, float depthEnd, float[] outMatrix)
	{
		float deltaZ = far - near;
		float inverseDeltaZ = 1 / deltaZ;
		float a33 = (depthEnd + depthStart - 2 * near) / ((depthEnd - depthStart) * deltaZ);
		float a34 = (near - depthStart - depthStart * a33 * deltaZ) * inverseDeltaZ;
		float a43 = inverseDeltaZ;
		float a44 = -near * inverseDeltaZ;

		outMatrix[0] = 1;		outMatrix[4] = 0;		outMatrix[8] = 0;		outMatrix[12] = 0;
		outMatrix[1] = 0;		outMatrix[5] = 1;		outMatrix[9] = 0;		outMatrix[13] = 0;
		outMatrix[2] = 0;		outMatrix[6] = 0;		outMatrix[10] = a33;	outMatrix[14] = a34;
		outMatrix[3] = 0;		outMatrix[7] = 0;		outMatrix[11] = a43;	outMatrix[15] = a44;
	}

	/**
	 * Scales normalized x and y by the quad's share of the viewport and moves them to the quad's
	 * center. Example: offsetX 100, quadWidth 200, width 800 give center 0.25 * 2 - 1 = -0.5 and x
	 * scale 0.25. scale multiplies only that center offset, not the size.
	 */
	public static void buildViewportMatrix (int offsetX, int offsetY, int quadWidth, int quadHeight,
											int targetViewportWidth, int targetViewportHeight,
											float scale, float[] outViewportMatrix)
	{
		float controlX = ((offsetX + quadWidth * 0.5f) / targetViewportWidth) * 2.0f - 1.0f;
		float controlY = ((offsetY + quadHeight * 0.5f) / targetViewportHeight) * 2.0f - 1.0f;

		// scale the quad center offset
		controlX *= scale;
		controlY *= scale;

		outViewportMatrix[0] = quadWidth / (float)targetViewportWidth;	outViewportMatrix[4] = 0;												outViewportMatrix[8] = 0;		outViewportMatrix[12] = controlX;
		outViewportMatrix[1] = 0;										outViewportMatrix[5] = quadHeight / (float)targetViewportHeight;		outViewportMatrix[9] = 0;		outViewportMatrix[13] = controlY;
		outViewportMatrix[2] = 0;										outViewportMatrix[6] = 0;												outViewportMatrix[10] = 1;		outViewportMatrix[14] = 0;
		outViewportMatrix[3] = 0;										outViewportMatrix[7] = 0;												outViewportMatrix[11] = 0;		outViewportMatrix[15] = 1;
	}

	public static void drawQuad (Quad quad,
								 float[] transformationMatrix, float[] viewportMatrix,
								 ShaderProgram program,
								 boolean flipTexCoords)
	{
		// Strides are in bytes: 12 for three floats and 8 for two. The uniform uploads below go to
		// whichever program is current, so enable() must come first.
		GLES20.glVertexAttribPointer(program.positionLocation, 3, GLES20.GL_FLOAT, false, 12, quad.positionBuffer);

		if (flipTexCoords)
			GLES20.glVertexAttribPointer(program.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, quad.flippedTexCoordBuffer);
		else
			GLES20.glVertexAttribPointer(program.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, quad.texCoordBuffer);

		GLES20.glUniformMatrix4fv(program.transformationLocation, 1, false, transformationMatrix, 0);
		GLES20.glUniformMatrix4fv(program.viewportLocation, 1, false, viewportMatrix, 0);

		// Six indices form two triangles sharing the 0-2 diagonal.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, quad.indices.length, GLES20.GL_UNSIGNED_SHORT, quad.indexBuffer);
	}

	/**
	 * Each instance gets its own copies of the arrays below, so the constructor's scaling affects
	 * no other Quad.
	 */
	static public class Quad
	{
		private float width;
		private float height;
		/**
		 * Counter-clockwise corners: top-left, bottom-left, bottom-right, top-right, on z = -1.
		 */
		private float[] positions = new float[] {
				-1.0f,  1.0f, -1.0f,
				-1.0f, -1.0f, -1.0f,
				 1.0f, -1.0f, -1.0f,
				 1.0f,  1.0f, -1.0f,
		};
		/**
		 * The top-left corner gets (0, 0), so v grows downward; the flipped set swaps v for a
		 * mirrored image.
		 */
		private float[] texCoords = new float[] {
				0.0f,  0.0f,
				0.0f,  1.0f,
				1.0f,  1.0f,
				1.0f,  0.0f,
		};
		private float[] flippedTexCoords = new float[] {
				0.0f,  1.0f,
				0.0f,  0.0f,
				1.0f,  0.0f,
				1.0f,  1.0f,
		};
		private short[] indices = new short[] {0, 1, 2, 0, 2, 3};
		private FloatBuffer positionBuffer;
		private FloatBuffer texCoordBuffer;
		private FloatBuffer flippedTexCoordBuffer;
		private ShortBuffer indexBuffer;

		/**
		 * width and height act as half-extents: width 3 spans x from -3 to 3, and z ends at
		 * -spaceScale.
		 */
		public Quad(float width, float height, float spaceScale)
		{
			this.width = width;
			this.height = height;

			// change dimensions of CCW quad, that ranges from -1 to +1 - multiply with scaling factors
			for (int i = 0; i < positions.length; i += 3)
			{
				positions[i] *= width;
				positions[i + 1] *= height;
				positions[i + 2] *= spaceScale;
			}

			// GL reads vertex data straight from this memory, hence direct native-order buffers;
			// position(0) rewinds after put so reading starts at the first element.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(positions.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			positionBuffer = byteBuffer.asFloatBuffer();
			positionBuffer.put(positions);
			positionBuffer.position(0);

			byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			texCoordBuffer = byteBuffer.asFloatBuffer();
			texCoordBuffer.put(texCoords);
			texCoordBuffer.position(0);

			byteBuffer = ByteBuffer.allocateDirect(flippedTexCoords.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			flippedTexCoordBuffer = byteBuffer.asFloatBuffer();
			flippedTexCoordBuffer.put(flippedTexCoords);
			flippedTexCoordBuffer.position(0);

			byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
			byteBuffer.order(ByteOrder.nativeOrder());
			indexBuffer = byteBuffer.asShortBuffer();
			indexBuffer.put(indices);
			indexBuffer.position(0);
		}

		public float getWidth ()
		{
			return width;
		}

		public float getHeight ()
		{
			return height;
		}
	}

	static public class ShaderProgram
	{
		/**
		 * Logs the info log on failure and returns the shader handle either way.
		 */
		static public int compileShader (int type, String code)
		{
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, code);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0)
			{
				Log.e("sdf", "Errors occurred while compiling shader:\n" + GLES20.glGetShaderInfoLog(shader));
			}
			return shader;
		}

		/**
		 * Fills the given object in place. A null vertexShaderCode selects the built-in shader,
		 * which divides by w, applies the viewport matrix in normalized space, then multiplies w
		 * back so the GPU's own divide gives the placed position.
		 */
		static public ShaderProgram linkProgram (ShaderProgram program, String vertexShaderCode, String fragmentShaderCode)
		{
			program.vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode != null ? vertexShaderCode :
					"attribute vec3 aPosition;" +
							"attribute vec2 aTexCoord;" +
							"uniform mat4 uTransformationMatrix;" +
							"uniform mat4 uViewportMatrix;" +
							"varying vec2 vTexCoord;" +
							"void main() {" +
							"  float w;" +
							"  vec4 transformedPosition = uTransformationMatrix * vec4(aPosition, 1.0);" +
							"  w = transformedPosition.w;" +
							"  transformedPosition = transformedPosition / w;" +
							"  transformedPosition = uViewportMatrix * transformedPosition;" +
							"  gl_Position = transformedPosition * w;" +
							"  vTexCoord = aTexCoord;" +
							"}");

			program.fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

			program.programHandle = GLES20.glCreateProgram();
			GLES20.glAttachShader(program.programHandle, program.vertexShaderHandle);
			GLES20.glAttachShader(program.programHandle, program.fragmentShaderHandle);
			GLES20.glLinkProgram(program.programHandle);

			// A name the linked program does not use yields -1.
			program.positionLocation = GLES20.glGetAttribLocation(program.programHandle, "aPosition");
			program.texCoordLocation = GLES20.glGetAttribLocation(program.programHandle, "aTexCoord");
			program.transformationLocation = GLES20.glGetUniformLocation(program.programHandle, "uTransformationMatrix");
			program.viewportLocation = GLES20.glGetUniformLocation(program.programHandle, "uViewportMatrix");
			program.textureLocation = GLES20.glGetUniformLocation(program.programHandle, "uTexture");

			return program;
		}

		static public ShaderProgram createProgram (String vertexShaderCode, String fragmentShaderCode)
		{
			return linkProgram(new ShaderProgram(), vertexShaderCode, fragmentShaderCode);
		}

		static public ShaderProgram createDefaultProgram (boolean externalTexture)
		{
			// The newline after #extension is required because a preprocessor directive must end
			// its own line; the rest of each source is one line.
			return createProgram(null, externalTexture ?
					"#extension GL_OES_EGL_image_external : require\n" +
							"precision mediump float;" +
							"varying vec2 vTexCoord;" +
							"uniform samplerExternalOES uTexture;" +
							"void main() {" +
							"  gl_FragColor = texture2D(uTexture, vTexCoord);" +
							"}" : "precision mediump float;" +
					"varying vec2 vTexCoord;" +
					"uniform sampler2D uTexture;" +
					"void main() {" +
					"  gl_FragColor = texture2D(uTexture, vTexCoord);" +
					"}");
		}

		public int vertexShaderHandle;
		public int fragmentShaderHandle;
		public int programHandle;

		public int positionLocation;
		public int texCoordLocation;
		public int transformationLocation;
		public int viewportLocation;
		public int textureLocation;

		public void enable ()
		{
			GLES20.glUseProgram(programHandle);
			GLES20.glEnableVertexAttribArray(positionLocation);
			GLES20.glEnableVertexAttribArray(texCoordLocation);
			GLES20.glUniform1i(textureLocation, 0);		// we will use same texture sampler bound to 0 slot all the time
		}

		/**
		 * The program itself stays current.
		 */
		public void disable ()
		{
			GLES20.glDisableVertexAttribArray(positionLocation);
			GLES20.glDisableVertexAttribArray(texCoordLocation);
		}
	}
}
