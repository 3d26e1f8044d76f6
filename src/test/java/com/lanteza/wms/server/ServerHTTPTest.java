/*
 * Starts TestServer with clientAccessPolicyReadFrequency lowered from 10000 to 500 and checks the
 * default virtual host's home path and the 404 at the root. It also checks how crossdomain.xml and
 * clientaccesspolicy.xml are served from conf, including that a rewritten file is served only
 * after the read frequency has passed.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestServer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerHTTPTest
{
	@Before
	public void setUp() throws Exception
	{
		// The two strings are the configured read-frequency setting and its 500 replacement; the
		// 700 ms sleep in policyFilesAreServedAndReread exceeds that 500.
		TestServer.start("<Name>clientAccessPolicyReadFrequency</Name>\n\t\t\t\t<Value>10000</Value>", "<Name>clientAccessPolicyReadFrequency</Name><Value>500</Value>");
	}

	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	@Test
	public void serverStartsDefaultVHostOnConfiguredPort() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance(IVHost.VHOST_DEFAULT);
		assertEquals(TestServer.installDir.getAbsolutePath(), vhost.getHomePath());
		assertTrue(TestServer.httpGet("/").startsWith("HTTP/1.0 404"));
	}

	@Test
	public void policyFilesAreServedAndReread() throws Exception
	{
		String resp = TestServer.httpGet("/crossdomain.xml");
		assertTrue(resp, resp.startsWith("HTTP/1.0 200 OK"));
		assertTrue(resp.contains("Content-Type: text/xml"));
		// The crossdomain.xml served by default holds an empty policy element.
		assertTrue(resp.endsWith("<cross-domain-policy>\n</cross-domain-policy>\n"));

		File policy = new File(TestServer.installDir, "conf/clientaccesspolicy.xml");
		Files.write(policy.toPath(), "<access-policy>one</access-policy>\n".getBytes());
		assertTrue(TestServer.httpGet("/clientaccesspolicy.xml").endsWith("one</access-policy>\n"));

		// a changed file is served anew only once the configured read frequency has passed
		Files.write(policy.toPath(), "<access-policy>two</access-policy>\n".getBytes());
		// Within the read frequency the earlier content "one" is still served.
		assertTrue(TestServer.httpGet("/clientaccesspolicy.xml").endsWith("one</access-policy>\n"));
		Thread.sleep(700);
		assertTrue(TestServer.httpGet("/clientaccesspolicy.xml").endsWith("two</access-policy>\n"));

		// Other names under the root are answered 404.
		assertTrue(TestServer.httpGet("/other.xml").startsWith("HTTP/1.0 404"));
	}
}
