/*
 * Base for an action applied to a FragmentManager by execute, carrying two flags fixed at
 * construction: whether it is immediate and whether it goes on the back stack.
 */
package com.opera.android;

import android.support.v4.app.FragmentManager;

public abstract class FragmentOperation
{
  private final boolean addToBackStack;
  private final boolean immediate;

  FragmentOperation(boolean immediate, boolean addToBackStack)
  {
    this.immediate = immediate;
    this.addToBackStack = addToBackStack;
  }

  abstract void execute(FragmentManager fragmentManager);

  boolean getAddToBackStack()
  {
    return this.addToBackStack;
  }

  boolean getImmediate()
  {
    return this.immediate;
  }
}
