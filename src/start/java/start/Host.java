/*
 * Drives the app under Robolectric in the way Android would at runtime. Activities and services
 * the app starts are queued by the shadows, and deliver, which settle calls every 100 ms while
 * advancing the main looper, starts them. The activities list is the back stack with the top at
 * the end, and services maps each class to its one running controller. The fields toasts, dialog
 * and state remember what was already printed, so each item appears once. Call order matters:
 * startServers before launch or vpnLogin, launch before step because step reads top(), and
 * stopServers last.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.com.prirarix.oa.utils.SharePreference;

import lanrira.android.GloableData;
import lanrira.android.Lanrira;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.Gateway;
import stubs.SeatServer;
import stubs.UpdateServer;
import stubs.host.ShadowVpnServiceBuilder;

/**
 * Plays Android's part for a start: brings up the stand-in servers, launches the app's launcher activity,
 * delivers every activity and service intent the app starts (a service's later commands reach the same
 * running service), performs the steps of -Dsteps, lets background work finish, prints each toast, dialog
 * and VPN state as it appears, and saves a screenshot after each step under target/start/.
 *
 * Steps, separated by spaces: `id` taps the view with that id name; `id=text` types into it; `back`
 * presses back; `positive` / `negative` taps that button of the latest dialog; `wait=N` lets N seconds
 * pass. Launch extras: -Dextras=name=value,name=value. Tests drive it the same way, without screenshots.
 */
public class Host {
	/**
	 * Back stack of live activities in start order; top() is the last element, and deliver removes
	 * any activity that is finishing.
	 */
	final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One controller per service class, so a second start of the same class becomes another
	 * onStartCommand on the running instance.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Extras copied onto the launch intent; start fills them from -Dextras, and vpnLogin adds its
	 * results, before launch runs.
	 */
	public final Intent extras = new Intent();
	public boolean screenshots;
	/** How long nothing must happen before a step counts as done. */
	public long quiet = 3000;
	/**
	 * toasts counts the toasts already printed, step numbers the screenshot files, and startId is
	 * the increasing id passed to onStartCommand.
	 */
	int toasts, step, startId;
	/**
	 * The latest dialog seen; the positive and negative steps press its buttons, and shot draws it
	 * over the screen while it shows.
	 */
	Dialog dialog;
	/**
	 * The last VPN state printed, compared with GloableData.lanriraState so that only changes are
	 * reported.
	 */
	String state;

