package com.sydetix.plugins.xquality.code;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * 时间工具类
 */
public final class TimeUtils {
    /**
     * 将“此刻向前回溯 N 个月”的本地时间转换为毫秒级 epoch
     *
     * @param monthsAgo 向前回溯的月份数
     * @return 目标时间对应的毫秒级 epoch
     */
    public static long monthsAgoToEpochMillis(Integer monthsAgo) {
        // 获取系统默认时区，所有计算均在该时区内进行
        ZoneId zone = ZoneId.systemDefault();
        // 当前时间
        ZonedDateTime now = ZonedDateTime.now(zone);
        // 向前推 monthsAgo 个月后的时间
        ZonedDateTime target = now.minusMonths(monthsAgo);
        // 转为 Instant 后取 epoch 毫秒
        return target.toInstant().toEpochMilli();
    }
}
