package com.opera.android;

import com.c.a.a_2;
import com.c.a.ap;
import com.c.a.aw;
import com.c.a.b;

/**
 * No-op implementation of both interfaces; subclasses override only the callbacks they need.
 */
public class AnimatorCallback
  implements aw, b
{
  @Override
  public void a(a_2 animator) {}
  
  @Override
  public void a(ap animator) {}
  
  @Override
  public void b(a_2 animator) {}
  
  @Override
  public void c(a_2 animator) {}
  
  @Override
  public void d(a_2 animator) {}
}
