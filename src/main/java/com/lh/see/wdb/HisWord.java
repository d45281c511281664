/*
 * Plain history record for one word, in the form that the WDB History calls return.
 */
package com.lh.see.wdb;

public class HisWord
{
	public short wordid ;
	public boolean isSelected ;
	public boolean isSpelled ;
	public boolean isSented ;
	public boolean isnew ;
	public boolean isfami ;
	public int date ;
	
	
}
