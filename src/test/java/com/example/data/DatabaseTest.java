package com.example.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Test
	public void aBlacklistLastsHalfAYearAndOnlyForThatOwner() {
		Database dbase = new Database();
		dbase.openDbase(RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/");
		int nNow = (int) (System.currentTimeMillis() / 1000);
		dbase.saveBlackTask(1001, 1, 9001, nNow);
		dbase.saveBlackTask(1001, 3, 9002, nNow - 60 * 60 * 24 * 181);
		dbase.saveBlackWeixin(1001, 2, 9002, nNow - 60 * 60 * 24 * 179);
		assertTrue(dbase.isBlackTask(1001, 9001));
		assertFalse(dbase.isBlackTask(1002, 9001));
		assertFalse(dbase.isBlackTask(1001, 9002));
		assertTrue(dbase.isBlackWeixin(1001, 9002));
		assertFalse(dbase.isBlackWeixin(1001, 9001));
		dbase.closeDbase();
	}
}
