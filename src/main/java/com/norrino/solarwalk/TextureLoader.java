/*
 * Reads ETC1-compressed PVR texture files from a URL, drops mipmap levels wider than a requested
 * size, and uploads the rest into a GLES 2.0 texture, reporting each step to Unity through
 * UnitySendMessage. Loading takes two steps. LoadTextureData reads the file, either on the
 * caller's thread or on a background thread, and sends a data message with the kept size.
 * LoadTexture then uploads that pending header and sends a texture message, so it must be called
 * from a thread with a current GL context. Synchronous and asynchronous loads keep separate
 * pending headers, so one of each can be outstanding, and both callback targets must be set before
 * loading starts.
 */
package com.norrino.solarwalk;

import android.opengl.GLES20;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * All pending state lives in one shared instance, which callers reach through instance().
 */
class TextureLoader {
	
	// Singleton pattern
	
	private static TextureLoader m_instance = null;
	
	/**
	 * Creates the instance lazily on the first call, without any locking.
	 */
	public static TextureLoader instance() {
		
		if(m_instance == null) {
			m_instance = new TextureLoader();
		}
		
		return m_instance;
	}
	
	private TextureLoader() {
	}
	
	/**
	 * Pending headers from the last successful read in each mode; each stays set until LoadTexture
	 * uploads it or Reset clears it.
	 */
	private PVRDataFormat m_headerSync;
	private PVRDataFormat m_headerAsync;
	
	/**
	 * Non-null from the start of an asynchronous read until its hand-back on the UI thread has
	 * run.
	 */
	private Thread m_readingThread = null;
	
	/**
	 * Unity game object and method that receive the "width height 0 mode" data message, where mode
	 * is 1 for a synchronous read and 0 for an asynchronous one.
	 */
	private String m_dataCallbackGameObject;
	private String m_dataCallbackFunction;
	
	/**
	 * Unity target of the message sent after each upload; its argument is "1" for the synchronous
	 * header and "0" for the asynchronous one.
	 */
	private String m_textureCallbackGameObject;
	private String m_textureCallbackFunction;
	
	public int m_pictureSize;
	
	public boolean m_hasAlpha;
	
