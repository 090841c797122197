/*
 * Stores and reads trip data in SQLite: a rolling buffer of location updates used for an average
 * speed, the active tour with its GPS trail and fare, notifications, booking history, state and
 * city lookup lists, and a queue of end-of-tour JSON payloads. Every method runs one or a few SQL
 * statements on the db handle passed to the constructor and returns as soon as they finish.
 * insertTourData deletes every other tour after inserting, so TOUR_TABLE holds only the tour
 * passed to it; getCurrentTourId, getTourDetailModel and the update methods then act on that row.
 * Readers map cursor rows into model objects and close the cursor before returning.
 */
package com.talleren.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talleren.model.CityModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.NotificationModel;
import com.talleren.model.StateModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.TourEndModel;
import com.talleren.models.GpsModel;
import com.talleren.utils.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Writes bind values as text via String.valueOf, which turns a null argument into the text "null"
 * rather than SQL NULL. List readers return null, not an empty list, when no row matches. Write
 * methods report failure by an SQLException from execSQL, not by their boolean result.
 */
public class TalleRenDAO extends AbstractDao {

    /**
     * The handle is only stored, never opened or closed here, so its lifetime belongs to the
     * caller and it must stay open for every later call.
     */
    public TalleRenDAO(SQLiteDatabase db) {
        this.db = db;

    }

