/*
 * Fetches the AdMaster GP configuration for one publisher and stores it. createRequest builds a
 * POST whose JSON body carries the device id, the package name and version, the publisher id, a
 * millisecond timestamp and an 8-character check value derived from them. validateResponse parses
 * the reply and writes the active, replace and preload flags to AdMasterGpSettings. It also
 * rebuilds AdMasterPreloadSettings from the per-package list and records the server's expiry,
 * which getCacheDuration then returns. Until a reply has been parsed that far, getCacheDuration
 * falls back to one hour.
 */
package com.ucweb.union.ads.gptracker.internal.admaster;

import com.ucweb.union.ads.common.admaster.AdmasterTask;
import com.ucweb.union.ads.common.util.DeviceIdentity;
import com.ucweb.union.ads.gptracker.internal.admaster.model.AdMasterGpSettings;
import com.ucweb.union.ads.gptracker.internal.admaster.model.AdMasterPreloadSettings;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Hashes;
import com.ucweb.union.base.util.Preconditions;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.data.PrefsStore;
import com.ucweb.union.net.ByteArrayRequestBody;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.MediaType;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdMaster的GP配置管理器
 */
public class AdMasterGpTracker implements AdmasterTask {

    private static final String TAG = AdMasterGpTracker.class.getSimpleName();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private final String publisherId;
    private final String trackerName;
    /**
     * Cache lifetime in milliseconds from the last parsed reply; it stays 0 until validateResponse
     * reaches that step, so the default applies.
     */
    private long expireMillis;

    public AdMasterGpTracker(String pubId) {
        publisherId = pubId;
        // Key returned by getTrackKey; for example, publisher "abc" gives "gp_abc".
        trackerName = "gp_" + publisherId;
    }

    @Override
    public final String getAdId() {
        return publisherId;
    }

    @Override
    public final Request createRequest() {
        // 初始化Json数据
        JSONObject json = new JSONObject();
        try {
            // The current time as a decimal string is sent as "vno" and also hashed into the check
            // value, so each request carries a different check.
            final String version = String.valueOf(System.currentTimeMillis());
            final String check = Hashes.hashOrTruncate(version + publisherId + "CHECKSUM_SALT_PLACEHOLDER");
            json.put("device_hash", DeviceIdentity.getDeviceId());
            json.put("pkg", AppInfo.getPackageName());
            json.put("pkg_ve", AppInfo.getVersionName());
            json.put("vno", version);
            json.put("pub", publisherId);
            json.put("sdk_ve", "2.1.4");
            // Keeps the last 8 characters of the hash, so the hash must be at least 8 characters
            // long.
            json.put("chk", check.substring(check.length() - 8, check.length()));
        } catch (JSONException e) {
            e.getMessage();
        }
        // 类型未声明编码时使用UTF-8，并在类型中补上charset
        MediaType contentType = JSON_TYPE;
        Charset charset = Strings.UTF8;
        // The assignment inside the condition only runs for a non-null type. JSON_TYPE is parsed
        // without a charset, so this branch normally picks UTF-8 and turns the type into
        // "application/json; charset=utf-8".
        if (contentType != null && (charset = contentType.charset != null ? Charset.forName(contentType.charset) : null) == null) {
            charset = Strings.UTF8;
            contentType = MediaType.parse(contentType + "; charset=utf-8");
        }
        final byte[] content = json.toString().getBytes(charset);
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        Preconditions.checkOffsetAndCount(content.length, 0L, content.length);
        final ByteArrayRequestBody body = new ByteArrayRequestBody(contentType, content.length, content);
        final Request.Builder builder = Request.builder();
        // 获取GP配置信息
        final String url = "https://tracker.example/gptracker/v1/fetch_config";
        Logger.log("AdMasterGPTracker", "Request[%s][%s]", url, publisherId);
        return builder.url(url).method("POST", body).build();
    }

    @Override
    public final String getTrackKey() {
        return trackerName;
    }

    @Override
    public final long getCacheDuration() {
        // Only a positive server value overrides the default; 0 or a negative "expire" yields
        // 3600000 ms, which is one hour.
        if (expireMillis > 0) return expireMillis;
        return 3600000L;
    }

    @Override
    public final boolean validateResponse(Response response) {
        // 校验响应数据是否合法
        if (response == null || !response.isSuccessful()) return false;
        // 结构化响应的Json数据
        boolean success = false;
        try {
            final String data = response.body.string();
            Logger.log("AdMasterGPTracker", "Response[%s]", data);
            // 解析返回的数据
            final JSONObject json = new JSONObject(data);
            // A missing "code" reads as -1, so only an explicit 0 is accepted.
            if (json.optInt("code", -1) != 0) return false;
            // 保存信息
            final boolean activate = json.optInt("state", 0) == 1;
            final boolean replaceAll = json.optInt("replace", 0) == 1;
            final boolean enablePreload = json.optInt("preload", 0) == 1;
            // Flags are committed before the expiry is read ("expire": 7200 becomes 7,200,000 ms;
            // absent becomes 3,600,000). They stay saved even if a later step throws and the
            // method returns false.
            PrefsStore.commit(Singletons.get(AdMasterGpSettings.class).getPreferences().edit()
                    .putBoolean("AMGTGD^active", activate)
                    .putBoolean("AMGTGD^replace^all", replaceAll)
                    .putBoolean("AMGTGD^preload", enablePreload));
            // 解析有效时长
            expireMillis = json.optLong("expire", 3600L) * 1000L;
            // 更新预加载配置信息
            final AdMasterPreloadSettings settings =
                    Singletons.get(AdMasterPreloadSettings.class);
            // The store is wiped before refilling so packages dropped by the server lose their
            // entry; without a "preload_config" array it ends up empty.
            settings.clear();
            final JSONArray array = json.optJSONArray("preload_config");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        final String pkg = object.optString("pkg");
                        // Preload defaults to 1, so only listed packages with a non-blank name and
                        // a preload other than 1 are stored, as false: {"pkg":"a","preload":0}
                        // stores a=false, while {"pkg":"b"} stores nothing.
                        final boolean preload = object.optInt("preload", 1) == 1;
                        if (!Strings.isBlank(pkg) && !preload) {
                            PrefsStore.commit(settings.getPreferences().edit().putBoolean(pkg, false));
                        }
                    }
                }
            }
            // Reached only when reading and parsing finish; any exception, such as a malformed
            // body, leaves the result false.
            success = true;
        } catch (Exception e) {
            // 解析失败视为无效响应
        }
        return success;
    }

    @Override
    public final void handleResult(Request request, HttpException error) {
        // 拼接失败信息
        new StringBuilder()
                .append("Error[")
                .append(error.getMessage())
                .append("] in[")
                .append(request.url.toString())
                .append("]");
    }

}
