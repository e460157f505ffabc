/*
 * Static helpers for an Android game built on Cocos2d-x: device and version lookups, intents for
 * the store, an event page, mail, camera and album cropping, text measurement for labels, cookie
 * extraction, image download, notification deadlines and a loading overlay. setup must run first,
 * because almost every method reads the shared _context and takePhoto reads _cameraUri; the photo
 * methods also cast _context to Activity. Callers do no view work themselves: they post message
 * codes to handler, which owns _windowManager and _splashView. Results go back to native code
 * through the native methods, and downloadBegin delivers its callback on the GL thread through
 * queueEvent.
 */
package com.dallevel.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dallevel.activity.EventActivity;
import com.dallevel.activity.LoadingView;
import com.dallevel.battle.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxTypefaces;

public class Utils {

    public static void setup(Context context) {
        _context = context;
        // The camera output file sits in the root of external storage and is the same file
        // ICON_PATH names, so a photo and an album crop share one path.
        File dir = Environment.getExternalStorageDirectory();
        File tmp = new File(dir, "touxiang.jpg");
        _cameraUri = Uri.fromFile(tmp);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        // Falls back to ANDROID_ID only when the telephony id is null; an empty id from
        // getDeviceId is returned as is.
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public static String randomPassword() {
        // nextInt(100000) gives 0 to 99999, written without padding, so the result has one to five
        // digits, e.g. 42 gives "42".
        return new StringBuilder().append(new SecureRandom().nextInt(100000)).toString();
    }

    public static String clientVersion() {
        PackageManager packageManager = _context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = packInfo.versionName;

        return version;
    }

    public static void OpenURL(String packageName) {
        Intent intent;
        if (packageName.startsWith("market://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
        } else {
            intent = _context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                String s = "market://details?id=" + packageName;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            } else {
                intent.setPackage(null);
            }
        }
        _context.startActivity(intent);
    }

    public static void OpenEventURL(String url, String cookie) {
        // EventActivity receives the page address under its KEY extra.
        Intent intent = new Intent(_context, EventActivity.class);
        intent.putExtra(EventActivity.KEY, url);
        CookieManager cookieManager = CookieManager.getInstance();
        // Each ';'-separated pair is stored for url in the process-wide CookieManager before the
        // activity starts; pairs keep any spaces around them, and the "k=v;k=v" string getSession
        // builds splits cleanly here.
        for (String pair : cookie.split(";")) {
            cookieManager.setCookie(url, pair);
        }
        _context.startActivity(intent);
    }

    public static void sendMailWithSubject(String title, String content, String address) {
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped.
        String[] receiver = new String[] {
            address
        };
        String myCc = "cc";
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
        myIntent.setType("plain/text");
        myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receiver);
        myIntent.putExtra(android.content.Intent.EXTRA_CC, myCc);
        myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        myIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        _context.startActivity(Intent.createChooser(myIntent, "mail test"));
    }

