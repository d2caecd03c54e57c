package com.evvarex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.evvarex.backend.BackendStandIn;
import com.evvarex.sdk.connection.ConnectivityChangeReceiver;
import com.evvarex.sdk.media.CatalogueManager;
import com.evvarex.sdk.media.CleanCondition;
import com.evvarex.sdk.media.Environment;
import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.Quality;
import com.evvarex.sdk.media.RequestInfo;
import com.evvarex.sdk.media.Response;
import com.evvarex.sdk.media.Status;
import com.evvarex.sdk.stats.EventDispatcher;
import com.evvarex.sdk.stats.PersistenceEventLayer;
import com.evvarex.sdk.stats.events.Activation;
import com.evvarex.sdk.stats.events.Install;
import com.evvarex.sdk.stats.events.Payment;
import com.evvarex.sdk.stats.events.Session;
import com.evvarex.sdk.stats.utils.PersistedEvent;
import com.evvarex.sdk.stats.utils.PersistedEventTimer;
import com.evvarex.sdk.utils.Config;
import com.evvarex.sdk.utils.EnumUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

import support.HostSupport;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	private Application app;
	private BackendStandIn backend;
	private SDK sdk;

	@Before
	public void setUp() throws Exception {
		HostSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Every test starts online on wifi. connectivityChange switches the network later where a
		// test needs it.
		network(ConnectivityManager.TYPE_WIFI);
		backend = HostSupport.startBackend();
		sdk = SDK.getInstance();
		// Init stores the environment name in environment.dat, which the first test reads back.
		sdk.InitWithContext(app, EnumUtil.getStagingEnvironment());
	}

	@After
	public void tearDown() throws Exception {
		backend.stop();
		HostSupport.resetSingletons();
	}

	private void network(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null type clears the active network entirely instead of marking one disconnected.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void connectivityChange(Integer type) {
		network(type);
		// The receiver is called directly with the connectivity action, so its reaction starts
		// before this method returns.
		new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static RequestInfo info(String language, Quality quality) {
		return new RequestInfo("demo", "1.0", "web", language, quality);
	}

	private String loadAndWait(RequestInfo info, LoadCondition condition, String[] medias) throws Exception {
		Response response = sdk.load(info, condition, medias);
		assertEquals(Status.SUCCESS, response.getStatus());
		final String id = response.getLoadId();
		HostSupport.await("load " + id, () -> sdk.isComplete(id));
		return id;
	}

	private List<String> eventTypes() {
		List<String> types = new ArrayList<String>();
		for (String event : backend.events()) {
			// Each recorded event reads as "type rest", so the type is the text before the first
			// space.
			types.add(event.substring(0, event.indexOf(' ')));
		}
		return types;
	}

	@Test
	public void initWritesTheEnvironmentAndAChangedEnvironmentWipesTheFiles() throws Exception {
		File env = app.getFileStreamPath("environment.dat");
		assertEquals("STAGING", new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8));
		File kept = new File(app.getFilesDir(), "kept.txt");
		Files.write(kept.toPath(), "x".getBytes(StandardCharsets.UTF_8));

		// Initialising again with the same environment must keep unrelated files such as kept.txt.
		sdk.InitWithContext(app, Environment.STAGING);
		assertTrue(kept.exists());

		// Switching to production deletes the files under the files dir and rewrites
		// environment.dat with "PRODUCTION".
		sdk.InitWithContext(app, EnumUtil.getProductionEnvironment());
		assertFalse(kept.exists());
		assertEquals("PRODUCTION", new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theServerSettingReplacesOnlySchemeAndHost() {
		com.evvarex.sdk.utils.Config config = new com.evvarex.sdk.utils.Config(app);
		// With the server property aimed at the backend, the update URL is its base,
		// "/cch/update/v1/catalog/", then app, version, platform, language and the number 42.
		// Quality LOW does not appear in it.
		assertEquals(backend.baseUrl() + "/cch/update/v1/catalog/demo/1.0/web/en/42",
				config.getUpdateCatalogueUrl(info("en", Quality.LOW), 42));
		// The same Config object rereads the property, so once it is cleared, events go to its
		// default host as "/evc/set/v1/<type>".
		System.clearProperty(com.evvarex.sdk.utils.Config.SERVER_PROPERTY);
		assertEquals("https://sdk-evc-env1.vendor.example/evc/set/v1/install", config.getEventsUrl("install"));
	}

	@Test
	public void eventsReachTheServerAndEachResponseIsBroadcast() throws Exception {
		final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
		// Each server answer is broadcast under action NOTIFICA_MAIN with its text in the
		// "notification" extra.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getStringExtra("notification"));
			}
		}, new IntentFilter("NOTIFICA_MAIN"));

		sdk.sendActivation(new com.evvarex.sdk.stats.events.Activation("demo", new String[] { "web", "tv" }, 1.0f, "a", "b"));
		sdk.sendInstall(new Install("demo", 1.0f));
		sdk.sendSession(new Session("demo", new String[] { "web" }, 1.0f));
		// The payment goes straight through EventDispatcher, wrapped in the entities Payment,
		// instead of through an SDK send method.
		EventDispatcher.instance(app).send(new com.evvarex.sdk.stats.entities.Payment(
				new Payment("demo", 0.99f, "EUR", "store", "coins", new String[] { "web" }, 1.0f, null, null)));

		// Both counts must reach four: one backend request and one broadcast per event.
		HostSupport.await("four events", () -> backend.events().size() == 4 && broadcasts.size() == 4);
		List<String> types = eventTypes();
		Collections.sort(types);
		assertEquals("[activation, install, payment, session]", types.toString());
		for (String event : backend.events()) {
			assertTrue(event, event.contains("\"ai\":\"demo\""));
		}
		// A channel array is sent as one string joined by a comma and a space.
		assertTrue(backend.events().toString().contains("\"ch\":\"web, tv\""));
		assertTrue(broadcasts.get(0).startsWith("Response: {\"st\":\"OK\"}"));
		// Answered events leave nothing in the persisted store.
		assertTrue(PersistenceEventLayer.instance(app).loadPersistedEvents().isEmpty());
	}

	@Test
	public void eventsTakeTheSimCountryAndStillGoWhenThePhoneIsRefused() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setSubscriberId("630010000000000");
		sdk.sendInstall(new Install("demo", 1.0f));
		HostSupport.await("the install", () -> backend.events().size() == 1);
		// With this subscriber id set, the install carries country "cd" with origin "imsi".
		assertTrue(backend.events().get(0), backend.events().get(0).contains("\"co\":\"cd\",\"or\":\"imsi\""));

		// Sending goes on without the permission, but the country origin becomes "locale".
		telephony.setReadPhoneStatePermission(false);
		sdk.sendActivation(new Activation("demo", new String[] { "web" }, 1.0f, "a", "b"));
		HostSupport.await("the activation", () -> backend.events().size() == 2);
		assertTrue(backend.events().get(1), backend.events().get(1).contains("\"or\":\"locale\""));
	}

	@Test
	public void anErrorPageForAnswerKeepsTheEvent() throws Exception {
		// The server has no handlers, so every request gets its 404 page. With the property aimed
		// at it, the install must remain persisted.
		HttpServer errorPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		errorPages.start();
		try {
			System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:" + errorPages.getAddress().getPort());
			sdk.sendInstall(new Install("demo", 1.0f));
			HostSupport.await("the event kept", () -> PersistenceEventLayer.instance(app).loadPersistedEvents().size() == 1);
		} finally {
			errorPages.stop(0);
		}
	}

	@Test
	public void aFailedReadOfTheEventsFileLeavesItsEventsThere() throws Exception {
		PersistenceEventLayer layer = PersistenceEventLayer.instance(app);
		long now = System.currentTimeMillis() / 1000;
		layer.saveEvent(new PersistedEvent("kept", "{\"ai\":\"demo\",\"date\":1}", now, 1, "Install"));
		File tmp = app.getFileStreamPath("events.dat.bkp");
		// A directory where events.dat.bkp would go makes the next rewrites of the events file
		// fail. The file must then still hold only "kept": "other" was not added and the delete
		// did not take.
		assertTrue(tmp.mkdir());

		layer.saveEvent(new PersistedEvent("other", "{\"ai\":\"demo\",\"date\":1}", now, 1, "Install"));
		layer.deletePersistedEvent("kept");
		assertTrue(tmp.delete());
		assertEquals(1, layer.loadPersistedEvents().size());
		assertEquals("kept", layer.loadPersistedEvents().get(0).getUuid());
	}

	@Test
	public void offlineEventsAreStoredEncryptedAndTheTimerSendsThem() throws Exception {
		connectivityChange(null);
		sdk.sendSession(new Session("demo", new String[] { "web" }, 1.0f));

		File stored = app.getFileStreamPath("events.dat");
		assertTrue(stored.exists());
		// ISO-8859-1 maps every byte to a character, so the check works on any content. The plain
		// app id must not appear, because the stored events are encrypted.
		assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("demo"));
		List<PersistedEvent> events = PersistenceEventLayer.instance(app).loadPersistedEvents();
		assertEquals(1, events.size());
		assertEquals("Session", events.get(0).getClassName());

		connectivityChange(ConnectivityManager.TYPE_WIFI);
		// The timer's run() is called directly, back online, instead of waiting for its schedule.
		new PersistedEventTimer(app).run();
		HostSupport.await("the stored session", () -> eventTypes().contains("session")
				&& PersistenceEventLayer.instance(app).loadPersistedEvents().isEmpty());
	}

	@Test
	public void theTimerWaitsOutTheDelayAndDropsAnEventPastTheLastRetry() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		PersistenceEventLayer layer = PersistenceEventLayer.instance(app);
		// Fresh with value 1, so it is still waiting and stays stored without being sent.
		layer.saveEvent(new PersistedEvent("waiting", "{\"ai\":\"demo\",\"date\":1}", now, 1, "Install"));
		// 100000 seconds old with value 4: removed from the store and never sent.
		layer.saveEvent(new PersistedEvent("spent", "{\"ai\":\"demo\",\"date\":1}", now - 100000, 4, "Install"));
		// 7200 seconds old with value 4: sent, and the only type the backend may record.
		layer.saveEvent(new PersistedEvent("activation", "{\"ai\":\"demo\",\"date\":1}", now - 7200, 4, "Activation"));

		new PersistedEventTimer(app).run();
		HostSupport.await("the activation re-sent", () -> eventTypes().contains("activation"));

		List<String> left = new ArrayList<String>();
		for (PersistedEvent event : layer.loadPersistedEvents()) {
			left.add(event.getUuid());
		}
		assertTrue(left.toString(), left.contains("waiting"));
		assertFalse(left.toString(), left.contains("spent"));
		assertEquals(Collections.singleton("activation"), new java.util.HashSet<String>(eventTypes()));
	}

	@Test
	public void loadDownloadsMediasAndZipsAndGetPathFallsBackToALowerQuality() throws Exception {
		// A null media list loads the whole catalogue: intro, outro and bonus.
		String id = loadAndWait(info("en", Quality.LOW), EnumUtil.get3GLoad(), null);

		Map<String, String> status = sdk.getDownloadStatus(id);
		assertEquals("DOWNLOADED", status.get("intro"));
		assertEquals("DOWNLOADED", status.get("outro"));
		assertEquals("DOWNLOADED", status.get("bonus"));
		assertFalse(sdk.hasErrors(id));
		// The status string holds one "|"-separated entry per media, three here.
		assertEquals(3, sdk.getDownloadStatusString(id).split("\\|").length);

		// Only low quality was downloaded, so asking for high returns the low file under
		// "/low/1500/". An id outside the catalogue maps to null.
		Map<String, String> paths = sdk.getPath(info("en", EnumUtil.getHighQuality()), new String[] { "intro", "bonus", "none" });
		assertTrue(paths.get("intro"), paths.get("intro").endsWith("/demo/intro/web/en/low/1500/1500.mp4"));
		assertEquals("intro video, low quality (stand-in content)\n",
				new String(Files.readAllBytes(new File(paths.get("intro")).toPath()), StandardCharsets.UTF_8));
		assertEquals("bonus from the pack, low quality\n",
				new String(Files.readAllBytes(new File(paths.get("bonus")).toPath()), StandardCharsets.UTF_8));
		assertNull(paths.get("none"));

		// Clearing the CatalogueManager singleton by reflection and updating with an empty map
		// must leave getPath answering the same file.
		HostSupport.field(CatalogueManager.class.getName(), "instance").set(null, null);
		CatalogueManager.instance(app).updateCatalogue(new HashMap<String, String>(), info("en", Quality.LOW));
		assertEquals(paths.get("intro"), sdk.getPath(info("en", Quality.LOW), new String[] { "intro" }).get("intro"));
	}

	@Test
	public void loadByGroupsTakesOnlyTheMediasOfThoseGroups() throws Exception {
		// The spaces around " menu " do not stop the group from matching, and it holds only intro.
		Response response = sdk.loadByGroups(info("en", Quality.MEDIUM), LoadCondition.ASYNC, new String[] { " menu " });
		HostSupport.await("group load", () -> sdk.isComplete(response.getLoadId()));
		assertEquals("{intro=DOWNLOADED}", sdk.getDownloadStatus(response.getLoadId()).toString());
	}

	@Test
	public void aMissingFileIsAnErrorOfItsLoadAndEmptyIdsAreHarmless() throws Exception {
		// The backend has no "lost" file, so that media ends as ERROR and flags the load while
		// intro still downloads.
		String id = loadAndWait(info("es", Quality.LOW), LoadCondition.ASYNC, new String[] { "intro", "lost" });
		assertTrue(sdk.hasErrors(id));
		assertEquals("ERROR", sdk.getDownloadStatus(id).get("lost"));
		assertEquals("DOWNLOADED", sdk.getDownloadStatus(id).get("intro"));

		// Empty, null and unknown ids are accepted: complete is true, there are no errors, and the
		// status string is "".
		sdk.pause("");
		assertTrue(sdk.isComplete(""));
		assertFalse(sdk.hasErrors(null));
		assertEquals("", sdk.getDownloadStatusString("unknown"));
	}

	@Test
	public void pauseHoldsALoadThatResumeFinishesAndCancelDrops() throws Exception {
		final Response held = sdk.load(info("en", Quality.LOW), LoadCondition.ASYNC, new String[] { "intro", "outro" });
		sdk.pause(held.getLoadId());
		final File intro = new File(app.getFilesDir(), "demo/intro/web/en/low/1500/1500.mp4");
		final File outro = new File(app.getFilesDir(), "demo/outro/web/en/low/1500/1500.mp4");
		// A paused load still creates both target files but writes nothing into them.
		HostSupport.await("both files held", () -> intro.exists() && outro.exists());
		// The sleep and the empty wait give any pending work time to run, so the incomplete and
		// zero-length checks are not premature.
		Thread.sleep(300);
		HostSupport.await("idle", () -> true);
		assertFalse(sdk.isComplete(held.getLoadId()));
		assertEquals(0, intro.length() + outro.length());

		sdk.resume(held.getLoadId());
		HostSupport.await("the resumed load", () -> sdk.isComplete(held.getLoadId()));
		assertEquals("{intro=DOWNLOADED, outro=DOWNLOADED}", new java.util.TreeMap<String, String>(
				sdk.getDownloadStatus(held.getLoadId())).toString());

		final Response dropped = sdk.load(info("en", Quality.MEDIUM), LoadCondition.ASYNC, new String[] { "intro" });
		sdk.pause(dropped.getLoadId());
		HostSupport.await("the catalogue", () -> sdk.getDownloadStatus(dropped.getLoadId()).size() == 1);
		// After cancel the load counts as complete, and its medium-quality file never appears.
		sdk.cancel(dropped.getLoadId());
		assertTrue(sdk.isComplete(dropped.getLoadId()));
		assertFalse(new File(app.getFilesDir(), "demo/intro/web/en/medium/1500/1500.mp4").exists());
	}

	@Test
	public void aResumeBeforeTheDownloadStartsRunsNoSecondTask() throws Exception {
		final List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are queued in held instead of run, so the test steps through them by
		// hand.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		String id = sdk.load(info("en", Quality.LOW), LoadCondition.ASYNC, new String[] { "intro" }).getLoadId();
		// After the first task and its main-thread follow-up, one task waits. Pausing and resuming
		// before it runs must not queue a second.
		held.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		sdk.pause(id);
		sdk.resume(id);
		assertEquals(1, held.size());

		// Each queued task runs, followed by the main looper, until none remains.
		while (!held.isEmpty()) {
			held.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(sdk.isComplete(id));
		assertFalse(sdk.hasErrors(id));
		assertEquals("DOWNLOADED", sdk.getDownloadStatus(id).get("intro"));
	}

	@Test
	public void aPartialFileIsReplacedWhenTheServerSendsTheWholeFile() throws Exception {
		File intro = new File(app.getFilesDir(), "demo/intro/web/en/low/1500/1500.mp4");
		intro.getParentFile().mkdirs();
		Files.write(intro.toPath(), "intro video".getBytes(StandardCharsets.UTF_8));
		// With ranges ignored, the backend sends the whole file. The 11-byte partial "intro video"
		// must be replaced, not appended to.
		backend.ignoreRanges = true;

		loadAndWait(info("en", Quality.LOW), LoadCondition.ASYNC, new String[] { "intro" });
		assertEquals("intro video, low quality (stand-in content)\n",
				new String(Files.readAllBytes(intro.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void wifiOnlyDownloadsWaitOnMobileAndRunOnWifi() throws Exception {
		connectivityChange(ConnectivityManager.TYPE_MOBILE);
		final Response response = sdk.load(info("en", Quality.LOW), EnumUtil.getWifiLoad(), new String[] { "intro" });
		// On mobile, a wifi-only load fetches its catalogue, giving one status entry, but never
		// finishes.
		HostSupport.await("the catalogue", () -> sdk.getDownloadStatus(response.getLoadId()).size() == 1);
		Thread.sleep(300);
		HostSupport.await("idle", () -> true);
		assertFalse(sdk.isComplete(response.getLoadId()));

		connectivityChange(null);
		// Passing through no network and then to wifi starts the held download.
		connectivityChange(ConnectivityManager.TYPE_WIFI);
		HostSupport.await("the wifi download", () -> sdk.isComplete(response.getLoadId()));
		assertEquals("DOWNLOADED", sdk.getDownloadStatus(response.getLoadId()).get("intro"));
	}

	@Test
	public void getPathByTagsPicksByTagsGroupsBlacklistAndFrequency() throws Exception {
		loadAndWait(info("en", Quality.LOW), LoadCondition.ASYNC, null);
		RequestInfo low = info("en", Quality.LOW);

		Map<String, Integer> sport = new HashMap<String, Integer>();
		sport.put("sport", 1);
		// Tag sport with weight 1 and group menu yields only intro. With "news" and a true last
		// flag, the same query returns null.
		Map<String, String> menu = sdk.getPathByTags(low, sport, null, null, new String[] { "menu" }, false);
		assertEquals(Collections.singleton("intro"), menu.keySet());
		assertNull(sdk.getPathByTags(low, sport, null, new String[] { "news" }, new String[] { "menu" }, true));

		String both = sdk.getPathByTagsString(low, "sport#&5¬/news", "", null, null, true);
		// The string form answers "media:path", here intro with its 1500 file.
		assertTrue(both, both.startsWith("intro:") && both.endsWith("/1500.mp4"));

		String once = sdk.getPathByTagsString(low, "music", null, null, null, false);
		assertTrue(once, once.startsWith("outro:"));
		// A repeated music query with the false flag returns "" after outro has been picked once.
		assertEquals("", sdk.getPathByTagsString(low, "music", null, null, null, false));
		// A tag string that does not end in a number after the separator matches nothing.
		assertEquals("", sdk.getPathByTagsString(low, "sport#&x", null, null, null, false));
	}

	@Test
	public void cleanOldRemovesOlderFilesAndCleanAllEverything() throws Exception {
		loadAndWait(info("en", Quality.LOW), LoadCondition.ASYNC, null);
		RequestInfo low = info("en", Quality.LOW);
		File current = new File(sdk.getPath(low, new String[] { "intro" }).get("intro"));
		// A version 1000 file beside the current 1500 one stands in for an outdated copy.
		File older = new File(app.getFilesDir(), "demo/intro/web/en/low/1000/1000.mp4");
		older.getParentFile().mkdirs();
		Files.write(older.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		sdk.clean(low, null, EnumUtil.getOldClean());
		assertFalse(older.exists());
		assertTrue(current.exists());

		// ALL with a list removes only the listed media; with null it removes every media.
		sdk.clean(low, new String[] { "intro" }, CleanCondition.ALL);
		assertFalse(current.exists());
		assertNull(sdk.getPath(low, new String[] { "intro" }).get("intro"));
		assertNotNull(sdk.getPath(low, new String[] { "outro" }).get("outro"));

		sdk.clean(low, null, CleanCondition.ALL);
		assertNull(sdk.getPath(low, new String[] { "outro" }).get("outro"));
	}
}
