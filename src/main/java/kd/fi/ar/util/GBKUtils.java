/*
 * Measures and trims strings by their byte length in the GBK encoding. getGBKLength encodes the
 * text and counts the bytes, returning 0 for null, empty or an encoding failure; CheckGBKLength
 * and splitAndBuildGbkStr build on it. cutGBKString instead encodes once and works on the raw
 * bytes.
 */
package kd.fi.ar.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查GBK字符长度
 */
public class GBKUtils {

    private static final Log LOGGER = LogFactory.getLog(GBKUtils.class);


    /**
     * 返回字符的GBK长度
     * @param content 内容
     */
    @SdkDeprecated
    public static Integer getGBKLength(String content) {
        if (null == content || content.length() == 0) {
            return 0;
        }
        ByteBuffer buf = null;
        try {
            byte[] bs = content.getBytes("GBK");
            buf = ByteBuffer.wrap(bs);
            // The capacity of a wrapped array equals its length, so this is the encoded byte
            // count.
            return buf.capacity();
        }catch (UnsupportedEncodingException e) {
            LOGGER.error("解码异常", e);
        }
        return 0;
    }

    /**
     * 校验字符是否为GBK中包含字符，当前始终返回true
     */
    public static boolean checkValidGbk(String content) {
        return true;
    }

    /**
     * 校验字符的GBK长度
     * @param content 内容
     * @param propertyName 字段名称
     * @param maxLength  长度
     */
    public static void CheckGBKLength(String content, String propertyName, int maxLength){
        int gbkLength = getGBKLength(content);
        // Only a length strictly above maxLength fails; the message template takes propertyName as
        // %1$s and maxLength as %2$d.
        if (gbkLength > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s长度不能大于%2$d,一个汉字占两个字节", "GBKUtils_0", "fi-ar-common", new Object[0]), propertyName, maxLength));
        }
    }

    /**
     * 按GBK字节长度截取字符串，按字节数截取字符串，可以避免都截取的字符串出现空字符，或者乱码信息
     *
     * @param str 被截取的字符串
     * @param len 要截取的字节个数
     * @return 返回截取后的字符串；若参数str为空，则返回null；截取出错时返回原字符串
     */
    public static String cutGBKString(String str, int len) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        String cutStr = "";
        try {
            byte[] b = str.getBytes("GBK");
            // Text shorter than len is returned whole; at exactly len bytes it still goes through
            // the byte check below.
            if (b.length < len) {
                return str;
            }
            // b[i]>=0 表示是英文字符 否则表示为汉字
            // 判断在截取位置上有几个负数  如果是正数的都为英文字符的截取
            int count = 0;
            // Counts the run of negative bytes ending at the last kept byte, since ASCII bytes are
            // non-negative in GBK. Example: "ab" plus one Chinese character is 4 bytes, the last
            // two negative; len 3 gives count 1 (odd), keeping only "ab", while len 4 gives count
            // 2 and keeps all.
            for (int i = len - 1; i >= 0; i--) {
                if (b[i] < 0) {
                    count++;
                } else {
                    break;
                }
            }
            // 当count为偶数时 说明截取的字符串时中文或者英文
            if (count % 2 == 0) {
                cutStr = new String(b, 0, len, "GBK");
            } else {
                cutStr = new String(b, 0, len - 1, "GBK");
            }
        } catch (Exception e) {
            LOGGER.error("解码异常", e);
            return str;
        }
        return cutStr;
    }

    /**
     * 获取字符串的GBK字符串，如果超出长度，则会自动截取一部分。
     */
    @SdkDeprecated
    public static String splitAndBuildGbkStr(String str, int gbkLen) {
        if (getGBKLength(str) <= gbkLen) {
            return str;
        }
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        // Before each append it checks the text built so far: one byte over gbkLen drops the last
        // char, and exactly gbkLen returns it. Example: three Chinese characters with gbkLen 3
        // reach 4 bytes after two chars, so one char is returned.
        for (char aChar : chars) {
            int newGbkLen = getGBKLength(sb.toString());
            if (newGbkLen - 1 == gbkLen) {
                return sb.toString().substring(0, sb.toString().length() - 1);
            }
            if (getGBKLength(sb.toString()) == gbkLen) {
                return sb.toString();
            }
            sb.append(aChar);
        }
        if (sb.length() > 0 && getGBKLength(sb.toString()) - 1 == gbkLen) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
        return "";
    }
}
