/*
 * Drives the audioImg sketch from JUnit and checks what it draws, plays and prints. Hooks
 * registered on the sketch record one Snap per frame into a shared list and run at most one queued
 * task per frame on the sketch thread. until waits for a matching Snap, and onFrame hands work to
 * that thread and blocks for its result. The tests run in order against one live sketch, so each
 * starts from the state the last one left.
 */
import static org.junit.jupiter.api.Assertions.*;

import ddf.minim.AudioPlayer;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.IntStream;
import org.junit.jupiter.api.*;
import processing.core.PApplet;
import processing.event.KeyEvent;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class audioImgTest {
  record Snap(int stage, String fileName, AudioPlayer groove, Object waveform, String track, int centre,
              boolean message) {}

  static audioImg sketch = new audioImg();
  static List<Snap> snaps = new ArrayList<>();
  static Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  static ByteArrayOutputStream out = new ByteArrayOutputStream();

  // Sketch hooks: pre() records each frame, draw() runs tasks on its thread.
  public void pre() {
    sketch.loadPixels();
    int[] p = sketch.pixels;
    // Pixel index y * 500 + x assumes a 500-wide canvas, so message is true when some pixel in
    // rows 5 to 34 has that exact colour.
    Snap s = new Snap(sketch.stage, sketch.fileName, sketch.groove, sketch.waveform,
        sketch.groove.getMetaData().fileName(), p[200 * 500 + 250],
        IntStream.range(2500, 17500).anyMatch(i -> p[i] == 0xFFF0C8FF));
    // pre runs on the animation thread while tests read snaps from the JUnit thread.
    synchronized (snaps) { snaps.add(s); }
  }

  public void draw() {
    Runnable r = tasks.poll();
    if (r != null) r.run();
  }

  // At x 250: whether each row y has that colour.
  static String rows(IntPredicate colour, int... ys) {
    sketch.loadPixels();
    return IntStream.of(ys).mapToObj(y -> colour.test(sketch.pixels[y * 500 + 250])).toList().toString();
  }

  static List<Snap> until(int from, Predicate<Snap> p) throws InterruptedException {
    // 3000 tries at 10 ms give about 30 s, and starting at from skips frames a caller has already
    // seen.
    for (int tries = 0; tries < 3000; tries++, Thread.sleep(10))
      synchronized (snaps) {
        for (int i = from; i < snaps.size(); i++)
          if (p.test(snaps.get(i))) return new ArrayList<>(snaps.subList(0, i + 1));
      }
    throw new AssertionError("no such frame came");
  }

  static <T> T onFrame(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<>(c);
    // Only draw polls the queue, so get blocks until the next frame runs the task, or throws after
    // 30 s.
    tasks.add(t);
    return t.get(30, TimeUnit.SECONDS);
  }

  @BeforeAll
  static void start() {
    // Autoflush puts the sketch's printed lines straight into out for the later tests to read.
    System.setOut(new PrintStream(out, true));
    var hook = new audioImgTest();
    sketch.registerMethod("pre", hook);
    sketch.registerMethod("draw", hook);
    PApplet.runSketch(new String[] {"audioImg"}, sketch);
  }

  @Test @Order(1)
  void startsAtStageOne() throws Exception {
    Snap s = until(0, x -> true).get(0);
    assertEquals(1, s.stage);
    assertTrue(s.fileName.matches("01\\d\\.wav") && s.fileName.equals(s.track));
    assertTrue(s.groove.position() > 0);
    assertEquals(sketch.photo.get(250, 200), s.centre);
  }

  @Test @Order(2)
  void eachTrackEndMovesOneStageOn() throws Exception {
    List<Snap> run = until(0, s -> s.stage == 14);
    int stage = 1;
    String printed = "";
    for (Snap s : run) {
      // Each stage change below 10 adds one entry, and the whole chain must appear in stdout as
      // one unbroken run.
      if (s.stage != stage && s.stage < 10) printed += "_" + s.track + " ";
      assertTrue(s.stage == stage || s.stage == ++stage);
      assertTrue(s.track.matches((stage < 10 ? "0" : "") + stage + "\\d\\.wav"));
      // From stage 7 on, fileName stays 200.wav while the playing track keeps changing.
      assertEquals(stage >= 7 ? "200.wav" : s.track, s.fileName);
    }
    assertEquals(14, run.stream().map(Snap::waveform).distinct().count());
    assertTrue(out.toString().contains(printed));
  }

  @Test @Order(3)
  void lastStageAsksForAKey() throws Exception {
    until(0, s -> s.stage == 14 && s.message);
    // cut.wav's header says 1 s, but it holds less.
    for (int stage : new int[] {13, 14}) {
      // Waiting from the list size at that frame skips older frames, so the short cut.wav ending
      // must itself bring stage 14 and the message.
      until(onFrame(() -> {
        sketch.stage = stage;
        (sketch.groove = sketch.minim.loadFile("cut.wav", 512)).play();
        sketch.image(sketch.photo, 0, 0);
        return snaps.size();
      }), s -> s.stage == 14 && s.message);
    }
  }

  @Test @Order(4)
  void waveformRows() throws Exception {
    until(0, Snap::message);
    // -1 is opaque white.
    assertEquals("[true, false, true]", onFrame(() -> rows(c -> c == -1, 100, 200, 300)));
    assertEquals("[false, true, false]", onFrame(() -> {
      var mono = sketch.new WaveformRenderer();
      // Silent samples should put white only on the middle row.
      mono.samples(new float[512]);
      sketch.image(sketch.photo, 0, 0);
      mono.draw();
      return rows(c -> c == -1, 100, 200, 300);
    }));
  }

  @Test @Order(5)
  void keyPressStartsTheStagesAgain() throws Exception {
    int from = until(0, Snap::message).size();
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'a', 'A', false));
    List<Snap> run = until(from, s -> s.stage == 2);
    // zero is one past the first stage-0 frame, so run.get(zero) is the frame right after it.
    int zero = until(from, s -> s.stage == 0).size();
    assertTrue(run.get(zero).stage == 1 && run.get(zero).track.matches("01\\d\\.wav"));
  }

  @Test @Order(6)
  void playheadMapsPositionToTheBottom() throws Exception {
    until(0, s -> s.message && s.groove == sketch.groove);
    onFrame(() -> {
      sketch.groove.pause();
      sketch.groove.cue(sketch.groove.length() / 2);
      sketch.image(sketch.photo, 0, 0);
      return null;
    });
    // In ARGB, c & 255 is blue and c >> 8 & 255 is green, so this tests blue over green by more
    // than 15.
    assertEquals("[false, true]", onFrame(() -> rows(c -> (c & 255) > (c >> 8 & 255) + 15, 360, 390)));
  }

  @Test @Order(7)
  void stopClosesTheTrackThenMinim() throws Exception {
    // Minim's debug lines go to System.out, which out captures.
    sketch.minim.debugOn();
    int from = out.size();
    String closed = "Closing " + sketch.groove;
    sketch.stop();
    String log = out.toString().substring(from);
    assertTrue(log.contains(closed) && log.indexOf(closed) < log.indexOf("Stopping Minim"), log);
  }
}
