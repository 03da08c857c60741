package co.zalravel.tool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.ApiClient2;
import co.zalravel.api.BridgeApiConfig;
import co.zalravel.api.VoiceMessageApi;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FlagHolder;
import co.zalravel.ui.activity.NewMainActivity;

import com.android.volley.Response.Listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.linphone.LinphoneManager;

public class AppUtils {
    public static final String TAG = AppUtils.class.getSimpleName();

    private static BridgeApplication app = BridgeApplication.getInstance();

    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.US);
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat koreanDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat timeSecondFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public static String getCurrentYearMonth() {
        return monthFormat.format(new Date());
    }
    public static String formatYearMonth(long time) {
        return monthFormat.format(time);
    }

    public static String getCurrentDate() {
        return dayFormat.format(new Date());
    }
    public static String formatDate(Date date) {
        return dayFormat.format(date);
    }

    public static String getCurrentTime() {
        return timeFormat.format(new Date());
    }
    public static String formatTime(Date date) {
        return timeFormat.format(date);
    }
    public static String formatDateTime(Date date) {
        return dayFormat.format(date) + " " + timeSecondFormat.format(date);
    }


    public static void checkLatestVersion(final Listener<String> listener) {
        ApiClient.httpGet("http://cn.callapp.example/android_latest.php", new Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.d(TAG, "result : " + result);
                result = result.replace("bridge_","");
                result = result.replace(".apk","");
                Log.d(TAG, "result : " + result);
                listener.onResponse(result);

            }
        });
    }

    public static void checkPlayStoreVersion(String appName, final Listener<String> listener) {
        String apkURL= "https://play.google.com/store/apps/details?id=" + appName;
        ApiClient.httpGet(apkURL, new Listener<String>() {
            @Override
            public void onResponse(String html) {
                //get the version
                Pattern p = Pattern.compile(
                        "<div class=\"content\" itemprop=\"softwareVersion\">"
                                + "([^<]*)"
                                + "</div>",
                        Pattern.MULTILINE | Pattern.DOTALL);
                Matcher m = p.matcher(html);
                if (!m.find()) {
                    return;
                }
                String playStoreVersion = m.group(1);
                playStoreVersion = playStoreVersion.trim();
                listener.onResponse(playStoreVersion);
            }
        });
    }

    public static long compareVersions(String v1, String v2) {
        return versionToNumber(v1) - versionToNumber(v2);
    }

    public static long versionToNumber(String version) {
        long v = 0;
        if(!"".equals(version)) {
            String [] vvv = version.split("\\.");
            for(int i = 0; i < vvv.length; i++) {
                v *= 10000;
                v += Integer.parseInt(vvv[i]);
            }
        }

        return v;
    }

    public static void registerSip(String domain) {
        String id = SpUtils.getString2("sip_id");
        String password = SpUtils.getString2("sip_password");
        SpUtils.putString2("sip_domain", domain);

        AccountCounter c = new AccountCounter();
        c.reset();
        Log.d("SIP","id: " + id);
        Log.d("SIP","password: ***");
        Log.d("SIP","domain: " + domain);
        c.configure(id, password, domain);
        LinphoneManager.getLc().refreshRegisters();

    }

    public static void registerSipWithCredentials(String id, String password, String domain) {
        AccountCounter c = new AccountCounter();
        c.reset();
        c.configure(id, password, domain);
        LinphoneManager.getLc().refreshRegisters();
    }

    public static ApplicationInfo getApplicationInfoSafe(PackageManager pm, String packageName) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return appInfo;
    }

    public static boolean hasGoogleServices() {
        return PackageUtils.isPackageInstalled("com.google.android.gsf");
    }

    public static byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encryptAes(String text, String key)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        key = bytesToHex(sha1Truncated(key, 16));
        final byte[] iv = AppUtils.iv;
        final byte[] bkey = key.getBytes("UTF-8");
        byte[] btext = text.getBytes("UTF-8");
        final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        final SecretKeySpec newKey = new SecretKeySpec(bkey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
        byte[] encrypted = cipher.doFinal(btext);

        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }


    public static String decryptAes(String encryptedText, String key)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        key = bytesToHex(sha1Truncated(key, 16));
        byte[] bencrypted = Base64.decode(encryptedText, Base64.DEFAULT);
        final byte[] iv = AppUtils.iv;
        final byte[] bkey = key.getBytes("UTF-8");
        final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        final SecretKeySpec newKey = new SecretKeySpec(bkey, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        byte[] decrypted = cipher.doFinal(bencrypted);

        return new String(decrypted, "UTF-8");
    }


    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int value = b >>> 4 & 0x0F;
            for (int i = 0; i < 2; i++) {
                if (0 <= value && value <= 9) {
                    sb.append((char)('0' + value));
                } else {
                    sb.append((char) ('a' + value - 10));
                }
                value = b & 0x0F;
            }
        }
        return sb.toString();
    }

    public static byte[] sha1Truncated(String key, int length)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(key.getBytes("iso-8859-1"), 0, key.length());
        byte[] digest = sha1.digest();
        if(digest.length!=length) {
            return Arrays.copyOf(digest, length / 2);
        }

        return digest;
    }

    public static String md5(String s) {
        String result = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            byte[] digest = m.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                String h = Integer.toHexString(0xFF & aDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isFeatureSupported(int feature, String platform, String version) {
        boolean isSupported = false;

        if(app.isDebugBuild()) {
            isSupported = true;
        } else {
            if("ANDROID".equals(platform)) {
                if(0 <= AppUtils.compareVersions(version, "1.6.0")) {
                    isSupported = true;
                }

            } else if("IOS".equals(platform)) {
                if(0 <= AppUtils.compareVersions(version, "1.4.0")) {
                    isSupported = true;
                }
            }
        }

        return isSupported;
    }

    @TargetApi(21)
    public static void setStatusBarColor(Activity activity, int color){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(color);
        }
    }


    public static void openRecentFragment() {
        Intent intent = new Intent(app, NewMainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("fragment", "recent");
        app.startActivity(intent);
    }

    public static void updateBadgeCount() {
        int count = SpUtils.getIntOrDefault("missed_call_count", 0);
        count += SpUtils.getIntOrDefault("unread_voice_count", 0);
        count += SpUtils.getIntOrDefault("unread_message_count", 0);
        Locale locale = new Locale(SpUtils.getString2("user_country"));
        if(Build.MANUFACTURER.toLowerCase(locale).equals("samsung")) {
            sendBadgeBroadcast(count);
        } else if(Build.MANUFACTURER.toLowerCase(locale).equals("sony")) {
            sendSonyBadge(count);
        } else if(Build.MANUFACTURER.toLowerCase(locale).equals("lge")) {
            sendBadgeBroadcast(count);
        }
    }

    private static void sendBadgeBroadcast(int count) {
        Context ctx = app.getApplicationContext();
        String launcherActivityName = getLauncherActivityName(ctx);

        if (launcherActivityName == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", ctx.getPackageName());
        intent.putExtra("badge_count_class_name", launcherActivityName);

        ctx.sendBroadcast(intent);
    }

    private static void sendSonyBadge(int count) {
        Context ctx = app.getApplicationContext();

        String launcherActivityName = getLauncherActivityName(ctx);

        if (launcherActivityName == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");

        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                launcherActivityName);
        // <-- the launcher activity of this application

        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);

        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                String.valueOf(count));
        // <-- the badge count as a string

        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                ctx.getPackageName());
        // <-- the package name of your application

        ctx.sendBroadcast(intent);
    }

    private static String getLauncherActivityName(Context context) {
        PackageManager localPackageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");

        for (ResolveInfo localResolveInfo : localPackageManager.queryIntentActivities(intent, 0)) {
            if (localResolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context
                    .getPackageName())) {
                String str = localResolveInfo.activityInfo.name;
                return str;
            }
        }
        return null;
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    public static void checkVoLte() {
        Log.d(TAG,"check if has VoLTE");
        Thread background = new Thread() {
            public void run() {
                String networkClass = TelephonyAudioHelper.getNetworkGeneration();
                boolean waitForVoLte = true;
                int i = 0;

                while(i < 30 && waitForVoLte)
                {
                    SystemClock.sleep(500);
                    i++;
                    Log.d(TAG, "PhoneStateUtils.getNetworkClass(): " + TelephonyAudioHelper.getNetworkGeneration());
                    if(!networkClass.equals(TelephonyAudioHelper.getNetworkGeneration())) {
                        waitForVoLte = false;
                        SpUtils.putBoolean2("has_volte", false);
                    }
                }

                if(waitForVoLte) {
                    SpUtils.putBoolean2("has_volte", true);
                }
                if(i==30 || waitForVoLte==false) {
                    SpUtils.putBoolean2("volte_checked", true);
                }
            }
        };

        background.start();
    }

    public static String getApiServer() {
        String apiServer = app.getString(R.string.api_server);
        if(SpUtils.getBoolean2("admin_dev")) {
            apiServer = app.getString(R.string.api_server_dev);
        } else if(SpUtils.getBoolean2("admin_real_us")) {
            apiServer = app.getString(R.string.api_server_us);
        }
        return apiServer;
    }

    public static String getHostUrl() {
        String apiServer = app.getString(R.string.host_url);
        if(SpUtils.getBoolean2("admin_dev")) {
            apiServer = app.getString(R.string.host_url_dev);
        } else if(SpUtils.getBoolean2("admin_real_us")) {
            apiServer = app.getString(R.string.host_url_us);
        }
        return apiServer;
    }

    public static void checkPublicIp() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient client = new DefaultHttpClient();
                try
                {
                    HttpGet get = new HttpGet("http://ip4.cu.cc/");

                    HttpResponse responseGet = client.execute(get);
                    HttpEntity resEntityGet = responseGet.getEntity();
                    //get the data from the server
                    InputStream instream = resEntityGet.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream,
                            "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                        sb.append(line + "\n");

                    String result = sb.toString();

                    if(result != null && result.contains("203.0.113.70")) {
                        BusHelper.postOnMainThread(new FlagHolder(true));
                    } else {
                        BusHelper.postOnMainThread(new FlagHolder(false));
                    }

                    instream.close();
                }
                catch (IOException e)
                {
                    BusHelper.postOnMainThread(new FlagHolder(false));
                }
                finally
                {
                    client.getConnectionManager().shutdown();
                }

            }
        });
        thread.start();

    }


    public static Toast makeCenteredToast(Context ctx, String message) {
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        toast.show();

        return toast;
    }

    public static void showDebugInfo(Context ctx, String message) {
        message = "Mode: " + message;
        String api_server = (String) app.getValue("api_server");
        message += "\nServer: " + api_server;
        api_server = (String) app.getValue("api_search_server");
        message += "\nSearchServer: " + api_server;

        api_server = co.zalravel.api.ApiClient.getInstance().getBaseUrl();
        message += "\nApis: " + api_server;

        message += "\nBridgeApis: " +  BridgeApiConfig.getInstance().getBaseUrl();
        message += "\nPremiumApi: " + ApiClient2.getInstance().getBaseUrl();
        message += "\nVoiceApi: " + VoiceMessageApi.getInstance().getBaseUrl();

        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    // Removes the "[start]" and "[end]" markers and colors the text between them red.
    public static SpannableString highlightRedText(String message) {
        int startIndex = 0;
        int endIndex = 0;

        // Get starting index
        startIndex = message.indexOf("[start]");
        String startString = message.substring(0, startIndex) + message.substring(startIndex+"[start]".length(),message.length());
        // Get ending index
        endIndex = startString.indexOf("[end]");
        String cleanString = startString.substring(0,endIndex) + startString.substring(endIndex+"[end]".length(), startString.length() );

        SpannableString spannableString = new SpannableString(cleanString);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);

        // Set colored text from starting index to ending index
        spannableString.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
