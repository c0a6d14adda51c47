/*
 * Seeds received-file rows straight into HistoryProvider, launches the LaunchPad with the shared
 * helpers and swipes to the second page, where the history list is checked as its loader fills it.
 * The tests then tap rows to open files, select rows in the delete action mode, and check that
 * leaving the page ends that mode. Every test starts from freshPhone(true), so the app's statics
 * and Bluetooth state do not carry over between tests.
 */
package nz.pelsavik.send;

import static nz.pelsavik.send.LaunchPadTest.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.databases.HistoryProvider;

/** The history on the LaunchPad's RECEIVED page. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Rows point into this folder on external storage, but no file is ever written; the tests only
	 * check intents and rows.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "Send! Received");

	@Before
	public void setUp() throws Exception {
		freshPhone(true);
	}

	/** One received job, stored as ReceiveConnectionManager.updateHistory stores it. */
	private void received(String sender, long job, String... names) {
		// All rows of one call share the sender and job, so the names given together form a single
		// job.
		ContentValues[] rows = new ContentValues[names.length];
		for (int i = 0; i < names.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("path", new File(saved, names[i]).toString());
			rows[i].put("Sender", sender);
			rows[i].put("job", job);
		}
		Host.app().getContentResolver().bulkInsert(HistoryProvider.CONTENT_URI, rows);
	}

	private static void swipe(LaunchPad home, int page) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(page, true);
		Host.idle();
	}

	/** Waits until the RECEIVED page lists these rows ("file / sender"). */
	private static void assertHistory(String... rows) throws Exception {
		assertRows(Send.mHistoryFragment.getActivity(), R.id.file_name, R.id.sender, rows);
	}

	private static boolean ticked(LaunchPad home, int position) {
		return ((CheckBox) row(home, position).findViewById(R.id.history_checkbox)).isChecked();
	}

	@Test
	public void receivedFilesAreListedOpenedAndDeleted() throws Exception {
		received("Bob", 1700000000L, "a.txt", "b.jpg");
		LaunchPad home = launch().get();
		// Page 1 is the RECEIVED page; the rows are expected with the later-inserted name first.
		swipe(home, 1);
		assertHistory("b.jpg / Bob", "a.txt / Bob");
		received("Carol", 1700000100L, "c.mp3"); // a receive while the page is open
		// The list must follow the provider by itself, since nothing reopens the page between the
		// insert and this check.
		assertHistory("c.mp3 / Carol", "b.jpg / Bob", "a.txt / Bob");

		// With three rows, position 1 is b.jpg, so the viewer intent must carry its file URI and
		// the image MIME type.
		tapRow(home, 1);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(saved, "b.jpg")), view.getData());
		assertEquals("image/jpeg", view.getType());

		assertNotNull(menu(home).findItem(DELETE));
		assertNull(menu(home).findItem(OPTIONS));
		// In delete mode taps select rows instead of opening them; rows 0 and 2 are c.mp3 and
		// a.txt, which leaves b.jpg as the only row after the delete.
		select(home, DELETE);
		assertEquals("0 selected", actionMode(home).getTitle());
		tapRow(home, 0);
		tapRow(home, 2);
		assertEquals("2 selected", actionMode(home).getTitle());
		assertTrue(ticked(home, 0));
		assertFalse(ticked(home, 1));
		tapAction(home, "Delete");
		assertNull(actionMode(home));
		assertEquals("2 files deleted from history", ShadowToast.getTextOfLatestToast());
		assertHistory("b.jpg / Bob");
		// Null here shows that the selecting taps started no viewer; the one started from position
		// 1 was already taken from the queue.
		assertNull(nextStarted());
	}

	@Test
	public void leavingThePageEndsTheDeleteMode() throws Exception {
		received("Bob", 1700000000L, "a.txt", "b.jpg");
		LaunchPad home = launch().get();
		swipe(home, 1);
		assertHistory("b.jpg / Bob", "a.txt / Bob");
		select(home, DELETE);
		tapRow(home, 0);
		swipe(home, 0);
		assertNull(actionMode(home));
		assertNotNull(menu(home).findItem(OPTIONS));

		swipe(home, 1);
		tapRow(home, 0);
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		assertHistory("b.jpg / Bob", "a.txt / Bob");
	}
}
