/*
 * Plays the system's part for services and local broadcasts under Robolectric. A receiver
 * registered in the constructor records broadcasts, bind() answers bindService calls, and start()
 * or runStarted() runs started services to completion. running() keeps one instance per class for
 * reuse, except IntentServices, which are built afresh for each start. Call close() at the end of
 * each test.
 */
package com.mivorio.dev733682.app835404;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for tests: runs the services that the app starts or binds, one after
 * another, and records local broadcasts. An IntentService's work runs on the test thread.
 */
final class ServiceRunner {
	/**
	 * Kept in arrival order; close() does not clear it.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Intents given to bind(), which runStarted() skips.
	 */
	private final List<Intent> bindings = new ArrayList<Intent>();
	final List<Intent> started = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	ServiceRunner(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast matches only if every category it carries is in the filter, so this admits
		// those sent with CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	/** The broadcast manager outlives a test: whatever a test registered or started leaves with it. */
	void close() {
		// Only the last IntentService built for each class is still in the map to be destroyed.
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
		bindings.clear();
		started.clear();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/**
	 * The whole list is scanned so the latest match wins; gives null if there is none, and action
	 * must not be null.
	 */
	Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** Starts a service as the system would, with its work done before this returns: an
	 * IntentService anew for each intent, any other service once and then reused. */
	<T extends Service> T start(Class<T> type, Intent intent) throws Exception {
		T service = running(type);
		if (service instanceof IntentService) {
			// onHandleIntent is protected, hence the reflection; invoke still dispatches to the
			// subclass's override.
			Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		// LocalBroadcastManager delivers through a main-thread handler, so idling here puts the
		// work's broadcasts into broadcasts before this returns.
		idle();
		return service;
	}

	/** Answers a bindService of this intent with the running service's binder. */
	<T extends Service> T bind(Class<T> type, Intent intent) {
		T service = running(type);
		bindings.add(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
		return service;
	}

	private <T extends Service> T running(Class<T> type) {
		Service service = services.get(type);
		// buildService(...).create() runs onCreate before the service is kept.
		if (service == null || service instanceof IntentService) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/** Runs every service the app has asked to start, until none is left; Robolectric lists a
	 * binding there too, which is answered by bind() instead. */
	void runStarted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		// getNextStartedService removes what it returns, so the loop also runs services queued by
		// the ones it starts, and it ends when the queue is empty.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (!isBinding(next)) {
				started.add(next);
				// The intent must name its component, since the service class is loaded from it.
				start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
			}
		}
	}

	private boolean isBinding(Intent intent) {
		for (Intent binding : bindings) {
			// filterEquals ignores extras, so a started intent that differs only in extras still
			// counts as that binding.
			if (binding.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A loopback HTTP server answering each path with the given type and body. */
	static HttpServer serve(String path, String type, byte[] body) throws IOException {
		// Port 0 picks a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
