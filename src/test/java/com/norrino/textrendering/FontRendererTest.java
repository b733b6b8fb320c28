/*
 * Checks FontRenderer, a singleton that draws a string into a one-byte-per-pixel alpha atlas with
 * a text description of each character's tile, uploads it once through GLES20, and keeps both in a
 * disk cache keyed by size, font and text. Clearing the static instance acts as a fresh app start,
 * which reloads the cache index from disk. A later start reuses cached files, drops entries whose
 * files are missing and refuses cache files holding other classes.
 */
package com.norrino.textrendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.norrino.RecordingGLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class FontRendererTest {

	private static final String TEXT = "AVATAR";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts as a new app start would: no renderer yet.
		FontRenderer.instance = null;
		// The shadow's static list is shared with other test classes.
		RecordingGLES20.calls.clear();
	}

	@Test
	public void getTextureDrawsEachCharacterIntoItsTileAndDescribesIt() {
		FontRenderer renderer = FontRenderer.getInstance(context);
		renderer.getTexture(1, TEXT, "serif", 32);
		int width = renderer.textureWidth(1);
		int height = renderer.textureHeight(1);
		String definition = renderer.textureDefinition(1);

		assertTrue(definition.startsWith("info face=\"serif\" size=32 "));
		assertTrue(definition.contains(" scaleW=" + width + " scaleH=" + height + " pages=1"));
		// One entry per character of AVATAR, repeated letters included.
		assertTrue(definition.contains("\nchars count=6\n"));
		assertTrue(definition.contains("\nkernings count="));

		// The canvas is mirrored, so a tile at y reads from the bottom of the atlas.
		ByteBuffer atlas = renderer.getRendererJobs().get(1).getTextureData();
		// One byte per pixel, so the atlas holds exactly width * height bytes.
		assertEquals(width * height, atlas.remaining());
		Matcher chars = Pattern.compile("char id=(\\d+) x=(\\d+) y=(\\d+) width=(\\d+) height=(\\d+) ").matcher(definition);
		int found = 0;
		while (chars.find()) {
			assertEquals(TEXT.charAt(found), (char) Integer.parseInt(chars.group(1)));
			int x = Integer.parseInt(chars.group(2)), y = Integer.parseInt(chars.group(3));
			int w = Integer.parseInt(chars.group(4)), h = Integer.parseInt(chars.group(5));
			int ink = 0;
			// Definition y counts from the top, atlas rows from the bottom: with height 64, y 0
			// and h 20 the tile spans rows 44 to 63.
			for (int row = height - y - h; row < height - y; row++) {
				for (int column = x; column < x + w; column++) {
					ink += atlas.get(row * width + column) != 0 ? 1 : 0;
				}
			}
			// More than a tenth of the tile must be nonzero, so an empty or misplaced tile fails.
			assertTrue("ink of " + TEXT.charAt(found), ink > w * h / 10);
			found++;
		}
		assertEquals(TEXT.length(), found);
	}

	@Test
	public void loadTextureUploadsTheAtlasOnceAndForgetsTheJob() {
		FontRenderer renderer = FontRenderer.getInstance(context);
		renderer.getTexture(2, TEXT, "sans-serif", 24);
		int width = renderer.textureWidth(2);
		int height = renderer.textureHeight(2);
		renderer.loadTexture(2);
		// The second call finds no job and records nothing.
		renderer.loadTexture(2);
		// The single record is a GL_ALPHA upload of all width * height bytes.
		assertEquals(Arrays.asList("alpha " + width + " " + height + " " + width * height), RecordingGLES20.calls);
		// Once uploaded the job is gone, so the width reads 0 and the definition null.
		assertEquals(0, renderer.textureWidth(2));
		assertNull(renderer.textureDefinition(2));
	}

	@Test
	public void aLaterStartTakesTheSameDescriptionFromTheDiskCache() {
		FontRenderer first = FontRenderer.getInstance(context);
		first.getTexture(3, TEXT, "serif", 20);
		String definition = first.textureDefinition(3);
		ByteBuffer atlas = first.getRendererJobs().get(3).getTextureData();
		File cacheFolder = context.getExternalCacheDir();
		// Each rendered string leaves two files, the .frd and .frt seen in the cache test below.
		assertEquals(2, cacheFolder.list().length);

		FontRenderer.instance = null;
		FontRenderer next = FontRenderer.getInstance(context);
		next.getTexture(4, TEXT, "serif", 20);
		assertEquals(definition, next.textureDefinition(4));
		// ByteBuffer.equals compares remaining bytes, so the cached atlas matches byte for byte.
		assertEquals(atlas, next.getRendererJobs().get(4).getTextureData());
		assertEquals("nothing rendered or saved anew", 2, cacheFolder.list().length);
	}

	@Test
	public void withoutExternalStorageTheCacheStaysInAppStorage() {
		// A null external cache folder stands for storage that is not mounted.
		Context unmounted = new ContextWrapper(context) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		};
		FontRenderer renderer = FontRenderer.getInstance(unmounted);
		renderer.getTexture(7, TEXT, "serif", 20);
		assertTrue(renderer.textureWidth(7) > 0);
		// The app's own cache folder then takes the same two files.
		assertEquals(2, context.getCacheDir().list().length);
	}

	/** Stands for any class but a byte array in a cache file; it notes being read. */
	static class Forged implements Serializable {
		/**
		 * Static so it can be checked after the renderer's stream has read the file.
		 */
		static boolean read;

		/**
		 * Runs only if the object is deserialized, so a false flag shows it never was.
		 */
		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void cacheDropsEntriesWithMissingFilesAndRefusesOtherClasses() throws Exception {
		FontRenderer first = FontRenderer.getInstance(context);
		first.getTexture(5, "gone", "serif", 20);
		first.getTexture(6, "forged", "serif", 20);
		FontDescription gone = new FontDescription(20, "serif", "gone");
		FontDescription forged = new FontDescription(20, "serif", "forged");
		// The cache maps each description to a path without extension; deleting its .frd leaves a
		// broken entry.
		assertTrue(new File(first.manager.getCacheData().get(gone) + ".frd").delete());
		// Replaces the expected byte array in the .frt file with another class.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(first.manager.getCacheData().get(forged) + ".frt"))) {
			out.writeObject(new Forged());
		}

		FontRenderer.instance = null;
		// Building the new instance loads the cache index, where the missing file is noticed.
		FontRenderer.FontManager manager = FontRenderer.getInstance(context).manager;
		assertFalse(manager.getCacheData().containsKey(gone));
		assertTrue(manager.getCacheData().containsKey(forged));
		// Loading yields null without running Forged.readObject, so the class is refused before it
		// is built.
		assertNull(manager.loadFontByDescription(forged));
		assertFalse(Forged.read);
	}

	@Test
	public void saveBitmapToFileWritesAPngUnderTextRendering() throws Exception {
		FontRenderer.getInstance(context).saveBitmapToFile(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
		File[] files = new File(Environment.getExternalStorageDirectory(), "TextRendering").listFiles();
		// Exactly the PNG just written; decoding it back checks its 3x2 size.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".png"));
		byte[] png = Files.readAllBytes(files[0].toPath());
		Bitmap read = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(3, read.getWidth());
		assertEquals(2, read.getHeight());
	}
}
