/*
 * Collects launch and download progress and forwards it as Event snapshots to one consumer. begin
 * resets counters for a new stage, step, detail and transfer update it, complete closes it, and
 * tick re-emits while a stage is active so elapsed time keeps advancing. Every public mutator is
 * synchronized and funnels through emit, which throttles output and derives the speed.
 */
import java.util.Locale;
import java.util.function.Consumer;

public final class LaunchProgress {
    public record Event(String stage, String detail, long done, long total, double speed, long elapsed) {}
    final Consumer<Event> sink;
    /**
     * done is reported only while total is above zero; otherwise emit sends 0, so a stage without
     * a known size shows no fraction.
     */
    String stage = "Готов к запуску", detail = ""; long done, total, started = System.nanoTime(), last = 0, bytes = 0, sampleBytes = 0, sampleTime = System.nanoTime();
    double speed; boolean units, active;
    public LaunchProgress(Consumer<Event> sink) { this.sink = sink; }
    /**
     * units records whether the stage brings its own step count; with max 0, transfer takes over
     * done and total from the per-file byte counts.
     */
    public synchronized void begin(String s, long max) { active = true; stage=s; detail=""; done=0; total=max; units=max > 0; started = sampleTime = System.nanoTime(); last=0; bytes = sampleBytes = 0; speed=0; emit(true); }
    /**
     * Math.max keeps done from moving backwards when a smaller value arrives late.
     */
    public synchronized void step(long value, String text) { done=Math.max(done,value); detail=text; emit(false); }
    public synchronized void detail(String text) { detail=text; emit(true); }
    public synchronized void transfer(String file, long bytesNow, long received, long fileTotal) { bytes += bytesNow; detail = file + "  •  " + size(received) + (fileTotal>0 ? " / " + size(fileTotal) : ""); if(!units) { done=received; total=fileTotal; } emit(false); }
    public synchronized void complete(String s) { active=false; stage=s; detail=""; total=1; done=1; speed=0; emit(true); }
    public synchronized void tick() { if(active) emit(true); }
    // Throttles non-forced events to one per 200 ms and re-samples the transfer speed at most every 0.4 s.
    void emit(boolean always) { long now=System.nanoTime(); if(!always && now-last<200_000_000L) return; double seconds=(now-sampleTime)/1_000_000_000d; if(seconds>=.4d) { speed=(bytes-sampleBytes)/seconds; sampleBytes=bytes; sampleTime=now; } last=now; sink.accept(new Event(stage, detail, total>0?done:0, total, speed, (now-started)/1_000_000_000L)); }
    /**
     * Example: 1572864 bytes gives 1.5 МБ and 512000 bytes gives 500 КБ; Locale.ROOT keeps a dot
     * as the decimal separator.
     */
    public static String size(long b) { return b >= 1048576 ? String.format(Locale.ROOT, "%.1f МБ", b/1048576d) : String.format(Locale.ROOT, "%.0f КБ", b/1024d); }
}
