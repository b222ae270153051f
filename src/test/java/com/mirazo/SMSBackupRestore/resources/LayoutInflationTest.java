/*
 * Finds every generated view binding class on the test classpath and calls its static inflate with
 * an inflater of a main-screen activity, once with the light theme and once with the dark one.
 * Failures are collected by binding name with their root cause and first stack frame, and all are
 * reported together at the end.
 */
package com.mirazo.SMSBackupRestore.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Every layout inflates through its binding class, in the light and the dark theme, with every
 * view the binding requires present and of the declared type.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

	private static final String BINDING_PACKAGE = "com.mirazo.SMSBackupRestore.databinding";

	@Test
	public void everyBindingInflatesInBothThemes() throws Exception {
		// Listing the folder only works when the compiled binding classes sit in a directory on
		// the classpath rather than inside a jar.
		URL folder = getClass().getClassLoader().getResource(BINDING_PACKAGE.replace('.', '/'));
		assertNotNull(folder);
		String[] names = new File(folder.toURI()).list();
		assertNotNull(names);

		List<String> failures = new ArrayList<>();
		int count = 0;
		// Each theme gets its own activity, because the theme must be set before the inflater
		// resolves any attributes.
		for (int theme : new int[]{R.style.BackupRestoreAppThemeLight, R.style.BackupRestoreAppThemeDark}) {
			// The main screen hosts the cards, which need their holder as context.
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
			activity.setTheme(theme);
			LayoutInflater inflater = LayoutInflater.from(activity);

			for (String name : names) {
				// Nested classes carry a $ in the file name and are skipped, as are any files not
				// ending in Binding.class.
				if (!name.endsWith("Binding.class") || name.contains("$")) {
					continue;
				}
				count++;
				// Dropping the last six characters removes ".class" to give the class name.
				Class<?> bindingClass = Class.forName(BINDING_PACKAGE + "." + name.substring(0, name.length() - 6));
				try {
					ViewBinding binding = (ViewBinding) bindingClass.getMethod("inflate", LayoutInflater.class)
							.invoke(null, inflater);
					assertNotNull(binding.getRoot());
				} catch (InvocationTargetException e) {
					// Reflection wraps the inflation error, so the chain is followed to its
					// deepest cause for a readable report.
					Throwable cause = e.getCause();
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}
					failures.add(bindingClass.getSimpleName() + ": " + cause + " at " + cause.getStackTrace()[0]);
				}
			}
		}

		// count goes up once per binding per theme, so this needs more than 50 bindings found in
		// each pass.
		assertTrue("no binding classes found", count > 100);
		// Comparing with an empty string makes a failure print every collected error at once.
		assertEquals("", String.join("\n", failures));
	}
}
