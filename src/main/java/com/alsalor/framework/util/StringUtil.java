/*
 * Helpers for hex encoding, reading zero-terminated byte buffers as strings, measuring encoded
 * byte length, a phone-number pattern check and an MD5 digest. md5String feeds its digest through
 * toHexString, the other methods stand alone, and no state is kept.
 */
package com.alsalor.framework.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * utf-8编码
     */
    public final static String ENCODING_UTF8   = "UTF-8";
    /**
     * GB18030编码
     */
    public final static String ENCODING_GB18030 = "GB18030";
    /**
     * GB2312编码
     */
    public final static String ENCODING_GB2312 = "GB2312";
    public static final String SEPARATOR = ":@@@:";
    /**
     * Writes each byte as two hex digits and appends sep after every byte when sep is non-empty,
     * so {0x0A, 0xFF} with ":" gives "0A:FF:". A null buf throws NullPointerException.
     */
    public static String toHexString(byte[] buf, String sep) {
        StringBuilder builder = new StringBuilder();
        for (byte b : buf) {
            if(b == 0){
                builder.append("00");
            }else{
                // For 0x0A the high nibble is zero, so '0' is added before "a" to give "0a".
                // Negative bytes keep their high bits, so -1 gets no padding and the 0xFF mask
                // makes it "ff".
                if ((b & 0xF0) == 0)
                    builder.append('0');
                builder.append(Integer.toHexString(b & 0xFF));
            }
            if (!TextUtils.isEmpty(sep))
                builder.append(sep);
        }
        String s = builder.toString().toUpperCase();
        return s;
    }
    /**
     * Decodes up to, not including, the first zero byte, so {0x41, 0, 0x42} reads one byte.
     * Returns null for a null buffer or an unsupported charset.
     */
    public final static String getString_ENCODING_GB2312(final byte[] buf) {
        String ret = null;
        if (buf != null) {
            int len = buf.length;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == 0) {
                    len = i;
                    break;
                }
            }
            try {
                ret = new String(buf, 0, len, ENCODING_GB2312);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Uses the same zero-terminated cut but decodes with the platform default charset. A null
     * input gives null.
     */
    public final static String getString(final byte[] buf) {
        String ret = null;
        if (buf != null) {
            int len = buf.length;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == 0) {
                    len = i;
                    break;
                }
            }
            ret = new String(buf, 0, len);
        }
        return ret;
    }
    
    /**
     * A null encode falls back to the default charset. A null msg or an unsupported encoding gives
     * 0.
     */
    public static int getStringLength(String msg, String encode) {
        int len = 0;
        if (msg != null) {
            byte[] data = null;
            if (encode == null) {
                data = msg.getBytes();
            } else {
                try {
                    data = msg.getBytes(encode);
                } catch (UnsupportedEncodingException e) {
                    LogUtil.log(e);
                }
            }
            if (data != null)
                len = data.length;
        }
        return len;
    }
    
    /**
     * 判断字符串是否为正确手机号
     * 
     * @param mobiles
     *            String 手机号码
     * @return boolean
     */
    public static boolean isMobileNO(String mobiles) {
        // matches() needs the whole string to fit. For "13812345678", the greedy [3-8]+ first
        // takes "38", which leaves only eight digits, so it backs off to "3" and the rest fits. A
        // null argument throws.
        String regExp = "^[1][3-8]+\\d{9}";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }
    
    /**
     * 计算字符串的md5值（大写十六进制）
     * 
     * @param source
     *            待计算字符串
     */
    public static String md5String(String source) {
        String result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(source.getBytes());
            byte[] digets = messageDigest.digest();
            // An empty separator turns the 16-byte digest into 32 uppercase hex characters. result
            // stays null if MD5 is unavailable.
            result = toHexString(digets, "");
        } catch (NoSuchAlgorithmException e) {
            LogUtil.log(e);
        } 
        return result;
    }
}
