/*
 * Downloads an image over HTTP and hands back a Drawable. Bodies starting with the GIF signature
 * become a GifDrawable, and anything else is decoded as a bitmap. Every result, including blank
 * URLs and failures, goes through a wrapper that posts it to the UI thread, so the caller's
 * callback does not run on the network thread.
 */
package com.ucweb.union.ads.union.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ucweb.union.ads.union.ui.view.GifDrawable;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.lang.ResultCallback;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.Callback;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;
import com.ucweb.union.net.ResponseBody;

import java.io.ByteArrayInputStream;

public final class DrawableLoader {
  /**
   * Shared by all loads; it is public and mutable, so reassigning it affects every later call.
   */
  public static Call httpClient = new Call();

  public static void loadDrawable(final String url,
      final ResultCallback<Drawable> callback) {
    // Delivers the result on the UI thread
    final ResultCallback<Drawable> mainThreadCallback =
        new ResultCallback<Drawable>() {

          @Override
          public void onResult(final Drawable drawable) {
            UiScheduler.post(new Runnable() {
              @Override
              public void run() {
                callback.onResult(drawable);
              }
            });
          }
        };

    // A blank URL returns a null result without making any request, and that null still goes
    // through the UI-thread post.
    if (Strings.isBlank(url)) {
      mainThreadCallback.onResult(null);
      return;
    }

    Request request;
    Uri.Builder builder = Uri.parse(url).buildUpon();
    request = Request.builder()
        .url(builder.build().toString())
        .build();

    httpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, HttpException e) {
        // A network failure gives null rather than an error, so callers must treat null as no
        // image.
        mainThreadCallback.onResult(null);
      }

      @Override
      public void onResponse(Response response) throws HttpException {
        Drawable drawable = null;
        ResponseBody body = response.body;
        try {
          // A null body array makes bytes.length throw, which the catch turns into a null result;
          // bodies of three bytes or fewer skip the GIF check and go to bitmap decoding.
          byte[] bytes;
          // GIF data starts with the "GIF" signature
          if ((bytes = body.bytes()) != null && bytes.length > 3 && bytes[0] == 'G'
              && bytes[1] == 'I' && bytes[2] == 'F') {
            drawable =  new GifDrawable(new ByteArrayInputStream(bytes));
          } else {
            Resources res = ContextHolder.context.getResources();
            drawable = new BitmapDrawable(res, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        mainThreadCallback.onResult(drawable);
      }
    });
  }

  /**
   * On the main thread r runs inline before this returns; otherwise it is queued through
   * UiScheduler.
   */
  public static void runOnMainThread(Runnable r) {
    if (AppInfo.isMainThread()) {
      r.run();
    } else {
      UiScheduler.post(r);
    }
  }
}
