/*
 * Carries the clicked section view and whether it became selected. LeftScreenViewProvider's event
 * handler uses it to scroll to that section or back.
 */
package com.opera.android.leftscreen;

class LeftScreenSectionViewClickedEvent {
  final LeftScreenSectionView sectionView;
  final boolean selected;
  
  public LeftScreenSectionViewClickedEvent(LeftScreenSectionView sectionView,
      boolean selected) {
    this.sectionView = sectionView;
    this.selected = selected;
  }
}