	{
		// the device's own Wi-Fi MAC, which Loginactivity makes the hardware ID of
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a4:5e:60:e1:2b:07");
		// Installed in every Host before any activity is built, so code asking the WifiManager for
		// connection info gets this address.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/**
	 * Entry for the start classes: the servers come up first and are stopped in finally, even when
	 * a step throws.
	 */
	public static void start(Class<? extends Activity> launcher) throws Exception {
		startServers();
		try {
			Host host = new Host();
			host.screenshots = true;
			// Each item splits at its first '=', so -Dextras=a=1,b=x=y gives a=1 and b=x=y; items
			// without '=' are skipped.
			for (String e : System.getProperty("extras", "").split(",")) {
				if (e.contains("=")) {
					host.extras.putExtra(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
				}
			}
			// -Dvpn=user,password logs in before the launch, so postUrl and the cookie are among
			// the launch extras.
			if (System.getProperty("vpn") != null) {
				host.vpnLogin(System.getProperty("vpn").split(","));
			}
			host.launch(launcher);
			// Steps split on runs of whitespace; trim and the empty check drop blanks, so an unset
			// -Dsteps runs no step.
			for (String s : System.getProperty("steps", "").trim().split("\\s+")) {
				if (s.length() > 0) {
					host.step(s);
				}
			}
		} finally {
			stopServers();
		}
	}

	static Gateway gateway;
	static SeatServer seat;
	static UpdateServer update;

	/** The three stand-in servers on 127.0.0.1, over the data in stubs/data. */
	public static void startServers() throws Exception {
		// Relative to the working directory and shared by all three servers, each on its own fixed
		// local port.
		File data = new File("stubs/data");
		gateway = Gateway.start(2443, data);
		seat = SeatServer.start(8088, data);
		update = UpdateServer.start(80, data);
	}

	/**
	 * Requires that startServers ran, since the fields are null otherwise; the servers stop in
	 * reverse order.
	 */
	public static void stopServers() {
		update.stop();
		seat.stop();
		gateway.stop();
	}

	public static Gateway gateway() {
		return gateway;
	}

	/** What the program that opens the outer login does first: a VPN login, whose results go as extras. */
	public void vpnLogin(String[] account) throws Exception {
		System.out.println("[start] VPN login as " + account[0]);
		// from a screen of that program, as an application context can't start activities
		Lanrira.getInstance(Robolectric.buildActivity(Activity.class).setup().get())
				.doVpnlogin("127.0.0.1:2443", account[0], account[1]);
		// Gives the login five quiet seconds to settle before its results are read.
		settle(5000);
		// postUrl and the session cookie are the two extras the outer login screen reads, as
		// StartOa describes.
		extras.putExtra("postUrl", Lanrira.getInstance(app).getPostUrl());
		extras.putExtra("request_cookie", new SharePreference(app).getCookies());
	}

	public Activity launch(Class<? extends Activity> launcher) throws Exception {
		// Goes through the same path as any started activity, then waits for quiet, so the first
		// screen and whatever it starts are up before the screenshot.
		startActivity(new Intent(app, launcher).putExtras(extras));
		settle(quiet);
		shot("launch");
		return top();
	}

	public void step(String s) throws Exception {
		System.out.println("[start] step: " + s);
		// Every step acts on the screen on top when it begins. The positive and negative steps
		// need a dialog that deliver has already seen, because dialog is null until then.
		Activity top = top();
		// For example, wait=3 settles until 3000 ms pass with nothing new.
		if (s.startsWith("wait=")) {
			settle(Integer.parseInt(s.substring(5)) * 1000L);
		} else if (s.equals("back")) {
			// Goes to the activity's own onBackPressed; if that finishes it, the next deliver
			// removes it from the stack.
			top.onBackPressed();
		} else if (s.equals("positive") || s.equals("negative")) {
			((AlertDialog) dialog).getButton(s.equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			// metCloudUserName=bob splits into the id name metCloudUserName and the text bob; a
			// bare name is clicked. An unknown name resolves to id 0 and a null view, so the cast
			// or click then throws NullPointerException.
			String name = s.contains("=") ? s.substring(0, s.indexOf('=')) : s;
			View v = top.findViewById(top.getResources().getIdentifier(name, "id", top.getPackageName()));
			if (s.contains("=")) {
				((TextView) v).setText(s.substring(s.indexOf('=') + 1));
			} else {
				v.performClick();
			}
		}
		// Each step waits for quiet, so the screens, toasts and dialogs it causes are printed
		// before the screenshot.
		settle(quiet);
		// Characters other than letters and digits become underscores, so metCloudUserName=bob
		// names the file metCloudUserName_bob.
		shot(s.replaceAll("[^A-Za-z0-9]", "_"));
	}

	/** Runs the main looper along real time until nothing has happened for quietMillis. */
	public void settle(long quietMillis) throws Exception {
		// quietSince resets whenever deliver reports something, so the loop ends once quietMillis
		// pass with nothing new, or after 120 s in all.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 120000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
			// The real sleep lets background threads progress, and idleFor moves the looper clock
			// by the same 100 ms and runs due messages. With quiet at 3000, about 30 empty rounds
			// follow the last event.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (deliver()) {
				quietSince = System.currentTimeMillis();
			}
		}
	}

	/** Delivers started activities and services, finishes what finished, and prints what appeared. */
	boolean deliver() throws Exception {
		boolean happened = false;
		Intent intent;
		// Drains every queued activity intent; a delivery that queues more is picked up by the
		// same loop.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(intent);
			happened = true;
		}
		// Services are drained the same way, after all pending activities.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			happened = true;
		}
		// Iterates over a copy, because finishing activities are removed from the list inside the
		// loop.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (c.get().isFinishing()) {
				activities.remove(c);
				// Takes the finished activity through pause, stop and destroy, so its lifecycle
				// ends as on a device.
				c.pause().stop().destroy();
				System.out.println("[start] finished " + c.get().getClass().getSimpleName());
				happened = true;
			}
		}
		// A service that stopped itself is destroyed and forgotten, so its next start creates a
		// new instance.
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<Map.Entry<Class<?>, ServiceController<? extends Service>>>(services.entrySet())) {
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				services.remove(e.getKey());
				e.getValue().destroy();
				System.out.println("[start] stopped " + e.getKey().getSimpleName());
			}
		}
		// toasts indexes into the list of shown toasts, so only toasts added since the last call
		// are printed.
		List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			// The toast text is read from the shadow's private field through reflection.
			Field text = ShadowToast.class.getDeclaredField("text");
			text.setAccessible(true);
			System.out.println("[toast] " + text.get(Shadow.extract(shown.get(toasts))));
			happened = true;
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		// Compared by reference, so each dialog counts as new once; only an AlertDialog prints its
		// title and message.
		if (latest != null && latest != dialog) {
			dialog = latest;
			if (latest instanceof AlertDialog) {
				System.out.println("[dialog] " + shadowOf((AlertDialog) latest).getTitle() + ": "
						+ shadowOf((AlertDialog) latest).getMessage());
			}
			happened = true;
		}
		if (GloableData.lanriraState != null && !GloableData.lanriraState.equals(state)) {
			state = GloableData.lanriraState;
			System.out.println("[vpn state] " + state);
			// In this state the interface last built through the VPN service builder shadow is
			// printed as well.
			if (state.equals("5")) {
				System.out.println("[vpn interface] " + ShadowVpnServiceBuilder.lastInterface());
			}
			happened = true;
		}
		return happened;
	}

	void startActivity(Intent intent) throws Exception {
		// An intent without a component is implicit and is not started. Instead, each pending
		// for-result request of the top activity with no component is answered with RESULT_OK, and
		// requests that name a component are discarded.
		if (intent.getComponent() == null) {
			// a system screen, such as the VPN consent, asked for by the activity on top: the user agrees
			ShadowActivity.IntentForResult asked;
			while ((asked = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				if (asked.intent.getComponent() == null) {
					System.out.println("[start] user agrees to " + asked.intent);
					shadowOf(top()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null);
				}
			}
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("[start] activity " + cls.getSimpleName());
		activities.add(Robolectric.buildActivity(cls, intent).setup());
	}

	void startService(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// A repeat start reuses the running controller, so the service keeps its state in one
		// instance.
		ServiceController<? extends Service> running = services.get(cls);
		if (running == null) {
			System.out.println("[start] service " + cls.getSimpleName());
			// create runs onCreate once; onStartCommand then follows for every intent, with
			// startId counting 1, 2, 3 across all services of this Host.
			running = Robolectric.buildService(cls, intent).create();
			services.put(cls, running);
		}
		running.get().onStartCommand(intent, 0, ++startId);
	}

	public Activity top() {
		// Throws IndexOutOfBoundsException while no activity is on the stack.
		return activities.get(activities.size() - 1).get();
	}

	/** Saves what the screen shows: the top activity, and the latest dialog over it while it shows. */
	void shot(String name) throws Exception {
		// Tests leave screenshots false, so only start writes files.
		if (!screenshots || activities.isEmpty()) {
			return;
		}
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Centres the dialog over the activity; for example, a 1080-wide screen and a 900-wide
			// dialog shift it right by (1080 − 900) / 2 = 90 pixels.
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		// Files are numbered in order of writing, such as target/start/1-launch.png and then
		// 2-btnCloudLogin.png.
		File file = new File("target/start/" + (++step) + "-" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[start] screenshot " + file);
	}
}
