/*
 * Sorts decoded scan results by their type and hands each one to a lookup path, and every outcome
 * ends at the shared resultHandler. Type 0 goes to queryProduct, which starts a product task with
 * productCallback; type 1 goes to handleCode, which picks either a lookup task or a code task;
 * type 2 goes to onOtherResult, which does nothing here. Any other type, or a result that isn't a
 * DecodeResult, calls a().d(). The callback fields are created as the instance is built and are
 * passed into the task factories, which report back through them.
 */
package com.opera.android.barcode;

import android.a.a.s;
import android.support.v4.app.FragmentActivity;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.a.a.e;
import com.cyrarex.kakalib.a.a.f;
import com.cyrarex.kakalib.a.a.l;
import com.cyrarex.kakalib.a.a_2;
import com.cyrarex.kakalib.a.c;
import com.cyrarex.kakalib.a.g;
import com.cyrarex.kakalib.b.b.i;
import com.cyrarex.kakalib.e.c.b;
import com.cyrarex.kakalib.m;

public class SimplifiedKakaLibDecodeResultAccessMtopProcesser extends i{ 
    /**
     * Built from the same scan handler and activity passed to the superclass.
     */
    b resultHandler;
    
    public SimplifiedKakaLibDecodeResultAccessMtopProcesser(m scanResultHandler, FragmentActivity activity) {
        super(scanResultHandler, activity);
        resultHandler = new b(activity, scanResultHandler);
    }
    
    /**
     * For codes that pass com.cyrarex.kakalib.e.e.a, the e.e check decides between a lookup task
     * on lookupCallback and a code task on codeCallback. In both cases the task and the code are
     * handed to resultHandler.
     */
    protected void handleCode(DecodeResult decodeResult) {
        final String strCode = decodeResult.strCode;
        // Type-1 codes that fail com.cyrarex.kakalib.e.e.a go straight to the result handler without
        // a network task.
        if(com.cyrarex.kakalib.e.e.a(strCode)) {
            if(com.cyrarex.kakalib.e.e.e(b(), strCode)) {
                s task = com.cyrarex.kakalib.a.b.a(b(), strCode, lookupCallback);
                resultHandler.a(task, strCode);
            } else {
                s task = com.cyrarex.kakalib.a.b.c(b(), strCode, codeCallback);
                resultHandler.a(task, strCode);
            }
        } else {
            resultHandler.a(decodeResult); 
        }
        
    }

    /**
     * An error is passed on as a null product, while a success is passed on only while b() is
     * non-null.
     */
    private final c<e> codeCallback = new c<e>() {
        @Override
        public void a(Throwable error) {
            resultHandler.a((e) null);
        }

        @Override
        public void a(e productInfo, String ua) {
            if(null != SimplifiedKakaLibDecodeResultAccessMtopProcesser.this.b()) {
                resultHandler.a(productInfo);
            }
        }
    };

    /**
     * The lookup result is wrapped into the same product type that codeCallback sends, so
     * resultHandler gets a single type from both paths.
     */
    private final a_2<f> lookupCallback = new a_2<f>() {
        @Override
        public void a(Throwable error) {
            resultHandler.a((e)null);
        }
        @Override
        public void a(f lookup, String ua) {
            if(null != SimplifiedKakaLibDecodeResultAccessMtopProcesser.this.b()) {
                e product = new e(lookup);
                resultHandler.a(product);
            }
        }
    };
    @Override
    public final boolean a(Object result, com.cyrarex.kakalib.b.a_2 callback) {
        if(null != result) {
            if(!(result instanceof DecodeResult)) {
                a().d();
            } else {
                DecodeResult decodeResult = (DecodeResult)result;
                switch (decodeResult.type) {
                case 0:
                    queryProduct(decodeResult);
                    break;
                case 1:
                    handleCode(decodeResult);
                    break;
                case 2:
                    onOtherResult(decodeResult);
                    break;
                default:
                    a().d();
                    break;
                }
            }
        }
        return false;
    }
    
    protected void onOtherResult(DecodeResult decodeResult) {}

    protected void queryProduct(DecodeResult decodeResult) {
        // When this check fails, resultHandler.b() is called and no task is started.
        if(!android.a.g.i.a(b())) {
            resultHandler.b();
        } else {
            // Exactly one leading zero is dropped from 13- or 8-character codes: "0123456789012"
            // becomes "123456789012", while a 12-character code starting with 0 is left as is.
            if (decodeResult.strCode.length() == 13 || decodeResult.strCode.length() == 8) {
                if (decodeResult.strCode.indexOf("0") == 0) {
                    decodeResult.strCode = decodeResult.strCode.substring(1);
                }
            }
            
            // The code is stored in the callback before the task is built, so its replies carry
            // the trimmed code.
            productCallback.a(decodeResult.strCode);
            s task = com.cyrarex.kakalib.a.b.b(b(), decodeResult.type, decodeResult.strCode, productCallback);
            resultHandler.a(task);
        }
    }

    // Inside the callback b() is the callback's own stored code, set in queryProduct
    private final c<l> productCallback = new c<l>() {
        @Override
        public void a(Throwable error) {
            onError(error, b());
        }

        @Override
        public void a(l result, String code) {
            onProductResult(result, code, b());            
        }
    };

    /**
     * The reply is handled on the UI thread, and only while b() is non-null. If result.a() fails
     * to parse as an integer, res stays -1 and no handler is called.
     */
    protected void onProductResult(final l result, final String code, final String scanCode) {
        if(null != b()) {
            b().runOnUiThread(new Runnable() {
                public void run() {
                    int res = -1;
                    try {
                        res = Integer.parseInt(result.a());
                    } catch (Exception e) {
                    }
                    
                    // Code 0 branches on h() and then i() to choose one of three handler calls;
                    // code 2 passes the scan code, then falls into default, which only breaks.
                    switch (res) {
                    case 0:
                        if(null == result) {
                            resultHandler.b();
                        } else {
                            if(!result.h()) {
                                resultHandler.a(
                                        b().getString(com.cyrarex.kakalib.e.i.f(
                                                    b(), "kakalib_unknow_code", 2131165214)),
                                        scanCode);
                            } else {
                                if(result.i()) {
                                    if(b() != null ){
                                        resultHandler.a(result, code);
                                    }

                                } else {
                                    resultHandler.b(result.c(), result.b());
                                }
                            }
                        }
                        break;

                    case 2:
                        resultHandler.a(scanCode);
                    default:
                        break;
                    }
                }
            });
        }
    }

    /**
     * Errors of type g pass their own a() value with the code. Any other error passes the resource
     * string looked up by name, and it is dropped when b() is null.
     */
    protected void onError(Throwable error, String code) {
        if(error instanceof g) {
            g serverError = (g)error;
            resultHandler.a(serverError.a(), code);
        } else if (null != b()) {
            resultHandler.a(b()
                    .getResources()
                    .getString(com.cyrarex.kakalib.e.i.f(b(), "kakalib_server_error", 2131165197)), code);
        }
    }
}
