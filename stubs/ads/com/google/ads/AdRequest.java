/*
 * Stand-in for the ad SDK's AdRequest (an ad service is not rebuilt here): no ad is asked for.
 */
package com.google.ads;

import java.util.Map;

public class AdRequest
{
  public void setExtras(Map<String, Object> extras)
  {
  }
}
