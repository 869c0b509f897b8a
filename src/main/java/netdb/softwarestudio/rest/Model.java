/*
 * Abstract base whose subclasses each supply a String array from getAttributs.
 */
package netdb.softwarestudio.rest;

public abstract class Model {
	
	public abstract String[] getAttributs();
	
}
