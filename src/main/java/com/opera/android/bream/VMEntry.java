/*
 * Java face of the native VM: every call except the constructor goes straight to native code
 * through JNI, and the handle stored at construction is the only Java-side state. Overloads share
 * one-letter names and are told apart only by their parameter types.
 */
package com.opera.android.bream;

import com.opera.android.UsedByNative;

public class VMEntry {

    /**
     * Not read anywhere in Java; it is final and is set before t() runs.
     */
    @UsedByNative
    private final int a;

    VMEntry(int handle) {
        this.a = handle;
        // The handle is stored before this call, so it is already set when the first native method
        // runs.
        t();
    }

    private native void t();

    /**
     * Every method from here on is native, so a call whose implementation is not bound in a loaded
     * library throws UnsatisfiedLinkError at call time, not at class load.
     */
    public native String A(int id);
    public native String B(int id);
    public native int C(int id);
    public native String[] D(int id);
    public native String[] E(int id);
    public native String F(int id);
    public native String G(int id);
    public native long H(int id);
    public native String I(int id);
    public native void J(int id);
    public native int K(int id);
    public native void L(int id);
    public native int[] M(int id);
    public native boolean N(int id);
    public native String O(int id);
    public native String P(int id);
    public native void Q(int id);
    public native void R(int id);
    public native String S(int id);
    public native void T(int id);
    public native void U(int id);
    public native void V(int id);
    public native void W(int id);
    public native long X(int id);
    public native void Y(int id);
    /**
     * JNI binds each overload by name plus encoded argument types, so changing a parameter's type
     * or order breaks that binding unless the native side changes too.
     */
    public native int a(int id, int index, int count, String first, String second, String third, byte[] data);
    public native int a(int id, int index, String value);
    public native int a(int id, int index, String name, String value);
    public native int a(int id, String value);
    public native int a(int id, boolean flag);
    public native int a(String first, String second, String third, String fourth, byte[] data);
    public native int a(String value, boolean flag);
    public native String a(int id, String first, String second, String third, String fourth, String fifth, String sixth, boolean flag);
    /**
     * Java names are case-sensitive, so A and a are different methods, and the field a does not
     * clash with the methods named a.
     */
    public native void a();
    public native void a(int id, int value);
    public native void a(int id, int first, int second);
    public native void a(int id, long start, long end, String name);
    public native void a(int id, String value, int extra);
    public native void a(int id, String name, String value);
    public native void a(int id, String name, String value, long time);
    public native void a(int id, String first, String second, String third, String fourth, String fifth, String sixth, String seventh, String eighth,
            boolean flag);
    public native void a(int id, String name, String value, byte[] data);
    public native void a(VMInvokes.FavNotificationListener listener);
    public native void a(VMInvokes.FavoriteSourceListener listener);
    public native void a(VMInvokes.HistoryListener listener);
    public native void a(VMInvokes.MarketingClient marketingClient);
    public native void a(VMInvokes.NativeTextBox nativeTextBox, String text, boolean buttons, boolean saved);
    public native void a(VMInvokes.NativeTextBox nativeTextBox, boolean buttons, boolean saved);
    public native void a(VMInvokes.PushedContentListener listener);
    public native void a(VMInvokes.SearchHistoryListener listener);
    public native void a(VMInvokes.TabStateMigrationListener listener);
    public native void a(String value);
    public native void a(String value, int id);
    public native void a(String query, int id, VMInvokes.SuggestionListener listener);
    public native void a(String name, String value);
    public native void a(String name, String value, VMInvokes.ObspClientListener listener);
    public native void a(String first, String second, String third);
    public native void a(String first, String second, String third, VMInvokes.ObspClientListener listener);
    public native void a(String first, String second, String third, String fourth);
    public native void a(boolean flag);
    public native boolean a(int id);
    public native int b();
    public native String b(int id);
    public native void b(int id, int value);
    public native void b(int id, String value);
    public native void b(int id, String name, String value);
    public native void b(VMInvokes.HistoryListener listener);
    public native void b(String value);
    public native void b(boolean flag);
    public native int c();
    public native int c(String value);
    public native String c(int id);
    public native void c(int id, String value);
    public native String d(int id);
    public native String d(int id, String value);
    public native void d();
    public native void d(String value);
    public native int e(String value);
    public native String e(int id);
    public native String e(int id, String value);
    public native void e();
    public native int f(int id);
    public native String f(String value);
    public native void f();
    public native boolean f(int id, String value);
    public native int g(int id);
    public native int g(int id, String value);
    public native boolean g(String value);
    public native int[] g();
    public native int h(int id);
    public native int h(int id, String value);
    public native int[] h();
    public native String i(int id, String value);
    public native void i();
    public native int[] i(int id);
    public native int j();
    public native int j(int id);
    public native void j(int id, String value);
    public native void k(int id, String value);
    public native boolean k(int id);
    public native int[] k();
    public native String l(int id);
    public native int[] l();
    public native void m();
    public native void m(int id);
    public native void n();
    public native void n(int id);
    public native void o();
    public native boolean o(int id);
    public native String p(int id);
    public native void p();
    public native int q(int id);
    public native void q();
    public native int r(int id);
    public native void r();
    public native int s(int id);
    public native String s();
    public native String t(int id);
    public native String u(int id);
    public native String v(int id);
    public native void w(int id);
    public native boolean x(int id);
    public native String y(int id);
    public native String z(int id);
}
