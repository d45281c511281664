/*
 * Holds the year, month and day that WDB.Date_date2ymd returns for an int date.
 */
package com.lh.see.wdb;

public class HisDate
{
	public int year ;
	public int month ;
	public int day ;
	
}
