/*
 * Lets a client reach the service through serviceReference.get() without the binder keeping the
 * service alive, so callers must handle a null.
 */
package zenvilio.wos;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients. It holds the service weakly, so get() returns null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service )
	{
		serviceReference = new WeakReference<T>( service );
	}
}
