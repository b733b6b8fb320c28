/*
 * Drives the TextureLoader singleton as Unity would: tests write PVR files of ETC1 levels into a
 * temporary folder, read them synchronously or on a background thread, and compare the messages
 * logged under the Unity tag and the GL calls that RecordingGLES20 records. Background reads hand
 * back only when the main looper is idled, so tests poll it. Header data stays in the loader from
 * a read until LoadTexture uses it, which is the order the tests follow.
 */
package com.norrino.solarwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norrino.RecordingGLES20;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class TextureLoaderTest {

	private static final int ALPHA_MASK = 0x5a;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One shared instance for all tests, so setUp's Reset clears what an earlier test left.
	 */
	private final TextureLoader loader = TextureLoader.instance();

	@Before
	public void setUp() {
		// Background reads hand back on this activity's UI thread, run here by idling the main
		// looper.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The list is static and would keep calls from earlier tests.
		RecordingGLES20.calls.clear();
		loader.Reset();
		// The stub logs each send as gameObject.method(message), hence the Data. and Texture.
		// prefixes matched below.
		loader.SetDataLoadedCallback("Data", "OnData");
		loader.SetTextureLoadedCallback("Texture", "OnTexture");
	}

	/**
	 * Writes name.pvr, a PVR v2 file of ETC1 levels, each level's bytes set to its index plus one,
	 * and returns its URL without the extension.
	 */
	private String writePvr(String name, int width, int height, int numMipmaps) throws IOException {
		ByteArrayOutputStream levels = new ByteArrayOutputStream();
		// level runs through numMipmaps inclusively, halving each side but never below 1.
		for (int level = 0, w = width, h = height; level <= numMipmaps; level++, w = Math.max(1, w / 2), h = Math.max(1, h / 2)) {
			// ETC1 stores each 4x4 block, rounded up, in 8 bytes: 64x32 gives 16 * 8 * 8 = 1024,
			// 32x16 gives 256, 16x16 gives 128.
			byte[] bytes = new byte[((w + 3) / 4) * ((h + 3) / 4) * 8];
			Arrays.fill(bytes, (byte) (level + 1));
			levels.write(bytes);
		}
		// Thirteen little-endian ints fill the 52 bytes, and the first of them repeats that
		// length.
		ByteBuffer header = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
		int flags = 0x36 | (numMipmaps > 0 ? 0x100 : 0);
		for (int value : new int[] {52, height, width, numMipmaps, flags, levels.size(), 4, 0, 0, 0, ALPHA_MASK, 0x21525650, 1}) {
			header.putInt(value);
		}
		try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name + ".pvr"))) {
			out.write(header.array());
			levels.writeTo(out);
		}
		// Without the extension, as LoadTextureData takes it.
		return new File(folder.getRoot(), name).toURI().toString();
	}

	/** What Unity received so far on the game object whose name starts the prefix. */
	private static List<String> unityMessages(String prefix) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	/** Runs the UI thread, as Unity's activity would, until the background read has handed back. */
	private static void awaitHandBack(int dataMessages) throws InterruptedException {
		// About five seconds at most; idling runs what the background read posted, and the
		// assertion then fails on too few or too many messages.
		for (int i = 0; i < 500 && unityMessages("Data.").size() < dataMessages; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(dataMessages, unityMessages("Data.").size());
	}

	@Test
	public void fileExistsOnlyForUrlsThatOpen() throws Exception {
		String path = writePvr("exists", 8, 8, 0);
		assertTrue(loader.FileExists(path + ".pvr"));
		assertFalse("missing file", loader.FileExists(path + ".png"));
		assertFalse("bad URL", loader.FileExists("no-scheme/exists.pvr"));
	}

	@Test
	public void synchronousReadSkipsLevelsWiderThanAltMinSize() throws Exception {
		String path = writePvr("big", 256, 128, 8);
		// Levels run 256x128, 128x64, 64x32; the first two are wider than 64, so the data kept
		// starts at the third.
		assertTrue(loader.LoadTextureData(path, 64, true));
		assertEquals(Arrays.asList("Data.OnData(64 32 0 1)"), unityMessages("Data."));
		assertEquals(32, loader.GetPictureSize(true));
		assertEquals(ALPHA_MASK, loader.GetAlpha(true));
		// The data kept starts at the third level, whose bytes are 3.
		loader.LoadTexture(1, false, true);
		// Without mipmaps one level is uploaded, numbered 0 though it was the file's third.
		assertEquals(Arrays.asList("etc1 0 64 32 1024 3"), RecordingGLES20.calls);
	}

	@Test
	public void asynchronousReadHandsBackOnTheUiThreadAndHoldsOffAnother() throws Exception {
		String path = writePvr("async", 64, 32, 6);
		// Levels 64x32 then 32x16; only the first is wider than 32. True means only that the read
		// started.
		assertTrue(loader.LoadTextureData(path, 32, false));
		assertFalse("Reset while the read runs", loader.Reset());
		awaitHandBack(1);
		assertEquals(Arrays.asList("Data.OnData(32 16 0 0)"), unityMessages("Data."));
		// The handed-back header stays pending, so this load is refused and sends nothing.
		assertFalse("second load while a header is pending", loader.LoadTextureData(path, 32, false));
		assertEquals(1, unityMessages("Data.").size());
	}

	@Test
	public void aFailedReadSendsNothingAndLeavesTheLoaderFree() throws Exception {
		String missing = new File(folder.getRoot(), "missing").toURI().toString();
		assertFalse(loader.LoadTextureData(missing, 64, true));
		// Accepted although the file is missing; the failure shows only on the background thread.
		assertTrue(loader.LoadTextureData(missing, 64, false));
		// Reset turns true once the failed read has ended, so it serves as the wait.
		for (int i = 0; i < 500 && !loader.Reset(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, unityMessages("Data.").size());
		assertTrue(loader.LoadTextureData(writePvr("found", 16, 16, 0), 64, false));
		awaitHandBack(1);
	}

	@Test
	public void aSlowReadKeepsItsOwnFileWholeAndHoldsOffAnotherLoad() throws Exception {
		writePvr("slowdata", 64, 32, 2);
		final byte[] slow = Files.readAllBytes(new File(folder.getRoot(), "slowdata.pvr").toPath());
		final File pipe = new File(folder.getRoot(), "slow.pvr");
		// A named pipe blocks the background read until the sender writes; the exit code 0 shows
		// mkfifo made it.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		String other = writePvr("other", 16, 16, 0);
		assertTrue(loader.LoadTextureData(new File(folder.getRoot(), "slow").toURI().toString(), 64, false));
		// Another file is read synchronously while the background read waits on its pipe.
		assertTrue(loader.LoadTextureData(other, 64, true));
		assertFalse("a second asynchronous load while the read runs", loader.LoadTextureData(other, 64, false));
		// The pipe hands over the header and first level, then the second level after a pause, as
		// a network stream would.
		Thread sender = new Thread() {
			public void run() {
				try (FileOutputStream out = new FileOutputStream(pipe)) {
					// Header plus the 1024-byte 64x32 level; the 256 and 64 bytes of 32x16 and
					// 16x8 follow 300 ms later.
					out.write(slow, 0, 52 + 1024);
					out.flush();
					Thread.sleep(300);
					out.write(slow, 52 + 1024, slow.length - 52 - 1024);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		sender.setDaemon(true);
		sender.start();
		// The synchronous read sent first; the second message is the slow read, whose 64x32 level
		// is not wider than 64.
		awaitHandBack(2);
		assertEquals(Arrays.asList("Data.OnData(16 16 0 1)", "Data.OnData(64 32 0 0)"), unityMessages("Data."));
		loader.LoadTexture(1, true, false);
		// Sizes 1024 and 256 with bytes 1 and 2 come from the slow file, not other's single
		// 128-byte level.
		assertEquals(Arrays.asList("etc1 0 64 32 1024 1", "etc1 1 32 16 256 2"), RecordingGLES20.calls);
	}

	@Test
	public void loadTextureUploadsTheKeptLevelsAndClearsTheirHeader() throws Exception {
		String mipmapped = writePvr("mipmapped", 64, 32, 6);
		String single = writePvr("single", 16, 16, 0);
		loader.LoadTextureData(mipmapped, 64, true);
		assertTrue(loader.LoadTexture(1, true, true));
		loader.LoadTextureData(mipmapped, 64, true);
		assertTrue(loader.LoadTexture(2, false, true));
		loader.LoadTextureData(single, 64, false);
		awaitHandBack(3);
		assertTrue(loader.LoadTexture(3, true, false));
		// With mipmaps 64x32 and 32x16 reach GL, without only the first; the single-level file
		// gets generateMipmap instead.
		assertEquals(Arrays.asList(
				"etc1 0 64 32 1024 1", "etc1 1 32 16 256 2",
				"etc1 0 64 32 1024 1",
				"etc1 0 16 16 128 1", "generateMipmap"), RecordingGLES20.calls);
		assertEquals(Arrays.asList("Texture.OnTexture(1)", "Texture.OnTexture(1)", "Texture.OnTexture(0)"), unityMessages("Texture."));
		// Unlike the pending header in the asynchronous test, one that LoadTexture used no longer
		// blocks a new load.
		assertTrue("the asynchronous header is cleared", loader.LoadTextureData(single, 64, false));
		awaitHandBack(4);
	}

	@Test
	public void freeDeletesTheTexture() {
		assertTrue(loader.Free(9));
		assertEquals(Arrays.asList("delete 9"), RecordingGLES20.calls);
	}

	@Test
	public void resetLetsANewAsynchronousLoadIn() throws Exception {
		String path = writePvr("reset", 16, 16, 2);
		loader.LoadTextureData(path, 64, false);
		awaitHandBack(1);
		// With nothing running, Reset succeeds and drops the pending header.
		assertTrue(loader.Reset());
		assertTrue(loader.LoadTextureData(path, 64, false));
		awaitHandBack(2);
	}
}
