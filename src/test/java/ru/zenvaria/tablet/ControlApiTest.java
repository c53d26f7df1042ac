package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static ru.zenvaria.tablet.Harness.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The controller's HTTP API (jobs D1 to D6 and G) through ControlService serving real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ControlApiTest {
  private ServiceController<ControlService> service;
  @After public void stopService(){stop(service);}

  @Test public void statusReportsTheTabletsState()throws Exception{
    int port=enableHttp(); service=startRequestedService(); assertTrue(ControlService.running);
    Response r=command(port,"GET","/api/v1/status");
    assertEquals(r.body(),200,r.status());
    assertEquals("1.4.1",r.json().getString("version"));
    assertTrue(r.json().getBoolean("http_enabled"));
  }
}
