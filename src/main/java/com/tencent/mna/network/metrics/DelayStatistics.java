/*
 * Collects per-packet delays and keeps running statistics over them under the object's lock, so
 * calls from several threads see a consistent state. Each addDelay stores the raw value in a list
 * and adds it, capped at maxDelay, to a running total, counting how many were capped. The getters
 * read that state: average and standard deviation use the capped total, while the last delay, the
 * copied list and the joined string use the raw values. clear resets all three pieces of state
 * together.
 */
package com.tencent.mna.network.metrics;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 延时统计
 */
public class DelayStatistics {

    /**
     * 延时列表
     */
    private ArrayList<Integer> delays = new ArrayList<>();

    /**
     * 总延时（单个延时按maxDelay截断）
     */
    private long totalDelay = 0;

    /**
     * 超过maxDelay的个数
     */
    private int cappedCount = 0;

    /**
     * 延时上限，不大于0时不截断
     */
    private int maxDelay;

    /**
     * A maxDelay of zero or less turns capping off, so each delay is added to the total in full.
     */
    public DelayStatistics(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    /**
     * Example with maxDelay 100: addDelay(250) stores 250 in the list, adds 100 to the total and
     * raises cappedCount to 1. The overflow check runs before any change, so a throw leaves the
     * list and total untouched.
     */
    public synchronized void addDelay(int delay){
        // 检查是否即将溢出，若是则抛出异常
        if (Long.MAX_VALUE - totalDelay < delay){
            throw new ArithmeticException("addDelay Long overflow");
        }

        // 保存原始延时
        delays.add(delay);

        // 延时超出阈值时超出部分不计入总延时
        if (maxDelay > 0 && delay > maxDelay) {
            totalDelay += maxDelay;
            cappedCount++;
        } else {
            totalDelay += delay;
        }
    }

    /**
     * 清空
     */
    public synchronized void clear() {
        delays.clear();
        totalDelay = 0;
        cappedCount = 0;
    }

    /**
     * 平均延时：总延时除以报文数
     *
     * @return 平均延时
     */
    public synchronized double getAverageDelay() {
        int count = delays.size();
        // With no samples this returns 0 instead of dividing by zero; two samples totalling 150
        // give 75.0.
        return count > 0 ? (double)totalDelay / count : 0;
    }

    /**
     * 报文数
     *
     * @return 报文数
     */
    public synchronized int getCount() {
        return delays.size();
    }

    /**
     * 最后一个包延时
     *
     * @return 最后一个包延时，连最后一个包都没有时返回-1
     */
    public synchronized int getLastDelay() {
        int size = delays.size();
        if (size > 0) {
            return delays.get(size - 1);
        } else {
            return -1;
        }
    }

    /**
     * 被上限截断的报文数
     *
     * @return 被上限截断的报文数
     */
    public synchronized int getCappedCount() {
        return cappedCount;
    }

    /**
     * 返回延时的标准差
     *
     * @return 延时的标准差
     */
    public synchronized double getStdDev() {
        double result = 0.0;
        double avg = 0.0;

        int count = delays.size();

        if (count > 0) {
            // The mean comes from the capped total, the same value getAverageDelay returns.
            avg = (double)totalDelay / count;
        }

        for (int i = count - 1; i >= 0; i--) {
            // Squared deviations of the raw stored delays are summed and then divided by count,
            // not count - 1.
            result += ((double)delays.get(i) - avg) * ((double)delays.get(i) - avg);
        }

        // With no samples there is no spread: 0, as the average gives.
        return count > 0 ? Math.sqrt(result / count) : 0;
    }

    public synchronized Vector<Integer> getDelays() {
        // Returns a copy, so callers cannot alter the internal list.
        return new Vector<Integer>(delays);
    }

    public synchronized String joinDelays(String delim) {
        int count = delays.size();
        StringBuilder s = new StringBuilder(2*count);
        for (int i=0; i<count; ++i) {
            s.append(delays.get(i));
            // The delimiter goes only between values, so [10, 20] with "," gives "10,20" and an
            // empty list gives "".
            if (i < count-1) {
                s.append(delim);
            }
        }
        return s.toString();
    }
}
