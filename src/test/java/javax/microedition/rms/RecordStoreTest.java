/*
 * Tests RecordStore storage on the port. Stores live under ShanZhaiActivity's static instance,
 * which setUp fills by reflection and tearDown clears. One test writes, closes, reopens and
 * overwrites a record, then lists the stores. The other tests open a missing store and read a
 * missing record.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nordanex.ShanZhaiActivity;

import host.PortRunner;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortRunner.class)
public class RecordStoreTest {

	/**
	 * Stores live in the private storage of ShanZhaiActivity.getInstance(), which onCreate sets;
	 * here an activity that was not started (the game is not run) stands in.
	 */
	@Before
	public void setUp() throws Exception {
		// buildActivity().get() makes the activity without running onCreate, so instance is set
		// here by hand.
		setActivity(Robolectric.buildActivity(ShanZhaiActivity.class).get());
	}

	@After
	public void tearDown() throws Exception {
		// Cleared so the static does not keep this activity after the test.
		setActivity(null);
	}

	private static void setActivity(ShanZhaiActivity activity) throws Exception {
		Field instance = ShanZhaiActivity.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, activity);
	}

	@Test
	public void recordSurvivesCloseAndReopen() throws Exception {
		RecordStore store = RecordStore.openRecordStore("rpg_0", true);
		// An offset of 1 and a count of 3 store {1,2,3} and skip the 9. The first record id is 1.
		assertEquals(1, store.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 3));
		store.closeRecordStore();

		store = RecordStore.openRecordStore("rpg_0", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(new byte[] { 1, 2, 3 }, store.getRecord(1));
		// setRecord replaces the whole record with the one byte {4}.
		store.setRecord(1, new byte[] { 4 }, 0, 1);
		store.closeRecordStore();

		assertArrayEquals(new byte[] { 4 }, RecordStore.openRecordStore("rpg_0", false).getRecord(1));
		// The list shows exactly the one store this test created.
		assertArrayEquals(new String[] { "rpg_0" }, RecordStore.listRecordStores());
	}

	@Test(expected = RecordStoreNotFoundException.class)
	public void missingStoreRaises() throws Exception {
		RecordStore.openRecordStore("rpg_sms", false);
	}

	@Test(expected = InvalidRecordIDException.class)
	public void missingRecordRaises() throws Exception {
		// create=true makes an empty store, so record 1 does not exist.
		RecordStore.openRecordStore("rpg_1", true).getRecord(1);
	}
}