    /**
     * The leading NULL fills the first column, so the six bound values must match the remaining
     * columns in table order. Rows added here are what getAverageSpeedFromDb reads back.
     */
    public boolean insertGpsDataForFilter(GpsModel locationModel) {
        String sql = "INSERT INTO location_updates VALUES (NULL,?,?,?,?,?,?)";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(locationModel.getLocationTime()),
                String.valueOf(locationModel.getLat()),
                String.valueOf(locationModel.getLng()),
                String.valueOf(locationModel.getAccuracy()),
                String.valueOf(locationModel.getSpeed()),
                String.valueOf(locationModel.getIsValid())});
        return true;
    }

    /**
     * Average speed over the last five location updates.
     */
    public double getAverageSpeedFromDb(){
        // The inner query picks the five rows with the latest location_time and the outer query
        // sums them. COUNT(speed) skips NULL speeds, so the divisor is the number of speeds
        // actually present, at most five.
        String sql="SELECT sum(speed) as total,COUNT(speed) as count FROM " +
                "(SELECT speed FROM location_updates ORDER BY location_time DESC LIMIT 5) as avg";
        double avgSpeed=0;
        Cursor cursor=db.rawQuery(sql,null);
        if(cursor.moveToFirst()){
            double sum=cursor.getDouble(0);
            double count=cursor.getDouble(1);
            // Example: recent speeds 2, 4 and 6 give sum 12 and count 3, so 4.0; an empty table
            // gives count 0, and the method returns 0 without dividing.
            if(count>0)
                avgSpeed=sum/count;
            else {
                cursor.close();
                return 0;
            }
        }
        cursor.close();
        return avgSpeed;
    }

    /**
     * Empties the speed buffer, so the next average is built only from rows inserted after this
     * call.
     */
    public void clearLocationTable() {
        String sql = "DELETE FROM location_updates";
        db.execSQL(sql);
    }

    /**
     * Removes the GPS points of every tour at once, not just the current one.
     */
    public boolean clearGPSTable() {
        String sql = "DELETE FROM TOUR_GPS_TABLE";
        Logger.debug(sql);
        db.execSQL(sql);
        return true;
    }

    public boolean deleteTourData(String tourId) {
        String sql = "DELETE FROM TOUR_TABLE WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourId)});
        return true;
    }
    
    /**
     * Keeps only the row for tourId; given an id with no row, the table ends up empty.
     */
    public boolean deleteOtherTourData(String tourId) {
       
        String sql = "DELETE FROM TOUR_TABLE WHERE tour_id <>?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourId)});
        return true;
    }

    public boolean insertTourData(TourDetailModel tourDetailModel) {
        // Mutates the caller's model: quotes and backslashes are stripped from both addresses
        // before storing, and a null address throws NullPointerException here before any SQL runs.
        tourDetailModel.setDestinationAddress(tourDetailModel.getDestinationAddress().replace("\"","").replace("\\",""));
        tourDetailModel.setSourceAddress(tourDetailModel.getSourceAddress().replace("\"","").replace("\\",""));
        // The start time column starts at 0 and is set later by updateStartTime. OR IGNORE means
        // that if the row conflicts with an existing one, the existing row is kept unchanged and
        // no error is raised.
        String sql = "INSERT OR IGNORE INTO TOUR_TABLE "
                + "(tour_id, stime,slat, slng,status,dlat,dlng,phone,date_time,first_name,last_name,d_address,s_address,charges,rating,user_tour_id) "
                + "VALUES (?,\"0\",?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourDetailModel.getTourId()),
                String.valueOf(tourDetailModel.getSourceLatitude()), String.valueOf(tourDetailModel.getSourceLongitude()),
                String.valueOf(tourDetailModel.getStatus()), String.valueOf(tourDetailModel.getDestinationLatitude()),
                String.valueOf(tourDetailModel.getDestinationLongitude()), String.valueOf(tourDetailModel.getPhone()),
                String.valueOf(tourDetailModel.getDateTime()), String.valueOf(tourDetailModel.getFirstName()),
                String.valueOf(tourDetailModel.getLastName()), String.valueOf(tourDetailModel.getDestinationAddress()),
                String.valueOf(tourDetailModel.getSourceAddress()), String.valueOf(tourDetailModel.getCharges()),
                String.valueOf(tourDetailModel.getRating()), String.valueOf(tourDetailModel.getUserTourId())});
        // After the insert, every tour with a different id is removed, so TOUR_TABLE holds at most
        // the tour just passed in, whether newly inserted or kept by OR IGNORE.
        String deleteSql = "DELETE FROM TOUR_TABLE WHERE tour_id <>?";
        db.execSQL(deleteSql, new Object[]{String.valueOf(tourDetailModel.getTourId())});
        return true;
    }

    public boolean insertFareData(FareDetailModel fareDetailModel) {
        // Both min_fare and minimum_fare receive getMinimumFare, while the approximate fare and
        // distance columns are written as 0. This is a plain INSERT, so a conflicting row raises
        // SQLException instead of being skipped.
        String sql = "INSERT INTO FARE_DETAIL_TABLE "
                + "(tour_id, base_fare,per_km_fare,per_min_fare,min_fare,additional_charges,discount,distance,tip,apporximate_fare,approximate_distance,minimum_fare,cancelation_charge) "
                + "VALUES (?,?,?,?,?,?,?,?,?,\"0\",\"0\",?,?)";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(fareDetailModel.getTourId()), String.valueOf(fareDetailModel.getBaseFare()),
                String.valueOf(fareDetailModel.getPerKmFare()), String.valueOf(fareDetailModel.getPerMinuteFare()),
                String.valueOf(fareDetailModel.getMinimumFare()), String.valueOf(fareDetailModel.getAdditionalCharges()),
                String.valueOf(fareDetailModel.getDiscount()), String.valueOf(fareDetailModel.getDistance()),
                String.valueOf(fareDetailModel.getTip()), String.valueOf(fareDetailModel.getMinimumFare()),
                String.valueOf(fareDetailModel.getCancellationCharges())});
        return true;
    }

    /**
     * Each point is tagged with tourId so getTourGpsData can return one tour's path.
     */
    public boolean insertGpsData(String tourId, GpsModel locationModel) {
        String sql = "INSERT INTO TOUR_GPS_TABLE "
                + "(tour_id, time,lat,lng,accuracy,speed,is_valid) "
                + "VALUES (?,?,?,?,?,?,?)";

        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourId), String.valueOf(locationModel.getLocationTime()),
                String.valueOf(locationModel.getLat()), String.valueOf(locationModel.getLng()),
                String.valueOf(locationModel.getAccuracy()), String.valueOf(locationModel.getSpeed()),
                String.valueOf(locationModel.getIsValid())});
        return true;
    }

    /**
     * Returns null when no tour has status started; with several, the greatest stime wins, so a
     * tour still at stime 0 loses to one given a real start time.
     */
    public String getCurrentTourId() {
        String tourId = null;
        String sql = "SELECT tour_id from TOUR_TABLE WHERE status=\"started\" ORDER BY stime DESC LIMIT 1";
        Cursor cursor = db.rawQuery(sql, null);
        DatabaseUtils.dumpCursorToString(cursor);
        if (cursor.moveToFirst()) {
            tourId = cursor.getString(0);
        }
        cursor.close();
        return tourId;
    }

    public boolean updateTourStatus(String tourId, String status) {

        String sql = "UPDATE TOUR_TABLE SET status=? WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(status), String.valueOf(tourId)});
        return true;
    }

    /**
     * The long is stored as its text, e.g. 1000 becomes "1000"; getTourDetailModel reads it back
     * with getLong.
     */
    public boolean updateStartTime(String tourId, long startTime) {
        String sql = "UPDATE TOUR_TABLE SET stime=? WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(startTime), String.valueOf(tourId)});
        return true;
    }
    public boolean updateTourIsStartApiCalled(String tourId, boolean isStartApiCalled) {
        // The flag is stored as the text "true" or "false", not as 1 or 0.
        String sql = "UPDATE TOUR_TABLE SET is_start_api_called=? WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(isStartApiCalled), String.valueOf(tourId)});
        return false;
    }

    public boolean updateTourDestinationData(String tourId, double dtime, double dlat, double dlng) {

        // Overwrites the destination coordinates first written by insertTourData and records the
        // end time in dtime.
        String sql = "UPDATE TOUR_TABLE SET dtime=?,dlat=?,dlng=? WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(dtime), String.valueOf(dlat), String.valueOf(dlng),
                String.valueOf(tourId)});

        return false;
    }

    /**
     * Reads the first matching row by column name, so column order doesn't matter here; returns
     * null when the tour has no fare row.
     */
    public FareDetailModel getEndTripFareData(String tourId) {
        FareDetailModel fareDetailModel = null;
        String sql = "SELECT * from FARE_DETAIL_TABLE WHERE tour_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(tourId)});
        DatabaseUtils.dumpCursorToString(cursor);
        if (cursor.moveToFirst()) {
            fareDetailModel = new FareDetailModel();
            fareDetailModel.setTourId(cursor.getString(cursor.getColumnIndex("tour_id")));
            fareDetailModel.setBaseFare(cursor.getDouble(cursor.getColumnIndex("base_fare")));
            fareDetailModel.setPerKmFare(cursor.getDouble(cursor.getColumnIndex("per_km_fare")));
            fareDetailModel.setPerMinuteFare(cursor.getDouble(cursor.getColumnIndex("per_min_fare")));
            fareDetailModel.setMinimumFare(cursor.getDouble(cursor.getColumnIndex("min_fare")));
            fareDetailModel.setAdditionalCharges(cursor.getDouble(cursor.getColumnIndex("additional_charges")));
            fareDetailModel.setDiscount(cursor.getDouble(cursor.getColumnIndex("discount")));
            fareDetailModel.setTip(cursor.getDouble(cursor.getColumnIndex("tip")));
            fareDetailModel.setApproximateFare(cursor.getDouble(cursor.getColumnIndex("apporximate_fare")));
            fareDetailModel.setApproximateDistance(cursor.getDouble(cursor.getColumnIndex("approximate_distance")));
            // This second setMinimumFare overwrites the value read from min_fare, so the model
            // ends up with minimum_fare; insertFareData writes the same value into both.
            fareDetailModel.setMinimumFare(cursor.getDouble(cursor.getColumnIndex("minimum_fare")));
            fareDetailModel.setCancellationCharges(cursor.getDouble(cursor.getColumnIndex("cancelation_charge")));
            // Distance goes back into the model as text built from the double, e.g. a stored 3
            // reads as "3.0".
            fareDetailModel.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")) + "");
        }
        cursor.close();
        return fareDetailModel;
    }

    /**
     * Points come back oldest first by time, or null rather than an empty list when the tour has
     * none.
     */
    public ArrayList<GpsModel> getTourGpsData(String tourId) {
        ArrayList<GpsModel> gpsList = null;
        String sql = "SELECT * from TOUR_GPS_TABLE WHERE tour_id=? ORDER BY time " +
                "ASC";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(tourId)});
        if (cursor.moveToFirst()) {
            gpsList = new ArrayList<GpsModel>();
            do {
                GpsModel gpsModel = new GpsModel();
                gpsModel.setLocationTime(cursor.getLong(cursor.getColumnIndex("time")));
                gpsModel.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                gpsModel.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                gpsModel.setAccuracy(cursor.getDouble(cursor.getColumnIndex("accuracy")));
                gpsModel.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed")));
                gpsModel.setIsValid(cursor.getInt(cursor.getColumnIndex("is_valid")));
                gpsList.add(gpsModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return gpsList;
    }

    /**
     * Returns the newest created_at, or 0 when the table is empty, so 0 stands for no stored
     * notifications.
     */
    public long getLastCreatedTime() {
        String sql = "SELECT created_at FROM NOTIFICATION_TABLE ORDER BY created_at DESC LIMIT 1";
        long lastCreatedTime = 0;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            lastCreatedTime = cursor.getLong(0);
        }
        cursor.close();
        return lastCreatedTime;
    }

    public ArrayList<NotificationModel> getNotificationList() {
        ArrayList<NotificationModel> notificationList = null;
        // Columns are selected explicitly, so positions 0 to 2 are fixed by this query rather than
        // by the table layout; the list is oldest first.
        String sql = "SELECT notification_message_id,message,created_at from NOTIFICATION_TABLE ORDER BY created_at";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            notificationList = new ArrayList<NotificationModel>();
            do {
                NotificationModel notificationMap = new NotificationModel();
                notificationMap.setNotificationMessageId(cursor.getString(0));
                notificationMap.setMessage(cursor.getString(1));
                notificationMap.setCreatedAt(cursor.getLong(2));
                notificationList.add(notificationMap);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notificationList;
    }

    /**
     * Each notification is a separate insert with no transaction around the loop: if one fails,
     * execSQL throws and the rows before it stay written. An empty list writes nothing and still
     * returns true.
     */
    public boolean insertNotificationData(ArrayList<NotificationModel> notificationList) {
        for (NotificationModel notificationModel : notificationList) {
            String sql = "INSERT INTO NOTIFICATION_TABLE (notification_message_id,message, created_at) "
                    + "VALUES (?,?,?)";
            Logger.debug(sql);
            db.execSQL(sql, new Object[]{String.valueOf(notificationModel.getNotificationMessageId()),
                    String.valueOf(notificationModel.getMessage()),
                    String.valueOf(notificationModel.getCreatedAt())});
        }
        return true;
    }

    public void clearNotificationTable() {
        String sql = "DELETE FROM NOTIFICATION_TABLE";
        db.execSQL(sql);
    }

    public int getHistoryCount() {
        int count = 0;
        String sql = "SELECT COUNT(*) FROM JOB_BOOKING_HISTORY_TABLE";

        Cursor cursor = db.rawQuery(sql, null);
        // COUNT(*) returns one row even on an empty table, so count is 0 only when there is no
        // history.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public ArrayList<TourDetailModel> getTourDetailList() {
        ArrayList<TourDetailModel> tourDetailList = null;
        // Rows are ordered newest first by date_time as stored. Columns are read by position from
        // SELECT *, so the indices below follow the table's declared column order; adding or
        // reordering schema columns shifts every read.
        String sql = "SELECT * from JOB_BOOKING_HISTORY_TABLE ORDER BY date_time DESC";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            tourDetailList = new ArrayList<TourDetailModel>();
            do {
                TourDetailModel tourDetailModel = new TourDetailModel();
                tourDetailModel.setTourId(cursor.getString(0));
                tourDetailModel.setFirstName(cursor.getString(1));
                tourDetailModel.setLastName(cursor.getString(2));
                tourDetailModel.setSourceLatitude(cursor.getDouble(3));
                tourDetailModel.setSourceLongitude(cursor.getDouble(4));
                tourDetailModel.setSourceAddress(cursor.getString(5));
                tourDetailModel.setDestinationLatitude(cursor.getDouble(6));
                tourDetailModel.setDestinationLongitude(cursor.getDouble(7));
                tourDetailModel.setDestinationAddress(cursor.getString(8));
                tourDetailModel.setPhone(cursor.getString(9));
                tourDetailModel.setEmail(cursor.getString(10));
                tourDetailModel.setDateTime(cursor.getString(11));
                tourDetailModel.setStatus(cursor.getString(12));
                tourDetailModel.setDriverId(cursor.getString(13));
                tourDetailModel.setPassengerId(cursor.getString(14));
                tourDetailModel.setUserTourId(cursor.getString(15));
                // is_invoice was written as String.valueOf(boolean), so "true" parses to true and
                // anything else, including null, to false. Column 16 is not read.
                tourDetailModel.setInvoice(Boolean.parseBoolean(cursor.getString(17)));
                tourDetailModel.setCharges(cursor.getString(18));
                tourDetailList.add(tourDetailModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tourDetailList;
    }

    public TourDetailModel getTourDetailModel(String tourId) {
        TourDetailModel tourDetailModel = null;
        // Positional reads again, following TOUR_TABLE's declared column order rather than the
        // column list in insertTourData; indices 4 and 8 are not read, and source and destination
        // address sit at 14 and 13.
        String sql = "SELECT * from TOUR_TABLE WHERE tour_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(tourId)});
        if (cursor.moveToFirst()) {
            tourDetailModel = new TourDetailModel();
            tourDetailModel.setTourId(cursor.getString(0));
            tourDetailModel.setStartTime(cursor.getLong(1));
            tourDetailModel.setSourceLatitude(cursor.getDouble(2));
            tourDetailModel.setSourceLongitude(cursor.getDouble(3));
            tourDetailModel.setDestinationLatitude(cursor.getDouble(5));
            tourDetailModel.setDestinationLongitude(cursor.getDouble(6));
            tourDetailModel.setStatus(cursor.getString(7));
            tourDetailModel.setPhone(cursor.getString(9));
            tourDetailModel.setDateTime(cursor.getString(10));
            tourDetailModel.setFirstName(cursor.getString(11));
            tourDetailModel.setLastName(cursor.getString(12));
            tourDetailModel.setSourceAddress(cursor.getString(14));
            tourDetailModel.setDestinationAddress(cursor.getString(13));
            tourDetailModel.setUserTourId(cursor.getString(15));
            tourDetailModel.setCharges(cursor.getString(16));
            tourDetailModel.setRating(cursor.getFloat(17));
        }
        cursor.close();
        return tourDetailModel;
    }

    /**
     * Works as an upsert by tour_id: an existing row gets every listed field overwritten,
     * otherwise a new row is inserted. The existence check and the write are not wrapped in a
     * transaction.
     */
    public boolean insertHistoryData(TourDetailModel tourDetailModel) {
        String tourIdExistsSql = "SELECT tour_id FROM JOB_BOOKING_HISTORY_TABLE WHERE tour_id=?";
        Logger.debug(tourIdExistsSql);
        Cursor cursor = db.rawQuery(tourIdExistsSql, new String[]{String.valueOf(tourDetailModel.getTourId())});
        if (cursor.moveToFirst()) {
            String updateSql = "UPDATE JOB_BOOKING_HISTORY_TABLE SET first_name=?,last_name=?,s_lat=?,s_lng=?,"
                    + "s_address=?,d_lat=?,d_lng=?,d_address=?,phone=?,email=?,date_time=?,status=?,driver_id=?,"
                    + "passenger_id=?,user_trip_id=?,is_invoice=?,charges=? WHERE tour_id=?";
            db.execSQL(updateSql, new Object[]{String.valueOf(tourDetailModel.getFirstName()),
                    String.valueOf(tourDetailModel.getLastName()), String.valueOf(tourDetailModel.getSourceLatitude()),
                    String.valueOf(tourDetailModel.getSourceLongitude()), String.valueOf(tourDetailModel.getSourceAddress()),
                    String.valueOf(tourDetailModel.getDestinationLatitude()),
                    String.valueOf(tourDetailModel.getDestinationLongitude()),
                    String.valueOf(tourDetailModel.getDestinationAddress()), String.valueOf(tourDetailModel.getPhone()),
                    String.valueOf(tourDetailModel.getEmail()), String.valueOf(tourDetailModel.getDateTime()),
                    String.valueOf(tourDetailModel.getStatus()), String.valueOf(tourDetailModel.getDriverId()),
                    String.valueOf(tourDetailModel.getPassengerId()), String.valueOf(tourDetailModel.getUserTourId()),
                    String.valueOf(tourDetailModel.isInvoice()), String.valueOf(tourDetailModel.getCharges()),
                    String.valueOf(tourDetailModel.getTourId())});
        } else {
            // Quotes and backslashes are stripped from the addresses only on this insert path; the
            // update branch stores them as given.
            tourDetailModel.setDestinationAddress(tourDetailModel.getDestinationAddress().replace("\"", "").replace("\\", ""));
            tourDetailModel.setSourceAddress(tourDetailModel.getSourceAddress().replace("\"", "").replace("\\", ""));
            String sql = "INSERT INTO JOB_BOOKING_HISTORY_TABLE "
                    + "(tour_id, first_name, last_name, s_lat, s_lng, s_address, d_lat, d_lng, d_address, phone, email, date_time, status, driver_id, passenger_id,  user_trip_id, is_invoice, charges) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            Logger.debug(sql);
            db.execSQL(sql, new Object[]{String.valueOf(tourDetailModel.getTourId()),
                    String.valueOf(tourDetailModel.getFirstName()), String.valueOf(tourDetailModel.getLastName()),
                    String.valueOf(tourDetailModel.getSourceLatitude()), String.valueOf(tourDetailModel.getSourceLongitude()),
                    String.valueOf(tourDetailModel.getSourceAddress()), String.valueOf(tourDetailModel.getDestinationLatitude()),
                    String.valueOf(tourDetailModel.getDestinationLongitude()),
                    String.valueOf(tourDetailModel.getDestinationAddress()), String.valueOf(tourDetailModel.getPhone()),
                    String.valueOf(tourDetailModel.getEmail()), String.valueOf(tourDetailModel.getDateTime()),
                    String.valueOf(tourDetailModel.getStatus()), String.valueOf(tourDetailModel.getDriverId()),
                    String.valueOf(tourDetailModel.getPassengerId()), String.valueOf(tourDetailModel.getUserTourId()),
                    String.valueOf(tourDetailModel.isInvoice()), String.valueOf(tourDetailModel.getCharges())});
        }
        // The cursor stays open through the write; only the result of moveToFirst was needed from
        // it.
        cursor.close();
        return true;
    }

    public void clearHistoryTable() {
        String sql = "DELETE FROM JOB_BOOKING_HISTORY_TABLE";
        db.execSQL(sql);
    }

    public ArrayList<StateModel> getStatesList(int countryId) {
        ArrayList<StateModel> stateList = null;
        // countryId is an int concatenated into the SQL text, e.g. 5 gives "country_id = 5".
        // States sort by name, and the result is null when the country has none.
        String sql = "SELECT state_id,country_id,state_name from STATE_TABLE where country_id = " + countryId + " ORDER BY state_name ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            stateList = new ArrayList<StateModel>();
            do {
                StateModel stateModel = new StateModel();
                stateModel.setStateId(cursor.getInt(0));
                stateModel.setCountryId(cursor.getInt(1));
                stateModel.setStateName(cursor.getString(2));
                stateList.add(stateModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stateList;
    }

    public boolean insertStateData(StateModel stateModel) {
        // Ids are concatenated as ints, while the name is bound, so quotes in a name need no
        // escaping. OR IGNORE drops a conflicting row without error, leaving the old name in
        // place.
        String sql = "INSERT OR IGNORE INTO STATE_TABLE (state_id,country_id,state_name) "
                + "VALUES" + " (" + stateModel.getStateId() + "," + stateModel.getCountryId()
                + ",?)";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(stateModel.getStateName())});
        return true;
    }

    public void clearStateTable() {
        String sql = "DELETE FROM STATE_TABLE";
        db.execSQL(sql);
    }

    public ArrayList<CityModel> getcitiesList(int stateId) {
        ArrayList<CityModel> citiesList = null;
        // Same pattern as getStatesList, keyed on the int stateId and sorted by city name.
        String sql = "SELECT city_id,state_id,country_id,city_name,latitude,longitude from CITY_TABLE where " +
                "state_id = " + stateId + " ORDER BY city_name ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            citiesList = new ArrayList<CityModel>();
            do {
                CityModel cityModel = new CityModel();
                cityModel.setCityId(cursor.getInt(0));
                cityModel.setStateId(cursor.getInt(1));
                cityModel.setCountryId(cursor.getInt(2));
                cityModel.setCityName(cursor.getString(3));
                cityModel.setLatitude(cursor.getDouble(4));
                cityModel.setLongitude(cursor.getDouble(5));
                citiesList.add(cityModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return citiesList;
    }

    public boolean insertCityData(CityModel cityModel) {
        // Latitude and longitude enter the SQL through Java's double-to-text conversion, e.g. 12.5
        // appears as 12.5; only the city name is bound.
        String sql = "INSERT OR IGNORE INTO CITY_TABLE (city_id,state_id,country_id,city_name," +
                "latitude,longitude) " +
                "VALUES" + " (" + cityModel.getCityId() + "," + cityModel.getStateId()
                + "," + cityModel.getCountryId() + ",?," + cityModel.getLatitude() + "," + cityModel.getLongitude() + ")";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(cityModel.getCityName())});
        return true;
    }

    public void clearCityTable() {
        String sql = "DELETE FROM CITY_TABLE";
        db.execSQL(sql);
    }

    /**
     * Single-row lookup by id, returning null when no city matches.
     */
    public CityModel getCity(int cityId) {
        CityModel cityModel = null;
        String sql = "SELECT city_id,state_id,country_id,city_name,latitude,longitude FROM CITY_TABLE WHERE city_id = " + cityId;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            cityModel = new CityModel();
            cityModel.setCityId(cursor.getInt(0));
            cityModel.setStateId(cursor.getInt(1));
            cityModel.setCountryId(cursor.getInt(2));
            cityModel.setCityName(cursor.getString(3));
            cityModel.setLatitude(cursor.getDouble(4));
            cityModel.setLongitude(cursor.getDouble(5));

        }
        cursor.close();
        return cityModel;
    }

    /**
     * Single-row lookup by id, returning null when no state matches.
     */
    public StateModel getState(int stateId) {

        StateModel stateModel = null;
        String sql = "SELECT state_id,country_id,state_name FROM STATE_TABLE where state_id = " + stateId;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            stateModel = new StateModel();
            stateModel.setStateId(cursor.getInt(0));
            stateModel.setCountryId(cursor.getInt(1));
            stateModel.setStateName(cursor.getString(2));
        }
        cursor.close();
        return stateModel;
    }


    /**
     * Removes only the notification with this message id; the rest of the table stays.
     */
    public boolean deleteNotification(String notificationMessageId) {
        String sql = "DELETE FROM NOTIFICATION_TABLE WHERE notification_message_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(notificationMessageId)});
        return true;
    }

    /**
     * Removes this tour's history row, including any invoice_data stored by updateInvoice.
     */
    public boolean deleteJobDetails(String tourId) {
        String sql = "DELETE FROM JOB_BOOKING_HISTORY_TABLE WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourId)});
        return true;
    }

    /**
     * The JSON payload is URL-encoded with the platform default charset before storing, e.g. a
     * space becomes "+" and "{" becomes "%7B", and both readers decode it back; a null payload
     * makes encode throw. OR IGNORE drops a conflicting row without error.
     */
    public boolean insertTourEndData(TourEndModel tourEndModel) {
        String sql = "INSERT OR IGNORE INTO TOUR_END_TABLE "
                + "(tour_id,post_json) "
                + "VALUES (?,?)";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourEndModel.getTourId()),
                URLEncoder.encode(tourEndModel.getEndTourData())});
        return true;
    }

    public TourEndModel getTourEndModel() {
        TourEndModel tourEndModel = null;
        // LIMIT 1 without ORDER BY leaves the choice of pending row to SQLite; the result is null
        // when the table is empty. Deleting the returned tour with deleteTourEndData lets repeated
        // calls work through every row.
        String sql = "SELECT * from TOUR_END_TABLE LIMIT 1";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            tourEndModel = new TourEndModel();
            tourEndModel.setTourId(cursor.getString(0));
            tourEndModel.setEndTourData(URLDecoder.decode(cursor.getString(1)) );
        }
        cursor.close();
        return tourEndModel;
    }
    
    /**
     * Returns every pending payload, decoded, or null rather than an empty list when none is
     * queued.
     */
    public ArrayList<TourEndModel> getTourEndModelList() {
        ArrayList<TourEndModel> toureEndList = null;
        String sql = "SELECT * from TOUR_END_TABLE";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            toureEndList=new ArrayList<>();
            do {
                TourEndModel tourEndModel = new TourEndModel();
                tourEndModel.setTourId(cursor.getString(0));
                tourEndModel.setEndTourData(URLDecoder.decode(cursor.getString(1)) );
                toureEndList.add(tourEndModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return toureEndList;
    }

    public boolean deleteTourEndData(String tourId) {
        String sql = "DELETE FROM TOUR_END_TABLE WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(tourId)});
        return true;
    }


    /**
     * Stores the invoice JSON as given, without the URL encoding used for end-tour payloads; when
     * no history row has this tour_id nothing changes and the result is still true.
     */
    public boolean updateInvoice(String tourId, String invoiceJson) {
        String sql = "UPDATE JOB_BOOKING_HISTORY_TABLE SET invoice_data=? WHERE tour_id=?";
        Logger.debug(sql);
        db.execSQL(sql, new Object[]{String.valueOf(invoiceJson), String.valueOf(tourId)});
        return true;
    }

    /**
     * Returns null when the tour has no history row or when its invoice_data was never set.
     */
    public String getInvoice(String tourId) {
        String json = null;
        String sql = "SELECT invoice_data from JOB_BOOKING_HISTORY_TABLE WHERE tour_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(tourId)});
        if (cursor.moveToFirst()) {
            json = cursor.getString(0);
        }
        cursor.close();
        return json;
    }


}
