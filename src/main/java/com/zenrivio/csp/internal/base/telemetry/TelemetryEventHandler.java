/*
 * Decides, for each incoming telemetry event, whether to drop it, report it in full or fold it
 * into the TelemetryStore aggregates, using a policy read from the cached serialized policy.
 * register must succeed before any event is handled. It loads the policy and subscribes this
 * object to policy refresh events, and each call that reaches matchesRegistration reloads the
 * policy. unload passes the subscription id to the dispatcher's handleEventId and turns event
 * handling off again.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.eventcache.EventIdentity;
import com.zenrivio.csp.internal.base.eventcache.EventListener;
import com.zenrivio.csp.internal.base.eventcache.EventMatcher;
import com.zenrivio.csp.internal.base.eventcache.EventPacket;
import com.zenrivio.csp.internal.base.eventcache.EventParam;
import com.zenrivio.csp.internal.base.eventcache.EventRegistration2;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.policy.PolicyUtils;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ResultHolder;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TelemetryEventHandler implements EventMatcher {
	private TelemetryStore aggregator;
	private TelemetryPolicy policy;
	private String subscriptionId;
	EventListener dispatcher;
	boolean registered;

	private static final String TAG = TelemetryEventHandler.class
			.getSimpleName();
	Context context;

	public TelemetryEventHandler(Context context, TelemetryStore aggregator) {
		this.context = context;
		this.aggregator = aggregator;
		this.policy = new TelemetryPolicy(this.context);
	}

	public void unload() {
		LogManager.info(TAG, "unloading eventhandler");

		// Without a subscription id nothing was registered, so the dispatcher and flag are left as
		// they are; the id itself is kept, and a later register creates a new one.
		if (subscriptionId != null && !subscriptionId.isEmpty()) {
			if (this.dispatcher != null) {
				this.dispatcher.handleEventId(this.subscriptionId);
			}
			this.dispatcher = null;
			this.registered = false;
		}
	}

	public void handleSimpleEvent(EventOrigin origin, EventMetadata metadata) {
		if (registered == false) {
			return;
		}

		if (origin == null || metadata == null) {
			return;
		}

		// The aggregation switch covers the whole policy, so the component passed in does not
		// change the answer. With no cached policy it is false, and simple events are dropped.
		if (!policy.isAggregationEnabled(origin.getComponent())) {
			LogManager.info(TAG, "FCAggregation is disabled."
					+ "So dropping fc event.");
			return;
		}

		// Simple events will always be recorded in to the aggr. model.
		if (aggregator != null) {
			aggregator.recordSimpleEvent(origin, metadata);
		}
	}

	public void routeEvent(EventOrigin origin, RawEvent rawEvent) {

		if (registered == false) {

			return;
		}

		if (origin == null || rawEvent == null) {
			return;
		}

		// The flag is looked up by exact component name, then by the default entry; with no policy
		// or no matching entry the event is dropped silently.
		Integer compMode = policy.getComponentFlag(origin.getComponent());

		if (compMode == null) {
			return;
		}

		// 0 = off, 1 = full reporting, 2 = aggregation
		switch (compMode) {
		// Flag values other than 0, 1 and 2 match no case, so such events are silently dropped.
		case 0:
			LogManager.info(TAG, "Events disabled for component:"
					+ origin.getComponent());
			return;

		case 2:
			if (aggregator != null) {
				LogManager.info(TAG, "doing aggregation for component:"
						+ origin.getComponent());
				// The store returns the running total for this event's key. A false flag means the
				// store dropped the event, for example for an unparseable timestamp, and then
				// nothing is reported.
				ResultHolder<Long> result = aggregator.recordEvent(origin,
						rawEvent);

				if (result.getFlag()) {
					long totalCount = result.getValue();

					Integer threshold = policy.getEventThreshold(rawEvent
							.getType());

					// Full reports go out only while the total stays within the threshold: with a
					// threshold of 5, the first five events of a key are reported in full and
					// later ones are only counted. A missing threshold means no full reporting.
					// The total starts again once the store's cache has been persisted and
					// evicted.
					if (threshold != null && totalCount <= threshold) {
						reportFull(origin, rawEvent);
					} else {
						LogManager.info(TAG, "Threshold crossed" + totalCount
								+ ".So no full reporting for event"
								+ rawEvent.getName());
					}
				}
			} else {
				LogManager.error(TAG, "Aggregation model is empty.So dropping");
			}
			return;
		case 1:
			LogManager.info(TAG, "Full reporting for component:"
					+ origin.getComponent());
			reportFull(origin, rawEvent);
			return;
		}
	}

	@Override
	public boolean matchesRegistration(EventPacket packet,
			EventParam registrationData) {

		// Each call reloads the policy before returning true, which is how refresh events take
		// effect.
		if (policy != null) {
			this.policy.reload();
		}

		return true;
	}

	/**
	 * Returns at once if already registered. The policy is reloaded before subscribing, so it is
	 * current even if no refresh event arrives. A null listener or a refused registration leaves
	 * registered false, and then every event is dropped.
	 */
	public boolean register(EventListener listener) {
		if (registered) {
			return true;
		}

		dispatcher = listener;
		policy.reload();

		if (dispatcher != null) {
			LogManager
					.info(TAG,
							"trying to register with eventdispatcher for policy refresh");

			EventRegistration2 reg = new EventRegistration2();
			reg.setCallback(this);
			EventParam pm = new EventParam();
			pm.setKey("telemetry.csppolicy");
			reg.setData(pm);

			EventIdentity id = new EventIdentity();
			id.setPpAppId("YOUR_CSP_APP_ID");
			id.setEventAppId("YOUR_CSP_APP_ID");
			id.setEventId("policyrefresh");
			id.setCategory("core");
			reg.setIdentity(id);

			// A new random id is made for each registration, and unload passes the same id back to
			// the dispatcher.
			subscriptionId = UUID.randomUUID().toString();
			registered = dispatcher.handleRegistration(reg, subscriptionId);
		} else {
			LogManager.error(TAG, "Dispatch object is empty");
		}

		if (!registered) {
			LogManager.error(TAG, "load failure");
		}

		return registered;
	}

	/**
	 * Factory for the policy reader used by each reload; subclasses can override it.
	 */
	protected PolicyClient createPolicyReader() {
		return new PolicyClient(this.context, false);
	}

	/**
	 * A new EventReporter is built for every full report.
	 */
	void reportFull(EventOrigin origin, RawEvent rawEvent) {
		LogManager.info(TAG, "Doing full report for" + rawEvent.getName());

		EventReporter reporter = new EventReporter(this.context);
		reporter.sendEvent(origin, rawEvent);
	}

	class TelemetryPolicy {
		ConcurrentHashMap<String, Integer> componentFlags;
		ConcurrentHashMap<String, Integer> eventThresholds;
		AtomicBoolean aggregationEnabled;
		private Context context;

		/**
		 * The fields are replaced as a whole instead of being changed in place. With no cached
		 * policy everything falls back to off: aggregation is disabled and both lookup maps are
		 * null, so routeEvent drops every event.
		 */
		public void reload() {
			LogManager.info(TAG, "reloading the policy");

			BaseComponent targetComponent = new BaseComponent("telemetry",
					"telpolicyengine = ");
			PolicyClient pc = createPolicyReader();
			pc.setParent(targetComponent);
			PolicyResult result = pc.getSerializedPolicy("YOUR_CSP_APP_ID",
					PolicyLookup.cache);
			if (result == null || result.getPolicyData() == null
					|| result.getPolicyData().getPolicy() == null) {
				LogManager
						.error(TAG,
								"No cached policy found for CSP Appid.So telemetry sdk will be in OFF conditon");

				this.aggregationEnabled = new AtomicBoolean(false);
				this.componentFlags = null;
				this.eventThresholds = null;
			} else {
				LogManager.info(TAG, "Got cached policy for csp appid.");

				this.aggregationEnabled = new AtomicBoolean(result
						.getPolicyData().getPolicy().isFcAggregationEnabled());
				this.componentFlags = PolicyUtils.toConcurrentMap((result
						.getPolicyData().getPolicy().getComponentToFlag()));
				this.eventThresholds = PolicyUtils.toConcurrentMap((result
						.getPolicyData().getPolicy().getEventThresholds()));
				StringBuilder builder = new StringBuilder();
				builder.append("isFCAggregationEnabled:");
				builder.append(aggregationEnabled.get());
				builder.append(", componenttoflag:");
				builder.append(result.getPolicyData().getPolicy()
						.getComponentToFlag());
				builder.append(", ");
				builder.append("eventthreshold:");
				builder.append(result.getPolicyData().getPolicy()
						.getEventThresholds());
				LogManager.info(TAG, builder.toString());
			}

		}

		public TelemetryPolicy(Context context) {
			this.context = context;
			// Starts disabled with null maps until the first reload.
			aggregationEnabled = new AtomicBoolean(false);
		}

		public boolean isAggregationEnabled(String component) {
			return this.aggregationEnabled.get();
		}

		public Integer getComponentFlag(String component) {
			if (this.componentFlags != null) {
				if (componentFlags.containsKey(component)) {
					return componentFlags.get(component);
				} else if (componentFlags.containsKey("default")) {
					return componentFlags.get("default");
				} else {
					return null;
				}
			}

			return null;
		}

		/**
		 * Uses the same fallback as getComponentFlag, keyed by event type: the exact type, then
		 * default, else null. For example, thresholds holding only a default of 10 give 10 for any
		 * type.
		 */
		public Integer getEventThreshold(String event) {
			if (this.eventThresholds != null) {
				if (eventThresholds.containsKey(event)) {
					return eventThresholds.get(event);
				} else if (eventThresholds
						.containsKey("default")) {
					return eventThresholds.get("default");
				} else {
					return null;
				}
			}

			return null;
		}
	}
}
