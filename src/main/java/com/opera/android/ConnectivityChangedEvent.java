/*
 * Snapshot of the active network, built by detect from ConnectivityManager and carried as five
 * immutable flags. success is false only when the query threw; with no active network every other
 * flag is false. slowConnection can be true only on a mobile network whose subtype is in the
 * listed set.
 */
package com.opera.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChangedEvent
{
  public final boolean available;
  public final boolean connected;
  public final boolean slowConnection;
  public final boolean mobile;
  public final boolean success;

  protected ConnectivityChangedEvent(boolean success, boolean available, boolean connected, boolean mobile, boolean slowConnection)
  {
    this.success = success;
    this.available = available;
    this.connected = connected;
    this.mobile = mobile;
    this.slowConnection = slowConnection;
  }

  public static ConnectivityChangedEvent detect(Context context)
  {
    boolean success = true;
    boolean mobile = false;
    boolean connected = false;
    boolean available = false;
    boolean slow;
    try
    {
      NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
          .getActiveNetworkInfo();
      if (activeNetworkInfo != null)
      {
        available = activeNetworkInfo.isAvailable();
        connected = activeNetworkInfo.isConnected();
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
          mobile = true;
        else
          mobile = false;
        if (mobile)
        {
          // 2G subtypes: GPRS, EDGE, CDMA, 1xRTT, iDEN
          switch (activeNetworkInfo.getSubtype())
          {
          // Example: a mobile network reporting subtype 2 yields mobile and slow both true, while
          // any unlisted subtype yields slow false.
          case 1:
          case 2:
          case 4:
          case 7:
          case 11:
            slow = true;
            break;
          default:
            slow = false;
            break;
          }
        }
        else
        {
          slow = false;
        }
      }
      else
      {
        slow = false;
        connected = false;
        available = false;
      }
    }
    catch (Throwable e)
    {
      slow = false;
      success = false;
    }
    return new ConnectivityChangedEvent(success, available, connected, mobile, slow);
  }
}
