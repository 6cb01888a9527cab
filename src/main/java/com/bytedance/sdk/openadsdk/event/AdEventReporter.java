/*
 * Turns ad activity such as shows, bids, durations, watch progress, custom and dislike events into
 * analytics events. Each public method packs its arguments into a JSONObject, often with a map or
 * object stored as a JSON string under one key, and then sends it. Most paths end in
 * dispatchEvent, which adds the ad's create time and request id and builds an AdEvent tagged with
 * the network type and the ad's id. reportAdEvent, reportAdShow, reportBid, reportWatchProgress
 * and enqueueEvent build their AdEvent themselves, while reportDuration and reportAdInfo enqueue
 * one on the shared event manager directly. JSON errors are caught locally, so a failed put still
 * lets a partial payload go out, and the class keeps no state of its own.
 */
package com.bytedance.sdk.openadsdk.event;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.bytedance.sdk.component.core.common.CommonKeys;
import com.bytedance.sdk.component.core.common.CommonStrings;
import com.bytedance.sdk.component.core.data.DataKeys;
import com.bytedance.sdk.component.net.client.ClientKeys;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.component.utils.NetworkUtils;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.core.AdRecorder;
import com.bytedance.sdk.openadsdk.core.AdSessionHelper;
import com.bytedance.sdk.openadsdk.core.AppContextHolder;
import com.bytedance.sdk.openadsdk.core.DeviceInfo;
import com.bytedance.sdk.openadsdk.core.model.AdExtras;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.EventKeys;
import com.bytedance.sdk.openadsdk.core.model.ParamKeys;
import com.bytedance.sdk.openadsdk.core.model.ReportKeys;
import com.bytedance.sdk.openadsdk.core.stats.AdStatsStore;
import com.bytedance.sdk.openadsdk.dislike.DislikeManager;
import com.bytedance.sdk.openadsdk.event.callback.AdCallback;
import com.bytedance.sdk.openadsdk.track.TrackUrlBuilder;
import com.bytedance.sdk.openadsdk.utils.CommonUtils;
import com.bytedance.sdk.openadsdk.utils.EnvInfo;
import com.pgl.sys.ces.SecurityKeys;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless set of static entry points; context, config, event and track managers all come from
 * AppContextHolder.
 */
public class AdEventReporter {


	public static void ignoreAd( AdModel model ) {
	}


	/**
	 * Delegates with a fixed DataKeys value as the trace step.
	 */
	public static void reportSimple(Context context, AdModel adModel) {
		reportSimple(context, adModel, DataKeys.decode(""));
	}


	/**
	 * Nests a two-entry object, holding a CommonUtils value and a zero, under one EventKeys key.
	 * Because extraJson is a JSONObject, the JSONObject overload of reportObjectOnly is chosen,
	 * which keeps the nesting instead of stringifying a map.
	 */
	public static void reportSimple(Context context, AdModel adModel, String traceStep) {
		JSONObject extraJson = new JSONObject();
		try {
			JSONObject wrapper = new JSONObject();
			wrapper.putOpt(ParamKeys.decode(""), CommonUtils.decode(""));
			wrapper.putOpt(ClientKeys.decode(""), 0);
			extraJson.putOpt(EventKeys.decode(""), wrapper);
		} catch (Exception e) {
			// ignore
		}
		reportObjectOnly(context, adModel, traceStep, EventKeys.decode(""), extraJson);
	}


	/**
	 * Sends the ad id inside a nested wrapper plus a capped display time, using the creative id as
	 * the event key.
	 */
	public static void reportLaunchTime(Context context, AdModel model, String creativeId,
										long displayTime) {
		JSONObject extraJson = new JSONObject();
		try {
			JSONObject wrapper = new JSONObject();
			wrapper.putOpt(DataKeys.decode(""), ClientKeys.decode(""));
			wrapper.putOpt(ClientKeys.decode(""), 0);
			wrapper.putOpt(ClientKeys.decode(""), model.getAdId());
			extraJson.putOpt(ClientKeys.decode(""), wrapper);
			// Caps the time at 600000: 750000 becomes 600000, while 42000 passes through
			// unchanged. If a wrapper put throws first, the duration is skipped, but the event is
			// still sent.
			displayTime = Math.min(displayTime, 600000L);
			extraJson.put(ClientKeys.decode(""), displayTime);
		} catch (Exception e) {
		}
		reportObjectOnly(context, model, creativeId, ClientKeys.decode(""), extraJson);
	}


