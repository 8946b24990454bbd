import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Starts the app the way a phone does, with Robolectric as the device: the Application is created
 * from the manifest, the launcher activity is resolved from the MAIN/LAUNCHER intent and started,
 * the main looper settles, then the texts on the screen are printed and the screen is saved as
 * target/screen.png. Run with {@code mvn -B test -Dtest=StartApp}; the normal test run leaves it
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set up before the launcher starts, so a screen that reads memory or running processes at
		// start sees these figures.
		useHostDevice(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
		}
		// The launcher component must be an Activity; asSubclass throws otherwise.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Runs the work posted while starting, so the screen is captured as it looks once that
		// work is done.
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		System.out.println("Screen: " + launch.getComponent().getClassName());
		printTexts(decor);
		save(decor, new File("target/screen.png"));
	}

	/**
	 * The device is this machine: its memory figures are what ActivityManager reports, and the
	 * app's own process is running.
	 */
	private static void useHostDevice(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The app's own process runs on the device.
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
				context.getPackageName(), Process.myPid(), new String[] { context.getPackageName() });
		self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(self));
		// -1 marks a figure not found. The figures are used only when both are read.
		long total = -1, avail = -1;
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A line reads like "MemTotal:  16318412 kB". The number is in KB, hence the *
				// 1024.
				String[] parts = line.trim().split("\\s+");
				if (parts[0].equals("MemTotal:"))
					total = Long.parseLong(parts[1]) * 1024;
				else if (parts[0].equals("MemAvailable:"))
					avail = Long.parseLong(parts[1]) * 1024;
			}
		} catch (Exception e) {
			// No /proc/meminfo, or a line that does not parse, leaves the shadow's own memory
			// figures in place.
			return;
		}
		if (total <= 0 || avail < 0)
			return;
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = total;
		info.availMem = avail;
		// Low memory means less than a tenth of the total is free. For example, 16 GB total gives
		// a 1.6 GB threshold.
		info.threshold = total / 10;
		info.lowMemory = avail < info.threshold;
		shadowOf(am).setMemoryInfo(info);
	}

	private static void printTexts(View view) {
		// Skips views that are hidden or have no visible area, together with everything beneath
		// them.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				System.out.println("  " + text.toString().replace('\n', ' ').trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}

	private static void save(View decor, File out) throws Exception {
		// The decor must already be laid out, because createBitmap throws on a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target may not exist yet.
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Saved " + out.getPath() + " (" + decor.getWidth() + "x"
				+ decor.getHeight() + ")");
	}
}
