/*
 * Produces identifiers: 32-character hex strings from random UUIDs with hyphens removed, a variant
 * ending in "0", and time-based batch numbers taken under a distributed lock keyed by the current
 * organization.
 */
package kd.fi.ar.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * UUID 生成算法
 */
public class UUID {

    /**
     * Holds the last millisecond value handed out; max(now, last + 1) makes each value larger than
     * the previous one, so two calls in millisecond 1000 get 1000 and 1001.
     */
    private static final AtomicLong LAST_BATCH_TIME = new AtomicLong();

    public static synchronized String next() {
        return randomUUID();
    }

    /**
     * UUID 生成
     */
    @SdkDeprecated
    public static synchronized String randomUUID() {
        String uuid = java.util.UUID.randomUUID().toString();
        // 去掉"-"符号
        uuid = uuid.replace("-", "");
        return uuid.toLowerCase(); // 转化为小写
    }

    /**
     * 生成以0为结尾的uuid
     */
    public static synchronized String randomUUIDZero() {
        String uuid = java.util.UUID.randomUUID().toString();
        // 去掉"-"符号
        uuid = uuid.replace("-", "")+"0";
        return uuid;
    }

    /**
     * 按组织加锁，基于时间戳生成批次号
     */
    @SdkDeprecated
    public static String getBatchNumber(){
        String lockKey = "batchNumberlock" + RequestContext.get().getOrgId();
        try (DLock lock = DLock.create(lockKey)) {
            // If the lock is not obtained within the wait, a KDBizException is raised instead of a
            // number.
            if (lock.tryLock(150000)) {
                Date date=new Date(LAST_BATCH_TIME.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1)));
                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String batchNumber = sdf.format(date);
                return batchNumber;
            }else {
                throw new KDBizException(ResManager.loadKDString("无法获取编号","UUID_0",
                        "fi-ar-common",new Object[0]));
            }
        }
    }
}
