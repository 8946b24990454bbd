package com.mivavan.rambooster;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class AuditTmpSanityTest {
	@Test public void settings() { assertNotNull(Robolectric.buildActivity(SettingActivity.class).setup().get()); }
	@Test public void kill() { assertNotNull(Robolectric.buildActivity(KillRunningAppSucess.class, new android.content.Intent().putExtra("extra_ram_cleaned", 1024L*1024)).setup().get()); }
}
