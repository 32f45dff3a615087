/*
 * Sends the locally stored discovery events to the server in one batch, tagged with a sequence id
 * kept in multi-process preferences under "DiscoveryEventSequenceId". doRequest pushes only when a
 * network is available. The sequence id comes from preferences, or from the server's last event id
 * when the stored value is -1. After a successful push, the event rows are deleted through the
 * provider and the stored id moves ahead by the number of events sent. A failed attempt stores -1,
 * so the retry asks the server again.
 */
package com.garridex.discoveryservice.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garridex.account.AccountUtil;
import com.garridex.content.DiscoveryEvent;
import com.garridex.content.User;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;

import java.util.ArrayList;

/**
 * This async task pushes the user's discovery events
 *
 */

public class DiscoveryPushRequestTask extends BaseRequestTask {
  /**
   * Used both to push the events and to fetch the server's last event id.
   */
  private LiveContentRepository contentRepo;

  public DiscoveryPushRequestTask(Context context) {
    super(context);

    contentRepo = LiveContentRepository.getInstance(context);
  }

  @Override
  protected Boolean doRequest(Void... arg0) {
    boolean success = false;
    if (isNetworkAvailable()) {
      success = pushDiscoveryEvents();
    }

    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {

  }

  public boolean pushDiscoveryEvents() {
    boolean success = false;
    try {
      SQLiteDatastore sqlDatastore = SQLiteDatastore.getInstance(context);
      ArrayList<DiscoveryEvent> events = sqlDatastore
          .getDiscoveryEvents();
      // A null or empty event list returns false without contacting the server.
      if (events != null && events.size() > 0) {
        User user = AccountUtil.getKoboUser(context);
        if (user != null) {
          // With tries at 1, the loop runs for i = 0 and i = 1, so there are at most two push
          // attempts.
          int tries = 1;
          for (int i = 0; i <= tries; ++i) {
            int eventSeqId = this.getDiscoveryEventSequenceId(user);
            success = contentRepo
                .performDiscoveryEventPushRequest(user, events, eventSeqId);
                if (success) {
                  DiscoveryEvent de = events.get(events.size() - 1);
                  // The last event's local key is passed as the delete selection.
                  this.resolver.delete(DISCOVERY_EVENT_URI, "" + de.getLocalKey(), null);
                  // For example, a sequence id of 10 and 3 pushed events stores 13 for the next
                  // push.
                  this.setDiscoveryEventSequenceId(user, eventSeqId + events.size());
                  break;
                }
                // Reset the sequence id so the next try fetches it from the server
                this.setDiscoveryEventSequenceId(user, -1);
              }
            } else {
              Log.e("DiscoveryPushRequestTask", "user is null");
            }
          }
        } catch (Exception e) {
          Log.e("DiscoveryPushRequestTask", "DiscoveryPushRequestTask failed", e);
          success = false;
        }
        return success;
      }

      private int getDiscoveryEventSequenceId(User user) {
        SharedPreferences preferences = this.context.getSharedPreferences("preferences",
            Context.MODE_MULTI_PROCESS);
        // -1 is both the default and the reset marker written after a failed push.
        int eventSeqId = preferences.getInt("DiscoveryEventSequenceId", -1);
        if (eventSeqId == -1) {
          String s = this.contentRepo.performDiscoveryGetLastEventRequest(user);
          if (TextUtils.isEmpty(s)) {
            // An empty reply from the server starts the sequence at 0.
            eventSeqId = 0;
          } else {
            try {
              eventSeqId = Integer.parseInt(s);
            } catch (Exception e) {
              // If parsing fails, eventSeqId is still -1, and that value is what the push uses.
              Log.e("DiscoveryPushRequestTask", "Invalid Enumeration id", e);
            }
          }
        }
        return eventSeqId;
      }

      private void setDiscoveryEventSequenceId(User user, int eventSeqId) {
        SharedPreferences preferences = this.context.getSharedPreferences("preferences",
            Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt("DiscoveryEventSequenceId", eventSeqId);
        // apply writes asynchronously.
        prefEditor.apply();
      }
    }
