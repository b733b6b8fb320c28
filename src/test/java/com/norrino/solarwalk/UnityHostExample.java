package com.norrino.solarwalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norrino.textrendering.FontRenderer;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part for both plug-ins under Robolectric, calling them as Unity's
 * scripts do and printing every result and every message that Unity would receive.
 * <p>
 * Run: mvn -B test -Dtest=UnityHostExample [-Dtexture=URL-without-.pvr] [-Dtext=...] [-Dfont=...] [-Dsize=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	private int unityMessagesPrinted = 0;

	@Test
	public void run() throws Exception {
		String placeholder = UnityHostExample.class.getResource("placeholder.pvr").toString();
		String texture = System.getProperty("texture", placeholder.substring(0, placeholder.length() - ".pvr".length()));
		String text = System.getProperty("text", "Hello, Unity!");
		String font = System.getProperty("font", "sans-serif");
		float size = Float.parseFloat(System.getProperty("size", "32"));

		// Unity's player activity, which the plug-ins hand their results back on.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		TextureLoader loader = TextureLoader.instance();
		loader.SetDataLoadedCallback("TextureManager", "OnTextureDataLoaded");
		loader.SetTextureLoadedCallback("TextureManager", "OnTextureLoaded");
		print("FileExists(" + texture + ".pvr) = " + loader.FileExists(texture + ".pvr"));
		// As Unity's scripts do, a texture is uploaded only after its data has been read.
		boolean read = loader.LoadTextureData(texture, 2048, true);
		print("LoadTextureData(sync) = " + read);
		if (read) {
			print("LoadTexture(1, mipmaps, sync) = " + loader.LoadTexture(1, true, true));
		}
		print("LoadTextureData(async) = " + loader.LoadTextureData(texture, 2048, false));
		int received = ShadowLog.getLogsForTag("Unity").size();
		// Unity's UI thread goes on running until the background read hands back.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() == received; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (ShadowLog.getLogsForTag("Unity").size() > received) {
			print("(the UI thread ran the hand-back)");
			print("LoadTexture(2, mipmaps, async) = " + loader.LoadTexture(2, true, false));
		} else {
			print("(no hand-back: the background read failed)");
		}
		print("Free(1) = " + loader.Free(1) + ", Free(2) = " + loader.Free(2));

		FontRenderer renderer = FontRenderer.getInstance(UnityPlayer.currentActivity);
		renderer.getTexture(3, text, font, size);
		print("getTexture(3, \"" + text + "\", " + font + ", " + size + ")");
		print("textureWidth(3) = " + renderer.textureWidth(3) + ", textureHeight(3) = " + renderer.textureHeight(3));
		print("textureDefinition(3) =\n" + renderer.textureDefinition(3));
		renderer.loadTexture(3);
		print("loadTexture(3) done");
	}

	/** Prints a result, then each message that reached Unity since the last print. */
	private void print(String result) {
		System.out.println(result);
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; unityMessagesPrinted < messages.size(); unityMessagesPrinted++) {
			System.out.println("  Unity received " + messages.get(unityMessagesPrinted).msg);
		}
	}
}
