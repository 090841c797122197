/*
 * Checks that tours, their GPS points and the job history come back from the app's SQLite store
 * with every column in place. Each test starts from DbHelper initialised on the Robolectric
 * application. The tour and point builders fill every field, so a column read from the wrong
 * position shows up as a wrong value. Writes go through TourDetailModel's static helpers or
 * through a TalleRenDAO on a connection borrowed from the shared DbHelper, and reads come back
 * through the models' static queries.
 */
package com.talleren.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.talleren.model.TourDetailModel;
import com.talleren.models.GpsModel;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The driver's current tour, its GPS points and the job history as the app keeps them in SQLite.
 * The DAO reads TOUR_TABLE and JOB_BOOKING_HISTORY_TABLE by column position, so these catch a
 * schema whose columns are out of order.
 */
@RunWith(RobolectricTestRunner.class)
public class TalleRenDAOTest {

	@Before
	public void initDb() {
		DbHelper.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every field gets a distinct value, so two swapped columns fail an assertion. The source
	 * address holds double quotes to check how such text is stored.
	 */
	private static TourDetailModel tour(String tourId) {
		TourDetailModel tour = new TourDetailModel();
		tour.setTourId(tourId);
		tour.setUserTourId("1007");
		tour.setStatus("accepted");
		tour.setFirstName("Awa");
		tour.setLastName("Kone");
		tour.setPhone("+22507000000");
		tour.setEmail("awa@example.com");
		tour.setDriverId("6");
		tour.setPassengerId("5");
		tour.setSourceAddress("Plateau \"Tour A\"");
		tour.setSourceLatitude(5.3237);
		tour.setSourceLongitude(-4.0197);
		tour.setDestinationAddress("Aeroport");
		tour.setDestinationLatitude(5.2556);
		tour.setDestinationLongitude(-3.9307);
		tour.setDateTime("1700000000000");
		tour.setCharges("2500");
		tour.setRating(4.5f);
		tour.setInvoice(true);
		return tour;
	}

	/**
	 * Accuracy and validity are fixed at 5 and 1, and only the time and position vary between
	 * points.
	 */
	private static GpsModel point(long time, double lat, double lng) {
		GpsModel point = new GpsModel();
		point.setLocationTime(time);
		point.setLat(lat);
		point.setLng(lng);
		point.setAccuracy(5);
		point.setIsValid(1);
		return point;
	}

	@Test
	public void startedTourAndItsGpsPointsComeBackAsStored() {
		// The tour is inserted as accepted and then moved to started, which getCurrentTourId below
		// is expected to report.
		TourDetailModel.insertTourData(tour("42"));
		TourDetailModel.updateTourStatus("42", "started");
		TourDetailModel.updateStartTime("42", 1700000100000L);

		SQLiteDatabase db = DbHelper.sharedDbHelper().openDatabase();
		try {
			TalleRenDAO dao = new TalleRenDAO(db);
			// The points go in out of time order, and one belongs to tour 43, so the read below
			// has to filter by tour and sort by time.
			dao.insertGpsData("42", point(1700000160000L, 5.3100, -4.0100));
			dao.insertGpsData("42", point(1700000130000L, 5.3200, -4.0150));
			dao.insertGpsData("43", point(1700000140000L, 1, 1));
		} finally {
			// Closing in finally keeps the helper's open count balanced even when an insert
			// throws.
			DbHelper.sharedDbHelper().closeDatabase();
		}

		assertEquals("42", TourDetailModel.getCurrentTourId());
		TourDetailModel stored = TourDetailModel.getTourDetailModel("42");
		assertEquals(5.3237, stored.getSourceLatitude(), 1e-9);
		assertEquals(-4.0197, stored.getSourceLongitude(), 1e-9);
		assertEquals(5.2556, stored.getDestinationLatitude(), 1e-9);
		assertEquals(-3.9307, stored.getDestinationLongitude(), 1e-9);
		assertEquals("started", stored.getStatus());
		assertEquals("+22507000000", stored.getPhone());
		assertEquals("1700000000000", stored.getDateTime());
		assertEquals("Awa", stored.getFirstName());
		assertEquals("Kone", stored.getLastName());
		// The double quotes given in tour() are expected to be gone from the stored address.
		assertEquals("Plateau Tour A", stored.getSourceAddress());
		assertEquals("Aeroport", stored.getDestinationAddress());
		assertEquals("1007", stored.getUserTourId());
		assertEquals("2500", stored.getCharges());
		assertEquals(4.5f, stored.getRating(), 1e-6);

		ArrayList<GpsModel> points = GpsModel.getTourGpsData("42");
		assertEquals(2, points.size());
		// The point at 1700000130000 comes first although it was inserted second, and tour 43's
		// point is not returned.
		assertEquals(1700000130000L, points.get(0).getLocationTime());
		assertEquals(5.3200, points.get(0).getLat(), 1e-9);
		assertEquals(-4.0100, points.get(1).getLng(), 1e-9);
		assertEquals(1, points.get(1).getIsValid());
	}

	@Test
	public void historyIsKeptOncePerTourNewestFirst() {
		TourDetailModel older = tour("7");
		// Tour 7 gets an earlier dateTime than tour 8's 1700000000000, so tour 8 should head the
		// list.
		older.setDateTime("900000000000");
		TourDetailModel.insertTourHistoryData(older);
		TourDetailModel.insertTourHistoryData(tour("8"));
		TourDetailModel changed = tour("8");
		changed.setStatus("ended");
		changed.setInvoice(false);
		// A second insert for tour 8 must replace the first row rather than add one, so two tours
		// give two rows.
		TourDetailModel.insertTourHistoryData(changed);

		ArrayList<TourDetailModel> history = TourDetailModel.getTourDetailList();
		assertEquals(2, history.size());
		TourDetailModel newest = history.get(0);
		assertEquals("8", newest.getTourId());
		assertEquals("ended", newest.getStatus());
		assertFalse(newest.isInvoice());
		assertEquals("2500", newest.getCharges());
		assertEquals("1007", newest.getUserTourId());
		assertEquals("awa@example.com", newest.getEmail());
		// Tour 7 keeps the invoice flag true from tour(), so the update for tour 8 left other rows
		// alone.
		assertTrue(history.get(1).isInvoice());
	}

	@Test
	public void connectionStaysOpenUntilTheLastHolderCloses() {
		DbHelper helper = DbHelper.sharedDbHelper();
		// Two opens on the shared helper return one connection. The first close leaves it open and
		// the second close shuts it, so opens and closes must pair up.
		SQLiteDatabase first = helper.openDatabase();
		SQLiteDatabase second = helper.openDatabase();
		assertTrue(first == second);
		helper.closeDatabase();
		assertTrue(first.isOpen());
		helper.closeDatabase();
		assertFalse(first.isOpen());
		// Nothing was inserted in this test, so no current tour is found.
		assertNull(TourDetailModel.getCurrentTourId());
	}
}
