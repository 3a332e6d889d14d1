/*
 * Checks how ExitApplication.onCreate picks the API server. With nothing saved and no system
 * property, Constant keeps its built-in addresses. A server saved through saveServer is applied at
 * the next onCreate. A PROPERTY_SERVER value is saved as choice 3, with "/index.php?" and
 * "/index.php" appended to it. setUp clears the property and the "apiserver" preferences, and
 * tearDown restores the property, so no test depends on another or on the build's settings.
 */
package com.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.bean.APIServer;
import com.app.constant.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server setting is read back when the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitApplicationServerTest {

	private String savedProperty;
	private ExitApplication app;

	@Before
	public void setUp() {
		savedProperty = System.getProperty(ExitApplication.PROPERTY_SERVER);
		System.clearProperty(ExitApplication.PROPERTY_SERVER);
		app = (ExitApplication) RuntimeEnvironment.getApplication();
		// commit writes at once, so the onCreate call in each test reads empty preferences.
		app.getSharedPreferences("apiserver", 0).edit().clear().commit();
	}

	@After
	public void tearDown() {
		if (savedProperty == null) {
			System.clearProperty(ExitApplication.PROPERTY_SERVER);
		} else {
			System.setProperty(ExitApplication.PROPERTY_SERVER, savedProperty);
		}
	}

	@Test
	public void startWithoutSavedServerKeepsTheCodesAddresses() {
		app.onCreate();

		assertNull(app.getAPI(app));
		assertEquals("http://api.app.example/index.php?", Constant.BASEURL);
		assertEquals("http://api.app.example/index.php", Constant.MBASEURL);
	}

	@Test
	public void savedServerIsAppliedAtTheNextStart() {
		APIServer bean = new APIServer();
		bean.setCheckedId(2);
		bean.setBaseUrl("http://api-test.dev.example/index.php?");
		bean.setMbaseUrl("http://api-test.dev.example/index.php");
		app.saveServer(bean);

		app.onCreate();

		assertEquals(2, app.getAPI(app).getCheckedId());
		assertEquals("http://api-test.dev.example/index.php?", Constant.BASEURL);
		assertEquals("http://api-test.dev.example/index.php", Constant.MBASEURL);
	}

	@Test
	public void serverPropertyIsSavedAsServerThreeAndApplied() {
		// The bare host given here gets the index paths appended, giving BASEURL with "?" and
		// MBASEURL without it.
		System.setProperty(ExitApplication.PROPERTY_SERVER, "http://127.0.0.1:8080");

		app.onCreate();

		APIServer saved = app.getAPI(app);
		assertEquals(3, saved.getCheckedId());
		assertEquals("http://127.0.0.1:8080/index.php?", saved.getBaseUrl());
		assertEquals("http://127.0.0.1:8080/index.php?", Constant.BASEURL);
		assertEquals("http://127.0.0.1:8080/index.php", Constant.MBASEURL);
	}

}
