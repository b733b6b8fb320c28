package com.norrino;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of GLES20: GL calls are no-ops under Robolectric, so the uploads, mipmap generation
 * and deletions are recorded as text to be compared.
 */
@Implements(GLES20.class)
public class RecordingGLES20 {

	public static final List<String> calls = new ArrayList<String>();

	/** Records "etc1 level width height size firstByte", the first byte being at the buffer's position. */
	@Implementation
	protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
			int border, int imageSize, Buffer data) {
		calls.add("etc1 " + level + " " + width + " " + height + " " + imageSize + " " + ((ByteBuffer) data).get(data.position()));
	}

	/** Records "alpha width height remainingBytes". */
	@Implementation
	protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
			int border, int format, int type, Buffer pixels) {
		if (internalformat == GLES20.GL_ALPHA && format == GLES20.GL_ALPHA) {
			calls.add("alpha " + width + " " + height + " " + pixels.remaining());
		}
	}

	@Implementation
	protected static void glGenerateMipmap(int target) {
		calls.add("generateMipmap");
	}

	@Implementation
	protected static void glDeleteTextures(int n, int[] textures, int offset) {
		calls.add("delete " + textures[offset]);
	}
}
