/*
 * Parses a fixed UTC timestamp through DateUtils and prints the resulting Date in the JVM's
 * default time zone.
 */
package com.talleren.utils;

import java.util.Date;

public class DateTest {

    public static void main(String args[]) {


        Date date=DateUtils.getInstance().dateFromUTCString("1983-02-11 11:11:11");

        System.out.println(date.toString());
    }


}
