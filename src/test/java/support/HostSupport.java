package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvarex.backend.BackendStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh start for the singletons that keep the first context they get
 * (Robolectric gives every test a new application), waiting on background work, and the backend
 * stand-in.
 */
public final class HostSupport {

	private static final String[] SINGLETONS = {
		"com.evvarex.sdk.SDK", "com.evvarex.sdk.connection.DownloaderRequester",
		"com.evvarex.sdk.connection.EventSender", "com.evvarex.sdk.media.CatalogueManager",
		"com.evvarex.sdk.stats.EventDispatcher", "com.evvarex.sdk.stats.PersistenceEventLayer",
		"com.evvarex.sdk.utils.Config", "com.evvarex.sdk.utils.Logger",
		"com.evvarex.sdk.utils.FilesConfig", "com.evvarex.sdk.utils.CleanManager",
		"com.BriveNor.Plugin.AndroidBridge", "com.BriveNor.Plugin.IAPAndroid", "com.BriveNor.Plugin.EvvaRex",
	};

	private HostSupport() {
	}

	public static void resetSingletons() throws Exception {
		Object sdk = field("com.evvarex.sdk.SDK", "instance").get(null);
		if (sdk != null && field("com.evvarex.sdk.SDK", "timer").get(sdk) != null) {
			((Timer) field("com.evvarex.sdk.SDK", "timer").get(sdk)).cancel();
		}
		for (String name : SINGLETONS) {
			field(name, "instance").set(null, null);
		}
		UnityPlayer.messages.clear();
		UnityPlayer.currentActivity = null;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static BackendStandIn startBackend() throws Exception {
		BackendStandIn backend = new BackendStandIn(0, new File(BackendStandIn.DEFAULT_DATA));
		backend.pointSdkHere();
		return backend;
	}

	public static Field field(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