	/**
	 * Probes the URL by opening and then closing a stream. A missing file returns false without
	 * logging, while any other failure is logged before false is returned.
	 */
	public boolean FileExists(String texPath) {
		
		try {
			
			URL url = new URL(texPath);
			
			InputStream is = url.openStream();
			
			is.close();
			
			return is != null;
			
		} catch (FileNotFoundException e) {
			
			return false;
			
		} catch (Exception e) {
			
			Log.e("JAVA file exists exception", e.getLocalizedMessage());
			
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Path of the most recent LoadTextureData request, with ".pvr" appended.
	 */
	private String m_texPath;
	
	/**
	 * Parses the header, skips leading mipmap levels wider than altMinSize, reads the remaining
	 * levels into memory and stores the adjusted header as the pending header for the chosen mode.
	 * Any exception, such as a bad URL, a short stream or a negative remaining size, is logged and
	 * returns false without touching either pending header.
	 */
	public boolean ReadTextureData(String texPath, int altMinSize, boolean isSynchronous) {
		
		try {
			
			URL url = new URL(texPath);
			
			DataInputStream is = new DataInputStream(url.openStream());

			// Read pvr header
			
			int headerSize = 13 * 4;
			
			// The header is thirteen 4-byte ints, read in this order by the PVRDataFormat
			// constructor.
			byte[] headerData = new byte[headerSize];
			
			is.readFully(headerData);
						
            ByteBuffer buffer = ByteBuffer.wrap(headerData);
            
            // The order must be set before asIntBuffer, because the int view takes the byte order
            // in effect when it is created.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            
            IntBuffer int_buffer = buffer.asIntBuffer();
            
            PVRDataFormat header = new PVRDataFormat(int_buffer);
            
            // Check skip mipmap levels
            
            int mipmapsDataSize = header.dataLength;

			int width = header.width;
			int height = header.height;
			int skipped_mipmaps = 0;
			int texoffset = 0;
			
			// Each pass drops one level, sized at 8 bytes per 4x4 block with both dimensions
			// rounded up to whole blocks. For example, with a 1024x1024 file and altMinSize 256,
			// the first pass counts 256*256*8 = 524288 bytes and the second 128*128*8 = 131072.
			// Width is then 256, so the loop stops with texoffset 655360 and two levels skipped.
			while( width > altMinSize && header.numMipmaps > skipped_mipmaps ) {				
				
				int mipmapSize = ((width + 3) / 4) * ((height + 3) / 4) * 8;

				texoffset += mipmapSize;
				
				skipped_mipmaps++;
				
				width /= 2;
				height /= 2;
			}
			
			// This is the byte count left after the skipped levels; if it goes negative, the array
			// allocation throws and the read fails.
			mipmapsDataSize -= texoffset;
			
			byte[] textureData = new byte[mipmapsDataSize];
			
            // The stream sits just past the header here, so skipping texoffset bytes lands on the
            // first kept level.
            is.skipBytes(texoffset);
			
			is.readFully(textureData);
			
			is.close();
			
			// The header now describes only the kept levels, so LoadTexture can upload from the
			// start of textureData.
			header.width = width;
			header.height = height;
			header.numMipmaps -= skipped_mipmaps;
			header.dataLength = mipmapsDataSize;

			header.textureData = ByteBuffer.wrap(textureData);
			
			if (isSynchronous) {
				
				m_headerSync = header;
				
			} else {
				
				m_headerAsync = header;
			}
					
			return true;
			
		} catch (Exception e) {
			
			Log.e("JAVA read texture data exception", e.toString());
			
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Returns the height of the pending header for the given mode, so a successful read in that
	 * mode must come first.
	 */
	public int GetPictureSize(boolean isSynchronous) {
		
		return isSynchronous ? m_headerSync.height : m_headerAsync.height;
	}
	
	/**
	 * Returns the alpha bitmask field of the pending header for the given mode.
	 */
	public int GetAlpha(boolean isSynchronous) {
		
		return isSynchronous ? m_headerSync.bitmaskAlpha : m_headerAsync.bitmaskAlpha;
	}
	
	/**
	 * A synchronous call reads the file and sends the data message before returning. An
	 * asynchronous call starts a background read and returns true at once, before anyone knows
	 * whether the read will succeed.
	 */
	public boolean LoadTextureData(String texPathNoExt, final int altMinSize,  boolean isSynchronous) {
		
		// Only one asynchronous load may be pending: from the start of its read until its hand-back,
		// and after that while m_headerAsync stays set, until LoadTexture or Reset clears it.
		if (isSynchronous == false && (m_headerAsync != null || m_readingThread != null)) {
			
			Log.e("NativeLoader", "JavaReadTextureData return false");
			
			return false;
		}
		
		m_texPath = texPathNoExt + ".pvr";
		
		// The background read keeps its own path, whatever later calls set.
		final String texPath = m_texPath;
		
		if (isSynchronous) {
			
			// A failed synchronous read sends no data message.
			if (!ReadTextureData(texPath, altMinSize, true)) {
				
				return false;
			}
			
			PVRDataFormat header = m_headerSync;
			
			// A synchronous 256x256 result, for example, sends "256 256 0 1".
			UnityPlayer.UnitySendMessage(m_dataCallbackGameObject , m_dataCallbackFunction, header.width + " " + header.height + " 0 1");
    		
		} else {
			
		    m_readingThread = new Thread("ReadTextureDataThread") {
		        public void run() {
		        	
		        	ReadTextureData(texPath, altMinSize, false);
		        	
		        	// The result is handed back on the UI thread. m_readingThread is cleared
		        	// there, so Reset refuses to run until this point. A failed read leaves
		        	// m_headerAsync null and sends nothing.
		        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							m_readingThread = null;
							
							PVRDataFormat header = m_headerAsync;
							
							if (header == null) {
								
								return;
							}
							
							UnityPlayer.UnitySendMessage(m_dataCallbackGameObject , m_dataCallbackFunction, header.width + " " + header.height + " 0 0");
							
						}
					});					
		        }
		    };
		    
		    m_readingThread.start();
		}
		
		return true;		
	}
	
	/**
	 * Uploads the pending header for the chosen mode into texHandle, clears that header and sends
	 * the texture message. It requires a prior successful read in that mode.
	 */
	public boolean LoadTexture(int texHandle, boolean isMipmaps, boolean isSync) {
		
		// Bind buffers
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Unit 0 is made active so that the bind below applies to it.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texHandle);		
		
		// Set parameters
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);				
		
		// Load texture data
		
		PVRDataFormat header = isSync ? m_headerSync : m_headerAsync;

		int texheight = header.height;
		int texwidth = header.width;

		// A file with no extra levels is uploaded as level 0, with its size computed from width
		// and height rather than taken from dataLength. For example, 256x256 gives 64*64*8 = 32768
		// bytes.
		if (header.numMipmaps == 0) {
			
			int size = (((texwidth + 3) / 4) * ((texheight + 3) / 4)) * 8;

			GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, GL_ETC1_RGB8_OES, texwidth, texheight, 0, size, header.textureData.position(0));
			
