/*
 * Robolectric tests that start the app from the package's launch intent and send each bridge
 * command to an SNBridge as a JSON string. Each test then checks what the index page's web view
 * loaded last. Before each test, reflection clears the self-typed static fields of the listed
 * singletons, so each test builds fresh instances. Answers arrive as javascript: URLs that call
 * Ext.device.Communicator.invoke with a quoted callback id and optional JSON arguments. answer
 * builds that expected form, answerArgs parses the arguments back, and awaitAnswer polls for
 * answers sent from background threads.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.Window;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does and drives each job through the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class NimbleKitTest {
	/**
	 * answer and awaitAnswer append the quoted callback id to this prefix.
	 */
	private static final String INVOKE = "javascript:Ext.device.Communicator.invoke('";
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private ViewGroup content;
	private SNWebView index;
	private ShadowWebView page;
	/**
	 * Field initializers run at construction, before startApp. The tests show that this bridge's
	 * answers still reach the index page's web view.
	 */
	private final SNBridge bridge = new SNBridge("index.html");

	@Before
	public void startApp() throws Exception {
		// The actions and managers are process-wide singletons: drop them so each test starts as a new process.
		for (Class<?> c : new Class<?>[] {SNActivityManager.class, SNViewManager.class, Geolocation.class, Notification.class,
				Orientation.class, Purchase.class, OpenURL.class, SNNavigator.class}) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				// Only fields whose type is the class itself are cleared, which picks out the
				// singleton instance fields; other static fields keep their values.
				if (f.getType() == c) {
					// setAccessible lets the loop clear fields that are not public.
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		// Going through the launch intent starts whichever activity the manifest marks as
		// launcher, so the test does not name the class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so each test begins with the
		// activity resumed.
		controller = Robolectric.buildActivity(launcher, launch).setup();
		activity = controller.get();
		content = (ViewGroup) activity.findViewById(android.R.id.content);
		index = SNViewManager.instance().getViewForPage("index.html");
		page = shadowOf(index);
	}

	private String answer(String id, String args) {
		// Example: answer("5", "[\"No\"]") gives INVOKE + "5', [\"No\"]);" and answer("9", null)
		// gives INVOKE + "9');".
		return INVOKE + id + "'" + (args == null ? ");" : ", " + args + ");");
	}

	private JSONArray answerArgs(String url) throws Exception {
		// Takes the text between "', " and the closing ");", so the url must be in the form with
		// arguments; for "...invoke('3', [{...}]);" it parses "[{...}]".
		return new JSONArray(url.substring(url.indexOf("', ") + 3, url.length() - 2));
	}

	/** Waits for an answer that a background thread of the app sends. */
	private String awaitAnswer(String id) throws InterruptedException {
		// The closing quote in the prefix keeps an answer for id "13" from matching a wait for id
		// "1".
		String prefix = INVOKE + id + "'";
		// Polls up to 100 times at 100 ms, about ten seconds, idling the main looper each round so
		// posted loads run. String.valueOf turns a null URL into the string "null". On timeout the
		// last URL is returned and the caller's assertion fails.
		for (int i = 0; i < 100 && !String.valueOf(page.getLastLoadedUrl()).startsWith(prefix); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return page.getLastLoadedUrl();
	}

	private void simulateFix(Location location) {
		// The shadow hands the location to registered listeners; idling then runs work they posted
		// to the main looper.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		// Every fix shares these coordinates, which the assertions look for; only provider, time
		// and accuracy vary.
		location.setLatitude(48.5);
		location.setLongitude(9.25);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void startShowsIndexPageWithBridge() {
		assertSame(index, content.getChildAt(0));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(index.getSettings().getJavaScriptEnabled());
		assertTrue(page.getJavascriptInterface("Sencha") instanceof SNBridge);
		// The page loads on its own; what is injected before it has finished would be lost with the old window.
		assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
		// The client's onPageFinished is called directly; afterwards the last load is a script
		// defining getters on window.device.
		page.getWebViewClient().onPageFinished(index, "file:///android_asset/index.html");
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:window.device.__defineGetter__('platformName'"));
	}

	@Test
	public void bridgeIgnoresUnknownClassOrMethod() {
		String before = page.getLastLoadedUrl();
		// One unknown class and one unknown method: neither loads anything, and each adds one log
		// entry under the tag SNBridge, two in all.
		bridge.action("{\"command\":\"NoSuchAction#show\",\"callback\":\"1\"}");
		bridge.action("{\"command\":\"Purchase#noSuchMethod\",\"success\":\"1\",\"failure\":\"2\"}");
		assertEquals(before, page.getLastLoadedUrl());
		assertEquals(2, ShadowLog.getLogsForTag("SNBridge").size());
	}

	@Test
	public void notificationShowsButtonsAndSendsClickedLabel() {
		bridge.action("{\"command\":\"Notification#show\",\"title\":\"Save\",\"message\":\"Keep it?\",\"buttons\":\"Yes,No\",\"callback\":\"5\"}");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keep it?", shadowOf(alert).getMessage());
		// "Yes,No" is split on the comma into the positive and the negative button.
		assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The answer is checked only after idling the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(answer("5", "[\"No\"]"), page.getLastLoadedUrl());
	}

	@Test
	public void notificationVibrates300Ms() {
		bridge.action("{\"command\":\"Notification#vibrate\"}");
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void currentPositionSendsFixToSuccess() throws Exception {
		bridge.action("{\"command\":\"Geolocation#getCurrentPosition\",\"success\":\"3\",\"failure\":\"4\"}");
		simulateFix(fix(LocationManager.GPS_PROVIDER, 1000, 10));
		String url = awaitAnswer("3");
		JSONObject coords = answerArgs(url).getJSONObject(0).getJSONObject("coords");
		assertEquals(48.5, coords.getDouble("latitude"), 0);
		assertEquals(9.25, coords.getDouble("longitude"), 0);
		// The fix's accuracy of 10 comes back unchanged in coords.
		assertEquals(10, coords.getDouble("accuracy"), 0);
		// A second request is answered by the same listener.
		bridge.action("{\"command\":\"Geolocation#getCurrentPosition\",\"success\":\"13\",\"failure\":\"14\"}");
		assertTrue(awaitAnswer("13").contains("\"latitude\":48.5"));
		// Two requests leave exactly one GPS listener registered.
		assertEquals(1, shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void betterLocationRules() {
		Geolocation geolocation = Geolocation.sharedInstance();
		// now is 600000 ms, ten minutes; the fix best has 20 m accuracy.
		long now = 10 * 60 * 1000;
		Location best = fix("gps", now, 20);
		assertTrue(geolocation.isBetterLocation(best, null));
		// Three minutes newer wins despite 900 m, and three minutes older loses despite 5 m.
		assertTrue(geolocation.isBetterLocation(fix("network", now + 3 * 60 * 1000, 900), best));
		assertFalse(geolocation.isBetterLocation(fix("network", now - 3 * 60 * 1000, 5), best));
		// One second older but more accurate (5 < 20) wins; one second older and less accurate
		// (30) loses.
		assertTrue(geolocation.isBetterLocation(fix("network", now - 1000, 5), best));
		assertFalse(geolocation.isBetterLocation(fix("gps", now - 1000, 30), best));
		// One second newer with 100 m wins from the same provider but loses from another; 300 m
		// loses even from the same provider.
		assertTrue(geolocation.isBetterLocation(fix("gps", now + 1000, 100), best));
		assertFalse(geolocation.isBetterLocation(fix("network", now + 1000, 100), best));
		assertFalse(geolocation.isBetterLocation(fix("gps", now + 1000, 300), best));
	}

	@Test
	public void watchPositionReportsOnEveryTick() throws Exception {
		// The frequency of 200 ms lets ticks arrive within awaitAnswer's window.
		bridge.action("{\"command\":\"Geolocation#watchPosition\",\"success\":\"6\",\"failure\":\"7\",\"frequency\":\"200\"}");
		try {
			simulateFix(fix(LocationManager.NETWORK_PROVIDER, 1000, 10));
			assertTrue(awaitAnswer("6").contains("\"latitude\":48.5"));
			// Loading a no-op script replaces the last URL, so the second wait sees only a later
			// tick.
			index.loadUrl("javascript:void(0);");
			assertTrue(awaitAnswer("6").contains("\"latitude\":48.5"));
		}
		finally {
			// Cancelling the timer stops further ticks from loading into the page after the test.
			Geolocation.sharedInstance().timer.cancel();
			// Ticks from before the fix still sleep in their two-second polls.
			Thread.sleep(2500);
		}
	}

	@Test
	public void orientationSendsSensorValues() throws Exception {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The shadow manager offers only sensors added to it.
		shadowOf(sensorManager).addSensor(sensor);
		bridge.action("{\"command\":\"Orientation#watch\",\"callback\":\"8\"}");
		// The legacy listener filters the yaw over several events; one alone gives no number.
		for (int i = 1; i <= 3; i++) {
			// The timestamps are 20 ms apart.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] {0f, 10f, -20f}).setTimestamp(i * 20000000L).build());
		}
		// Read without idling the looper.
		String url = page.getLastLoadedUrl();
		JSONObject angles = answerArgs(url).getJSONObject(0);
		assertEquals(0, angles.getDouble("alpha"), 0);
		assertEquals(10, angles.getDouble("beta"), 0);
		// The legacy orientation values count the roll the other way round.
		assertEquals(20, angles.getDouble("gamma"), 0);
		// The sensor stops while the activity is paused and starts again when it resumes.
		controller.pause();
		// Pausing removes every listener, and resuming registers exactly one.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
	}

	@Test
	public void canMakePaymentsNeedsNumericFailureId() {
		bridge.action("{\"command\":\"Purchase#canMakePayments\",\"success\":\"9\",\"failure\":\"10\"}");
		assertEquals(answer("9", null), page.getLastLoadedUrl());
		bridge.action("{\"command\":\"Purchase#canMakePayments\",\"success\":\"11\",\"failure\":\"none\"}");
		// A non-numeric failure id loads nothing, so the last URL is still the answer for id 9.
		assertEquals(answer("9", null), page.getLastLoadedUrl());
	}

	@Test
	public void moveToSlidesNewPageIntoSourceParent() {
		bridge.action("{\"command\":\"SNNavigator#moveTo\",\"source\":\"file:///android_asset/index.html\",\"pageName\":\"a.html\",\"animation\":\"pushleft\"}");
		// Idling for a second lets the page change finish before the children are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SNWebView a = SNViewManager.instance().getViewForPage("a.html");
		assertEquals(Arrays.asList(a), children());
		bridge.action("{\"command\":\"SNNavigator#moveTo\",\"source\":\"a.html\",\"pageName\":\"index.html\",\"animation\":\"pushright\"}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(index), children());
		// A name leading out of the folder with "../" leaves the content view unchanged.
		bridge.action("{\"command\":\"SNNavigator#moveTo\",\"source\":\"index.html\",\"pageName\":\"../x.html\",\"animation\":\"pushleft\"}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(index), children());
	}

	private List<Object> children() {
		// Copies the content children into a list so they compare with Arrays.asList.
		Object[] views = new Object[content.getChildCount()];
		for (int i = 0; i < views.length; i++) {
			views[i] = content.getChildAt(i);
		}
		return Arrays.asList(views);
	}

	@Test
	public void openUrlStartsViewAndReportsResult() {
		bridge.action("{\"command\":\"OpenURL#open\",\"url\":\"https://example.org/a\",\"callback\":\"12\"}");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals(Uri.parse("https://example.org/a"), started.intent.getData());
		// receiveResult passes the result to onActivityResult; the callback then gets an answer
		// with no arguments.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(answer("12", null), page.getLastLoadedUrl());
	}

	@Test
	public void commonConvertsNestedMapsAndLists() throws Exception {
		Map<String, Object> inner = new HashMap<String, Object>();
		inner.put("n", 2);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("s", "x");
		map.put("list", Arrays.asList(1, inner, Arrays.asList("a", "b")));
		map.put("map", inner);
		// Nested values convert by type: the inner map becomes a JSONObject and the inner list a
		// JSONArray, both inside the list and directly.
		JSONObject obj = SNCommon.mapToJSON(map);
		assertEquals("x", obj.getString("s"));
		assertEquals(2, obj.getJSONObject("map").getInt("n"));
		JSONArray list = obj.getJSONArray("list");
		assertEquals(1, list.getInt(0));
		assertEquals(2, list.getJSONObject(1).getInt("n"));
		assertEquals("b", list.getJSONArray(2).getString(1));
		// listToJSON on the same list yields the same JSON text as the list inside mapToJSON's
		// result.
		assertEquals(list.toString(), SNCommon.listToJSON((List) map.get("list")).toString());
	}
}
