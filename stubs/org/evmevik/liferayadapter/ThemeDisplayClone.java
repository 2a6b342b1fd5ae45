// Stand-in for the outside portlet-faces adapter: a copy of the request's ThemeDisplay usable after the request.
package org.evmevik.liferayadapter;

import com.liferay.portal.theme.ThemeDisplay;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ThemeDisplayClone extends ThemeDisplay {

	private static final long serialVersionUID = 1L;

	public ThemeDisplayClone(ThemeDisplay source) {
		for (Field f : ThemeDisplay.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					f.setAccessible(true);
					f.set(this, f.get(source));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
