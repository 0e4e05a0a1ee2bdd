/*
 * Java handle for a native list of ColorSuggestion objects, with every operation forwarded to
 * OpJNI through a stored pointer. When swigCMemOwn is true the handle owns the native list, and
 * delete or finalization frees it once. Otherwise only the pointer is dropped. getCollection and
 * iterator expose the list to Java collection code by reading elements one index at a time through
 * get.
 */
package com.opera.android.op;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

public class ColorSuggestionList implements Iterable<ColorSuggestion> {
  /**
   * Native address. It becomes 0 after delete, and the methods below must not be called from then
   * on.
   */
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  public ColorSuggestionList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(ColorSuggestionList obj) {
    // A null list maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so that an explicit call and the finalizer cannot both free the list. Clearing
   * the ownership flag and zeroing the pointer make any later call a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        OpJNI.delete_ColorSuggestionList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public ColorSuggestionList() {
    this(OpJNI.new_ColorSuggestionList__SWIG_0(), true);
  }
  
  public ColorSuggestionList(long n) {
    this(OpJNI.new_ColorSuggestionList__SWIG_1(n), true);
  }
  
  public ColorSuggestion get(int index) {
    // The wrapper is created with ownership false, so deleting it never frees the element inside
    // this list.
    return new ColorSuggestion(OpJNI.ColorSuggestionList_get(swigCPtr, this, index), false);
  }
  
  public void set(int index, ColorSuggestion val) {
    // The element's pointer is sent to native code, and the Java object is passed along with it.
    OpJNI.ColorSuggestionList_set(swigCPtr, this, index, ColorSuggestion.getCPtr(val), val);
  }
  
  public long size() {
    return OpJNI.ColorSuggestionList_size(swigCPtr, this);
  }
  
  public long capacity() {
    return OpJNI.ColorSuggestionList_capacity(swigCPtr, this);
  }
  
  public void reserve(long n) {
    OpJNI.ColorSuggestionList_reserve(swigCPtr, this, n);
  }
  
  public boolean isEmpty() {
    return OpJNI.ColorSuggestionList_isEmpty(swigCPtr, this);
  }
  
  public void clear() {
    OpJNI.ColorSuggestionList_clear(swigCPtr, this);
  }
  
  public void add(ColorSuggestion x) {
    OpJNI.ColorSuggestionList_add(swigCPtr, this, ColorSuggestion.getCPtr(x), x);
  }
  
  public Collection<ColorSuggestion> getCollection() {
    return new AbstractCollection<ColorSuggestion>() {
      public ColorSuggestion get(int index) {
        return ColorSuggestionList.this.get(index);
      }
      
      public Iterator<ColorSuggestion> iterator() {
        return new AbstractList<ColorSuggestion>() {
          public ColorSuggestion get(int index) {
            return ColorSuggestionList.this.get(index);
          }
          
          public int size() {
            // The native size is a long, so a size above Integer.MAX_VALUE would be truncated
            // here.
            return (int)ColorSuggestionList.this.size();
          }
        }
        .iterator();
      }
      
      public int size() {
        return (int)ColorSuggestionList.this.size();
      }
    };
  }
  
  /**
   * Each call builds a new collection and iterator. The iterator asks native code for the size and
   * for each element as it advances.
   */
  public Iterator<ColorSuggestion> iterator() {
    return getCollection().iterator();
  }
}
