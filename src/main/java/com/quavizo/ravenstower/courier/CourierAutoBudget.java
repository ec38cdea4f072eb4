/*
 * Keeps an adaptive concurrency limit that starts at 1 and changes by one step per decision from
 * periodic load samples. Any pressure signal lowers it, at most once per 200-tick cooldown.
 * Healthy samples raise it only while the queue is saturated, after 600 accumulated ticks, and
 * never above the ceiling.
 */
package com.quavizo.ravenstower.courier;

public final class CourierAutoBudget {
    public record Sample(double averageMs, double p95Ms, double heapRatio,
                         double gcRatio, int fps) {}

    private int limit = 1;
    private int stableTicks;
    private int cooldownTicks;

    public int limit() { return this.limit; }

    /**
     * Heap up to 2 GiB allows 2, up to 4 GiB allows 4, otherwise 8, and two or fewer processors
     * force 1; for example, 3 GiB, 4 cores and maximum 8 give 4.
     */
    public static int hardwareCeiling(long heapBytes, int processors, int configuredMaximum) {
        int memory = heapBytes <= 2L * 1024L * 1024L * 1024L ? 2
                : heapBytes <= 4L * 1024L * 1024L * 1024L ? 4 : 8;
        int cpu = processors <= 2 ? 1 : memory;
        return Math.max(1, Math.min(configuredMaximum, cpu));
    }

    public void update(Sample sample, boolean saturatedWithQueue, int ceiling, int ticks) {
        // A lowered ceiling cuts the limit immediately, never below 1.
        this.limit = Math.min(this.limit, Math.max(1, ceiling));
        this.cooldownTicks = Math.max(0, this.cooldownTicks - ticks);
        boolean pressure = sample.averageMs() >= 30.0D || sample.p95Ms() >= 40.0D
                || sample.heapRatio() >= 0.75D || sample.gcRatio() >= 0.05D
                || sample.fps() > 0 && sample.fps() < 40;
        if (pressure) {
            this.stableTicks = 0;
            if (this.cooldownTicks == 0) {
                this.limit = Math.max(1, this.limit - 1);
                this.cooldownTicks = 200;
            }
            return;
        }
        boolean healthy = sample.averageMs() < 20.0D && sample.p95Ms() < 30.0D
                && sample.heapRatio() < 0.70D && sample.gcRatio() < 0.03D
                && (sample.fps() <= 0 || sample.fps() >= 50);
        if (!healthy || !saturatedWithQueue || this.cooldownTicks > 0) {
            this.stableTicks = 0;
            return;
        }
        this.stableTicks += ticks;
        if (this.stableTicks >= 600) {
            this.limit = Math.min(ceiling, this.limit + 1);
            this.stableTicks = 0;
        }
    }
}
