/*
 * Sends WeChat requests through the shared wxApi: one launches a release-type mini program, the
 * other shares an image file, with a small JPEG thumbnail, to the timeline or to a chat.
 */
package fun.calrania.android.plato.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * WeChat requests. wxApi is set by App.onCreate.
 */
public final class ShareUtils {

    /**
     * Both methods call sendReq on it without a check, so it must be set before either runs.
     */
    public static IWXAPI wxApi;

    public static void openMiniProgram() {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_WECHAT_MINI_PROGRAM_ID";
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        wxApi.sendReq(req);
    }

    /**
     * Shares the image file at path, with a 150x150 thumbnail, to the timeline or to a chat.
     */
    public static void shareImage(String path, boolean timeline) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null for a missing or undecodable file; then nothing is sent and only
        // an error is logged.
        if (bitmap == null) {
            LogUtils.e("No image to share at " + path);
            return;
        }
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(path);
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;
        // The thumbnail is squeezed to 150x150 whatever the image's aspect, filtered, then
        // JPEG-compressed at quality 80.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        ByteArrayOutputStream thumbData = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, thumbData);
        mediaMessage.thumbData = thumbData.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond time gives requests sent at different moments distinct transaction ids.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = mediaMessage;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
}
