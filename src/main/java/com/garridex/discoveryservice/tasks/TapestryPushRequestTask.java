/*
 * Uploads locally stored tapestry events and then asks DiscoveryService to handle the parent ids
 * of the pushed events. pushTapestry sends all events in one request along with a sequence id kept
 * in the shared preferences, deletes them locally on success and advances the id. doRequest runs
 * it when the network is up. onPostExecute starts the service only if the push produced at least
 * one id.
 */
package com.garridex.discoveryservice.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garridex.account.AccountUtil;
import com.garridex.content.TapestryEvent;
import com.garridex.content.User;
import com.garridex.discoveryservice.DiscoveryService;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TapestryPushRequestTask extends BaseRequestTask {

	/**
	 * Set by doRequest and read by onPostExecute; stays null when there was no network, which
	 * makes doRequest return false.
	 */
	private Set<String> parentIds;
	private LiveContentRepository contentRepo;

	public TapestryPushRequestTask(Context c) {
		super(c);
    contentRepo = LiveContentRepository.getInstance(c);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if(success) {

			Intent intent = new Intent(context, DiscoveryService.class);
			intent.putExtra("FROM_LAUNCHER", "FROM_LAUNCHER");
			intent.putExtra("TAPESTRY_ID_ARRAY", parentIds.toArray(new String[parentIds.size()]));
			context.startService(intent);
		}
	}

	@Override
	protected Boolean doRequest(Void... params) {
    if (isNetworkAvailable()) {
      parentIds = pushTapestry();
    }

    return (parentIds != null) && !parentIds.isEmpty();
	}

	/*
	 * Pushes any tapestry to server, user should be logged in
	 * 
	 * @return parent ids of the pushed events that should be recorded
	 */
	public Set<String> pushTapestry() {
		Set<String> parentIds = new HashSet<String>();
		try {
			SQLiteDatastore db = SQLiteDatastore.getInstance(context);
			ArrayList<TapestryEvent> tapestryList = db.getTapestryEvents();

			if (tapestryList != null && tapestryList.size() > 0) {
				User user = AccountUtil.getKoboUser(context);
				if (user != null) {
					int retry_times = 1;

					// A retry_times of 1 gives at most two attempts; the second starts from the id
					// reset to -1 after the first failure.
					for (int i = 0; i <= retry_times; ++i) {
						int eventSeqId = getTapestryEventSequenceId(user);
						boolean success = contentRepo.performTapestryPushRequest(user,tapestryList, eventSeqId);

						if (success) {
							TapestryEvent lastPushedEvent = tapestryList.get(tapestryList.size() - 1);
              // The last pushed event's local key is passed as the selection for the delete.
              resolver.delete(TAPESTRY_EVENT_URI, "" + lastPushedEvent.getLocalKey(), null);

							for (TapestryEvent tapestryEvent : tapestryList) {
                if (shouldRecordEvent(tapestryEvent)) {
                  String parentId = tapestryEvent.getParentId();

                  if (!TextUtils.isEmpty(parentId)) {
                    parentIds.add(parentId);
                  }
                }
							}

							// The id advances by the number of events sent, e.g. from 10 to 13
							// after pushing three.
							setTapestryEventSequenceId(user, eventSeqId
									+ tapestryList.size());
							break;
						} else {
							// reset eventSeqId and retry
							setTapestryEventSequenceId(user, -1);
						}
					}
				} else {
					Log.e("TapestryPushRequestTask", "user is null");
				}
			}
		} catch (Exception e) {
			Log.e("TapestryPushRequestTask", "TapestryPushRequestTask failed", e);
		}
		// Empty when there was nothing to push, no user, both attempts failed or an exception was
		// thrown; duplicate parent ids collapse into one entry.
		return parentIds;
	}


  // Events of type 1 or 4 on tapestry type 1 are not recorded as parent ids
	private boolean shouldRecordEvent(TapestryEvent tapestryEvent){
		// For example, event type 1 on tapestry type 2 is recorded, while event type 4 on tapestry
		// type 1 is not.
		return (tapestryEvent.getTapestryType() != 1)
           || ((tapestryEvent.getEventType() != 1) && (tapestryEvent.getEventType()
                                                                                         != 4));
	}

	private int getTapestryEventSequenceId(User user) {
		SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		int eventSeqId = prefs.getInt("TapestryEventSequenceId", -1);

		// -1 means no cached id, so the server's last event id is fetched. An empty answer starts
		// the count at 0, while an unparsable one leaves -1, which is then sent with the push.
		if (eventSeqId == -1) {
			String eventSeqIdString = contentRepo.performTapestryGetLastEventRequest(user);

			if (TextUtils.isEmpty(eventSeqIdString)) {
				eventSeqId = 0;
			} else {
				try {
					eventSeqId = Integer.parseInt(eventSeqIdString);
				} catch (Exception e) {
					Log.e("TapestryPushRequestTask", "Invalid Enumeration id", e);
				}
			}
		}
		return eventSeqId;
	}

	private void setTapestryEventSequenceId(User user, int eventSeqId) {
		SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("TapestryEventSequenceId", eventSeqId);
    prefEditor.apply();
	}
}
