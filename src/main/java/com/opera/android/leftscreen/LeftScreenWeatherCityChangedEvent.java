/*
 * Carries the weather city that was just stored after the user changed it.
 */
package com.opera.android.leftscreen;

class LeftScreenWeatherCityChangedEvent {
  final String city;

  LeftScreenWeatherCityChangedEvent(String city) {
    this.city = city;
  }
}
