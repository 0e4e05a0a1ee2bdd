/*
 * Java wrapper for a native dialog delegate reached through OpJNI. It holds the native pointer and
 * whether it owns that memory. It forwards Allow, Cancel and Disallow together with the tab's
 * native pointer. It frees owned native memory at most once, on delete or finalization.
 */
package com.opera.android.op;

public class OpDialogDelegate {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  public OpDialogDelegate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(OpDialogDelegate obj) {
    // A null wrapper maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Clearing ownership before the native delete, then zeroing the pointer, turns later
        // delete or finalize calls into no-ops.
        swigCMemOwn = false;
        OpJNI.delete_OpDialogDelegate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void Allow(OpTab dialog) {
    OpJNI.OpDialogDelegate_Allow(swigCPtr, this, OpTab.getCPtr(dialog), dialog);
  }

  public void Cancel(OpTab dialog) {
    OpJNI.OpDialogDelegate_Cancel(swigCPtr, this, OpTab.getCPtr(dialog), dialog);
  }

  public void Disallow(OpTab dialog) {
    OpJNI.OpDialogDelegate_Disallow(swigCPtr, this, OpTab.getCPtr(dialog), dialog);
  }

  public OpDialogDelegate() {
    // The no-argument form creates a fresh native object and takes ownership of it.
    this(OpJNI.new_OpDialogDelegate(), true);
  }

}
