/*
 * Record returned by WDB.WTR_getTotalWTRs, pairing a short word id with a life value and an int
 * next date.
 */
package com.lh.see.wdb;

public  class WTRWord
{
	public short wordid ;
	public short life ;
	public int nextdate ;
	
}
