/*
 * Singleton that stores posted event packets through EventStore and handles them on one background
 * thread. handlePacket stores a packet and queues processor. Each run reads all stored packets and
 * handles every packet with an identity: it calls matching in-memory subscriptions, routes to
 * matching stored registrations through CspManager, and then deletes every packet it read.
 * Registrations are loaded once when the instance is built. Subscriptions are added and removed
 * through handleRegistration and handleEventId. shutdown stops the executor and clears the
 * singleton, so the next getInstance builds a new one.
 */
package com.zenrivio.csp.internal.base.eventcache;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores posted events and dispatches them to matching registrations and
 * subscriptions.
 */
public class EventDispatcher implements EventListener {

	private static EventDispatcher instance = null;
	private ConcurrentHashMap<String, EventRegistration> registrations;
	private ConcurrentHashMap<String, EventRegistration2> subscriptions;
	private Context context;
	private ExecutorService executor;
	private final static String tag = EventDispatcher.class.getSimpleName();

	/**
	 * Instantiates a new event dispatcher.
	 * @param context
	 *            the context
	 */
	private EventDispatcher(Context context) {
		this.context = context;
		loadRegistrations();
	}

	/**
	 * The context of the call that creates the instance is kept; later contexts are ignored until
	 * shutdown clears the instance.
	 */
	public static EventDispatcher getInstance(Context context) {

		if (instance == null) {
			instance = new EventDispatcher(context);
		}

		return instance;
	}

	/**
	 * Every run reads all pending packets, so a run queued after another finds only packets stored
	 * since the earlier run deleted its own.
	 */
	Runnable processor = new Runnable() {

		@Override
		public void run() {
			try {
				EventStore store = new EventStore(context);
				HashMap<String, EventPacket> events = store.getAllPackets();

				if (events == null || events.size() == 0) {
					LogManager.info(tag, "No pending events");
				} else {
					ArrayList<String> deleteList = new ArrayList<String>();

					for (String key : events.keySet()) {
						EventPacket packet = events.get(key);
						// Keys are added before the identity check, so packets without an identity
						// are deleted without being dispatched.
						deleteList.add(key);
						if (packet != null && packet.getIdentity() != null) {
							LogManager.info(
									tag,
									String.format("processing packet : eventid:%s category:%s appid:%s data:%s", packet
											.getIdentity().getEventId(), packet.getIdentity().getCategory(), packet
											.getIdentity().getEventAppId(), packet.getData()));
							
							// Notify handlers of an Event
							notifyHandlers(packet);
							
							dispatchToListeners(packet);
						}
					}

					// Deletion runs only after the loop. If an exception escapes midway, nothing
					// is deleted and all the packets are handled again on the next run.
					store.deleteEvents(deleteList);
				}
			} catch (Exception ex) {
				LogManager.error(tag, "Exception in processing events" + ex.getMessage());
			}

		}
	};
	
	/**
	 * Each subscription whose identity matches the packet's identity, as
	 * EventStore.identitiesMatch decides, gets its callback run with the packet and the
	 * subscription's data.
	 */
	private void notifyHandlers(EventPacket packet) {
		for (String key : subscriptions.keySet()) {
			EventRegistration2 registration = subscriptions.get(key);
			if (registration != null) {

				if (!new EventStore(context).identitiesMatch(registration.getIdentity(), packet.getIdentity())) {
					LogManager.info(tag, "match failed");
				} else {
					LogManager.info(tag, "match detected");
					registration.getCallback().matchesRegistration(packet, registration.getData());
				}

			}
		}
	}
	

	/**
	 * Matching registrations are routed through CspManager.routeEvent with the registration's
	 * param. Success is recorded as a named telemetry event. flush runs in finally even if routing
	 * throws.
	 */
	private void dispatchToListeners(EventPacket packet) {

		Telemetry telemetry = new Telemetry();
		try {
			for (String key : registrations.keySet()) {
				EventRegistration registration = registrations.get(key);
				if (registration != null) {

					if (!new EventStore(context).identitiesMatch(registration.getIdentity(), packet.getIdentity())) {
						LogManager.info(tag, "match failed");
					} else {

						telemetry.setEventContext(packet.getIdentity().getEventAppId(), "core", "eventdispatcher",
								"CspEventDispatcher.forwardtoExternalListeners");
						LogManager.info(tag, "match detected");

						CspManager cspManager = CspManager.getInstance(context);
						boolean result = cspManager.routeEvent(packet, registration.getParam());

						if (!result) {
							LogManager.error(tag, "Processing failed");
						} else {
							telemetry.trackNamedEvent("Dispatched Event. Id:" + packet.getIdentity().getEventId()
									+ "Category:" + packet.getIdentity().getCategory());
						}

					}
				}
			}
		} finally {
			telemetry.flush();
		}
	}

	private void loadRegistrations() {
		LogManager.info(tag, "Init event disptacher");

		// A single thread means runs of processor never overlap and run in the order they were
		// queued.
		executor = Executors.newFixedThreadPool(1);
		registrations = new ConcurrentHashMap<String, EventRegistration>();
		subscriptions = new ConcurrentHashMap<String, EventRegistration2>();
		EventStore store = new EventStore(context);
		ArrayList<EventRegistration> registrationList = store.getAllContexts();
		if (registrationList != null) {
			for (EventRegistration registration : registrationList) {
				// Registrations with the same identity key collapse to one; the one loaded last
				// wins.
				registrations.put(EventStore.identityKey(registration.getIdentity()), registration);
			}
		}

	}

	/**
	 * Clean up.
	 */
	public void shutdown() {
		if (executor != null && !executor.isShutdown())
			executor.shutdown();
		instance = null;
	}

	@Override
	public boolean handlePacket(EventPacket packet) {
		boolean isPostResult = false;

		try {
			EventStore store = new EventStore(context);
			// If storeEvent succeeds but the executor is shut down, this returns false, yet the
			// packet stays stored for a later processor run.
			if(store.storeEvent(packet) && executor != null && !executor.isShutdown()) {
				LogManager.info(tag, String.format("Post even successfull ppappid=%s eventid=%s category=%s eventappid=%s", packet
						.getIdentity().getPpAppId(), packet.getIdentity().getEventId(), packet.getIdentity()
						.getCategory(), packet.getIdentity().getEventAppId()));

				executor.execute(processor);
				isPostResult = true;
			} else {
				if (packet != null && packet.getIdentity() != null) {
					LogManager.error(tag, String.format("Post even failed ppappid=%s eventid=%s category=%s eventappid=%s",
							packet.getIdentity().getPpAppId(), packet.getIdentity().getEventId(), packet.getIdentity()
									.getCategory(), packet.getIdentity().getEventAppId()));
				} else {
					LogManager.error(tag, "Post even failed invalid packet");
				}
			}
		} catch (Exception ex) {
			LogManager.error(tag, "Exception in Post " + ex.getMessage());
		}

		return isPostResult;

	}

	@Override
	public boolean handleRegistration(EventRegistration2 registration, String id) {
		EventStore store = new EventStore(context);
		if (registration == null || registration.getIdentity() == null
				|| !store.isValidIdentity(registration.getIdentity())) {
			LogManager.error(tag, "event identity invalid");
			return false;
		}

		// An existing subscription with the same id is replaced.
		subscriptions.put(id, registration);

		return true;
	}
	
	@Override
	public boolean handleEventId (String inventoryId) {
		if(inventoryId == null || inventoryId.isEmpty()) return false;
		
		// True only when a subscription with that id existed and was removed.
		if(subscriptions.remove(inventoryId) != null) return true;
		
		return false;
	}

	

}
