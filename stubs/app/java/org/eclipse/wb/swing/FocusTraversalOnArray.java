/*
 * Stand-in for the WindowBuilder helper of the same name, which no registry serves: a focus
 * traversal policy that walks the given components in array order.
 */
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

public class FocusTraversalOnArray extends FocusTraversalPolicy {

	private final Component[] componentes;

	public FocusTraversalOnArray(Component[] componentes) {
		this.componentes = componentes;
	}

	/**
	 * Returns null if nothing qualifies, where WindowBuilder keeps the current component; its
	 * first and last are the plain array ends.
	 */
	private Component mueve(Component actual, int paso) {
		int n = componentes.length;
		int i = java.util.Arrays.asList(componentes).indexOf(actual);
		if (i < 0 && paso < 0) {
			i = n;
		}
		for (int k = 1; k <= n; k++) {
			Component c = componentes[Math.floorMod(i + paso * k, n)];
			if (c.isEnabled() && c.isVisible() && c.isFocusable()) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Component getComponentAfter(Container contenedor, Component actual) {
		return mueve(actual, 1);
	}

	@Override
	public Component getComponentBefore(Container contenedor, Component actual) {
		return mueve(actual, -1);
	}

	@Override
	public Component getFirstComponent(Container contenedor) {
		return mueve(null, 1);
	}

	@Override
	public Component getLastComponent(Container contenedor) {
		return mueve(null, -1);
	}

	@Override
	public Component getDefaultComponent(Container contenedor) {
		return getFirstComponent(contenedor);
	}
}