	/**
	 * Skips dispatchEvent and enqueues directly on the shared event manager, so the create-time
	 * and request-id fields that dispatchEvent adds are not written here.
	 */
	public static void reportDuration(Context context, AdModel model, String traceStep, long duration,
									  boolean isVideoAd) {
		JSONObject actionObj = new JSONObject();
		JSONObject logRoot = new JSONObject();
		try {
			// Video ads are flagged 1 and all others 2; the flag object is stored as a JSON
			// string, not as a nested object.
			actionObj.put(CommonUtils.decode(""), isVideoAd ? 1 : 2);
			logRoot.put(CommonUtils.decode(""), actionObj.toString());
			logRoot.put(xorDecode(""), duration);
		} catch (Throwable t) {
			Logger.logError(t.toString());
		}
		AdEvent evt = AdEvent.create(context, traceStep, xorDecode(""), model.getId(), logRoot);
		AppContextHolder.getEventManager().enqueue(evt);
	}


	public static void reportWithType(Context context, AdModel model, String traceStep, String eventType) {
		reportAdEvent(context, model, traceStep, eventType);
	}


	/**
	 * Puts duration and extraInt at the top level and copies extras into a separate object that is
	 * later stored as a string; a null map leaves that object empty.
	 */
	public static void reportWithExtras(Context context, AdModel model, String traceStep, String action,
										long duration, int extraInt, Map<String, Object> extras, ReportCallback cb) {
		JSONObject json = new JSONObject();
		JSONObject ext = new JSONObject();
		try {
			json.put(ParamKeys.decode(""), duration);
			json.put(ParamKeys.decode(""), extraInt);
			if (extras != null) {
				for (Map.Entry<String, Object> entry : extras.entrySet()) {
					ext.put(entry.getKey(), entry.getValue());
				}
			}
			// The callback may add entries only for the two matching actions, and only when it is
			// non-null; this must run before the stringify below.
			if (ParamKeys.decode("").equals(action) || ParamKeys.decode("").equals(action)) {
				if (cb != null) {
					cb.appendParams(ext);
				}
			}
			// Stringified after the callback has run, so anything it appended is part of the sent
			// payload.
			json.put(ParamKeys.decode(""), ext.toString());
		} catch (JSONException e) {
			// On failure, the partly filled json is still dispatched.
			e.printStackTrace();
		}
		dispatchEvent(context, model, traceStep, action, json);
	}


