package lk.buddhism.dharmadeshana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part for the app's services under Robolectric: starts and binds them as Android would. */
final class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/** The one instance of a service, created as the system would; bound services hand out their real binder. */
	Service service(String className) throws Exception {
		Service service = services.get(className);
		if (service == null) {
			service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			services.put(className, service);
			if (service instanceof IntentService) {
				shadowOf(looper(service)).pause();
			} else {
				// The bind intents of the screens (START, or PLAY) and of AudioService (none) reach this instance.
				for (String action : new String[] {null, "lk.buddhism.dharmadeshana.audio.action.START", "lk.buddhism.dharmadeshana.audio.action.PLAY",
						"lk.buddhism.dharmadeshana.AudioCache.action.START"}) {
					Intent bind = new Intent(action, null, app, service.getClass());
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
				}
			}
		}
		return service;
	}

	private static Looper looper(Service service) throws Exception {
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		return (Looper) field.get(service);
	}

	/** Delivers the started intents, then lets the intent services work through them, until none is left. */
	void runServices() throws Exception {
		for (int round = 0; round < 30; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> started = new ArrayList<>();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				// Robolectric lists binds among the starts: a bind intent (no action, or START, which commands nothing) of a
				// bound service is left out.
				boolean bound = !(service(intent.getComponent().getClassName()) instanceof IntentService);
				if (!bound || intent.getAction() != null && !intent.getAction().endsWith(".action.START")) {
					started.add(intent);
				}
			}
			if (started.isEmpty()) {
				return;
			}
			for (Intent intent : started) {
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			}
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					shadowOf(looper(service)).idle();
				}
			}
		}
	}

}
