/*
 * Gathers helpers that the app's screens call directly on one object. They cover text checks and
 * URL or charset encoding, SharedPreferences access under a single file, and AlertDialog and
 * picker builders that report through small callback interfaces. They also cover bitmap decoding,
 * scaling, rounding and saving, file copy and delete, date and duration formatting, contacts
 * queries and display metrics. The shared state is the preferences file name, the maxImageSize
 * edge, the debug flag guarding log lines, and stringToIdMap, which getTranslatedText builds on
 * its first call. imageSave chains several helpers: it decodes a picked image, rotates it using
 * getCameraPhotoOrientation and getRealPathFromURI, writes it, checks its size with
 * imagReSizeQuality and removes it through deleteFile on failure. The dialog helpers return
 * nothing, so choices reach the caller only through their listeners.
 */
package com.zalvavio.musicxandroid.common

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.ContentUris
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.PhoneLookup
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.Character.UnicodeBlock
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.StringTokenizer
import java.util.regex.Pattern

object Util {
    /********************************************************************************
     * 로그변수정의                                                                                                   *
     ********************************************************************************/
    internal val debug = false
    /*
	 * 설명 : sd card 의 위치를 찾는다. SD카드이외의 내부 Data 영역에도 Write 할수 있지만,
	 * Data영역의 파일은 다른앱에서 Acc까 없어서 다른 앱에서는 사용이 되지 않는다. 즉, Data 영역의 파일은 그앱에서만 사용한다.
	 */
    val sdCardPath: String?
        get() {
            // Stays null unless external storage reports exactly MEDIA_MOUNTED, so callers must
            // handle null when storage is absent, unmounted or mounted read-only.
            var path: String? = null
            if (debug) {
                WLog.d("--------------getSDCardPath----------------")
            }
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                path = Environment.getExternalStorageDirectory().absolutePath
            }
            return path
        }

    // 현재 날짜 구하기(yyyy-MM-dd)
    val currentDateToday: String
        get() {
            // get current date time with Date()
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
            // A new SimpleDateFormat is made per call, so callers share no formatter state; month
            // and day are zero-padded and the device time zone applies.
            return df.format(Date())
        }

    /*
	 * 설명 : 한글이 포함되어 있는지에 대한 체크
	 */
    fun checkHangul(str: String): Boolean {
        // Returns true at the first character in the Hangul syllables, compatibility jamo or jamo
        // Unicode blocks; an empty string or one with only other scripts gives false. Each char is
        // tested alone, so a supplementary-plane character is seen as two surrogate halves.
        var returnValue = false
        for (i in 0 until str.length) {
            val uniBlock = UnicodeBlock.of(str[i])
            if (uniBlock === UnicodeBlock.HANGUL_SYLLABLES || uniBlock === UnicodeBlock.HANGUL_COMPATIBILITY_JAMO || uniBlock === UnicodeBlock.HANGUL_JAMO) {
                returnValue = true
                break
            } else {
                returnValue = false
            }
        }

        return returnValue
    }


    /**
     * Name of the one SharedPreferences file that every save, load and delete helper below opens
     * in MODE_PRIVATE; values stored under another name are not seen by them.
     */
    val APP_SAVE_NAME = "profile_data"
    /**
     * Edge length in pixels, used as the square target of setResizeBitmapSave and as the size
     * bitmapFromSdCard samples toward.
     */
    val maxImageSize = 480

    //특수문자 체크(특수문자 불가능하게
    fun checkSpecialCharacter(str: String): Boolean {
        // The negated class matches any character that is not a precomposed Hangul syllable (가 to
        // 힣), ASCII letter, digit or whitespace, so punctuation, symbols, emoji and standalone
        // jamo make this true; an empty string gives false.
        val regex = Regex("[^가-힣xfe0-9a-zA-Z\\s]")
        return regex.containsMatchIn(str)
    }

    /*
	 * 설명 : 영문이 포함되어 있는지에 대한 체크
	 */
    fun checkEn(str: String): Boolean {
        // find() looks for a match anywhere, so one ASCII letter is enough; the pattern is
        // compiled on every call.
        val pattern = Pattern.compile("[a-zA-Z]")
        val matcher = pattern.matcher(str)
        return matcher.find()
    }

    /*
	 * 설명 : 숫자가 포함되어 있는지에 대한 체크
	 */
    fun checkNum(str: String): Boolean {
        // Same approach as checkEn: a single ASCII digit anywhere gives true, while full-width or
        // other-script digits do not count.
        val pattern = Pattern.compile("[0-9]")
        val matcher = pattern.matcher(str)
        return matcher.find()
    }

    /**********************************************************************
     * toast 메시지를 보여준다.
     * @param context
     * 컨텍스트
     * @param msg
     * 메시지
     * @param sel
     * 메시지 출력 시간( 1:짧은거 / 그외:긴거 )
     */
    fun toast(context: Context, msg: String, sel: Int) {
        if (debug) {
            WLog.d("--------------toast----------------")
        }
        // Only the value 1 gives LENGTH_SHORT; 0, negatives and every other number fall through to
        // LENGTH_LONG.
        if (sel == 1)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**********************************************************************
     * toast 를 변경하여 이미지를 보여준다.
     * @param context
     * 컨텍스트
     * @param resID
     * 이미지 리소스 아이디
     * @return Toast
     */
    fun toastImage(context: Context, resID: Int): Toast {
        if (debug) {
            WLog.d("--------------toast----------------")
        }
        // The toast is built but not shown, so the caller must call show(); the empty text is
        // replaced by the ImageView set as its view, centered on both axes.
        val iv = ImageView(context)
        iv.setImageResource(resID)
        val toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, 0)
        toast.view = iv

        return toast
    }

    /**********************************************************************
     * 설명 : toast를 변경하여 non-modal text message 를 보여준다.
     * @param id
     * 메시지
     * @param context
     * 컨텍스트
     * @param layout_id
     * layout id
     * @param textview_id
     * textview id
     * @return Toast
     */
    fun toastLayout(context: Context, layout_id: Int, textview_id: Int, id: String): Toast {
        if (debug) {
            WLog.d("--------------toast----------------")
        }
        // LayoutInflater를 통해 layout_id 레이아웃을 toastLayout이름의 view 객체로 생성한다.
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent, so layout params on the root of layout_id are not resolved
        // against a container; the returned toast is unshown, vertically centered and uses
        // LENGTH_LONG.
        val toastLayout = inflater.inflate(layout_id, null)
        // toastLayout이름의 view 객체에 textview_id로 TextView를 가져와 id문자를 셋팅한다.
        val tv = toastLayout.findViewById(textview_id) as TextView
        tv.text = id

        val toast = Toast.makeText(context, "", Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        toast.view = toastLayout

        return toast
    }

    /**********************************************************************
     * String 값을 인코딩한다.
     * UrlEncord.encord(String, euc-kr) or URLEncoder.encord(String, utf-8)을
     * 사용하여 인코딩해야 한글 값이 끝까지 전달 된다. (클라이언트 소스에서 전송 데이터의 인코딩에 관한 문제)
     * 자바스크립트의 escape(",") 함수를 사용하면 2byte 문자를 % + 유니코드상의 WORD
     * 값으로 바꿔준다.
     * @param str 바꿀 String
     * @return String
     */
    fun getEuckr(str: String): String? {
        if (debug) {
            WLog.d("--------------getEuckr----------------")
        }
        // Form-encodes with EUC-KR bytes, so each Hangul syllable becomes two %XX escapes and
        // spaces become '+'; the result is null only when the charset is unsupported, since that
        // exception is swallowed.
        var temp: String? = null
        try {
            temp = java.net.URLEncoder.encode(str, "euc-kr")
        } catch (e: java.io.UnsupportedEncodingException) {
        }
        return temp
    }

    fun getUTF8(str: String): String? {
        if (debug) {
            WLog.d("--------------getUTF8----------------")
        }
        // Same as getEuckr but with UTF-8, where a Hangul syllable becomes three %XX escapes.
        var temp: String? = null
        try {
            temp = java.net.URLEncoder.encode(str, "utf-8")
        } catch (e: java.io.UnsupportedEncodingException) {
        }
        return temp
    }

    fun enCoderUTF(str: String?): String {
        // Null input gives an empty string rather than null. The UTF-8 bytes are decoded again as
        // UTF-8 by Kotlin's String(ByteArray), so the text is unchanged; the escaping comes from
        // the one-argument URLEncoder.encode, which uses the platform default charset.
        if (str == null) return ""
        var returnStr = ""
        try {

            val text = str.toByteArray(Charset.forName("utf-8"))
            returnStr = URLEncoder.encode(String(text))
        } catch (e: java.io.UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return returnStr
    }

    fun enCoder(str: String?, type: String): String {
        // The text is encoded and decoded with the named charset before being form-encoded in it;
        // characters that charset cannot map turn into its replacement character first, so the
        // replacement is what gets escaped. Null gives an empty string.
        if (str == null) return ""
        var returnStr = ""
        try {

            val text = str.toByteArray(Charset.forName(type))
            returnStr = URLEncoder.encode(String(text, Charset.forName(type)), type)
        } catch (e: java.io.UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return returnStr
    }

    /**********************************************************************
     * 비트맵을 둥글게 만든다.
     * @param bitmap
     * @return Bitmap
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap): Bitmap {
        // A transparent ARGB_8888 bitmap of the source size receives a filled rounded rectangle
        // with a fixed 13-pixel radius, then the source is painted with SRC_IN. The radius is in
        // raw pixels, so the curve looks smaller on denser screens; the input bitmap is not
        // modified.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = 13f
        paint.isAntiAlias = true
        // Clears the new bitmap to fully transparent so everything outside the rounded rectangle
        // stays transparent after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        // SRC_IN keeps the drawn bitmap only where the destination already has coverage, i.e.
        // inside the rounded rectangle; the paint color above serves only as that mask.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    /**********************************************************************
     * SharedPreferences 에 데이터를 저장한다. (String)
     * @param Context context
     * @param String key
     * @param String text
     */
    fun saveSharedPreferences_string(context: Context, key: String, text: String) {
        if (debug) {
            WLog.d("--------------saveSharedPreferences----------------")
        }
        // commit() writes synchronously, blocking the calling thread until the file is stored; its
        // boolean result is ignored, so a failed write is silent. The int, long and boolean savers
        // below follow the same path with the matching put call.
        val prefs = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(key, text)
        editor.commit()
    }

    /**********************************************************************
     * SharedPreferences 에 데이터를 저장한다. (int)
     * @param Context context
     * @param String key
     * @param int text
     */
    fun saveSharedPreferences_int(context: Context, key: String, text: Int) {
        if (debug) {
            WLog.d("--------------saveSharedPreferences----------------")
        }
        val prefs = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(key, text)
        editor.commit()
    }

    /**********************************************************************
     * SharedPreferences 에 데이터를 저장한다. (long)
     * @param Context context
     * @param String key
     * @param long text
     */
    fun saveSharedPreferences_long(context: Context, key: String, text: Long) {
        if (debug) {
            WLog.d("--------------saveSharedPreferences----------------")
        }
        val prefs = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putLong(key, text)
        editor.commit()
    }

    /**********************************************************************
     * SharedPreferences 에 데이터를 저장한다. (boolean)
     * @param Context context
     * @param String key
     * @param boolean text
     */
    fun saveSharedPreferences_boolean(context: Context, key: String, text: Boolean) {
        if (debug) {
            WLog.d("--------------saveSharedPreferences----------------")
        }
        val prefs = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(key, text)
        editor.commit()
    }

    /**********************************************************************
     * SharedPreferences 에 저장된 데이터를 가져온다.
     * @param Context context
     * @param String key
     * @return boolean
     */
    fun loadSharedPreferencesBoolean(context: Context, key: String): Boolean {
        if (debug) {
            WLog.d("--------------loadSharedPreferences----------------")
        }
        val pref = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        var IDValue = false
        try {
            // A missing key gives false; getBoolean throws ClassCastException when the key holds
            // another type, and the catch turns that into false too, so a stored false and a type
            // mismatch look alike.
            IDValue = pref.getBoolean(key, false)
        } catch (e: Exception) {
        }

        return IDValue
    }

    /**********************************************************************
     * SharedPreferences 에 저장된 데이터를 가져온다.
     * @param Context context
     * @param String key
     * @return long
     */
    fun loadSharedPreferencesLong(context: Context, key: String): Long {
        if (debug) {
            WLog.d("--------------loadSharedPreferences----------------")
        }
        val pref = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        var IDValue: Long = -1
        try {
            // -1 is both the missing-key default and the fallback after an exception, so a stored
            // -1 cannot be told apart from an absent key.
            IDValue = pref.getLong(key, -1)
        } catch (e: Exception) {
        }

        return IDValue
    }

    /**********************************************************************
     * SharedPreferences 에 저장된 데이터를 가져온다.
     * @param Context context
     * @param String key
     * @return String
     */
    fun loadSharedPreferences(context: Context, key: String): String? {
        if (debug) {
            WLog.d("--------------loadSharedPreferences----------------")
        }
        val pref = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        // Null for a missing key; there is no try here, so a key holding a non-String value throws
        // ClassCastException to the caller.
        return pref.getString(key, null)
    }

    /**********************************************************************
     * SharedPreferences 에 저장된 데이터를 가져온다.(int)
     * @param Context context
     * @param String key
     * @return int
     */
    fun loadSharedPreferencesInt(context: Context, key: String): Int {
        if (debug) {
            WLog.d("--------------loadSharedPreferences----------------")
        }
        val pref = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        var value = -1
        try {
            // -1 is the default and the error value, as in loadSharedPreferencesLong.
            value = pref.getInt(key, -1)
        } catch (e: Exception) {
        }

        return value
    }

    fun loadSharedPreferencesInt(context: Context, key: String, initInt: Int): Int {
        if (debug) {
            WLog.d("--------------loadSharedPreferences----------------")
        }
        val pref = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        var value = initInt
        try {
            // Same as the overload above, but the caller's initInt is returned both for a missing
            // key and for a key of another type.
            value = pref.getInt(key, initInt)
        } catch (e: Exception) {
        }

        return value
    }

    /**********************************************************************
     * SharedPreferences 에 저장된 데이터를 삭제한다.
     * @param Context
     * context
     * @param String
     * key
     */
    fun deleteSharedPreferences(context: Context, key: String) {
        if (debug) {
            WLog.d("--------------deleteSharedPreferences----------------")
        }
        val prefs = context.getSharedPreferences(APP_SAVE_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Removes only this key; removing an absent key changes nothing but still commits.
        editor.remove(key)
        editor.commit()
    }

    /**********************************************************************
     * assets 폴더의 텍스트 파일을 읽어 문자열로 반환한다. 읽지 못하면 null 을 반환한다.
     *
     * @param fileName
     * String
     * @return String
     */

    fun loadAssetsTextFile(context: Context, fileName: String): String? {
        var text: String? = null
        if (debug) {
            WLog.d("--------------loadAssetsTextFile----------------")
        }
        val am = context.assets
        try {
            // The buffer is sized by available() and filled by one read() call, and
            // String(ByteArray) decodes it as UTF-8; any IOException, including a missing asset,
            // leaves text null.
            val `is` = am.open(fileName, AssetManager.ACCESS_BUFFER)
            val buf = ByteArray(`is`.available())
            `is`.read(buf)
            `is`.close()
            text = String(buf)
        } catch (e: IOException) {
        }

        return text
    }


    /**********************************************************************
     * 설명 : AlertDialog 를 타나낸다.
     * @param activity
     * activity
     * @param title
     * 다이얼로그 타이틀
     * @param text
     * 메시지
     * @return void
     */
    fun showDialog(activity: Activity, title: String, text: String, callBack: DialogCallBack?) {
        if (debug) {
            WLog.d("--------------showDialog----------------")
        }
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        // The message is parsed as HTML, so tags in text are rendered and literal '<' or '&' must
        // be escaped by the caller; tapping OK calls onOk when a callback is given and dismisses
        // the dialog.
        dialog.setMessage(Html.fromHtml(text))
        dialog.setPositiveButton("OK", DialogInterface.OnClickListener { _, _ -> callBack?.onOk() })

        // No dialog is shown for an activity that is already finishing, and in that case the
        // callback is never invoked.
        if (!activity.isFinishing) {
            dialog.create()
            dialog.show()
        }

    }

    fun showDialog_normal(activity: Activity, title: String, text: String) {
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        dialog.setMessage(text)
        // Plain-text counterpart of showDialog with a fixed confirm label and no callback; it
        // shows without checking isFinishing.
        dialog.setPositiveButton("확인", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        dialog.create()
        dialog.show()
    }

    /**********************************************************************
     * 설명 : AlertDialog 안에 옵션을 선택한다.
     * @param activity
     * activity
     * @param title
     * String
     * @param button
     * String[]
     * @param items
     * String[]
     * @param selectItemId
     * int
     * @param listener
     * OnOptionDialogCallback
     * @return void
     */
    interface OptionDialogCallback {
        /**
         * onPositiveBotton receives the DialogInterface button constant, onSelected the tapped row
         * index, and OnCancel fires on a back press or outside touch.
         */
        fun onPositiveBotton(idx: Int)
        fun onSelected(idx: Int)
        fun OnCancel()
    }

    fun optionDialog(activity: Activity, title: String, button: Array<String>?, items: Array<String?>,
                     selectItemId: Int, listener: OptionDialogCallback?) {
        if (debug) {
            WLog.d("--------------optionDialog----------------")
        }
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        // Single-choice rows leave the dialog open and report each tap through onSelected;
        // selectItemId pre-checks a row, with -1 meaning none. The positive button's which is
        // DialogInterface.BUTTON_POSITIVE, not the checked row, so the caller must keep the last
        // onSelected index.
        dialog.setSingleChoiceItems(items, selectItemId, DialogInterface.OnClickListener { _, which -> listener?.onSelected(which) })
        if (button != null) {
            for (text in button) {
                dialog.setPositiveButton(text, DialogInterface.OnClickListener { _, which -> listener?.onPositiveBotton(which) })
            }
        }
        // Cancel covers back press and outside touch; tapping the positive button dismisses
        // without calling OnCancel.
        dialog.setOnCancelListener(DialogInterface.OnCancelListener { listener?.OnCancel() })
        dialog.create()
        dialog.show()
    }

    /**********************************************************************
     * 설명 : AlertDialog(dialog) 안에 옵션을 선택한다.
     * @param activity
     * activity
     * @param title
     * String
     * @param button
     * String[]
     * @param items
     * String[]
     * @param selectItemId
     * int
     * @param listener
     * OnOptionDialogCallback
     * @return void
     */

    interface DialogOptionCallback {
        fun onPositiveBotton(idx: Int)
        fun onSelected(idx: Int)
        fun onCancel()
    }


    fun dialogOption(activity: Activity, title: String, button: Array<String>?, items: Array<String?>,
                     selectItemId: Int, listener: DialogOptionCallback?) {
        if (debug) {
            WLog.d("--------------dialogOption----------------")
        }
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        // Unlike optionDialog, setItems dismisses the dialog as soon as a row is tapped, so
        // onSelected reports a final choice.
        dialog.setItems(items, DialogInterface.OnClickListener { _, which -> listener?.onSelected(which) })
        if (button != null) {
            for (text in button) {
                dialog.setPositiveButton(text, DialogInterface.OnClickListener { _, which -> listener?.onPositiveBotton(which) })
            }
        }
        dialog.setOnCancelListener(DialogInterface.OnCancelListener { listener?.onCancel() })
        dialog.create()
        dialog.show()
    }

    /**********************************************************************
     * 설명 : 다이얼로그을 이용하여 선택하여라
     * @param title
     * 다이얼로그 타이틀
     * @param msg
     * 메시지
     * @param ch1
     * 버튼1 text
     * @param ch2
     * 버튼2 text
     * @param listener
     * OnQuestionDialogCallback
     */
    interface QuestionDialogCallback {
        /**
         * num is DialogInterface.BUTTON_POSITIVE for ch1 and BUTTON_NEGATIVE for ch2 or for a
         * cancel.
         */
        fun onSelected(dialog: DialogInterface, num: Int)
    }


    fun questionDialog(activity: Activity, title: String, msg: String, ch1: String,
                       ch2: String, listener: QuestionDialogCallback?) {
        if (debug) {
            WLog.d("--------------questionDialog----------------")
        }
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        // msg is placed inside a font tag and parsed as HTML, so markup in msg is rendered rather
        // than shown as text.
        dialog.setMessage(Html
                .fromHtml("<font color='#000000'>$msg</font>"))
        dialog.setCancelable(true)
        dialog.setPositiveButton(ch1, DialogInterface.OnClickListener { dialogInterface, which -> listener?.onSelected(dialogInterface, which) })
        dialog.setNegativeButton(ch2, DialogInterface.OnClickListener { dialogInterface, which -> listener?.onSelected(dialogInterface, which) })
        // A cancel is reported as BUTTON_NEGATIVE, so callers cannot tell a back press from a tap
        // on the second button.
        dialog.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface -> listener?.onSelected(dialogInterface, DialogInterface.BUTTON_NEGATIVE) })
        dialog.create()
        dialog.show()
    }

    interface RatingBarDialogCallback {
        fun onSetRating(dialog: DialogInterface, num: Float)
        fun onCancel(dialog: DialogInterface)
    }

    interface DialogCallBack {
        fun onOk()
    }


    /**
     * RatingBar 가 있는 dialog 에서 별점 값을 입력 받을때
     *
     * @param activity
     * activity
     * @param title
     * title
     * @param msg
     * msg
     * @param listener
     * RatingBarDialogCallback
     */

    fun ratingDialog(activity: Activity, title: String, msg: String,
                     listener: RatingBarDialogCallback?) {
        if (debug) {
            WLog.d("--------------ratingDialog----------------")
        }
        // The RatingBar sits in a centered vertical LinearLayout passed to setView; the setMessage
        // text appears above it.
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER

        val rb = RatingBar(activity)

        linearLayout.addView(rb, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        dialog.setView(linearLayout)
        dialog.setCancelable(true)
        dialog.setMessage(msg)
        // rb.rating is read at click time, so the callback gets whatever the user last set, 0 if
        // the bar was never touched.
        dialog.setPositiveButton("확인", DialogInterface.OnClickListener { dialogInterface, _ -> listener?.onSetRating(dialogInterface, rb.rating) })
        dialog.setNegativeButton("취소", DialogInterface.OnClickListener { dialogInterface, _ -> listener?.onCancel(dialogInterface) })
        // Back press and outside touch go to onCancel just like the cancel button, so callers
        // handle both in one place.
        dialog.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface -> listener?.onCancel(dialogInterface) })

        dialog.create()
        dialog.show()
    }

    /**
     * dialog 에서 text 값을 입력 받을때
     *
     * @param activity
     * activity
     * @param title
     * title
     * @param message
     * message (null 이면 여러 줄 입력)
     * @param button
     * button
     * @param listener
     * EditDialogCallback
     */
    interface EditDialogCallback {
        fun onEditOk(dialog: DialogInterface, editText: String)
        fun onCancel(dialog: DialogInterface)
    }

    fun editDialog(activity: Activity, title: String, message: String?, button: String, listener: EditDialogCallback?) {
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER


        // density converts the fixed 50 dp box height into pixels, e.g. density 2.0 gives 100 px.
        val density = activity.resources.displayMetrics.density

        val edit = EditText(activity)


        // A non-null message gives a wrap-content field; a null message gives a taller box with
        // text starting at the top-left, and setMessage(null) then shows no message line.
        if (message != null) {
            linearLayout.addView(edit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            edit.gravity = Gravity.TOP or Gravity.LEFT
            linearLayout.addView(edit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (density * 50).toInt()))
        }


        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        dialog.setView(linearLayout)
        dialog.setCancelable(true)
        dialog.setMessage(message)
        // The EditText is read when the button is pressed, so onEditOk gets its latest contents as
        // a String.
        dialog.setPositiveButton(button, DialogInterface.OnClickListener { dialogInterface, _ -> listener?.onEditOk(dialogInterface, edit.text.toString()) })
        dialog.setNegativeButton("취소", DialogInterface.OnClickListener { dialogInterface, _ -> listener?.onCancel(dialogInterface) })
        dialog.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface -> listener?.onCancel(dialogInterface) })

        dialog.create()
        dialog.show()
    }

    /**********************************************************************
     * 이미지 리소스 아이디로 bitmap 값을 세팅한다.
     * @param context
     * 컨텍스트
     * @param resIdString
     * 이미지 리소스 이름
     * @return Bitmap
     */
    fun getResBitmap(context: Context, resIdString: String): Bitmap {
        if (debug) {
            WLog.d("--------------getResBitmap----------------")
        }
        // Resolves a name such as "@drawable/icon" through getResID and decodes that resource at
        // full resolution.
        return BitmapFactory.decodeResource(context.resources,
                getResID(context, resIdString))
    }

    /**********************************************************************
     * 이미지 리소스 아이디로 bitmap 값을 세팅한다.
     * @param context
     * 컨텍스트
     * @param resID
     * 이미지 리소스 아이디
     * @return Bitmap
     */
    fun getBitmap(context: Context, resID: Int): Bitmap {
        if (debug) {
            WLog.d("--------------getBitmap----------------")
        }
        // decodeResource applies density scaling for the resource's folder, so the same id can
        // give different pixel sizes on different screens.
        return BitmapFactory.decodeResource(context.resources,
                resID)
    }

    /**********************************************************************
     * 설명 : 파일 경로로 bitmap 을 가져온다.
     * @param bmpName
     * @return Bitmap
     */
    fun getBitmap(bmpName: String): Bitmap {
        if (debug) {
            WLog.d("--------------getBitmap----------------")
        }

        // Decodes the whole file with no sampling, so memory grows with the image's pixel count;
        // bitmapFromSdCard samples down instead.
        return BitmapFactory.decodeFile(bmpName)

    }

    fun getBitmapFromAsset(context: Context, bmpName: String): Bitmap? {
        if (debug) {
            WLog.d("--------------getBitmapFromAsset----------------")
        }
        val assets = context.resources.assets
        var `is`: InputStream? = null

        try {
            `is` = assets.open(bmpName, AssetManager.ACCESS_BUFFER)
            // use closes the stream after decoding; a missing asset throws IOException and yields
            // null, and content that is not an image decodes to null as well.
            if (`is` != null) return `is`.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
        }

        return null
    }

    /**********************************************************************
     * 설명 : 스크린의 비율에 따라 비트맵을 만든다.
     * @param context
     * @param oldBmp
     * @return Bitmap
     */
    fun setScale(context: Context, oldBmp: Bitmap): Bitmap {
        if (debug) {
            WLog.d("--------------setScale----------------")
        }
        val convertedBitmap: Bitmap
        val convertMatrix: Matrix
        val metrics = context.resources.displayMetrics
        // Both sides are multiplied by the display density, e.g. 100×100 at density 1.5 becomes
        // 150×150 with filtering; the source bitmap is not recycled.
        val scale = metrics.density

        convertMatrix = Matrix()
        convertMatrix.postScale(scale, scale)
        convertedBitmap = Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.width,
                oldBmp.height, convertMatrix, true)
        return convertedBitmap
    }

    /**********************************************************************
     * 설명 : 비트맵 아이디로 Drawable 을 찾는다.
     * @param context
     * @param resID
     * @return Bitmap
     */
    fun getDrawable(context: Context, resID: Int): Drawable {
        if (debug) {
            WLog.d("--------------getDrawable----------------")
        }
        // Decodes the resource again on every call, so each drawable owns its own bitmap.
        return BitmapDrawable(getBitmap(context, resID))
    }

    /**********************************************************************
     * 설명 : 이미지 이름으로 Resource아이디 값
     * @param context
     * @param resIDString
     * @return int
     */
    fun getResID(context: Context, resIDString: String): Int {
        if (debug) {
            WLog.d("--------------getResID----------------")
        }
        // Splits at the last slash: for "@drawable/icon" the name is "icon" and the type is the
        // text between the optional '@' and the slash, "drawable"; getIdentifier returns 0 when no
        // such resource exists in this package.
        val slashIndex = resIDString.lastIndexOf("/")
        var resource: String? = null
        var type: String

        if (slashIndex >= 0) {
            resource = resIDString.substring(slashIndex + 1)
        }

        type = if (resIDString[0] == '@') {
            resIDString.substring(1, slashIndex)
        } else {
            resIDString.substring(0, slashIndex)
        }

        return context.resources.getIdentifier(resource, type, context.packageName)
    }

    /**********************************************************************
     * 설명 : String 으로 된 수에 소수점을 자를때 사용한다.
     * @param s
     * @param limitFloat
     * @return String
     */
    fun getStringToFloat(s: String?, limitFloat: Int): String? {
        if (debug) {
            WLog.d("--------------getStringToFloat----------------")
        }
        if (s == null)
            return null

        // Keeps at most limitFloat characters after the last '.', cutting without rounding:
        // "3.14159" with 2 gives "3.14", "2.5" with 3 stays "2.5", and a limit of 0 keeps the dot
        // as "3."; text without a '.' is returned unchanged and null gives null.
        val index = s.lastIndexOf(".")

        return if (index >= 0) s.substring(0, minOf(s.length, index + limitFloat + 1)) else s
    }

    /**********************************************************************
     * 설명 : 해당 숫자를 자리 수 맥이는 콤마를 붙인다.
     * @param num
     * @return String
     */
    fun setCommaNumber(num: String?): String? {
        if (debug) {
            WLog.d("--------------setCommaNumber----------------")
        }
        // The first group takes length mod 3 characters, or 3 when that is 0, and each later group
        // exactly 3: "1234567" gives 1, 234, 567 joined as "1,234,567", and "123456" gives
        // "123,456". Every character counts as a digit position; null or empty input gives null.
        if (num != null && num.length > 0) {
            val size = num.length
            var comma = size % 3

            if (comma == 0) {
                comma = 3
            }

            var i = 0
            var numComma = ""
            var index = 0

            while (i < size) {
                index = if (i == 0) {
                    comma
                } else {
                    3
                }

                numComma += num.substring(i, i + index)
                if (i + index < size)
                    numComma += ","

                i += index
            }
            return numComma
        }
        return null
    }

    /**********************************************************************
     * 설명 : 문자열을 token 으로 나눈다.
     * @param srcStr
     * @param token
     * @return String[]
     */
    fun splite(srcStr: String, token: String): Array<String?> {
        if (debug) {
            WLog.d("--------------splite----------------")
        }
        // StringTokenizer treats each character of token as a separate delimiter and drops empty
        // tokens, e.g. splite("a,,b;c", ",;") gives [a, b, c]; the array is sized by countTokens()
        // up front, so every slot is filled.
        var i = 0
        val stringToken = StringTokenizer(srcStr, token)
        val retStrArray = arrayOfNulls<String>(stringToken.countTokens())

        while (stringToken.hasMoreTokens()) {
            retStrArray[i] = stringToken.nextToken()
            i++
        }

        return retStrArray
    }

    /**********************************************************************
     * 문자열의 곱셈을 해준다.
     * @param numStr1
     * @param numStr2
     * @return String
     */
    fun getMultiply(numStr1: String?, numStr2: String?): String? {
        if (debug) {
            WLog.d("--------------getMultiply----------------")
        }
        // BigInteger multiplies exactly at any length, e.g. "99999999999999999999" times "2" gives
        // "199999999999999999998"; null or empty operands give null and non-integer text throws
        // NumberFormatException.
        return if (numStr1 != null && numStr1.length > 0
                && numStr2 != null && numStr2.length > 0)
            BigInteger(numStr1).multiply(BigInteger(
                    numStr2)).toString()
        else
            null
    }

    /**********************************************************************
     * 설명 : 지정된 사각형안에 이미지를 그린다.
     * @param canvas
     * @param img
     * @param destRect
     */
    fun drawRectImage(canvas: Canvas?, img: Bitmap?, destRect: Rect?) {
        if (debug) {
            WLog.d("--------------drawRectImage----------------")
        }
        if (canvas == null || img == null || destRect == null)
            return

        // Centers the bitmap on destRect without scaling: a smaller image shifts right or down by
        // half the spare space, a larger one left or up by half the overflow. For a 100-pixel rect
        // at left 0, a 60-pixel image lands at x 20 and a 140-pixel image at x -20, spilling
        // equally past both edges since nothing clips here.
        var posX = destRect.left
        var posY = destRect.top

        // 이미지의 사이즈
        val imgW = img.width
        val imgH = img.height

        // 지정한 사각형의 사이즈
        val destW = destRect.width()
        val destH = destRect.height()

        if (imgW < destW) {
            posX = destRect.left + (destW - imgW) / 2
        }

        if (imgH < destH) {
            posY = destRect.top + (destH - imgH) / 2
        }

        if (imgW > destW) {
            posX = posX - (imgW - destW) / 2
        }

        if (imgH > destH) {
            posY = posY - (imgH - destH) / 2
        }

        canvas.drawBitmap(img, posX.toFloat(), posY.toFloat(), null)
    }

    /**********************************************************************
     * 설명 : 지정된 좌표에 이미지를 그린다.
     * @param canvas
     * @param img
     * @param desX
     * @param desY
     */
    fun draw(canvas: Canvas, img: Bitmap, desX: Int, desY: Int, width: Int, height: Int) {
        if (debug) {
            WLog.d("--------------draw_1----------------")
        }
        // Draws at the given top-left corner with a null paint, so no filtering or alpha change is
        // applied.
        canvas.drawBitmap(img, desX.toFloat(), desY.toFloat(), null)
    }

    fun draw(canvas: Canvas, img: Bitmap, desX: Int, desY: Int) {
        if (debug) {
            WLog.d("--------------draw_1----------------")
        }
        canvas.drawBitmap(img, desX.toFloat(), desY.toFloat(), null)
    }

    /**********************************************************************
     * 설명 : 지정된 좌표에 이미지를 그린다. (원하는 부분)
     * @param canvas
     * @param img
     * @param desX
     * @param desY
     * @param srcX
     * @param srcY
     * @param w
     * @param h
     */
    fun draw(canvas: Canvas, img: Bitmap, desX: Int, desY: Int,
             srcX: Int, srcY: Int, w: Int, h: Int) {
        if (debug) {
            WLog.d("--------------draw_2----------------")
        }
        // Copies a w×h window of img starting at (srcX, srcY) to (desX, desY): the clip limits
        // drawing to the destination window and the bitmap is offset so its source corner lands
        // there. save/restore stops the clip from affecting later draws on the same canvas.
        canvas.save()
        canvas.clipRect(desX, desY, desX + w, desY + h)
        canvas.drawBitmap(img, (desX - srcX).toFloat(), (desY - srcY).toFloat(),
                null)
        canvas.restore()
    }

    /**********************************************************************
     * 설명 : 지정된 좌표에 Text를 그린다.
     * @param canvas
     * @param str
     * @param x
     * @param y
     * @param color
     * @param size
     */
    fun drawText(canvas: Canvas, str: String?, x: Int, y: Int,
                 color: Int, size: Int) {
        if (debug) {
            WLog.d("--------------drawText----------------")
        }
        // Null or empty strings draw nothing; y is the text baseline, not its top, and a new
        // sans-serif Paint is built on each call.
        if (str != null && str.isNotEmpty()) {
            val paint = Paint()
            paint.color = color
            paint.textSize = size.toFloat()
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            canvas.drawText(str, x.toFloat(), y.toFloat(), paint)
        }
    }

    fun dipToPx(context: Context, dipValue: Int): Int {
        if (debug) {
            WLog.d("--------------dipToPx----------------")
        }
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 3 dip at density 1.5 is
        // 4.5 and becomes 5; dpToPx further down truncates the same value to 4.
        return (dipValue * scale + 0.5f).toInt()
    }

    /**********************************************************************
     * 설명:
     * 해당 경로의 파일을 열 수 있는지 확인한다.
     * @param path
     * @return Boolean
     */
    fun SDCardFileCheck(path: String): Boolean {
        if (debug) {
            WLog.d("--------------SDCardFileCheck----------------")
        }
        try {
            // Opening and closing a stream shows the path names a readable file; a missing file, a
            // directory or a denied read raises an IOException and gives false.
            FileInputStream(path).close()
            return true
        } catch (E: IOException) {
            return false
        }

    }

    /**********************************************************************
     * 설명: 문자열을 파일로 저장한다.
     * @param sMsg : 저장할 문자열
     * @param outputPath : 파일의 경로
     */
    fun saveFile2(sMsg: String, outputPath: String): Boolean {
        if (debug) {
            WLog.d("--------------saveFile----------------")
        }
        var fos: FileOutputStream? = null
        var res = false
        try {

            // Creates or truncates the target; the text is written as UTF-8 by Kotlin's
            // toByteArray(), res turns true right after the write, and finally closes the stream
            // on every path.
            fos = FileOutputStream(outputPath)

            fos.write(sMsg.toByteArray())

            res = true

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return res
    }

    /**********************************************************************
     * 설명:
     * 설  명  : 파일을 저장한다. 즉, 파일의 입력 스트림을 읽어들이고 다시 출력한다. (Copy)
     * @param inputstream : 읽어들일 Stream
     * @param outputPath : 파일의 경로
     */
    fun saveFile(inputstream: InputStream, outputPath: String): Boolean {
        if (debug) {
            WLog.d("--------------saveFile----------------")
        }
        var len = 0
        var size: Long = 0
        var fos: FileOutputStream? = null

        try {
            // available() only estimates bytes readable without blocking, so it merely sizes the
            // buffer; 0 or a failure falls back to Kotlin's DEFAULT_BUFFER_SIZE and the loop still
            // reads until -1.
            size = inputstream.available().toLong()
        } catch (e: IOException) {
        }

        val buffer = ByteArray(if (size > 0) size.toInt() else DEFAULT_BUFFER_SIZE)
        try {
            fos = FileOutputStream(outputPath)

            while (true) {
                len = inputstream.read(buffer)
                if (len == -1)
                    break
                fos.write(buffer, 0, len)
            }

            // Returning inside try still runs finally, so the output is closed on success too; the
            // input stream is not closed here and remains the caller's to close.
            return true

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return false
    }

    /*
	 * 설명 : str 이 체크되어 있다면 선택한 항목에 체크한다. 선택하지 않았다면 체크해제한다.
	 */
    fun setOptionItemSelect(base: Array<String?>, str: Array<String?>, lastIdx: Int,
                            isSelect: Boolean, selectString: String): Array<String?> {

        // The first pass merges the current selection str and selectString into temp2 in base
        // order. Matching uses ===, so entries of str and selectString must be the very String
        // instances held in base; equal text in another object is skipped. temp2 has one spare
        // slot for the new choice and keeps trailing nulls when nothing was added.
        val temp2 = arrayOfNulls<String>(str.size + 1)

        var tmpIdx = 0
        var tmpIdx2 = 0

        for (i in base.indices) {
            if (tmpIdx2 < str.size && base[i] === str[tmpIdx2]) {
                temp2[tmpIdx] = base[i]
                tmpIdx++
                tmpIdx2++
            } else if (base[i] === selectString) {
                temp2[tmpIdx] = base[i]
                tmpIdx++
            }
        }


        val result: Array<String?>

        // When selecting, the result keeps the size of str: str[lastIdx] is dropped and
        // selectString takes a place in base order. Example: base [A, B, C, D], str [A, C],
        // lastIdx 0 and selectString D give temp2 [A, C, D] and result [C, D].
        if (isSelect) {
            result = arrayOfNulls(str.size)

            tmpIdx = 0
            tmpIdx2 = 0

            for (i in temp2.indices) {
                if (tmpIdx < str.size && temp2[i] === str[tmpIdx]) {
                    if (temp2[i] !== str[lastIdx]) {
                        result[tmpIdx2] = temp2[i]
                        tmpIdx2++
                    }
                    tmpIdx++
                } else {
                    if (tmpIdx2 < result.size) {
                        result[tmpIdx2] = temp2[i]
                        tmpIdx2++
                    }
                }

            }
        } else {
            // When deselecting, str[lastIdx] is simply removed, so the same example gives [C]; an
            // empty str asks for an array of size -1, which throws.
            result = arrayOfNulls(str.size - 1)

            var tmpIdx = 0
            for (i in str.indices) {

                if (i != lastIdx) {
                    result[tmpIdx] = str[i]
                    tmpIdx++
                }
            }
        }

        return result
    }

    /**********************************************************************
     * ksc5601 => 8859_1변환
     */
    /* 유니코드 KSC5601 변환 함수들 */
    fun uniToKsc(uni: String): String? {
        var _ksc: String? = null
        try {
            // Takes one ISO-8859-1 byte per char and reads those bytes as KSC5601, which turns
            // Korean text that had been decoded byte-for-byte as Latin-1 back into Hangul; chars
            // above U+00FF become '?' bytes first, and null is returned only if a conversion
            // throws.
            _ksc = String(uni.toByteArray(Charset.forName("8859_1")), Charset.forName("KSC5601"))
        } catch (__e: Exception) {
            __e.printStackTrace()
        }

        return _ksc
    }

    /**********************************************************************
     * 8859_1=> ksc5601변환
     */
    fun kscToUni(uni: String): String? {
        var _uni: String? = null
        try {
            // Inverse of uniToKsc: the text becomes KSC5601 bytes and each byte one Latin-1 char,
            // so the char codes equal the raw bytes; characters KSC5601 cannot map become '?'
            // first.
            _uni = String(uni.toByteArray(Charset.forName("KSC5601")), Charset.forName("8859_1"))
        } catch (__e: Exception) {
            __e.printStackTrace()
        }

        return _uni
    }

    fun getCurrentDate(type: String): String {
        // get current date time with Date()
        val df = SimpleDateFormat(type, Locale.KOREA)
        // The pattern is supplied by the caller; an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        return df.format(Date())
    }


    /**********************************************************************
     * 설  명  : 파일명 변경 - 기존 :  old_name 새 이름 : new_name
     * @param old_name : 기존 이름
     * @param new_name : 새 이름
     * @return true : 성공 / false : 실패
     */
    fun reNameFile(old_name: File?, new_name: File): Boolean {
        // Short-circuits to false for a null or missing source; otherwise the result is
        // File.renameTo, which returns false for example when the target cannot be replaced or
        // lies on another filesystem.
        return old_name != null && old_name.exists() && old_name.renameTo(new_name)
    }


    // 이미지 보여주기
    fun getImageFromURL(imageURL: String?, listener: callBackImageDownload?): Bitmap? {
        if (debug) {
            WLog.d("getImageFromURL - imageURL : $imageURL")
        }

        var imgBitmap: Bitmap? = null
        var conn: HttpURLConnection? = null
        var bis: BufferedInputStream? = null

        // Strings shorter than five characters return null before any thread starts. The lambda
        // assigns conn, bis and imgBitmap, which Kotlin boxes, so the caller can read imgBitmap
        // after the thread ends.
        if (imageURL != null && imageURL.length >= 5) {
            val th = Thread(Runnable {
                try {
                    conn = URL(imageURL).openConnection() as HttpURLConnection
                    conn!!.connect()
                    bis = BufferedInputStream(conn!!.inputStream)
                    imgBitmap = BitmapFactory.decodeStream(bis)
                    bis!!.close()
                    conn!!.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        bis?.close()
                    } catch (e: IOException) {
                    }
                    conn?.disconnect()
                }
                listener?.callBackFinishDownload()
            })
            th.start()

            try {
                // join blocks the caller until the download finishes, so the method is synchronous
                // even though the network work runs on another thread. callBackFinishDownload runs
                // on that worker thread before join returns, whether or not decoding succeeded.
                th.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            if (debug) {
                WLog.d("getImageFromURL - imgBitmap : $imgBitmap")
            }

            return imgBitmap
        }
        return null
    }

    // 이미지를 받아 imageView 와 함께 listener 로 넘겨줄때
    fun getImageFromURL(imageURL: String?, imageView: ImageView, listener: callBackListener) {
        if (debug) {
            WLog.d("getImageFromURL - imageURL : $imageURL")
        }

        var imgBitmap: Bitmap? = null
        var conn: HttpURLConnection? = null
        var bis: BufferedInputStream? = null

        // Returns at once while a new thread downloads; only when decoding produced a bitmap is
        // the callback posted to imageView, so it runs on the UI thread. A failure or a short URL
        // produces no callback.
        if (imageURL != null && imageURL.length >= 5) {
            val th = Thread(Runnable {
                try {
                    conn = URL(imageURL).openConnection() as HttpURLConnection
                    conn!!.connect()
                    bis = BufferedInputStream(conn!!.inputStream)
                    imgBitmap = BitmapFactory.decodeStream(bis)
                    bis!!.close()
                    conn!!.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        bis?.close()
                    } catch (e: IOException) {
                    }
                    conn?.disconnect()
                }
                // Copying to a local val gives the posted lambda a fixed non-null reference to
                // capture.
                val bm = imgBitmap
                if (bm != null) {
                    // UI 스레드에서 결과를 넘겨준다
                    imageView.post { listener.callBack(imageView, bm) }
                }
            })
            th.start()

            if (debug) {
                WLog.d("getImageFromURL - imgBitmap : $imgBitmap")
            }
        }
    }

    interface callBackImageDownload {
        fun callBackFinishDownload()
    }

    interface callBackListener {
        fun callBack(imageview: ImageView, bm: Bitmap)
    }

    // 비트맵 바이트 어레이로 변경
    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 100 drops any alpha channel, and the whole encoded image is held in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    // 가져온 날짜로부터 나이 계산
    fun getBirthToAge(birth: String?, age: Int): String? {
        if (debug) {
            WLog.d("getBirthToAge - birth : $birth")
        }

        if (birth == null)
            return null

        // Only the first two characters are read, as a two-digit year, and the age is (current
        // year − those digits) mod 100: with a current year ending in 21 and prefix "95" the
        // result is 26. The string needs at least two leading digits, or parsing throws.
        val birthyear = birth.substring(0, 2).toInt()
        if (debug) {
            WLog.d("getBirthToAge - age : $birthyear")
        }

        val myage = (Calendar.getInstance().get(Calendar.YEAR) - birthyear) % 100
        // A nonzero age acts as a minimum: results below it return null, while 0 turns the check
        // off.
        if (age != 0 && myage < age) {
            return null
        }
        return "" + myage.toString()
    }

    // 전화번호에 하이픈 넣기
    fun getPhoneHyphen(phoneNumber: String?): String {
        val retval: String
        val s = StringBuffer()
        if (phoneNumber == null) return ""
        // Eleven characters split 3-4-4 and ten split 3-3-4, e.g. "12345678901" becomes
        // "123-4567-8901" and "1234567890" becomes "123-456-7890"; other lengths are returned
        // unchanged and null gives an empty string.
        retval = if (phoneNumber.length == 11) {
            s.append(phoneNumber.substring(0, 3)).append("-")
                .append(phoneNumber.substring(3, 7)).append("-")
                .append(phoneNumber.substring(7, 11)).toString()
        } else if (phoneNumber.length == 10) {
            s.append(phoneNumber.substring(0, 3)).append("-")
                .append(phoneNumber.substring(3, 6)).append("-")
                .append(phoneNumber.substring(6, 10)).toString()
        } else {
            s.append(phoneNumber).toString()
        }
        return retval
    }

    /**
     * State used by ImageDownloadRunnable.
     */
    internal var imgBitmap: Bitmap? = null
    internal var conn: HttpURLConnection? = null
    internal var bis: BufferedInputStream? = null

    // 영문, 숫자만 입력 가능하도록 하는 필터
    var filterInputCheckEnNum: InputFilter = InputFilter { source, _, _, _, _, _ ->
        if (Pattern.compile("^[a-zA-Z0-9]*$").matcher(source).matches()) null else ""
    }


    // 데이터 픽커
    interface DialogDataPickerListener {
        fun onDateSet(year: String, monthOfYear: String, dayOfMonth: String)
    }

    // 날짜 선택 다이얼로그 (오늘 날짜로 시작)
    fun DialogDataPicker(context: Context, listener: DialogDataPickerListener) {
        // The picker opens on today's date; Calendar months are zero-based, so monthOfYear + 1
        // hands the listener 1 to 12, and all values are unpadded strings, e.g. the third month
        // arrives as "3".
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val mDateSetListener = DatePickerDialog.OnDateSetListener { _, y, monthOfYear, dayOfMonth ->
            listener.onDateSet(y.toString(), (monthOfYear + 1).toString(), dayOfMonth.toString())
        }
        DatePickerDialog(context, mDateSetListener, year, month, day).show()
    }

    // 백그라운드앱인지 실행된 앱인지 확인
    fun isRunningProcess(context: Context, packageName: String): Boolean {

        // True only when a running process has exactly packageName as its process name and
        // IMPORTANCE_FOREGROUND importance; a background or cached process of that name gives
        // false.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val l = am.runningAppProcesses
        for (rap in l) {
            // Returns true when the process named packageName has foreground importance.
            if (rap.processName == packageName && rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                WLog.e("rap.importance  :  " + rap.importance)
                WLog.e("RunningAppProcessInfo.IMPORTANCE_FOREGROUND  :  100")

                return true
            }

        }
        return false

    }

    fun setResizeBitmapSave(bitmap: Bitmap?, goalWidth: Int, goalHeight: Int, path: String, name: String, basicFlag: Boolean) {
        if (bitmap == null) {
            WLog.e("bitmap data is null")
            return
        }
        var tmpName: String
        WLog.d("name insert start / : " + name.startsWith("/"))
        // The name is given a leading '/' when it lacks one, and File(path, child) resolves it
        // beneath path either way.
        if (name.startsWith("/")) tmpName = name
        else tmpName = "/" + name

        val file = File(path, tmpName)
        var fos: FileOutputStream? = null
        // If the file cannot be opened, fos stays null and the method ends later without writing
        // anything.
        try {
            fos = FileOutputStream(file)

        } catch (e1: FileNotFoundException) {
            e1.printStackTrace()
        }

        var bitmap2 = bitmap
        // basicFlag forces a maxImageSize square, 480×480, distorting non-square input; otherwise
        // the original size is kept. Output is JPEG at quality 100, and use closes the stream.
        if (basicFlag == true) bitmap2 = Bitmap.createScaledBitmap(bitmap2, maxImageSize, maxImageSize, true)
        fos?.use { bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    fun setTypeface(context: Context, ttfFile: String): Typeface {

        // Loads the font from assets on every call; a missing or invalid file makes
        // createFromAsset throw.
        return Typeface.createFromAsset(context.assets, ttfFile)

    }

    fun bitmapFromSdCard(filePath: String): Bitmap
    {
        val o = BitmapFactory.Options()
        // The first pass with inJustDecodeBounds fills only outWidth and outHeight; decodeFile
        // returns null then and allocates no pixels.
        o.inJustDecodeBounds = true
        var bitmap = BitmapFactory.decodeFile(filePath, o)

        WLog.e("bitmapFromSdCard - height : " + o.outHeight + " / width : " + o.outWidth)

        var destWidth = maxImageSize
        var destHeight = maxImageSize

        var scale: Int
        // Picks the power of two nearest to longestSide / 480 by rounding a base-0.5 logarithm,
        // then halves it. For 1920×1080: 480/1920 = 0.25, the log gives 2, 2² = 4, halved to 2, so
        // about 960×540 is decoded; images within 480 on both sides use 1.
        scale = if (o.outHeight <= destHeight && o.outWidth <= destWidth) {
            1
        } else {
            Math.pow(
                    2.0,
                    Math.round(
                            Math.log(destWidth / Math.max(o.outHeight, o.outWidth).toDouble())
                                    / Math.log(0.5)).toInt().toDouble()).toInt()
        }

        if (scale > 1) scale /= 2
        WLog.e("bitmapFromSdCard - scale : " + scale)

        o.inJustDecodeBounds = false
        o.inSampleSize = scale

        bitmap = BitmapFactory.decodeFile(filePath, o)

        return bitmap
    }

    // 디스플레이 폭
    fun getDisplayWidth(activity: Activity): Int {
        val xy = Point()
        // Display.getSize reports the area available to the app in pixels for the current
        // rotation, which can leave out system decorations.
        activity.windowManager.defaultDisplay.getSize(xy)
        return xy.x
    }

    // 디스플레이 길이
    fun getDisplayHeight(activity: Activity): Int {
        val xy = Point()
        activity.windowManager.defaultDisplay.getSize(xy)
        return xy.y
    }

    fun moneyPosition(num: Int): String {
        val formatter = DecimalFormat("###,###.####")
        // Groups thousands with commas using the default locale's symbols, e.g. 1234567 gives
        // "1,234,567"; integer input never shows a fraction.
        return formatter.format(num)
    }

    fun moneyPositionLong(num: Long): String {
        val formatter = DecimalFormat("###,###.####")
        return formatter.format(num)
    }

    // 키패드 내리는거(editText)
    fun keyPadDown(context: Context, ed: EditText) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard tied to the EditText's window; nothing visible happens if the
        // keyboard is already hidden.
        imm.hideSoftInputFromWindow(ed.windowToken, 0)
    }

    // dictionary to Bundle// none nill 값으로 변경후 사용
    fun dictionaryToBundle(dic: Dictionary): Bundle {
        val bundle = Bundle()
        val keys = dic.keys
        for (i in keys.indices) {
            // Each key becomes a String entry read through dic.getString, in the order of
            // dic.keys.
            bundle.putString(keys[i], dic.getString(keys[i]))
        }
        return bundle
    }

    // dictionary array // nill 값으로 변경후 사용
    fun dictionaryToArray(dic: Dictionary): Array<String?> {
        val keys = dic.keys
        val string_array = arrayOfNulls<String>(keys.size)
        for (i in keys.indices) {
            // Keeps only the values, in the order of dic.keys.
            string_array[i] = dic.getString(keys[i])
        }

        return string_array
    }

    // 값이 null, "" 인지 체크
    fun isEmpty(str: String?): Boolean {
        // Whitespace-only text is not empty here; only null and "" give true.
        return "" == str || str == null
    }

    // image check
    fun imageCheck(imageUrl: String): Boolean {
        // Checks the last non-empty path segment, since trailing slashes are dropped, against
        // case-sensitive suffixes: ".png", ".jpg" and ".JPEG" pass while ".PNG", ".jpeg" or ".JPG"
        // fail, and anything after the extension, such as a query string, also fails.
        val str = imageUrl.split("/".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()


        val last = str[str.size - 1]

        if (last.endsWith(".png") || last.endsWith(".jpg") || last.endsWith(".JPEG")) {
            return true
        }

        return false
    }


    fun getCameraPhotoOrientation(context: Context, imageUri: Uri, imagePath: String): Int {
        var rotate = 0
        try {
            // Maps the EXIF orientation tag to degrees to rotate (90, 180, 270); normal, missing,
            // mirrored or other values give 0, and any exception also gives 0. notifyChange is
            // sent on imageUri before the file at imagePath is read.
            context.contentResolver.notifyChange(imageUri, null)

            val imageFile = File(imagePath)

            val exif = ExifInterface(
                    imageFile.absolutePath)
            val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)

            rotate = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                else -> 0
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rotate
    }

    // content URI 의 실제 파일 경로를 가져온다
    fun getRealPathFromURI(context: Context, contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        // Takes the MediaStore DATA column of the first row; !! throws if the resolver returns no
        // cursor, and getColumnIndexOrThrow throws if DATA is absent.
        val cursor = context.contentResolver.query(contentUri, proj, null, null, null)!!
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val result = cursor.getString(column_index)
        cursor.close()
        return result
    }


    // 이미지 저장
    fun imageSave(context: Context, data: Intent, filePath: String, cutSize: Int, scale: Int, quality: Int): String {
        // Decodes the picked image sampled by scale, rotates it by its EXIF orientation, limits
        // its width, writes it as JPEG, then rejects files over cutSize bytes. The name is the
        // current time in milliseconds plus ".jpg" and filePath is joined by concatenation, so it
        // must end with a separator. context has to be an Activity because the failure paths cast
        // it to show a dialog.
        val imageUri = data.data
        val imageName = System.currentTimeMillis().toString() + ".jpg"

        var out: FileOutputStream? = null
        val dirFile = File(filePath)
        // mkdir creates only the last directory level, so the parent must already exist.
        if (!dirFile.isDirectory) {
            dirFile.mkdir()
        }

        var bitmap: Bitmap? = null
        var assetFileDescriptor: AssetFileDescriptor? = null
        var saved = false

        try {
            val mCR = context.contentResolver

            assetFileDescriptor = mCR.openAssetFileDescriptor(imageUri!!, "r")

            val options = BitmapFactory.Options()
            // inSampleSize shrinks each side by that factor during decoding, and values below 1
            // act as 1.
            options.inSampleSize = scale

            options.inPurgeable = true
            options.inInputShareable = true
            bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor!!.fileDescriptor, null, options)

            out = FileOutputStream(filePath + imageName)

            // 사진 방향 회전값 가져오기
            val matrix = Matrix()
            // The rotation needs a real file path from MediaStore, so a URI without a DATA column
            // ends in the catch block and its dialog.
            matrix.postRotate(getCameraPhotoOrientation(context, imageUri!!, getRealPathFromURI(context, imageUri)).toFloat())
            bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, matrix, true)
            // Images wider than 640 pixels are resized to exactly 640×440 (640 × 0.6875) whatever
            // their aspect ratio; narrower ones are re-created at their own size.
            val goalWidth = 640
            val goalHeight = (goalWidth * 0.6875).toInt()
            bitmap = if (goalWidth < bitmap!!.width)
                Bitmap.createScaledBitmap(bitmap!!, goalWidth, goalHeight, true)
            else
                Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width, bitmap!!.height, true)

            bitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.close()
            saved = true

        } catch (e: Exception) {
            e.printStackTrace()
            showDialog(context as Activity, "알림", "변경에 실패 하였습니다. 다시 시도해 주십시오.", null)
        }

        // Runs after success and failure alike; the bitmap is recycled only after it has been
        // compressed and written.
        try {
            assetFileDescriptor?.close()
            bitmap?.recycle()
            out?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // A failed save deletes any partly written file and returns "", so callers test for an
        // empty name.
        if (!saved) {
            deleteFile(filePath, imageName)
            return ""
        }

        // The size limit is checked on the written file; above it the file is deleted, a dialog
        // shown and "" returned. On success only the file name, not the full path, is returned.
        if (!imagReSizeQuality(filePath + imageName, cutSize)) {
            showDialog(context as Activity, "알림", "사진 용량이 큽니다.(7MB이하)", null)
            deleteFile(filePath, imageName)
            return ""
        }

        return imageName
    }

    // 폴더의 모든 파일 삭제
    fun deleteAllFile(filePath: String) {
        val dirFile = File(filePath)
        // Deletes direct children only; File.delete does not remove a non-empty subdirectory, and
        // a missing or non-directory path does nothing.
        if (dirFile.isDirectory) {
            val fileList = dirFile.listFiles()
            for (file in fileList) {
                file.delete()
            }
        }
    }

    // 파일 삭제
    fun deleteFile(filePath: String, fileName: String) {
        // filePath and fileName are joined by plain concatenation, so filePath needs a trailing
        // separator; directories are never removed.
        val removeFile = File(filePath + fileName)
        if (removeFile.isFile) {
            removeFile.delete()
        }
    }

    // 파일 삭제 - 경로포함
    fun deleteFile2(filePath: String) {
        val removeFile = File(filePath)
        if (removeFile.isFile) {
            removeFile.delete()
        }
    }

    // 파일 용량이 limitSize 이하인지 확인
    fun imagReSizeQuality(filePath: String, limitSize: Int): Boolean {
        val file = File(filePath)
        WLog.e("imagReSizeQuality file.length()  :  " + file.length())
        WLog.e("imagReSizeQuality limitSize  :  " + limitSize)
        // Compares the byte length with limitSize; File.length() is 0 for a missing file, which
        // therefore passes.
        if (file.length() <= limitSize) {
            return true
        }

        return false
    }

    // 이미지 방향 회전값
    fun getImageOrientation(imagePath: String): Int {
        var rotate = 0
        try {
            // Same degree mapping as getCameraPhotoOrientation, read straight from the path; only
            // an IOException is caught here, and it gives 0.
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            rotate = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return rotate
    }

    // 오늘날로부터 예약 플랜
    fun getCurrentDatePlus(type: String, dateplus: Int, monthplus: Int): String {
        // get current date time with Date()
        val cal = Calendar.getInstance()
        val today = Date()
        cal.time = today

        // Days are added before months, and the order matters near month ends: from the 30th of
        // January, +1 day then +1 month gives the last day of February, whereas months first would
        // give the 1st of March. The pattern is formatted in the default locale.
        cal.add(Calendar.DATE, dateplus)
        cal.add(Calendar.MONTH, monthplus)

        val df = SimpleDateFormat(type)
        return df.format(cal.time)
    }

    // 오늘로부터 value 일 전 날짜 구하기
    fun setOperationDate(value: Int): String {
        val format = SimpleDateFormat("yyyy-MM-dd")
        val now = GregorianCalendar()
        // Moves back value days from now, forward for a negative value, and formats as yyyy-MM-dd
        // in the default locale and time zone.
        now.add(GregorianCalendar.DAY_OF_MONTH, -value)
        return format.format(now.time)
    }

    // 날짜 형식 설정
    fun getCurrentDateType(type: String, date: String): String? {
        // parsing date
        val format = SimpleDateFormat(type)
        var strDate: String? = null
        try {
            // Parses date with the caller's pattern and writes it back as "MM. dd. yyyy"; text
            // that does not parse gives null after the ParseException is logged. The parser is
            // lenient, so out-of-range fields roll over instead of failing.
            val date2 = format.parse(date)
            val df = SimpleDateFormat("MM. dd. yyyy")
            strDate = df.format(date2)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return strDate
    }

    // edit text에 텍스트 뷰에서 추천 기능 텍스트 띄우기
    // 추천으로 받아오는건 box_recomment
    // text view에 띄워주고, 없앨수 있도록 해주자.
    fun recommentTextGone(textView: TextView, editText: EditText, recommentFlag: Boolean): Boolean {
        // Each call adds another TextWatcher and none are removed. recommentFlag is captured as it
        // was at registration; when it was true and the field becomes empty, the tag view hides
        // and the padding resets to 0. The return value is false every time.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (recommentFlag && s.isNullOrEmpty()) {
                    textView.visibility = View.GONE
                    editText.setPadding(0, 0, 0, 0)
                }
            }
        })
        return false
    }

    // 텍스트뷰 지정
    fun recommentTextVisible(context: Context, textView: TextView, editText: EditText,
                             recommentFlag: Boolean, tag: String): Boolean {
        var recommentFlag = recommentFlag

        // Shows the tag and shifts the text 150 raw pixels right so it does not overlap the tag;
        // recommentTextGone undoes both once the field is emptied.
        textView.visibility = View.VISIBLE
        textView.text = tag
        editText.setPadding(150, 0, 0, 0)
        // The keyboard request is posted 200 ms after requestFocus, so showSoftInput runs once the
        // field has taken focus.
        editText.requestFocus()
        // 포커스를 준 뒤 키패드를 올린다
        editText.postDelayed({
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, 0)
        }, 200)
        // The result is always true; the parameter only seeds this local copy.
        recommentFlag = true
        return recommentFlag
    }


    // 데이터 테이크 픽커 - 시계
    interface DialogTimePickerListener {
        fun onTimeSet(hourOfDay: String, minute: String)
    }

    // 시간 선택 다이얼로그
    fun DialogTimePicker(context: Context, listener: DialogTimePickerListener) {
        val mTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            listener.onTimeSet(hourOfDay.toString(), minute.toString())
        }
        // Opens at 0:00 in 12-hour mode (the false flag); the listener still gets hourOfDay 0 to
        // 23 and minute as unpadded strings, so 9:05 in the evening arrives as "21" and "5".
        TimePickerDialog(context, mTimeSetListener, 0, 0, false).show()
    }

    // 핸드폰 번호
    fun getDevicePhoneNumber(context: Context): String? {
        // A null line1Number becomes ""; a leading "+82" or "82" is rewritten to a leading 0, e.g.
        // "+8210123" becomes "010123".
        val tMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var s: String?
        if (tMgr.line1Number != null) {
            s = tMgr.line1Number
            if (s.startsWith("+82")) {
                s = s.replace("+82", "0")
            } else if (s.startsWith("82")) {
                s = "0" + s.substring(2)
            }
        } else {
            s = ""
        }

        return s
    }

    // sms 보내기
    fun SendSMS(context: Context, phonenumber: String, message: String) {
        // Opens a messaging app with the number and draft body filled in; nothing is sent without
        // the user, and startActivity throws ActivityNotFoundException when no app handles smsto.
        val intent = Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + phonenumber))
        intent.putExtra("sms_body", message)
        context.startActivity(intent)
    }


    // checkbox 자연스럽게 비 활성화시키기
    fun setVisibleChange(vw: View) {
        // Toggles between GONE and VISIBLE; an INVISIBLE view is left as it is.
        when (vw.visibility) {
            View.GONE -> vw.visibility = View.VISIBLE
            View.VISIBLE ->
                vw.visibility = View.GONE
        }
    }

    fun dataListParse(dicArray: ArrayList<Dictionary>, rowCnt: Int): ArrayList<ArrayList<Dictionary>> {
        var tmpIdx = 0

        val mainArray = ArrayList<ArrayList<Dictionary>>()
        // Splits dicArray into consecutive chunks of rowCnt, the last possibly shorter: 7 items
        // with rowCnt 3 give ceil(7/3) = 3 chunks of 3, 3 and 1. The inner loop also stops when
        // the source runs out; an empty list gives an empty result.
        val totArrayCnt = Math.ceil((dicArray.size.toFloat() / rowCnt).toDouble()).toInt()

        var tmpArray: ArrayList<Dictionary>
        for (j in 0 until totArrayCnt) {
            tmpArray = ArrayList()

            var i = 0
            while (i < rowCnt && tmpIdx != dicArray.size) {
                tmpArray.add(dicArray[tmpIdx])
                tmpIdx++
                i++
            }
            mainArray.add(tmpArray)
        }
        return mainArray
    }

    // 스트링 더블형 체크
    fun isStringDouble(s: String): Boolean {
        try {
            // Anything Double.parseDouble accepts counts, including surrounding whitespace, "NaN",
            // "Infinity" and exponents such as "1e3".
            java.lang.Double.parseDouble(s)
            return true
        } catch (nfe: NumberFormatException) {
            return false
        }

    }

    interface DialogCheckBoxListener {
        fun check(idx: Int, isCheck: Boolean, str: String)
        fun ok()
    }

    fun showDialogCheckBox(activity: Activity, title: Array<String>, isChecked: BooleanArray, listener: DialogCheckBoxListener) {
        val dialog = AlertDialog.Builder(activity)
        // isChecked gives the starting state of each title at the same index; each toggle reports
        // index, new state and label, ok fires on the confirm button, and nothing is shown for a
        // finishing activity.
        dialog.setMultiChoiceItems(title, isChecked, DialogInterface.OnMultiChoiceClickListener { _, which, checked ->
            listener.check(which, checked, title[which])
        })
        dialog.setPositiveButton("확인", DialogInterface.OnClickListener { _, _ -> listener.ok() })

        if (!activity.isFinishing) {
            dialog.create()
            dialog.show()
        }

    }

    // 폰번호로 사진얻기
    fun getContactPhotoByNumber(context: Context, number: String): Uri? {
        val projection = arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME)
        // Uses only the first PhoneLookup row and returns the Contacts content URI for that
        // contact's _ID, or null when there is no match or no cursor; the cursor is closed on both
        // paths.
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))

        val cur = context.contentResolver.query(uri, projection, null, null, null)

        if (cur != null) {
            if (cur.moveToFirst()) {
                val photoID = java.lang.Long.parseLong(cur.getString(0))
                val contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, photoID)
                cur.close()
                return contactUri
            }
            cur.close()
        }

        return null
    }

    /**
     * Holder for one lookup result; getContactNameByNumber fills photoid and name, and phonenum
     * stays empty there.
     */
    class Contact {
        var photoid = 0L
        var name = ""
        var phonenum = ""
    }

    fun getContactNameByNumber(context: Context, number: String): ArrayList<Contact>? {
        // Returns a list of at most one Contact built from the first PhoneLookup row, with photoid
        // set to the contact _ID and name to DISPLAY_NAME; no match returns null, not an empty
        // list.
        val projection = arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME)
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))

        val cur = context.contentResolver.query(uri, projection, null, null, null)

        if (cur != null) {
            val contactList = ArrayList<Contact>()
            if (cur.moveToFirst()) {
                val id = cur.getString(0)
                val photoID = java.lang.Long.parseLong(id)
                val contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, photoID)

                val contact = Contact()
                contact.photoid = cur.getLong(0)
                contact.name = cur.getString(1)
                contactList.add(contact)
                cur.close()
                return contactList
            }
            cur.close()
        }
        return null
    }

    fun getContactNameByNumber(context: Context): ArrayList<Dictionary>? {
        // Reads every phone row, so a contact with several numbers yields several entries, ordered
        // by display name with locale-aware collation. The selection is just the HAS_PHONE_NUMBER
        // column, which SQL treats as true when nonzero.
        val projection = arrayOf(Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME)
        val querySelection = Phone.HAS_PHONE_NUMBER
        val sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"

        val cursor = context.contentResolver
                .query(Phone.CONTENT_URI, projection, querySelection,
                        null, sortOrder) ?: return null

        val dicArray = ArrayList<Dictionary>()
        while (cursor.moveToNext()) {
            val dic = Dictionary()
            val contact = Contact()
            // Rows with a null or empty name, or a name starting with '.', are skipped; kept rows
            // store the number without hyphens under "phone" and the name under "name".
            if (cursor.getString(2) == null || cursor.getString(2) == "") continue

            var str = cursor.getString(2)
            val substr = str.substring(0, 1)

            if (substr == ".") continue

            str = cursor.getString(1)
            dic.addString("phone", str.replace("-", ""))
            str = cursor.getString(2)
            dic.addString("name", str)


            str = cursor.getString(1)
            WLog.e("phone : " + str.replace("-", ""))
            WLog.e("name : " + cursor.getString(2))

            dicArray.add(dic)
        }
        cursor.close()

        return dicArray
    }

    fun getContactNameByNumberLike(context: Context, name: String): ArrayList<Dictionary>? {
        val projection = arrayOf(Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME)
        val querySelection = Phone.DISPLAY_NAME + " LIKE ?"
        // The name is bound as a selection argument wrapped in %, so it matches anywhere in
        // DISPLAY_NAME without being spliced into SQL; '%' or '_' inside name still act as
        // wildcards.
        val selectionArgs = arrayOf("%$name%")
        val sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"

        val cursor = context.contentResolver
                .query(Phone.CONTENT_URI, projection, querySelection,
                        selectionArgs, sortOrder) ?: return null

        val dicArray = ArrayList<Dictionary>()
        while (cursor.moveToNext()) {
            val dic = Dictionary()
            val contact = Contact()

            var str = cursor.getString(1)
            dic.addString("phone", str.replace("-", ""))
            str = cursor.getString(2)
            dic.addString("name", str)

            dicArray.add(dic)
        }
        cursor.close()

        return dicArray
    }


    // 글자 사이즈 객정
    fun textWidth(textView: TextView, str: String): Float {
        val tp = textView.paint
        // Uses the TextView's own paint, so the width is in pixels at the view's current text size
        // and typeface.
        return tp.measureText(str)
    }

    // 년월일을 파라미터로 받아서 월, 일의 0을 지움.
    fun deleteZero(temp: String): String {
        // Parsing as Int drops leading zeros, e.g. "05" gives "5"; non-numeric text throws
        // NumberFormatException.
        val monthDayNum = temp.toInt()
        return monthDayNum.toString()

    }


    // 이미지 둥글게 만들기
    fun imageRound(source: Bitmap, mRoundPixelsX: Int, mRoundPixelsY: Int): Bitmap {

        val paint = Paint()
        paint.isAntiAlias = true

        // A clamped BitmapShader paints the source inside a rounded rectangle with separate x and
        // y corner radii in pixels, leaving the corners transparent in the ARGB_8888 output.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        canvas.drawRoundRect(RectF(0f, 0f, (0 + source.width).toFloat(), (0 + source.height).toFloat()), mRoundPixelsX.toFloat(), mRoundPixelsY.toFloat(), paint)

        // output is always a new bitmap, so the source is recycled on every call; callers must not
        // draw or reuse the bitmap they passed in.
        if (source != output) {
            source.recycle()
        }

        return output

    }

    // HANDLE RUNNABLE
    // 시간 1.5초 딜레이 주고 뷰의 클릭 버튼 활성화
    fun setHandle(v: View) {
        // Disables the view at once and re-enables it after 1.5 seconds; Handler() binds to the
        // calling thread's Looper, so this must run on a thread that has one, normally the main
        // thread.
        v.isEnabled = false
        val mHandler = Handler()
        mHandler.postDelayed({ v.isEnabled = true }, 1500)
    }

    // 리소스 raw 파일에서 content 가져오기.
    fun readTextRaw(context: Context, resId: Int): String? {
        var text: String? = null
        val inputStream = context.resources
                .openRawResource(resId)

        val byteArrayOutputStream = ByteArrayOutputStream()
        var i: Int
        try {
            // Reads byte by byte into memory and decodes the whole buffer as UTF-8 only at the
            // end, so multi-byte characters are never split; an IOException gives null.
            i = inputStream.read()
            while (i != -1) {
                byteArrayOutputStream.write(i)
                i = inputStream.read()
            }
            val b = byteArrayOutputStream.toByteArray()
            text = String(b, Charset.forName("UTF-8"))
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return text
    }

    fun getStatusBarHeight(context: Context): Int {
        var statusBarHeight = 0
        val configuration = context.resources.configuration
        // xlarge screens return 0 without a lookup; otherwise the platform status_bar_height
        // dimension is read, and 0 is returned when it is not found.
        val sl = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val xlarge = sl == Configuration.SCREENLAYOUT_SIZE_XLARGE


        if (!xlarge) {
            val resourceId = context.resources.getIdentifier(
                    "status_bar_height", "dimen", "android")

            if (resourceId > 0) {
                statusBarHeight = context.resources.getDimensionPixelSize(resourceId)
            }
        }
        return statusBarHeight
    }


    // 태블릿
    fun checkTabletDeviceWithScreenSize(act: Activity): Boolean {
        val configuration = act.resources.configuration
        val sl = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Requires both a large-or-bigger screen layout and a density equal to one of the listed
        // buckets; other densities, such as the 420 dpi bucket, give false even on a large screen.
        val large = sl >= Configuration.SCREENLAYOUT_SIZE_LARGE

        if (large) {
            val metrics = DisplayMetrics()
            act.windowManager.defaultDisplay.getMetrics(metrics)
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                return true
            }
        }
        return false
    }

    // 하드웨어 메뉴 키와 백 키가 모두 없으면 소프트 메뉴가 있는 것으로 본다
    fun hasSoftMenu(context: Context): Boolean {
        val hasMenuKey = ViewConfiguration.get(context)
                .hasPermanentMenuKey()

        val hasBackKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_BACK)

        return !hasMenuKey && !hasBackKey
    }

    fun getSoftMenuHeight(context: Context): Int {
        val resources = context.resources

        var heightS = 0

        // Reads the platform navigation_bar_height dimension whether or not a navigation bar is
        // shown, and 0 when the resource is missing; hasSoftMenu tells whether the value applies.
        val resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android")

        if (resourceId > 0) {
            heightS = resources
                    .getDimensionPixelSize(resourceId)
        }

        return heightS
    }


    fun inKorea(location: Location, context: Context): Boolean {
        val gc = Geocoder(context, Locale.KOREA)
        try {
            // getFromLocation blocks while it looks up at most one address, whose country code is
            // compared with "KR" ignoring case; an IOException or an empty result gives false.
            val list = gc.getFromLocation(location.latitude, location.longitude, 1)

            for (i in list) {

                if ("KR".equals(i.countryCode, ignoreCase = true)) {
                    return true
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    fun getTimeFormat(msec: Long): String {
        // Hours wrap at 24 and appear unpadded only when nonzero, while minutes and seconds are
        // always two digits: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; whole days
        // are dropped.
        val sec = (msec / 1000).toInt() % 60
        val min = (msec / (1000 * 60) % 60).toInt()
        val hour = (msec / (1000 * 60 * 60) % 24).toInt()

        val timeStr = StringBuffer()
        if (hour > 0) {
            timeStr.append(hour.toString() + ":")
        }
        if (min > 0) {
            timeStr.append(String.format("%02d", min) + ":")
        } else {
            timeStr.append("00" + ":")
        }

        if (sec > 0) {
            timeStr.append(String.format("%02d", sec))
        } else {
            timeStr.append("00")
        }

        return timeStr.toString()
    }


    fun secondsToString(pTime: Int): String {
        // Minutes are not capped, so 125 gives "02:05" and 3725 gives "62:05"; the second term is
        // pTime mod 60 written out.
        return (String.format("%02d", pTime / 60)
                + ":"
                + String.format("%02d", pTime - pTime / 60 * 60))
    }

    fun calculateNoOfColumns(context: Context): Int {
        val displayMetrics = context.resources
            .displayMetrics

        // Converts the width to dp and counts whole 120 dp columns, e.g. 1080 px at density 3.0 is
        // 360 dp and gives 3; widths under 120 dp give 0.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        val columnWidthDp = 120
        return (dpWidth / columnWidthDp).toInt()
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val r = context.resources
        // Truncates rather than rounds: 3 dp at density 1.5 is 4.5 and returns 4, while dipToPx
        // gives 5.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics)
        return px.toInt()
    }

    fun getMainActivity(context: Context): MainActivity? {
        var context: Context = context
        // Follows baseContext through ContextWrapper layers until an Activity appears, returning
        // it only if it is a MainActivity and null otherwise; a chain that ends without an
        // Activity also gives null.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context as? MainActivity
            }
            context = context.baseContext
        }
        return null
    }

    fun hasAllBits(value: Int, mask: Int): Boolean {
        // Every bit of mask must be set: value 0b0110 is true for mask 0b0110 and false for
        // 0b1010; a zero mask always gives true.
        return (value and mask) == mask
    }

    fun hasAnyBits(value: Int, mask: Int): Boolean {
        // One shared bit is enough: value 0b0110 with mask 0b1010 is true; a zero mask always
        // gives false.
        return (value and mask) != 0
    }

    fun itemTypeHasAnyBits(item: Dictionary, flag: Int): Boolean {
        val type = item.getObject("Type")
        val typeString = type?.toString()
        val typeInt = typeString?.toIntOrNull()
        // A missing "Type" or text that is not an integer exits through the elvis return with
        // false before any bit test; itemTypeHasAllBits below works the same with hasAllBits.
        return hasAnyBits(typeInt ?: return false, flag)
    }

    fun itemTypeHasAllBits(item: Dictionary, flag: Int): Boolean {
        val type = item.getObject("Type")
        val typeString = type?.toString()
        val typeInt = typeString?.toIntOrNull()
        return hasAllBits(typeInt ?: return false, flag)
    }

    fun formatDuration(durationInSeconds: Int): String {
        // Hours appear only when nonzero and are unpadded, minutes and seconds always two digits:
        // 125 gives "02:05" and 3725 gives "1:02:05".
        val hours = durationInSeconds / 3600
        val minutes = (durationInSeconds - hours * 3600) / 60
        val seconds = (durationInSeconds - hours * 3600) - minutes * 60

        val formatted: String
        if (hours == 0) {
            formatted = "%02d:%02d".format(minutes, seconds)
        } else {
            formatted = "%d:%02d:%02d".format(hours, minutes, seconds)
        }

        return formatted
    }

    private fun getDefaultResources(context: Context): Resources {
        val configuration = Configuration(context.resources.configuration)
        // A copy of the current configuration set to Locale.ROOT, so lookups skip every
        // language-qualified folder and read the unqualified values; the original configuration
        // stays unchanged.
        configuration.setLocale(Locale.ROOT)

        return context.createConfigurationContext(configuration).resources
    }

    // 변경된 언어의 텍스트를 영어로 반환하기 위해 사용 (전달받은 매개변수 string이 한국어일 때)
    fun getTranslatedText(context: Context, text: String): String {
        // The reverse map is built once on first use, keyed by each string's text in the default
        // resources. getString on the current context then returns that string in the current
        // locale. Text missing from the map gets id -1, getString throws, and the input comes back
        // unchanged.
        if (!::stringToIdMap.isInitialized) buildStringToIdMap(context)

        var translatedString = text
        try {
            val stringId = stringToIdMap[translatedString] ?: -1
            translatedString = context.getString(stringId)
        } catch (ignored: Throwable) {
        }

        return translatedString
    }

    private fun buildStringToIdMap(context: Context) {
        val applicationPackage = R::class.java.`package`?.name
        val r_strings_class = R.string::class.java
        val r_strings_fields = r_strings_class.declaredFields

        val defaultResources = getDefaultResources(context)

        stringToIdMap = HashMap<String, Int>()
        // Enumerates R.string fields by reflection and resolves each name with getIdentifier in
        // R's package, keeping ids of 1 or more; if two resources share the same default text, the
        // later field overwrites the earlier. A failure on one field is ignored so the rest still
        // load, and a null package leaves the map empty.
        for (field in r_strings_fields) {
            try {
                val fieldName: String = field.name
                val id = if (applicationPackage != null)
                    defaultResources.getIdentifier(fieldName, "string", applicationPackage)
                else
                    -1
                if (id >= 1) {
                    val string = defaultResources.getString(id)
                    stringToIdMap.put(string, id)
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Assigned only by buildStringToIdMap; getTranslatedText checks isInitialized first, and
     * reading it elsewhere before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var stringToIdMap: HashMap<String, Int>
}
