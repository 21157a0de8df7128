package com.mivorio.dev733682.app835404;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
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
import java.util.List;

/**
 * Plays the host's part for tests: runs the services that the app starts, one after another, and
 * records local broadcasts. An IntentService's work runs on the test thread.
 */
final class ServiceRunner {
	final List<Intent> broadcasts = new ArrayList<Intent>();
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
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	/** The broadcast manager outlives a test: whatever a test registered leaves with it. */
	void close() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** Starts a service as the system would, with its work done before this returns. */
	static <T extends Service> T start(Class<T> type, Intent intent) throws Exception {
		T service = Robolectric.buildService(type, intent).create().get();
		if (service instanceof IntentService) {
			Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		idle();
		return service;
	}

	/** Runs every service the app has asked to start, until none is left. */
	static void runStarted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A loopback HTTP server answering each path with the given type and body. */
	static HttpServer serve(String path, String type, byte[] body) throws IOException {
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
