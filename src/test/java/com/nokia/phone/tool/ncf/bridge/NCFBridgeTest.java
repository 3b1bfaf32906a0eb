package com.nokia.phone.tool.ncf.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ncfservice.NCFService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NCFBridgeTest {

	private NCFService service;

	@Before
	public void startService() throws Exception {

		service = new NCFService(7653);
	}

	@After
	public void stopService() {

		service.stop();
	}

	@Test
	public void registersAndReadsItsProperties() {

		NCFBridge bridge = new NCFBridge();
		assertEquals(IBridgeConstants.REGISTRATION_SUCCESS, bridge.register("phone1"));
		assertFalse(bridge.getProperty(IBridgeConstants.PROPERTY_INSTANCE_ID).isEmpty());
		assertFalse(bridge.getProperty(IBridgeConstants.PROPERTY_PHONE_NUMBER).isEmpty());

		assertEquals(IBridgeConstants.REGISTRATION_FAILED, new NCFBridge().register(""));
	}
}
