/*
 * Renders each character of a string with an Android typeface into an alpha-only glyph atlas. It
 * also builds a text descriptor of glyph rectangles, offsets, advances and kerning pairs, and
 * uploads the atlas to OpenGL ES 2.0 as an alpha texture. getTexture first asks the inner
 * FontManager for a job cached on disk under an equal FontDescription. On a miss it lays out and
 * draws the atlas, stores the job in the static table keyed by texture id, and saves it through
 * FontManager. Callers must read width, height and descriptor by texture id before calling
 * loadTexture, because loadTexture removes the job as it uploads it.
 */
package com.norrino.textrendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

public class FontRenderer {
	
	//FIELDS
	//###########################################################
	private Context mContext;
	/**
	 * Built by the constructor with the same context; its cache table is read, pruned and
	 * rewritten right then, so constructing a FontRenderer touches the disk.
	 */
	FontManager manager;
	static FontRenderer instance;
	
	//Used to manage all the rendered fonts
	//when we ask for a font texture, any possible render job is
	//setup and stored here
	private static Hashtable<Integer,FontRendererJob> mRendererJobs;
	/**
	 * The table is static, so every FontRenderer instance shares one table of pending jobs keyed
	 * by texture id, and a later job for the same id replaces the earlier one.
	 */
	public Hashtable<Integer,FontRendererJob> getRendererJobs(){
		if(mRendererJobs == null){
			mRendererJobs = new Hashtable<Integer, FontRenderer.FontRendererJob>();
		}
		
		return mRendererJobs;
	}
	
	//CONSTRUCTORS
	//###########################################################
	
	public FontRenderer(Context context){
		mContext = context;
		manager = new FontManager(context);
		if(mRendererJobs == null){
			mRendererJobs = new Hashtable<Integer, FontRenderer.FontRendererJob>();
		}
	}
	
	//METHODS
	//#############################################################
	
	//implements singleton
	public static FontRenderer getInstance(Context context){
		// Only the first call constructs, so the context passed on any later call is ignored and
		// the instance keeps the first one.
		if(instance == null){
			instance = new FontRenderer(context);
		}
		return instance;
	}
	
