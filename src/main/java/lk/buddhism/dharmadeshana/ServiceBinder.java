package lk.buddhism.dharmadeshana;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder of the app's bound services: it hands back the service, through a reference that may be cleared. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
