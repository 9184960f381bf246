/*
 * Checks pure helpers with worked numbers: BitmapHelper's sample size, HashHelper's hex digests,
 * LinearProgressFloatConverter's two-segment mapping, and the reuse and tagging rules of
 * CyclicGenericPool.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void sampleSizeIsSmallestPowerOfTwoWithinPixelBudget() {
		assertEquals(1, BitmapHelper.getMaxSizeSampleSize(1000, 1000, 1000000));
		assertEquals(2, BitmapHelper.getMaxSizeSampleSize(1001, 1000, 1000000));
		// A sample size of 2 leaves 2000 x 1500 = 3,000,000 pixels, which is over the budget; 4
		// leaves 1000 x 750 = 750,000.
		assertEquals(4, BitmapHelper.getMaxSizeSampleSize(4000, 3000, 1000000));
		// 4001 / 8 rounds up to 501 and 501 * 376 > 187500, so 8 is not enough
		assertEquals(16, BitmapHelper.getMaxSizeSampleSize(4001, 3001, 187500));
	}

	@Test
	public void hashesOfKnownInput() {
		// Well-known digests of "abc". They pin lowercase hex with every byte written as two
		// digits, such as the 01 near the start.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashHelper.calculateMD5("abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashHelper.calculateSHA256("abc"));
	}

	@Test
	public void converterMapsHalvesLinearlyAndRoundTrips() {
		// Progress 0..50 maps linearly from 0.25 to 1, and 50..100 from 1 to 3. So 25 gives the
		// midpoint 0.625 and 75 gives 2.
		LinearProgressFloatConverter converter = new LinearProgressFloatConverter(0.25f, 1f, 3f);
		assertEquals(0.25f, converter.progressToValue(0, 100), 1e-6f);
		assertEquals(0.625f, converter.progressToValue(25, 100), 1e-6f);
		assertEquals(1f, converter.progressToValue(50, 100), 1e-6f);
		assertEquals(2f, converter.progressToValue(75, 100), 1e-6f);
		assertEquals(3f, converter.progressToValue(100, 100), 1e-6f);
		for (int progress = 0; progress <= 100; progress++) {
			// Every integer step must survive the trip to a value and back unchanged, so float
			// error may not move a result to a neighbouring step.
			assertEquals(progress, converter.valueToProgress(converter.progressToValue(progress, 100), 100));
		}
		// values past the ends stay on the bar
		assertEquals(0, converter.valueToProgress(0f, 100));
		assertEquals(100, converter.valueToProgress(5f, 100));
	}

	/**
	 * Counts createPoolItem calls to show that recycled items are handed out again rather than new
	 * ones made.
	 */
	private static class CountingPool extends CyclicGenericPool<Object> {
		int created;

		CountingPool(int maxItems) {
			super(maxItems);
		}

		@Override
		protected Object createPoolItem() {
			created++;
			return new Object();
		}
	}

	@Test
	public void poolReusesRecycledItemsUpToItsSize() {
		CountingPool pool = new CountingPool(2);
		Object a = pool.obtainPoolItem();
		Object b = pool.obtainPoolItem();
		// Both slots are in use, so a third obtain returns null instead of growing the pool.
		assertNull(pool.obtainPoolItem());
		assertEquals(2, pool.getUsedItemsCount());

		pool.recyclePoolItem(new Object()); // not the pool's: ignored
		pool.recyclePoolItem(a);
		// Recycling the same item twice frees it once, so the used count drops only to 1.
		pool.recyclePoolItem(a);
		assertEquals(1, pool.getUsedItemsCount());
		assertSame(a, pool.obtainPoolItem());

		pool.recycleAllItems();
		assertEquals(0, pool.getUsedItemsCount());
		assertSame(a, pool.obtainPoolItem());
		assertSame(b, pool.obtainPoolItem());
		// Nothing was created beyond the first two items, and after recycleAllItems they come back
		// in creation order.
		assertEquals(2, pool.created);
	}

	@Test
	public void taggedItemIsTakenBackByTagUntilReused() {
		CountingPool pool = new CountingPool(2);
		Object a = pool.obtainPoolItem();
		Object b = pool.obtainPoolItem();
		pool.recyclePoolItem(a, "rose");
		pool.recyclePoolItem(b, "skull");
		assertSame(b, pool.obtainPoolItemWithTag("skull"));
		// The tagged item is now in use, so the tag no longer finds anything.
		assertNull(pool.obtainPoolItemWithTag("skull"));

		// untagged obtains take the oldest free item and its tag goes with it
		assertSame(a, pool.obtainPoolItem());
		pool.recyclePoolItem(a);
		// Recycling without a tag left a untagged, so the rose tag finds nothing.
		assertNull(pool.obtainPoolItemWithTag("rose"));
	}
}
