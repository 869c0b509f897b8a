/*
 * Callback for RestManager: success gets parsed objects or status text, fail gets error text.
 */
package netdb.softwarestudio.rest;

public interface RestToolCallbackDelegate { 
	void success(Object object);
	void fail(String error);
}