	public static void reportJsonEvent(Context context, AdModel model, String label, String action,
									   long value, JSONObject extras) {
		// Any null argument drops the event entirely, unlike most siblings, which send whatever
		// they built.
		if ( context == null || model == null || extras == null ) return;
		JSONObject json = new JSONObject();
		try {
			json.put(ClientKeys.decode(""), value);
			json.put(ClientKeys.decode(""), extras.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		dispatchEvent(context, model, label, action, json);
	}


	public static void reportMapParams(Context context, AdModel model, String label, String action,
									   Map<String, Object> params) {
		JSONObject paramsObj = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					paramsObj.put(entry.getKey(), entry.getValue());
				}
			}
			json.put(ParamKeys.decode(""), paramsObj.toString());
		} catch (Throwable t) {
			Logger.logError(t.toString());
		}
		dispatchEvent(context, model, label, action, json);
	}


	/**
	 * With extras, they are sent as a string under a ReportKeys key; without them, the plain
	 * reportAdEvent path is taken instead.
	 */
	public static void reportWithJson(Context context, AdModel model, String label, String action,
									  JSONObject extras) {
		if (extras != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(ReportKeys.decode(""), extras.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dispatchEvent(context, model, label, action, json);
		} else {
			reportAdEvent(context, model, label, action);
		}
		// Checked after either branch, so a matching action is recorded whether or not extras were
		// given.
		if (ReportKeys.decode("").equals(action)) {
			AdRecorder.recordEvent(model);
		}
	}


	public static void reportTimedEvent(Context context, AdModel model, String label, String action,
										JSONObject value, long ts) {
		// A null context, model or value drops the event.
		if ( context == null || model == null || value == null ) return;
		JSONObject json = new JSONObject();
		try {
			json.put(xorDecode(""), value.toString());
			json.put(xorDecode(""), ts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dispatchEvent(context, model, label, action, json);
	}


	/**
	 * Builds a bid payload: caller params plus ad and creative ids as a string, create time,
	 * seconds elapsed since creation, request id and scaled prices. It then sends it, fires click
	 * tracking URLs and refreshes the session.
	 */
	@Keep
	public static void reportBid(Context context, AdModel model, String label, Map<String, Object> params,
								 Double clickPrice) {
		JSONObject extraJson;

		// Recorded before the payload is built, so the bid is counted even if building or sending
		// later fails.
		AdRecorder.recordBid(model);
		// Falls back to the shared context because the network type below needs one.
		if (context == null) {
			context = AppContextHolder.getContext();
		}
		extraJson = new JSONObject();
		try {
			JSONObject paramJson = new JSONObject();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					paramJson.put(entry.getKey(), entry.getValue());
				}
			}
			paramJson.put(EventKeys.decode(""), model.getAdId());
			paramJson.put(EventKeys.decode(""), model.getCreativeId());
			extraJson.put(EventKeys.decode(""), paramJson.toString());
			extraJson.putOpt(EventKeys.decode(""), model.getCreateTime());
			// Current time in whole seconds minus the parsed create time; a now of 1000 and a
			// parsed 990 give 10.0. Negative results are clamped to 0 just below.
			float diff = Double.valueOf(System.currentTimeMillis() / 1000L - CommonUtils.parseTime(model.getCreateTime())).floatValue();
			if (diff <= 0.0f) {
				diff = 0.0f;
			}
			extraJson.putOpt(EventKeys.decode(""), Float.valueOf(diff));
			extraJson.putOpt(EventKeys.decode(""), model.getRequestId());
			String bid = model.getBidPrice();
			if (!TextUtils.isEmpty(bid)) {
				try {
					// Scales the price string by 100000 and rounds: "0.0125" becomes 1250. An
					// unparsable string writes 0 instead, and an empty or null one writes nothing.
					int priceFen = Math.round(Float.parseFloat(bid) * 100000.0f);
					extraJson.put(ClientKeys.decode(""), priceFen);
				} catch (Throwable t) {
					extraJson.put(ClientKeys.decode(""), 0);
					t.printStackTrace();
				}
			}
			if (model.getExtraMap() != null) {
				try {
					Object bidTypeObj = model.getExtraMap().get(EventKeys.decode(""));
					if (bidTypeObj != null) {
						int bidTypeVal = Integer.parseInt(bidTypeObj.toString());
						// Only bid type 2 carries a click price. The caller's value wins over the
						// one in the extra map, with the same scaling: 0.003 becomes 300. Any
						// parse failure here is swallowed and the rest of the payload is kept.
						if (bidTypeVal == 2) {
							if (clickPrice != null) {
								extraJson.put(ClientKeys.decode(""), Math.round(clickPrice * 100000.0d));
							} else {
								Object obj = model.getExtraMap().get(EventKeys.decode(""));
								if (obj != null) {
									extraJson.put(ClientKeys.decode(""), Math.round(Double.parseDouble(obj.toString()) * 100000.0d));
								}
							}
						}
					}
				} catch (Throwable t) {
				}
			}
		} catch (JSONException e) {
		}
		// The network type travels in the device-id slot; the label is a fixed EventKeys value and
		// the value is the ad's id.
		new AdEvent.Builder().setDeviceId(String.valueOf(NetworkUtils.getNetworkType(context)))
				.setTag(label).setLabel(EventKeys.decode("")).setValue(model.getId()).setExtras(extraJson).send(null);
		// Click tracking URLs are fired only when a device id is available.
		if (!TextUtils.isEmpty(DeviceInfo.getDeviceId(AppContextHolder.getContext()))) {
			List<String> trackUrls = model.getClickTrackUrls();
			AppContextHolder.getTrackManager().track(TrackUrlBuilder.build(trackUrls, true));
		}
		if (Logger.isDebug()) {
			Logger.debug(EventKeys.decode(""), EventKeys.decode("") + model.getId());
		}
		// Runs after the event and tracking calls have been issued.
		AdSessionHelper.refresh();
	}


	/**
	 * Stores the elapsed time locally through AdStatsStore rather than sending an event.
	 */
	public static void reportCacheTime(Context context, String label, long elapsed) {
		AdStatsStore.saveCacheTime(context, label, elapsed);
	}


	/**
	 * Sends a show-style event. Extras, if given, are turned into JSON, merged with flags and
	 * custom params, and stored as a string. Timing fields are added either way, and for one
	 * specific tag the show URLs are fired and the event is recorded.
	 */
	@Keep
	public static void reportAdShow(Context context, String tag, AdModel model, AdExtras extras,
									String extraName, boolean needDeviceId, Map<String, Object> customParams,
									int adType) {
		if (context == null) {
			context = AppContextHolder.getContext();
		}
		JSONObject metricsJson = new JSONObject();
		try {
			if (extras != null) {
				JSONObject extraMetrics = extras.toJson();
				extraMetrics.put(xorDecode(""), needDeviceId);
				// The ad type is written only for 1 or 2; 0, 3 or negative values leave the key
				// out.
				if (adType >= 1 && adType <= 2) {

					extraMetrics.put(xorDecode(""), adType);
				}
				// Custom params are copied after the flags, so a custom entry with the same key
				// overwrites them.
				if (customParams != null) {
					for (Map.Entry<String, Object> entry : customParams.entrySet()) {
						extraMetrics.put(entry.getKey(), entry.getValue());
					}
				}
				// Written after the custom params, so the ad id overrides any custom entry with
				// that key.
				extraMetrics.put(xorDecode(""), model.getAdId());
				metricsJson.put(xorDecode(""), extraMetrics.toString());
			}
			// These timing fields are added even when extras is null, with the elapsed seconds
			// clamped at 0 as in reportBid.
			metricsJson.putOpt(CommonUtils.decode(""), model.getCreateTime());
			float secondsDelta = Double.valueOf(System.currentTimeMillis() / 1000L - CommonUtils.parseTime(model.getCreateTime())).floatValue();
			metricsJson.putOpt(CommonUtils.decode(""), Float.valueOf(secondsDelta > 0.0f ? secondsDelta : 0.0f));
			metricsJson.putOpt(xorDecode(""), model.getRequestId());
		} catch (JSONException jsonEx) {
		}
		new AdEvent.Builder().setDeviceId(String.valueOf(NetworkUtils.getNetworkType(context)))
				.setTag(extraName).setLabel(tag).setValue(model.getId()).setExtras(metricsJson)
				.send(null);
		// Both a non-empty device id and the matching tag are required before show URLs are
		// tracked.
		if (!TextUtils.isEmpty(DeviceInfo.getDeviceId(AppContextHolder.getContext()))
				&& xorDecode("").equals(tag)) {
			List<String> trackUrls = model.getShowTrackUrls();
			AppContextHolder.getTrackManager().track(TrackUrlBuilder.build(trackUrls, true));
		}
		if (Logger.isDebug()) {
			Logger.debug(xorDecode(""),
					tag + xorDecode("") + model.getId());
		}
		// Recording uses the same tag test as the tracking above but does not depend on the device
		// id.
		if (xorDecode("").equals(tag)) {
			AdRecorder.recordEvent(model);
		}
	}


	/**
	 * Sends the current time in milliseconds, wrapped in an object and stored as a string, through
	 * the shared context.
	 */
	public static void reportTimestamp(AdModel model, String label) {
		JSONObject root = new JSONObject();
		JSONObject timestamp = new JSONObject();
		try {
			timestamp.put(DataKeys.decode(""), System.currentTimeMillis());
			root.put(DataKeys.decode(""), timestamp.toString());
		} catch (Exception e) {
		}
		dispatchEvent(AppContextHolder.getContext(), model, label, DataKeys.decode(""), root);
	}


	/**
	 * Sends only the display time, uncapped, unlike reportLaunchTime.
	 */
	public static void reportLaunchTimeOnly(AdModel model, String creativeId, long displayTime) {
		JSONObject extraJson = new JSONObject();
		try {
			extraJson.put(EventKeys.decode(""), displayTime);
		} catch (Exception ex) {
		}
		dispatchEvent(AppContextHolder.getContext(), model, creativeId, EventKeys.decode(""), extraJson);
	}


	/**
	 * Nests the action label one level deep and passes the object through dispatchEvent as a
	 * nested object.
	 */
	public static void reportSubEvent(AdModel model, String label, String actionLabel) {
		JSONObject actionWrapper = new JSONObject();
		JSONObject actionObj = new JSONObject();
		try {
			actionObj.putOpt(CommonKeys.decode(""), actionLabel);
			actionWrapper.putOpt(CommonKeys.decode(""), actionObj);
		} catch (JSONException e) {
		}
		dispatchEvent(AppContextHolder.getContext(), model, label, CommonKeys.decode(""), actionWrapper);
	}


	/**
	 * Mutates the caller's extraData in place. An embedded JSON string is parsed, environment info
	 * is added unless actionType matches, and the result is written back as a string. For the
	 * matching actionType, it also records the event, adds elapsed seconds and fires show URLs.
	 */
	@Keep
	public static void reportWatchProgress(AdModel model, String label, String dataKey, String actionType,
										   long percent, long progress, JSONObject extraData) {
		if (extraData != null) {
			JSONObject merged = new JSONObject();
			try {
				// A missing field leaves merged empty. A malformed string throws, which skips the
				// rest of this block but not the send below.
				String rawData = extraData.optString(CommonUtils.decode(""), null);
				if (rawData != null) {
					merged = new JSONObject(rawData);
				}
				// Environment info is attached for every action type except the one that takes the
				// show path below.
				if (!xorDecode("").equals(actionType)) {
					merged.put(DataKeys.decode(""), EnvInfo.getInfo(AppContextHolder.getContext()).toString());
				}
				extraData.put(xorDecode(""), merged.toString());
				extraData.put(xorDecode(""), dataKey);
				if (xorDecode("").equals(actionType)) {
					AdRecorder.recordEvent(model);
					String ts = extraData.optString(xorDecode(""));
					// Elapsed time is computed from the time string inside extraData, not from the
					// model, and is clamped at 0.
					float diff = Double.valueOf(System.currentTimeMillis() / 1000L - CommonUtils.parseTime(ts)).floatValue();
					extraData.putOpt(DataKeys.decode(""), Float.valueOf(diff > 0.0f ? diff : 0.0f));
					if (!TextUtils.isEmpty(DeviceInfo.getDeviceId(AppContextHolder.getContext())) && model != null) {
						List<String> urls = model.getShowTrackUrls();
						AppContextHolder.getTrackManager().track(TrackUrlBuilder.build(urls, true));
					}
				}
			} catch (JSONException e) {
			}
		}
		// Sent even when extraData is null or parsing failed; percent and progress travel as
		// strings.
		new AdEvent.Builder().setCategory(label).setTag(dataKey).setLabel(actionType).setValue(String.valueOf(percent)).setExtra(String.valueOf(progress)).setExtras(extraData)
				.send(null);
		if (Logger.isDebug()) {
			Logger.debug(CommonUtils.decode(""), CommonUtils.decode(""));
		}
	}


	/**
	 * Unlike every other sender here, it passes a callback to send; a null model drops the event
	 * before anything is built.
	 */
	public static void enqueueEvent(AdModel model, String value, String label, JSONObject extras,
									ReportCallback reportCallback, AdCallback adCallback) {
		if (model == null) {
			return;
		}
		new AdEvent.Builder().setValue(model.getId()).setCreateTime(model.getCreateTime()).setTag(value).setLabel(label)
				.setExtras(extras).send(adCallback);
	}


	/**
	 * With no params, it falls back to a plain event. Otherwise, it packs environment info and
	 * params into a string and lifts one time entry to the top level.
	 */
	@Keep
	public static void reportCustomEvent(AdModel model, String category, Map<String, Object> params) {
		Context context = AppContextHolder.getContext();
		JSONObject rootJson = new JSONObject();
		if (params == null || params.size() <= 0) {
			reportAdEvent(context, model, category, SecurityKeys.decode(""));
			return;
		}
		try {
			JSONObject innerData = new JSONObject();
			innerData.put(SecurityKeys.decode(""), EnvInfo.getInfo(context).toString());
			// Removes the entry from the caller's map, so the caller sees the change, and it is
			// removed before the copy so it does not appear in innerData.
			Object timeValue = params.remove(SecurityKeys.decode(""));
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				innerData.put(entry.getKey(), entry.getValue());
			}
			// Only a Long is kept; an Integer 5 or a string "5" is written as 0.
			if (timeValue instanceof Long) {
				rootJson.put(SecurityKeys.decode(""), timeValue);
			} else {

				rootJson.put(SecurityKeys.decode(""), 0);
			}
			rootJson.put(SecurityKeys.decode(""), innerData.toString());
		} catch (Exception e) {
		}
		dispatchEvent(context, model, category, SecurityKeys.decode(""), rootJson);
	}


	/**
	 * Hands the filter words to DislikeManager; no event is built here.
	 */
	public static void reportDislikeFilter(AdModel model, List<FilterWord> filterWords) {
		DislikeManager.getInstance().apply(model, filterWords);
		if (Logger.isDebug()) {
			Logger.debug(xorDecode(""), xorDecode("") + model.getId());
		}
	}


	/**
	 * Sends only when both model and callback exist and the callback agrees; the payload holds the
	 * source and, if present, the callback's payload as a string.
	 */
	@Keep
	public static void reportWithCallback( String source, AdModel model, String eventLabel, ReportCallback cb) {
		if ( model == null || cb == null ) {
			return;
		}
		// Checked before any JSON work, so a declined report costs nothing.
		if ( !cb.shouldReport() ) return;
		JSONObject payload = new JSONObject();
		try {
			payload.put( ClientKeys.decode(""), source );
			if ( cb.getPayload() != null ) {
				payload.put( ClientKeys.decode(""), cb.getPayload().toString() );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		dispatchEvent( AppContextHolder.getContext(), model, eventLabel, ClientKeys.decode(""), payload );
	}


	/**
	 * Like reportDuration, it enqueues directly instead of using dispatchEvent; it packs the
	 * native ad type and ad id as a string.
	 */
	public static void reportAdInfo(Context context, AdModel model, String eventLabel) {
		JSONObject adJson = new JSONObject();
		JSONObject adInfo = new JSONObject();
		try {
			adJson.put(DataKeys.decode(""), model.getNativeAd().getNativeAdType());
			adJson.put(DataKeys.decode(""), model.getAdId());
			adInfo.put(DataKeys.decode(""), adJson.toString());
		} catch (Throwable t) {
			Logger.logError(t.toString());
		}
		AdEvent evt = AdEvent.create(context, eventLabel, DataKeys.decode(""), model.getId(), adInfo);
		AppContextHolder.getEventManager().enqueue(evt);
	}


	/**
	 * Reports the time since timeMs, with a category chosen from a fixed set of raw keys; it does
	 * nothing without a context or when the config is disabled.
	 */
	@Keep
	public static void reportElapsed(Context context, AdModel model, String rawKey, long timeMs) {
		if (context == null) {
			return;
		}
		if (!AppContextHolder.getConfig().isEnabled()) {
			return;
		}
		JSONObject extraJson = new JSONObject();
		try {
			// Elapsed equals the current time minus timeMs: a timeMs taken 1500 ms ago gives 1500.
			extraJson.put(EventKeys.decode(""), System.currentTimeMillis() - timeMs);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Maps the raw key to an index, matching on the hash first.
		int keyIndex;
		// The equals test confirms the hash match, because distinct strings can share a hash; a
		// hash hit with different text gives -1.
		switch (rawKey.hashCode()) {
			case -1695837674:
				keyIndex = rawKey.equals(SecurityKeys.decode("")) ? 0 : -1;
				break;
			case -1364000502:
				keyIndex = rawKey.equals(SecurityKeys.decode("")) ? 3 : -1;
				break;
			case -764631662:
				keyIndex = rawKey.equals(SecurityKeys.decode("")) ? 4 : -1;
				break;
			case -712491894:
				keyIndex = rawKey.equals(SecurityKeys.decode("")) ? 2 : -1;
				break;
			case 1844104722:
				keyIndex = rawKey.equals(SecurityKeys.decode("")) ? 1 : -1;
				break;
			case 1912999166:
				keyIndex = rawKey.equals(EventKeys.decode("")) ? 5 : -1;
				break;
			default:
				keyIndex = -1;
				break;
		}
		String category;
		// Turns the index into a category; any key outside the set gets an empty category but is
		// still dispatched.
		switch (keyIndex) {
			case 0:
				category = EventKeys.decode("");
				break;
			case 1:
				category = EventKeys.decode("");
				break;
			case 2:
				category = EventKeys.decode("");
				break;
			case 3:
				category = EventKeys.decode("");
				break;
			case 4:
				category = EventKeys.decode("");
				break;
			case 5:
				category = EventKeys.decode("");
				break;
			default:
				category = "";
				break;
		}
		dispatchEvent(context, model, rawKey, category, extraJson);
	}


	/**
	 * Sends a minimal event carrying only the create time and request id, with the same builder
	 * settings as dispatchEvent.
	 */
	@Keep
	public static void reportAdEvent(Context context, AdModel model, String key, String eventLabel) {
		JSONObject wrapper = new JSONObject();
		try {
			wrapper.putOpt(ParamKeys.decode(""), model.getCreateTime());
			wrapper.putOpt(ParamKeys.decode(""), model.getRequestId());
		} catch (JSONException e) {
		}
		new AdEvent.Builder().setDeviceId(String.valueOf(NetworkUtils.getNetworkType(context)))
				.setTag(key).setLabel(eventLabel).setValue(model.getId())
				.setExtras(wrapper).send(null);
		if (Logger.isDebug()) {
			Logger.debug(ParamKeys.decode(""),
					ParamKeys.decode("") + key + ParamKeys.decode("") + eventLabel + ParamKeys.decode("") + model.getId());
		}
	}


	/**
	 * Copies the values into an object, stores it as a string under a ClientKeys key and
	 * dispatches with the given type.
	 */
	public static void reportMapWithType(Context context, AdModel model, String creativeId,
										 String type, Map<String, Object> values) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			if ( values != null ) {
				for ( Map.Entry<String, Object> entry : values.entrySet() ) {
					data.put(entry.getKey(), entry.getValue());
				}
			}
			json.put(ClientKeys.decode(""), data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent(context, model, creativeId, type, json);
	}


	/**
	 * A null data object still produces an event, just with an empty payload apart from what
	 * dispatchEvent adds.
	 */
	public static void reportObjectWithType(Context context, AdModel model, String creativeId,
											String rawType, JSONObject data) {
		JSONObject payload = new JSONObject();
		try {
			if ( data != null ) {
				payload.put(DataKeys.decode(""), data.toString());
			}
		} catch (Exception ex) {
		}
		dispatchEvent(context, model, creativeId, rawType, payload);
	}


	/**
	 * Plain event with a fixed ParamKeys label.
	 */
	public static void reportPlain(Context context, AdModel model, String rawKey) {
		reportAdEvent(context, model, rawKey, ParamKeys.decode(""));
	}


	/**
	 * Map form: params become a JSON string under a CommonStrings key; a null map sends an empty
	 * object string.
	 */
	public static void reportObjectOnly(Context context, AdModel adModel, String key, String value,
										Map<String, Object> params) {
		JSONObject fields = new JSONObject();
		JSONObject dataObj = new JSONObject();
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					dataObj.put(entry.getKey(), entry.getValue());
				}
			}
			fields.put(CommonStrings.decode(""), dataObj.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		dispatchEvent(context, adModel, key, value, fields);
	}


	/**
	 * A null JSON object is replaced with an empty one, so dispatchEvent can always add its
	 * fields.
	 */
	@Keep
	public static void reportObjectOnly(Context context, AdModel model, String event, String inputName,
										JSONObject json) {
		dispatchEvent(context, model, event, inputName, (json == null) ? new JSONObject() : json);
	}


	/**
	 * Same shape as the Map form of reportObjectOnly, but the string is stored under a CommonKeys
	 * key.
	 */
	public static void dispatchMap( Context context, AdModel model, String sampleKey, String scenario,
									Map<String, Object> attrs) {
		JSONObject extra = new JSONObject();
		try {
			JSONObject attrsObj = new JSONObject();
			if (attrs != null) {
				for (Map.Entry<String, Object> entry : attrs.entrySet()) {
					attrsObj.put(entry.getKey(), entry.getValue());
				}
			}
			extra.put(CommonKeys.decode(""), attrsObj.toString());
		} catch (Exception e) {}
		dispatchEvent(context, model, sampleKey, scenario, extra);
	}


	/**
	 * Common sink: a null model drops the event; otherwise, it adds the model's create time and
	 * request id to json and sends it tagged with key, event and the ad's id.
	 */
	@Keep
	public static void dispatchEvent(Context context, AdModel model, String key, String event,
									 JSONObject json) {
		if (model == null) {
			return;
		}
		try {
			// A null json is only logged and is still sent as null extras.
			if (json != null) {
				json.putOpt(ClientKeys.decode(""), model.getCreateTime());
				json.putOpt(ClientKeys.decode(""), model.getRequestId());
			} else {
				Logger.debug(CommonUtils.decode(""), CommonUtils.decode(""));
			}
		} catch (JSONException ex) {
		}
		// The network type is passed in the device-id slot, as in the other senders here.
		new AdEvent.Builder().setDeviceId(String.valueOf(NetworkUtils.getNetworkType(context))).setTag(key)
				.setLabel(event).setValue(model.getId()).setExtras(json).send(null);
		if (Logger.isDebug()) {
			Logger.debug(ClientKeys.decode(""),
					ClientKeys.decode("") + key + ClientKeys.decode("") + event + ClientKeys.decode("") + model.getId());
		}
	}


	/**
	 * Same shape as dispatchMap, with the params string under an EventKeys key.
	 */
	public static void reportFallback(Context context, AdModel model, String creativeId, String category,
									  Map<String, Object> params) {
		JSONObject root = new JSONObject();
		try {
			JSONObject paramsObj = new JSONObject();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					paramsObj.put(entry.getKey(), entry.getValue());
				}
			}
			root.put(EventKeys.decode(""), paramsObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatchEvent(context, model, creativeId, category, root);
	}


	// Each character is XOR-ed with its index.
	public static String xorDecode(String encoded) {
		// Index 0 is unchanged and index 1 flips the lowest bit, so 'a' (97) at index 1 becomes
		// 96; applying the method twice returns the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ i);
		}

		return new String(chars);
	}


}
