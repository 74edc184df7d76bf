/*
 * Fetches one bitmap on a background thread and delivers it through a Handler to a listener. run()
 * asks ImageService for the picture at the stored URL and posts it in a Message. handleMessage
 * then passes it on. Register the listener with AddGetImageListener before start(), or the result
 * may reach the default listener, which ignores it.
 */
package com.esri.android.tutorials.mymap.ImageService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * 获取图片线程类
 */

public class MyImageServiceThread extends Thread {

    private Context context = null;
    private String pic_url = "";
    /**
     * A no-op default means handleMessage never calls through a null listener when none was
     * registered.
     */
    private GetImageListener getImageListener = new GetImageListener() {
        @Override
        public void OnGetImage(Bitmap bitmap) {

        }
    };

    public MyImageServiceThread(Context _context, String _pic_url){
        context = _context;
        pic_url = _pic_url;
    }

    public interface GetImageListener{
        public void OnGetImage(Bitmap bitmap);
    }

    public void AddGetImageListener(GetImageListener listener){
        getImageListener = listener;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bitmap bp = (Bitmap) msg.obj;
            getImageListener.OnGetImage(bp);
        }
    };

    @Override
    public void run() {
        ImageService imageService = new ImageService(context);
        Bitmap bitmap = imageService.getImage(pic_url);
        Message msg = new Message();
        // The bitmap travels in msg.obj and is cast back to Bitmap in handleMessage.
        msg.obj = bitmap;
        handler.sendMessage(msg);
    }
}
