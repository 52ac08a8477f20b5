package com.evdedex.ui_extra;

/**
 * Implemented by fragment containers that hides their
 * top or bottom bars.
 */
public interface ChromeHideActivity {

  /**
   * Flag values for bar state; each is a distinct bit.
   */
  int CHROME_HIDDEN = 0x01;
  int CHROME_SHOWN = 0x02;

  void onScrollDown(int total_percent_scrolled);

  void onScrollUp(int total_percent_scrolled);

}
