/*
 * Runs GET, POST, PUT and DELETE against the items resource under the base URL in args[0],
 * strictly one after another. Each call gets its own Printer, and main blocks on that Printer
 * before starting the next call. The item returned by POST supplies the id that PUT and DELETE put
 * into their paths, so those two calls run only if POST produced an object.
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import netdb.softwarestudio.rest.RestManager;
import netdb.softwarestudio.rest.RestToolCallbackDelegate;

/**
 * Runs the four calls of RestManager, one after the other, against the REST service at args[0],
 * e.g. http://localhost:3000, and prints what each callback receives.
 */
public class Example {
	
	public static class Item {
		public Integer id;
		public String name;
		
		public String toString() {
			return "Item " + id + ": " + name;
		}
	}
	
	/**
	 * Prints the callback it gets and lets the caller wait for it.
	 */
	static class Printer implements RestToolCallbackDelegate {
		final CountDownLatch done = new CountDownLatch(1);
		final String call;
		Object result;
		
		Printer(String call) {
			this.call = call;
		}
		
		public void success(Object object) {
			result = object;
			// GET asks for Item[].class, so an array result is printed element by element through
			// Item.toString.
			System.out.println(call + " success: " + (object instanceof Object[] ? Arrays.toString((Object[]) object) : object));
			done.countDown();
		}
		
		public void fail(String error) {
			System.out.println(call + " fail: " + error);
			done.countDown();
		}
		
		Object await() throws InterruptedException {
			// The boolean from await is ignored, so after 30 seconds with no callback this returns
			// null, just as after fail.
			done.await(30, TimeUnit.SECONDS);
			return result;
		}
	}
	
	public static void main(String[] args) throws Exception {
		String items = args[0] + "/items";
		
		Printer get = new Printer("GET");
		// The single map entry becomes the query parameter id=1.
		RestManager.getObject(items, Collections.<String, Object>singletonMap("id", 1), Item[].class, get);
		get.await();
		
		Item item = new Item();
		item.name = "Tea";
		Printer post = new Printer("POST");
		RestManager.postObject(items, item, Item.class, Item.class, post);
		Item created = (Item) post.await();
		// A failed or timed-out POST leaves null, and PUT and DELETE cannot build their paths
		// without created.id.
		if (created == null)
			return;
		
		created.name = "Green tea";
		Printer put = new Printer("PUT");
		RestManager.putObject(items + "/" + created.id, null, created, Item.class, Item.class, put);
		put.await();
		
		Printer delete = new Printer("DELETE");
		// With a null result class, success receives the HTTP status as a string, as the tests
		// show.
		RestManager.deleteObject(items + "/" + created.id, null, null, delete);
		delete.await();
	}
}
