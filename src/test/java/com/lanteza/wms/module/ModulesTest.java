package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModulesTest
{
	static List<String> calls = new ArrayList<String>();

	public static class FirstModule extends ModuleBase implements IModuleOnApp
	{
		public void onAppStart(IApplicationInstance appInstance)
		{
			calls.add("first.onAppStart:"+appInstance.getContextStr());
		}

		public void onAppStop(IApplicationInstance appInstance)
		{
			calls.add("first.onAppStop");
		}

		public void doWork(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("first.doWork");
		}
	}

	public static class SecondModule extends ModuleBase
	{
		public void onAppStart(IApplicationInstance appInstance)
		{
			calls.add("second.onAppStart");
		}

		public void doWork(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("second.doWork");
		}
	}

	public static class Counter
	{
		private int count = 0;

		public void count(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("count"+(++count));
		}
	}

	public static class CounterFrom extends Counter
	{
		public CounterFrom(int start)
		{
		}
	}

	private IVHost vhost = null;

	@Before
	public void setUp() throws Exception
	{
		calls.clear();
		vhost = TestServer.start();
		new File(TestServer.installDir, "applications/testapp").mkdirs();
		new File(TestServer.installDir, "conf/testapp").mkdirs();
		String modules = module(FirstModule.class.getName())+module("com.lanteza.wms.module.NoSuchModule")+module(SecondModule.class.getName());
		Files.write(new File(TestServer.installDir, "conf/testapp/Application.xml").toPath(),
			("<Root><Application><Modules>"+modules+"</Modules></Application></Root>").getBytes());
	}

	private static String module(String className)
	{
		return "<Module><Name>m</Name><Description>d</Description><Class>"+className+"</Class></Module>";
	}

	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	@Test
	public void instanceLoadsListedModulesAndFansOutEvents() throws Exception
	{
		assertNull(vhost.getApplication("nosuchapp"));

		IApplicationInstance appInstance = vhost.getApplication("testapp").getAppInstance("");
		assertEquals("testapp/_definst_", appInstance.getContextStr());
		assertEquals(List.of("first.onAppStart:testapp/_definst_", "second.onAppStart"), calls);
		assertTrue(appInstance == vhost.getApplication("testapp").getAppInstance("_definst_"));

		TestServer.stop();
		assertEquals("first.onAppStop", calls.get(2));
	}

	@Test
	public void rpcDispatchRules() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("testapp").getAppInstance("inst");
		ModuleFunctions functions = appInstance.getModFunctions();
		calls.clear();

		// the later module wins; invokePrevious reaches the earlier one
		assertTrue(functions.invoke("doWork", null, null, new AMFDataList()));
		Object secondInstance = functions.get("doWork").instance;
		assertTrue(functions.invokePrevious("doWork", secondInstance, null, null, new AMFDataList()));
		assertFalse(functions.invokePrevious("doWork", functions.get("doWork", 0).instance, null, null, new AMFDataList()));
		assertFalse(functions.invoke("noSuchCall", null, null, new AMFDataList()));
		assertEquals(List.of("second.doWork", "first.doWork"), calls);

		// a component keeps one object per instance name
		calls.clear();
		ModuleUtils.addComponentModuleToApp(appInstance, "comp", "counter", Counter.class.getName());
		assertTrue(functions.invokeComponent("comp.a.count", null, null, new AMFDataList()));
		assertTrue(functions.invokeComponent("comp.a.count", null, null, new AMFDataList()));
		assertTrue(functions.invokeComponent("comp.b.count", null, null, new AMFDataList()));
		assertFalse(functions.invokeComponent("comp.count", null, null, new AMFDataList()));
		assertEquals(List.of("count1", "count2", "count1"), calls);

		// a component class without a no-arg constructor: the call is not made
		ModuleUtils.addComponentModuleToApp(appInstance, "from", "counter", CounterFrom.class.getName());
		assertFalse(functions.invokeComponent("from.a.count", null, null, new AMFDataList()));
	}
}
