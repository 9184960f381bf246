/*
 * Checks that the app's extra-tattoo sync downloads pictures from a local ContentServer, notifies
 * once when a later config adds a picture, and keeps what it has when the config is missing. setUp
 * builds a WorkManager whose task executor the test keeps. It copies the pictures and a trimmed
 * config.json into a temporary folder, serves that folder and stores the server's port in the
 * app's "serverPort" setting. Each sync call is followed by runWork, which drains that executor
 * and polls the unique work "ExtraTattoosContentHelper" until it ends. Then comes standinPictures,
 * which waits for PicturesManager's loading to settle before reading the "standin" category.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mobile.bizo.content.ContentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import standin.content.ContentServer;

/**
 * The app's extra tattoos syncs (TattooLibraryApp.getContentHelper()) against the stand-in content
 * server, at the app's "serverPort" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraTattoosSyncTest {

	/**
	 * Resources the served files are copied from; only the copies under the temporary folder are
	 * edited, so the checked-in config.json stays as it is.
	 */
	private static final File DATA = new File("src/test/resources/contentserver/extratattoos");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WorkManagerTaskExecutor tasks;
	private TattooLibraryApp app;
	private ContentServer server;
	private File config;
	private String fullConfig;

	@Before
	public void setUp() throws Exception {
		app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		Configuration configuration = app.getWorkManagerConfiguration();
		// Kept in a field so runWork can queue its own no-op behind whatever WorkManager has
		// queued on the same serial task thread.
		tasks = new WorkManagerTaskExecutor(configuration.getTaskExecutor());
		// WorkManager.getInstance then returns this instance, so the helper's enqueued work and
		// runWork's status queries share one database and task executor.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, tasks, true));
		// The server's list first lacks the anchor picture.
		File gfx = new File(folder.getRoot(), "extratattoos/gfx");
		gfx.mkdirs();
		for (File file : new File(DATA, "gfx").listFiles()) {
			Files.copy(file.toPath(), new File(gfx, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		fullConfig = new String(Files.readAllBytes(new File(DATA, "config.json").toPath()), "UTF-8");
		config = new File(folder.getRoot(), "extratattoos/config.json");
		// The regex removes the standin_anchor entry, from the whitespace before its opening brace
		// to the end of its line, so the first sync sees only standin_rose.
		Files.write(config.toPath(), fullConfig.replaceAll("\\s*\\{\"name\": \"standin_anchor\"[^\\n]*", "").getBytes("UTF-8"));
		server = new ContentServer(folder.getRoot(), 0);
		server.start();
		// The port is whatever follows the url's last colon, since ".*:" is greedy: a url ending
		// in ":54321" stores 54321.
		app.getSettings().edit().putInt("serverPort", Integer.parseInt(server.getUrl().replaceAll(".*:", ""))).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncAddsNewPicturesNotifiesOnceAndKeepsThemOnServerError() throws Exception {
		ContentHelper helper = app.getContentHelper();
		// Empty before any sync; standinPictures also returns an empty list when no "standin"
		// category exists.
		assertEquals("[]", standinPictures().toString());

		// first download: the pictures come, with no notification
		helper.startSync(app, true, 0);
		runWork();
		assertEquals("[standin_rose]", standinPictures().toString());
		assertEquals(0, notifications());
		// the chooser can still move a downloaded picture to the front of the queue
		assertTrue(app.getConfigManager().moveToMostRecent("standin_rose"));

		// a new picture on the server: it is added and told of once
		Files.write(config.toPath(), fullConfig.getBytes("UTF-8"));
		// With the untrimmed config written back just above, standin_anchor is the one new picture
		// this download finds.
		helper.downloadConfig(app, true, 0);
		runWork();
		assertEquals("[standin_anchor, standin_rose]", standinPictures().toString());
		assertEquals(1, notifications());

		// nothing new: nothing is added and nobody is told
		helper.downloadConfig(app, true, 0);
		runWork();
		assertEquals("[standin_anchor, standin_rose]", standinPictures().toString());
		assertEquals(1, notifications());

		// the server answers an error: the old pictures stay
		config.delete();
		helper.downloadConfig(app, true, 0);
		runWork();
		assertEquals("[standin_anchor, standin_rose]", standinPictures().toString());
		assertEquals(1, notifications());
	}

	private int notifications() {
		// The count of notifications held by Robolectric's NotificationManager shadow; nothing
		// here cancels them, so the count carries across the test's steps.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** The pictures of the server's category once PicturesManager's loading has ended. */
	private List<String> standinPictures() throws InterruptedException {
		PicturesManager pictures = app.getPicturesManager();
		// Reads loadingThread once per pass so the null check and the join use the same thread;
		// when it is null but a rerun is requested, the next load has not started yet, so the loop
		// sleeps 10 ms and looks again.
		for (Thread thread; (thread = pictures.loadingThread) != null || pictures.rerunRequested.get(); ) {
			if (thread != null) {
				thread.join();
			} else {
				Thread.sleep(10);
			}
		}
		List<String> result = new ArrayList<String>();
		for (TattooCategory category : pictures.getCategories()) {
			if (category.getKey().equals("standin")) {
				for (BitmapCacheConfig item : category.getItems()) {
					result.add(((TattooItem) item).getPath());
				}
			}
		}
		// Sorted so the expected strings need not follow category order: "standin_anchor" comes
		// before "standin_rose".
		Collections.sort(result);
		return result;
	}

	/** Waits for WorkManager's queued tasks (the enqueueing), then for the helper's work to end. */
	private void runWork() throws Exception {
		// A no-op task; its get() returns only after every task queued before it on the task
		// thread has run, including the enqueueing of the helper's work.
		FutureTask<Void> drained = new FutureTask<Void>(() -> { }, null);
		tasks.executeOnTaskThread(drained);
		drained.get();
		// Ten seconds from now; the assertTrue below fails the test once that passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles the main looper on every pass so anything the work posts to the main thread
			// runs before the states are read.
			shadowOf(Looper.getMainLooper()).idle();
			boolean finished = true;
			// Finished only when every WorkInfo under the unique name is in a finished state
			// (succeeded, failed or cancelled); an empty list also counts as finished.
			for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("ExtraTattoosContentHelper").get()) {
				finished &= info.getState().isFinished();
			}
			if (finished) {
				return;
			}
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
