/*
 * Stores one typed URL through InputRecordHelper on the test application's resolver, then finds it
 * again both by URL and through the typed-record query.
 */
package com.qm.browser.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A typed URL is stored as a typed record (data 1) and found again. */
@RunWith(RobolectricTestRunner.class)
public class InputRecordHelperTest {

	@Test
	public void typedUrlIsStoredAndFoundAgain() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The URL must be absent first, so the later check shows that this add stored it.
		assertFalse(InputRecordHelper.containsUrl(cr, "http://typed.example/"));
		InputRecordHelper.addRecordWithDefaultData(cr, "Typed", "http://typed.example/");
		assertTrue(InputRecordHelper.containsUrl(cr, "http://typed.example/"));

		Cursor typed = InputRecordHelper.queryDataType1(cr);
		assertEquals(1, typed.getCount());
		typed.moveToFirst();
		// The title comes back from the tittle column as stored.
		assertEquals("Typed", typed.getString(typed.getColumnIndexOrThrow("tittle")));
		typed.close();
	}
}