			// When mipmaps are requested, glGenerateMipmap builds the lower levels from the
			// uploaded level 0.
			if (isMipmaps) {
				
				GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
				
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			}

		} else {
			
			//	Number of mipmap levels to upload
			
			int numMipmapsToLoad = isMipmaps ? header.numMipmaps : 1;
		
				// Byte offset of the current level in textureData; each level directly follows the
				// one before it.
				int offset = 0;

				// Uploads at most two levels, and only level 0 when isMipmaps is false. For
				// example, a 256x256 header uploads level 0 with 32768 bytes at offset 0, then
				// level 1 at 128x128 with 8192 bytes at offset 32768.
				for (int i = 0; i < numMipmapsToLoad && i < 2; i++) {
					
					int size = ((texwidth + 3) / 4) * ((texheight + 3) / 4) * 8;

					// position(offset) returns the same buffer moved to this level, and the GL
					// call reads from that position onward.
					GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, i, GL_ETC1_RGB8_OES, texwidth, texheight, 0, size, header.textureData.position(offset));

					offset += size;

					texwidth = texwidth / 2;
					texheight = texheight / 2;

					// Dimensions are clamped to 1, so the smallest levels still get a nonzero
					// block count.
					if (texwidth == 0) texwidth = 1;
					if (texheight == 0) texheight = 1;
				}
		}
		
		if (isSync) {
			
			m_headerSync = null;
			
		} else {
			
			m_headerAsync = null;
		}
		
		int isSyncInt = 0;
		
		if (isSync) {
			
			isSyncInt = 1;
		}
		
		UnityPlayer.UnitySendMessage(m_textureCallbackGameObject, m_textureCallbackFunction, "" + isSyncInt);
		
		return true;
	}
	
	public boolean Free(int texid) {
	
		int[] texturesToDelete = {texid};
		GLES20.glDeleteTextures(1, texturesToDelete, 0);
		
		// This is true only when no GL error flag is pending.
		return GLES20.glGetError() == GLES20.GL_NO_ERROR; 
	}
	
	/**
	 * Drops both pending headers so that new loads can start. While a background read has not yet
	 * handed back its result, it changes nothing and returns false.
	 */
	public boolean Reset() {
		
		if (m_readingThread != null) {
			
			Log.i("NativeLoader", "JavaTextureReset BAD");
			
			return false;
		}
		
		m_headerAsync = null;
		m_headerSync = null;
		
		return true;
	}
	
	/**
	 * These names must be set before LoadTextureData, because its data messages are sent to them.
	 */
	public void SetDataLoadedCallback(String gameObjectName, String functionName) {
		
		m_dataCallbackGameObject = gameObjectName;
		m_dataCallbackFunction = functionName;
	}
	
	/**
	 * These names must be set before LoadTexture, because its texture message is sent to them.
	 */
	public void SetTextureLoadedCallback(String gameObjectName, String functionName) {
		
		m_textureCallbackGameObject = gameObjectName;
		m_textureCallbackFunction = functionName;
	}
	
	// PVR format
	
	private static final int GL_ETC1_RGB8_OES = 0x8D64; //!< Compressed ETC1 RGB texture

	/**
	 * Holds one parsed PVR header plus the level data kept by ReadTextureData, which rewrites the
	 * size and level fields after skipping levels.
	 */
	class PVRDataFormat {
		
		public ByteBuffer textureData;
		
		/**
		 * Reads thirteen ints from the start of the buffer in fixed file order, then splits flags
		 * into the format byte and single-bit flags. The version field is never set here, and
		 * textureData is filled in later by ReadTextureData.
		 */
		public PVRDataFormat(IntBuffer int_buffer) {
			
            int_buffer.position(0);

            headerLength = int_buffer.get();

            height = int_buffer.get();
            width = int_buffer.get();

            numMipmaps = int_buffer.get();

            flags = int_buffer.get();

            dataLength = int_buffer.get();
            bpp = int_buffer.get();

            bitmaskRed = int_buffer.get();
            bitmaskGreen = int_buffer.get();
            bitmaskBlue = int_buffer.get();
            bitmaskAlpha = int_buffer.get();

            pvrTag = int_buffer.get();

            numSurfs = int_buffer.get();
            
            // The pixel format is the low byte of flags.
            format = flags & 0xff;

            hasMipMaps = (flags & 0x0100) != 0;
            twiddled = (flags & 0x0200) != 0;
            normalMap = (flags & 0x0400) != 0;
            bordered = (flags & 0x0800) != 0;
            cubemap = (flags & 0x1000) != 0;
            falseColorMipMap = (flags & 0x2000) != 0;
            volume = (flags & 0x4000) != 0;
            alpha = (flags & 0x8000) != 0;
            flipped = (flags & 0x10000) != 0;
		}
		
		public int headerLength;
		public int height;
		public int width;
		public int numMipmaps;
		public int flags;
		public int dataLength;
		public int bpp;
		public int bitmaskRed;
		public int bitmaskGreen;
		public int bitmaskBlue;
		public int bitmaskAlpha;
		public int pvrTag;
		public int numSurfs;
		public int format;
		public boolean hasMipMaps;
		public boolean twiddled;
		public boolean normalMap;
		public boolean bordered;
		public boolean cubemap;
		public boolean falseColorMipMap;
		public boolean volume;
		public boolean alpha;
		public boolean flipped;
		public int version;
	}
}
