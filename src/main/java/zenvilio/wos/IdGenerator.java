/*
 * A process-wide atomic counter: next() returns 1, 2, 3 and so on, with no repeats across threads
 * within one process.
 */
package zenvilio.wos;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that are unique while the app runs. */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