    /**
     * Returns {width, height} in pixels for the text laid out in a box of width by height, where 0
     * means no limit on that side. The text first passes through refactorString so empty lines
     * keep their height, then lines are wrapped to width and cut to the number that fit in height.
     */
    public static int[] calculateStringSize(String str, String pFontName, int fontSize, int width, int height) {

        String s = refactorString(str);
        int[] size = new int[2];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        // The suffix check is case-sensitive: names not ending in ".ttf" get ".TTF" appended; on a
        // load failure the first branch tries a system face by that name while the second uses the
        // default face.
        if (pFontName.endsWith(".ttf")) {
            try {
                Typeface typeFace = Cocos2dxTypefaces.get(_context, pFontName);
                paint.setTypeface(typeFace);
            } catch (Exception e) {
                Log.e("Cocos2dxBitmap", "error to create ttf type face: " + pFontName);
                // The file may not find, use system font.
                paint.setTypeface(Typeface.create(pFontName, Typeface.NORMAL));
            }
        } else {
            try {
                Typeface typeFace = Cocos2dxTypefaces.get(_context, pFontName + ".TTF");
                paint.setTypeface(typeFace);
            } catch (Exception e) {
                Log.e("Cocos2dxBitmap", "error to create ttf type face 2: " + pFontName);
                // The file may not find, use system font.
                paint.setTypeface(Typeface.DEFAULT);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
        String[] lines = s.split("\\n");
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Per-line height is the font's full top-to-bottom extent plus 2 pixels.
        int heightPerLine = (int) (Math.ceil(fm.bottom - fm.top) + 2);
        // maxLines is 0 when height is 0 or shorter than one line, and 0 turns off the line limit
        // in the wrapping branch. Example: 20-pixel lines in a 50-pixel box give maxLines 2.
        int maxLines = height / heightPerLine;
        String[] ret;
        if (width != 0) {
            LinkedList<String> strList = new LinkedList<String>();
            for (String line : lines) {
                int lineWidth = (int) Math.ceil(paint.measureText(line));
                if (lineWidth > width) {
                    strList.addAll(divideStringWithMaxWidth(line, width, paint));
                } else {
                    strList.add(line);
                }
                // Stops reading source lines once enough are collected; one wrapped line can still
                // push the count past maxLines, which the trim below handles.
                if (maxLines > 0 && strList.size() >= maxLines)
                    break;
            }
            if (maxLines > 0 && strList.size() > maxLines) {
                while (strList.size() > maxLines)
                    strList.removeLast();
            }
            ret = new String[strList.size()];
            strList.toArray(ret);
        } else if (height != 0 && lines.length > maxLines) {
            LinkedList<String> strList = new LinkedList<String>();
            for (int i = 0; i < maxLines; ++i) {
                strList.add(lines[i]);
            }
            ret = new String[strList.size()];
            strList.toArray(ret);
        } else {
            ret = lines;
        }
        size[0] = width;
        // Only a single line reports its own measured width, plus 10 pixels of padding; several
        // lines report the requested width, which is 0 when none was given.
        if (ret.length == 1) {
            size[0] = (int) Math.ceil(paint.measureText(ret[0])) + 10;
        }
        // Example: three lines of 20 pixels give a height of 60.
        size[1] = ret.length * heightPerLine;
        return size;
    }

    /**
     * Uses the same font choice as calculateStringSize and measures the whole refactored text as
     * one run, with the same 10 pixels of padding.
     */
    public static int calculateStringWidth(String str, String pFontName, int fontSize, int width){
    	String s = refactorString(str);
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        if (pFontName.endsWith(".ttf")) {
            try {
                Typeface typeFace = Cocos2dxTypefaces.get(_context, pFontName);
                paint.setTypeface(typeFace);
            } catch (Exception e) {
                Log.e("Cocos2dxBitmap", "error to create ttf type face: " + pFontName);
                
                paint.setTypeface(Typeface.create(pFontName, Typeface.NORMAL));
            }
        } else {
            try {
                Typeface typeFace = Cocos2dxTypefaces.get(_context, pFontName + ".TTF");
                paint.setTypeface(typeFace);
            } catch (Exception e) {
                Log.e("Cocos2dxBitmap", "error to create ttf type face 2: " + pFontName);
                // The file may not find, use system font.
                paint.setTypeface(Typeface.DEFAULT);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
        int w = (int) Math.ceil(paint.measureText(s)) + 10;
        return w;
    	
    }
    
    public static String calculateString(String str, String font, int fontSize, float width) {
        // A width of 0 means no limit.
        if (width == 0)
            return str;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.LEFT);
        int w = (int) Math.ceil(paint.measureText(str)) + 10;
        // Text that fits, with the same 10 pixels of padding, is returned unchanged.
        if (w < width)
            return str;
        // Prefixing "..." makes each measured prefix include the width of the dots, approximating
        // the width of the result with its trailing dots.
        String newStr = "..." + str;
        int index = 0;
        // Finds the first prefix, starting from the dots plus one character, whose padded width
        // reaches width; index is that prefix's length minus one, so the overflowing character is
        // dropped.
        for (int i = 3; i < newStr.length(); ++i) {
            String s = newStr.substring(0, i + 1);
            if ((int) Math.ceil(paint.measureText(s)) + 10 >= width) {
                index = i;
                break;
            }
        }
        // Moves the dots from the front to the end; replace also removes any "..." inside the kept
        // text. Example: index 7 keeps "..." plus four characters, giving those four characters
        // followed by "...".
        str = newStr.substring(0, index).replace("...", "") + "...";
        return str;
    }

    /**
     * Greedy word wrap: grows a piece from start until its measured width reaches pMaxWidth, then
     * cuts at the last space inside the piece, or else at a character. Example with 10-pixel
     * characters and no spaces: a max of 50 cuts "abcdefgh" into "abcde" and "fgh", since a width
     * equal to the max keeps the character.
     */
    private static LinkedList<String> divideStringWithMaxWidth(String pString, int pMaxWidth, Paint pPaint) {
        int charLength = pString.length();
        int start = 0;
        int tempWidth;
        LinkedList<String> strList = new LinkedList<String>();
        for (int i = 1; i <= charLength; ++i) {
            tempWidth = (int) Math.ceil(pPaint.measureText(pString, start, i));
            if (tempWidth >= pMaxWidth) {
                // Searched in the prefix from index 0, so the result is an absolute index; the
                // check against start ignores spaces before the current piece.
                int lastIndexOfSpace = pString.substring(0, i).lastIndexOf(" ");
                if (lastIndexOfSpace != -1 && lastIndexOfSpace > start) {
                    strList.add(pString.substring(start, lastIndexOfSpace));
                    // Resumes after the space; the loop's ++i then measures from the new start.
                    i = lastIndexOfSpace + 1;
                } else {
                    // A single character wider than pMaxWidth makes a piece of its own, so the
                    // piece is never empty.
                    if (tempWidth > pMaxWidth && i - 1 > start) {
                        strList.add(pString.substring(start, i - 1));
                        // Steps back so the overflowing character begins the next piece and is
                        // measured again.
                        i--;
                    } else {
                        strList.add(pString.substring(start, i));
                    }
                }
                // Spaces at a break are skipped so no piece starts with one.
                while (i < charLength && pString.charAt(i) == ' ') {
                    i++;
                }
                start = i;
            }
        }
        // The text after the last break becomes the final piece.
        if (start < charLength) {
            strList.add(pString.substring(start));
        }
        return strList;
    }

    /**
     * Gives every empty line a single space so it keeps its place and height when split on
     * newlines, and turns an empty string into " ". Example: "\n\n" becomes " \n \n", which splits
     * into two one-space lines.
     */
    private static String refactorString(String pString) {
        if (pString.compareTo("") != 0) {
            StringBuilder strBuilder = new StringBuilder(pString);
            int start = 0;
            int index = strBuilder.indexOf("\n");
            while (index != -1) {
                // A newline at index 0 or right after another newline ends an empty line; there
                // index equals start, so the space inserted at start pushes the newline to index +
                // 1 and the next line begins at index + 2.
                if (index == 0 || strBuilder.charAt(index - 1) == '\n') {
                    strBuilder.insert(start, " ");
                    start = index + 2;
                } else {
                    start = index + 1;
                }
                if (start > strBuilder.length()) {
                    break;
                }
                if (index == strBuilder.length()) {
                    break;
                }
                index = strBuilder.indexOf("\n", start);
            }
            return strBuilder.toString();
        } else {
            return " ";
        }
    }

    /**
     * Collects cookie pairs from raw response text holding "Set-Cookie:" header lines and joins
     * them as "name=value;name=value", the form OpenEventURL splits.
     */
    public static String getSession(String req) {
        Pattern pattern = Pattern.compile("Set-Cookie:([^\\n]*)");
        Matcher matcher = pattern.matcher(req);
        HashMap<String, String> map = new HashMap<String, String>();
        while (matcher.find()) {
            String s = matcher.group(1);
            // Every name=value pair on the line is taken, attributes such as Path included; a
            // value ends at the next ';' or '='.
            Pattern pattern_new = Pattern.compile("(\\w+)=([^;=]*)");
            Matcher matcher2 = pattern_new.matcher(s);

            while (matcher2.find()) {
                // The pattern has two groups, so this loop runs once per match, with group 1 as
                // key and group 2 as value; a name seen again overwrites the earlier value.
                for (int i = 0; i < matcher2.groupCount(); i += 2) {
                    map.put(matcher2.group(i + 1), matcher2.group(i + 2));
                }
            }
        }
        // Pairs come out in HashMap order, not header order. Example: "Set-Cookie: sid=abc;
        // Path=/" yields sid=abc and Path=/ joined by ';' in some order.
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        StringBuffer buffer = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            buffer.append(entry.getKey());
            buffer.append("=");
            buffer.append(entry.getValue());
            if (iter.hasNext()) {
                buffer.append(";");
            }
        }
        return buffer.toString();
    }

    /**
     * Implemented in native code; of these three, only downloadComplete is called here, from
     * downloadBegin on the GL thread.
     */
    public static native void closeWebview();

    public static native void finishingPickingImage(String pathname);

    public static native void downloadComplete(String assetsPath);

    /**
     * Posting to handler keeps view work off the caller's thread; code 1 has no effect in
     * handleMessage.
     */
    public static void stopSplash() {
        handler.sendEmptyMessage(0);
    }

    public static void showSplash() {
        handler.sendEmptyMessage(1);
    }

    public static String trim(String txt) {
        return txt.trim();
    }

    public static void showMessage(String content) {
        // The text travels in the message Bundle under "MSG", the key case 2 reads.
        Message msg = new Message();
        msg.what = 2;
        Bundle data = new Bundle();
        data.putString("MSG", content);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Makes sure path is a directory, deleting a plain file of that name first; mkdir creates only
     * the last path component.
     */
    private static void tryMkDir(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            if (file.isFile()) {
                file.delete();

            }
            file.mkdir();
        }
    }

    public static void saveMyBitmap(String path, Bitmap mBitmap, boolean cover) {
        File f = new File(path);
        // With cover false an existing file is kept and nothing is written.
        if (f.exists()) {
            if (cover) {
                f.delete();
            } else {
                return;
            }
        }
        try {
            // A failure here is ignored; opening the stream below either creates the file or
            // returns.
            f.createNewFile();
        } catch (IOException e) {

        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return;
        }
        // Written as PNG whatever the file's extension; PNG is lossless, so the quality of 100 has
        // no effect.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {

            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public static void takePhoto() {
        /* 判断SD是否插入 */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The camera app writes the full photo to _cameraUri, and the result reaches the
            // Activity's onActivityResult under REQUEST_CODE_CAPTURE_CAMERA.
            Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, _cameraUri);
            ((Activity) _context).startActivityForResult(getImageByCamera, Utils.REQUEST_CODE_CAPTURE_CAMERA);
        }
    }

    public static void pickFromAlbum() {
        // Deletes any earlier file at ICON_PATH and leaves icon pointing at that path, the same
        // file the camera writes to.
        icon = new File(Utils.ICON_PATH);
        if (icon.exists()) {
            icon.delete();
            icon = new File(Utils.ICON_PATH);
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startPhotoIntent(intent);
    }

    public static void startPhotoIntent(Intent intent) {
        // These extras ask the picker to crop a 1:1 area scaled to 90 by 90 pixels.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 90);
        intent.putExtra("outputY", 90);
        // 将Bitmap作为返回值返回
        intent.putExtra("return-data", true);
        try {
            ((Activity) _context).startActivityForResult(intent, Utils.REQUEST_CODE_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // No activity could handle the intent; _openCrop is cleared and the error only logged.
            _openCrop = false;
            e.printStackTrace();
        }
    }

    /**
     * Fetches and decodes the image on a new thread. It then reports remotePath to native code on
     * the GL thread through queueEvent. On an I/O error, or data that is not an image, the failure
     * is only logged and no callback is made.
     */
    public static void downloadBegin(final String remotePath, final String downloadPath) {
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    final Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
                    URL url = new URL(remotePath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    // getInputStream throws an IOException for error statuses, which ends in the
                    // catch below.
                    InputStream inputStream = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    conn.disconnect();
                    // decodeStream returns null for data it cannot decode; throwing sends that
                    // case to the same catch as network errors.
                    if (bitmap == null) {
                        throw new IOException("not an image: " + remotePath);
                    }
                    // cover is false, so a file already at downloadPath is left as is, yet the
                    // callback below still fires.
                    Utils.saveMyBitmap(downloadPath, bitmap, false);
                    // queueEvent runs downloadComplete on the GL renderer thread rather than this
                    // worker thread.
                    mGLSurfaceView.queueEvent(new Runnable() {
                        public void run() {
                            Utils.downloadComplete(remotePath);
                        }
                    });

                } catch (MalformedURLException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * Logs the text in 20-character chunks under tag "-----". Example: 45 characters give count 3
     * and chunks [0,20), [20,40) and [40,45); an empty string logs nothing.
     */
    public static void showLog(String log) {
        int count = (log.length() / 20);
        if (log.length() % 20 > 0)
            count++;
        int length = log.length();
        for (int i = 0; i < count; i++) {
            int end = (i + 1) * 20;
            int start = i * 20;
            if (end > length)
                end = length;
            Log.d("-----", log.substring(start, end));
        }

    }

    /**
     * Built when the class loads and names the same file as the _cameraUri that setup builds.
     */
    public final static String ICON_PATH = Environment.getExternalStorageDirectory().getPath() + "/touxiang.jpg";
    /**
     * Passed to startActivityForResult so album and camera results can be told apart.
     */
    public final static int REQUEST_CODE_PICK_IMAGE = 1;
    public final static int REQUEST_CODE_CAPTURE_CAMERA = 2;
    public final static String OUTER_DIR = "AllInOne.bundle";
    public final static String INFO = "info.dat";

    public static File icon;
    public static boolean _openCrop = false;
    public static Uri _cameraUri;
    /**
     * Set by setup and read by nearly every method; the photo methods need it to be an Activity.
     */
    public static Context _context;

    /**
     * Set and cleared only inside handler's handleMessage.
     */
    private static WindowManager _windowManager;
    private static View _splashView;
    private static ImageView _imageView;
    private static ArrayList<String> _alarmList = new ArrayList<String>();

    /**
     * Stores a deadline of now plus time seconds under "ENG" in the BATTLE_NOTIFY preferences,
     * starts the notify service at once and sets an alarm that starts it again one second later.
     * time must stay at or below 2147483, because time * 1000 is computed in int before it is
     * added to the long.
     */
    public static void startAlarmReceiver(int time) {

        SharedPreferences sp = _context.getSharedPreferences("BATTLE_NOTIFY", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ENG");

        long t = System.currentTimeMillis() + time * 1000;
        // The deadline is stored as a long of epoch milliseconds, as addNotify stores it.
        editor.putLong("ENG", t);

        editor.commit();

        // setPackage limits the action to this app's own service.
        Intent intent = new Intent("com.dallevel.battle.notifyService");
        intent.setPackage(_context.getPackageName());
        _context.startService(intent);

        // Request code 1000 with flags 0 yields the same PendingIntent on each call, so a new
        // alarm replaces the previous one.
        PendingIntent sender = PendingIntent.getService(_context, 1000, intent, 0);
        /* 通过AlarmManager定时启动服务 */
        AlarmManager manager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, sender);
        

    }

    /**
     * Codes 3 and 4 show and remove the loading overlay through handler.
     */
    public static void startAnimating() {
        handler.sendEmptyMessage(3);
    }

    public static void stopAnimating() {
        handler.sendEmptyMessage(4);

    }

    public static void addNotify(int type, int time) {
        String s = null;
        // Type 2 maps to "ARENA" and every other type to "ENG", the key startAlarmReceiver also
        // writes.
        if (type == 2) {
            s = "ARENA";
        } else {
            s = "ENG";
           
        }
        
        Log.i("mylog", "addNotify " + type + " time  " + time);

        SharedPreferences sp = _context.getSharedPreferences("BATTLE_NOTIFY", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(s);
        
        // The old deadline is always removed; a new one is stored only when time exceeds 1, so 0
        // or 1 just clears it. No service or alarm is started here, and time has the same int
        // limit as in startAlarmReceiver.
        if (time>1) {
            long t = System.currentTimeMillis() + time * 1000;
            editor.putLong(s, t);
        }

        editor.commit();

    }

    /**
     * Message codes: 0 detaches the splash view, 1 does nothing, 2 shows the "MSG" text as a
     * Toast, 3 shows the loading overlay, and 4 stops and removes it. The handler is bound to the
     * looper of the thread that loads this class.
     */
    public static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                // Detaches the overlay without stopping its LoadingView, unlike case 4.
                if (_windowManager != null && _splashView != null) {

                    // removeView is only called while the view is attached. _splashView is then
                    // cleared, so stopAnimating has nothing left to remove and startAnimating can
                    // show the overlay again.
                    if (_splashView.getParent() != null) {
                        _windowManager.removeView(_splashView);
                    }
                    _splashView = null;

                }
                break;
            case 1:

                break;
            case 2:
                // Reads _context, so setup must have run.
                Toast.makeText(_context, msg.getData().getString("MSG"), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // Builds the overlay only when none exists, so repeated calls add no second view.
                if (_splashView == null) {
                    _windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
                    // Inflated with no parent; the window manager becomes its parent.
                    _splashView = View.inflate(_context, R.layout.indicator, null);
                    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
                    windowParams.width = WindowManager.LayoutParams.FILL_PARENT;
                    windowParams.height = WindowManager.LayoutParams.FILL_PARENT;
                    windowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    // Translucent format keeps uncovered pixels see-through, and dimAmount 0 asks
                    // for no dimming.
                    windowParams.format = PixelFormat.TRANSLUCENT;
                    windowParams.dimAmount = 0;
                    _windowManager.addView(_splashView, windowParams);
                    LoadingView lv = _splashView.findViewById(R.id.loading);
                    lv.start();
                    // The loading view's own background is made fully transparent.
                    lv.setBackgroundColor(0x00000000);
                }
                break;
            case 4:

                if (_splashView != null) {
                    // Stops the animation before the view leaves the window.
                    LoadingView lv = _splashView.findViewById(R.id.loading);
                    lv.stop();
                    _windowManager.removeView(_splashView);
                    _splashView = null;
                }

                break;

            }
        }
    };
}
