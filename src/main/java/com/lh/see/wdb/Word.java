/*
 * Entry text fields filled by the WDB query calls; each defaults to an empty string rather than
 * null.
 */
package com.lh.see.wdb;

public class Word
{
	public String word = "" ;
	public String ps = "" ;
	public String chsmean = "" ;
	public String enmean = "" ;
	public String sent = "" ;
	public String otherform = "" ;
	public String synonym = "" ;
	public String antonym = "" ;
}
