/*
 * Writes two GpsModel fixes with FileUtils.writeCsv into 42.csv under the app's cache directory.
 * It reads the file back with readFile and checks the line count and the time and latitude fields
 * of the second line. It also checks that a missing file reads as an empty list.
 */
package com.talleren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talleren.models.GpsModel;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trip route file: written one fix a line at the end of a trip, read back by the invoices.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Test
	public void tripCsvWrittenFixByFixReadsBackLineByLine() {
		// Ends with a separator because readFile is later given dir + "42.csv" joined directly.
		String dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "csv").getPath() + File.separator;
		// Times 1 and 2 give distinct times ending in 1 and 2, and latitudes 5.31 and 5.32.
		for (long time = 1; time <= 2; time++) {
			GpsModel fix = new GpsModel();
			fix.setLocationTime(1700000000000L + time);
			fix.setLat(5.3 + time / 100.0);
			fix.setLng(-4.0);
			FileUtils.writeCsv(GpsModel.getCsvMessage(fix), dir, "42.csv");
		}

		ArrayList<String> lines = FileUtils.readFile(dir + "42.csv");

		// Two calls must give two lines, so each writeCsv call adds to the file.
		assertEquals(2, lines.size());
		String[] second = lines.get(1).split(",");
		// The line's fields are time first, then latitude.
		assertEquals(1700000000002L, Long.parseLong(second[0]));
		assertEquals(5.32, Double.parseDouble(second[1]), 1e-9);
		assertTrue(FileUtils.readFile(dir + "missing.csv").isEmpty());
	}
}
