/*
 * Application subclass whose class initializer builds and discards a Handler.
 */
package com.qm.browser;

import android.app.Application;
import android.os.Handler;

public class MarketApplication extends Application
{
  static
  {
    new Handler();
  }

  public void onCreate()
  {
    super.onCreate();
  }
}
