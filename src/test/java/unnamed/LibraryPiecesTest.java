package unnamed;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import com.google.gson.internal.GsonTypes;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
  private static UnknownFieldSet parse(int... bytes) throws Exception {
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
    CodedReader r = new CodedReader(b);
    UnknownFieldSet set = UnknownFieldSet.create();
    while (r.nextTag() != Integer.MAX_VALUE) WireFieldParsers.parseField(set, r);
    return set;
  }

  @Test public void parsesEachWireType() throws Exception {
    UnknownFieldSet s = parse(0x08, 0x96, 0x01, 0x11, 1, 2, 3, 4, 5, 6, 7, 8,
        0x1D, 1, 2, 3, 4, 0x22, 2, 'h', 'i', 0x2B, 0x08, 7, 0x2C);
    assertEquals(List.of(150L), s.fields.get(8));
    assertEquals(List.of(0x0807060504030201L), s.fields.get(17));
    assertEquals(List.of(0x04030201), s.fields.get(29));
    assertArrayEquals("hi".getBytes(), ((ByteString) s.fields.get(34).get(0)).bytes);
    assertEquals(List.of(7L), ((UnknownFieldSet) s.fields.get(43).get(0)).fields.get(8));
  }

  @Test public void groupWithWrongEndTagFails() {
    assertThrows(InvalidProtocolBufferException.class, () -> parse(0x2B, 0x08, 7, 0x34));
  }

  @Test public void cloneHasOwnUnknownFields() {
    MessageState st = new MessageState();
    WireFieldParsers.getUnknownFields(st).addField(8, 1L);
    ProtoMessageCopy m = new ProtoMessageCopy(st);
    ((ProtoMessageCopy) m.clone()).getState().unknownFields.addField(8, 2L);
    assertEquals(List.of(1L), m.getState().unknownFields.fields.get(8));
  }

  @Test public void genericArrayTypeIsCanonicalArray() {
    GenericArrayTypeImpl t = new GenericArrayTypeImpl(String.class);
    assertEquals(t, GsonTypes.canonicalize(String[].class));
    assertEquals("java.lang.String[]", t.toString());
  }

  @Test public void invokeOnceHandlerRunsOnce() {
    int[] calls = {0};
    InvokeOnceHandler h = new InvokeOnceHandler(e -> calls[0]++);
    h.invoke(null);
    h.onCancel(new RuntimeException());
    assertEquals(1, calls[0]);
  }

  @Test public void outputPrefixLabelAndRaise() {
    assertEquals("TINK", OutputPrefix.TINK_0.toString());
    assertEquals("LEGACY", assertThrows(PrefixException.class, OutputPrefix.LEGACY_5::raise).getMessage());
  }

  @Test public void payloadEncodingRawCodes() {
    assertArrayEquals(new int[] {0, 1, 2},
        Arrays.stream(PayloadEncoding.values()).mapToInt(PayloadEncoding::getRaw).toArray());
  }

  @Test public void setsNextAlarmClock() {
    Context ctx = RuntimeEnvironment.getApplication();
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
    AlarmClockCompat.setAlarmClock(am, AlarmClockCompat.createAlarmClockInfo(1234L, pi), pi);
    assertEquals(1234L, am.getNextAlarmClock().getTriggerTime());
  }

  @Test public void forwardsPrioritiesChanged() {
    boolean[] called = {false};
    CameraCallbackCompat.notifyPrioritiesChanged(new CameraManager.AvailabilityCallback() {
      @Override public void onCameraAccessPrioritiesChanged() { called[0] = true; }
    });
    assertTrue(called[0]);
  }
}
