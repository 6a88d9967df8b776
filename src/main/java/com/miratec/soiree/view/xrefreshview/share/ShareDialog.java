/*
 * Bottom dialog that shares an image or a webpage link to WeChat chat or timeline, or copies the
 * link to the clipboard. show() first prepares shareBitmap, either by decoding imageBase64 or by
 * fetching imageUrl through Fresco, and only then shows the window. A tap on a share row, or a
 * call to shareToFriend or shareToTimeline, starts a LoadImageTask thread. That thread fetches any
 * missing bitmap in loadThumbAndSend and posts the scene string to handler. On the main thread,
 * handler then calls shareImageToWx when imageBase64 or imageUrl is set, and shareWebpageToWx
 * otherwise. shareBitmap and thumbBitmap are written by the worker thread and read on the main
 * thread, and wxApi must be created by onCreate or a share method before any send.
 */
package com.miratec.soiree.view.xrefreshview.share;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.miratec.soiree.AndroidUtilsKt;
import com.miratec.soiree.R;
import com.miratec.soiree.activity.BaseActivity;
import com.miratec.soiree.activity.LoginChooserActivity;
import com.miratec.soiree.net.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class ShareDialog extends Dialog implements View.OnClickListener {
    private String title;
    private String description;
    private String thumbUrl;
    private String webpageUrl;
    private String timelineTitle;
    private String imageUrl;
    private View cancelButton;
    private LinearLayout wechatLayout;
    private LinearLayout wechatMomentsLayout;
    private LinearLayout imLayout;
    private LinearLayout copyLayout;
    Context context;
    int layoutId;
    /**
     * When non-empty, onCreate copies this text to the clipboard and shows the clip hint row.
     */
    private String clipText;
    /**
     * Kept so that a setCopyVisible call made before onCreate still applies once the layout is
     * inflated.
     */
    private boolean copyVisible = false;
    /**
     * Webpage thumbnail filled in by loadThumbAndSend; when null, shareWebpageToWx uses the
     * launcher icon instead.
     */
    private Bitmap thumbBitmap = null;
    private String extraText;
    /**
     * When non-empty, this wins over imageUrl in show() and in the share methods, and it switches
     * handler to the image path.
     */
    private String imageBase64;
    private ShareDialog.ShareCallback callback;
    /**
     * When non-empty, appended after a '|' to the webpage request's transaction id.
     */
    private String transactionSuffix;
    /**
     * Full image sent in image shares; set by show(), shareToFriend, shareToTimeline or the worker
     * thread.
     */
    private Bitmap shareBitmap;

    /**
     * copyLayout is null until onCreate runs, so the flag is stored and onCreate applies it later.
     */
    public void setCopyVisible(boolean visible) {
        if (this.copyLayout != null) {
            this.copyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        this.copyVisible = visible;
    }

    public void setClipText(String clipText) {
        this.clipText = clipText;
    }

    public void setCallback(ShareDialog.ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends JSON such as {"to":"friend","caller":"user"} to the callback; a failed put is only
     * logged and the JSON is still delivered; without a callback nothing happens.
     */
    private void reportShare(String to, String caller) {
        if (this.callback != null) {
            JSONObject object = new JSONObject();

            try {
                object.put("to", to);
                object.put("caller", caller);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.callback.onResult(object.toString());
        }

    }

    /**
     * Only stores the arguments; views and the WeChat API are set up in onCreate, so the layout
     * must contain every id that onCreate looks up.
     */
    public ShareDialog(Context context, int layout, String title, String description, String thumbUrl, String webpageUrl, String timelineTitle, String extraText, String imageUrl, String imageBase64) {
        super(context, R.style.mystyle);
        this.context = context;
        this.layoutId = layout;
        this.title = title;
        this.description = description;
        this.thumbUrl = thumbUrl;
        this.webpageUrl = webpageUrl;
        this.timelineTitle = timelineTitle;
        this.imageUrl = imageUrl;
        this.extraText = extraText;
        this.imageBase64 = imageBase64;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.layoutId);
        // Made here for taps in the dialog; shareToFriend and shareToTimeline create it themselves
        // when onCreate has not run.
        this.wxApi = WXAPIFactory.createWXAPI(this.getContext(), LoginChooserActivity.wxAppId);
        this.cancelButton = this.findViewById(R.id.share_cancel);
        this.wechatLayout = (LinearLayout) this.findViewById(R.id.wechat_layout);
        this.wechatMomentsLayout = (LinearLayout) this.findViewById(R.id.wechatground_layout);
        this.copyLayout = (LinearLayout) this.findViewById(R.id.copy_layout);
        this.copyLayout.setVisibility(this.copyVisible ? View.VISIBLE : View.GONE);
        // The clipboard is written as soon as the dialog is created, before the user taps
        // anything.
        if (!AndroidUtilsKt.isStringEmpty(this.clipText)) {
            ClipboardManager cm = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(this.clipText);
            this.findViewById(R.id.clip_hint).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.clip_hint).setVisibility(View.GONE);
        }

        this.imLayout = (LinearLayout) this.findViewById(R.id.im_layout);
        this.imLayout.setOnClickListener(this);
        // Always hidden here, so this row never shows.
        this.imLayout.setVisibility(View.GONE);
        this.cancelButton.setOnClickListener(this);
        this.wechatLayout.setOnClickListener(this);
        this.copyLayout.setOnClickListener(this);
        this.wechatMomentsLayout.setOnClickListener(this);
        Window dialogWindow = this.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        // Full screen width, with height fitted to the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applies the edited params so the window spans the full width at the bottom and wraps its
        // content height.
        this.onWindowAttributesChanged(lp);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Each share row starts the background load, closes the dialog and reports with caller "user";
     * the copy row copies webpageUrl, not clipText.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_cancel:
                this.dismiss();
                return;
            case R.id.wechat_layout:
                (new Thread(new ShareDialog.LoadImageTask("WXSceneSession"))).start();
                this.dismiss();
                this.reportShare("friend", "user");
                return;
            case R.id.wechatground_layout:
                this.reportShare("timeline", "user");
                (new Thread(new ShareDialog.LoadImageTask("WXSceneTimeline"))).start();
                this.dismiss();
                return;
            case R.id.copy_layout:
                ClipboardManager cm = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(this.webpageUrl);
                this.dismiss();
                AndroidUtilsKt.showToast(this.getContext(), R.string.save_to_clipboard);
                this.reportShare("copy", "user");
                return;
            default:
        }
    }

    /**
     * For example "img" followed by the current millis, such as "img12345"; a null type yields the
     * millis digits only.
     */
    private String createTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * context is not used. Returns the result of compress, or false when the file cannot be opened
     * or memory runs out; any existing file at picName is overwritten.
     */
    public static boolean saveBitmap(Context context, String picName, Bitmap bmp, int quality, Bitmap.CompressFormat format) {
        File f = new File(picName);
        boolean ok = false;

        try {
            FileOutputStream fos = new FileOutputStream(f);
            ok = bmp.compress(format, quality, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Runs on the main thread through handler. Needs shareBitmap, which show(), shareToFriend,
     * shareToTimeline or loadThumbAndSend fill in. Without it only a failure toast appears.
     */
    private void shareImageToWx(String type) {
        if (this.shareBitmap != null && !this.shareBitmap.isRecycled()) {
            WXImageObject imageObject = new WXImageObject();

            try {
                // Every share reuses this one path and overwrites the previous file. If there is
                // no external cache directory, the null dereference is caught below and shows the
                // failure toast.
                String path = this.context.getExternalCacheDir().getPath() + "/share_image";
                boolean saved = saveBitmap(this.context, path, this.shareBitmap, 100, Bitmap.CompressFormat.JPEG);
                File file = new File(path);
                // A failed write can leave an older or truncated file, so both must hold.
                if (!saved || !file.exists()) {
                    Toast.makeText(this.context, "分享失败", Toast.LENGTH_SHORT).show();
                    return;
                }

                imageObject.imagePath = path;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this.context, "分享失败", Toast.LENGTH_SHORT).show();
                return;
            }

            WXMediaMessage imgMsg = new WXMediaMessage();
            imgMsg.mediaObject = imageObject;
            // compressThumb recycles the bitmap it is given when scaling produced a new one, which
            // is why it receives extractThumb's result rather than shareBitmap.
            Bitmap thumbSrc = this.extractThumb(this.shareBitmap);
            imgMsg.thumbData = compressThumb(thumbSrc, false);
            SendMessageToWX.Req imgRequest = new SendMessageToWX.Req();
            imgRequest.message = imgMsg;
            imgRequest.transaction = this.createTransaction("img");
            // Any other string sets no scene.
            switch (type) {
                case "WXSceneTimeline":
                    imgRequest.scene = SendMessageToWX.Req.WXSceneTimeline;
                    break;
                case "WXSceneSession":
                    imgRequest.scene = SendMessageToWX.Req.WXSceneSession;
            }

            // The request is built first; when WeChat is not installed only a toast appears and
            // nothing is sent.
            if (!this.wxApi.isWXAppInstalled()) {
                Toast.makeText(this.context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            } else {
                this.wxApi.sendReq(imgRequest);
                // Timeline image shares also show the copy_hint layout as a long toast at the top,
                // posted 1200 ms after the send.
                if (type.contains("Timeline")) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            LayoutInflater inflater = ShareDialog.this.getLayoutInflater();
                            View layout = inflater.inflate(R.layout.copy_hint, null);
                            Toast toast = new Toast(ShareDialog.this.getContext().getApplicationContext());
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout);
                            toast.show();
                        }
                    }, 1200L);
                }
            }
        } else {
            Toast.makeText(this.context, "分享失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Scales to a width of 150 and keeps the aspect ratio with integer division, so 1080x1920
     * becomes 150x266. A zero-width source throws ArithmeticException. isTrans is not read.
     */
    public static byte[] compressThumb(Bitmap srcBitmap, boolean isTrans) {
        Bitmap thumbBmp = Bitmap.createScaledBitmap(srcBitmap, 150, srcBitmap.getHeight() * 150 / srcBitmap.getWidth(), true);
        if (srcBitmap != thumbBmp) {
            srcBitmap.recycle();
        }

        byte[] bytes = null;
        // Lower the JPEG quality step by step until the thumbnail is below 32000 bytes
        for (int options = 90; options > 0; options -= 10) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
            bytes = baos.toByteArray();

            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bytes.length < 32000) {
                break;
            }
        }

        // Only the bytes leave this method; both intermediate bitmaps end up recycled unless
        // scaling returned the source itself.
        thumbBmp.recycle();
        return bytes;
    }

    private void shareWebpageToWx(String type) {
        // Decoded on every call, even when thumbBitmap is used instead.
        Bitmap bmp = BitmapFactory.decodeResource(this.getContext().getResources(), R.mipmap.ic_launcher);
        WXMediaMessage msg = new WXMediaMessage();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = this.webpageUrl;
        msg.mediaObject = webpage;
        // thumbBitmap is recycled once a separate thumbnail has been extracted from it; the
        // extracted copy is then consumed by compressThumb.
        if (this.thumbBitmap != null) {
            Bitmap thumbSrc = this.extractThumb(this.thumbBitmap);
            if (thumbSrc != this.thumbBitmap) {
                this.thumbBitmap.recycle();
            }

            msg.thumbData = compressThumb(thumbSrc, false);
        } else {
            msg.thumbData = compressThumb(this.extractThumb(bmp), false);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = this.createTransaction("webpage");
        req.message = msg;
        // Lets the id carry extra data after '|', for example "webpage12345|abc".
        if (!AndroidUtilsKt.isStringEmpty(this.transactionSuffix)) {
            req.transaction = req.transaction + '|' + this.transactionSuffix;
        }

        // Timeline uses timelineTitle when it is set and falls back to title; chat always uses
        // title. Any other type leaves the title, description and scene unset.
        switch (type) {
            case "WXSceneTimeline":
                if (!AndroidUtilsKt.isStringEmpty(this.timelineTitle)) {
                    msg.title = this.timelineTitle;
                } else {
                    msg.title = this.title;
                }

                msg.description = this.description;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case "WXSceneSession":
                msg.title = this.title;
                msg.description = this.description;
                req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        if (!this.wxApi.isWXAppInstalled()) {
            Toast.makeText(this.context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            this.wxApi.sendReq(req);
        }

    }

    /**
     * Can run without the dialog ever being shown: it decodes the image itself, creates wxApi if
     * needed and reports caller "h5". The report is sent when loading starts, not after the send
     * succeeds.
     */
    public void shareToFriend() {
        if (!AndroidUtilsKt.isStringEmpty(this.imageBase64)) {
            byte[] imageBytes = Base64Utils.decode(this.imageBase64);
            this.shareBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        if (this.wxApi == null) {
            this.wxApi = WXAPIFactory.createWXAPI(this.getContext(), LoginChooserActivity.wxAppId);
        }

        (new Thread(new ShareDialog.LoadImageTask("WXSceneSession"))).start();
        this.reportShare("friend", "h5");
    }

    /**
     * Same as shareToFriend but for the timeline scene.
     */
    public void shareToTimeline() {
        if (!AndroidUtilsKt.isStringEmpty(this.imageBase64)) {
            byte[] imageBytes = Base64Utils.decode(this.imageBase64);
            this.shareBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        if (this.wxApi == null) {
            this.wxApi = WXAPIFactory.createWXAPI(this.getContext(), LoginChooserActivity.wxAppId);
        }

        (new Thread(new ShareDialog.LoadImageTask("WXSceneTimeline"))).start();
        this.reportShare("timeline", "h5");
    }

    /**
     * Runs on a worker thread. Downloads from thumbUrl for webpage shares, and from imageUrl for
     * an image share that holds no shareBitmap yet (one that skipped show()). On IOException the
     * launcher icon is used instead, so a message is still posted.
     */
    private void loadThumbAndSend(String type) {
        try {
            // Webpage mode, with no image source at all: fetch thumbUrl. If decoding fails,
            // thumbBitmap stays null and the icon is used later.
            if (AndroidUtilsKt.isStringEmpty(this.imageBase64) && AndroidUtilsKt.isStringEmpty(this.imageUrl)) {
                try (InputStream in = new URL(this.thumbUrl).openStream()) {
                    this.thumbBitmap = BitmapFactory.decodeStream(in);
                }
            } else if (this.shareBitmap == null && !AndroidUtilsKt.isStringEmpty(this.imageUrl)) {
                try (InputStream in = new URL(this.imageUrl).openStream()) {
                    this.shareBitmap = BitmapFactory.decodeStream(in);
                }
            }

            // The scene string rides in obj; handler decides between the image and webpage paths.
            Message message = Message.obtain();
            message.obj = type;
            this.handler.sendMessage(message);
        } catch (IOException e) {
            e.printStackTrace();
            this.thumbBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.mipmap.ic_launcher);
            Message msg = Message.obtain();
            msg.obj = type;
            this.handler.sendMessage(msg);
        }

    }

    /**
     * Three cases: base64 data is decoded synchronously; no image at all shows the dialog at once;
     * an imageUrl is fetched behind a loading dialog, and the sheet appears only after the fetch
     * succeeds. On failure it never appears.
     */
    public void show() {
        if (!AndroidUtilsKt.isStringEmpty(this.imageBase64)) {
            byte[] imageBytes = Base64Utils.decode(this.imageBase64);
            this.shareBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            super.show();
        } else if (AndroidUtilsKt.isStringEmpty(this.imageUrl)) {
            super.show();
        } else {
            ImageRequest imageRequest = ImageRequest.fromUri(this.imageUrl);
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);
            ImagePipelineFactory imagePipelineFactory = ImagePipelineFactory.getInstance();
            // Deletes the disk-cached encoded copy so this fetch does not reuse it.
            if (imagePipelineFactory.getMainFileCache().hasKey(cacheKey)) {
                System.out.println("case in the cache");
                Fresco.getImagePipelineFactory().getMainFileCache().remove(cacheKey);
            }

            final BaseActivity.LoadingDialog loadingDialog = new BaseActivity.LoadingDialog(this.context, R.style.CommProgressDialog);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setIndeterminate(true);
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            // Makes the loading dialog a square one third of the screen width on each side.
            params.height = params.width = AndroidUtilsKt.getScreenWidth(this.context) / 3;
            loadingDialog.show();
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    loadingDialog.dismiss();
                    System.out.println("case load net succ");
                    // The pipeline owns bitmap and may free or reuse it once dataSource closes.
                    ShareDialog.this.shareBitmap = bitmap.copy(bitmap.getConfig(), false);
                    // Calls Dialog.show() directly; calling this.show() would start the fetch
                    // again.
                    ShareDialog.super.show();
                    dataSource.close();
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                    loadingDialog.dismiss();
                    Toast.makeText(ShareDialog.this.context, "下载图片失败", Toast.LENGTH_SHORT).show();
                    source.close();
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }

    }

    /**
     * Scales to a width of 200 with proportional height by integer division, so 1080x1920 gives
     * 200x355.
     */
    private Bitmap extractThumb(Bitmap raw) {
        int width = raw.getWidth();
        int height = raw.getHeight();
        int thumbWidth = 200;
        return ThumbnailUtils.extractThumbnail(raw, thumbWidth, height * thumbWidth / width);
    }

    // Receives the share type on the main thread once the background loading is done
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String type = (String) msg.obj;
            // Uses the same image-versus-webpage test as loadThumbAndSend, so the bitmap that was
            // fetched matches the path taken.
            if (!AndroidUtilsKt.isStringEmpty(ShareDialog.this.imageBase64) || !AndroidUtilsKt.isStringEmpty(ShareDialog.this.imageUrl)) {
                ShareDialog.this.shareImageToWx(type);
            } else {
                ShareDialog.this.shareWebpageToWx(type);
            }

        }
    };
    /**
     * Null until onCreate, shareToFriend or shareToTimeline creates it; both send methods
     * dereference it without a check.
     */
    private IWXAPI wxApi;

    /**
     * Carries the scene string, "WXSceneSession" or "WXSceneTimeline", to the worker thread.
     */
    class LoadImageTask implements Runnable {
        private String type;

        public LoadImageTask(String type) {
            this.type = type;
        }

        public void run() {
            ShareDialog.this.loadThumbAndSend(this.type);
        }
    }

    /**
     * Receives the JSON string that reportShare builds.
     */
    public interface ShareCallback {
        void onResult(String result);
    }
}
