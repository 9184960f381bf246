/*
 * Runs a ContentHelper sync end to end. WorkManager is replaced by one built on a real task
 * executor, and ContentServer serves src/test/resources/contentserver on a free port. The helper's
 * TestWorker downloads through a ConfigDataManager made by TestFactory. The helper and listener
 * reach the worker as Parcelables rebuilt through their CREATORs, so the listener reports into the
 * static events list rather than instance state. runWork() waits for WorkManager's queued tasks
 * and then for the helper's unique work to finish, after which the test reads the stored rows and
 * events.
 */
package com.mobile.bizo.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mobile.bizo.common.ConfigDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import standin.content.ContentServer;

/**
 * Syncs of a ContentHelper run its worker through WorkManager against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

	private static final File DATA = new File("src/test/resources/contentserver");
	/** What the worker's copies of the data listener were told. */
	static final List<String> events = new CopyOnWriteArrayList<String>();

	private WorkManagerTaskExecutor tasks;
	private Application app;
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		// events is static and shared with the worker's listener copies, so it is emptied per
		// test. Its copy-on-write list lets the worker thread append while the test thread reads.
		events.clear();
		app = RuntimeEnvironment.getApplication();
		Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
		tasks = new WorkManagerTaskExecutor(config.getTaskExecutor());
		// From here on, WorkManager.getInstance(app) returns this instance, whose task executor
		// runWork waits on.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, tasks, true));
		// Port 0 picks a free port, and getUrl() reports the address actually used.
		server = new ContentServer(DATA, 0);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncDownloadsWhenDueAndFailureKeepsRows() throws Exception {
		TestHelper helper = new TestHelper(server.getUrl() + "/extratattoos/config.json");
		// A forced sync with nothing stored: one worker run processes and downloads the four rows
		// and schedules the periodic work.
		helper.startSync(app, true, 0);
		runWork(helper);
		assertEquals("[processed 4, downloaded 4]", events.toString());
		List<Map<String, String>> rows = helper.getConfigDataManager(app).fromSharedPreferences();
		// Row 1 is the rose entry, and its saved file must hold the same bytes the server has.
		assertEquals("standin_rose", rows.get(1).get("name"));
		assertArrayEquals(Files.readAllBytes(new File(DATA, "extratattoos/gfx/rose.png").toPath()),
				Files.readAllBytes(new File(rows.get(1).get("gfx_filepath")).toPath()));
		// The periodic work is unique under the helper name plus "_periodic", so exactly one entry
		// exists.
		assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("TestHelper_periodic").get().size());

		// not due yet: nothing is downloaded
		helper.startSync(app, false, 0);
		runWork(helper);
		assertEquals(2, events.size());

		// forced, but the server is gone: the listener hears of it and the rows stay
		server.stop();
		helper.downloadConfig(app, true, 0);
		runWork(helper);
		assertEquals("[processed 4, downloaded 4, failed]", events.toString());
		// The failed download leaves the rows from the first sync in place.
		assertEquals(rows, helper.getConfigDataManager(app).fromSharedPreferences());
	}

	/** Waits for WorkManager's queued tasks (the enqueueing), then for the helper's work to end. */
	private void runWork(ContentHelper helper) throws Exception {
		// An empty task queued after the enqueueing tasks; once get() returns, the work they
		// enqueued is registered.
		FutureTask<Void> drained = new FutureTask<Void>(() -> { }, null);
		tasks.executeOnTaskThread(drained);
		drained.get();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Idling the main looper between checks lets anything the work posts there run.
			shadowOf(Looper.getMainLooper()).idle();
			boolean finished = true;
			for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(helper.getHelperName()).get()) {
				// All infos must be finished, and an empty list also counts as finished.
				finished &= info.getState().isFinished();
			}
			if (finished) {
				return;
			}
			// Fails the test after 60 seconds instead of hanging.
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static class TestFactory implements IContentDataManagerFactory {
		private final String url;

		TestFactory(String url) {
			this.url = url;
		}

		@Override
		public ConfigDataManager createConfigDataManager(Application application) {
			// Each call builds a manager over the one config URL, storing rows under "testContent"
			// and gfx files in files/content.
			ConfigDataManager manager = new ConfigDataManager(application, new String[] { url }, "testContent");
			manager.addAdditionalDownloadConfiguration(new ConfigDataManager.AdditionalDataDownloadConfiguration("gfx",
					new File(application.getFilesDir(), "content")));
			return manager;
		}
	}

	/**
	 * Writes nothing to its Parcel, so every copy rebuilt through CREATOR is a fresh listener that
	 * reports into the static events list.
	 */
	static class TestListener implements ContentDataListener {
		@Override
		public List<Map<String, String>> processData(Context context, ConfigDataManager configManager, List<Map<String, String>> rawData) {
			events.add("processed " + rawData.size());
			return rawData;
		}

		@Override
		public void onDataDownloaded(Context context, ConfigDataManager configManager, List<Map<String, String>> loadedData) {
			events.add("downloaded " + loadedData.size());
		}

		@Override
		public void onDownloadFailed(Context context, ConfigDataManager configManager) {
			events.add("failed");
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		public static final Parcelable.Creator<TestListener> CREATOR = new Parcelable.Creator<TestListener>() {
			public TestListener createFromParcel(Parcel in) {
				return new TestListener();
			}

			public TestListener[] newArray(int size) {
				return new TestListener[size];
			}
		};
	}

	static class TestHelper extends ContentHelper {
		TestHelper(String url) {
			super(0, new TestFactory(url));
			setDataListener(new TestListener());
		}

		TestHelper(Parcel in) {
			super(in);
		}

		@Override
		protected String getHelperName() {
			// Names the unique work that runWork waits on and, with "_periodic" appended, the
			// periodic work.
			return "TestHelper";
		}

		@Override
		protected Class<? extends ListenableWorker> getDownloadingServiceClass() {
			// WorkManager runs this worker class for the helper's downloads.
			return TestWorker.class;
		}

		public static final Parcelable.Creator<TestHelper> CREATOR = new Parcelable.Creator<TestHelper>() {
			public TestHelper createFromParcel(Parcel in) {
				return new TestHelper(in);
			}

			public TestHelper[] newArray(int size) {
				return new TestHelper[size];
			}
		};
	}

	/**
	 * Public, with a (Context, WorkerParameters) constructor, so WorkManager's default factory can
	 * create it by reflection.
	 */
	public static class TestWorker extends ContentDownloadingService {
		public TestWorker(Context context, WorkerParameters workerParams) {
			super(context, workerParams);
		}

		@Override
		protected Parcelable.Creator<? extends ContentHelper> getHelperCreator() {
			// The creator through which the worker rebuilds its helper as a TestHelper.
			return TestHelper.CREATOR;
		}
	}
}
