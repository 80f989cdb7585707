/*
 * Four string fields for one word, each starting empty.
 */
package uz.bilimdon.android;

public class Dic {
	
	String WordUzb = "";
	String WordEng = "";
	String WordRus = "";
	String WordArab = "";

}