	public void getTexture(int textureId, String text, String font, float size){
		
		// The lookup finds a cached job only when FontDescription's equals and hashCode match a
		// stored key; a hit skips rendering and reuses the saved atlas and descriptor.
		FontDescription desc = new FontDescription(size,font,text);
		FontRendererJob job = manager.loadFontByDescription(desc);
		if(job!=null){
			mRendererJobs.put(new Integer(textureId), job);
			return;
		}
		
		// Each char becomes one tile, in text order; a character that repeats gets its own tile
		// and its own char line.
		char[] charArray = text.toCharArray();
		StringBuilder desString = new StringBuilder();
		
		int numberOfChars = charArray.length;
		
		//paint settings for character size and font
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
		paint.setTextSize( size );
		
		String info = String.format("info face=\"%1$s\" size=%2$d bold=0 italic=0 charset=\"\" unicode=0 stretchH=100 smooth=1 aa=1 padding=0,0,0,0 spacing=0,0\n",font, (int)size);
				
		desString.append(info);
		
		float[] charWidths = new float[numberOfChars];
		paint.getTextWidths(charArray, 0, numberOfChars, charWidths);
		
		Rect[] charBounds = new Rect[numberOfChars];
		Rect srcMaxCharSize = new Rect(0,0,0,0);
		
		for(int i=0; i<numberOfChars; i++){
			charBounds[i] = new Rect();
			paint.getTextBounds(charArray, i, 1, charBounds[i]);
			// Starting from an empty rect at the origin, union(x, y) stretches right and bottom to
			// the largest glyph width and height seen. srcMaxCharSize ends as (0,0)-(maxW,maxH),
			// one tile.
			srcMaxCharSize.union(charBounds[i].width(), charBounds[i].height());
		}
		
		srcMaxCharSize.offsetTo(0, 0);
		
        // Estimates the side of a square whose area holds every tile: with 10x20 pixel tiles and
        // 10 chars, sqrt(10*10*20) is 44.7, rounded up to 45.
        float bitmapSizeEstimate = (float)Math.ceil(Math.sqrt((float)(srcMaxCharSize.width()*numberOfChars*srcMaxCharSize.height())));

		// Continuing the example, 45/10 gives 4 tiles per row and 45/20 gives 2 per column. 4*2=8
		// is short of 10, so the first check raises the row count to 5, the second finds 5*2=10
		// enough, and the atlas is 50x40 pixels.
		int tilesPerRow = (int)(bitmapSizeEstimate / srcMaxCharSize.width());
		int tilesPerColumn = (int)(bitmapSizeEstimate / srcMaxCharSize.height());
		if (tilesPerRow * tilesPerColumn < numberOfChars)
			tilesPerRow++;
		if (tilesPerRow * tilesPerColumn < numberOfChars)
			tilesPerColumn++;
		int bitmapWidth = tilesPerRow * srcMaxCharSize.width();
		int bitmapHeight = tilesPerColumn * srcMaxCharSize.height();
		
		// Ascent is negative above the baseline, so -ascent+descent+leading is the full line
		// height: ascent -15, descent 4 and leading 0 give a lineHeight of 19.
		Paint.FontMetrics metrics = paint.getFontMetrics();
		
		//this generates the common information for the file
		desString.append(String.format("common lineHeight=%1$d base=%2$d scaleW=%3$d scaleH=%4$d pages=1 packed=0\n", 
				(int)(-metrics.ascent + metrics.descent + metrics.leading), 
				(int)Math.ceil(size - metrics.descent), 
				bitmapWidth, bitmapHeight));
		
		// Holds the drawText origin of each glyph as x,y pairs, in the top-down layout coordinates
		// that the canvas matrix later flips.
		float[] charPos = new float[numberOfChars*2];
		
		desString.append(String.format("chars count=%1$d\n", numberOfChars));
		Rect xbounds = new Rect();
		paint.getTextBounds("x", 0, 1, xbounds);
		int xheight = xbounds.height();
		for(int i=0; i<numberOfChars; i++){
			// drawText places x,y at the glyph origin on the baseline, and bounds are measured
			// from that origin. Subtracting bounds.left puts the inked left edge on the tile's
			// left edge, and the y term puts the inked bottom on the tile's bottom edge.
			charPos[i*2] = (i % tilesPerRow) * srcMaxCharSize.width() - charBounds[i].left;
			charPos[(i*2) + 1] = (i / tilesPerRow) * srcMaxCharSize.height() - charBounds[i].bottom + srcMaxCharSize.height();
			int width = charBounds[i].width();
			int height = charBounds[i].height();
			int x = (i % tilesPerRow)*srcMaxCharSize.width();
			// x and y give the top-left of the inked rectangle in the unflipped layout; the glyph
			// sits at the bottom of its tile, so y is the tile bottom minus the glyph height.
			int y = (i / tilesPerRow)*srcMaxCharSize.height() + srcMaxCharSize.height() - height;
			int xoffset = charBounds[i].left ;
			// bottom - height equals bounds.top, the ink top relative to the baseline. The casts
			// bind before the arithmetic, so ascent -15.3 becomes -15, then -7 after halving, and
			// is subtracted; descent 4.2 becomes 4, then 8. With top -14 the result is -14+7+8=1.
			int yoffset = charBounds[i].bottom - height - (int)metrics.ascent / 2 + (int)metrics.descent*2;
			// The advance is the measured width truncated toward zero, so each fractional width
			// loses less than one pixel.
			int xadvance = (int)charWidths[i];
			String line = String.format("char id=%1$d x=%2$d y=%3$d width=%4$d height=%5$d xoffset=%6$d yoffset=%7$d xadvance=%8$d page=0 chnl=0\n", 
				(int)charArray[i], x, y, width, height, xoffset, yoffset, xadvance);
			desString.append(line);
		}
		
		int numKernings = 0;
		// Maps each first character to its nonzero kerning amounts against every second character;
		// all n*n pairs call kerningForChars, which measures twice, so cost grows with the square
		// of the text length.
		Hashtable<Character,Hashtable<Character,Integer>> kerningList = new Hashtable<Character, Hashtable<Character,Integer>>();
		//calculate all kerning values
		for(int kerningOne = 0; kerningOne < numberOfChars; kerningOne++){
			Hashtable<Character,Integer> innerList = new Hashtable<Character, Integer>();
			for (int kerningTwo = 0; kerningTwo < numberOfChars; kerningTwo++){
				int kerning = kerningForChars(charArray[kerningOne], charArray[kerningTwo], paint);
				if (kerning != 0){
					numKernings++;
					innerList.put(new Character(charArray[kerningTwo]), new Integer(kerning));
				}
			}
			// A repeated first character replaces its inner table with an equal one. The write
			// loop then visits that table once per occurrence, so repeats produce repeated kerning
			// lines, matching how numKernings counted them.
			kerningList.put(new Character(charArray[kerningOne]), innerList);
		}
		
		desString.append(String.format("kernings count=%1$d\n",numKernings));
		//write out the kerning values
		for(int kerningOne = 0; kerningOne < numberOfChars; kerningOne++){
			Hashtable<Character,Integer> tempList = kerningList.get(new Character(charArray[kerningOne]));
			if(tempList!=null){
				for(int kerningTwo = 0; kerningTwo < numberOfChars; kerningTwo++){
					Integer num = tempList.get(new Character(charArray[kerningTwo]));
					if(num!=null)
						desString.append(String.format("kerning first=%1$d second=%2$d amount=%3$d\n", (int)charArray[kerningOne], (int)charArray[kerningTwo], num));
				}
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas (bitmap);
		Matrix matrix = new Matrix();
		// Scaling then translating maps a layout y to bitmapHeight - y, so the whole atlas, glyphs
		// included, is drawn upside down. Bitmap row 0 then holds the bottom of the layout, and
		// OpenGL takes the first uploaded row as texture row 0.
		matrix.setScale(1, -1);
		matrix.postTranslate(0, bitmapHeight);
		canvas.setMatrix(matrix);
		bitmap.eraseColor(Color.argb(0, 0, 0, 0));  //Clear bitmap to be fully transparent
	    // ALPHA_8 keeps only the alpha channel, so the paint must be fully opaque for glyph pixels
	    // to reach 255.
	    paint.setARGB(255, 255, 255, 255);
	    
	    for(int i=0; i<numberOfChars; i++){
			
			canvas.drawText(charArray, i, 1, charPos[i*2], charPos[(i*2) + 1], paint);
		}
	    
	    // ALPHA_8 stores one byte per pixel, so width*height bytes hold the whole atlas.
	    ByteBuffer buffer = ByteBuffer.allocate(bitmapWidth * bitmapHeight);
	    
	    // The copy leaves the buffer's position at its end; FontRendererJob.getTextureData rewinds
	    // it before each read.
	    bitmap.copyPixelsToBuffer(buffer);
	    
	    FontRendererJob renderedJob = new FontRendererJob(bitmapWidth,bitmapHeight,desString.toString(),buffer);
	    
	    // The pixels now live in the heap buffer, so the bitmap can be released before the job is
	    // used.
	    bitmap.recycle();
	    
	    //Store the generated job and save it on the disk
	    mRendererJobs.put(new Integer(textureId), renderedJob);
	    // Saving writes two files and rewrites the cache table on the caller's thread; a failure
	    // there is only logged, and the job stays usable from the table.
	    manager.saveFont(renderedJob, desc);
	}
	
	void saveBitmapToFile(Bitmap bitmap){
		// Writes the bitmap as a PNG into a TextRendering folder on external storage. mkdir's
		// result is ignored, so an existing folder is fine and a failure shows up as the stream
		// error that is logged.
		File folder = new File(Environment.getExternalStorageDirectory(), "TextRendering");
	    folder.mkdir();
	    Calendar date = Calendar.getInstance();
	    // The name joins month, day, year, hour, minute and second with no padding or separator,
	    // and Calendar.MONTH counts from 0.
	    String fileName = String.valueOf(date.get(Calendar.MONTH)) + String.valueOf(date.get(Calendar.DAY_OF_MONTH)) + String.valueOf(date.get(Calendar.YEAR)) + 
	    		String.valueOf(date.get(Calendar.HOUR_OF_DAY)) + String.valueOf(date.get(Calendar.MINUTE)) + String.valueOf(date.get(Calendar.SECOND));
	    File file = new File(folder, fileName + ".png");
	
	    try (FileOutputStream fos = new FileOutputStream(file)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			fos.write(baos.toByteArray());
			fos.flush();
		} catch(Exception e) {
			Log.e("rend", e.getLocalizedMessage());
		    e.printStackTrace();
		}
	}
	
	//advanced kerning calculation
	int kerningForChars(char left, char right, Paint paint) {

		// Prepare a glyph pair; we have only two glyphs so we should
		// store only two letters
		String glyphPair = String.format("%1$s%2$s",
		Character.toString(left), Character.toString(right));

		// First -- we measure the text without kerning
		int savedFlags = paint.getFlags();
		// The flags are saved first so the paint leaves with the flags it came in with, since
		// getTexture goes on to draw the atlas with this same paint.
		paint.setFlags(paint.getFlags() & ~Paint.DEV_KERN_TEXT_FLAG);
		Rect rectNoKern = new Rect();
		paint.getTextBounds(glyphPair, 0, glyphPair.length(), rectNoKern);

		// Second -- we measure the text with kering - the result of
		// this operation should be smaller
		// (thinner) than previous measure (if kerning info is presented
		// in the font).
		paint.setFlags(paint.getFlags() | Paint.DEV_KERN_TEXT_FLAG);
		Rect rectKern = new Rect();
		paint.getTextBounds(glyphPair, 0, glyphPair.length(), rectKern);
		paint.setFlags(savedFlags);

		// The difference between widths of these measurements
		// is the requested kerning information.
		int kerningValue = rectNoKern.width() - rectKern.width();
		// A positive result means kerning pulled the pair closer: 22 pixels unkerned and 20 kerned
		// give 2. A font without kerning data gives 0, which getTexture leaves out.
		return kerningValue;
	}
	
	/**
	 * Returns 0 for an unknown id or once loadTexture has consumed the job; textureHeight behaves
	 * the same, and textureDefinition returns null in those cases.
	 */
	public int textureWidth(int textureId) {
		FontRendererJob job = getRendererJobs().get(new Integer(textureId));
		if(job!=null){
			return job.getWidth();
		}
		return 0;
	}

	public int textureHeight(int textureId) {
		FontRendererJob job = getRendererJobs().get(new Integer(textureId));
		if(job!=null){
			return job.getHeight();
		}
		return 0;
	}
	
	public String textureDefinition(int textureId) {
		FontRendererJob job = getRendererJobs().get(new Integer(textureId));
		if(job!=null){
			return job.getDefinitionString();
		}
		return null;
	}
	
	public void loadTexture(int textureId){
		
		// The job is removed before upload, so each getTexture result is uploaded once, and later
		// size or definition queries for this id find nothing.
		FontRendererJob job = getRendererJobs().get(new Integer(textureId));
		if(job!=null){
			getRendererJobs().remove(new Integer(textureId));
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			// Rows are one byte per pixel at any width, so the default alignment of 4 would
			// misread rows whose width is not a multiple of 4.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			// These GLES20 calls act on the OpenGL ES context current on the calling thread;
			// getTextureData rewinds the buffer so the upload reads from its first byte.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, job.getWidth(), job.getHeight(), 
					0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, job.getTextureData());
			
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			
			// this will enable clamping instead of wrapping it
			// this must be enabled to allow NPOT dimensions when mipmapping is disabled
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}
	
	//INNER CLASSES
	//##########################################################

    public class FontRendererJob {
    	
    	//FIELDS
    	//########################################################
		
		private int mHeight;
		/**
		 * Sizes are in pixels, and the texture data holds one alpha byte per pixel. As a
		 * non-static inner class, a job needs an enclosing FontRenderer, which FontManager
		 * supplies as its own outer instance.
		 */
		private int mWidth;
		private ByteBuffer mTextureData; 
		
		private String mDefinitionString;
		
		//GETTERS-SETTERS
		//########################################################
		
		public int getWidth(){
			return mWidth;
		}
		
		public int getHeight(){
			return mHeight;
		}
		
		public String getDefinitionString(){
			return mDefinitionString;
		}
		
		public ByteBuffer getTextureData(){
			//the buffer is to be read so we must reset the buffer position
			mTextureData.rewind();
			// The same buffer object is returned each time, so reading it moves the position that
			// every other holder sees until the next rewind.
			return mTextureData;
		}
		
		//CONSTRUCTORS
		//########################################################
		public FontRendererJob(int width,int height, String definitionString, ByteBuffer textureData){
			mWidth = width;
			mHeight = height;
			mDefinitionString = definitionString;
			mTextureData = textureData;
		}
    }
    
    /**
     * Keeps the disk cache of rendered jobs. Each entry is a pair of files sharing one random base
     * path: .frt for the texture bytes and .frd for size and descriptor. A table serialized to the
     * app-private file fontrenderercache maps descriptions to those base paths.
     */
    public class FontManager{
    	
    	//FIELDS
    	//######################################
    	private Context mContext;
    	
    	//The cache data var corresponds to a list of:
    	//file path/filenames (without extension) [value] corrsponding to the FontDescription object [key]
		private Hashtable<FontDescription,String> mCacheData;
		/**
		 * Returns the live table, so a caller's changes affect lookups and the next table save.
		 */
		public Hashtable<FontDescription,String> getCacheData(){
			return mCacheData;
		}
		
		private File mCacheFolderPath;
		
		//CONSTRUCTOR
		//####################################
		public FontManager(Context context){
			mContext = context;
			//get a file path (this corresponds to a cache folder
			mCacheFolderPath = mContext.getExternalCacheDir();
			//without external storage the app's own cache folder is used
			if(mCacheFolderPath==null)
				mCacheFolderPath = mContext.getCacheDir();
			Log.i("rend", mCacheFolderPath.getAbsolutePath());
			// Set before loadCacheInfo so that a failed read leaves an empty table rather than
			// null.
			mCacheData = new Hashtable<FontDescription, String>();
			loadCacheInfo();
		}
		
		//METHODS
		//####################################
		private String getUniqueFilenameInFolder(File folder,String[] ext){
			// Draws random UUID names until no file with that base path and any of the given
			// extensions exists, then returns the base path without extension; with an empty
			// array, the first name is returned.
			String filePath;
			boolean filesExist = false;
			do {
				String fileName = UUID.randomUUID().toString();
				
				File file = new File(folder,fileName);
				filePath = file.getPath();
				filesExist = false;
				for(String s:ext){
					filesExist = (filesExist || new File(filePath.concat(s)).exists());
					if(filesExist)
						break;
				}
				
			}while(filesExist);
			return filePath;
		}
		
		//cache files only hold byte arrays and strings
		private ObjectInputStream openCacheStream(InputStream in) throws IOException {
			// Resolves only the byte-array class. Reading the .frt array and the .frd string
			// works, while any other serialized class or proxy throws InvalidClassException, which
			// loadFontByDescription turns into a null result.
			return new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!"[B".equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in font cache file");
					}
					return super.resolveClass(desc);
				}
				
				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("unexpected proxy class in font cache file");
				}
			};
		}
		
		void loadCacheInfo(){
			
			//load the cache files and hashtable
			try {
				// When the file is absent, as on first run, the exception is logged and the empty
				// table from the constructor stays.
				FileInputStream fileInput = mContext.openFileInput("fontrenderercache");
				
				ObjectInputStream objInput = new ObjectInputStream(fileInput);
				mCacheData = (Hashtable<FontDescription, String>) objInput.readObject();
				objInput.close();
			} catch (Exception e) {
				Log.e("rend", e.toString());
			}
			
			if(mCacheData==null)
				mCacheData = new Hashtable<FontDescription, String>();
			
			//important to check first if the cache files exist (maybe cleared from the system or other circumstances)
			Hashtable<FontDescription, String> tempTable = new Hashtable<FontDescription, String>();
			// Keeps only entries whose .frt and .frd files both still exist, so a cache folder
			// cleared by the system drops its entries here instead of failing at load time.
			Set<FontDescription> keys = mCacheData.keySet();
			for(FontDescription desc :keys){
				String fileName = mCacheData.get(desc);
				if(new File(fileName.concat(".frt")).exists() && new File(fileName.concat(".frd")).exists()){
					tempTable.put(desc, fileName);
				}
			}
			mCacheData = tempTable;
			
			//Save the new cache table
			try {
				// Writes the pruned table back at once, so the file on disk matches the table in
				// memory.
				FileOutputStream fileOutput = mContext.openFileOutput("fontrenderercache",Context.MODE_PRIVATE);
				ObjectOutputStream objOutput = new ObjectOutputStream(fileOutput);
				objOutput.writeObject(mCacheData);
				objOutput.flush();
				objOutput.close();
			} catch (Exception e) {
				Log.e("rend", e.getLocalizedMessage());
			}
			
			//check the files found in the cache folder against the cache list
			for(String fileName :mCacheFolderPath.list()){
				String fileExtension = "";
		    	int idx = fileName.lastIndexOf('.');
		    	// A name with no dot, or one starting with a dot, gets an empty extension and is
		    	// left alone.
		    	if(idx>0){
		    		fileExtension = fileName.substring(idx+1);
		    	}
		    	
		    	if(fileExtension.equals("frt")){
		    		if(!mCacheData.contains(new File(mCacheFolderPath, fileName.substring(0,idx)).getPath())){
		    			File file = new File(mCacheFolderPath, fileName);
		    			file.delete();
		    		}
		    	}
		    	
		    	if(fileExtension.equals("frd")){
		    		if(!mCacheData.contains(new File(mCacheFolderPath, fileName.substring(0,idx)).getPath())){
		    			File file = new File(mCacheFolderPath, fileName);
		    			file.delete();
		    		}
		    	}
			}
		}
		
		public void saveFont(FontRendererJob job, FontDescription fontDescription){
			//create file names used for saving/loading data
			String filePath = getUniqueFilenameInFolder(mCacheFolderPath,new String[]{ ".frt",".frd"});

			try {
				
				//save the texture data as a byte array
				FileOutputStream fileOutTD = new FileOutputStream(filePath.concat(".frt"));
				ObjectOutputStream objOutTD = new ObjectOutputStream(fileOutTD);
				// The job from getTexture holds a heap buffer from ByteBuffer.allocate, so array()
				// returns its full backing bytes regardless of position.
				objOutTD.writeObject(job.getTextureData().array());
				objOutTD.flush();
				objOutTD.close();
				
				//save the font definition data to another file, we add the width, height as well
				//as the description string
				FileOutputStream fileOutDC = new FileOutputStream(filePath.concat(".frd"));
				ObjectOutputStream objOutDC = new ObjectOutputStream(fileOutDC);
				// writeShort keeps the low 16 bits and readShort sign-extends, so sizes round-trip
				// unchanged only up to 32767.
				objOutDC.writeShort(job.getWidth());
				objOutDC.writeShort(job.getHeight());
				objOutDC.writeObject(job.getDefinitionString());
				objOutDC.flush();
				objOutDC.close();
				
				//update the cache data
				mCacheData.put(fontDescription, filePath);
				FileOutputStream fileOut = mContext.openFileOutput("fontrenderercache",Context.MODE_PRIVATE);
				ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
				objOut.writeObject(mCacheData);
				objOut.flush();
				objOut.close();
			} catch (Exception e) {
				Log.e("rend", e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns null when the description has no entry, when either file is missing, or when any
		 * read fails; getTexture then renders from scratch.
		 */
		public FontRendererJob loadFontByDescription(FontDescription desc){
			try {
				//get font from cache info if possible
				String fileName = mCacheData.get(desc);
				
				if(fileName!=null && 
						new File(fileName.concat(".frt")).exists() && 
						new File(fileName.concat(".frd")).exists())
				{
					FileInputStream dataStreamTD = new FileInputStream(fileName.concat(".frt"));
					ObjectInputStream objInTD = openCacheStream(dataStreamTD);
					// wrap shares the read array at position 0, so the job's buffer is ready for
					// upload and its array() works if the job is saved again.
					ByteBuffer textureData = ByteBuffer.wrap((byte[])objInTD.readObject());
					objInTD.close();
					
					FileInputStream dataStreamDC = new FileInputStream(fileName.concat(".frd"));
					ObjectInputStream objInDC = openCacheStream(dataStreamDC);
					
					// Read in the order saveFont wrote them: width, height, then the descriptor
					// string.
					int width = objInDC.readShort();
					int height = objInDC.readShort();
					String definitionString = (String)objInDC.readObject();
					objInDC.close();

					return new FontRendererJob(width, height, definitionString, textureData);
				}
				else{
					if(fileName==null)
						Log.i("rend", "fileName==null");
					Log.i("rend", "loadFontByDescription null");
					return null;
				}
			} catch (Exception e) {
				Log.e("rend", e.toString());
				return null;
			}
		}
    }
}
